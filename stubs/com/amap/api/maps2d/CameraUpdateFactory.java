/* Stand-in for AMap's CameraUpdateFactory (com.amap.api.maps2d): a move of the centre. */
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;

public class CameraUpdateFactory {
    public static CameraUpdate changeLatLng(LatLng latLng) {
        return new CameraUpdate(latLng);
    }
}
