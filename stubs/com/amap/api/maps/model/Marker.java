// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model): a marker put on the map (the plain map draws none).
package com.amap.api.maps.model;

public class Marker {

    /** Shows a marker's info window; the map that owns the marker hands it in. */
    public interface InfoWindowHost {
        void showInfoWindow(Marker marker);
    }

    private final InfoWindowHost mHost;
    private LatLng mPosition;
    private final String mTitle;
    private final BitmapDescriptor mIcon;

    public Marker(InfoWindowHost host, MarkerOptions options) {
        mHost = host;
        mPosition = options.position;
        mTitle = options.title;
        mIcon = options.icon;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public void showInfoWindow() {
        if ( mHost != null ) {
            mHost.showInfoWindow(this);
        }
    }
}
