/*
 * Drives a staff ticket-check screen: it fetches the staff member's events, hands them to
 * NewQRActivity to pick an event and scan a code, then looks the scanned ticket up and, on
 * request, registers it. onCreate sends loadStaffEvents, and its reply opens NewQRActivity with
 * request code 1. Every return from there arrives in onActivityResult, which rebuilds the views
 * for the chosen event and calls loadTicketInfo; that reply marks the result granted or denied.
 * The OK button then calls registerEvent, and its success dialog, Back and the toolbar arrow
 * reopen NewQRActivity once the staff events have arrived, so the screen cycles between the two
 * activities. The staff requests share one Volley queue, the Authorization value in
 * AppState.authToken, the login stamp in timeToken and the retried flag; on a 401, how old that
 * stamp is decides between an immediate resend and a login followed by a resend five seconds
 * later.
 */
package com.solrivex.acesse.Main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.ApiEndpoints;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.database.Account;
import com.solrivex.acesse.database.MemberDao;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class QrScannerActivity extends AppCompatActivity {

    RequestQueue requestQueue;
    /**
     * Status code of the most recent reply that reached parseNetworkResponse in any of the staff
     * requests. Volley parses only replies it treats as successful, so the error listeners log the
     * code of an earlier reply, not of the failure they are handling.
     */
    int responseCode;

    RelativeLayout loaderLayout;
    TextView headerText;
    /**
     * The last scanned code, set in onActivityResult; the 401 and offline retries of the lookup
     * resend this field rather than a method argument.
     */
    String qrCode;
    JSONObject staffObject;
    /**
     * The scanned code split on underscores. Registration reuses parts 1 and 2, so a code with
     * fewer than three parts makes the OK button and the 401 resend of registerEvent throw
     * ArrayIndexOutOfBoundsException.
     */
    String[] ticketParts;

    RelativeLayout infoLayout;
    MaterialEditText lastNameField;
    MaterialEditText firstNameField;
    MaterialEditText memberIdField;
    MaterialEditText levelField;
    /**
     * First name from the last successful lookup; the registration success dialog puts it in front
     * of its message.
     */
    String firstName;
    View divider;
    MaterialEditText productField;
    TextView messageText;
    Button okButton;
    TextView infoLink;
    TextView resultText;
    ProgressDialog progressDialog;
    String status;
    /**
     * Event chosen in NewQRActivity and returned as the "idconf" extra. It goes into every lookup
     * and registration URL, and initViews and the 422 handler compare it with "20" and "21" to
     * show or hide the product field.
     */
    String eventId;
    ArrayList<Account> accounts;
    /**
     * Token from the launching intent's "Token" extra; it is passed to loadStaffEvents and its
     * retries, whose header is built from AppState.authToken instead.
     */
    String token;
    /**
     * Login time in the "yyyy/MM/dd HH:mm:ss" pattern. It comes first from the "TimeToken" extra
     * and then from each successful login, and isTokenValid reads it after a 401 to choose between
     * a direct resend and a fresh login.
     */
    String timeToken;
    boolean retried; // one automatic retry after an error, until a reply succeeds

    /**
     * Signs in again with the first stored account and, on success, replaces AppState.authToken
     * and restamps timeToken. The reply is asynchronous, so callers that need the new token wait
     * on a timer rather than on this method. A 401 or 422 here clears the stored accounts and
     * opens MainActivity, which ends this screen.
     */
    public void login(final Context context) {
        MemberDao dbHelper = new MemberDao(this);
        accounts = dbHelper.getAllMembers();
        // Requires at least one stored account: ArrayList.get(0) on an empty list throws
        // IndexOutOfBoundsException before any request is built.
        Account account = accounts.get(0);
        final String memberId = account.getMemberId();
        final String password = account.getPassword();
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, ApiEndpoints.loginUrl(getLanguageCode()), null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The server's token gets the "Bearer " prefix here, so the getHeaders
                    // overrides below can send AppState.authToken as the Authorization value
                    // unchanged.
                    AppState.authToken = "Bearer " + response.getString("token");
                    timeToken = currentTimestamp();
                } catch (JSONException e) {
                    // A reply without a "token" key leaves the previous AppState.authToken and
                    // timeToken in place.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Status handling needs a server reply. Timeouts and connection failures carry no
                // networkResponse and fall through to the connectivity check below.
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    Log.d("Response Ticket", error.networkResponse.toString() + "/" + error.getMessage());
                    switch (error.networkResponse.statusCode) {
                        case 404:
                            progressDialog.dismiss();
                            break;
                        case 500:
                            progressDialog.dismiss();
                            break;
                        // A rejected login clears the saved accounts before MainActivity opens.
                        // Unlike the other cases, the progress dialog is not dismissed here before
                        // finish() closes the screen that owns it.
                        case 401:
                            MemberDao dbHelper = new MemberDao(QrScannerActivity.this);
                            dbHelper.clearMembers();
                            Intent mainIntent = new Intent(QrScannerActivity.this, MainActivity.class);
                            startActivity(mainIntent);
                            finish();
                            break;
                        case 422:
                            progressDialog.dismiss();
                            MemberDao dbHelper2 = new MemberDao(QrScannerActivity.this);
                            dbHelper2.clearMembers();
                            Intent mainIntent2 = new Intent(QrScannerActivity.this, MainActivity.class);
                            startActivity(mainIntent2);
                            finish();
                            break;
                    }
                }

                // Runs after the status switch whatever the status was, so a failure while offline
                // gets the retry dialog even when a status case has already run. Retry calls login
                // again with this activity as context.
                if (!isNetworkAvailable()) {
                    progressDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.error).setMessage(R.string.internet_connection)
                            .setCancelable(true)
                            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    login(QrScannerActivity.this);
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }) {
            // Only logs the status code; parsing is left to JsonObjectRequest.
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                if (response != null) {
                    Log.d("Статус код", String.valueOf(response.statusCode));
                }
                return super.parseNetworkResponse(response);
            }

            // The request was built with a null JSONObject, so this override supplies the whole
            // body: a JSON object holding the member_id and password keys.
            @Override
            public byte[] getBody() {

                Map<String, String> postParam = new HashMap<String, String>();
                postParam.put("member_id", memberId);
                postParam.put("password", password);
                return new JSONObject(postParam).toString().getBytes();

            }

        };


        // The first request builds the screen's queue; every later one reuses it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        // Volley's DefaultRetryPolicy gives a 5000 ms timeout and one resend on timeout. With
        // multiplier 1.0 the resend waits 5000 + 5000 × 1.0 = 10000 ms. Every request in this
        // class uses the same policy.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        requestQueue.add(jsObjRequest);
    }

    /**
     * Posts the scanned code for the current event and fills the member fields from the reply. The
     * qrCode argument is used only in the URL. The 401 and offline retries read the field
     * this.qrCode, which onActivityResult sets right after the first call.
     */
    public void loadTicketInfo(final Context context, final String qrCode) {

        // The language segment here is always "en", while login and loadStaffEvents use
        // getLanguageCode. For eventId "20" and code "abc", the path ends in
        // en/staff/events/20/abc.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, ApiEndpoints.baseUrl + "en" + "/staff/events/" + eventId + "/" + qrCode, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("EventsStaff", response.toString());
                // A successful reply re-arms the single 401 resend for the next request.
                retried = false;
                progressDialog.dismiss();
                try {
                    lastNameField.setText(response.getString("last_name"));
                    firstNameField.setText(response.getString("first_name"));
                    firstName = response.getString("first_name");
                    memberIdField.setText(response.getString("member_id"));
                    levelField.setText(response.getString("level"));
                    productField.setText(response.getString("product"));

                    // Granted is shown first and may then be overridden by the "status" key: a
                    // refunded ticket and any other status text both end as denied, each with its
                    // own message.
                    showGranted();

                    // org.json's getString throws JSONException for a missing key instead of
                    // returning null. A reply without "status" therefore stays granted. A reply
                    // missing any member key above stops before showGranted, leaving the result
                    // area as clearResult left it.
                    if (response.getString("status") != null) {
                        if (response.getString("status").equals("Ticket was refunded")) {
                            showDenied(getResources().getString(R.string.Refunded_registered));
                        } else showDenied(getResources().getString(R.string.already_registered));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d("EventsStaffError", String.valueOf(responseCode));
                NetworkResponse response = error.networkResponse;
                // The dialog is dismissed before any branch, so the dismiss calls inside the cases
                // find it already closed.
                progressDialog.dismiss();
                if (response != null && response.data != null) {
                    Log.d("Response Ticket", error.networkResponse.toString() + "/" + error.getMessage());
                    switch (error.networkResponse.statusCode) {
                        case 401:

                            try {
                                // break here leaves the switch, not the method. After one resend,
                                // a second 401 ends the lookup with nothing shown apart from any
                                // offline message.
                                if (retried) break;
                                retried = true;
                                if (isTokenValid(timeToken)) {
                                    // The stamp still counts as fresh, so the same lookup is sent
                                    // again at once, once; a further 401 ends the lookup.
                                    loadTicketInfo(QrScannerActivity.this, QrScannerActivity.this.qrCode);
                                } else {
                                    // The stamp is older than isTokenValid allows, so login starts
                                    // and the lookup is resent after a fixed five seconds. Nothing
                                    // checks whether the login reply has arrived by then; if it
                                    // has not, the resend carries the old token.
                                    login(QrScannerActivity.this);
                                    // A new single-thread scheduler is created for each resend.
                                    // Its thread only builds and queues the request, and Volley
                                    // still delivers the reply on the main thread.
                                    ScheduledExecutorService execService = Executors.newSingleThreadScheduledExecutor();
                                    execService.schedule(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadTicketInfo(QrScannerActivity.this, QrScannerActivity.this.qrCode);
                                        }
                                    }, 5, TimeUnit.SECONDS);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            break;
                        // 404 is shown as the no-access denial, with every member field set to the
                        // unknown text.
                        case 404:
                            progressDialog.dismiss();
                            showDenied(getResources().getString(R.string.this_member_does_not_have_access_to_the_current_event));
                            lastNameField.setText(getResources().getString(R.string.unknown_events));
                            firstNameField.setText(getResources().getString(R.string.unknown_events));
                            memberIdField.setText(getResources().getString(R.string.unknown_events));
                            levelField.setText(getResources().getString(R.string.unknown_events));
                            productField.setText(getResources().getString(R.string.unknown_events));
                            break;
                        case 500:
                            progressDialog.dismiss();
                            showServiceError();
                            break;
                        // 422 is always a denial. When its body parses, the member details from it
                        // are shown with the This_ticket_for_another message.
                        case 422:
                            progressDialog.dismiss();
                            String jsonString = null;
                            JSONObject errorJson = null;

                            try {
                                // The 422 body is read as UTF-8 JSON. If it is unreadable, errorJson
                                // stays null and the unknown-member text below is shown.
                                Log.d("errorbody", new String(error.networkResponse.data, "UTF-8"));
                                jsonString = new String(error.networkResponse.data, "UTF-8");
                                errorJson = new JSONObject(jsonString);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (errorJson != null) {
                                try {
                                    lastNameField.setText(errorJson.getString("last_name"));
                                    firstNameField.setText(errorJson.getString("first_name"));
                                    levelField.setText(errorJson.getString("level"));
                                    memberIdField.setText(errorJson.getString("member_id"));
                                    showDenied(getString(R.string.This_ticket_for_another));
                                    // Only event "21" makes the product field visible in
                                    // initViews, so only then is the product read from the body.
                                    if (eventId.equals("21")) {
                                        productField.setText(errorJson.getString("product"));
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {

                                showDenied(getResources().getString(R.string.this_member_does_not_have_access_to_the_current_event));
                                lastNameField.setText(getResources().getString(R.string.unknown_events));
                                firstNameField.setText(getResources().getString(R.string.unknown_events));
                                memberIdField.setText(getResources().getString(R.string.unknown_events));
                                levelField.setText(getResources().getString(R.string.unknown_events));
                                productField.setText(getResources().getString(R.string.unknown_events));
                            }
                            break;
                    }
                }

                // As in login, the connectivity check runs after the switch and apart from it.
                // Here the retry is a Snackbar action at R.id.snackbarPosition that repeats the
                // lookup for this.qrCode.
                if (!isNetworkAvailable()) {
                    progressDialog.dismiss();

                    Snackbar snackbar = Snackbar
                            .make(findViewById(R.id.snackbarPosition), R.string.internet_connection, Snackbar.LENGTH_LONG)
                            .setAction(R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    loadTicketInfo(QrScannerActivity.this, QrScannerActivity.this.qrCode);
                                }
                            });


                    snackbar.setActionTextColor(Color.RED);


                    // The message TextView is found by the design library's snackbar_text id
                    // inside the Snackbar's view, so its colour can be set apart from the
                    // action's.
                    TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.YELLOW);


                    snackbar.show();

                }

            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Records the status before the default JSON parsing; see the field for when this
                // runs.
                responseCode = response.statusCode;
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<String, String>();
                // Read when Volley sends the request, not when it is built, so each resend uses
                // whatever token AppState holds at that moment.
                headers.put("Authorization", AppState.authToken);
                return headers;
            }
        };


        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        requestQueue.add(jsObjRequest);
    }

    /**
     * Marks the check as denied. Hiding the OK button stops registration from starting; the
     * message, result text, button colour and red_fradient background are set together.
     * showGranted reverses all of this except the message text.
     */
    public void showDenied(String message) {

        okButton.setVisibility(View.INVISIBLE);
        messageText.setText(message);
        resultText.setText("DENIED");
        resultText.setTextColor(Color.parseColor("#c50014"));
        okButton.setBackgroundColor(Color.parseColor("#c50014"));
        infoLayout.setBackgroundResource(R.drawable.red_fradient);

    }

    /**
     * Posts the same event path as loadTicketInfo with a trailing /true. Success is recognised
     * only by the "Registration success" status. The caller builds the code from the shown member
     * ID and parts 1 and 2 of the scanned ticket.
     */
    public void registerEvent(final Context context, final String qrCode) {

        // With member field "100", scanned code "x_7_9" and eventId "21", the path ends in
        // en/staff/events/21/100_7_9/true.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, ApiEndpoints.baseUrl + "en" + "/staff/events/" + eventId + "/" + qrCode + "/true", null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("EventsStaff", response.toString());
                retried = false;

                try {
                    // Only the exact text "Registration success" closes the progress dialog and
                    // shows the success dialog. Any other status, or a reply without "status"
                    // (JSONException), leaves the spinner up.
                    if (response.getString("status").equals("Registration success")) {
                        progressDialog.dismiss();
                        showRegistrationSuccess();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("EventsStaffError", String.valueOf(responseCode));
                NetworkResponse response = error.networkResponse;
                progressDialog.dismiss();
                if (response != null && response.data != null) {
                    switch (error.networkResponse.statusCode) {
                        // 422 only dismisses the spinner; no message is shown for it.
                        case 422:
                            progressDialog.dismiss();
                            break;
                        case 500:
                            progressDialog.dismiss();
                            showServiceError();
                            break;
                        case 401:

                            try {
                                if (retried) break;
                                retried = true;
                                if (isTokenValid(timeToken)) {
                                    // Rebuilds the code from the current member field and
                                    // ticketParts instead of reusing the qrCode argument; the
                                    // value matches as long as neither has changed.
                                    registerEvent(QrScannerActivity.this, memberIdField.getText().toString() + "_" + ticketParts[1] + "_" + ticketParts[2]);
                                } else {
                                    login(QrScannerActivity.this);
                                    ScheduledExecutorService execService = Executors.newSingleThreadScheduledExecutor();
                                    execService.schedule(new Runnable() {
                                        @Override
                                        public void run() {
                                            registerEvent(QrScannerActivity.this, memberIdField.getText().toString() + "_" + ticketParts[1] + "_" + ticketParts[2]);
                                        }
                                    }, 5, TimeUnit.SECONDS);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }

                // Unlike the 401 resend, the offline Snackbar's retry repeats the ticket lookup
                // for this.qrCode, not the registration, so registering again goes back through
                // the OK button.
                if (!isNetworkAvailable()) {
                    progressDialog.dismiss();

                    Snackbar snackbar = Snackbar
                            .make(findViewById(R.id.snackbarPosition), R.string.internet_connection, Snackbar.LENGTH_LONG)
                            .setAction(R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    loadTicketInfo(QrScannerActivity.this, QrScannerActivity.this.qrCode);
                                }
                            });


                    snackbar.setActionTextColor(Color.RED);


                    TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.YELLOW);

                    snackbar.show();

                }

            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                responseCode = response.statusCode;
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", AppState.authToken);
                return headers;
            }
        };


        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        requestQueue.add(jsObjRequest);
    }

    /**
     * Compares timeToken with the current time at whole-second precision, because the current time
     * is formatted and parsed back with the same pattern, which drops milliseconds. Throws
     * ParseException when timeToken does not match "yyyy/MM/dd HH:mm:ss".
     */
    public boolean isTokenValid(String timeToken) throws ParseException {
        DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        Date date = new Date();
        String currentDate = format.format(date);
        Date date1 = format.parse(currentDate);
        Date date2 = format.parse(timeToken);

        // Negative when the stamp lies in the past: a stamp taken 10 minutes ago gives -600000 ms,
        // or -600 seconds.
        long difference = date2.getTime() - date1.getTime();
        Log.d("Time Seconds", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(difference)));
        Log.d("Time Minutes", String.valueOf(TimeUnit.MILLISECONDS.toMinutes(difference)));
        // Since -2400 is below -4, the result is false only when the stamp is at least 2400
        // seconds (40 minutes) old. For example, 41 minutes gives -2460 s, so the result is false
        // and callers log in again. 39 minutes gives -2340 s, so the result is true and they
        // resend directly.
        if (TimeUnit.MILLISECONDS.toSeconds(difference) <= -4 && TimeUnit.MILLISECONDS.toSeconds(difference) <= -2400) {
            Log.d("Time Token", " The end");
            return false;
        } else {
            Log.d("Time Token", "No the end");
            return true;
        }

    }

    /**
     * Fetches the staff member's events and, on success, opens NewQRActivity with them, which
     * starts the scan cycle. The header comes from AppState.authToken; every retry passes the
     * token field as sToken.
     */
    public void loadStaffEvents(final Context context, final String sToken) {

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, ApiEndpoints.baseUrl + getLanguageCode() + "/staff/events", null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("EventsStaff", response.toString());
                retried = false;
                // staffObject is set only here. The info link and the success dialog call its
                // toString(), and Back and the toolbar arrow close this screen until this
                // response has arrived.
                staffObject = response;

                // statusbutton is false on this first opening. Every later opening from this class
                // passes true, together with the status and idconf extras.
                Intent intent = new Intent(QrScannerActivity.this, NewQRActivity.class);
                intent.putExtra("ObjectStaff", staffObject.toString());
                intent.putExtra("statusbutton", false);
                startActivityForResult(intent, 1);


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error.networkResponse != null && error.networkResponse.data != null) {
                    Log.d("Response Ticket", error.networkResponse.toString() + "/" + error.getMessage());
                    switch (error.networkResponse.statusCode) {
                        // 404, 500 and 422 all show the same service-error dialog, and its OK
                        // button resends the request with the token field.
                        case 404:
                            AlertDialog.Builder builder = new AlertDialog.Builder(QrScannerActivity.this);
                            builder.setTitle(R.string.error).setMessage(R.string.error_service)
                                    .setCancelable(true)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            loadStaffEvents(QrScannerActivity.this, token);
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                            break;
                        case 500:
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(QrScannerActivity.this);
                            builder1.setTitle(R.string.error).setMessage(R.string.error_service)
                                    .setCancelable(true)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            loadStaffEvents(QrScannerActivity.this, token);
                                        }
                                    });
                            AlertDialog alert1 = builder1.create();
                            alert1.show();
                            break;
                        case 401:

                            try {
                                if (retried) break;
                                retried = true;
                                // Same 401 rule as the ticket lookup: one resend, sent directly
                                // while the stamp is fresh, otherwise after login and five
                                // seconds.
                                if (isTokenValid(timeToken)) {
                                    loadStaffEvents(QrScannerActivity.this, token);
                                } else {
                                    login(QrScannerActivity.this);
                                    ScheduledExecutorService execService = Executors.newSingleThreadScheduledExecutor();
                                    execService.schedule(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadStaffEvents(QrScannerActivity.this, token);
                                        }
                                    }, 5, TimeUnit.SECONDS);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 422:
                            AlertDialog.Builder builder2 = new AlertDialog.Builder(QrScannerActivity.this);
                            builder2.setTitle(R.string.error).setMessage(R.string.error_service)
                                    .setCancelable(true)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            loadStaffEvents(QrScannerActivity.this, token);
                                        }
                                    });
                            AlertDialog alert2 = builder2.create();
                            alert2.show();
                            break;
                    }
                }

                // The progress dialog is not touched here; onCreate creates it without showing it
                // before this request.
                if (!isNetworkAvailable()) {

                    AlertDialog.Builder builder2 = new AlertDialog.Builder(QrScannerActivity.this);
                    builder2.setTitle(R.string.error).setMessage(R.string.internet_connection)
                            .setCancelable(true)
                            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    loadStaffEvents(QrScannerActivity.this, token);
                                }
                            });
                    AlertDialog alert2 = builder2.create();
                    alert2.show();

                }

            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                responseCode = response.statusCode;
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", AppState.authToken);
                return headers;
            }
        };


        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        requestQueue.add(jsObjRequest);
    }

    /**
     * Runs on every return from NewQRActivity, after eventId is set. It rebuilds the progress
     * dialog, binds the result views and adjusts the layout for the event. A null eventId throws
     * NullPointerException at the equals checks.
     */
    public void initViews() {
        // A new dialog replaces the earlier one, and onActivityResult shows it right after this
        // method returns.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        lastNameField = findViewById(R.id.et_last_name_prof2);
        firstNameField = findViewById(R.id.et_first_name_prof2);
        // This is the view the OK button and the 401 resend read when building the registration
        // code.
        memberIdField = findViewById(R.id.et_last_name_prof3);
        levelField = findViewById(R.id.et_last_name_prof4);
        productField = findViewById(R.id.et_last_name_prof5);
        divider = findViewById(R.id.view21);
        messageText = findViewById(R.id.textView9);
        okButton = findViewById(R.id.button_OK);
        infoLink = findViewById(R.id.textView10);
        infoLayout = findViewById(R.id.relativ_info_scanner);
        resultText = findViewById(R.id.textView11);

        // Reopens NewQRActivity with the current event. staffObject.toString() needs the staff
        // events to be loaded, and they are whenever this screen has come back from NewQRActivity,
        // because only their reply first opens it.
        infoLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(QrScannerActivity.this, NewQRActivity.class);
                intent.putExtra("status", status);
                intent.putExtra("idconf", eventId);
                intent.putExtra("ObjectStaff", staffObject.toString());
                intent.putExtra("statusbutton", true);
                startActivityForResult(intent, 1);
            }
        });


        // For event "20", the OK button is anchored below view20 and the product field and its
        // divider are hidden. For "21", the button sits below the product field, which is shown.
        // Any other id leaves the layout as it was.
        if (eventId.equals("20")) {

            RelativeLayout.LayoutParams parameterOK = (RelativeLayout.LayoutParams) okButton.getLayoutParams();
            parameterOK.addRule(RelativeLayout.BELOW, R.id.view20);
            productField.setVisibility(View.INVISIBLE);
            divider.setVisibility(View.INVISIBLE);
        }

        if (eventId.equals("21")) {

            RelativeLayout.LayoutParams parameterOK = (RelativeLayout.LayoutParams) okButton.getLayoutParams();
            parameterOK.addRule(RelativeLayout.BELOW, R.id.et_last_name_prof5);
            productField.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opposite of showDenied: it shows the OK button so the ticket can be registered, sets GRANTED
     * with one colour for the text and the button, and applies the green_fradient background.
     */
    public void showGranted() {

        okButton.setVisibility(View.VISIBLE);
        resultText.setText("GRANTED");
        resultText.setTextColor(Color.parseColor("#1A8500"));
        okButton.setBackgroundColor(Color.parseColor("#1A8500"));
        infoLayout.setBackgroundResource(R.drawable.green_fradient);

    }

    /**
     * Resets the result area before a new lookup. The member fields keep their old text until the
     * reply overwrites them.
     */
    public void clearResult() {
        okButton.setVisibility(View.INVISIBLE);
        messageText.setText("");
        resultText.setText("");
        resultText.setTextColor(Color.WHITE);
        infoLayout.setBackgroundColor(Color.WHITE);
    }

    /**
     * True whenever the system reports an active network; whether it is connected is not checked.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null;
    }

    /**
     * The positive button and cancelling the dialog both reopen NewQRActivity with the same
     * extras, so the next scan starts either way.
     */
    public void showRegistrationSuccess() {

        AlertDialog.Builder builder = new AlertDialog.Builder(QrScannerActivity.this, R.style.AlertDialogThemeCustom);
        builder.setTitle(R.string.success).setMessage(firstName + " " + getString(R.string.is_registered_for_the_event)) .setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                Intent intent = new Intent(QrScannerActivity.this, NewQRActivity.class);
                intent.putExtra("status", status);
                intent.putExtra("idconf", eventId);
                intent.putExtra("ObjectStaff", staffObject.toString());
                intent.putExtra("statusbutton", true);
                startActivityForResult(intent, 1);

            }
        }).setIcon(R.drawable.ic_check)
                .setPositiveButton((CharSequence)("\u041e\u041a"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(QrScannerActivity.this, NewQRActivity.class);
                intent.putExtra("status", status);
                intent.putExtra("idconf", eventId);
                intent.putExtra("ObjectStaff", staffObject.toString());
                intent.putExtra("statusbutton", true);
                startActivityForResult(intent, 1);
            }
        });

        //Creating dialog box
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * NewQRActivity sends back the event id ("idconf"), header text ("confinfa") and scanned code
     * ("qrcode"). A null result intent, as when NewQRActivity closes without setting a result,
     * ends this screen too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){

        hideSoftKeyboard();
        if (requestCode == 1) {

            if(intent!=null){
                // eventId is replaced on every return, so the next layout, lookup and registration
                // follow the event chosen there.
                eventId = intent.getStringExtra("idconf");
                initViews();
                // initViews must come before clearResult and progressDialog.show, since both use
                // the views and the dialog it creates.
                clearResult();

                headerText.setText(intent.getStringExtra("confinfa"));
                Log.d("headerText", headerText.getText().toString());
                loaderLayout.setVisibility(View.GONE);
                progressDialog.show();
                String qrCode = intent.getStringExtra("qrcode");
                // The request is only queued here, and Volley delivers its reply on the main
                // thread after this method returns. ticketParts and this.qrCode are therefore set
                // below before any listener or retry reads them. A null "qrcode" extra throws at
                // the split.
                loadTicketInfo(this, qrCode);
                ticketParts = qrCode.split("_");
                this.qrCode = qrCode;
            }else{

                finish();
            }

        } else
            super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * Once the staff events have arrived, super is not called, so Back reopens NewQRActivity
     * instead of closing this screen. Before that there is no scanner to return to.
     */
    @Override
    public void onBackPressed() {

        if (staffObject == null) {
            super.onBackPressed();
            return;
        }
        Intent intent = new Intent(QrScannerActivity.this, NewQRActivity.class);
        intent.putExtra("status", status);
        intent.putExtra("idconf", eventId);
        intent.putExtra("ObjectStaff", staffObject.toString());
        intent.putExtra("statusbutton", true);
        startActivityForResult(intent, 1);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);

        headerText = findViewById(R.id.textView8);
        loaderLayout = findViewById(R.id.rl_loader_event);

        Toolbar myToolbar = findViewById(R.id.toolbarQr);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle("QR Scanner");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Same rule as onBackPressed: before the staff events arrive the arrow closes the screen,
        // and afterwards it reopens NewQRActivity.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (staffObject == null) {
                    finish();
                    return;
                }
                Intent intent = new Intent(QrScannerActivity.this, NewQRActivity.class);
                intent.putExtra("status", status);
                intent.putExtra("idconf", eventId);
                intent.putExtra("ObjectStaff", staffObject.toString());
                intent.putExtra("statusbutton", true);
                startActivityForResult(intent, 1);
            }
        });

        // A local lookup of the button that initViews later binds to the okButton field. The
        // listener is set only here and stays, because initViews does not replace it.
        Button okButton = findViewById(R.id.button_OK);


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.show();
                // Uses ticketParts from onActivityResult and the member ID from the lookup reply.
                // showDenied and clearResult hide this button, and showGranted shows it.
                registerEvent(QrScannerActivity.this, memberIdField.getText().toString() + "_" + ticketParts[1] + "_" + ticketParts[2]);

            }
        });

        // Created here so a dialog exists before initViews first runs; initViews replaces it on
        // each return from NewQRActivity.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);

        // Both extras come from the launching activity. timeToken must be in the stamp pattern, or
        // isTokenValid's ParseException on the first 401 stops that resend.
        token = getIntent().getStringExtra("Token");
        timeToken = getIntent().getStringExtra("TimeToken");

        // The scanning steps begin only once this reply opens NewQRActivity.
        loadStaffEvents(this, token);


    }

    /**
     * Maps the device language to the server's path segment: en and ru pass through, ja becomes
     * jp, ko becomes kr, zh becomes cn, and any other language falls back to en. A Korean device
     * therefore logs in under kr.
     */
    public String getLanguageCode() {
        String lanCode = getResources().getConfiguration().locale.getLanguage();
        if (lanCode.equals("en") || lanCode.equals("ja") || lanCode.equals("ko") || lanCode.equals("ru") || lanCode.equals("zh")) {
            if (lanCode.equals("en")) {
                lanCode = "en";
            }
            if (lanCode.equals("ja")) {
                lanCode = "jp";
            }
            if (lanCode.equals("ko")) {
                lanCode = "kr";
            }
            if (lanCode.equals("ru")) {
                lanCode = "ru";
            }
            if (lanCode.equals("zh")) {
                lanCode = "cn";
            }
        } else {
            lanCode = "en";
        }
        return lanCode;
    }

    /**
     * Plain error dialog whose OK button only closes it; used for 500 replies to the lookup and
     * the registration.
     */
    public void showServiceError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(QrScannerActivity.this);
        builder.setTitle(R.string.error).setMessage(R.string.error_service)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Uses the same pattern that isTokenValid parses, so stamps from here parse there; it is local
     * time with second precision.
     */
    public String currentTimestamp() {
        String timestamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        return timestamp;
    }

    /**
     * Asks the window to keep the soft keyboard hidden; runs at the start of each return from
     * NewQRActivity.
     */
    public void hideSoftKeyboard() {
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the shared queue's dispatchers so requests still waiting in it are not processed
        // after the screen is gone.
        if (requestQueue != null) requestQueue.stop();
    }

}
