// Stand-in for the AMap 3D map SDK (com.amap.api.maps): the map view. It draws no map (a plain ground colour); it reports the map loaded once resumed, and hands taps to the AMap.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private AMap mMap;
    private boolean mLoaded = false;
    private GestureDetector mGestureDetector;

    public MapView(Context context) {
        super(context);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(Color.rgb(0xE8, 0xE6, 0xDF));
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                getMap().onTap(e.getX(), e.getY());
                return true;
            }
        });
    }

    public AMap getMap() {
        if ( mMap == null ) {
            mMap = new AMap(this);
        }
        return mMap;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        if ( !mLoaded ) {
            mLoaded = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if ( mMap != null ) {
                        mMap.onLoaded();
                    }
                }
            });
        }
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        if ( mMap != null ) {
            mMap.onDestroy();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }
}
