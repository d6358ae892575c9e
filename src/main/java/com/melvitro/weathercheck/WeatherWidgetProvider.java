/*
 * Draws the home-screen widget from the values kept in the shared "MyPrefsFile" preferences.
 * onReceive reloads those values for every broadcast and starts a weather fetch only for the
 * refresh-button action. It then redraws each placed widget through updateAppWidget, which
 * onUpdate also calls. Fields hold only the last loaded values between calls, so updateAppWidget
 * loads the settings again before it fills most of the views.
 */
package com.melvitro.weathercheck;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

public class WeatherWidgetProvider extends AppWidgetProvider {
	private static final String LOG_TAG = "WeatherWidget";
	String mycity;
	public static final String PREFS_NAME = "MyPrefsFile";
	int interval, mytemp, phonetemp, icon;
	String mydetails, updatedOn;
	Boolean metric;
	String unit="C";
	//Refresh buttons
	public static String WIDGET_REFRESH = "com.melvitro.widget.WIDGET_TRANSLATE";

	public WeatherWidgetProvider() {
		// defaults until the settings are loaded
		mycity = "";
		mydetails="";
		updatedOn = "";
		unit="C";
	}
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		super.onReceive(context, intent);
		// All settings to widget
		Log.i(LOG_TAG, "onReceive intent, loadsetting next");
		//get default values back up in widget
        loadsettings(context);
 		//get parameters from each Activity after settings loaded
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            Log.i(LOG_TAG, "onReceive intent with Activity; Update alarm with interval received:" + interval);
        } else if (WIDGET_REFRESH.equals(intent.getAction())) {
            Log.i(LOG_TAG,"onReceive intent from refresh button" );
            // The fetch is given the context, not this provider, so the redraw below simply reads
            // whatever values are stored when it runs.
            RemoteFetch remotefetch= new RemoteFetch();
            //get weather data
            remotefetch.updateWeatherData(context,false);

        }
		//update every widget of this provider
        ComponentName thisWidget = new ComponentName(context
				.getPackageName(), getClass().getName());
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// on desktop, there can be more than 1 widget active
		int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
		// The ids come from the manager for this provider's class, so every placed widget is
		// redrawn, not only those named in the intent; with no widget placed the array is empty
		// and nothing is drawn.
		for (int widgetId : appWidgetIds) {
			 updateAppWidget(context, manager, widgetId);
		}
	}

	@Override
		public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		for (int widgetId : appWidgetIds) {
			updateAppWidget(context, appWidgetManager, widgetId);
		}
	}

	public void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {

		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				R.layout.widget1);
		// updatedOn is read here before the loadsettings call below, so this label shows the value
		// the fields held from the previous load.
		updateViews.setTextViewText(R.id.widget1labelu2, context.getResources().getString(R.string.app_name) + "  "+ updatedOn);
		loadsettings(context);//get the updated value saved by remote fetch

		//intent for onclick to open the main activity
		Intent intent = new Intent(context, WeatherActivity.class);
		// With SINGLE_TOP, a tap reuses the activity if it is already at the top of its task
		// instead of starting a second copy.
		intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT gives all widgets one shared PendingIntent,
		// updated to this same intent each time.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.widgetlay, pendingIntent);

		updateViews.setOnClickPendingIntent(R.id.buttonrefresh,
				getPendingSelfIntent(context, WIDGET_REFRESH));

 		// Widget variables filling
		updateViews.setTextViewText(R.id.widget1labela, "Phone"+":  " + String.valueOf(phonetemp)+unit);
      	updateViews.setTextViewText(R.id.widget1labelu, mycity + " " + String.valueOf(mytemp)+unit);
      	updateViews.setImageViewResource(R.id.weather_icon2, icon);
      	
      	// Request to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, updateViews);
		Log.i(LOG_TAG, "updateAppWidget: mytemp="+mytemp);
	}

	
	//Pending intent for broadcast clicking,
	protected PendingIntent getPendingSelfIntent(Context context, String action) {
		Intent intent = new Intent(context, getClass());
		intent.setAction(action);
		// Request code 0 and no flags give every refresh button the same broadcast, which reaches
		// onReceive with the WIDGET_REFRESH action.
		return PendingIntent.getBroadcast(context, 0, intent, 0);	}

	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Log.i(LOG_TAG, "onDisabled: Widget Provider disabled. Turning off timer" );
		
	  }

	@Override
	public void onEnabled(Context context) {
	    // called when the first widget is created
		super.onEnabled(context);
		Log.i(LOG_TAG, "onEnabled: Widget Provider enabled");
		loadsettings(context);
	   }
	public void loadsettings(Context context){
		// Read saved preferences
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		// In this class interval is only logged, and each default applies only when its key has
		// never been stored.
		interval = settings.getInt("interval",6);
		mycity = settings.getString("city","NY");
	    phonetemp=settings.getInt("phonetemp", 0);
		mytemp=settings.getInt("temp", 0);
		mydetails=settings.getString("details","details");
		updatedOn=settings.getString("updatedOn", " ");
	    metric=settings.getBoolean("metric", false);
		// metric picks only the unit suffix; the stored temperatures are shown as they are, with
		// no conversion here.
		if (metric) unit="C";
	    else unit="F";
 		icon=settings.getInt("icon", R.drawable.w01d);
		}
	


}
