/*
 * Drives WeatherActivity through Robolectric's activity controller against the loopback weather
 * service. It covers opening with saved settings, the refresh button, the city, limit and rate
 * dialogs, the menu toggles, the phone temperature from the battery or the ambient sensor, exit,
 * the alarm extra and stopping. Each action that starts a fetch is wrapped in fetched, so
 * assertions see the rendered result. Restarts go through destroy and a fresh open, so only saved
 * preferences carry state across.
 */
package com.melvitro.weathercheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class WeatherActivityTest extends WeatherTestBase {
    /**
     * Every open replaces both controller and activity, so after a restart they refer to the new
     * activity.
     */
    ActivityController<WeatherActivity> controller;
    WeatherActivity activity;

    void open(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(WeatherActivity.class, intent);
        // setup takes the activity through creation to a resumed, visible state, which starts a
        // fetch that fetched waits for.
        fetched(() -> controller.setup());
        activity = controller.get();
    }

    void open() throws InterruptedException {
        open(new Intent(Intent.ACTION_MAIN));
    }

    String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    int shownIcon() {
        // Reads the resource id the shown drawable was created from, so icons are compared as
        // R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.weather_icon)).getDrawable()).getCreatedFromResId();
    }

    View button(String word) {
        ArrayList<View> found = new ArrayList<>();
        // Takes the first view whose shown text contains the word. If none does, get(0) throws.
        activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** Types the answer into the open dialog and presses OK. */
    void answer(String typed) {
        // Only the most recently shown dialog is answered, so a dialog must have been opened just
        // before this call.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(typed);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    RoboMenu menu() {
        RoboMenu menu = new RoboMenu(activity);
        // The menu is built fresh each time, so its checked states reflect the current saved
        // settings.
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    void toggle(RoboMenu menu, int id) throws InterruptedException {
        // Every toggle used here must start a fetch that renders, or fetched fails after ten
        // seconds.
        fetched(() -> activity.onOptionsItemSelected(menu.findItem(id)));
    }

    @Test
    public void opensWithTheSavedSettingsAndTheSavedCitysWeather() throws Exception {
        // The settings are written before open, so they are what the activity loads when it is
        // created.
        prefs().edit().putString("city", "London").putInt("i_hight", 70).putInt("i_lowt", 50)
                .putInt("interval", 30).putBoolean("metric", true).putBoolean("sound", false).commit();
        open();
        assertEquals("LONDON", text(R.id.city_field));
        // The description is broken into lines of 20 characters with a hyphen at each break, for
        // example "heavy intensity show" followed by "er rain".
        assertTrue(text(R.id.details_field).startsWith("heavy intensity show-\ner rain\nHumidity: 82%\nPressure: 1007 hPa"));
        assertEquals("11C", text(R.id.current_temperature_field));
        assertEquals(R.drawable.w09d, shownIcon());
        assertEquals("70", text(R.id.et_hight));
        assertEquals("50", text(R.id.et_lowt));
        assertEquals("30", text(R.id.et_uprate));
        // 30 minutes in milliseconds is 30 × 60 × 1000 = 1,800,000, the repeat interval of the
        // armed alarm.
        assertEquals(30 * 60 * 1000, alarms().peekNextScheduledAlarm().interval);
        RoboMenu menu = menu();
        assertTrue(menu.findItem(R.id.change_metric).isChecked());
        assertFalse(menu.findItem(R.id.change_sound).isChecked());
        // vibrate was never saved, yet its item is checked.
        assertTrue(menu.findItem(R.id.change_vibrate).isChecked());
    }

    @Test
    public void refreshButtonSavesTheFieldsFetchesAndReArmsTheAlarm() throws Exception {
        open();
        ((EditText) activity.findViewById(R.id.et_hight)).setText("90");
        ((EditText) activity.findViewById(R.id.et_uprate)).setText("15");
        // Refresh reads the edit fields, saves them and starts a fetch. The 15 minutes re-arm the
        // alarm at 900,000 ms.
        fetched(() -> button("Refresh").performClick());
        assertEquals(90, prefs().getInt("i_hight", 0));
        assertEquals(15 * 60 * 1000, alarms().peekNextScheduledAlarm().interval);
        ((EditText) activity.findViewById(R.id.et_lowt)).setText("");
        fetched(() -> button("Refresh").performClick());
        // An emptied low field is not saved as empty: after the refresh the field shows 61 again.
        assertEquals("61", text(R.id.et_lowt));
    }

    @Test
    public void changeCityByNameAndByZip_anUnknownCityLeavesTheWeatherAsItWasAcrossARestart() throws Exception {
        open();
        // Folsom is the city shown when no city has been saved.
        assertEquals("FOLSOM", text(R.id.city_field));
        // Tapping the city field opens the same name dialog as the menu's change_city item.
        activity.findViewById(R.id.city_field).performClick();
        fetched(() -> answer("New York"));
        assertEquals("NEW YORK", text(R.id.city_field));
        assertTrue(text(R.id.details_field).startsWith("thunderstorm with li-\nght rain and heavy d-\nrizzle\nHumidity: 71%"));
        activity.onOptionsItemSelected(menu().findItem(R.id.change_city));
        // "101,is" is a zip followed by a country code.
        fetched(() -> answer("101,is"));
        assertEquals("REYKJAVIK", text(R.id.city_field));
        assertEquals("25F", text(R.id.current_temperature_field));
        // Fixing updatedOn lets the expected details be built exactly: the saved details, a line
        // break, then the updatedOn text.
        prefs().edit().putString("updatedOn", " earlier").commit();
        String details = prefs().getString("details", "") + "\n earlier";
        activity.findViewById(R.id.city_field).performClick();
        // An unknown city still ends in a rendered fetch, since fetched would fail otherwise. As
        // the checks after the restart show, it changes neither the details, the temperature nor
        // the icon.
        fetched(() -> answer("Atlantis"));
        // A full teardown followed by a new open, so what is shown next comes only from what was
        // saved.
        controller.pause().stop().destroy();
        open();
        assertEquals(details, text(R.id.details_field));
        assertEquals("25F", text(R.id.current_temperature_field));
        assertEquals(R.drawable.w02n, shownIcon());
    }

    @Test
    public void limitDialogsSaveAndRefetch_theInterstitialMutesThenUnmutes() throws Exception {
        open();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        activity.findViewById(R.id.et_hight).performClick();
        answer("85");
        fetched(() -> {
            // Stepping one main-thread task at a time, instead of idling, stops as soon as the OK
            // handler has saved 85. This lets the assertion below see the music stream still muted
            // while the interstitial is up.
            while (prefs().getInt("i_hight", 0) != 85) { // until the OK button has run
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        });
        // Once fetched has idled the main thread, the interstitial's close callback has run and
        // the stream is unmuted.
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        activity.findViewById(R.id.et_lowt).performClick();
        fetched(() -> answer("40"));
        // Setting the low limit leaves the saved high limit untouched.
        assertEquals(85, prefs().getInt("i_hight", 0));
        assertEquals(40, prefs().getInt("i_lowt", 0));
        assertEquals("40", text(R.id.et_lowt));
        activity.findViewById(R.id.et_lowt).performClick();
        // An empty answer saves nothing. It is not wrapped in fetched; the main thread is only
        // idled.
        answer("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, prefs().getInt("i_lowt", 0));
    }

    @Test
    public void updateRateDialogReArmsTheAlarmWithTheNewPeriod() throws Exception {
        open();
        // 10 minutes, or 600,000 ms, is used when no interval has been saved.
        assertEquals(10 * 60 * 1000, alarms().peekNextScheduledAlarm().interval);
        activity.findViewById(R.id.et_uprate).performClick();
        fetched(() -> answer("5"));
        assertEquals(5, prefs().getInt("interval", 0));
        assertEquals(5 * 60 * 1000, alarms().peekNextScheduledAlarm().interval);
        // Re-arming replaces the earlier alarm instead of adding a second one.
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void menuTogglesAreSavedAndKeptAcrossRestarts_metricSwitchesTheUnit() throws Exception {
        open();
        assertEquals("76F", text(R.id.current_temperature_field));
        RoboMenu menu = menu();
        toggle(menu, R.id.change_vibrate);
        // vibrate is stored as an int, and it is 0 when vibration is off.
        assertEquals(0, prefs().getInt("vibrate", 1));
        toggle(menu, R.id.change_vibrate);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Switching vibrate back on makes the phone vibrate for 500 ms.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        for (int id : new int[] {R.id.change_sound, R.id.change_led, R.id.change_visual}) {
            toggle(menu, id);
        }
        toggle(menu, R.id.change_sensorph);
        toggle(menu, R.id.change_metric);
        // Metric converts the same reading: 76 °F is about 24.4 °C, shown as 24C.
        assertEquals("24C", text(R.id.current_temperature_field));
        controller.pause().stop().destroy();
        open();
        assertEquals("24C", text(R.id.current_temperature_field));
        menu = menu();
        assertTrue(menu.findItem(R.id.change_vibrate).isChecked());
        assertFalse(menu.findItem(R.id.change_sound).isChecked());
        assertFalse(menu.findItem(R.id.change_led).isChecked());
        assertFalse(menu.findItem(R.id.change_visual).isChecked());
        assertTrue(menu.findItem(R.id.change_sensorph).isChecked());
        assertTrue(menu.findItem(R.id.change_metric).isChecked());
    }

    @Test
    public void phoneTemperatureFromTheBatteryInFahrenheitAndCelsius() throws Exception {
        open();
        // With no ambient sensor, the phone temperature label comes from the battery.
        assertEquals("Phone battery:", text(R.id.textView3));
        // 315 tenths is 31.5 °C, or 88.7 °F, shown as 88F, so the fraction is dropped rather than
        // rounded. In metric the same reading shows as 31C.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315);
        context.sendBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("88F", text(R.id.temperaturelabel));
        toggle(menu(), R.id.change_metric);
        controller.pause().resume();
        context.sendBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("31C", text(R.id.temperaturelabel));
    }

    @Test
    public void phoneTemperatureFromTheAmbientSensor_otherSensorTypesIgnored() throws Exception {
        Sensor ambient = placeAmbientSensor();
        open();
        shadowOf(sensors()).sendSensorEventToListeners(new SensorEvent(ambient, 0, 0, new float[] {22.7f}));
        // 22.7 °C is 72.86 °F, shown as 72F.
        assertEquals("72F", text(R.id.temperaturelabel));
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        // A light sensor reading goes straight to onSensorChanged and leaves the label unchanged.
        activity.onSensorChanged(new SensorEvent(light, 0, 0, new float[] {5f}));
        assertEquals("72F", text(R.id.temperaturelabel));
    }

    @Test
    public void exitCancelsTheAlarmAndFinishes() throws Exception {
        open();
        // Opening arms exactly one alarm, and Exit removes it.
        assertEquals(1, alarms().getScheduledAlarms().size());
        button("Exit").performClick();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(activity.isFinishing());
        assertEquals(" Killing Auto Update and exiting weather check", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmExtraSendsTheScreenToTheBackgroundAfterFourSeconds_otherValuesIgnored() throws Exception {
        open(new Intent().putExtra("alarm", "alarm"));
        // 3.9 s of main-thread time is 100 ms short of the four-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // The shadow's flag stays set once raised, so it is reset by reflection to detect whether
        // a second move happens.
        ReflectionHelpers.setField(shadowOf(activity), "isTaskMovedToBack", false);
        // Coming back to the front does not schedule another move within ten seconds.
        controller.pause().stop().restart().resume(); // brought to the front again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // Any value of the alarm extra other than "alarm" is ignored.
        open(new Intent().putExtra("alarm", "other"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void stopSavesTheSettingsAndUnregistersTheListeners() throws Exception {
        placeAmbientSensor();
        open();
        assertTrue(shadowOf(sensors()).hasListener(activity));
        // The field is set directly, with no dialog, to show that stopping saves whatever mycity
        // holds.
        activity.mycity = "Cairo";
        controller.pause().stop();
        // With the ambient sensor present, the activity listens while it runs and stops listening
        // when it is stopped.
        assertFalse(shadowOf(sensors()).hasListener(activity));
        assertEquals("Cairo", prefs().getString("city", ""));
        controller.destroy();
    }

    @Test
    public void theAlarmItSetsFiresAFetchThatPostsANotification() throws Exception {
        prefs().edit().putString("city", "Cairo").commit();
        open();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Firing the scheduled alarm leads to a fetch that posts a notification. Cairo's 98 F
        // gives a high alert.
        fetched(() -> alarms().fireAlarm(alarm));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title");
        // The title is passed as the failure message, so a mismatch shows the actual text.
        assertTrue(title, title.startsWith("High temp alert for CAIRO: 98 F "));
    }
}
