// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model): what a new marker looks like and where it stands.
package com.amap.api.maps.model;

public class MarkerOptions {

    LatLng position;
    String title;
    BitmapDescriptor icon;
    boolean flat;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions setFlat(boolean flat) {
        this.flat = flat;
        return this;
    }
}
