package com.solrivex.acesse.FirebaseServices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Fired every 60 s by the alarm SplashScreen schedules: reads the push token and logs it, as
 * SplashScreen does.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("TokenFireBase", refreshedToken);
    }
}
