/* Stand-in for AMap's map view (com.amap.api.maps2d.MapView): no map tiles here (no renderer nor
 * network service). It draws a plain background, its centre's coordinates as text and a dot for
 * each marker, placed from the centre. */
package com.amap.api.maps2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.amap.api.maps2d.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    // Pixels per degree around the centre.
    private static final float SCALE = 10000f;
    LatLng center = new LatLng(0, 0);
    final List<LatLng> markers = new ArrayList<LatLng>();
    private final AMap map = new AMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(232, 236, 224));
        paint.setTextSize(14 * getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public AMap getMap() {
        return map;
    }

    /** The centre shown, for tests. */
    public LatLng getCenter() {
        return center;
    }

    /** The markers shown, for tests. */
    public List<LatLng> getMarkers() {
        return markers;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setColor(Color.DKGRAY);
        canvas.drawText(center.latitude + ", " + center.longitude, cx, paint.getTextSize() * 2, paint);
        paint.setColor(Color.RED);
        for (LatLng marker : markers) {
            canvas.drawCircle(cx + (float) (marker.longitude - center.longitude) * SCALE,
                    cy - (float) (marker.latitude - center.latitude) * SCALE, 12, paint);
        }
    }
}
