// Stand-in for Huawei Mobile Services (com.huawei.hms.api): the HMS client. HMS is not on this device: connect() always fails with SERVICE_MISSING, reported on the main thread.
package com.huawei.hms.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * An HMS client that never connects. connect() only posts SERVICE_MISSING to the failure listener
 * on the main thread, and onConnected is never called. isConnected() is always false, and the
 * context and APIs are kept but not used.
 */
public class HuaweiApiClient {

    private final Context mContext;
    private final List<Api> mApis;
    private final ConnectionCallbacks mConnectionCallbacks;
    private final OnConnectionFailedListener mFailedListener;

    private HuaweiApiClient(Builder builder) {
        mContext = builder.mContext;
        mApis = builder.mApis;
        mConnectionCallbacks = builder.mConnectionCallbacks;
        mFailedListener = builder.mFailedListener;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ( mFailedListener != null ) {
                    mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                }
            }
        });
    }

    public boolean isConnected() {
        return false;
    }

    public interface ConnectionCallbacks {
        void onConnected();

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context mContext;
        private final List<Api> mApis = new ArrayList<>();
        private ConnectionCallbacks mConnectionCallbacks;
        private OnConnectionFailedListener mFailedListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListener = listener;
            return this;
        }

        public HuaweiApiClient build() {
            return new HuaweiApiClient(this);
        }
    }
}
