/*
 * Checks RemoteFetch directly, without the main screen: the JSON lookup by name or zip, the
 * verdict text against the saved temperature limits, the phone temperature from the battery or the
 * ambient sensor, the notification a fetch posts and the icon chosen for a condition id. Settings
 * reach it only through the shared preferences, so a test writes them and then calls loadsettings
 * before any method that reads them.
 */
package com.melvitro.weathercheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.BatteryManager;

import org.junit.Test;

public class RemoteFetchTest extends WeatherTestBase {
    /**
     * JUnit builds a new test object for each test, so every test gets its own RemoteFetch with no
     * fields left over from another test.
     */
    final RemoteFetch fetch = new RemoteFetch();

    /**
     * The city is saved first because updateWeatherData takes no city argument. Wrapping the call
     * in fetched makes the test wait until the result is rendered, and fails it if no fetch
     * completes within ten seconds.
     */
    void fetchCity(String city, boolean notify) throws InterruptedException {
        prefs().edit().putString("city", city).commit();
        fetched(() -> fetch.updateWeatherData(context, notify));
    }

    @Test
    public void getJSONAsksByNameOrZip_nullWhenNotFoundOrTheRequestFails() throws Exception {
        fetch.loadsettings(context);
        // The space arrives already encoded as a plus, as in a query string. The second lookup
        // uses a zip with a country code, which the service matches against its zip column.
        assertEquals("New York", fetch.getJSON("New+York").getString("name"));
        assertEquals("Folsom", fetch.getJSON("95630,us").getString("name"));
        // The service answers 404 for a place it does not know, and getJSON turns that answer into
        // null rather than a JSON object.
        assertNull(fetch.getJSON("Atlantis"));
        // Port 1 on loopback has no listener, so the request fails. loadsettings must run again
        // before the new address is used.
        prefs().edit().putString("api", "http://127.0.0.1:1").commit();
        fetch.loadsettings(context);
        assertNull(fetch.getJSON("Folsom"));
    }

    @Test
    public void tempcheckAlertsAgainstTheLimits_phoneTemperatureFromTheBattery() throws Exception {
        prefs().edit().putString("city", "Folsom").putInt("i_hight", 80).putInt("i_lowt", 61).commit();
        fetch.loadsettings(context);
        // When no phone sensor is in use, -99 gives the " No connection " text, with its spaces.
        assertEquals(" No connection ", fetch.tempcheck(-99));
        // The limits are inclusive. 80 equals the high limit and counts as normal, 81 is above it,
        // and 60 is below the low limit of 61.
        assertEquals("Temp check normal for Folsom: 80", fetch.tempcheck(80));
        assertEquals("High temp alert for Folsom: 81", fetch.tempcheck(81));
        assertEquals("Low temp alert for Folsom: 60", fetch.tempcheck(60));
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 412 is 41.2 °C, or 106.16 °F,
        // shown as 106, which is above the high limit of 80. The broadcast is sticky, so it
        // remains available to a receiver that registers later.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 412));
        prefs().edit().putBoolean("sensorph", true).commit();
        fetch.loadsettings(context);
        // setsensor runs after the broadcast and after loadsettings has read sensorph. With both
        // done, tempcheck(-99) judges the phone temperature instead of reporting no connection.
        fetch.setsensor(context);
        assertEquals("High temp alert using phone temp:  106", fetch.tempcheck(-99));
    }

    @Test
    public void phoneTemperatureFromTheAmbientSensorReachesThePreferences() throws Exception {
        // The sensor must exist before the fetch starts so that the fetch can register for it.
        Sensor ambient = placeAmbientSensor();
        fetched(() -> {
            fetch.updateWeatherData(context, false);
            // The event is sent inside the fetched action, while the fetch is still listening.
            // 30.2 °C is 86.36 °F, which is saved as 86.
            shadowOf(sensors()).sendSensorEventToListeners(new SensorEvent(ambient, 0, 0, new float[] {30.2f}));
        });
        assertEquals(86, prefs().getInt("phonetemp", 0));
        // Once it has its reading, the fetch no longer listens to the sensor.
        assertFalse(shadowOf(sensors()).hasListener(fetch));
    }

    @Test
    public void notificationTitleAndChannelLightRedBlueOrGreen_noneWhenVisualIsOff() throws Exception {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notify set, the fetch posts a notification. Cairo's 98 F gives a high alert whose
        // title has the city in capitals.
        fetchCity("Cairo", true);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertTrue(notification.extras.getString("android.title").startsWith("High temp alert for CAIRO: 98 F "));
        assertEquals(WeatherActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The light settings live on the notification's channel, which is looked up by the id the
        // notification carries. Red marks a high alert.
        NotificationChannel channel = manager.getNotificationChannel(notification.getChannelId());
        assertTrue(channel.shouldShowLights());
        assertEquals(Color.RED, channel.getLightColor());
        fetchCity("Reykjavik", true);
        notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(Color.BLUE, manager.getNotificationChannel(notification.getChannelId()).getLightColor());
        fetchCity("Folsom", true);
        notification = shadowOf(manager).getAllNotifications().get(0);
        assertTrue(notification.extras.getString("android.title").startsWith("Temp check normal for FOLSOM: 76 F "));
        // The green colour is part of the channel id, so each light colour has its own channel.
        assertTrue(notification.getChannelId().endsWith("_ledcolor:" + Color.GREEN));
        // The notifications are cleared first, so the empty check after the next fetch passes only
        // if that fetch posted nothing.
        manager.cancelAll();
        prefs().edit().putBoolean("visual", false).commit();
        fetchCity("Cairo", true);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void decodeWtidGivesTheIconOfTheConditionId() {
        // Each pair is a condition id and the drawable that decode_wtid must pick for it, with one
        // id from each of five different hundreds.
        int[][] cases = {{211, R.drawable.w11d}, {511, R.drawable.w13d}, {741, R.drawable.w50d},
                {804, R.drawable.w04d}, {950, R.drawable.w01d}};
        for (int[] idAndIcon : cases) {
            // decode_wtid reads wtid and writes icon. So the id is set on the field before the
            // call, and the result is read from the field after it.
            fetch.wtid = idAndIcon[0];
            fetch.decode_wtid();
            assertEquals(idAndIcon[1], fetch.icon);
        }
    }
}
