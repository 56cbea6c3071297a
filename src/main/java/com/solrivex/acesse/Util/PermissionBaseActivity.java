/*
 * A base activity with a helper that requests phone-state and SMS-receive permissions for a given
 * activity. The result goes to that activity with request code 132.
 */
package com.solrivex.acesse.Util;

import android.Manifest;
import android.app.Activity;
import android.support.v4.app.ActivityCompat;

public class PermissionBaseActivity extends android.support.v7.app.AppCompatActivity {



    public void requestPhonePermissions(Activity activity) {

        ActivityCompat.requestPermissions(activity,
                new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.RECEIVE_SMS,
                },
                132);



    }

}
