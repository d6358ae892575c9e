/*
 * Checks the home-screen widget. An update broadcast draws the saved city, temperatures and update
 * time on every placed widget. A tap on the widget opens the main screen, and its refresh button
 * runs a fetch after which the widget is redrawn.
 */
package com.melvitro.weathercheck;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WeatherWidgetProviderTest extends WeatherTestBase {
    @Test
    public void theUpdateBroadcastDrawsTheSavedValuesOnEveryWidget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Two widgets are placed to show that one update reaches each of them.
        int[] ids = widgets.createWidgets(WeatherWidgetProvider.class, R.layout.widget1, 2);
        // The city is saved already in capitals, the temperatures as ints, and updatedOn with a
        // leading space.
        prefs().edit().putString("city", "LONDON").putInt("temp", 52).putInt("phonetemp", 88)
                .putString("updatedOn", " 09:15 AM").putInt("icon", R.drawable.w09d).commit();
        // setintentforwidget sends the update to the widgets. Idling the main looper delivers it
        // before the views are read.
        new RemoteFetch().setintentforwidget(context);
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : ids) {
            View widget = widgets.getViewFor(id);
            // The label is "Weather Check" followed by spaces and then updatedOn as saved, leading
            // space included.
            assertEquals("Weather Check   09:15 AM", text(widget, R.id.widget1labelu2));
            assertEquals("Phone:  88F", text(widget, R.id.widget1labela));
            assertEquals("LONDON 52F", text(widget, R.id.widget1labelu));
        }
    }

    @Test
    public void tappingOpensTheMainScreen_theRefreshButtonFetchesAndRedraws() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(WeatherWidgetProvider.class, R.layout.widget1);
        // Clicking the layout fires the widget's tap intent, and Robolectric records the activity
        // it starts.
        widgets.getViewFor(id).findViewById(R.id.widgetlay).performClick();
        assertEquals(WeatherActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        prefs().edit().putString("city", "Cairo").commit();
        // The refresh button starts a fetch of the saved city and fetched waits for it. A further
        // idle then delivers the widget redraw.
        fetched(() -> widgets.getViewFor(id).findViewById(R.id.buttonrefresh).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        // Cairo's 98 °F is shown with the city in capitals.
        assertEquals("CAIRO 98F", text(widgets.getViewFor(id), R.id.widget1labelu));
    }
}
