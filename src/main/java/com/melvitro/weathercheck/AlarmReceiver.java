/*
 * On every broadcast it receives, starts a weather fetch that may also post an alert notification.
 */
package com.melvitro.weathercheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
    String LOG_TAG = "alarmreceiver";
    Handler handler=new Handler();
    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(LOG_TAG, "received intent in alarm receiver; activityon=");
        // A new instance each time, so no fetch state carries over between broadcasts.
        RemoteFetch remotefetch= new RemoteFetch();
        remotefetch.updateWeatherData(context,true);

    }
}
