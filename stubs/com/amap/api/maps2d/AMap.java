/* Stand-in for AMap's map controller (com.amap.api.maps2d.AMap): moves the centre and adds markers
 * on the MapView it belongs to. */
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.MarkerOptions;

public class AMap {
    private final MapView view;

    AMap(MapView view) {
        this.view = view;
    }

    public void moveCamera(CameraUpdate update) {
        view.center = update.target;
        view.invalidate();
    }

    public void addMarker(MarkerOptions options) {
        view.markers.add(options.getPosition());
        view.invalidate();
    }
}
