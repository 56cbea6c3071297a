/*
 * Shows the first stored member's account details as read-only fields, with an editable phone
 * field that is masked and flagged by country. When submitted with a changed number, it POSTs the
 * phone to the member endpoint to get a hash. onCreate sets up layout effects, then runs initViews
 * to fill the fields and wire listeners, then loadAccount to build the progress dialog. The submit
 * handler shows that dialog, so loadAccount must have run before any click. requestHash and its
 * error listener share the retried flag, the lazily created requestQueue and the stored memberId
 * and password, which are used to log in again after a 401.
 */
package com.solrivex.acesse.Main;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.hbb20.CountryCodePicker;
import com.solrivex.acesse.ActivityGroupTabs.AnimatedActivity;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.ApiEndpoints;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.Util.AuthManager;
import com.solrivex.acesse.database.Account;
import com.solrivex.acesse.database.MemberDao;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NewAccounDetails extends AppCompatActivity {

    EditText notificationField;
    EditText registrationDateField;
    EditText sponsorField;
    EditText mailField;
    EditText firstNameField;
    EditText lastNameField;
    EditText emailField;
    EditText locationField;
    EditText phoneField;
    Spinner locationSpinner;
    Button submitButton;
    MemberDao memberDao;
    ProgressDialog progressDialog;
    Account account;
    ScrollView profileScroller;
    ImageView ovalImage;
    RelativeLayout ovalLayout;
    JSONObject responseJson;
    String tempFirst = "";
    String tempSecond = "";
    /**
     * Filled from the reply's data.hash on success and cleared on every submit.
     */
    String hash = "";
    String pendingHash = "";
    String pendingKey;
    String pendingCode;
    /**
     * Becomes true only after a reply's data.hash has been read, and goes back to false on each
     * submit.
     */
    Boolean hashReady = false;
    public String savedToken = "";
    public String sessionToken = "";
    /**
     * Set to "phone" once a phone request has been queued, and reset to empty on each submit.
     */
    String pendingAction;
    /**
     * Used by the 401 path to check the current token and to log in again.
     */
    AuthManager session = new AuthManager();
    ArrayList<Account> accountsCache;
    ArrayList<Account> accounts;
    String memberId;
    String password;
    AnimatedActivity parentTabs;
    /**
     * Created on the first requestHash call with whatever context that call received, then reused.
     */
    RequestQueue requestQueue;
    boolean retried; // one automatic retry after a 401, until a reply succeeds
    RelativeLayout mainLayout;
    /**
     * Runs after initViews. Requires at least one stored member, since it reads index 0, and keeps
     * that member's id and password for the re-login in requestHash.
     */
    public void loadAccount() {

        accountsCache = new MemberDao(this).getAllMembers();

        memberId = accountsCache.get(0).getMemberId();
        password = accountsCache.get(0).getPassword();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // An indeterminate spinner that a touch outside cannot dismiss, so only the request
        // callbacks close it.
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Queues one POST whose JSON body holds the cleaned phone number. A success stores the hash
     * and clears retried. An error dismisses the dialog, or on a first 401 retries through this
     * same method. After any error it also checks connectivity and offers a Retry snackbar that
     * calls this method again.
     */
    public void requestHash(Context context) {

        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, ApiEndpoints.memberUrl(getLanguageCode()), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("EventsStaff", response.toString());
                progressDialog.dismiss();
                retried = false;
                try {
                    // A reply without data or hash throws JSONException here, so hashReady stays
                    // false and hash keeps its cleared value.
                    hash = response.getJSONObject("data").getString("hash");
                    hashReady=true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    Log.d("Response Ticket", error.networkResponse.toString() + "/" + error.getMessage());


                    // Every code but a first 401, which is retried once, dismisses the dialog.
                    switch (error.networkResponse.statusCode){
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            progressDialog.dismiss();
                            break;
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            if (retried) {
                                progressDialog.dismiss();
                                break;
                            }
                            // Set before retrying so that a second 401 in a row takes the branch
                            // above and stops.
                            retried = true;
                            try {
                                // A token that still counts as valid retries at once. Otherwise
                                // the retry waits a fixed 5 s after starting the login and does
                                // not check whether the login finished.
                                if (session.isTokenValid(sessionToken)) {
                                    requestHash(NewAccounDetails.this);

                                } else {
                                    // log in again, then retry once the new token is expected to be stored
                                    session.login(NewAccounDetails.this, memberId, password, memberDao);
                                    // Each login-retry makes its own single-thread scheduler for
                                    // the delayed call.
                                    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                                    scheduler.schedule(new Runnable() {
                                        @Override
                                        public void run() {
                                            requestHash(NewAccounDetails.this);
                                        }
                                    }, 5, TimeUnit.SECONDS);
                                }
                            } catch (ParseException e1) {
                                e1.printStackTrace();
                            }
                            break;
                        case 422:
                            progressDialog.dismiss();
                            break;
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            progressDialog.dismiss();
                            break;
                        default:
                            progressDialog.dismiss();
                    }

                } else {
                    // no reply, e.g. a timeout
                    progressDialog.dismiss();
                }
                // This runs after every error, whatever the status. Offline, it shows a long
                // snackbar whose Retry action sends the request again without reshowing the
                // dialog.
                AuthManager auth = new AuthManager();
                if (!auth.isNetworkAvailable(NewAccounDetails.this)) {
                    progressDialog.dismiss();
                    final Snackbar snackbar = Snackbar.make(
                            findViewById(R.id.snackbarPosition), R.string.internet_connection, Snackbar.LENGTH_LONG)
                            .setAction(R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    requestHash(NewAccounDetails.this);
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
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", AppState.authToken);
                return headers;
            }

            @Override
            public byte[] getBody() {
                // Strips spaces, hyphens and parentheses but keeps the plus sign, so "+1 (555)
                // 123-4567" is sent as "+15551234567".
                Map<String, String> params = new HashMap<>();
                params.put("phone", phoneField.getText().toString().replaceAll(" ", "").replaceAll("-", "").replace("(", "").replace(")",""));
                return new JSONObject(params).toString().getBytes();
            }
        };
        // One request queue for the screen, stopped in onDestroy.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        // A 5000 ms timeout with one retry and a backoff of 1.0, so a slow server gets a second
        // attempt with a 10000 ms timeout before the error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        requestQueue.add(request);
    }

    /**
     * Maps the device language to the server's code: ja becomes jp, ko becomes kr and zh becomes
     * cn. en and ru pass through, and any other language, such as de, falls back to en.
     */
    public String getLanguageCode() {
        String languageCode = getResources().getConfiguration().locale.getLanguage();

        if (languageCode.equals("en") || languageCode.equals("ja") || languageCode.equals("ko") || languageCode.equals("ru")
                || languageCode.equals("zh"))
        {
            if(languageCode.equals("en")) {
                languageCode = "en";
            }
            if(languageCode.equals("ja")) {
                languageCode = "jp";
            }
            if(languageCode.equals("ko")) {
                languageCode = "kr";
            }
            if (languageCode.equals("ru")) {
                languageCode = "ru";
            }
            if(languageCode.equals("zh")) {
                languageCode = "cn";
            }
        }
        else {
            languageCode = "en";
        }
        return languageCode;
    }

    /**
     * Requires at least one stored member, as it reads index 0. Binds the views and marks every
     * field except phone as read-only. Fills the fields from the account, then attaches the phone
     * mask, the empty-field guard, the country-detection watcher and the country listeners.
     */
    public void initViews() throws NumberParseException {

        memberDao = new MemberDao(this);
        accountsCache = memberDao.getAllMembers();
        account = accountsCache.get(0);
        Log.d("lang", accountsCache.get(0).getLanguageId());
        notificationField = findViewById(R.id.et_notification);
        registrationDateField = findViewById(R.id.et_registration_date);
        sponsorField = findViewById(R.id.et_sponsore_id);
        mailField = findViewById(R.id.et_acesse_mail_ac);
        firstNameField = findViewById(R.id.et_first_name_prof);
        lastNameField = findViewById(R.id.et_last_name_prof);
        emailField = findViewById(R.id.et_email_prof);
        locationField = findViewById(R.id.et_location_prof);
        phoneField = findViewById(R.id.et_phone_prof);
        PhoneNumberUtil.createInstance(this);

        locationSpinner = findViewById(R.id.sp_location2);
        submitButton = findViewById(R.id.button2);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {

                // Clears every per-request value so the next hash can only come from a new reply.
                pendingAction = "";
                tempFirst = "";
                tempSecond = "";

                responseJson= null;

                pendingAction = "";
                tempFirst = "";
                tempSecond = "";
                hash = "";
                pendingHash = "";
                pendingKey ="";
                pendingCode = "";
                hashReady = false;
                Log.d("lang", accountsCache.get(0).getLanguageId());

                // The request is sent only when the field's digits differ from the stored phone.
                // pendingAction is set after queueing, but Volley delivers callbacks on the main
                // thread, so no response can arrive before it is set.
                if (!phoneField.getText().toString().replaceAll("\\D", "").equals(account.getCellPhone())) {
                    progressDialog.show();
                    requestHash(getParent());
                    pendingAction = "phone";
                }
            }
        });

        CountryCodePicker countryPicker = findViewById(R.id.ccp);

        countryPicker.setAutoDetectedCountry(true);
        countryPicker.setDetectCountryWithAreaCode(true);

        // TYPE_NULL gives these fields no soft keyboard, so the user cannot type into them.
        notificationField.setRawInputType(InputType.TYPE_NULL);
        registrationDateField.setRawInputType(InputType.TYPE_NULL);
        sponsorField.setRawInputType(InputType.TYPE_NULL);
        mailField.setRawInputType(InputType.TYPE_NULL);
        firstNameField.setRawInputType(InputType.TYPE_NULL);
        lastNameField.setRawInputType(InputType.TYPE_NULL);
        emailField.setRawInputType(InputType.TYPE_NULL);
        locationField.setRawInputType(InputType.TYPE_NULL);

        notificationField.setText(account.getMemberId());
        registrationDateField.setText(account.getRegDate());
        sponsorField.setText(account.getReferrerId());
        mailField.setText(account.getEmail());
        firstNameField.setText(account.getFirstName());
        lastNameField.setText(account.getLastName());
        emailField.setText(account.getEmail());
        locationField.setText(account.getCountryId());
        phoneField.setText(account.getCellPhone());

        // A stored phone of "null" or "0" means no number, so the field is emptied. The watchers
        // are not attached yet, so the "+" guard does not fire here.
        if (!account.getCellPhone().equals("null")  && !account.getCellPhone().equals("0")) {


            phoneField.setText(account.getCellPhone());

            try{
                // Lets the picker detect the country from the stored number, so it can be
                // formatted for that region and shown with that country's flag.
                countryPicker.setFullNumber(account.getCellPhone());
                String formattedNumber = PhoneNumberUtils.formatNumber(account.getCellPhone(), countryPicker.getSelectedCountryNameCode());
                phoneField.setText("+" + formattedNumber);
                phoneField.setCompoundDrawablesWithIntrinsicBounds(countryPicker.getImageViewFlag().getDrawable(), null, null, null);
            } catch (NullPointerException e) {
                System.out.print(e.getMessage());
            }

        } else {
            phoneField.setText("");
        }

        // Replaces the country id written a few lines above with the picker's detected country
        // name.
        locationField.setText(countryPicker.getSelectedCountryName());

        com.mihaelisaev.metw.MaskedEditTextWatcher textWatcher = new com.mihaelisaev.metw.MaskedEditTextWatcher(phoneField, new com.mihaelisaev.metw.MaskedEditTextWatcherDelegate() {

            @Override
            public String maskForCountryCode(String s) {
                String modifiedNumber = "";
                PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.createInstance(NewAccounDetails.this);

                try {
                    Double.parseDouble(s);
                    int enteredCode = Integer.parseInt(s);
                    String regionCode = phoneNumberUtil.getRegionCodeForCountryCode(enteredCode);
                    Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.getExampleNumber(regionCode);

                    if (phoneNumber == null) {
                        return null;

                    } else {

                        Log.d("regionCode", regionCode);
                        int countryCode = phoneNumberUtil.getCountryCodeForRegion(regionCode);
                        Log.d("countryCodeForRegion", String.valueOf(countryCode));

                        if (!countryPicker.getSelectedCountryName().equals(regionCode)) {
                            countryPicker.setCountryForNameCode(regionCode);
                        }

                        String blankFmt = phoneNumberUtil.format(phoneNumber,  PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

                        blankFmt = blankFmt.replace("8 ", "");
                        String defaultFormat = "+" + countryCode;
                        // Drops the "+code" text in case the formatted sample contains it, since
                        // the code is added back in front below.
                        blankFmt = blankFmt.replace(defaultFormat, "");

                        // every digit of the sample number becomes a mask placeholder
                        modifiedNumber = blankFmt.replaceAll("\\d", "#");
                        modifiedNumber = defaultFormat + " " + modifiedNumber;

                    }

                } catch (NumberFormatException nfe) {
                    return null;
                }
                return modifiedNumber;
            }
        });

        // The mask watcher runs before the watcher below because it is added first.
        phoneField.addTextChangedListener(textWatcher);

        phoneField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                // Keeps the field from ever staying empty: a cleared field gets "+" back, and the
                // cursor moves after it so typing continues from there.
                if (s.length() == 0) {
                    phoneField.setText("+");
                    phoneField.setSelection(phoneField.getText().length());
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Only text with at least one digit goes to the picker. Partial numbers that make
                // it throw are logged and ignored, keeping the previous flag.
                if (phoneField.getText().toString().matches(".*\\d.*")) {
                    try {
                        countryPicker.setFullNumber(phoneField.getText().toString());
                        phoneField.setCompoundDrawablesWithIntrinsicBounds(countryPicker.getImageViewFlag().getDrawable(), null, null, null);
                    }
                    catch (StringIndexOutOfBoundsException  | NullPointerException e) {
                        Log.d("Country code", e.getMessage());
                    }
                }
            }
        });

        countryPicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onCountrySelected() {
                // Keeps the location field in step with the picker, using the English country
                // name.
                locationField.setText(countryPicker.getSelectedCountryEnglishName());
            }
        });



        locationSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Opens the picker's dialog on finger-up and returns false. Every other event
                // returns true, so the spinner's own handler never receives the press.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    countryPicker.launchCountrySelectionDialog();
                } else {
                    return true;
                }
                return false;
            }
        });

        phoneField.requestFocus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_accoun_details);
        profileScroller = findViewById(R.id.profilescroller);
        ovalImage = findViewById(R.id.oval);
        ovalLayout = findViewById(R.id.rl_oval);
        // Keeps the token current when the screen opens, separate from the sessionToken checked on
        // a 401.
        savedToken = AppState.authToken;

        memberDao = new MemberDao(this);
        accounts = memberDao.getAllMembers();
        memberId = accounts.get(0).getMemberId();
        password = accounts.get(0).getPassword();

        // Assumes this screen runs inside an AnimatedActivity. The toolbar's back arrow pops this
        // screen from that parent's stack rather than finishing it.
        parentTabs = ((AnimatedActivity) getParent());
        Toolbar toolbar = findViewById(R.id.toolbar5);

        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentTabs.popActivity();
            }
        });

        profileScroller.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                // Moves the oval up by exactly the scroll distance so it scrolls with the content.
                ovalImage.setTranslationY(-profileScroller.getScrollY());

                Log.d("dx dy", profileScroller.getScrollX() + " " + profileScroller.getScrollY()  + " " + profileScroller.getScrollY());

                // Away from the top, the grey oval background moves from the scroller to the oval
                // image and its layout is shown. Back at the top, this is reversed and the layout
                // is hidden.
                if (profileScroller.getScrollY() != 0) {
                    ovalLayout.setVisibility(View.VISIBLE);
                    ovalImage.setBackground(getResources().getDrawable(R.drawable.oval_grey));
                    if (profileScroller.getBackground() != null) {
                        profileScroller.setBackground(null);
                    }
                }  else {
                    profileScroller.setBackground(getResources().getDrawable(R.drawable.oval_grey));
                    ovalLayout.setVisibility(View.GONE);
                }
            }
        });

        mainLayout = findViewById(R.id.main);

        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mainLayout.getWindowVisibleDisplayFrame(r);
                int screenHeight = mainLayout.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                // A gap over 15% of the root height counts as a keyboard. With a root of 2000 px
                // and r.bottom at 1200, the gap is 800 > 300, so the form scrolls to its bottom to
                // keep the phone field visible.
                if (keypadHeight > screenHeight * 0.15) {
                    // keyboard is opened
                    profileScroller.fullScroll(View.FOCUS_DOWN);
                }
            }
        });

        setTitle(getResources().getString(R.string.account_details__navigation));

       try {
            // initViews must come before loadAccount, and both must finish before the submit
            // button can be clicked.
            initViews();
        } catch (NumberParseException e) {
            System.out.print("");
            e.printStackTrace();
        }

       loadAccount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so requests still waiting are not sent after the screen is
        // gone.
        if (requestQueue != null) requestQueue.stop();
    }

}
