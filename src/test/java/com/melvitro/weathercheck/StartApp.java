package com.melvitro.weathercheck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Starts the app on its host, Robolectric, with the weather service stand-in on loopback: the
 * city given as -Dcity (else the saved one, Folsom on a fresh install), one widget placed, the
 * main screen launched as the launcher does; prints the screen and the widget after the first
 * fetch. Not a test: run it with mvn -q test -Dtest=StartApp [-Dcity="New York"].
 */
public class StartApp extends WeatherTestBase {
    @Test
    public void start() throws Exception {
        String city = System.getProperty("city", "");
        if (!city.isEmpty()) {
            prefs().edit().putString("city", city).commit();
        }
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int widget = widgets.createWidget(WeatherWidgetProvider.class, R.layout.widget1);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity[] screen = new Activity[1];
        fetched(() -> screen[0] = Robolectric.buildActivity(WeatherActivity.class, launch).setup().get());
        View main = screen[0].getWindow().getDecorView();
        System.out.println("\n== Main screen ==\n" + text(main, R.id.city_field)
                + "\n" + text(main, R.id.current_temperature_field)
                + "\n" + text(main, R.id.details_field).trim()
                + "\n" + text(main, R.id.textView3) + " " + text(main, R.id.temperaturelabel)
                + "\nHigh limit: " + text(main, R.id.et_hight) + "   Low limit: " + text(main, R.id.et_lowt)
                + "\nUpdate every " + text(main, R.id.et_uprate) + " min");
        View view = widgets.getViewFor(widget);
        System.out.println("== Widget ==\n" + text(view, R.id.widget1labelu2) + "\n" + text(view, R.id.widget1labela)
                + "\n" + text(view, R.id.widget1labelu) + "\n");
    }
}
