package com.melvitro.weathercheck;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

/**
 * Main screen. It also listens for the ambient temperature sensor and falls back to the battery
 * temperature broadcast when there is no such sensor.
 */
public class WeatherActivity extends Activity implements SensorEventListener {
    private AlarmManager manager;
// Ads
    static String ad_app_id = "ca-app-pub-0000000000000000~0000000000";
    static String ad_unit_id = "ca-app-pub-0000000000000000/0000000000";
    private com.google.android.gms.ads.AdView mAdView;
    private InterstitialAd mInterstitialAd;
// Visual tab
	TextView cityField, detailsField, currentTemperatureField,phonetext;
	ImageView weatherIcon;
	RemoteFetch remotefetch;
    //saved variables to change in OnCreate
	public String mycity, mycityorg;
	public String mydetails;
	int mytemp;
    /**
     * -99 is shown only until loadsettings replaces it from preferences.
     */
    int phonetemp=-99;
    String unit="C";
    private TextView temperaturelabel;
    public String updatedOn;
	int icon;
    /**
     * interval is the update rate in minutes. vibdur is the test vibration length in ms, used when
     * vibration is switched on.
     */
    int interval ,vibdur=500;
    Vibrator myVib;
    int vibrate;
	boolean vibrateflag, sound, visual, metric,sensorph, led;

	//temperature limit and update rate fields
	TextView ethight, etlowt, etuprate;
	int i_hight, i_lowt;
	int count;

	/**
	 * Derived from interval in minutes. For example, 10 minutes gives 10 * 60 * 1000 = 600000. The
	 * interval must stay below 35792 minutes for the product to fit in an int.
	 */
	int mInterval; // milliseconds, repeat on
	private SensorManager sensormanager;
	private Sensor temperature;

	
	//Variables for logging
	private String LOG_TAG="Weather activity";
	public static final String PREFS_NAME =  "MyPrefsFile";
    //For the Broadcast
    static String INTENT_UPDATE="com.melvitro.weathercheck.alarm";

