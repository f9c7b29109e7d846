/*
 * Connects to the HMS push API and, once the connection is up, requests a push token. The
 * constructor builds a client and calls connect. The SDK then calls back either onConnected, which
 * runs getToken, or onConnectionFailed, which hands control to PushHelper.startHwPushError. The
 * client lives in a static field, so the most recently constructed instance replaces the client
 * that isConnected and the other methods read.
 */
package com.synetix.joywok.push.huawei;

import android.content.Context;
import android.util.Log;

import com.synetix.joywok.helper.PushHelper;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.huawei.hms.support.api.push.TokenResult;

public class HuaweiPushToken implements HuaweiApiClient.ConnectionCallbacks,
        HuaweiApiClient.OnConnectionFailedListener,
        HuaweiApiAvailability.OnUpdateListener {
    public static final String TAG = "[PushLog]";
    /**
     * Static and shared by every instance: each construction overwrites it, and isConnected
     * reports on whichever client was built last.
     */
    public static HuaweiApiClient huaweiApiClient;

    public HuaweiPushToken(Context context) {
        huaweiApiClient = new HuaweiApiClient.Builder(context).addApi(HuaweiPush.PUSH_API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                .build();
        // connect returns before the connection exists; the outcome arrives later through the
        // callbacks registered on the builder.
        huaweiApiClient.connect();
    }


    @Override
    public void onConnected() {
        Log.i(TAG, "onConnected, IsConnected: " + huaweiApiClient.isConnected());
        // The token is requested from this callback rather than from the constructor, because
        // getToken returns without doing anything until the client reports connected.
        getToken();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "onConnectionFailed, ErrorCode: " + connectionResult.getErrorCode());
        // A failed connection is reported to PushHelper; this class schedules no reconnect itself.
        PushHelper.startHwPushError();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "onConnectionSuspended, cause: " + cause + ", IsConnected: "
                + huaweiApiClient.isConnected());
    }

    @Override
    public void onUpdateFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "onUpdateFailed, ErrorCode: " + connectionResult.getErrorCode());
    }

    private void setPassByMsg(boolean isApplyPassByMsg) {
        HuaweiPush.HuaweiPushApi.enableReceiveNormalMsg(huaweiApiClient, isApplyPassByMsg);
    }


    public void getToken() {
        // Guard: no token request is made if the client was never built or is not connected.
        if (!isConnected()) {
            Log.d(TAG, "get token failed, HMS is disconnect.");
            return;
        }

        // The token arrives asynchronously through the callback set on the PendingResult, not as a
        // return value.
        PendingResult<TokenResult> tokenResult = HuaweiPush.HuaweiPushApi.getToken(
                huaweiApiClient);
        tokenResult.setResultCallback(new ResultCallback<TokenResult>() {
            @Override
            public void onResult(TokenResult result) {

            }
        });
    }


    private void getState() {
        if (!isConnected()) {
            Log.d(TAG, "get push state failed, HMS is disconnect.");
            return;
        }

        new Thread() {
            @Override
            public void run() {
                HuaweiPush.HuaweiPushApi.getPushState(huaweiApiClient);
            }
        }.start();
    }


    /**
     * The null check makes this callable before any instance has been constructed.
     */
    public static boolean isConnected() {
        return huaweiApiClient != null && huaweiApiClient.isConnected();
    }
}
