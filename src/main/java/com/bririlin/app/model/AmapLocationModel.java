/*
 * Requests a single high-accuracy location fix with address from the AMap location client, through
 * a lazily created singleton. getInstance builds the instance once and keeps the application
 * context of its first caller. getLocation destroys any earlier client, builds a new one with
 * initLocationOption, which registers this object as the listener, and starts it.
 * onLocationChanged then stops and destroys that client and puts the result's error code into a
 * local map. resultToMap copies the address fields of a result into a given map.
 */
package com.bririlin.app.model;

import android.content.Context;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.util.HashMap;
import java.util.Map;

public class AmapLocationModel implements AMapLocationListener{

    private static final String TAG = "AmapLocationModel";
    //声明mlocationClient对象
    private  AMapLocationClient mLocationClient;
    //声明mLocationOption对象
    private  AMapLocationClientOption mLocationOption = null;

    /**
     * Set only on the first getInstance call; the Context passed in later calls is ignored.
     * Keeping the application context means the singleton holds no activity.
     */
    private  static Context context;
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private volatile static AmapLocationModel instance;

    private AmapLocationModel(){

    }

    public static AmapLocationModel getInstance(Context c){
        if (instance == null) {
            synchronized (AmapLocationModel.class) {
                if (instance == null) {
                    instance = new AmapLocationModel();
                    context = c.getApplicationContext();
                }
            }
        }
        return instance;
    }

    /**
     * A new client is built on every call, so each call makes one fresh request. The previous
     * client, if its answer has not come yet, is destroyed first, since the callback ends only
     * the newest one.
     */
    public void getLocation(){
        if(mLocationClient != null){
            mLocationClient.onDestroy();
        }
        initLocationOption();
        mLocationClient.startLocation();
    }

    public void initLocationOption(){
        // Replaces mLocationClient on each call; getLocation destroys the old client before this
        // runs.
        mLocationClient = new AMapLocationClient(context);
        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();
        mLocationOption.setNeedAddress(true);
        // One-shot mode: the client delivers a single result, which lands in onLocationChanged.
        mLocationOption.setOnceLocation(true);
        mLocationClient.setLocationListener(this);
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位参数
        mLocationClient.setLocationOption(mLocationOption);

    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        Log.d(TAG,"onLocationChanged code="+(aMapLocation != null ? aMapLocation.getErrorCode() : null));
        // The client is released as soon as any result arrives, whether it reports an error or
        // not; the next getLocation builds a new one.
        mLocationClient.stopLocation();
        mLocationClient.onDestroy();
        if(aMapLocation != null){
            Map map = new HashMap();
            map.put("errorCode",aMapLocation.getErrorCode());
        }
    }

    /**
     * Writes eight keys into the map it is given and returns that same map, not a copy.
     */
    private Map resultToMap(Map map,AMapLocation aMapLocation){
        map.put("latitude",aMapLocation.getLatitude());
        map.put("longitude",aMapLocation.getLongitude());
        map.put("adCode",aMapLocation.getAdCode());
        map.put("city",aMapLocation.getCity());
        map.put("cityCode",aMapLocation.getCityCode());
        map.put("province",aMapLocation.getProvince());
        map.put("formattedAddress",aMapLocation.getAddress());
        map.put("country",aMapLocation.getCountry());

        return map;
    }
}
