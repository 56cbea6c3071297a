package com.solrivex.acesse.Util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.a.a.a.l;
import com.a.a.e;
import com.a.a.k;
import com.a.a.o;
import com.a.a.p;
import com.a.a.u;
import com.solrivex.acesse.Main.MainActivity;
import com.solrivex.acesse.database.MemberDao;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs a member in and stores the returned bearer token for other requests.
 */
public class AuthManager {
    public String token = "";
    public String loginTime = "";

    o requestQueue;

    private Activity activity;
    private ProgressDialog progressDialog;

    /**
     * Local time at second precision. isTokenValid parses exactly this format.
     */
    public String currentTimestamp() {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();

        return dateFormat.format(date);
    }

    /**
     * Sends member_id and password. On a 401 or 422 reply it clears the stored members and the
     * token, then returns to MainActivity.
     */
    public void login(Context context, final String childUsername, final String childPassword, final MemberDao memberDatabase) {

        System.out.print("Debug");

        l request = new l(
                1,
                ApiEndpoints.baseUrl + "auth/login",
                null,
                new p.b_2<JSONObject>() {
                    @Override
                    public void a(JSONObject response) {

                        try {
                            // Also copied into AppState so that other requests' headers pick it
                            // up. If "token" is missing, JSONException skips all four assignments.
                            token = "Bearer " + response.getString("token");
                            AppState.authToken = token;
                            loginTime = currentTimestamp();
                            AppState.loggedIn = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new p.a_2() {
                    @Override
                    public void a(u error) {
                        k response = error.a;

                        // With no reply, or a reply whose b is null, nothing changes.
                        if (response != null && response.b != null) {

                            Log.d("AuthToken", response.toString() + "/" + error.getMessage());

                            Intent intent;

                            switch (response.a) {
                                case 401:
                                    AppState.loggedIn = false;
                                    memberDatabase.clearMembers();

                                    AppState.authToken = "";
                                    intent = new Intent(context.getApplicationContext(), MainActivity.class);
                                    // Required when context is not an Activity. Otherwise
                                    // startActivity throws.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    break;
                                case 404:
                                    //not found

                                    progressDialog.dismiss();
                                    return;
                                case 422:
                                    //bad data

                                    AppState.authToken = "";
                                    AppState.loggedIn = false;

                                    try {
                                        memberDatabase.clearMembers();
                                    } catch (NullPointerException e) {
                                        Log.d("DB delete All", e.getStackTrace().toString());
                                    }

                                    intent = new Intent(context.getApplicationContext(), MainActivity.class);
                                    break;
                                case 500:
                                    //server error
                                    progressDialog.dismiss();
                                    return;
                                // Any other status leaves the session untouched.
                                default:
                                    return;
                            }

                            // session rejected: go back to the main screen
                            context.startActivity(intent);


                        }
                    }
                }
        ) {

            @Override
            protected p<JSONObject> a(k response) {

                if (response != null) {
                    Log.d("Статус код", String.valueOf(response.a));
                }

                return super.a(response);
            }

            // Request body, e.g. {"member_id":"...","password":"..."}.
            @Override
            public byte[] o() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("member_id", childUsername);
                params.put("password", childPassword);

                return new JSONObject(params).toString().getBytes();
            }

        };
        requestQueue = com.a.a.a.p.a(context);
        request.a(new e(5000, 1, 1.0F));
        requestQueue.a(request);
    }

    /**
     * Expired only when the login was 2400 s (40 minutes) or more ago. A future login time counts
     * as valid. An empty string returns false, null throws, and any other format throws
     * ParseException.
     */
    public boolean isTokenValid(String loginTimestamp) throws ParseException {

        SimpleDateFormat currentFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date currentDate = new Date();

        // Formatting and reparsing drops the milliseconds, so both dates are compared at
        // whole-second precision.
        Date d2 = currentFormat.parse(dateFormat.format(currentDate));
        long difference;

        if (loginTimestamp.equals(""))
            return false;
        else {

            Date d1 = dateFormat.parse(loginTimestamp);
            // Example: login at 10:00:00 and now 10:40:00 gives -2400000 ms, which is -2400 s, so
            // the result is false. At 10:39:59 the result is true.
            difference = d1.getTime() - d2.getTime();

            String diffSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(difference));
            String diffMinutes = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(difference));

            Log.d("Time Seconds", diffSeconds);
            Log.d("Time Minutes", diffMinutes);

            if (TimeUnit.MILLISECONDS.toSeconds(difference) <= -4 && TimeUnit.MILLISECONDS.toSeconds(difference) <= -2400) {

                Log.d("Time Token", " The end");
                return false;
            } else {

                Log.d("Time Token", "No the end");
                return true;
            }
        }

    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

}
