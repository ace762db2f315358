/* Stand-in for AMap's location fix (com.amap.api.location.AMapLocation): a framework Location. */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public AMapLocation(Location location) {
        super(location);
    }
}
