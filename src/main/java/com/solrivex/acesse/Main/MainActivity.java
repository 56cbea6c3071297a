/*
 * Runs the app's login screen and a three-step sign-up flow inside one activity, switching between
 * sibling layouts by changing their visibility. Login posts the member id and password, saves the
 * returned bearer token in AppState, fetches the member record, asks the staff-check endpoint for
 * a registrator flag, and then hands all of it to PinCodeActivity. Sign-up checks steps 1 and 2
 * locally and posts the form to the step-1 endpoint, which returns a hash. Step 3 sends the same
 * form again with that hash and the typed code. On success it fills the login fields and runs the
 * normal login chain. All requests share one lazily created Volley queue and one progress dialog,
 * which most response paths dismiss.
 */
package com.solrivex.acesse.Main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;
import com.hbb20.CountryCodePicker;
import com.mihaelisaev.metw.MaskedEditTextWatcher;
import com.mihaelisaev.metw.MaskedEditTextWatcherDelegate;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.ApiEndpoints;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.Util.PermissionBaseActivity;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick handles every view registered with this activity as its click listener. It
 * dispatches on the view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private HttpResponse lastResponse = null;
    /**
     * Only one of the login, sign-up 1, sign-up 2 and sign-up 3 layouts is meant to be visible at
     * a time, and onClick and the network callbacks swap them. mainLayout is the root that
     * onCreate observes for layout passes.
     */
    private RelativeLayout logInLayout, signUp1Layout, signUp2Layout, signUp3Layout, mainLayout;
    private TextView forgetPasswordView, forgetPasswordNoticeView, forgetPasswordLinkView, acesseMailLabel, myEmailToggleView,
            backView, referrerNameView, previousStep2View, resendCodeView, policiesView,
            policiesErrorView, previousStep3View;
    private ScrollView logInScroll;
    private MaterialEditText memberIdInput, passwordInput, referrerIdInput, firstNameInput, lastNameInput, emailInput,
            signUpPasswordInput, dateOfBirthInput, languageInput, localInput, phoneInput, verificationInput, verificationAnimInput;
    private Button nextStep1Button, logInButton, nextStep2Button, uploadButton;
    private RadioButton maleRadio, femaleRadio;
    private CheckBox readCheckBox;
    private Spinner dateOfBirthSpinner, languageSpinner, locationSpinner;
    private ProgressDialog progressDialog;
    /**
     * bearerToken holds "Bearer " plus the login token and is passed to PinCodeActivity.
     * pendingText starts empty and this class does not reassign it, so the animation loop runs
     * only while animating is true.
     */
    private String bearerToken = "", referrerUrlPrefix, pendingText = "",
            signUpStep1Url = ApiEndpoints.baseUrl + "signup/step1",
            signUpStep2Url = ApiEndpoints.baseUrl + "signup/step2";
    private RequestQueue requestQueue;
    /**
     * A 60-second countdown started when step 3 opens or a resend begins. Going back from step 3
     * cancels it.
     */
    private CountDownTimer resendTimer;
    /**
     * Set from data.hash in the step-1 response and sent back in the step-2 body. If a response
     * lacks it, the previous value stays.
     */
    private String signupHash;
    private PermissionBaseActivity permissionHelper;
    // animation attributes
    private Handler animationHandler;
    private Thread animationThread;
    private Runnable animationRunnable;
    /**
     * Written on the main thread by startTextAnimation and stopTextAnimation, and read by the
     * background animation thread as its loop condition.
     */
    private boolean animating;
    /**
     * Records the HTTP status of a login response that reaches parseNetworkResponse.
     */
    private int statusCode;


    /**
     * Binds every view and wires its listeners, seeds the language, location and phone fields, and
     * sets up the progress dialog. It must run after setContentView, because each findViewById
     * here depends on the inflated layout.
     */
    @SuppressLint({"NewApi", "SetTextI18n"})
    private void initViews() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");

        // An indeterminate spinner that ignores outside touches. Callers show it before a network
        // call, and the response or error callbacks dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        logInLayout = findViewById(R.id.rvl_log_in);
        logInScroll = findViewById(R.id.scroll_login);
        signUp1Layout = findViewById(R.id.rvl_sign_up1);
        signUp2Layout = findViewById(R.id.rvl_sign_up2);
        signUp3Layout = findViewById(R.id.rvl_sign_up3);
        forgetPasswordView = findViewById(R.id.tv_forget_password);
        forgetPasswordNoticeView = findViewById(R.id.tv_forget_password2);
        logInButton = findViewById(R.id.btn_log_in);
        memberIdInput = findViewById(R.id.et_member_id);
        passwordInput = findViewById(R.id.et_password);
        // Uses the same id as forgetPasswordNoticeView, so both fields refer to one widget. Its
        // click handling and the keyboard-driven visibility changes in onCreate act on the same
        // view.
        forgetPasswordLinkView = findViewById(R.id.tv_forget_password2);
        referrerIdInput = findViewById(R.id.et_referrer_id);
        firstNameInput = findViewById(R.id.et_first_name);
        lastNameInput = findViewById(R.id.et_last_name);
        signUpPasswordInput = findViewById(R.id.et_member_pass_reg);
        emailInput = findViewById(R.id.et_member_id5);
        acesseMailLabel = findViewById(R.id.tv_mail_acese);
        myEmailToggleView = findViewById(R.id.tv_email_my);
        // The step-1 "next" button; onClick matches it through the R.id.button case.
        nextStep1Button = findViewById(R.id.button);
        backView = findViewById(R.id.tv_back);
        referrerNameView = findViewById(R.id.tv_name_reffer);
        dateOfBirthInput = findViewById(R.id.et_date_of_birth);
        languageInput = findViewById(R.id.et_language);
        localInput = findViewById(R.id.et_local);
        phoneInput = findViewById(R.id.et_phone);
        previousStep2View = findViewById(R.id.tv_previous_step2);
        nextStep2Button = findViewById(R.id.btn_next_step2);
        maleRadio = findViewById(R.id.rb_Male);
        femaleRadio = findViewById(R.id.rb_Female);
        dateOfBirthSpinner = findViewById(R.id.sp_date_of_birth);
        languageSpinner = findViewById(R.id.sp_language);
        locationSpinner = findViewById(R.id.sp_location);
        final CountryCodePicker countryPicker = findViewById(R.id.ccp);
        verificationInput = findViewById(R.id.et_verification);
        resendCodeView = findViewById(R.id.tv_resend_code);
        policiesView = findViewById(R.id.tv_policies);
        readCheckBox = findViewById(R.id.cb_i_have_read);
        previousStep3View = findViewById(R.id.tv_previous_step3);
        uploadButton = findViewById(R.id.btn_img_upload);
        policiesErrorView = findViewById(R.id.tv_policies_error);
        verificationAnimInput = findViewById(R.id.et_verification_anim);
        // Fires a referrer lookup on each edit once the id has at least 4 characters. Typing
        // "12345" sends requests for "1234" and for "12345". Shorter text only clears the shown
        // name.
        referrerIdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() >= 4) {
                    referrerNameView.setText("");
                    lookupReferrer(MainActivity.this);


                } else {
                    referrerNameView.setText("");
                }
            }
        });
        // Marquee scrolling needs a single line and the selected state. A repeat limit of -1
        // scrolls without end, so long referrer names stay readable.
        referrerNameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        referrerNameView.setSingleLine(true);
        referrerNameView.setMarqueeRepeatLimit(-1);
        referrerNameView.setSelected(true);
        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ///Sign up
                logInLayout.setVisibility(View.GONE);
                signUp1Layout.setVisibility(View.VISIBLE);
                logInScroll.setVisibility(View.GONE);
            }
        };
        // Shows the spinner entry for the device language in languageInput. It then parks the
        // spinner at position 6, so that picking any other entry counts as a change and fires
        // onItemSelected.
        languageSpinner.setSelection(getLanguageIndex());
        languageInput.setText(languageSpinner.getSelectedItem().toString());
        languageSpinner.setSelection(6);
        // On ACTION_DOWN it opens the date picker and lets the event pass. Every other action is
        // consumed, which stops the spinner's own dropdown, opened on release, from appearing.
        dateOfBirthSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN ){
                    showDatePicker();
                    return false;
                }
                return true;
            }
        });
        // Copies a non-empty picked label into languageInput and parks the spinner at position 6
        // again. Setting the position it already holds does not fire another selection, so this
        // does not loop.
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (!languageSpinner.getSelectedItem().toString().isEmpty()){
                    languageInput.setText(languageSpinner.getSelectedItem().toString());

                }
                languageSpinner.setSelection(6);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                languageSpinner.setSelection(6);

            }
        });

        // Lets the picker choose a starting country by itself, and lets it change country from a
        // typed area code.
        countryPicker.setAutoDetectedCountry(true);
        countryPicker.setDetectCountryWithAreaCode(true);


        // Produces text such as "Canada (CA) +1". The country-change listener below rewrites it
        // later using the English country name.
        localInput.setText(countryPicker.getSelectedCountryName() + " (" + countryPicker.getSelectedCountryNameCode() + ") " + countryPicker.getSelectedCountryCodeWithPlus());
        // Seeds the phone field with the dialling prefix, for example "+1 ". The getPhoneNumber
        // call further down replaces this.
        phoneInput.setText(countryPicker.getSelectedCountryCodeWithPlus() + " ");
        // Once the code reaches exactly 4 characters, the keyboard is hidden so the user can see
        // the step-3 controls.
        verificationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 4) {
                    hideKeyboard();
                }
            }
        });
        // Builds the input mask for the country-code digits the watcher passes in. Text that is
        // not numeric throws NumberFormatException and yields null, as does a region with no
        // example number. Otherwise the picker is moved to that region and the library's example
        // number is formatted nationally. Each digit becomes '#', so a national form like "(555)
        // 123-4567" would turn into the mask "+1 (###) ###-####".
        MaskedEditTextWatcher phoneNumberWatcher = new MaskedEditTextWatcher(phoneInput, new MaskedEditTextWatcherDelegate() {
            @Override
            public String maskForCountryCode(String s) {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(MainActivity.this);
                try {
                    Double.parseDouble(s);

                    String regionCode = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(s.toString()));
                    Phonenumber.PhoneNumber pNumber = phoneUtil.getExampleNumber(regionCode);

                    if (pNumber == null) {
                        return null;
                    } else {
                        Log.d("regionCode", regionCode);
                        int countryCode = phoneUtil.getCountryCodeForRegion(regionCode);
                        Log.d("countryCodeForRegion", String.valueOf(countryCode));
                        if (!countryPicker.getSelectedCountryName().equals(regionCode)) {
                            countryPicker.setCountryForNameCode(regionCode);
                        }
                        String code = "+" + countryCode;
                        String formattedNumber = phoneUtil.format(pNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                        // Removes every "8 " sequence and every copy of the "+code" text, so the
                        // mask keeps only the subscriber part after the prefix added on the return
                        // line.
                        formattedNumber = formattedNumber.replace("8 ", "").replace(code, "");
                        // every digit of the example number becomes a mask placeholder
                        String formatedPhone = formattedNumber.replaceAll("\\d", "#");
                        return code + " " + formatedPhone;
                    }
                } catch (NumberFormatException e) {

                }
                // A null mask leaves the text unformatted.
                return null;

            }
        });

        // The mask watcher is added first, so it reformats before the empty-text guard below runs.
        phoneInput.addTextChangedListener(phoneNumberWatcher);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // When the field is cleared completely, "+" is put back and the cursor moved after
                // it. The setText call triggers this watcher again, but the length is then 1, so
                // it does not repeat. validateStep2 treats this lone "+" as an empty number.
                if (editable.length() == 0) {
                    phoneInput.setText("+");

                    phoneInput.setSelection(phoneInput.getText().length());
                }
            }
        });

        // Shows the 8-character minimum once the field gains focus. The step-1 button enforces the
        // same length in onClick.
        signUpPasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus){
                    signUpPasswordInput.setMinCharacters(8);
                }
            }
        });
        // Rewrites the location text in the "Name (XX) +code" form whenever the user picks another
        // country.
        countryPicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onCountrySelected() {
                localInput.setText(countryPicker.getSelectedCountryEnglishName() + " (" + countryPicker.getSelectedCountryNameCode() + ") " + countryPicker.getSelectedCountryCodeWithPlus());
            }
        });
        // Replaces the seeded prefix with the device line number. When getPhoneNumber returns
        // null, the text becomes empty, and the empty-text guard above turns it into "+".
        phoneInput.setText(getPhoneNumber());

        // Uses the same touch trick as the birth-date spinner, but opens the country picker dialog
        // instead of a dropdown.
        locationSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN ){
                    countryPicker.launchCountrySelectionDialog();
                    return false;
                }
                return true;
            }
        });

        // Each of these views is handled by the matching case in onClick.
        logInLayout.setOnClickListener(this);
        forgetPasswordView.setOnClickListener(this);
        backView.setOnClickListener(this);
        nextStep1Button.setOnClickListener(this);
        previousStep2View.setOnClickListener(this);
        previousStep3View.setOnClickListener(this);
        nextStep2Button.setOnClickListener(this);
        maleRadio.setOnClickListener(this);
        femaleRadio.setOnClickListener(this);
        myEmailToggleView.setOnClickListener(this);
        policiesView.setOnClickListener(this);
        logInButton.setOnClickListener(this);
        readCheckBox.setOnClickListener(this);
        uploadButton.setOnClickListener(this);
        resendCodeView.setOnClickListener(this);
        forgetPasswordLinkView.setOnClickListener(this);
        verificationInput.setOnClickListener(this);
        // Focusing the code field does the same as clicking it. The cursor shows, the placeholder
        // animation stops and the animated overlay is hidden.
        verificationInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    verificationInput.setCursorVisible(true);
                    stopTextAnimation();
                    verificationAnimInput.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Maps the device locale to the language code used in the login, member, policy and password
     * URLs. Languages other than ko, ru, ja, zh and en fall back to "en". Three are renamed: ko to
     * kr, ja to jp and zh to cn. A German device ("de") gives "en".
     */
    public String getLanguageCode() {
        String language = "en";
        if (getResources().getConfiguration().locale.getLanguage() != null) {
            language = getResources().getConfiguration().locale.getLanguage();
            if (!language.equals("ko") && !language.equals("ru") && !language.equals("ja") && !language.equals("zh") && !language.equals("en")) {
                language = "en";
            }
            if (language.equals("ko")) {
                language = "kr";
            }
            if (language.equals("ru")) {
                language = "ru";
            }
            if (language.equals("ja")) {
                language = "jp";
            }
            if (language.equals("zh")) {
                language = "cn";
            }
            if (language.equals("en")) {
                language = "en";
            }
        }
        return language;
    }

    /**
     * Returns the language spinner position for the device locale: en 0, ru 1, zh 3, ja 4 and ko
     * 5. Any other language also gives 0.
     */
    public int getLanguageIndex(){
        int index =0;

        String language = getResources().getConfiguration().locale.getLanguage();
        if (language != null) {
            language = getResources().getConfiguration().locale.getLanguage();
            if(language.equals("ko") || language.equals("ru") || language.equals("ja") || language.equals("zh") || language.equals("en")){
                if(language.equals("ko")){
                    index=5;
                }
                if(language.equals("ru")){
                    index=1;
                }
                if(language.equals("ja")){
                    index=4;
                }
                if(language.equals("zh")){
                    index=3;
                }
                if(language.equals("en")){
                    index=0;
                }
            }
        }
        return index;
    }
    /**
     * Month is zero-based, as Calendar expects, so (2000, 0, 15) formats as "01/15/2000". The time
     * of day set on the calendar is dropped by the pattern.
     */
    public String formatDate(int year, int month, int day){
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        //DateFormet's pattern
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        return sdf.format(calendar.getTime());

    }
    /**
     * Maps a language label, as copied from the language spinner into languageInput, to a country
     * id string. Six labels are recognised, and any other text returns "". The result follows the
     * chosen language, not the country picker.
     */
    public String getCountryId(String language){
        String id ="";

        switch (language){
            case ("English"):
                id="224";
                break;
            case ("\u0420\u0443\u0441\u0441\u043A\u0438\u0439"):
                id="177";
                break;
            case ("\u7e41\u9ad4\u4e2d\u6587"):
                id="207";
                break;
            case ("\u7B80\u4F53\u4E2D\u6587"):
                id="44";
                break;
            case("\u65E5\u672C\u8A9E"):
                id="108";
                break;
            case("\uD55C\uAD6D\uC5B4"):
                id="114";
                break;
        }
        return id;
    }

    /**
     * Posts the login body built in getBody to the localized login URL. On success it starts the
     * fetchUserInfo, checkStaff and openPinCode chain, which dismisses the progress dialog at its
     * end. A response without a token dismisses the dialog and stays on the login screen.
     */
    public void logIn(final Context context){

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, ApiEndpoints.loginUrl(getLanguageCode()), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // Stored with the "Bearer " prefix already added, for example "Bearer abc123".
                    // It is later used as the Authorization header value as it stands.
                    bearerToken = "Bearer "+response.getString("token");
                    AppState.authToken = bearerToken;
                    AppState.loggedIn = true;
                    fetchUserInfo(context,bearerToken);
                } catch (JSONException ex) {
                    progressDialog.dismiss();
                }
            }
        },  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                View view = findViewById(R.id.snackbarPosition);
                 progressDialog.dismiss();
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    // A 401 shows the server's own message. A 422 shows the generic credentials
                    // error. Other statuses show nothing here unless the offline check below
                    // fires.
                    switch (networkResponse.statusCode){
                        case 401:
                            showErrorMessage(networkResponse);
                            break;
                        case 422:
                            Snackbar.make(view, R.string.auto_error, Snackbar.LENGTH_LONG).show();
                            break;
                    }
                }

                // This check runs separately from the status handling above. With no active
                // network, it shows a snackbar whose Retry action calls logIn again.
                if (!MainActivity.this.isNetworkAvailable()) {
                    Snackbar snackbar = Snackbar
                            .make(view, R.string.internet_connection, Snackbar.LENGTH_LONG)
                            .setAction(R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    logIn(MainActivity.this);
                                }
                            });


                    snackbar.setActionTextColor(Color.RED);

                    View sbView = snackbar.getView();
                    TextView textView = sbView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.YELLOW);
                    snackbar.show();
                }
            }
        }){
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                statusCode = response.statusCode;
                return super.parseNetworkResponse(response);
            }

            // Sends member_id, password and the Firebase messaging token as JSON. If reading the
            // token throws, the body is rebuilt without it so the login can still go ahead.
            @Override
            public byte[] getBody(){
                Map<String, String> params = new HashMap<String, String>();
                try {
                    params.put("member_id",memberIdInput.getText().toString());
                    params.put("password",passwordInput.getText().toString());
                    params.put("notes_token", FirebaseInstanceId.getInstance().getToken());

                } catch (Exception ex){
                    params.put("member_id",memberIdInput.getText().toString());
                    params.put("password",passwordInput.getText().toString());
                }
                return new JSONObject(params).toString().getBytes();

            }
        };
        // The queue is created on first use and shared by every request in this activity;
        // onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        // Uses a 5-second timeout with one retry, so a request makes at most two attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }
    /**
     * Fetches the member record with the bearer token in the Authorization header, then passes the
     * JSON to checkStaff. On failure it only dismisses the dialog, and the user stays on the login
     * screen.
     */
    public void fetchUserInfo(final Context context, final String token){
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, ApiEndpoints.memberUrl(getLanguageCode()), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("response", String.valueOf(response));
                checkStaff(context,response);
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=UTF-8");
                params.put("Authorization", token);
                return params;
            }
        };

        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        requestQueue.add(request);
    }
    /**
     * Asks the staff-check endpoint about the typed member id, then opens the PIN screen in every
     * outcome. The staff flag is the response's is_registrator value, or "false" if the field is
     * missing or the request fails.
     */
    public void checkStaff(final Context context,final JSONObject json){
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, ApiEndpoints.baseUrl+"staff/check/"+memberIdInput.getText().toString(), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {


                    openPinCode(json, response.getString("is_registrator"));

                }catch (JSONException e){
                    openPinCode(json,"false");

                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                openPinCode(json,"false");

            }
        });
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(request);

    }

    /**
     * The two radio buttons are separate click targets here. After a tap has left both checked,
     * this keeps the tapped one and unchecks the other. For example, with male checked, tapping
     * female checks both, and this clears male.
     */
    public void selectGender(RadioButton radioButton, String gender){
        if (maleRadio.isChecked() && femaleRadio.isChecked()){
            if(gender.equals("male")){
                radioButton.setChecked(true);
                femaleRadio.setChecked(false);
            }
            if(gender.equals("female")){
                radioButton.setChecked(true);
                maleRadio.setChecked(false);
            }
        }else if(radioButton.isChecked()){
            return;
        }

    }
    /**
     * Decodes the error body with the charset from the response headers and shows its "message"
     * field in a snackbar. Decoding or JSON failures are only printed.
     */
    public void showErrorMessage(NetworkResponse networkResponse){
        View view = findViewById(R.id.snackbarPosition);
        try {
            String json = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
            JSONObject obj = new JSONObject(json);
            Snackbar.make(view,obj.getString("message"), Snackbar.LENGTH_LONG).show();
            System.out.print(json);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Passes the member JSON, the staff flag, the credentials and the bearer token to
     * PinCodeActivity. The clear-task flags start it in a fresh task, and finish() removes this
     * screen, so back cannot return to login.
     */
    public void openPinCode(final JSONObject json,final String isStaff){
        progressDialog.dismiss();
        Log.d("Start","StartsPin");
        Intent intent = new Intent(this, PinCodeActivity.class);
        intent.putExtra("status","new");
        intent.putExtra("json",String.valueOf(json));
        intent.putExtra("staff",isStaff);
        intent.putExtra("member_id",memberIdInput.getText().toString());
        intent.putExtra("password",passwordInput.getText().toString());
        intent.putExtra("token",bearerToken);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();

    }

    /**
     * Maps the same six language labels as getCountryId to language ids. An unknown label gives
     * "".
     */
    public String getLanguageId(String language) {
        String id = "";
        switch (language) {
            case ("English"):
                id="1";
                break;
            case ("\u0420\u0443\u0441\u0441\u043A\u0438\u0439"):
                id="5";
                break;
            case ("\u7e41\u9ad4\u4e2d\u6587"):
                id="7";
                break;
            case ("\u7B80\u4F53\u4E2D\u6587"):
                id="4";
                break;
            case("\u65E5\u672C\u8A9E"):
                id="6";
                break;
            case("\uD55C\uAD6D\uC5B4"):
                id="8";
                break;
        }

         return id;
    }

    /**
     * Posts the sign-up form to the step-1 endpoint. On success it stores the hash and opens step
     * 3 with the placeholder animation and the resend countdown. On error it offers a retry when
     * offline, maps a 422 response to field errors, and shows a service error for anything else.
     */
    public void submitSignUpStep1(final Context context){
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, signUpStep1Url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Response",response.toString());
                try {
                    // If data.hash is missing, the JSONException is only printed, and the flow
                    // still moves on to step 3 with the earlier signupHash.
                    JSONObject data = response.getJSONObject("data");
                    signupHash = data.getString("hash");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                signUp2Layout.setVisibility(View.GONE);
                signUp3Layout.setVisibility(View.VISIBLE);
                verificationAnimInput.setVisibility(View.VISIBLE);
                startTextAnimation();
                hideKeyboard();
                startResendTimer();
                progressDialog.dismiss();

            }
        },  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                View view = findViewById(R.id.snackbarPosition);
                if (!MainActivity.this.isNetworkAvailable()) {
                    Snackbar snackbar = Snackbar
                            .make(view, R.string.internet_connection, Snackbar.LENGTH_LONG)
                            .setAction(R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    submitSignUpStep1(MainActivity.this);
                                }
                            });


                    snackbar.setActionTextColor(Color.RED);

                    View sbView = snackbar.getView();
                    TextView textView = sbView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.YELLOW);
                    snackbar.show();
                }
                else {

                    // A 422 body maps field names to arrays of messages. Each field is read in its
                    // own try, so a missing key only skips that field. Phone and date errors bring
                    // step 2 back, and email errors switch to step 1.
                    if (error.networkResponse != null && error.networkResponse.statusCode == 422 ){
                        String json;
                        try {
                                json = new String(error.networkResponse.data, "UTF-8");
                                JSONObject jsonObject = new JSONObject(json);

                            try {
                                if (jsonObject.getJSONArray("phone").getString(0)!= null){
                                    signUp2Layout.setVisibility(View.VISIBLE);
                                    phoneInput.setError(getResources().getString(R.string.errore_phone_sign1));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                if (jsonObject.getJSONArray("date_birth").getString(0)!= null){
                                    signUp2Layout.setVisibility(View.VISIBLE);
                                    dateOfBirthInput.setError(getString(R.string.date_birth_error));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                if (jsonObject.getJSONArray("email").getString(0)!= null){
                                    signUp2Layout.setVisibility(View.GONE);
                                    signUp1Layout.setVisibility(View.VISIBLE);
                                    // This exact English server message selects the localized
                                    // "invalid address" error. Any other email message gets the
                                    // second email error string.
                                    if ( jsonObject.getJSONArray("email").getString(0).equals("The email must be a valid email address.")){
                                        emailInput.setError(getResources().getString(R.string.valid_error_email));

                                    }else{
                                        emailInput.setError(getResources().getString(R.string.errore_email_sign1));
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }  catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }else {
                        Snackbar.make(view, R.string.service_error, Snackbar.LENGTH_LONG).show();

                    }
                }
            }
        }){
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                if (response != null){
                    Log.d("Статус код", String.valueOf(response.statusCode));
                }
                return super.parseNetworkResponse(response);
            }

            // Removes spaces, hyphens and parentheses from the phone number, so "+1 (555)
            // 123-4567" is sent as "+15551234567". The referrer comes from getReferrerId, and
            // agree is always "1", because the step-3 checkbox is checked before step 2 is sent.
            @Override
            public byte[] getBody(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("referrer_id", getReferrerId());
                params.put("firstName", firstNameInput.getText().toString());
                params.put("lastName", lastNameInput.getText().toString());
                params.put("gender", getGender());
                params.put("email", getEmailAddress());
                params.put("date_birth", dateOfBirthInput.getText().toString());
                params.put("password", signUpPasswordInput.getText().toString());
                params.put("language_id", getLanguageId(languageInput.getText().toString()));
                params.put("country_id", getCountryId(languageInput.getText().toString()));
                String phone = phoneInput.getText().toString().replaceAll(" ", "");
                phone = phone.replaceAll("-","");
                phone = phone.replace("(", "");
                phone = phone.replace(")", "");

                params.put("phone", phone);
                params.put("agree", "1");

                return new JSONObject(params).toString().getBytes();
            }
        };
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Log.d("Sign 1 collection", String.valueOf(request.getBody()));

        requestQueue.add(request);

    }
    /**
     * Posts the same form plus the step-1 hash and the typed code. On success it copies the new
     * member id and the sign-up password into the login fields and runs logIn. A "false" result
     * marks the code as wrong. Errors are handled as in step 1, minus the birth-date check.
     */
    public void submitSignUpStep2(final Context context){
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, signUpStep2Url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Response",response.toString());
                try {

                    // JSONObject.getString turns a boolean into "true" or "false", so the
                    // comparison works whether the server sends a boolean or a string. If success
                    // is neither, the dialog stays open.
                    if (response.getString("success").equals("true")) {
                        JSONObject data = response.getJSONObject("data");
                        // The login views are hidden, not made visible, while the automatic login
                        // runs, so the user does not see the login form flash up.
                        logInLayout.setVisibility(View.INVISIBLE);
                        logInScroll.setVisibility(View.INVISIBLE);
                        memberIdInput.setText(data.getJSONObject("user").getString("id").toString());
                        passwordInput.setText(signUpPasswordInput.getText().toString());
                        logIn(MainActivity.this);
                    }
                    if (response.getString("success").equals("false")) {

                        progressDialog.dismiss();
                        verificationInput.setError(getResources().getString(R.string.errorre_verif));
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        },  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                View view = findViewById(R.id.snackbarPosition);
                if (!MainActivity.this.isNetworkAvailable()) {
                    Snackbar snackbar = Snackbar
                            .make(view, R.string.internet_connection, Snackbar.LENGTH_LONG)
                            .setAction(R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    submitSignUpStep2(MainActivity.this);
                                }
                            });


                    snackbar.setActionTextColor(Color.RED);

                    View sbView = snackbar.getView();
                    TextView textView = sbView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.YELLOW);
                    snackbar.show();
                }
                else {
                    if (error.networkResponse != null && error.networkResponse.statusCode == 422 ){
                        String json;
                        try {
                            json = new String(error.networkResponse.data, "UTF-8");

                            JSONObject jsonObject = new JSONObject(json);

                            try {
                                if (jsonObject.getJSONArray("phone").getString(0)!= null){
                                    signUp2Layout.setVisibility(View.VISIBLE);
                                    phoneInput.setError(getResources().getString(R.string.errore_phone_sign1));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                if (jsonObject.getJSONArray("email").getString(0)!= null){
                                    signUp2Layout.setVisibility(View.GONE);
                                    signUp1Layout.setVisibility(View.VISIBLE);
                                    emailInput.setError(getResources().getString(R.string.errore_email_sign1));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }  catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }else {
                        Snackbar.make(view, R.string.service_error, Snackbar.LENGTH_LONG).show();

                    }
                }
            }
        }){
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                if (response != null){
                    Log.d("Статус код", String.valueOf(response.statusCode));

                }

                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("referrer_id", getReferrerId());
                params.put("firstName", firstNameInput.getText().toString());
                params.put("lastName", lastNameInput.getText().toString());
                params.put("gender", getGender());
                params.put("email", getEmailAddress());
                params.put("date_birth", dateOfBirthInput.getText().toString());
                params.put("password", signUpPasswordInput.getText().toString());
                params.put("language_id", getLanguageId(languageInput.getText().toString()));
                params.put("country_id", getCountryId(languageInput.getText().toString()));
                String phone = phoneInput.getText().toString().replaceAll(" ", "");
                phone = phone.replaceAll("-","");
                phone = phone.replace("(", "").replace(")", "");

                params.put("phone", phone);
                params.put("agree", "1");
                params.put("hash",signupHash);
                params.put("code",verificationInput.getText().toString());

                return new JSONObject(params).toString().getBytes();
            }
        };
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Log.d("Sign 1 collection", String.valueOf(request.getBody()));

        requestQueue.add(request);

    }


    /**
     * Fetches the referrer's display name as plain text for the typed id. A response whose id no
     * longer matches the field is dropped, and the lookup runs again for the current text. The
     * length checks keep ids shorter than 4 characters from showing a name or an error.
     */
    public String lookupReferrer(Context context){
        final String[] url = {null};

        final String referrerId = referrerIdInput.getText().toString();
        Log.d("UrlRefferer",(referrerUrlPrefix + referrerId));
        StringRequest postRequest = new StringRequest(Request.Method.GET, referrerUrlPrefix + referrerIdInput.getText().toString(), new Response.Listener<String>()
        {


            @Override
            public void onResponse(String response)
            {
                Log.d("Response", response);
                String latestId = referrerIdInput.getText().toString();
                if (latestId.equals(referrerId)){
                    // Only this exact not-found body counts as unknown. Any other body is shown as
                    // it is as the referrer name, and getReferrerId then uses the typed id.
                    if (!response.equals("<span class='error'>This member was not found</span>")){
                        if (referrerIdInput.getText().length() >= 4){
                            referrerNameView.setText(response);
                        }
                    }else {
                        if (referrerIdInput.getText().length() >= 4){
                            referrerIdInput.setError(getResources().getString(R.string.refere_id_errore));
                        }
                            referrerNameView.setText("");


                    }
                }else {
                    // the id changed while the request was running, look it up again
                    lookupReferrer(MainActivity.this);

                }

            }
        }, new Response.ErrorListener()
        {
            // Any network or HTTP failure is treated as an unknown referrer, which also makes
            // getReferrerId use its fallback id.
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.d("Error.Response", String.valueOf(error));
                referrerIdInput.setError(getResources().getString(R.string.refere_id_errore));
                referrerNameView.setText("");
            }
        }
        );
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(postRequest);
        return String.valueOf(url);
    }


    /**
     * Opens the picker on today's day and month, 18 years back. "MM" is 1-based but
     * DatePickerDialog wants 0-based months, so a month of 03 is passed as 2. The chosen date is
     * written through formatDate.
     */
    @SuppressLint("SimpleDateFormat")
    public void showDatePicker() {



        int year = Integer.parseInt(new SimpleDateFormat("yyyy").format(new Date()));
        int month = Integer.parseInt(new SimpleDateFormat("MM").format(new Date()));
        int day = Integer.parseInt(new SimpleDateFormat("dd").format(new Date()));
        DatePickerDialog date = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                dateOfBirthInput.setText(formatDate(year,monthOfYear,dayOfMonth));
            }
        },year-18, month-1, day);
        date.show();
    }

    /**
     * Toggles between the built-in domain and a user-supplied address. When the domain label
     * hides, the email field gets a 19 dp right margin, converted to pixels by density (38 px at
     * density 2.0). When it shows, the margin is 0. getEmailAddress reads the same visibility.
     */
    public void toggleEmailDomain() {
        RelativeLayout.LayoutParams rlParams;
        if (acesseMailLabel.getVisibility() == View.VISIBLE) {
            acesseMailLabel.setVisibility(View.GONE);
            myEmailToggleView.setText(R.string.email_acesse_my);
            rlParams = (RelativeLayout.LayoutParams) emailInput.getLayoutParams();
            rlParams.rightMargin = (int) (19 * getResources().getDisplayMetrics().density);
        } else {
            acesseMailLabel.setVisibility(View.VISIBLE);
            myEmailToggleView.setText(R.string.email_acesse_new);
            rlParams = (RelativeLayout.LayoutParams) emailInput.getLayoutParams();
            rlParams.rightMargin = (int) (0 * getResources().getDisplayMetrics().density);


        }
        emailInput.setLayoutParams(rlParams);
    }

    /**
     * Counts down 60 seconds, updating once a second. When it ends, the label reads exactly
     * resend_new_code, the text the tv_resend_code click compares against to allow a new code.
     */
    public void startResendTimer() {
        resendTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction, so 42 500 ms left shows as 42.
                long timeleft = millisUntilFinished / 1000;
                resendCodeView.setText(getResources().getString(R.string.resend_code) + " " + String.valueOf(timeleft));
            }

            public void onFinish() {
                resendCodeView.setText(getResources().getString(R.string.resend_new_code));
            }
        }.start();
    }

    /**
     * Only clears the flag. The animation thread finishes its current four-frame pass before it
     * checks the flag and exits.
     */
    void stopTextAnimation() {
        animating = false;
    }

    /**
     * The Handler is tied to the calling thread's looper, the main thread here, so frame updates
     * run on the UI thread. The background thread posts four frames 150 ms apart, each showing
     * "XXXX" with one character in black and the rest gray. The highlight sweeps left to right
     * every 600 ms until stopTextAnimation clears the flag.
     */
    public void startTextAnimation() {

        animating = true;

        animationHandler = new Handler();

        animationThread = new Thread() {
            @Override
            public void run() {

                while (animating || !pendingText.isEmpty()) {
                    for (int i = 0; i < 4; i++) {
                        final int index = i;

                        animationRunnable = new Runnable() {
                            @Override
                            @SuppressLint("ResourceType")
                            public void run() {

                                // Inside this Runnable, isAlive() refers to the enclosing
                                // animation thread. Frames still queued after the thread has ended
                                // are skipped, so the overlay stops changing once the animation is
                                // over.
                                if (!isAlive() && pendingText.isEmpty()) {
                                    return;
                                }

                                verificationAnimInput.setTextColor(Color.GRAY);
                                SpannableString spannableString = new SpannableString("XXXX");
                                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.BLACK);

                                    spannableString.setSpan(foregroundColorSpan, index, index + 1, 0);

                                if (isAlive()) {
                                    verificationAnimInput.setText(spannableString);
                                }
                            }
                        };

                        animationHandler.post(animationRunnable);

                        try {
                            if (isAlive() || !pendingText.isEmpty()) {
                                sleep(150);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }

            }
        };

        animationThread.start();


    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored on this screen.
    }

    /**
     * True when at least one of the two gender radios is checked.
     */
    public boolean isGenderSelected(){
        if (maleRadio.isChecked()){
            return true;
        }else {
            if (femaleRadio.isChecked()){
                return true;

            }else {
                return false;
            }
        }
    }
    /**
     * Flags every empty field, not just the first, so the user sees all the errors at once.
     * Password length is checked separately in onClick.
     */
    public boolean validateStep1(){

        boolean passed = false;
        if (firstNameInput.getText().toString().isEmpty() || lastNameInput.getText().toString().isEmpty() ||
                signUpPasswordInput.getText().toString().isEmpty() || emailInput.getText().toString().isEmpty()){
            if (firstNameInput.getText().toString().isEmpty()) {
                firstNameInput.setError(getResources().getString(R.string.errore_firstname));
            }
            if (lastNameInput.getText().toString().isEmpty()) {
                lastNameInput.setError(getResources().getString(R.string.errore_lastname));
            }

            if (signUpPasswordInput.getText().toString().isEmpty()) {
                signUpPasswordInput.setError(getResources().getString(R.string.errore_password));
            }
                if (emailInput.getText().toString().isEmpty()) {
                    emailInput.setError(getResources().getString(R.string.errore_email));
                }
        }else{
            passed = true;
        }

        return passed;
    }
    /**
     * A phone text of length 1 or less counts as missing, which catches the lone "+" left by the
     * empty-text guard. A missing gender has no field to mark, so it is reported in a snackbar.
     */
    public boolean validateStep2(){

        boolean passed = false;
        if (dateOfBirthInput.getText().toString().isEmpty()  ||
                languageInput.getText().toString().isEmpty() || !isGenderSelected() || phoneInput.getText().toString().isEmpty() || phoneInput.getText().toString().length() <= 1) {
            if (dateOfBirthInput.getText().toString().isEmpty()) {
                dateOfBirthInput.setError(getResources().getString(R.string.errore_date));
            }
            if (languageInput.getText().toString().isEmpty()) {
                languageInput.setError(getResources().getString(R.string.errore_langueage));
            }
            if (phoneInput.getText().toString().isEmpty() || phoneInput.getText().toString().length() <= 1) {
                phoneInput.setError(getString(R.string.enter_you_phone_number));
            }
            if (!isGenderSelected()){
                Snackbar snackbar = Snackbar.make(findViewById(R.id.snackbarPosition),getResources().getString(R.string.you_need_to_specify_the_gender), Snackbar.LENGTH_LONG);


                snackbar.show();
            }
        }
        else{
            passed = true;
        }
        return  passed;
    }

    /**
     * Returns "1" for male, "0" for female and "" for neither. If both are checked, female wins
     * because it is tested last.
     */
    public String getGender(){
        String gender = "";
        if (maleRadio.isChecked()){
            gender = "1";
        }
        if(femaleRadio.isChecked()){
            gender = "0";
        }
        return gender;
    }
    /**
     * Uses the typed id only after a lookup has filled in a referrer name. Otherwise it sends the
     * fixed default id.
     */
    public String getReferrerId(){
        String referrerId = "1002";
        if (!referrerNameView.getText().toString().isEmpty()){
            referrerId = referrerIdInput.getText().toString();
        }
        return referrerId;
    }

    /**
     * When the domain label is visible, the typed local part gets the fixed domain suffix, so
     * "name" is sent as "name@" followed by that domain.
     */
    public String getEmailAddress(){
        String eMailAddress = emailInput.getText().toString();
        if (acesseMailLabel.getVisibility() == View.VISIBLE){
            eMailAddress+="@company.example";
        }
        return eMailAddress;
    }

    /**
     * The window flag keeps the keyboard hidden as focus moves between fields. The explicit hide
     * closes it now for the focused view, and does nothing when no view has focus.
     */
    public void hideKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    @Override
    public void onClick(View view){

        switch (view.getId()) {

            // Tapping the background clears focus from a text field and closes the keyboard.
            case R.id.rvl_log_in:
                View v = getCurrentFocus();
                if (v instanceof EditText) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                break;

            // Switches to the first sign-up step and asks for phone permissions through
            // startPasswordReset.
            case R.id.tv_forget_password:
                hideKeyboard();
                logInLayout.setVisibility(View.GONE);
                logInScroll.setVisibility(View.GONE);
                signUp1Layout.setVisibility(View.VISIBLE);
                startPasswordReset();
                break;
            case R.id.tv_back:
                hideKeyboard();

                logInLayout.setVisibility(View.VISIBLE);
                signUp1Layout.setVisibility(View.GONE);
                logInScroll.setVisibility(View.VISIBLE);
                break;
            // Needs both the empty-field checks and a password of at least 8 characters. Both
            // branches break, so control does not fall into the step-2 case.
            case R.id.button:
               if (validateStep1() == true && signUpPasswordInput.getText().length() >= 8){
                       hideKeyboard();
                       signUp1Layout.setVisibility(View.GONE);
                       signUp2Layout.setVisibility(View.VISIBLE);
                       break;
               }else{
                   break;
               }


            // Only starts the step-1 request here. Step 3 opens in the success callback once the
            // server returns the hash.
            case R.id.btn_next_step2:
                if (validateStep2()){
                    hideKeyboard();
                    progressDialog.show();
                    submitSignUpStep1(this);
                    break;
                }else {
                    break;
                }

            case R.id.tv_previous_step2:
                hideKeyboard();
                signUp2Layout.setVisibility(View.GONE);
                signUp1Layout.setVisibility(View.VISIBLE);
                break;
            // resendTimer is set whenever step 3 is visible, because the step-1 success callback
            // starts it before showing that layout. Clearing the code means an old code is not
            // resent with a new hash.
            case R.id.tv_previous_step3:
                hideKeyboard();
                stopTextAnimation();
                signUp3Layout.setVisibility(View.GONE);
                signUp2Layout.setVisibility(View.VISIBLE);
                resendTimer.cancel();
                verificationInput.setText("");
                break;

            // Opens the policy PDF for the current language code and ticks the checkbox.
            // setChecked does not run the checkbox's click case, so the policy error and the
            // button color are not updated here.
            case R.id.tv_policies:
                Intent policiesIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://company.example/pdf/Policies_and_Procedures_"+getLanguageCode()+".pdf"));
                startActivity(policiesIntent);
                readCheckBox.setChecked(true);
                break;

            // Checking the box hides the policy error and turns the upload button orange.
            // Unchecking it leaves both as they are.
            case R.id.cb_i_have_read:
                if (readCheckBox.isChecked()){
                    policiesErrorView.setVisibility(View.INVISIBLE);
                    uploadButton.setBackgroundColor(Color.parseColor("#FFFF8800"));


                }
                break;
            case R.id.et_verification:
                verificationInput.setCursorVisible(true);
                stopTextAnimation();
                verificationAnimInput.setVisibility(View.GONE);
                break;
            case R.id.rb_Male:
                selectGender(maleRadio,"male");

                break;
            case R.id.rb_Female:
                selectGender(femaleRadio,"female");
                break;
            case R.id.tv_email_my:
                toggleEmailDomain();
                break;

            // The final submit needs a non-empty code and the policies checkbox. The check after
            // the branches shows the policy error even when the code is missing, so both problems
            // appear together.
            case R.id.btn_img_upload:
                if (!verificationInput.getText().toString().isEmpty()) {
                    if (readCheckBox.isChecked()) {
                        progressDialog.show();
                       submitSignUpStep2(this);
                    }else {
                        policiesErrorView.setVisibility(View.VISIBLE);
                    }
                }else {
                    verificationInput.setError(getResources().getString(R.string.errorre_code));
                }
                if (!readCheckBox.isChecked()){
                    policiesErrorView.setVisibility(View.VISIBLE);

                }

                break;

            // Works only after the countdown has ended and the label shows the finished text. It
            // restarts the countdown, clears the code and posts step 1 again to get a new hash.
            case R.id.tv_resend_code:
                if (resendCodeView.getText().toString().equals(getResources().getString(R.string.resend_new_code))){
                    startResendTimer();
                    verificationInput.setText("");
                    submitSignUpStep1(this);
                }
                break;

            case R.id.btn_log_in:
                memberIdInput.clearFocus();
                passwordInput.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                attemptLogIn();

                break;
            // Opens the localized password-recovery web page in a browser.
            case R.id.tv_forget_password2:
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://login.partner.example/" + getLanguageCode() + "/forgot")));

                break;
        }
    }

    /**
     * Shows a short toast when a hardware keyboard is attached or detached.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
            Toast.makeText(this,"keyboard visible",Toast.LENGTH_SHORT).show();
        else if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
            Toast.makeText(this,"keyboard hidden", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        // Set after initViews, which works because the referrer watcher reads the prefix only on
        // later edits of the referrer field.
        referrerUrlPrefix = "http://signup.company.example/en/signup/ref/";
        mainLayout = findViewById(R.id.main);
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                mainLayout.getWindowVisibleDisplayFrame(r);

                int heightDiff = mainLayout.getRootView().getHeight() - (r.bottom);
            }
        });

        // While the soft keyboard is open, the notice is hidden and the forgot-password link is
        // disabled and grayed. When the keyboard closes, the link is restored at once. The notice
        // comes back after 310 ms, posted through runOnUiThread because the Timer callback runs
        // off the main thread.
        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if(isOpen){
                    forgetPasswordNoticeView.setVisibility(View.GONE);
                    forgetPasswordView.setEnabled(false);
                    forgetPasswordView.setTextColor(Color.GRAY);
                }
                else {
                    forgetPasswordView.setEnabled(true);
                    forgetPasswordView.setTextColor(getResources().getColor(R.color.signup_color));
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    forgetPasswordNoticeView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }, 310);
                }
            }
        });
    }


    /**
     * Stops the shared Volley queue when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) requestQueue.stop();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Returns null only when both READ_SMS and READ_PHONE_STATE are denied. Otherwise it returns
     * the SIM line number, which the platform may also report as null or empty.
     */
    public String getPhoneNumber() {
        TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return tMgr.getLine1Number();
    }

    /**
     * Asks for phone permissions through a PermissionBaseActivity helper, then reads the line
     * number.
     */
    @SuppressLint("NewApi")
    public void startPasswordReset(){

        permissionHelper = new PermissionBaseActivity();
        permissionHelper.requestPhonePermissions(this);
        getPhoneNumber();

    }
    /**
     * Starts the login request only when both fields are filled. Otherwise it shows the same
     * credentials error that a 422 login response shows.
     */
    public void attemptLogIn() {

        if (!memberIdInput.getText().toString().isEmpty() && !passwordInput.getText().toString().isEmpty()) {
            progressDialog.show();
            logIn(this);
        } else {

            Snackbar.make(findViewById(R.id.snackbarPosition), R.string.auto_error, Snackbar.LENGTH_LONG).show();
        }

    }

    /**
     * Any active network counts as available; its connection state is not checked.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }
}
