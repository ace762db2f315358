/*
 * Tracks the device location through the platform location service. getCurrentLocation uses GPS
 * when it is enabled and otherwise the network provider. It registers one internal listener on the
 * main looper, wraps each fix as an AMapLocation and passes it with this manager to the caller's
 * listener. Fixes keep coming until stopLocation removes that listener. With no enabled provider
 * the caller gets onError with code 1, and a SecurityException gives code 2.
 */
package com.amap;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.core.AMapLocException;

/*
 * 定位：向系统定位服务（GPS 或网络）请求位置，每个位置以 AMapLocation 交给监听者，
 * 没有可用的定位服务或没有定位权限时回调 onError。
 */
public class LocationManager
{
	/**
	 * Both callbacks receive the manager, on which stopLocation can be called.
	 */
	public interface LocationOnListener
	{
		void onLocationChanged(AMapLocation location, LocationManager manager);

		void onError(AMapLocException e, LocationManager manager);
	}

	private android.location.LocationManager mLocationManager;
	private LocationOnListener mListener;

	/**
	 * A single instance is used for registering and removing, so removeUpdates in stopLocation
	 * matches what getCurrentLocation registered.
	 */
	private LocationListener mLocationListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			// mListener is read when each fix arrives, so a later getCurrentLocation call sends
			// further fixes to its own listener.
			mListener.onLocationChanged(new AMapLocation(location), LocationManager.this);
		}
	};

	public LocationManager(Context context)
	{
		mLocationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void getCurrentLocation(LocationOnListener listener)
	{
		mListener = listener;
		String provider;
		if( mLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) )
			provider = android.location.LocationManager.GPS_PROVIDER;
		else if( mLocationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER) )
			provider = android.location.LocationManager.NETWORK_PROVIDER;
		else
		{
			listener.onError(new AMapLocException("没有可用的定位服务", 1), this);
			return;
		}

		Location last;
		try
		{
			// Zero minimum time and zero distance ask for every fix, and the main looper makes
			// callbacks run on the UI thread. Registration comes before the last-known read, so
			// both are covered by the permission catch.
			mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener, Looper.getMainLooper());
			last = mLocationManager.getLastKnownLocation(provider);
		}
		catch (SecurityException e)
		{
			listener.onError(new AMapLocException("没有定位权限", 2), this);
			return;
		}

		// 已有的位置立即交出
		if( last != null )
			mLocationListener.onLocationChanged(last);
	}

	public void stopLocation()
	{
		mLocationManager.removeUpdates(mLocationListener);
	}
}
