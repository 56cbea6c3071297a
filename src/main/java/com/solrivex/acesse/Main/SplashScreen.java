/*
 * Decides where the app goes after launch, based on the first account in the local member store.
 * With an empty stored password it waits 1.8 seconds, rereads the store and opens MainActivity or
 * PinCodeActivity according to password and PIN. Otherwise it posts the saved credentials to the
 * login endpoint and then to the staff check, and whichever of those fails or succeeds it ends on
 * PinCodeActivity. Whichever route is taken, onCreate also schedules the repeating AlarmReceiver
 * broadcast and, on Android O and later, creates the notification channel. Both requests share one
 * lazily created Volley queue, which onDestroy stops.
 */
package com.solrivex.acesse.Main;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;
import com.solrivex.acesse.FirebaseServices.AlarmReceiver;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.ApiEndpoints;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.database.Account;
import com.solrivex.acesse.database.MemberDao;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Login and Splashscreen Activity Class
 *
 */
public class SplashScreen extends AppCompatActivity {

    // Class parameters
    private Account currentAccount;
    /**
     * Every stored member as read from MemberDao; only element 0 is ever used, and it is copied
     * into currentAccount.
     */
    private ArrayList<Account> accounts;
    private MemberDao accountDb;
    /**
     * Created on first use by login or checkStaffAccess and reused by both, so the two requests
     * run on one queue.
     */
    private RequestQueue requestQueue;
    /**
     * Set only when a login response carries a token, in the form "Bearer <token>".
     */
    private String bearerToken;

