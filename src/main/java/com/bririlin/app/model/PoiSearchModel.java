/*
 * Runs AMap keyword searches for points of interest and returns the places either to a registered
 * OnPoiListListener or to Flutter. The constructor starts a one-shot location request through the
 * AmapLocationModel singleton. searchPoiList builds a query, limits it by city, or by nearness
 * when no city is given, and starts an asynchronous search whose result comes back in
 * onPoiSearched. Flutter receives a map holding code 0 and a list of place maps on success, or
 * code -1 and a null list otherwise.
 */
package com.bririlin.app.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.bririlin.TxVideoPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PoiSearchModel implements PoiSearch.OnPoiSearchListener{

    private static final String TAG = "PoiSearchModel";

    /**
     * Both are replaced on every searchPoiList call, and only the latest search is kept.
     */
    private PoiSearch poiSearch;
    private PoiSearch.Query query;
    private Context context;

    /**
     * While this is null, results go to Flutter; once it is set, Flutter gets no search results.
     */
    private OnPoiListListener onPoiListListener;

    public PoiSearchModel(Context c){
        context = c ;
        // The fix arrives asynchronously in AmapLocationModel's callback; this constructor does
        // not wait for it.
        AmapLocationModel.getInstance(context.getApplicationContext()).getLocation();
    }

    public void searchPoiList( String keyWord,String cityName,int pageSize, int pageNum){
        Log.d(TAG,"keyWord="+keyWord+" cityName="+cityName+" pageSize="+pageSize+" pageNum="+pageNum);
        query = new PoiSearch.Query(keyWord, "",cityName);
        query.setPageSize(pageSize);
        query.setPageNum(pageNum);
        poiSearch = new PoiSearch(context, query);
        // Without a city, the search is bounded to 3 km around the last known location. If there
        // is none yet, it runs with the keyword alone.
        if(TextUtils.isEmpty(cityName)){
            // A short-lived client, used only to read the cached location and destroyed right
            // after.
            AMapLocationClient mLocationClient = new AMapLocationClient(context);
            if(mLocationClient.getLastKnownLocation() != null){
                poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(
                        mLocationClient.getLastKnownLocation().getLatitude(),
                        mLocationClient.getLastKnownLocation().getLongitude()), 3000));
            }else{
                Log.e(TAG,"当前位置为空");
            }
            mLocationClient.onDestroy();
        }else{
            // Clears any bound, so the city name given in the query alone limits the search.
            poiSearch.setBound(null);
        }
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }




    @Override
    public void onPoiSearched(PoiResult poiResult, int errCode) {
        Log.d(TAG,"onPoiSearched errCode="+errCode);
        // With a listener set, the places go to it (an empty list on failure) instead of Flutter.
        if(onPoiListListener != null){
            // The listener gets the places only when the result is non-null and errCode is 1000;
            // otherwise it gets an empty list. It always receives the raw errCode, so it can tell
            // failures apart.
            onPoiListListener.poiList(poiResult != null && errCode == 1000 ? poiResult.getPois() : new ArrayList<PoiItem>(), errCode);
            return;
        }
        if(poiResult == null){
            // A null result is reported as code -1, whatever errCode says.
            sendToFlutter(-1,null);
            return;
        }
        Log.d(TAG,"onPoiSearched:"+errCode+"  "+poiResult.getPageCount());
        //1000 表示搜索成功
        if(errCode == 1000){
            sendToFlutter(0,poiItemListToMap(poiResult.getPois()));
        }else{
            sendToFlutter(-1,null);
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int errCode) {
        // Only logs; this model never starts a single-item search.
        Log.d(TAG,"onPoiItemSearched:"+errCode+"  "+poiItem.getCityName());
    }

    private void sendToFlutter(int code,  List<Map<String,Object>> list){
       Map map = new HashMap();
       // Every Flutter reply has these two keys, with list null when the search failed.
       map.put("code", code);
       map.put("list", list);
       TxVideoPlugin.mainResult.success(map);
    }

    private  List<Map<String,Object>> poiItemListToMap(List<PoiItem> list){
        List<Map<String,Object>> dataList = new ArrayList<>();
        // Each place becomes a map of eight keys: coordinates, city name and code, ad code,
        // distance, snippet and title.
        for (PoiItem poiItem :list) {
            Map map = new HashMap();
            map.put("latitude", poiItem.getLatLonPoint().getLatitude());
            map.put("longitude", poiItem.getLatLonPoint().getLongitude());
            map.put("cityName", poiItem.getCityName());
            map.put("cityCode", poiItem.getCityCode());
            map.put("adCode", poiItem.getAdCode());
            map.put("distance", poiItem.getDistance());
            map.put("snippet", poiItem.getSnippet()); //当前位置详细地址
            map.put("title", poiItem.getTitle());     //当前位置名称
            dataList.add(map);
        }
        return  dataList;
    }

    public void setOnPoiListListener(OnPoiListListener listListener){
        this.onPoiListListener = listListener;
    }

    /**
     * Receives the raw AMap places instead of the Flutter maps, with an empty list when the search
     * fails.
     */
    public interface OnPoiListListener{
        void poiList(List<PoiItem> list,int errCode);
    }
}
