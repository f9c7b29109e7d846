// Stand-in for the AMap 3D map SDK (com.amap.api.maps): the map's control switches (kept; the plain map has no controls).
package com.amap.api.maps;

public class UiSettings {

    private boolean mCompassEnabled = false;
    private boolean mMyLocationButtonEnabled = false;

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }
}
