/* Stand-in for AMap's camera move (com.amap.api.maps2d.CameraUpdate): the new centre. */
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;

public class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
