// Stand-in for the AMap 3D map SDK (com.amap.api.maps): the map's state and listeners. No tiles are fetched or drawn: it holds markers and the camera, reports the map loaded, taps, info windows and screenshots of the plain view.
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public class AMap {

    public static final int LOCATION_TYPE_LOCATE = 1;

    private final MapView mMapView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private OnMapLoadedListener mOnMapLoadedListener;
    private OnMapClickListener mOnMapClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;
    private LocationSource mLocationSource;
    private MyLocationStyle mMyLocationStyle;
    private int mMyLocationType = LOCATION_TYPE_LOCATE;
    private LatLng mCameraTarget = new LatLng(39.90923, 116.397428);
    private float mZoom = 10f;
    private Location mMyLocation;
    private boolean mLocationActive = false;
    private View mInfoWindow;

    private final Marker.InfoWindowHost mInfoWindowHost = new Marker.InfoWindowHost() {
        @Override
        public void showInfoWindow(Marker marker) {
            showInfoWindowOf(marker);
        }
    };

    AMap(MapView mapView) {
        mMapView = mapView;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(mInfoWindowHost, options);
        mMarkers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        if ( update.target != null ) {
            mCameraTarget = update.target;
        }
        if ( !Float.isNaN(update.zoom) ) {
            mZoom = Math.max(3f, Math.min(20f, update.zoom));
        }
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mOnMapLoadedListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setLocationSource(LocationSource source) {
        mLocationSource = source;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        mMyLocationStyle = style;
    }

    public void setMyLocationType(int type) {
        mMyLocationType = type;
    }

    /** Hands a picture of the map view to the listener. */
    public void getMapScreenShot(final OnMapScreenShotListener listener) {
        mMapView.post(new Runnable() {
            @Override
            public void run() {
                int w = Math.max(1, mMapView.getWidth());
                int h = Math.max(1, mMapView.getHeight());
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                mMapView.draw(new Canvas(bitmap));
                listener.onMapScreenShot(bitmap);
            }
        });
    }

    // --- called by MapView ---

    void onLoaded() {
        if ( mLocationSource != null && !mLocationActive ) {
            mLocationActive = true;
            mLocationSource.activate(new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    mMyLocation = location;
                }
            });
        }
        if ( mOnMapLoadedListener != null ) {
            mOnMapLoadedListener.onMapLoaded();
        }
    }

    void onDestroy() {
        if ( mLocationSource != null && mLocationActive ) {
            mLocationActive = false;
            mLocationSource.deactivate();
        }
    }

    /** A tap at (x, y) in the view: the place under it, from the camera centre and zoom (Web Mercator). */
    void onTap(float x, float y) {
        if ( mOnMapClickListener == null ) {
            return;
        }
        float density = mMapView.getResources().getDisplayMetrics().density;
        double worldSize = 256.0 * Math.pow(2, mZoom);
        double cx = (mCameraTarget.longitude + 180.0) / 360.0 * worldSize;
        double sinLat = Math.sin(Math.toRadians(mCameraTarget.latitude));
        double cy = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;
        double px = cx + (x - mMapView.getWidth() / 2f) / density;
        double py = cy + (y - mMapView.getHeight() / 2f) / density;
        double lng = px / worldSize * 360.0 - 180.0;
        double n = Math.PI - 2 * Math.PI * py / worldSize;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        mOnMapClickListener.onMapClick(new LatLng(lat, lng));
    }

    private void showInfoWindowOf(final Marker marker) {
        if ( mInfoWindowAdapter == null ) {
            return;
        }
        View window = mInfoWindowAdapter.getInfoWindow(marker);
        if ( window == null ) {
            window = mInfoWindowAdapter.getInfoContents(marker);
        }
        if ( window == null ) {
            return;
        }
        if ( mInfoWindow != null ) {
            mMapView.removeView(mInfoWindow);
        }
        mInfoWindow = window;
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( mOnInfoWindowClickListener != null ) {
                    mOnInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        mMapView.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);

        void onMapScreenShot(Bitmap bitmap, int status);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
