/*
 * Logs a member in by POSTing the member id and password as JSON, with no country segment in the
 * path. A successful reply stores "Bearer " plus the returned token in both this object and
 * AppState.authToken, and records the login time. A 401 or 422 reply clears the stored members and
 * the shared token, then opens MainActivity. A 404, 500 or any other status returns without
 * navigating. isTokenValid judges a recorded login time against the current clock to the second.
 */
package com.solrivex.acesse.Util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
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

public class AuthManager {
    /**
     * Set only by a successful login; it is the same value as AppState.authToken at that moment.
     */
    public String token = "";
    /**
     * Written by currentTimestamp on success, in the format isTokenValid parses.
     */
    public String loginTime = "";

    /**
     * Per instance and created on the first login call, so each new AuthManager builds its own
     * queue.
     */
    RequestQueue requestQueue;

    private Activity activity;
    private ProgressDialog progressDialog;

    public String currentTimestamp() {

        // Uses the default time zone and whole-second precision, the same pattern isTokenValid
        // parses.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();

        return dateFormat.format(date);
    }

    public void login(Context context, final String memberId, final String password, final MemberDao memberDatabase) {

        System.out.print("Debug");
        progressDialog = new ProgressDialog(context);

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                ApiEndpoints.baseUrl + "auth/login",
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // If "token" is missing, the JSONException is printed and the shared
                            // token and login state stay as they were.
                            token = "Bearer " + response.getString("token");
                            AppState.authToken = token;
                            loginTime = currentTimestamp();
                            AppState.loggedIn = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse response = error.networkResponse;

                        // With no reply, or a reply whose data is null, nothing changes.
                        if (response != null && response.data != null) {

                            Log.d("AuthToken", response.toString() + "/" + error.getMessage());

                            Intent intent;

                            switch (response.statusCode) {
                                // 401: marks the member logged out, wipes stored members and the
                                // shared token, and starts MainActivity in a new task.
                                case 401:
                                    AppState.loggedIn = false;
                                    memberDatabase.clearMembers();

                                    AppState.authToken = "";
                                    intent = new Intent(context.getApplicationContext(), MainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    break;
                                case 404:
                                    //not found

                                    progressDialog.dismiss();
                                    return;
                                // 422: the same clearing as 401, but clearMembers may throw
                                // NullPointerException, which is logged. The intent gets no
                                // new-task flag, so starting it relies on the context passed in.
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
                                // Other statuses leave all state unchanged.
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
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                if (response != null) {
                    Log.d("Статус код", String.valueOf(response.statusCode));
                }

                return super.parseNetworkResponse(response);
            }

            // The body is built from member_id and password, as in
            // {"member_id":"…","password":"…"}. Key order follows HashMap iteration, and getBytes
            // uses the platform's default charset.
            @Override
            public byte[] getBody() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("member_id", memberId);
                params.put("password", password);

                return new JSONObject(params).toString().getBytes();
            }

        };
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        // A 5 s timeout with one retry; the second attempt waits 5000 + 5000 × 1.0 = 10000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0F));
        requestQueue.add(request);
    }

    /**
     * Returns false for an empty timestamp. A malformed one throws ParseException to the caller.
     */
    public boolean isTokenValid(String loginTimestamp) throws ParseException {

        SimpleDateFormat currentFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date currentDate = new Date();

        // Formatting and parsing now again drops the milliseconds, so both dates have the same
        // whole-second precision.
        Date d2 = currentFormat.parse(dateFormat.format(currentDate));
        long difference;

        if (loginTimestamp.equals(""))
            return false;
        else {

            Date d1 = dateFormat.parse(loginTimestamp);
            // The difference is login time minus now, so it is negative for a past login and
            // positive for a future one, which counts as valid.
            difference = d1.getTime() - d2.getTime();

            String diffSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(difference));
            String diffMinutes = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(difference));

            Log.d("Time Seconds", diffSeconds);
            Log.d("Time Minutes", diffMinutes);

            // Any value ≤ -2400 is also ≤ -4, so the token expires once it is 2400 s old. For
            // example, a login 30 min ago gives -1800 and is valid; 45 min ago gives -2700 and is
            // expired.
            if (TimeUnit.MILLISECONDS.toSeconds(difference) <= -4 && TimeUnit.MILLISECONDS.toSeconds(difference) <= -2400) {

                Log.d("Time Token", " The end");
                return false;
            } else {

                Log.d("Time Token", "No the end");
                return true;
            }
        }

    }

    /**
     * Returns true whenever an active network exists, without checking whether it is connected.
     */
    public boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

}
