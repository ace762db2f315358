/*
 * Tests widget bridge calls tied to device hardware: the current location from the shadow
 * LocationManager, the map screen opened on a point, and gyroscope and accelerometer readings.
 * Each test opens MainActivity, sends calls through msCall, and reads the page's reaction from
 * lastScript after idle() has run queued work.
 */
package com.obranor.h5plus;

import static com.torrovia.obranor.company.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;

import com.amap.api.maps2d.MapView;
import com.torrovia.obranor.company.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** H5+ widget domain: location, map and sensors. */
@RunWith(RobolectricTestRunner.class)
public class WidgetBridgeTest {

    private static Location fix(double lat, double lng) {
        // A GPS fix with only latitude and longitude set; every other field keeps its default.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void locationAnswersOnceWithTheFixOrZeroWithoutAProvider() throws Exception {
        MainActivity main = open(launch()).get();
        LocationManager gps = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        msCall("widget", "getCurrentLocation", "{\"callback\":\"at\",\"params\":{}}");
        // The fix reaches the page only after idle(), with both coordinates sent as strings.
        shadowOf(gps).simulateLocation(fix(31.25, 121.5));
        idle();
        String answer = "javascript:at(1,{\"latitude\":\"31.25\",\"longitude\":\"121.5\"});";
        assertEquals(answer, lastScript());
        // A second fix must leave the last script unchanged, so each request is answered once and
        // the listener is not kept.
        shadowOf(gps).simulateLocation(fix(30, 120));
        idle();
        assertEquals(answer, lastScript());

        // With both GPS and network disabled, the call answers right away with code 0 and error
        // code 1, and no idle() is needed.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(gps).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        msCall("widget", "getCurrentLocation", "{\"callback\":\"at\",\"params\":{}}");
        assertTrue(lastScript(), lastScript().startsWith("javascript:at(0,{\"code\":1,"));
    }

    @Test
    public void mapOpensOnThePagesPoint() throws Exception {
        MainActivity main = open(launch()).get();
        msCall("widget", "showMap", "{\"params\":{\"latitude\":31.25,\"longitude\":121.5}}");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CloudMapActivity.class.getName(), next.getComponent().getClassName());
        CloudMapActivity screen = Robolectric.buildActivity(CloudMapActivity.class, next).setup().get();
        // The map view is the first child of the content root, and the first marker must sit on
        // its centre.
        MapView map = (MapView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(31.25, map.getCenter().latitude, 1e-9);
        assertEquals(121.5, map.getCenter().longitude, 1e-9);
        assertEquals(map.getCenter().latitude, map.getMarkers().get(0).latitude, 1e-9);
    }

    private static void read(SensorManager sensors, Sensor sensor, float... xyz) {
        // Delivers the event to registered listeners, then runs idle() so any work they post
        // reaches the page.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, xyz).build(), sensor);
        idle();
    }

    /** A reading with two equal axes doesn't count: the page gets 0. */
    @Test
    public void sensorReadingsReachThePageOnlyWhileStarted() throws Exception {
        MainActivity main = open(launch()).get();
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        int[] types = {Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER};
        String[] names = {"Gyro", "Accelerator"};
        for (int i = 0; i < 2; i++) {
            Sensor sensor = ShadowSensor.newInstance(types[i]);
            shadowOf(sensors).addSensor(sensor);
            msCall("widget", "start" + names[i], "{\"callback\":\"on" + names[i] + "\",\"params\":{}}");
            // Values reach the page as strings of the floats, so -2f appears as -2.0.
            read(sensors, sensor, 0.5f, 1.5f, -2f);
            String answer = "javascript:on" + names[i] + "(1,{\"x\":\"0.5\",\"y\":\"1.5\",\"z\":\"-2.0\"});";
            assertEquals(answer, lastScript());
            // An all-zero reading falls under the equal-axes rule, so the page gets code 0.
            read(sensors, sensor, 0f, 0f, 0f);
            assertEquals("javascript:on" + names[i] + "(0);", lastScript());
            // After stop, a reading with distinct axes must not produce a new value answer.
            msCall("widget", "stop" + names[i], "{\"params\":{}}");
            read(sensors, sensor, 3f, 4f, 5f);
            assertEquals("javascript:on" + names[i] + "(0);", lastScript());
        }
    }
}
