/*
 * Answers connectivity questions from the active network that ConnectivityManager reports.
 * activeInfo is the one lookup, and hasNetwork, checkNetwork and getNetworkType all build on it,
 * so a null context or a missing service reads as no network. getNetworkType turns the connection
 * type, and for mobile connections the radio subtype, into a short label.
 */
package com.synetix.joywok.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;

/**
 * Network state checks.
 */
public class NetHelper {

    /**
     * Returns null instead of throwing when the context or the connectivity service is missing, so
     * callers treat both cases as offline.
     */
    private static NetworkInfo activeInfo(Context context) {
        if ( context == null ) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if ( cm == null ) {
            return null;
        }
        return cm.getActiveNetworkInfo();
    }

    public static boolean hasNetwork(Context context) {
        NetworkInfo info = activeInfo(context);
        // An active network need not be connected, so both checks are needed before reporting a
        // network.
        return info != null && info.isConnected();
    }

    /**
     * Same as hasNetwork; when there is none and showToast is set, tells the user.
     */
    public static boolean checkNetwork(Context context, boolean showToast) {
        boolean ok = hasNetwork(context);
        // The context check matters only for the toast; hasNetwork already returns false for a
        // null context.
        if ( !ok && showToast && context != null ) {
            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
        }
        return ok;
    }

    /**
     * Network kind for the web user agent: WIFI, 2G, 3G, 4G, 5G, MOBILE or NONE.
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeInfo(context);
        if ( info == null || !info.isConnected() ) {
            return "NONE";
        }
        // Ethernet is reported as WIFI as well.
        if ( info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET ) {
            return "WIFI";
        }
        // Any other non-mobile connection type gets the generic MOBILE label, and its subtype is
        // never examined.
        if ( info.getType() != ConnectivityManager.TYPE_MOBILE ) {
            return "MOBILE";
        }
        // The radio subtype picks the generation; for example NETWORK_TYPE_LTE gives "4G" and
        // NETWORK_TYPE_HSPAP gives "3G".
        switch ( info.getSubtype() ) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            // Subtypes not listed above, including an unknown subtype, fall back to MOBILE.
            default:
                return "MOBILE";
        }
    }
}
