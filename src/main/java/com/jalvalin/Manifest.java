/*
 * Permission name constants for C2D messages and map receiving, under the app's package.
 */
package com.jalvalin;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.jalvalin.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.jalvalin.permission.MAPS_RECEIVE";
    }
}
