// Stand-in for AMap's location SDK: a position fix as the location client hands it over. The
// served SDK asks AMap's servers, which these machines can't reach; this one wraps the device's
// last known Android position and has no address.
package com.amap.api.location;

import android.location.Location;

/**
 * A fix from the device, or, with a non-zero error code, no position at all. The address fields are
 * null: nothing here turns coordinates into an address.
 */
public class AMapLocation extends Location {

    private final int errorCode;

    /** A fix copied from Android's position; error code 0. */
    AMapLocation(Location location) {
        super(location);
        errorCode = 0;
    }

    /** No position: the given non-zero code and no coordinates. */
    AMapLocation(int errorCode) {
        super("lbs");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getAdCode() {
        return null;
    }

    public String getCity() {
        return null;
    }

    public String getCityCode() {
        return null;
    }

    public String getProvince() {
        return null;
    }

    public String getAddress() {
        return null;
    }

    public String getCountry() {
        return null;
    }
}
