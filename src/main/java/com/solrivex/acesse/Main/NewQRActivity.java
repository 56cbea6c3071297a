/*
 * Runs a staff QR check-in screen that hands a scanned or typed code back to the screen that
 * opened it. onCreate reads an event id, a staff JSON holding an "events" array and a scan flag
 * from the intent. selectEvent then picks the event, refreshButtons highlights the matching tab,
 * and fetchStaffStats posts for the per-device and total counts shown in the stats text. The
 * camera starts at once if permission is already held, otherwise after onRequestPermissionsResult
 * grants request code 0. A decoded code is returned only when isValidCode accepts it and scanning
 * is switched on; the result carries the code, the scan flag, the event title and the event id, so
 * the caller can reopen the screen in the same state.
 */
package com.solrivex.acesse.Main;

import static android.Manifest.permission.CAMERA;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.ApiEndpoints;
import com.solrivex.acesse.database.Account;
import com.solrivex.acesse.database.MemberDao;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NewQRActivity extends AppCompatActivity implements android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback,QRCodeReaderView.OnQRCodeReadListener{
    TextView statsText;
    Button startStopButton;
    Button lidButton;
    Button consultButton;
    /**
     * Last decoded text, stored even while scanning is off so that pressing START can submit it;
     * it is cleared only when a code is handed back.
     */
    String lastBarcode;
    RequestQueue requestQueue;
    MemberDao database;
    ArrayList<Account> accounts;
    /**
     * Event id as a string; it defaults to "0" when the intent has no "idconf", and the two tab
     * buttons switch it between "20" and "21".
     */
    String eventId;
    JSONObject staffJson;
    String eventTitle;
    QRCodeReaderView qrReaderView;
    /**
     * Mirrors the START/STOP button, but the click handler decides by the button's text, so the
     * text and this flag must always be changed together.
     */
    boolean scanEnabled;
    LinearLayout staffButtonLayout;
    /**
     * Sets eventId and eventTitle from the staff JSON, then always calls refreshButtons, which
     * also starts a stats request, even when reading the JSON fails.
     */
    private void selectEvent(JSONObject staffJson, String id){
        try {
            // Nothing is changed when the array has more than two events; eventId then keeps the
            // passed value and eventTitle keeps its old value.
            if(staffJson.getJSONArray("events").length()<=2){
                // With events [{"event_id":"20","title":A},{"event_id":"21","title":B}] and id
                // "0", this picks "20" and A; the matching loop below still runs for "0" and would
                // replace them only if an event's id were "0".
                if(id.equals("0")){
                    eventId = staffJson.getJSONArray("events").getJSONObject(0).getString("event_id");
                    eventTitle = staffJson.getJSONArray("events").getJSONObject(0).getString("title");
                }
                // Id "1" also takes the first event; it is the only case that skips the matching
                // loop.
                if(id.equals("1")){
                    eventId = staffJson.getJSONArray("events").getJSONObject(0).getString("event_id");
                    eventTitle = staffJson.getJSONArray("events").getJSONObject(0).getString("title");
                }
                else {
                    // With the sample array above and id "21", the loop matches index 1 and sets
                    // eventId "21" and eventTitle B; an id that matches nothing leaves both fields
                    // as they were.
                    for (int i = 0; i < staffJson.getJSONArray("events").length(); i++) {
                        if (staffJson.getJSONArray("events").getJSONObject(i).getString("event_id").equals(id)) {
                            eventId = staffJson.getJSONArray("events").getJSONObject(i).getString("event_id");
                            eventTitle = staffJson.getJSONArray("events").getJSONObject(i).getString("title");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        refreshButtons();
    }
    private void requestCameraPermission() {
        // The rationale check's return value is not used; the request uses code 0, the only code
        // that onRequestPermissionsResult handles itself.
        android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, CAMERA);
        android.support.v4.app.ActivityCompat.requestPermissions(this, new String[] { CAMERA}, 0);
    }
    /**
     * Lets staff type a code by hand; unlike a scan, a typed code is returned without the
     * isValidCode check and whether or not scanning is on.
     */
    private void showCheckMemberDialog(){
        View view = LayoutInflater.from(this).inflate(R.layout.edit_check_member,null);
        final MaterialEditText message = view.findViewById(R.id.et_edit_message);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setView(view);
        builder.create();
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetSoftInputMode();
                // An empty entry only hides the keyboard, and the screen stays open for another
                // try.
                if(message.getText().length()!=0){
                    Intent intent = new Intent();
                    intent.putExtra("qrcode",message.getText().toString());
                    intent.putExtra("statusbutton",scanEnabled);
                    intent.putExtra("confinfa",eventTitle);
                    intent.putExtra("idconf",eventId);
                    // Result code 0 is the same value as RESULT_CANCELED, so the caller has to
                    // read the extras rather than test for RESULT_OK.
                    setResult(0,intent);
                    finish();
                }
                else{
                    resetSoftInputMode();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cansel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetSoftInputMode();
            }
        });
        builder.show();
        // Runs after show() so the dialog's field exists on screen when it takes focus and the
        // keyboard is forced up.
        focusAndShowKeyboard(message);
    }
    public void focusAndShowKeyboard(EditText et) {
        et.requestFocus();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED toggles the keyboard on even without a user tap; resetSoftInputMode hides it
        // again when either dialog button is pressed.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // Called by the reader for each decode, and by the START handler with null points to
        // replay lastBarcode.
        if(text!=null){
            lastBarcode = text;
            Log.d("Barcode",text);
            Log.d("Check", String.valueOf(isValidCode(text)));
            // The same code is decoded again on every frame while it stays in view, so it is sent
            // back as soon as both checks pass, after a 500 ms vibration.
            if(isValidCode(text)&&scanEnabled) {
                Log.d("Barcode",text);
                Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(500);
                final Intent intent = new Intent();
                intent.putExtra("qrcode", text);
                intent.putExtra("statusbutton", scanEnabled);
                intent.putExtra("confinfa", eventTitle);
                intent.putExtra("idconf", eventId);
                setResult(0, intent);
                // Cleared before finish so a later START press cannot resubmit a code that was
                // already returned.
                lastBarcode=null;
                finish();
            }
        }
    }
    /**
     * Accepts any text that split("_") turns into exactly three parts; "a_b_c" and "_a_b" pass,
     * while "a_b" and "a_b_" fail because split drops trailing empty strings.
     */
    public boolean isValidCode(String code){

        String [] splitCode= code.split("_");
        if(splitCode.length==3){
            return true;
        }
        else{
            return false;
        }
    }
    public void fetchStaffStats(){
        database = new MemberDao(this);
        accounts = database.getAllMembers();
        // Uses the first stored account only; an empty member table makes get(0) throw.
        Account account = accounts.get(0);
        // The language segment is fixed to "en". Example: baseUrl + "en/staff/stats/events/20/" +
        // account member id.
        JsonObjectRequest request =  new JsonObjectRequest(Request.Method.POST, ApiEndpoints.baseUrl+"en"+"/staff/stats/events/"+eventId+"/"+account.getMemberId(), null, new Response.Listener<JSONObject>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(JSONObject response) {
                Log.d("CheckStatus",response.toString());
                try {
                    // The reply is expected to hold a "static" object with "me" and "all" values;
                    // a missing key is only logged and leaves the old text.
                    statsText.setText("THIS DEVICE: "+response.getJSONObject("static").getString("me")+"\n"+"ALL: "+response.getJSONObject("static").getString("all"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        },new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError e) {
                Log.d("CheckStatus","oops");
                // Only HTTP 404, 500, 401 and 422 get a retry dialog, all with the same service
                // error text; other statuses show nothing unless the device is also offline.
                if(e.networkResponse != null && e.networkResponse.data!= null){
                    Log.d("Response Ticket",e.networkResponse.toString()+"/"+e.getMessage());
                    android.support.v7.app.AlertDialog.Builder builder;
                    switch (e.networkResponse.statusCode){
                        case 404:
                            builder = new android.support.v7.app.AlertDialog.Builder(NewQRActivity.this);
                            builder.setTitle(R.string.error).setMessage(R.string.error_service).setCancelable(true).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    fetchStaffStats();
                                }
                            });
                            builder.create().show();
                            break;
                        case 500:
                            builder = new android.support.v7.app.AlertDialog.Builder(NewQRActivity.this);
                            builder.setTitle(R.string.error).setMessage(R.string.error_service).setCancelable(true).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    fetchStaffStats();
                                }
                            });
                            builder.create().show();
                            break;
                        case 401:
                            builder = new android.support.v7.app.AlertDialog.Builder(NewQRActivity.this);
                            builder.setTitle(R.string.error).setMessage(R.string.error_service).setCancelable(true).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    fetchStaffStats();
                                }
                            });
                            builder.create().show();
                            break;
                        case 422:
                            builder = new android.support.v7.app.AlertDialog.Builder(NewQRActivity.this);
                            builder.setTitle(R.string.error).setMessage(R.string.error_service).setCancelable(true).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    fetchStaffStats();
                                }
                            });
                            builder.create().show();
                            break;
                    }
                }
                // Checked separately from the status switch, so an offline device can get this
                // dialog on top of a status dialog; each Retry sends a fresh request.
                if(!isNetworkAvailable()){
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(NewQRActivity.this);
                    builder.setTitle(R.string.error).setMessage(R.string.internet_connection).setCancelable(true).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fetchStaffStats();
                        }
                    });
                    builder.create().show();
                }
            }
        });
        // The queue is created once and reused by retries and later refreshes; onDestroy stops it.
        if (requestQueue == null) requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(NewQRActivity.this);
        // 500 ms timeout, one retry, and a backoff multiplier of 1 so the retry waits the same 500
        // ms.
        request.setRetryPolicy(new DefaultRetryPolicy(500, 1, 1f));
        requestQueue.add(request);
    }
    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Reports a network whenever one is active, without checking whether it is actually
        // connected.
        return activeNetworkInfo != null;
    }
    public void refreshButtons(){
        // Ids "0" and "21" highlight the lid button in green; any other id, such as "20",
        // highlights the consult button.
        if(eventId.equals("0")||eventId.equals("21")){
            consultButton.setBackground(getResources().getDrawable(R.drawable.white_border));
            consultButton.setTextColor(Color.WHITE);
            lidButton.setBackgroundColor(Color.GREEN);
            lidButton.setTextColor(Color.BLACK);
        }
        else{
            lidButton.setBackground(getResources().getDrawable(R.drawable.white_border));
            lidButton.setTextColor(Color.WHITE);
            consultButton.setBackgroundColor(Color.GREEN);
            consultButton.setTextColor(Color.BLACK);
        }
        Log.d("tabLinear","good");
        Log.d("tabLinear","bad");
        // Every button refresh, and so every event switch, sends a new stats request.
        fetchStaffStats();
    }
    public void resetSoftInputMode() {
        // ALWAYS_HIDDEN keeps the keyboard closed after the manual-entry dialog goes away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_new_qr);
        Toolbar toolbar = findViewById(R.id.toolbarQr2);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("QR Scanner");
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        qrReaderView = findViewById(R.id.preview);
        statsText = findViewById(R.id.textView12);
        startStopButton = findViewById(R.id.button3);
        staffButtonLayout = findViewById(R.id.linearbuttonstaff);
        lidButton = findViewById(R.id.lid);
        consultButton = findViewById(R.id.conslt);
        // "0" stands in for a missing extra so the equals checks in refreshButtons and the tab
        // listeners never see null.
        eventId = getIntent().getStringExtra("idconf")!=null ? getIntent().getStringExtra("idconf"):"0";
        try {
            // A parse error leaves staffJson null and skips selectEvent, so neither the buttons
            // nor the stats are loaded.
            staffJson = new JSONObject(getIntent().getStringExtra("ObjectStaff"));
            selectEvent(staffJson,eventId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The same reader setup is repeated in onRequestPermissionsResult for the case where
        // permission arrives later.
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, CAMERA)== PackageManager.PERMISSION_GRANTED) {
            // Use custom settings
            qrReaderView.setAutofocusInterval(2000L);
            qrReaderView.setOnQRCodeReadListener(this);
            qrReaderView.setBackCamera();
            qrReaderView.startCamera();
        } else {
            requestCameraPermission();
        }
        // The flag comes from the caller, which receives it back as "statusbutton", so the
        // START/STOP state survives between openings of this screen.
        scanEnabled = getIntent().getBooleanExtra("statusbutton",false);
        Log.d("StatusScan", String.valueOf(scanEnabled));
        if(scanEnabled){
            startStopButton.setBackground(getResources().getDrawable(R.drawable.white_border));
            startStopButton.setText("STOP");
            startStopButton.setTextColor(Color.WHITE);
        }
        else{
            startStopButton.setBackgroundColor(Color.WHITE);
            startStopButton.setText("START");
            startStopButton.setTextColor(Color.BLACK);
        }
        startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares the visible text with "START", so the labels set in the two branches
                // here and in onCreate must keep exactly these strings.
                if(startStopButton.getText().equals("START")){
                    startStopButton.setBackground(getResources().getDrawable(R.drawable.white_border));
                    startStopButton.setText("STOP");
                    startStopButton.setTextColor(Color.WHITE);
                    scanEnabled=true;
                    // A code read while scanning was off is submitted right away when scanning is
                    // turned on, provided it passes isValidCode.
                    if(lastBarcode!=null){
                        NewQRActivity.this.onQRCodeRead(lastBarcode,null);
                    }
                }
                else{
                    startStopButton.setBackgroundColor(Color.WHITE);
                    startStopButton.setText("START");
                    startStopButton.setTextColor(Color.BLACK);
                    scanEnabled=false;
                }
            }
        });
        consultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only from "0" or "21" does consult switch to event "20"; pressing it while
                // already on "20" does nothing.
                if (eventId.equals("0") || eventId.equals("21")) {
                    eventId = "20";
                    selectEvent(staffJson, eventId);
                }
            }
        });
        lidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only from "0" or "20" does lid switch to event "21"; pressing it while already
                // on "21" does nothing.
                if (eventId.equals("0") || eventId.equals("20")) {
                        eventId = "21";
                        selectEvent(staffJson, eventId);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers when the screen is destroyed; no queue exists if no stats
        // request was ever made.
        if (requestQueue != null) requestQueue.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity_check_member, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.check_number_member:
                showCheckMemberDialog();
                break;
        }
        // The parent call still runs after opening the dialog, so the item is also passed on to
        // the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Starts the reader only when exactly one result came back and it is a grant;
                    // a denial leaves the camera off with no further prompt.
                    qrReaderView.setAutofocusInterval(2000L);
                    qrReaderView.setOnQRCodeReadListener(this);
                    qrReaderView.setBackCamera();
                    qrReaderView.startCamera();
                }
                return;
            }

            default:{
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

        }
    }

}
