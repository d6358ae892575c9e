/*
 * Sets up what every test class here shares. One WeatherService runs on a free loopback port for
 * the whole JVM, and its address is saved as the app's api setting before each test. The class
 * also gives shortcuts to the preferences, views and sensor manager. Its fetched method blocks
 * until the app signals a rendered fetch by changing the saved count.
 */
package com.melvitro.weathercheck;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import weatherstub.WeatherService;

/** Points the app at the weather service stand-in on loopback, and waits for fetches. */
@RunWith(RobolectricTestRunner.class)
public abstract class WeatherTestBase {
    /**
     * The field is static and filled lazily, so the service is created once and reused by every
     * test class in the JVM. Port 0 asks for any free port.
     */
    static WeatherService service;
    Context context;

    @Before
    public void pointAtStandIn() throws Exception {
        if (service == null) {
            service = new WeatherService(0);
        }
        context = RuntimeEnvironment.getApplication();
        // The address is written in every @Before, not only when the service starts, so each
        // test's preferences hold it.
        prefs().edit().putString("api", service.url()).commit();
    }

    SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE.
        return context.getSharedPreferences("MyPrefsFile", 0);
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // root has no view with that id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    SensorManager sensors() {
        return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /** Gives the phone an ambient temperature sensor. */
    Sensor placeAmbientSensor() {
        Sensor ambient = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
        // Adding the sensor to the shadow sensor manager lets the app's lookups find it. It must
        // happen before the code that registers for it runs.
        shadowOf(sensors()).addSensor(ambient);
        return ambient;
    }

    /** Runs the action, then lets the fetch it starts finish and render on the main thread. */
    void fetched(Runnable action) throws InterruptedException {
        // -1 stands for no count saved yet, so even the first fetch, which saves a count, is
        // noticed.
        int before = prefs().getInt("count", -1);
        action.run();
        long end = System.currentTimeMillis() + 10000;
        // Any change of count ends the wait, not only an increase.
        while (prefs().getInt("count", -1) == before) {
            // Gives up after ten seconds of wall-clock time, failing with "no fetch rendered".
            assertTrue("no fetch rendered", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // The sleep gives the fetch time to work off the main thread. idle then runs any
            // main-thread work queued in the meantime, which is where the result is shown.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
