// Stand-in for the AMap search SDK (com.amap.api.services.poisearch): one page of places found for a query.
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

public class PoiResult {

    private final PoiSearch.Query mQuery;
    private final ArrayList<PoiItem> mPois;
    private final int mPageCount;

    PoiResult(PoiSearch.Query query, ArrayList<PoiItem> pois, int pageCount) {
        mQuery = query;
        mPois = pois;
        mPageCount = pageCount;
    }

    public PoiSearch.Query getQuery() {
        return mQuery;
    }

    public ArrayList<PoiItem> getPois() {
        return mPois;
    }

    public int getPageCount() {
        return mPageCount;
    }
}
