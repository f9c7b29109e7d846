/*
 * Shows a location shared through the Intent as a marker on an AMap map, tracks the device's own
 * position, and lets the user start route guidance to that marker in an installed external map
 * app. onCreate reads the shared JMGeography and builds the map in setUpMap. onMapLoaded zooms to
 * the marker, and either it or the LocationSource activate callback starts the location client.
 * onLocationChanged keeps currentLatlng current, and onInfoWindowClick needs that value before it
 * offers navigation. The shared position and name in latlng and locationName are used both for the
 * marker and as the route destination.
 */
package com.synetix.joywok.yochat;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMGeography;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as its own info-window adapter, location source and location listener, so all map and
 * location callbacks arrive on the activity's own methods.
 */
public class MapShowActivity extends BaseActionBarActivity implements
        AMap.OnInfoWindowClickListener, AMap.OnMapLoadedListener,
        AMap.InfoWindowAdapter, LocationSource, AMapLocationListener {

    private MapView mapView;
    private AMap aMap;
    private UiSettings mUiSettings;
    /**
     * Destination coordinates from the shared location; set in onCreate before setUpMap places the
     * marker here.
     */
    private LatLng latlng;
    private MarkerOptions markerOption;
    private String locationName;
    /**
     * The device's last successful fix; stays null until the first fix arrives, and until then
     * tapping the info window does nothing.
     */
    private LatLng currentLatlng;
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;
    private OnLocationChangedListener mLocationChangedListener;
    private boolean firstLocation = true;

    /**
     * Intent extra key under which callers must put a Serializable JMGeography; onCreate reads it
     * unconditionally.
     */
    public static final String SHARED_LOCATION = "SharedLocation";

    private JMGeography mLocation;

    /**
     * Order matters: onInfoWindowClick chooses the URI format by index, so index 0, 1 and 2 must
     * stay matched with their branches there.
     */
    private String[] supportedMapApp = new String[]{
            "com.baidu.BaiduMap",//百度地图
            "com.autonavi.minimap",//高德地图
            "com.google.android.apps.maps"};//谷歌地图

    private RadioGroup radioOption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.map_show_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.map_show_location);

        // latlng and locationName are copied from this object once; later changes to mLocation are
        // not reflected on the map.
        mLocation = (JMGeography) getIntent().getSerializableExtra(SHARED_LOCATION);
        latlng = new LatLng(mLocation.latitude,mLocation.longitude);
        locationName = mLocation.name;
        mapView = (MapView) findViewById(R.id.map);
        // The MapView must receive the saved state here, and must also get the lifecycle calls
        // forwarded in onResume, onPause, onSaveInstanceState and onDestroy.
        mapView.onCreate(savedInstanceState);
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }
    }

    /**
     * Wires the callbacks, styles the own-location dot and adds the destination marker; it must
     * run after latlng and locationName are set.
     */
    private void setUpMap() {
        //事件监听
        aMap.setOnInfoWindowClickListener(this);
        aMap.setInfoWindowAdapter(this);
        aMap.setOnMapLoadedListener(this);
        //UI 设置
        mUiSettings = aMap.getUiSettings();
        mUiSettings.setMyLocationButtonEnabled(true);
        aMap.setLocationSource(this);//设置定位监听
        // 自定义系统定位蓝点
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory
                .fromResource(R.drawable.map_my_location));
        myLocationStyle.strokeColor(Color.TRANSPARENT);
        // The accuracy circle is made invisible with a zero-alpha fill, no stroke colour and zero
        // stroke width, so only the custom icon shows.
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));
        myLocationStyle.strokeWidth(0f);
        aMap.setMyLocationStyle(myLocationStyle);

        aMap.setMyLocationType(1);

        mUiSettings.setCompassEnabled(true);

        markerOption = new MarkerOptions();

        markerOption.position(latlng);
        markerOption.title(locationName);

        markerOption.icon(BitmapDescriptorFactory
                .fromBitmap(BitmapFactory.decodeResource(getResources(),
                        R.drawable.map_marker)));
        markerOption.setFlat(true);

        // The info window is opened only when hasMapApp finds at least one supported app, because
        // tapping it is how navigation starts.
        Marker m = aMap.addMarker(markerOption);
        if (hasMapApp())
            m.showInfoWindow();//显示信息窗口

    }
    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        mapView = null;

        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
            mlocationClient = null;
        }
    }

    /**
     * Builds a chooser from only the installed map apps and starts navigation from the current fix
     * to the marker.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {

        // Maps each dialog row back to its index in supportedMapApp. For example, if only the
        // packages at indexes 1 and 2 are installed, j ends at 2 with itemIndex {1, 2}, so row 0
        // opens the index 1 branch.
        final int[] itemIndex = new int[supportedMapApp.length];
        if (currentLatlng != null) {
            AlertDialogPro.Builder builder = new AlertDialogPro.Builder(this);
            String[] itemStrings;
            int i;
            int j = 0;
            ArrayList<String> items = new ArrayList<String>();
            builder.setTitle(R.string.map_navigation_dialog);

            // Each package not installed throws NameNotFoundException and is skipped, so it gets
            // neither a row nor an itemIndex entry.
            for (i = 0; i < supportedMapApp.length; i++) {
                PackageManager pm = getPackageManager();

                try {
                    PackageInfo info = pm.getPackageInfo(supportedMapApp[i], PackageManager.GET_META_DATA);
                    String appName = info.applicationInfo.loadLabel(pm).toString();
                    items.add(appName);
                    itemIndex[j] = i;
                    j++;
                } catch (PackageManager.NameNotFoundException e) {

                }
            }
            // Only the first j labels are copied; when no app is installed the dialog still opens
            // with an empty list.
            itemStrings = new String[j];

            for (i = 0; i < j; i++) {
                itemStrings[i] = items.get(i);
            }
            builder.setItems(itemStrings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    int packageIndex = itemIndex[which];
                    Intent intent = null;
                    if (packageIndex == 0) {//百度地图
                        // The template is filled in by position: start latitude and longitude,
                        // start name, destination latitude and longitude, destination name.
                        String baiduURI = "intent://map/direction?origin=latlng:%f,%f|name:%s&destination=latlng:%f,%f|name:%s&coord_type=gcj02&mode=driving&src=yourCompanyName|yourAppName#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
                        try {
                            // Locale.US makes %f print a dot as the decimal separator, for example
                            // 31.230416 rather than 31,230416, so the numbers in the URI stay
                            // parseable.
                            intent = Intent.parseUri(String.format(Locale.US, baiduURI, currentLatlng.latitude, currentLatlng.longitude,
                                    Uri.encode(getResources().getString(R.string.map_my_location)),
                                    latlng.latitude, latlng.longitude,
                                    Uri.encode(locationName)), 0);

                        } catch (URISyntaxException e) {

                        }
                    }
                    if (packageIndex == 1) {//高德地图
                        String aMapUri = "androidamap://route?sourceApplication=softname&slat=%f&slon=%f&sname=%s&dlat=%f&dlon=%f&dname=%s&dev=1&m=0&t=1&showType=1";

                        // The names are passed through Uri.encode so that characters such as & or
                        // spaces in a place name cannot break the query string.
                        String sUri = String.format(Locale.US, aMapUri, currentLatlng.latitude, currentLatlng.longitude,
                                Uri.encode(getResources().getString(R.string.map_my_location)),
                                latlng.latitude, latlng.longitude,
                                Uri.encode(locationName));
                        intent = new Intent("android.intent.action.VIEW",
                                android.net.Uri.parse(sUri));
                        // Setting the package keeps the VIEW intent in that app instead of letting
                        // the system pick any handler for the scheme.
                        intent.setPackage("com.autonavi.minimap");
                    }
                    if (packageIndex == 2) {//谷歌地图
                        // This branch takes coordinates only; the place names are not sent.
                        String googleUri = "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f";
                        String sUri = String.format(Locale.US, googleUri, currentLatlng.latitude, currentLatlng.longitude,
                                latlng.latitude, latlng.longitude);
                        intent = new Intent("android.intent.action.VIEW",
                                android.net.Uri.parse(sUri));
                    }
                    startActivity(intent);

                }
            });

            builder.show();
        }

    }

    @Override
    public void onMapLoaded() {
        // The default zoom is 19. A shared scale is used only within 3 to 19, so 12 is kept while
        // 25 or 0 falls back to 19.
        int scale = 19;

        if (mLocation != null && mLocation.scale >= 3 && mLocation.scale <= 19) {
            scale = mLocation.scale;
        }
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, scale));
        // activate may already have created the client; the null check keeps one client whichever
        // callback runs first.
        if (mlocationClient == null) {
            initAndStartLocation();
        }

    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returns a custom view holding only the place name, so getInfoContents returning null has
        // no effect on the window shown.
        View infoContent = getLayoutInflater().inflate(R.layout.map_marker, null);
        TextView textName = (TextView) infoContent.findViewById(R.id.textViewName);
        textName.setText(locationName);
        return infoContent;
    }

    @Override
    public void onLocationChanged(AMapLocation aLocation) {

        // Only a zero error code is taken as a fix; failed updates leave the previous
        // currentLatlng in place.
        if (aLocation != null && aLocation.getErrorCode() == 0) {
            currentLatlng = new LatLng(aLocation.getLatitude(), aLocation.getLongitude());
        }
        // The listener is null before activate and after deactivate, and then updates still set
        // currentLatlng but draw no dot.
        if (mLocationChangedListener != null && aLocation != null) {
            if (aLocation.getErrorCode() == 0) {
                mLocationChangedListener.onLocationChanged(aLocation);// 显示系统小蓝点
            }

        }
        if (firstLocation) {
            firstLocation = false;
        }
    }

    /**
     * Called by the map when showing the own location begins; it keeps the listener that draws the
     * blue dot.
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        mLocationChangedListener = listener;

        if (mlocationClient == null) {
            initAndStartLocation();
        }

    }

    /**
     * Creates the client in high-accuracy mode with this activity as the listener. The caller must
     * check that mlocationClient is null first, or the older client is replaced without being
     * stopped.
     */
    private void initAndStartLocation() {
        mlocationClient = new AMapLocationClient(this);
        mLocationOption = new AMapLocationClientOption();
        //设置定位监听
        mlocationClient.setLocationListener(this);
        //设置为高精度定位模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位参数
        mlocationClient.setLocationOption(mLocationOption);

        mlocationClient.startLocation();
    }

    /**
     * Stops and releases the client; a later activate or onMapLoaded creates a new one.
     */
    @Override
    public void deactivate() {
        mLocationChangedListener = null;

        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
            mlocationClient = null;
        }
    }

    /**
     * Returns true at the first supported package found installed, or false when none of the three
     * are present.
     */
    public boolean hasMapApp() {
        boolean result = false;
        int i;


        for (i = 0; i < supportedMapApp.length; i++) {
            PackageManager pm = getPackageManager();

            try {
                pm.getPackageInfo(supportedMapApp[i], PackageManager.GET_META_DATA);
                result = true;
                break;
            } catch (PackageManager.NameNotFoundException e) {

            }
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            // The toolbar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
}
