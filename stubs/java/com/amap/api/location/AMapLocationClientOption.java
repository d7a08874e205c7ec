// Stand-in for AMap's location SDK: the request options. The stand-in client answers every request
// once from the last known position, so the options change nothing.
package com.amap.api.location;

public class AMapLocationClientOption {

    public enum AMapLocationMode { Hight_Accuracy }

    public void setNeedAddress(boolean needAddress) {
    }

    public void setOnceLocation(boolean onceLocation) {
    }

    public void setLocationMode(AMapLocationMode locationMode) {
    }
}
