// Stand-in for AMap's location SDK: the location client. The served SDK asks AMap's servers, which
// these machines can't reach; this one answers from the device's last known position in Android's
// LocationManager.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * startLocation delivers one AMapLocation to the listener on the main thread: the most recent last
 * known position of any provider, or error code 12 and no coordinates when there is none (no fix,
 * or no location permission).
 */
public class AMapLocationClient {

    /** Error code when no position is known. */
    static final int ERROR_NO_POSITION = 12;

    private final Context context;
    private AMapLocationListener listener;
    private boolean started;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** The options change nothing: every request is answered once from the last known position. */
    public void setLocationOption(AMapLocationClientOption option) {
    }

    /** Posts one answer to the main thread; a stop before it runs drops it. */
    public void startLocation() {
        started = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!started || listener == null) {
                    return;
                }
                started = false;
                AMapLocation location = getLastKnownLocation();
                listener.onLocationChanged(location != null ? location : new AMapLocation(ERROR_NO_POSITION));
            }
        });
    }

    public void stopLocation() {
        started = false;
    }

    public void onDestroy() {
        started = false;
        listener = null;
    }

    /** The most recent last known position of all providers, or null when there is none. */
    public AMapLocation getLastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getAllProviders()) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            // No location permission: no position.
            return null;
        }
        return best == null ? null : new AMapLocation(best);
    }
}
