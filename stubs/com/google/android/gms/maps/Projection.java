// Stand-in for Google Play services' maps: a linear projection around the camera target.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final LatLng target;
    private final float zoom;
    private final int width, height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.zoom = zoom;
        this.width = width;
        this.height = height;
    }

    /** 256 px span the whole 360 degrees at zoom 0, doubling with each zoom level. */
    public Point toScreenLocation(LatLng location) {
        double pxPerDegree = 256 * Math.pow(2, zoom) / 360;
        return new Point((int) Math.round(width / 2.0 + (location.longitude - target.longitude) * pxPerDegree),
                (int) Math.round(height / 2.0 - (location.latitude - target.latitude) * pxPerDegree));
    }
}
