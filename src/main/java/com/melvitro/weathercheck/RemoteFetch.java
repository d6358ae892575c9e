/*
 * Fetches current weather for the saved city or zip code and turns it into saved settings, a
 * widget refresh and an optional temperature alert notification. updateWeatherData loads
 * preferences into fields and starts a phone temperature read. It then queries the weather API on
 * a background thread and posts renderWeather back to the calling thread's looper. renderWeather
 * parses the reply into fields, persists them through savesettings, refreshes an open
 * WeatherActivity and the widgets, then compares a temperature against the saved thresholds in
 * tempcheck. The fields are shared state across these calls, so loadsettings must run before any
 * of them reads the city, units or thresholds.
 */
package com.melvitro.weathercheck;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteFetch implements SensorEventListener {
    /**
     * Both templates take the API base URL from the api setting, then the query. units=metric
     * makes the reply use Celsius, and renderWeather converts to Fahrenheit itself.
     */
    private static final String OPEN_WEATHER_MAP_API =
            "%s/data/2.5/weather?q=%s&units=metric";
    private static final String OPEN_WEATHER_MAP_API_zip =
            "%s/data/2.5/weather?zip=%s&units=metric";
    /**
     * mycity is the name queried and shown, replaced after a successful parse by the name the API
     * returns. mycityorg is only loaded and saved back unchanged here.
     */
    private String mydetails,updatedOn,mycity,mycityorg,myalert,api;
    int count,icon;
    /**
     * i_hight and i_lowt are compared against temperatures already converted to the display unit;
     * phonetemp holds the last phone reading in that unit.
     */
    private int i_hight,  i_lowt,vibrate,phonetemp;
    /**
     * -99 marks "no successful reading"; savesettings and tempcheck both test for it.
     */
    int wtid,temp=-99;
    boolean metric, sound, visual,led, sensorph,vibrateflag;
    String unit="C",LOG_TAG="Remotefetchclass";
    private Sensor temperature;
    private SensorManager sensormanager;

    /**
     * notifyflag is passed through to renderWeather, where it and the visual setting together
     * decide whether a notification is posted.
     */
    public void updateWeatherData(final Context context, final boolean notifyflag){
        loadsettings(context);
        // -99 until this fetch succeeds, so a failed fetch does not keep an earlier fetch's temp.
        temp=-99;
        // The pattern starts with a space, so the title built in createnotification gets two
        // spaces before the time, e.g. "... F  03:15 PM".
        SimpleDateFormat format = new SimpleDateFormat(" hh:mm a");
        updatedOn =format.format(new Date());

        // Started before the network call so a reading can reach phonetemp while the fetch runs;
        // the sensor path delivers asynchronously, so tempcheck may still see the earlier value.
        setsensor(context);
        new Thread(){
            // Created in the anonymous class initializer, which runs on the calling thread, so
            // posted runnables execute on that thread's looper rather than on the worker thread.
            Handler handler = new Handler();
            @Override
            public void run(){
                String city=mycity;
                // Spaces become plus signs for the query string, e.g. "New York" becomes
                // "New+York".
                city=city.replace(' ','+');
                final JSONObject json = getJSON(city);
                if(json == null){
                    handler.post(new Runnable(){
                        public void run(){
                            // A failed fetch still renders, using a placeholder lacking weather
                            // fields. Parsing then stops early and temp stays -99, but the save
                            // and widget refresh still happen, and in network mode the alert reads
                            // " No connection ".
                            JSONObject myjson=new JSONObject();
                            try {
                                myjson.put("test1","value1");
                                Log.i(LOG_TAG ,"myjson test1="+ myjson.get("test1").toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            renderWeather(myjson,context, notifyflag);

                            Log.i(LOG_TAG ,"Place not found");
                        }
                    });
                } else {
                    handler.post(new Runnable(){
                        public void run(){
                            renderWeather(json,context, notifyflag);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Returns the parsed reply, or null when the request, the parsing or the reply's own status
     * code fails.
     */
    public JSONObject getJSON(String city){
        try {
            URL url = new URL(String.format(OPEN_WEATHER_MAP_API, api, city));
            // if city is a zip code
            if (city.matches(".*\\d.*")){
                url = new URL(String.format(OPEN_WEATHER_MAP_API_zip, api, city));
            }
            HttpURLConnection connection =
                    (HttpURLConnection) url.openConnection();

            connection.addRequestProperty("x-api-key", "YOUR_API_KEY");

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
            Log.i(LOG_TAG, "remote fetch after reader");

            // The whole body is collected line by line first, because JSONObject parses only
            // complete text.
            StringBuffer json = new StringBuffer(1024);
            String tmp="";
            while((tmp=reader.readLine())!=null)
                json.append(tmp).append("\n");
            reader.close();

            JSONObject data = new JSONObject(json.toString());
            Log.i(LOG_TAG, "remote fetch!! city="+city);
            // a code other than 200 means the request failed
            if(data.getInt("cod") != 200){
                Log.i(LOG_TAG, "remote fetch -cod not 200");
                return null;
            }
            return data;
        }catch(Exception e){
            Log.i(LOG_TAG, "remote fetch -exception");
            return null;
        }
    }
    /**
     * A missing field aborts parsing at that point, and the fields not yet set keep the values
     * loadsettings gave them; the save, refresh and alert steps below still run.
     */
    void renderWeather(JSONObject json,Context context,Boolean notifyflag){
        try {

            JSONObject details = json.getJSONArray("weather").getJSONObject(0);
            JSONObject main = json.getJSONObject("main");
            Log.i(LOG_TAG, "json coming details="+details + "\n main="+main);
            String mydescription  =details.getString("description");
            // Breaks the text every 20 characters with a hyphen and newline. For example, 45
            // characters become chars 0-19, 20-39 and 40-44 on three lines. Beyond 60 characters
            // the last line is not split further.
            if (mydescription.length()>40) {
                mydescription = mydescription.substring(0, 20) + "-\n"
                        + mydescription.substring(20, 40)+"-\n"
                        + mydescription.substring(40);
            }else if (mydescription.length()>20) {
                mydescription = mydescription.substring(0, 20) + "-\n"
                        + mydescription.substring(20);
            }
            mydetails=mydescription
                    +"\nHumidity: " + main.getString("humidity") + "%"
                    +"\nPressure: " + main.getString("pressure") + " hPa"+"\n";

            mycity=json.getString("name").toUpperCase(Locale.US);
            if (metric) {
                // The cast truncates toward zero: 20.6 gives 20 and -3.7 gives -3.
                temp=(int)main.getDouble("temp");
            } else {
                // Celsius from the API is converted and then truncated: 20.6 * 1.8 + 32 = 69.08
                // gives 69.
                temp=(int)(main.getDouble("temp")*1.8+32.0);
            }
            wtid = details.getInt("id");
            decode_icon(context,details.getString("icon"));

            Log.i(LOG_TAG, "Render weather Name="+json.getString("name")+" Temp="+temp+" icon="+details.getString("icon"));
        }catch(Exception e){
            Log.e(LOG_TAG, "One or more fields not found in the JSON data");
        }
        // Saved before the activity reloads, so WeatherActivity.loadsettings reads the values just
        // written.
        savesettings(context);
        if (context instanceof WeatherActivity) {
            ((WeatherActivity) context).loadsettings();
            ((WeatherActivity) context).updatefields();
        }
        setintentforwidget(context);
        // Passes the field temp, which is still -99 if parsing failed before it was set.
        String myalert=tempcheck(temp);
        if (myalert==null) {myalert="no connection";Toast.makeText(context, "Not connection", Toast.LENGTH_SHORT).show();}
        // Both flags are evaluated by the non-short-circuit &; a notification needs notifyflag and
        // the visual setting.
        if(notifyflag & visual)
        {
            createnotification(myalert,context);
        }

    }

    /**
     * Uses phonetemp when sensorph is set, otherwise nettemp. With the default thresholds (low 61,
     * high 80), a network 85 for FOLSOM yields "High temp alert for FOLSOM: 85". The result is
     * also kept in the myalert field.
     */
    public String tempcheck(int nettemp) {
                Log.i(LOG_TAG, "tempcheck at---------------------------------phonetemp="+phonetemp);
                int temp=0;
                if (sensorph) {
                    temp = phonetemp;
                    Log.i(LOG_TAG, "tempcheck Sensor="+temp);
                } else {
                    temp =nettemp ;
                    Log.i(LOG_TAG, "tempcheck Network");
                }
                Log.i(LOG_TAG, "tempcheck temp="+temp);
                // The -99 marker means no connection only in network mode; in sensor mode
                // phonetemp is compared even when the fetch failed.
                if (temp==-99 & sensorph==false) {myalert=" No connection ";return myalert;}
                // The comparisons are strict, so a temperature equal to either threshold counts as
                // normal.
                if (temp > i_hight)
                    myalert ="High temp alert";
                else if (temp < i_lowt)
                    myalert="Low temp alert";
                else
                    myalert="Temp check normal";

                    // Sensor mode appends the phone value, and network mode names the city before
                    // the value.
                    if (sensorph) {
                        myalert=myalert +" using phone temp: ";
                        myalert=myalert+" "+String.format("%d", temp);
                    } else{
                        myalert=myalert +" for "+mycity+ ": "+String.format("%d", temp);
                    }
                return myalert;

    }

    /**
     * Writes the current fields to the shared preferences file; commit() writes synchronously
     * before returning.
     */
    public void savesettings(Context context) {
        Log.i(LOG_TAG, "Save setting mytemp="+temp+" mycity="+mycity);
        SharedPreferences settings = context.getSharedPreferences(WeatherActivity.PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("city", mycity);
        editor.putString("cityorg",mycityorg);
        editor.putString("details", mydetails);
        // count cycles 0 to 4 across saves: 4 becomes 5 and wraps to 0.
        count++;
        if (count==5) count=0;
        editor.putInt("count", count);
        if (temp!=-99){  //save data only if successful
            editor.putString("updatedOn", updatedOn);
            editor.putInt("temp", temp);
        }
        editor.putInt("phonetemp", phonetemp);
        editor.putInt("wtid", wtid);
        editor.putInt("icon", icon);
        editor.commit();
    }

    /**
     * Must run before fetching and rendering, since the other methods read the fields set here;
     * the defaults apply when no value has been saved.
     */
    public void loadsettings(Context context){
        Log.i(LOG_TAG,"loading setting");

        SharedPreferences settings = context.getSharedPreferences(WeatherActivity.PREFS_NAME, 0);
        mycity=settings.getString("city", "Folsom");
        mycityorg=settings.getString("cityorg", "Folsom");
        mydetails=settings.getString("details", "details");
        api=settings.getString("api", "http://api.openweathermap.org");
        count=settings.getInt("count", 0);
        // The defaults 61 and 80 are compared as they are in whichever unit is active.
        i_lowt=settings.getInt("i_lowt", 61);
        i_hight=settings.getInt("i_hight", 80);
        vibrate=settings.getInt("vibrate", 1);
        sound=settings.getBoolean("sound", true);
        visual=settings.getBoolean("visual",true);
        sensorph=settings.getBoolean("sensorph", false);
        metric=settings.getBoolean("metric",false);
        led=settings.getBoolean("led",true);
        // Stored as an int: 0 turns vibration off and any other value turns it on.
        if (vibrate==0) vibrateflag=false;
        else  vibrateflag=true;

        if (metric) {
            unit="C";
        }else {
            unit="F";
        }

        icon=settings.getInt("icon",R.drawable.w01d);

    }

    //end loadsettings

    public void createnotification(String myalert,Context context)
    {
        NotificationManager notificationManager;

        Intent notificationIntent = new Intent(context, WeatherActivity.class);
        long when= System.currentTimeMillis();
        // The request code comes from the current time truncated to int, so each notification gets
        // its own PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int)when,
                notificationIntent,0);

        // Combines the alert, the unit letter and the update time, e.g. "High temp alert for
        // FOLSOM: 85 F  03:15 PM".
        String mtitle= myalert+" "+unit+" "+updatedOn;
        Boolean sticky=false;
        String pkg = context.getApplicationContext().getPackageName();
        Uri uri = Uri.parse("android.resource://" + pkg + "/" + R.raw.mysound);

        notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification;
        int sdk = Build.VERSION.SDK_INT;
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(icon);
        builder.setContentIntent(contentIntent);
        builder.setContentTitle(mtitle);
        builder.setWhen(when);

        // Three builder paths by API level: getNotification below Jelly Bean, a notification
        // channel from Oreo on, and build() in between.
        if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
            builder.setTicker("");
            builder.setOngoing(sticky);
            notification=builder.getNotification();
        } else if (sdk >= Build.VERSION_CODES.O){
            String channelDescription = "required notification for App to work properly";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            int ledcolor;
            NotificationChannel mChannel;
            ledcolor=Color.GREEN;
            // The alert type picks the LED color: "High..." gives red, "Low..." gives blue, and
            // anything else gives green.
            if (myalert.matches("High.*")) {ledcolor=Color.RED;
            }
            else if (myalert.matches("Low.*"))  {ledcolor=Color.BLUE;}
            // the channel id encodes the alert settings and the led color
            String channelid="channel_led:"+led+"_snd:"+sound+"_vib:"+vibrateflag+"_ledcolor:"+ledcolor;
            String channelname="Periodic weather update "+led+sound+vibrateflag+ledcolor;
            builder.setAutoCancel(true);
            builder.setTicker("");
            builder.setOngoing(sticky);
            builder.setChannelId(channelid);
            // An app cannot change a channel's sound, vibration or lights after creating it, so
            // each settings combination needs its own id. The LOW importance keeps normal updates
            // quiet, and alerts raise it to HIGH below.
            mChannel = new NotificationChannel(channelid, channelname, NotificationManager.IMPORTANCE_LOW);

            mChannel.setDescription(channelDescription);
            mChannel.enableVibration(false);


            mChannel.enableLights(false);
            Log.i(LOG_TAG,"notification "+channelid+"led="+led+" sound="+sound+"vibrate="+vibrateflag);
            Log.i(LOG_TAG ,"notification XXX high"+myalert.matches("High.*")+" low"+myalert.matches("Low.*"));
            // Only High and Low alerts get the LED, vibration or sound. Each is gated by its own
            // setting, and each enabled one raises the importance to HIGH.
            if (myalert.matches("High.*") | myalert.matches("Low.*")) {
                if (led) {
                    mChannel.enableLights(true); //this is how we get color
                    mChannel.setLightColor(ledcolor);
                    mChannel.setImportance(importance);

                }

                if (vibrateflag){mChannel.enableVibration(true);mChannel.setImportance(importance);}
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                if (sound){mChannel.setImportance(importance);
                    mChannel.setSound(uri,audioAttributes);
                }
                else{
                    // Clearing the sound keeps the channel from playing the default tone for an
                    // alert with sound turned off.
                    mChannel.setSound(null,null);
                }
            }else  // Normal update
            { mChannel.setSound(null,null);}
                notificationManager.createNotificationChannel(mChannel);
                notification=builder.build();

        } else {
            builder.setTicker("");
            builder.setOngoing(sticky);
            notification=builder.build();
        }


        if (null != notificationManager) {
            // The fixed id 0 makes each update replace the previous notification instead of
            // stacking.
            notificationManager.notify(0, notification);
        }
    }
    /**
     * Uses the ambient temperature sensor if there is one. Otherwise it reads the battery
     * temperature once, synchronously, into phonetemp.
     */
    public void setsensor(Context context){
        sensormanager=(SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensormanager!=null){
            temperature=sensormanager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
            if (temperature==null){
                if (context==null){
                    return;
                }else{
                    getbatterytemp(context);
                }
            } else {
                sensormanager.registerListener(this, temperature, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType()!=Sensor.TYPE_AMBIENT_TEMPERATURE)
        { return; }
        // Unregistering on the first reading means each fetch takes a single sample.
        sensormanager.unregisterListener(this);
        // The value is truncated to whole degrees Celsius before conversion, e.g. 25.7 gives 25,
        // then round(77.0) gives 77 Fahrenheit.
        phonetemp=(int)event.values[0];
        if (!metric) {
            phonetemp=(int)Math.round(phonetemp*1.8+32.0);
        }
        Log.i(LOG_TAG, "Sensor:" + phonetemp);

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * A null receiver returns the last sticky battery broadcast without registering anything.
     */
    public void getbatterytemp(Context context){
        IntentFilter ifilter= new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batterystatus;
        try {
            batterystatus = context.registerReceiver(null, ifilter);
            if (batterystatus == null) return;
            // The extra is in tenths of a degree Celsius, and integer division drops the fraction.
            // For example, 315 gives 31, which rounds to 88 Fahrenheit from 87.8. A missing extra
            // yields 0.
            phonetemp = (batterystatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)) / 10;
            //then we have temp in C
            if (!metric) {
                phonetemp=(int)Math.round(phonetemp*1.8+32.0);
                Log.i(LOG_TAG, "battery sensor:" + phonetemp);
            }
        }catch(ReceiverCallNotAllowedException error){
            // When this exception occurs, phonetemp keeps its earlier value.
            error.printStackTrace();
        }
    }

    /**
     * Maps an API icon code to a drawable named with a "w" prefix, e.g. "01d" gives w01d;
     * getIdentifier returns 0 when no such drawable exists.
     */
    public void decode_icon(Context context, String icidx) {
        String idx = "w" + icidx;
        icon=context.getResources().getIdentifier(idx, "drawable", context.getPackageName());
    }

    /**
     * Maps a condition id to an icon by range, e.g. 503 gives w10d, 511 gives w13d and 521 gives
     * w09d. Ids that match no branch, such as 512 or 900, keep the w01d set first.
     */
    public void decode_wtid() {
        icon=R.drawable.w01d;
        if ((wtid >=200) & (wtid<300)) icon=R.drawable.w11d;
        else if ((wtid >=300) & (wtid<500)) icon=R.drawable.w09d;
        else if ((wtid >=500) & (wtid<511)) icon=R.drawable.w10d;
        else if ((wtid ==511))  icon=R.drawable.w13d;
        else if ((wtid >=520) & (wtid<=531)) icon=R.drawable.w09d;
        else if ((wtid >=600) & (wtid<=622)) icon=R.drawable.w13d;
        else if ((wtid >=700) & (wtid<=781)) icon=R.drawable.w50d;
        else if (wtid ==800) icon=R.drawable.w01d;
        else if (wtid ==801) icon=R.drawable.w02d;
        else if (wtid ==802) icon=R.drawable.w03d;
        else if ((wtid ==803)  | (wtid == 804))icon=R.drawable.w04d;
    }


    /**
     * Sends APPWIDGET_UPDATE directly to WeatherWidgetProvider with the id of every widget it has,
     * so all instances get an update call after the new values are saved.
     */
    public void setintentforwidget(Context context){
        Intent intent = new Intent(context,
                WeatherWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        ComponentName thisWidget = new ComponentName(context.getApplicationContext(), WeatherWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                appWidgetIds);
        Log.i(LOG_TAG, "setintent from remotefetch");
        context.sendBroadcast(intent);
    }
}
