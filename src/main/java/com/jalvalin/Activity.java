package com.jalvalin;

/**
 * Base class of the app's screens (they extend Activity without importing android.app.Activity).
 */
public class Activity extends android.app.Activity {

}
