// Stand-in for Google Play services' maps (a renderer): markers, camera and one info window kept in memory.
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final FrameLayout container;
    private final List<Marker> markers = new ArrayList<>();
    private int nextMarkerId;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private Marker shownMarker;
    private View shownWindow;

    GoogleMap(FrameLayout container) {
        this.container = container;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (!Float.isNaN(update.zoom)) zoom = update.zoom;
    }

    /** Nothing is drawn, so the animation ends at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void clear() {
        if (shownMarker != null) hideInfoWindow(shownMarker);
        markers.clear();
    }

    /** There is no location layer to draw. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public Projection getProjection() {
        return new Projection(target, zoom, container.getWidth(), container.getHeight());
    }

    /** Stand-in only: what the map shows. */
    public List<Marker> getMarkers() {
        return markers;
    }

    /**
     * Stand-in only, called by Marker: at most one window is shown. It comes from the adapter's
     * getInfoWindow, else its getInfoContents, else is the title; it sits centred on the map and
     * clicking it reports an info window click.
     */
    public void showInfoWindow(Marker marker) {
        if (shownMarker != null) hideInfoWindow(shownMarker);
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null && infoWindowAdapter != null) window = infoWindowAdapter.getInfoContents(marker);
        if (window == null) {
            window = new TextView(container.getContext());
            ((TextView) window).setText(marker.getTitle());
        }
        window.setOnClickListener(v -> {
            if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
        });
        container.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        shownMarker = marker;
        shownWindow = window;
    }

    /** Stand-in only, called by Marker. */
    public void hideInfoWindow(Marker marker) {
        if (shownMarker != marker) return;
        container.removeView(shownWindow);
        shownMarker = null;
        shownWindow = null;
    }

    /** Stand-in only, called by Marker. */
    public boolean isInfoWindowShown(Marker marker) {
        return shownMarker == marker;
    }

    /** Stand-in only, called by Marker. */
    public void removeMarker(Marker marker) {
        hideInfoWindow(marker);
        markers.remove(marker);
    }
}
