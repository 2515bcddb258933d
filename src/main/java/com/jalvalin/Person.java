/*
 * A map clustering item for a person, holding a name, snippet, ID and photo drawable; the
 * clustering library gets its location from getPosition, which returns the LatLng passed to the
 * constructor, and every field is final.
 */
package com.jalvalin;

import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class Person implements ClusterItem {
        private final LatLng mPosition;
        public final String name;
        public final String snippet;
        public final String _id;
        public final Drawable drPhoto;

        public Person(LatLng position, String name, String snippet, String id, Drawable photo) {
            this.name = name;
            _id = id;
            this.snippet = snippet;
            mPosition = position;
            drPhoto = photo;
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }
    }