    /**
     *  Sets a repeating alarm every 60 seconds that fires AlarmReceiver
     *  @param context Context
     */
    public void scheduleRepeatingAlarm(Context context){
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intentAlarm = new Intent(context, AlarmReceiver.class);
        intentAlarm.putExtra("one_time", Boolean.TRUE);
        // The alarm is registered through this activity's own system service and PendingIntent
        // context, not through the context argument.
        AlarmManager alarmMgr= (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and no flags, so repeated calls resolve to the same broadcast
        // PendingIntent; intent matching ignores extras such as "one_time".
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intentAlarm, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.SECOND, 1);

        // Repeats every 60000 ms on the elapsed-realtime clock from trigger time 0. That time is
        // already past, so the first broadcast is due at once, and the non-wakeup type does not
        // wake a sleeping device.
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME, 0,
                60000, alarmIntent);

    }

    /**
     * Logs in a user
     * @param context Activity Context
     * @param memberId Acesse member id
     * @param password Acesse password
     */
    public void login(final Context context, final String memberId, final String password ){

        // Built as a POST with no JSON object; the member_id/password JSON comes from the
        // getBody() override below. Success chains into checkStaffAccess and any failure goes straight
        // to the PIN screen.
        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, ApiEndpoints.loginUrl(getLanguageCode()), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // If the response has no "token" string, a JSONException is thrown and
                            // only printed, so neither checkStaffAccess nor any navigation runs.
                            bearerToken = "Bearer " + response.getString("token");
                            checkStaffAccess(context, memberId, bearerToken);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //This code is executed if there is an error.
                NetworkResponse response = error.networkResponse;

                // Logging needs both response and response.data. A null response skips the 401 check
                // but still navigates below.
                if (response != null && response.data != null) {
                    // The AppState token is cleared only for a 401; other statuses, and errors
                    // without a response such as a timeout, leave it as it is.
                    Log.d("Response Ticket", response.toString() + "/" + error.getMessage());
                    // Clear the saved auth token on an unauthorized response
                    if (response.statusCode == 401) {
                        AppState.authToken = "";
                    }
                }
                // Every login error, including a timeout after the retry, lands on the PIN screen
                // with status "this".
                Intent intent = new Intent(SplashScreen.this, PinCodeActivity.class);
                intent.putExtra("status", "this");
                startActivity(intent);
                finish();
            }
        }) {

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                // Logs the status of each response that reaches parsing, then leaves decoding to
                // the standard JSON parsing.
                if (response != null)
                    Log.d("Статус код", String.valueOf(response.statusCode));

                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                Map<String, String> map = new HashMap<>();
                map.put("member_id", memberId);
                map.put("password", password);

                // The map holds two entries and becomes, for example,
                // {"member_id":"123","password":"pw"}; key order follows the HashMap. getBytes
                // uses the platform default charset, which is UTF-8 on Android.
                return new JSONObject(map).toString().getBytes();
            }

        };
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        // A 5000 ms timeout with one retry; the default backoff multiplier of 1 doubles the
        // timeout, so the second attempt waits 10000 ms before the error listener runs.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Checks if staff member account
     * @param context Activity Context
     * @param memberId Acesse member id
     * @param token bearer token (not sent with the request)
     */
    public void checkStaffAccess(final Context context, final String memberId, String token){
        // Uses POST with the member id appended to the path; the token parameter is not
        // used.
        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, ApiEndpoints.baseUrl + "staff/check/" + memberId ,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The response body is ignored; success and failure below both open the
                        // PIN screen, so the staff check never changes where the user goes.
                        Intent intent = new Intent(SplashScreen.this, PinCodeActivity.class);
                        intent.putExtra("status", "this");
                        startActivity(intent);
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Intent intent = new Intent(SplashScreen.this, PinCodeActivity.class);
                intent.putExtra("status", "this");
                startActivity(intent);
                finish();

            }
        });
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Gets app language
     * @return String language code
     */
    public String getLanguageCode(){
        // Maps the device language to the server's codes: ja becomes jp, ko becomes kr and zh
        // becomes cn, while en and ru stay the same. For example, a Korean device yields "kr".
        String languagecode = getResources().getConfiguration().locale.getLanguage();
        if( languagecode.equals("en") || languagecode.equals("ja") || languagecode.equals("ko") || languagecode.equals("ru") || languagecode.equals("zh") ){
            if(languagecode.equals("en")){
                languagecode = "en";
            }
            if(languagecode.equals("ja")){
                languagecode = "jp";
            }
            if(languagecode.equals("ko")){
                languagecode = "kr";
            }
            if(languagecode.equals("ru")){
                languagecode = "ru";
            }
            if(languagecode.equals("zh")){
                languagecode = "cn";
            }
        }else{
            // Any language outside the five listed falls back to English, for example "de" gives
            // "en".
            languagecode = "en";
        }
        return languagecode;
    }

    public void fetchFirebaseToken(){
        try {
            // The token is only logged, never stored or sent; the alarm is scheduled the same way
            // whether this lookup and log succeed or throw.
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            Log.d("TokenFireBase", refreshedToken);
            scheduleRepeatingAlarm(this);

        }
        catch (Exception ex){
            scheduleRepeatingAlarm(this);
        }
    }

    /*
    *
    *  Main method for setup
    *
    * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        try {
            accountDb = new MemberDao(this);
            accounts = accountDb.getAllMembers();
            // An empty store makes get(0) throw, so control jumps to the catch block with
            // currentAccount still null.
            currentAccount = accounts.get(0);
            // An empty password means the user is not logged in
            if (currentAccount.getPassword().isEmpty()) {
                // The 1800 ms delay keeps the splash layout on screen. The runnable rereads the
                // store rather than trusting the list read above, so it acts on whatever the store
                // holds when it runs.
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Check again whether the user is logged in
                                accounts = accountDb.getAllMembers();
                                try{
                                    currentAccount = accounts.get(0);
                                    if (currentAccount.getPassword().isEmpty()) {
                                        Intent intent = new Intent(SplashScreen.this, MainActivity.class);
                                        startActivity(intent);
                                    }else if(currentAccount.getPinCode().isEmpty()) {
                                        accountDb.clearMembers();
                                        Intent intent = new Intent(SplashScreen.this, MainActivity.class);
                                        startActivity(intent);
                                    }else {
                                        Intent intent = new Intent(SplashScreen.this, PinCodeActivity.class);
                                        intent.putExtra("status", "this");
                                        startActivity(intent);
                                    }
                                    finish();
                                }
                                catch (Exception ex){
                                    // Any exception while rereading, for example an empty member
                                    // list, falls back to MainActivity.
                                    Intent intent = new Intent(SplashScreen.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }, 1800);
            } else {
                // A stored password skips the delay; navigation then waits for the login and
                // staff-check responses.
                login(this, currentAccount.getMemberId(), currentAccount.getPassword());
            }
        } catch (Exception e) {
            // Reached when reading the store or the first account throws. A null currentAccount
            // means no account was read, so the store is wiped and MainActivity opens; an account
            // that was read but failed a later check goes to the PIN screen.
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            Intent intent;
                            if(currentAccount == null) {
                                accountDb.clearMembers();
                                intent = new Intent(SplashScreen.this, MainActivity.class);
                            }
                            else{
                                intent = new Intent(SplashScreen.this, PinCodeActivity.class);
                                intent.putExtra("status","this");
                            }
                            startActivity(intent);
                            finish();
                        }
                    },1800);
        }

        // Runs right after either branch is set up, because the delayed runnable and the network
        // requests complete later.
        fetchFirebaseToken();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            // Android O and later show notifications only through a channel; this one uses low
            // importance. Creating a channel whose id already exists does not add a second one.
            notificationManager.createNotificationChannel(new NotificationChannel("fcm_default_channel",
                    "adminChannelName", NotificationManager.IMPORTANCE_LOW));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue exists only if a request was made; stopping it halts its dispatcher threads
        // when the activity is destroyed.
        if (requestQueue != null) requestQueue.stop();
    }


}
