/*
 * Shows a 2D map centred on the point passed in the intent and puts a marker there; point.x is
 * used as latitude and point.y as longitude.
 */
package com.obranor.h5plus;

import android.app.Activity;
import android.os.Bundle;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;

/*
 * 地图：以 intent 中的 point.x（纬度）、point.y（经度）为中心显示地图，并在该点放一个标记。
 */
public class CloudMapActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MapView mapView = new MapView(this);
		setContentView(mapView);

		// LatLng takes latitude first. Each extra is read as a float and defaults to 0, so missing
		// extras put the point at 0,0.
		LatLng point = new LatLng(getIntent().getFloatExtra("point.x", 0.0f), getIntent().getFloatExtra("point.y", 0.0f));
		AMap map = mapView.getMap();
		map.moveCamera(CameraUpdateFactory.changeLatLng(point));
		map.addMarker(new MarkerOptions().position(point));
	}
}
