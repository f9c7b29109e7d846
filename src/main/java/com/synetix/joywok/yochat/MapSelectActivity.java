/*
 * Lets the user pick a place near their current position or found by keyword, then returns that
 * place, their own position and a PNG screenshot of the map to the caller. The map's load callback
 * or the location source starts the location client; the first successful fix places a marker and
 * triggers a paged nearby POI search whose results fill the main list. Tapping the map, a list row
 * or a keyword search result moves the marker, and nearby searches refill the list. The confirm
 * button either runs the keyword search or, outside search mode, captures the map, and the
 * screenshot callback writes the file and finishes.
 */
package com.synetix.joywok.yochat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMGeography;
import com.synetix.joywok.helper.RandomFileGenerator;
import com.synetix.joywok.util.Lg;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * 在地图上选择位置，并将位置信息和地图截图返回
 */
public class MapSelectActivity extends BaseActionBarActivity implements AMap.OnMapClickListener,
        AMap.OnMapScreenShotListener,AMap.OnMapLoadedListener,PoiSearch.OnPoiSearchListener,LocationSource,AMapLocationListener {
    
    /**
     * Keys of the extras in the result Intent: screenshot file path, chosen place and the user's
     * own position.
     */
    public static final String SCREEN_SHOT = "ScreentShot";
    public static final String SHARED_LOCATION = "SharedLocation";
    public static final String MY_LOCATION="MyLocation";
    /**
     * Directory name handed to RandomFileGenerator for the screenshot files.
     */
    public static final String SCREEN_MAP_SHOT_PATH = "shotmap";
    
    private MapView mapView;
    private AMap aMap;
    private UiSettings mUiSettings;
    private TextView Button;
    private ProgressBar prog;
    private TextView tvMsg;
    private MenuItem searchItem;
    private MenuItem searchAction;
    
    private MapAdapter mapAdapter;
    private LatLonPoint currentPoint;
    
    /**
     * Cleared by the first successful fix, so marker creation, zoom and the first nearby search
     * happen once.
     */
    private boolean firstLocation=true;    
    private LocationSource.OnLocationChangedListener mLocationChangedListener;
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;
    
    //标记点对象
    private Marker marker;
    /**
     * Updated on every successful fix and copied into the MY_LOCATION result when the user
     * confirms.
     */
    private LatLng myLocationLatLng;
    private MarkerOptions markerOption;
    
    private PoiResult poiResult; // poi返回的结果
    private PoiSearch poiSearch;
    private PoiSearch.Query query;
    private int currentPage;
    /**
     * True while a later page of the nearby search is in flight, so getView does not request the
     * same page again.
     */
    private boolean loadingPage = false;
    /**
     * Holder of the row whose check icon is shown, so the next click can hide it without redrawing
     * the list.
     */
    private ViewHolder lastHolder;

    
    /**
     * Keyword result picked by the user; onPoiSearched puts it at the top of the next nearby
     * result list and then clears it.
     */
    private PoiItem searchedItem=null;
    
    private ListView listview;
    private ListView listSearch;
    /**
     * -1 means nothing is selected, which lets getView auto-select row 0 of the main list.
     */
    private int this_index = -1;//记录当前选中项的index
    /**
     * True while the search action view is expanded; the confirm button then runs a keyword search
     * instead of returning a result.
     */
    private boolean isSearch=false;
    private String searchStr="";
    private PoiSearch.Query searchQuery;// 搜索查询类
    private PoiResult poiSearchResult; // poi返回的结果
    private PoiSearch poiKeywordSearch;
    private MapAdapter searchAdapter;
    private int currentSearchPage;
    private boolean loadingSearchPage = false;
    private boolean enabled=false;//是否选择了某地点
    
    /**
     * Values for MapAdapter.listType, telling getView which search to page when the last row is
     * shown.
     */
    private static final int MAP_LIST = 0;
    private static final int SEARCH_LIST = 1;
    private String mLocalCity = null;//地图定位的城市

    /**
     * Built when the user confirms, and read by onMapScreenShot to fill the result Intent.
     */
    private JMGeography mResultMyLocation = null;
    private JMGeography mResultShareLocation = null;
    
    /**
     * Row views cached in each row's tag by MapAdapter.getView and read back by the click
     * listener.
     */
    static class ViewHolder {
        TextView textName;
        TextView textAddress;
        View selectedIcon;
    }
    
    /**
     * 初始化AMap对象
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_select_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        listview = (ListView) findViewById(R.id.listView1);
        listSearch = (ListView) findViewById(R.id.listViewSearch);
        prog = (ProgressBar) findViewById(R.id.pb);
        // The progress bar stays hidden until a keyword search starts.
        dissmissProgress();
        tvMsg = (TextView) findViewById(R.id.tv_msg);
        // Both lists use MapAdapter; listType picks nearby or keyword paging for each.
        mapAdapter = new MapAdapter(this,android.R.layout.simple_list_item_checked);
        mapAdapter.listType = MAP_LIST;
        searchAdapter = new MapAdapter(this,android.R.layout.simple_list_item_checked);
        searchAdapter.listType = SEARCH_LIST;
        listSearch.setAdapter(searchAdapter);
        listSearch.setOnItemClickListener(onSearchItemClickListener);
        listview.setDrawSelectorOnTop(true);
        listview.setAdapter(mapAdapter);
        listview.setOnItemClickListener(onItemClickListener);
        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.map_select_location);
        mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }

        // This waiting dialog stays up until setButtonEnabled(true) dismisses it, which happens
        // when a first row is auto-selected or search text is typed.
        JWDialog.showDialog(MapSelectActivity.this, 0,
                getResources().getString(R.string.app_waiting));
    }
    
    /**
     * Builds the search action and a custom confirm button; fields set here (Button, searchItem,
     * searchAction) are used later by the location and list callbacks.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu_) {
        getMenuInflater().inflate(R.menu.map_select, menu_);
        
        searchItem = menu_.findItem(R.id.action_search);
        
        MenuItem item2 = menu_.findItem(R.id.itemOK);
        /**
         * 设置自定义的确认按钮
         */
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The confirm button is a custom view rather than a plain menu item, so its text and ARGB
        // text colour can change with state.
        View v = inflater.inflate(R.layout.contact_confirm_button, null);
        Button = (TextView) v.findViewById(R.id.buttonOK);
        Button.setText(R.string.menu_ok);
        Button.setTextColor(0xff7d0000);
        Button.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View arg0) {
            	// Clicks are ignored until setButtonEnabled(true) has been called.
            	if(enabled){
	            	// In search mode the button submits the typed keyword as a first-page search.
	            	if(isSearch){
	            		if(!searchStr.equals("")&&!searchStr.isEmpty()){
	            			poiKeywordSearch(searchStr,0);
	            		}
	            	}else{
	            	    //将POI信息传出
	            		PoiItem  poi = (PoiItem) listview.getItemAtPosition(listview.getCheckedItemPosition());
	            		if(poi!=null){
	            		    mResultMyLocation = new JMGeography();
	            		    // myLocationLatLng is set by onLocationChanged, and the main list only
	            		    // gets items after a successful fix, so it is filled by the time a row
	            		    // is checked.
	            		    mResultMyLocation.latitude = myLocationLatLng.latitude;
	            		    mResultMyLocation.longitude = myLocationLatLng.longitude;
	            		    
	            		    mResultShareLocation = new JMGeography();
	            		    mResultShareLocation.latitude=poi.getLatLonPoint().getLatitude();
	            		    mResultShareLocation.longitude=poi.getLatLonPoint().getLongitude();
	            		    mResultShareLocation.name=poi.getTitle();
	            		    mResultShareLocation.address = poi.getSnippet();
	            		    // The screenshot is taken asynchronously; the result is delivered and
	            		    // the activity finished in onMapScreenShot.
	            		    aMap.getMapScreenShot(MapSelectActivity.this);
	            		}
	                }
            	}
            }
        });
        item2.setActionView(v);
        // Starts greyed out; the first auto-selected row or typed search text enables it.
        setButtonEnabled(false);
        
        searchAction=menu_.findItem(R.id.action_search);
        // Kept disabled until the first fix, because keyword search needs the city from that fix.
        searchAction.setEnabled(false);
        MenuItemCompat.setOnActionExpandListener(searchAction,new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem arg0) {
            	 // Each search session starts empty and clears the selection index, so on collapse
            	 // getView auto-selects row 0 of the main list again.
            	 searchAdapter.clear();
            	 listSearch.setVisibility(View.VISIBLE);
            	 Button.setText(R.string.action_search);
            	 isSearch=true;
            	 this_index=-1;
            	 setButtonEnabled(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem arg0) {
            	listSearch.setVisibility(View.GONE);

            	// Leaving search mode restores the confirm label; the enabled flag keeps whatever
            	// value it had.
            	Button.setText(R.string.ok);
            	isSearch=false;
                return true;
            }
        });
        
        SearchView searchView= (SearchView) MenuItemCompat.getActionView(searchAction);
        // Submitting from the keyboard is consumed and does nothing; searches run only through the
        // confirm button, enabled while text is non-empty.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            
            @Override
            public boolean onQueryTextSubmit(String arg0) {
                return true;
            }
            
            @Override
            public boolean onQueryTextChange(String arg0) {
            	searchStr=arg0;
            	if(!arg0.equals("")&&!arg0.isEmpty()){
            		setButtonEnabled(true);
            	}else{
            		setButtonEnabled(false);
            	}
                return false;
            }
        });
        
        MenuItemCompat.setActionView(item2, v);

        return true;
    }
    
    /**
     * The home (up) arrow closes the activity without setting a result.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
        
    }
    
    /**
     * 设置一些amap的属性
     */
    private void setUpMap() {
        // onMapLoaded starts location; registering this as location source also routes the map's
        // own location requests to activate and deactivate.
        aMap.setOnMapLoadedListener(this);
        mUiSettings = aMap.getUiSettings();
        mUiSettings.setMyLocationButtonEnabled(true);
        aMap.setLocationSource(this);

        //setup my location style
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(
        		        BitmapDescriptorFactory.fromBitmap(
        		                BitmapFactory.decodeResource(
        		                        getResources(), R.drawable.map_my_location)));
        myLocationStyle.strokeColor(android.graphics.Color.TRANSPARENT);// 设置圆形的边框颜色
        // Fully transparent fill and zero-width border hide the accuracy circle, so only the
        // custom icon shows.
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));// 设置圆形的填充颜色
        myLocationStyle.strokeWidth(0f);// 设置圆形的边框粗细
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);

        // 显示指南针
        mUiSettings.setCompassEnabled(true);
        // This single query is reused for every nearby search; onPoiSearched compares a result's
        // query with it to send results to the main list.
        query = new PoiSearch.Query("", "", "");//keyWord表示搜索字符串，第二个参数表示POI搜索类型，第三个参数表示POI搜索区域（空字符串代表全国）
        query.setPageSize(20);// 设置每页最多返回多少条poi
    }
    
    /**
     * Writes the screenshot as a PNG, returns the result only if the file is non-empty and both
     * locations were built, then always finishes.
     */
    @Override
    public void onMapScreenShot(Bitmap bitmap) {
        File f = newShotCacheFile();
        try {
            FileOutputStream  fos = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If writing failed the result is never set, so the caller sees the activity end without
        // RESULT_OK data.
        if(f.exists() && f.length() > 0 && mResultMyLocation!=null && mResultShareLocation!=null){
            Intent data = new Intent();
            data.putExtra(SCREEN_SHOT, f.toString());
            data.putExtra(SHARED_LOCATION, mResultShareLocation);
            data.putExtra(MY_LOCATION, mResultMyLocation);
            setResult(Activity.RESULT_OK, data);
        }
        finish();
    }

    @Override
    public void onMapScreenShot(Bitmap bitmap, int arg1) {
        
    }

    /**
     * Each screenshot gets a new random file under the shotmap directory.
     */
    private File newShotCacheFile() {
        return RandomFileGenerator.newRandomFile(SCREEN_MAP_SHOT_PATH);
    }

    /**
     * Starts location after the map is drawn, unless activate already created the client.
     */
    @Override
    public void onMapLoaded() {
        // 设置当前地图显示为当前位置
        Lg.d("地图显示完毕，开始定位");
        if(mlocationClient==null){
            initAndStartLocation();
        }
    }

    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        Lg.d("定位成功"+firstLocation);
        // Only the first successful fix creates the marker, zooms to level 19 and enables search. The click
        // listener is registered here because onMapClick moves this marker.
        if (firstLocation && aLocation != null && aLocation.getErrorCode() == 0){//只需要第一次定位来标记位置和移动地图
            firstLocation=false;
          //设置标记位置
            markerOption = new MarkerOptions();
		    markerOption.position(
		            new LatLng(aLocation.getLatitude(),aLocation
		            .getLongitude()));
		    markerOption.title("");//标题
		    markerOption.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.map_marker)));
		    marker=aMap.addMarker(markerOption);
            currentPoint = new LatLonPoint(aLocation.getLatitude(), aLocation
                    .getLongitude());
            aMap.setOnMapClickListener(this);// 对amap添加单击地图事件监听器
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(aLocation
                    .getLatitude(), aLocation.getLongitude()), 19));
            searchAction.setEnabled(true);
   
            if(aLocation != null && aLocation.getErrorCode() == 0){
                // The city is stored for poiKeywordSearch, which refuses to run without it.
                mLocalCity = aLocation.getCity();  //定位收到的城市
                poiSearch(0);
            }
        }   
        // Forwards each successful fix to the map so its own location icon follows the user.
        if (mLocationChangedListener != null&&aLocation != null&&aLocation.getErrorCode()==0) {
            mLocationChangedListener.onLocationChanged(aLocation);
        }
         // The latest successful fix is kept as the MY_LOCATION value returned with the result.
         if (aLocation != null && aLocation.getErrorCode() == 0) {
             myLocationLatLng=new LatLng(aLocation.getLatitude(),aLocation
                     .getLongitude());
         }
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        mLocationChangedListener = listener;
        if (mlocationClient == null) {
            initAndStartLocation();
        }    
    }
    
    /**
     * Creates a high-accuracy client reporting to onLocationChanged; startLocation keeps
     * requesting fixes until stopLocation is called in deactivate or onDestroy.
     */
    private void initAndStartLocation(){
        mlocationClient = new AMapLocationClient(this);
        mLocationOption = new AMapLocationClientOption();
        //设置定位监听
        mlocationClient.setLocationListener(this);
        //设置为高精度定位模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mlocationClient.setLocationOption(mLocationOption);
        // 此方法为每隔固定时间会发起一次定位请求，为了减少电量消耗或网络流量消耗，
        // 注意设置合适的定位时间的间隔，并且在合适时间调用stopLocation()方法来取消定位请求
        // 在定位结束后，在合适的生命周期调用onDestroy()方法
        // 在单次定位情况下，定位无论成功与否，都无需调用stopLocation()方法移除请求，定位sdk内部会移除
        mlocationClient.startLocation();
    }

    /**
     * Stops and releases the client; a later activate builds a new one.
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
     * Page 0 starts a new nearby search around currentPoint and clears the list; a later page
     * reuses the same PoiSearch with the query's page number changed.
     */
    private void poiSearch(int currentPage1) {
        currentPage=currentPage1;      
        query.setPageNum(currentPage1);// 设置要查询的页码
        if(currentPage1==0){
            mapAdapter.clear();
            poiSearch = new PoiSearch(this, query);
            poiSearch.setOnPoiSearchListener(this);
            // Limits the nearby search to a 2000-metre radius around currentPoint.
            poiSearch.setBound(new PoiSearch.SearchBound(currentPoint, 2000, true));
            poiSearch.searchPOIAsyn();// 异步搜索
        }else{
            // Fetches the next page only if one exists. poiResult must already hold a first-page
            // result. With 3 pages (0 to 2): currentPage 2 gives 3 > 2 and fetches; currentPage 3
            // gives 3 > 3 and stops.
            if (poiResult.getPageCount() > currentPage) {
                loadingPage = true;
                poiSearch.searchPOIAsyn();
            }
        }
      
    }
    
    /**
     * 关键字搜索
     */
    public void poiKeywordSearch(String str, int page) {
    	 
        // Before the first successful fix mLocalCity is still null, so the call just logs and
        // returns.
        if (TextUtils.isEmpty(mLocalCity)) {
            Lg.w("Keyword search need city info, but didn't get yet...");
            return;//关键字搜索必须有城市信息
        }

    	currentSearchPage=page;
    	showProgress();
    	tvMsg.setVisibility(View.GONE);
    	if(currentSearchPage==0){
    	searchAdapter.clear();
		searchQuery = new PoiSearch.Query(str, "", mLocalCity);//keyWord表示搜索字符串，第二个参数表示POI搜索类型，第三个参数表示POI搜索区域（空字符串代表全国）
		searchQuery.setPageNum(currentSearchPage);// 设置查第一页
        poiKeywordSearch = new PoiSearch(this, searchQuery);
        poiKeywordSearch.setOnPoiSearchListener(this);
        poiKeywordSearch.searchPOIAsyn();// 异步搜索
    	}else{
    		// For later pages the str argument is ignored, since the existing searchQuery is
    		// reused; poiSearchResult must already hold the first page.
    		if (poiSearchResult.getPageCount() > currentSearchPage) {
    		    searchQuery.setPageNum(currentSearchPage);
    		    loadingSearchPage = true;
                poiKeywordSearch.searchPOIAsyn();
            }
    	}
		}
        
    @Override
    public void onPoiItemSearched(PoiItem arg0, int arg1) {
        
    }
    
    /**
     * Handles results of both searches; the query carried by the result decides which list
     * receives the items.
     */
    @Override
    public void onPoiSearched(PoiResult result, int rcode) {
        dissmissProgress();
        // A failed call (code other than 1000) or missing result clears both loading flags; a
        // successful one clears only the flag of the query it answers.
        if (rcode != 1000 || result == null || result.getQuery() == null || result.getQuery().equals(query)) {
            loadingPage = false;
        }
        if (rcode != 1000 || result == null || result.getQuery() == null || result.getQuery().equals(searchQuery)) {
            loadingSearchPage = false;
        }
        if (rcode == 1000) {
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                List<PoiItem> poiItems = result.getPois();
                // An empty page shows the no-result message and adds nothing.
                if(poiItems==null||poiItems.size()==0){
                    tvMsg.setVisibility(View.VISIBLE);
                    return;
                }
                if (result.getQuery().equals(query)) {// 是否是同一条
                    poiResult = result;
                    // Puts a picked keyword result first, so the auto-select in getView chooses it
                    // as row 0.
                    if(searchedItem!=null){
                    	mapAdapter.add(searchedItem);
                    	searchedItem=null;
                    }
                    mapAdapter.addAll(result.getPois());
                }
                if (result.getQuery().equals(searchQuery)) {// 是否是同一条
                	poiSearchResult=result;
                	searchAdapter.addAll(result.getPois());
                }
               
            }
        }
    }
    
    /**
     * Picking a keyword result starts a nearby search around it and closes search mode; the item
     * itself reappears at the top of the main list.
     */
    AdapterView.OnItemClickListener onSearchItemClickListener=new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
        	PoiItem ad = (PoiItem) parent.getAdapter().getItem(position);
        	LatLonPoint p=ad.getLatLonPoint();
            LatLng lp=new LatLng(p.getLatitude(),p.getLongitude());
        	searchedItem=ad;
        	onMapClick(lp);
        	listSearch.setVisibility(View.GONE);
        	// Collapsing runs onMenuItemActionCollapse, which clears isSearch before the nearby
        	// results arrive.
        	MenuItemCompat.collapseActionView(searchItem);
        }};
    
    
    /**
     * Moves the camera and marker to the tapped place, checks its row and moves the check icon
     * from the previous row.
     */
    AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
        	PoiItem ad = (PoiItem) parent.getAdapter().getItem(position);
        	LatLonPoint p=ad.getLatLonPoint();
            LatLng lp=new LatLng(p.getLatitude(),p.getLongitude());
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(lp));
            marker.setPosition(lp);
            listview.setItemChecked(position, true);
            if(lastHolder!=null){
            	lastHolder.selectedIcon.setVisibility(View.GONE);
            }
            ViewHolder holder=(ViewHolder) view.getTag();
            holder.selectedIcon.setVisibility(View.VISIBLE);
            lastHolder=holder;
            this_index = position;
        }};
    
    /**
     * Array adapter of POIs that also drives paging and, in the main list, auto-selects the first
     * row.
     */
    public class MapAdapter extends ArrayAdapter<PoiItem> {

        public int listType = 0 ;
        
        public MapAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
             if (convertView==null){
                 ViewHolder holder=new ViewHolder();
                 LayoutInflater inflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                 convertView=inflater.inflate(R.layout.map_select_item, null);
                 holder.textName= (TextView)convertView.findViewById(R.id.textViewName);   
                 holder.textAddress=(TextView) convertView.findViewById(R.id.textViewAddress); 
                 holder.selectedIcon = convertView.findViewById(R.id.imageView1);
                 convertView.setTag(holder);
             }
             ViewHolder holder=(ViewHolder) convertView.getTag();
             
             // 显示到最后一项时加载下一页
             if ( position == this.getCount() -1) {
                // Showing the last row asks for the next page unless one is already loading; with
                // 20 rows, drawing row 19 requests page 1.
                if ( listType == MAP_LIST && !loadingPage) {
                    currentPage++;
                    poiSearch(currentPage);
                } 
                 
                if ( listType == SEARCH_LIST && !loadingSearchPage) {
                    currentSearchPage++;
                    // Only currentSearchPage matters here; the keyword comes from the stored
                    // searchQuery.
                    poiKeywordSearch("",currentSearchPage);
                }
            }
             
           PoiItem ad = getItem(position);
           holder.textName.setText(ad.getTitle());
           holder.textAddress.setText(ad.getSnippet());
           
           // Recycled rows can carry a stale icon, so visibility is reset from this_index on every
           // bind.
           if ( position != this_index) {
               holder.selectedIcon.setVisibility(View.GONE);
           } else {
               holder.selectedIcon.setVisibility(View.VISIBLE);
           }
           
           // When no row is selected outside search mode, drawing row 0 selects it, moves the
           // marker there and enables the confirm button.
           if ( isSearch == false && this_index == -1 && position == 0) {
               setButtonEnabled(true);
               holder.selectedIcon.setVisibility(View.VISIBLE);
               lastHolder=holder;
               this_index = position;
               LatLonPoint p=ad.getLatLonPoint();
               LatLng lp=new LatLng(p.getLatitude(),p.getLongitude());
               aMap.moveCamera(CameraUpdateFactory.changeLatLng(lp));
               marker.setPosition(lp);
               listview.setItemChecked(position, true);
           }
           
           return convertView;
        }
      }

    /**
     * A tap on the map (or a picked keyword result) becomes the new search centre, and the nearby
     * list is reloaded from page 0.
     */
    @Override
    public void onMapClick(LatLng arg0) {
        currentPoint=new LatLonPoint(arg0.latitude, arg0.longitude);
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(arg0));
        marker.setPosition(arg0);
        poiSearch(0);
    }
    
 
    
    private void showProgress(){
        if(prog!=null){
            prog.setVisibility(View.VISIBLE);
        }
    }
    
    private void dissmissProgress(){
        if(prog!=null){
            prog.setVisibility(View.GONE);
        }
       
    }
    
    /**
     * Stores the flag read by the confirm click and shows it as white or grey text; enabling also
     * closes the waiting dialog.
     */
    private void setButtonEnabled(boolean enabled1){
        enabled=enabled1;
        if(enabled){
        	Button.setTextColor(0xffffffff);
        	JWDialog.dismissDialog(null);
        }else{
        	Button.setTextColor(0xff888888);

        }
    }
    
    /**
     * The MapView needs these lifecycle calls forwarded so it can pause, resume, save state and be
     * destroyed with the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 在activity执行onDestroy时执行mapView.onDestroy()，销毁地图
        mapView.onDestroy();
        mapView=null;
        // Stops location updates in case deactivate was never called.
        if(null != mlocationClient){
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
            mlocationClient = null;
        }
    }

  
}