	//Activity
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//load settings from shared preference file
		//saved variables except current variables
    	loadsettings();
    	// The field lookups in setfields need this layout, so they must come after it.
    	setContentView(R.layout.activity_weather);
    	//allocate vibrate system service
    	myVib=(Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
    	//calculate mInterval
		mInterval = interval * 60 * 1000;
		//set up all fields
		setfields();
		//draw fields
		updatefields();
		//set up for temp sensor
		setsensor();
		//updating messages uses this object
		remotefetch= new RemoteFetch();
		//update weather with first call. Set dialog to false
		remotefetch.updateWeatherData(this, false);
        //Ad setup
        setads();
        //start alarm
        startAlarm(this);
		//send update broadcast to the widget
        setintentforwidget();
        //interstitial ads
        MobileAds.initialize(this, ad_app_id);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
        // showInterstitial mutes the music stream before showing the ad, and this unmutes it when
        // the ad closes.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                unmuteSound();
            }
        });
        loadInterstitial();
		checkalarmbroadcast();

	}

	//Options
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.weather, menu);
        // The check marks come from the flags read in loadsettings. The vibrate check uses
        // vibrateflag, which is derived from the int vibrate.
        menu.findItem(R.id.change_vibrate).setChecked(vibrateflag);
        menu.findItem(R.id.change_sound).setChecked(sound);
        menu.findItem(R.id.change_led).setChecked(led);
        menu.findItem(R.id.change_visual).setChecked(visual);
        menu.findItem(R.id.change_metric).setChecked(metric);
        menu.findItem(R.id.change_sensorph).setChecked(sensorph);
        return true;
    }
    //onOptionItem clickhandler
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Checkable options items do not toggle themselves, so each case flips the mark and
            // the flag together.
            case R.id.change_vibrate:
                if (item.isChecked()) {item.setChecked(false);
                    vibrate=0;
                } else {item.setChecked(true);
                    vibrate=1;
                    //testing
                    myVib.vibrate(vibdur);
                }
                // refresh saves the new flag, fetches, reloads preferences and redraws.
                refresh();
                return true;
            case R.id.change_sound:
                if (item.isChecked()) {item.setChecked(false);
                    sound=false;
                } else {item.setChecked(true);
                    sound=true;
                }
                refresh();
                return true;
            case R.id.change_led:
                if (item.isChecked()) {item.setChecked(false);
                    led=false;
                } else {item.setChecked(true);
                    led=true;
                }
                refresh();
                return true;
            case R.id.change_visual:
                if (item.isChecked()) {item.setChecked(false);
                    visual=false;
                } else {item.setChecked(true);
                    visual=true;
                }
                refresh();
                return true;
            case R.id.change_metric:
                if (item.isChecked()) {item.setChecked(false);
                    metric=false;
                    // The unit letter also changes, so updatefields shows the new suffix. Stored
                    // temperatures are not converted here.
                    unit="F";
                } else {item.setChecked(true);
                    metric=true;
                    unit="C";
                }
                refresh();
                return true;
 			case R.id.change_sensorph:
 				if (item.isChecked()) {item.setChecked(false);
                    sensorph=false;
                } else {item.setChecked(true);
                    sensorph=true;
                }
                refresh();
                return true;

            case R.id.change_city:
                //dialog handles savesettings
            	InputDialog("city");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //input dialog for city, temperature limits and update rate
    private void InputDialog(final String inputtype) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //put variables into the input
        final EditText input = new EditText(this);
        input.setGravity(android.view.Gravity.NO_GRAVITY);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        //set title over each input

        if (inputtype=="city"){
            builder.setTitle("Enter cityname\\Zipcode,Countrycode:  (default is US)");
            input.setText(mycity);
            }
            else if (inputtype=="hitemp"){
            builder.setTitle("Enter high temperature limit:");
            input.setText(String.valueOf(i_hight));
            }
            else if (inputtype=="lotemp"){
            builder.setTitle("Enter low temperature limit:");
            input.setText(String.valueOf(i_lowt));
            }
            else if (inputtype=="uprate"){
            builder.setTitle("Enter update rate:");
            input.setText(String.valueOf(interval));
            }

        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //if it is mycity set city, else they are ints for limits and uprate
                try {
                    if (inputtype=="city"){
                        mycity = input.getText().toString();
                    }
                    else if (inputtype=="hitemp"){
                        // An empty or non-numeric entry throws NumberFormatException, because the
                        // input type allows any text. The catch below handles it.
                        i_hight = Integer.parseInt(input.getText().toString());
                        // The field must hold the new value, because refresh runs getfields, which
                        // reads the fields back into the ints. Without this, the old value would win.
                        ethight.setText(input.getText().toString());
                    }
                    else if (inputtype=="lotemp"){
                        i_lowt = Integer.parseInt(input.getText().toString());
                        etlowt.setText(input.getText().toString());
                    }
                    else if (inputtype=="uprate"){
                        // A value of 0 here makes mInterval 0 once getfields runs in refresh.
                        interval = Integer.parseInt(input.getText().toString());
                        etuprate.setText(input.getText().toString());
                    }
                } catch (NumberFormatException e) {
                    // Nothing is saved, so every setting stays as it was.
                    Toast.makeText(WeatherActivity.this, "Enter a whole number", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The city has no edit field, so getfields does not touch it and mycity keeps the
                // typed text.
                Log.i(LOG_TAG, "OK mycity=" +mycity+ " mycityorg=" +mycityorg);
    			// Save your preferences
                savesettings();
    			//call remotefetch to get new weather data
                refresh();
                //Show interstitial
                showInterstitial();
            }
        });
        builder.show();
    }
   //refresh helper function
    public void refresh(){
        //Before refresh, read the limit and update rate fields
        getfields();
        Log.i(LOG_TAG,"Refresh mytemp="+mytemp);
        //save the values read from the fields
        savesettings();
        // The fetch runs after the save, so it sees the current city and settings.
        remotefetch.updateWeatherData(this, false);
        //load them back
        loadsettings();
        Log.i(LOG_TAG,"Refresh mytemp="+mytemp);
        // And draw the fields
        updatefields();
        // The alarm is rebuilt with the possibly new mInterval. The PendingIntent is the same, so
        // the earlier alarm is replaced rather than added to.
        startAlarm(this);

    }
 	//buttons handler
    public void buttonrefreshclickhandler(View v) {
    refresh();
    }
    public void cityclickhandler(View v) {
        InputDialog("city");
    }
    public void hitempclickhandler(View v) {InputDialog("hitemp");}
    public void lotempclickhandler(View v) {
        InputDialog("lotemp");
    }
    public void uprateclickhandler(View v) {
        InputDialog("uprate");
    }


	public void buttonexitclickhandler(View v) {
        // The PendingIntent here matches the one from startAlarm because extras are ignored when
        // intents are matched.
        cancelAlarm(this);
        Toast.makeText(this, " Killing Auto Update and exiting weather check",Toast.LENGTH_LONG).show();
	    finish();
    }

	//helper function returns true if a network is connected
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    // This is null when no network is active.
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public void loadsettings (){
		// Read saved preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		// The defaults apply until savesettings has run once. The default limits 61 and 80 suit
		// Fahrenheit, which matches metric defaulting to false.
		mycity = settings.getString("city","Folsom");
		mycityorg=settings.getString("cityorg","Folsom");
	    i_lowt=settings.getInt("i_lowt",61);
	    i_hight=settings.getInt("i_hight",80);
	    count=settings.getInt("count", 0);
	    icon=settings.getInt("icon",R.drawable.w01d);
	    interval=settings.getInt("interval",10);
	    // vibrate is stored as an int, where 1 means on and anything else means off.
	    vibrate=settings.getInt("vibrate",1);
	    sound=settings.getBoolean("sound", true);
        visual=settings.getBoolean("visual", true);
        //temp sensor is off as default
        sensorph=settings.getBoolean("sensorph", false);
        metric=settings.getBoolean("metric", false);
        led=settings.getBoolean("led", true);
        if (metric) unit="C";
        else unit="F";
     	//converting vibrate to boolean
        if(vibrate==1) vibrateflag =true;
        else vibrateflag =false;
		//temperature from sensor
        phonetemp=settings.getInt("phonetemp", 0);
		//populate variables
		mytemp= settings.getInt("temp", 0);
		mydetails=settings.getString("details","details");
		updatedOn=settings.getString("updatedOn", " ");
		}
	/**
	 * This saves only the user settings. The weather values and phonetemp are left as they are in
	 * the file.
	 */
	public void savesettings(){
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("city", mycity);
        editor.putString("cityorg", mycityorg);
        editor.putInt("i_lowt", i_lowt);
        editor.putInt("i_hight", i_hight);
        editor.putInt("interval", interval);
        editor.putInt("vibrate",vibrate);
        editor.putBoolean("visual", visual);
        editor.putBoolean("metric", metric);
        editor.putBoolean("led", led);
        editor.putBoolean("sound", sound);
        editor.putBoolean("sensorph", sensorph);

        // commit writes synchronously, so a following loadsettings reads these values.
        editor.commit();
	}
	//getfields and setfields, updatefields are for visual tab
	//not drawing, just get them. Value saved after
	public void getfields(){
	    // A field that is empty or holds no number throws NumberFormatException. That field and the
	    // ones after it keep their values, and updatefields shows those again.
	    try {
	        i_lowt=Integer.parseInt(etlowt.getText().toString());
	        i_hight=Integer.parseInt(ethight.getText().toString());
	        interval=Integer.parseInt(etuprate.getText().toString());
	    } catch (NumberFormatException e) {
	        Toast.makeText(this, "Enter a whole number", Toast.LENGTH_SHORT).show();
	    }
	    // The alarm period is kept in step with the interval just read.
	    mInterval = interval * 60 * 1000;
	   }
	public void setfields() {
		cityField = (TextView)findViewById(R.id.city_field);
		detailsField = (TextView)findViewById(R.id.details_field);
		currentTemperatureField = (TextView)findViewById(R.id.current_temperature_field);
		weatherIcon = (ImageView)findViewById(R.id.weather_icon);
        // textView3 is the caption for the phone temperature, and setsensor relabels it.
        phonetext= (TextView)findViewById(R.id.textView3);
		ethight=(TextView)findViewById(R.id.et_hight);
		etlowt=(TextView)findViewById(R.id.et_lowt);
	    etuprate=(TextView)findViewById(R.id.et_uprate);
		temperaturelabel= (TextView)findViewById(R.id.temperaturelabel);
	}
    //variables to screen
	public void updatefields(){
		cityField.setText(mycity);
		detailsField.setText(mydetails+"\n"+ updatedOn);
		// mytemp is shown as stored. It is not converted when the unit changes.
		currentTemperatureField.setText(String.valueOf(mytemp)+unit);
        temperaturelabel.setText(String.valueOf(phonetemp)+unit);
		ethight.setText(String.valueOf(i_hight));
		etlowt.setText(String.valueOf(i_lowt));
		etuprate.setText(String.valueOf(interval));
        //update icon
        seticon();
	}
    //sensor setup
    public void setsensor(){
        this.sensormanager = (SensorManager) this
                .getSystemService(Context.SENSOR_SERVICE);
        if (this.sensormanager != null) {
            this.temperature = this.sensormanager
                    .getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
            //using the battery
            if(this.temperature==null) {
                IntentFilter batIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                this.registerReceiver(mBatInfoReceiver, batIntentFilter);
                phonetext.setText("Phone battery:");
            }

        } else {
            // This is reached only when there is no SensorManager at all.
            temperaturelabel.setText("-- F");
        }
    }
   //Ad setup
    public void setads(){
        MobileAds.initialize(this, ad_app_id);
        mAdView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);
        AdRequest adFadeRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adFadeRequest);
    }

    // onStart mostly for main activity check alarm broadcast
    @Override
    protected void onStart() {
        super.onStart();
        checkalarmbroadcast();
    }

    /*When started with the "alarm" extra,
    * the activity is moved to the background
    * */
    public void checkalarmbroadcast() {
        // The activity is started with the extra "alarm" set to "alarm" when it should go to the
        // background. Any other value is ignored.
        String alarm = this.getIntent().getStringExtra("alarm");
        if (alarm==null)
            return;
        // The extra is used once, so a later onStart does not send the screen back again.
        this.getIntent().removeExtra("alarm");
        Log.i(LOG_TAG, "check alarm" + alarm);
        if (alarm.equals("alarm")) {
            Log.i(LOG_TAG, "check alarm start runnable");
            //activity put on background after 4 seconds
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    moveTaskToBack(true);
                }
            }, 1000 * 4);
        }
    }
