/*
 * Wraps the AMap location SDK: one method starts a location client with fixed options and returns
 * it running, so the caller owns its lifecycle. The other measures the straight-line distance
 * between two addresses.
 */
package com.synetix.joywok.helper;

import android.content.Context;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.synetix.joywok.data.JMAddress;
import com.synetix.joywok.util.Lg;

public class LocationHelper {
    
    public AMapLocationClient positioning(Context context, AMapLocationListener listene, boolean once) {
        AMapLocationClient mLocationClient = new AMapLocationClient(context);
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        // The listener and options are set before startLocation so the first result reaches the
        // listener.
        mLocationClient.setLocationListener(listene);
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // Asks for high-accuracy updates every 2000 ms; once=true asks the SDK for a single fix
        // instead of continuous updates.
        mLocationOption.setInterval(2000);
        mLocationOption.setOnceLocation(once);
        mLocationOption.setOnceLocationLatest(false);
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.startLocation();
        return mLocationClient;
    }
    
    /**
     * Uses only latitude and longitude from each address and widens AMap's float result to double;
     * each call logs the distance.
     */
    public static double getDistance(JMAddress start, JMAddress end) {
        LatLng lstart = new LatLng(start.latitude, start.longitude);
        LatLng lend = new LatLng(end.latitude, end.longitude);
        float d = AMapUtils.calculateLineDistance(lstart, lend);
        Lg.d("距离2--->"+d);
        return d;
    }
}
