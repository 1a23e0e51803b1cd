// Stand-in for Google Play services' maps: the builder GoogleMap.addMarker takes.
package com.google.android.gms.maps.model;

/**
 * Marker here ignores draggable, so no marker can be dragged.
 */
public final class MarkerOptions {
    LatLng position;
    String title;
    boolean draggable;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }
}
