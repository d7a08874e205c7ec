// Stand-in for AMap's search SDK: one page of a place search.
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiResult {

    private final List<PoiItem> pois;
    private final int pageCount;

    PoiResult(List<PoiItem> pois, int pageCount) {
        this.pois = pois;
        this.pageCount = pageCount;
    }

    /** The places of this page, in a new list the caller may change. */
    public ArrayList<PoiItem> getPois() {
        return new ArrayList<>(pois);
    }

    /** The number of pages all matches fill at the query's page size. */
    public int getPageCount() {
        return pageCount;
    }
}
