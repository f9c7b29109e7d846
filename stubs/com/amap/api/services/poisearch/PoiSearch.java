// Stand-in for the AMap search SDK (com.amap.api.services.poisearch): place search. There is no place service here: every search answers, on the main thread, with success and no places.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

public class PoiSearch {

    private static final int CODE_SUCCESS = 1000;

    private final Context mContext;
    private final Query mQuery;
    private SearchBound mBound;
    private OnPoiSearchListener mListener;

    public PoiSearch(Context context, Query query) {
        mContext = context;
        mQuery = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        mListener = listener;
    }

    public void setBound(SearchBound bound) {
        mBound = bound;
    }

    public void searchPOIAsyn() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ( mListener != null ) {
                    mListener.onPoiSearched(new PoiResult(mQuery, new ArrayList<PoiItem>(), 0), CODE_SUCCESS);
                }
            }
        });
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String mKeyword;
        private final String mCategory;
        private final String mCity;
        private int mPageSize = 20;
        private int mPageNum = 0;

        public Query(String keyword, String category, String city) {
            mKeyword = keyword;
            mCategory = category;
            mCity = city;
        }

        public void setPageSize(int size) {
            mPageSize = size;
        }

        public void setPageNum(int pageNum) {
            mPageNum = pageNum;
        }
    }

    public static class SearchBound {
        private final LatLonPoint mCenter;
        private final int mRadiusInMeters;
        private final boolean mDistanceSort;

        public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
            mCenter = center;
            mRadiusInMeters = radiusInMeters;
            mDistanceSort = isDistanceSort;
        }
    }
}
