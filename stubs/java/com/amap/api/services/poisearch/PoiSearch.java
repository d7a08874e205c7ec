// Stand-in for AMap's search SDK: the place search. The served SDK asks AMap's servers, which these
// machines can't reach; this one searches the small invented places file amap_places.json on the
// class path.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Matches the keyword in title or snippet (empty: all) and the query's city, when given, against
 * the city name. With a bound every place gets its distance from the centre, places come nearest
 * first, and those farther than the radius are dropped. The answer comes on the main thread: 1000
 * and one page, or a null result and 1900 for a page number or size below 1.
 */
public class PoiSearch {

    static final int CODE_OK = 1000;
    static final int CODE_BAD_QUERY = 1900;

    private static List<Place> places;

    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /** Posts the search to the main thread, so the answer never comes before this returns. */
    public void searchPOIAsyn() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (query.pageNum < 1 || query.pageSize < 1) {
                    listener.onPoiSearched(null, CODE_BAD_QUERY);
                } else {
                    listener.onPoiSearched(search(), CODE_OK);
                }
            }
        });
    }

    private PoiResult search() {
        List<PoiItem> found = new ArrayList<>();
        for (Place p : loadPlaces()) {
            if (!TextUtils.isEmpty(query.keyword) && !p.title.contains(query.keyword)
                    && !p.snippet.contains(query.keyword)) {
                continue;
            }
            if (!TextUtils.isEmpty(query.city) && !query.city.equals(p.cityName)) {
                continue;
            }
            PoiItem item = new PoiItem(p.id, new LatLonPoint(p.latitude, p.longitude), p.title, p.snippet);
            item.setCityName(p.cityName);
            item.setCityCode(p.cityCode);
            item.setAdCode(p.adCode);
            if (bound != null) {
                item.setDistance(distance(bound.center, p.latitude, p.longitude));
                if (item.getDistance() > bound.radius) {
                    continue;
                }
            }
            found.add(item);
        }
        if (bound != null) {
            Collections.sort(found, new Comparator<PoiItem>() {
                @Override
                public int compare(PoiItem a, PoiItem b) {
                    return Integer.compare(a.getDistance(), b.getDistance());
                }
            });
        }
        int from = Math.min((query.pageNum - 1) * query.pageSize, found.size());
        int to = Math.min(from + query.pageSize, found.size());
        int pageCount = (found.size() + query.pageSize - 1) / query.pageSize;
        return new PoiResult(found.subList(from, to), pageCount);
    }

    /** Great-circle (haversine) distance in whole metres. */
    private static int distance(LatLonPoint from, double lat, double lon) {
        double dLat = Math.toRadians(lat - from.getLatitude());
        double dLon = Math.toRadians(lon - from.getLongitude());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(from.getLatitude()))
                * Math.cos(Math.toRadians(lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (int) Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    private static synchronized List<Place> loadPlaces() {
        if (places == null) {
            InputStreamReader reader = new InputStreamReader(
                    PoiSearch.class.getResourceAsStream("/amap_places.json"), StandardCharsets.UTF_8);
            places = Arrays.asList(new Gson().fromJson(reader, Place[].class));
        }
        return places;
    }

    /** One entry of amap_places.json. */
    private static class Place {
        String id, title, snippet, cityName, cityCode, adCode;
        double latitude, longitude;
    }

    public static class Query {
        private final String keyword;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 1;

        /** The type is not used: the places file has no types. */
        public Query(String keyword, String type, String city) {
            this.keyword = keyword;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        /** 1-based. */
        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;

        public SearchBound(LatLonPoint center, int radiusMeters) {
            this.center = center;
            this.radius = radiusMeters;
        }
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int errCode);

        void onPoiItemSearched(PoiItem item, int errCode);
    }
}
