/*
 * Forwards gyroscope and accelerometer readings to a handler supplied by the caller. Each sensor
 * has its own ReadingListener tagged with a code, so the start and stop methods register and
 * unregister the two independently at normal delay. Every reading becomes a Message whose what is
 * that code and whose Bundle carries the first three event values.
 */
package com.obranor.h5plus;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/*
 * 陀螺仪和重力传感器：每次读数以 Message 发给 handler，
 * what 为 1（陀螺仪）或 2（重力传感器），Bundle 中带 float "x"、"y"、"z"。
 */
public class MSSensor
{
	private SensorManager mSensorManager;
	private Handler mHandler;
	/**
	 * Codes 1 and 2 become Message.what, and the handler tells the two sensors apart by them.
	 */
	private SensorEventListener mGyroListener = new ReadingListener(1);
	private SensorEventListener mAccelerometerListener = new ReadingListener(2);

	public MSSensor(Context context, Handler handler)
	{
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mHandler = handler;
	}

	public void startGyro()
	{
		mSensorManager.registerListener(mGyroListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void stopGyro()
	{
		mSensorManager.unregisterListener(mGyroListener);
	}

	public void startAccelerometer()
	{
		mSensorManager.registerListener(mAccelerometerListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void stopAccelerometer()
	{
		mSensorManager.unregisterListener(mAccelerometerListener);
	}

	private class ReadingListener implements SensorEventListener
	{
		private int what;

		ReadingListener(int what)
		{
			this.what = what;
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			// A new Bundle is made per event because the handler may still hold earlier messages.
			// values[0] to values[2] are the x, y and z axes for both sensor types.
			Bundle bundle = new Bundle();
			bundle.putFloat("x", event.values[0]);
			bundle.putFloat("y", event.values[1]);
			bundle.putFloat("z", event.values[2]);
			// obtainMessage takes a pooled Message that already targets mHandler.
			Message msg = mHandler.obtainMessage(what);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
	}
}