//SensorEventListener implements method
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {}

    @Override
public void onSensorChanged(SensorEvent event) {
    // Other sensor types are ignored, so a registration that is too broad does not overwrite the
    // label.
    if (event.sensor.getType() != Sensor.TYPE_AMBIENT_TEMPERATURE) {
        return;
    }
    // The cast truncates before conversion. For example, 22.7 °C becomes 22, then 1.8 * 22 + 32 =
    // 71.6, which rounds to 72 °F.
    phonetemp = (int) event.values[0];
    if (!metric) {phonetemp = (int) Math.round((1.8 * phonetemp + 32));}
    temperaturelabel.setText(String.valueOf(phonetemp)+ unit);
    Log.i(LOG_TAG, "Sensor:" + String.valueOf(phonetemp));
}

//for sensor
    @Override
protected void onResume() {
    // Register a listener for the sensor.
    super.onResume();
    this.sensormanager.registerListener(this, temperature,
            SensorManager.SENSOR_DELAY_FASTEST);
    // onPause also unregistered the battery receiver, so it is registered again here.
    if (this.temperature == null) {
        this.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
    @Override
protected void onPause() {
    // Be sure to unregister the sensor when the activity pauses.
    super.onPause();
    // This is called from onPause, onStop and onDestroy, so repeated calls must be tolerated.
    unregisterrx();
    Log.i(LOG_TAG, "Now paused");


}
//main activity levels, onstop, on destroy

    @Override
    public void onStop(){
        savesettings();
        unregisterrx();
        super.onStop();
    }

	@Override
	public void onDestroy() {
		savesettings();
        unregisterrx();
	    super.onDestroy();	    
	}

	public void unregisterrx(){
        //unregister the sensor listener and the battery receiver
        //the receiver may not be registered, then the exception is ignored
        try {sensormanager.unregisterListener(this);
            unregisterReceiver(mBatInfoReceiver);
        }
        catch (IllegalArgumentException e) {
        }
    }

	//Run time Broadcast Receiver for the getting battery temperature
    public BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // EXTRA_TEMPERATURE is in tenths of °C. If it is missing, the default 0 shows as 0 °C
            // or 32 °F.
            int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,0);  
            // Integer division truncates. For example, 315 becomes 31, then 1.8 * 31 + 32 = 87.8,
            // which rounds to 88 °F.
            temp = temp / 10;
            if (!metric) {temp = (int) Math.round((1.8 * temp + 32));}
            temperaturelabel.setText(String.valueOf(temp)+ unit);

        }
    };
	
	//Utilities putExtras IntExtras
	public void setintentforwidget() {
		Intent intentupdate = new Intent(this, WeatherWidgetProvider.class);
		intentupdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(getApplication());
		ComponentName thisWidget = new ComponentName(getApplication(),
				WeatherWidgetProvider.class);
		// This is an empty array when no widget is placed. The broadcast is sent anyway.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		intentupdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
				appWidgetIds);
		//update rate is in minutes
		intentupdate.putExtra("intervalrx", interval );
        //check interval is received correctly on widget or not
        Log.i(LOG_TAG,"setintent with interval=" + interval);
		sendBroadcast(intentupdate);
	}
//alarm helpers to start and stop
    public void startAlarm(Context context) {
        this.manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(context, AlarmReceiver.class);
        myIntent.putExtra("count",count);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC does not wake the device. The first alarm fires one full interval from now, and then
        // every mInterval ms.
        manager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + mInterval, mInterval, pendingIntent);
        Log.d(LOG_TAG, "set alarm");
    }
    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

	//set image in the Main screen
    public void seticon() {
        Log.i(LOG_TAG, "icon:" + icon);
        // icon is a drawable resource id read from preferences. An id that is not a resource
        // throws Resources.NotFoundException.
        Drawable drawable = getResources().getDrawable(icon);
        weatherIcon.setImageDrawable(drawable);
    }
    //interstitial methods

    private void loadInterstitial(){
        // A request is skipped while one is loading or ready, so only one ad is pending at a time.
        if(!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()){
            AdRequest adRequest =  new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }

    private void unmuteSound(){
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    private void muteSound() {
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
    }

    private void showInterstitial() {
        // Sound is muted only when an ad is actually shown, so an unmute always follows through
        // onAdClosed.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            muteSound();
            mInterstitialAd.show();

        }
    }
}
