/*
 * Shows the member's promotion link and promo code, fetched from the promo endpoint in the
 * device's language, and lets the member share the link or submit a new code through a dialog.
 * onCreate reads the first stored account and sets up the toolbar, then initViews wires the views
 * and dialog and starts loadPromoLink, whose reply fills every text through applyPromoLink.
 * submitPromoCode posts the dialog's code, and showPromoResult shows either a red validation
 * message or a green success message followed by a reload. Both requests share one Volley queue,
 * the Authorization token from AppState and the retried flag, so a 401 retry spent by one also
 * blocks the other until any reply succeeds.
 */
package com.solrivex.acesse.Main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baoyz.widget.PullRefreshLayout;
import com.solrivex.acesse.ActivityGroupTabs.AnimatedActivity;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.ApiEndpoints;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.Util.AuthManager;
import com.solrivex.acesse.database.Account;
import com.solrivex.acesse.database.MemberDao;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a child screen of an AnimatedActivity: every dialog is built on getParent(), and back
 * navigation asks the parent to pop this activity.
 */
public class NewPromoLinkActivity extends AppCompatActivity {


    /**
     * Host activity cast from getParent() in onCreate; the toolbar's back arrow calls its
     * popActivity.
     */
    AnimatedActivity animatedParent;

    /**
     * Texts that applyPromoLink fills from the reply; editCodeView, newCodeTitle and
     * responseMessage belong to the dialog layout, not the activity layout.
     */
    TextView editIcon, newCodeTitle, responseMessage, editCodeView, shareIcon,
            promoTextHeader1, promoText1, promoText2, promoTextHeader2, presetPromos;

    /**
     * promoLinkField and promoCodeField show the current values and open the share sheet or the
     * code dialog when tapped; newCodeField in the dialog holds the code that submitPromoCode
     * sends.
     */
    EditText promoLinkField, promoCodeField, newCodeField;

    TextInputLayout promoLinkLayout, promoCodeLayout;

    /**
     * One dialog, built once in initViews, is reused for every edit, so its view keeps its text
     * between shows.
     */
    AlertDialog.Builder dialogBuilder;

    View dialogView;

    AlertDialog dialog;

    Button applyButton, noButton;

    ScrollView promoScroller;

    ImageView ovalImage;

    RelativeLayout ovalLayout, loaderLayout;

    /**
     * Credentials of the first stored account, passed to AuthManager.login when a 401 arrives and
     * the stored login time counts as expired.
     */
    String memberId, password;

    ProgressDialog progressDialog;

    /**
     * Created lazily by the first request and reused by both loadPromoLink and submitPromoCode;
     * stopped in onDestroy.
     */
    RequestQueue requestQueue;

    boolean retried; // one automatic retry after a 401, until a reply succeeds

    ArrayList<Account> accounts;

    MemberDao memberDao;

    AuthManager authManager = new AuthManager();

    public PullRefreshLayout swipeRefresh;

    /**
     * Time of the last login in the yyyy/MM/dd HH:mm:ss form that isTokenValid parses; an empty
     * value counts as expired.
     */
    public String loginTime = "";


    /**
     * Must run after setContentView, since it looks up activity views, and before any reply
     * arrives, because applyPromoLink writes to the views bound here. The dialog is inflated with
     * the parent's inflater and shown on the parent.
     */
    private void initViews() {
        dialogBuilder = new AlertDialog.Builder(getParent());
        dialogView = getParent().getLayoutInflater().inflate(R.layout.new_code, null);
        dialogBuilder.setView(dialogView);

        promoScroller = findViewById(R.id.promoscroller);
        editIcon = findViewById(R.id.edit_icon);
        shareIcon = findViewById(R.id.share_icon);
        ovalImage = findViewById(R.id.oval);
        ovalLayout = findViewById(R.id.rl_oval);
        promoCodeField = findViewById(R.id.promo_code);
        promoLinkField = findViewById(R.id.promo_link);
        promoLinkLayout = findViewById(R.id.text_input_layout);

        promoTextHeader1 = findViewById(R.id.PromoTextHeader1);
        promoText1 = findViewById(R.id.PromoText1);
        promoTextHeader2 = findViewById(R.id.PromoTextHeader2);
        promoText2 = findViewById(R.id.PromoText2);
        presetPromos = findViewById(R.id.PresetPromos);
        promoCodeLayout = findViewById(R.id.input_promo_code);

        editCodeView = dialogView.findViewById(R.id.edit_code);
        newCodeTitle = dialogView.findViewById(R.id.new_code_title);
        applyButton = dialogView.findViewById(R.id.apply_btn);
        noButton = dialogView.findViewById(R.id.no_button);
        newCodeField = dialogView.findViewById(R.id.new_code_field);
        responseMessage = dialogView.findViewById(R.id.response_message);

        // Cancel discards the typed code by resetting the field to the code currently shown on the
        // page; showPromoResult replaces this handler after a successful submit.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                responseMessage.setText("");
                newCodeField.setText(promoCodeField.getText());
                newCodeField.setHint(newCodeTitle.getText());
            }
        });

        // The dialog stays open after Apply so the reply can appear in responseMessage.
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPromoCode(getParent());
            }
        });

        // The listeners above only touch dialog when clicked, so assigning it after them is
        // enough.
        dialog = dialogBuilder.create();

        // Tapping the code field refreshes the dialog's field from the page before showing it,
        // unlike the edit icon, which shows the dialog with whatever text it last held.
        promoCodeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resize mode lets the dialog window shrink above the soft keyboard instead of
                // being covered by it.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                newCodeField.setText(promoCodeField.getText());
                newCodeField.setHint(newCodeTitle.getText());

                dialog.show();
            }
        });

        promoLinkField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the link as plain text through the system chooser; the share icon below
                // does the same.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, promoLinkField.getText().toString());
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, ""));
            }
        });

        editIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                dialog.show();
            }
        });

        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, promoLinkField.getText().toString());
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, ""));
            }
        });

        promoScroller.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                // Moves the oval up by the scroll offset so it scrolls with the content, e.g. a
                // scroll of 120 px sets a translation of -120.
                ovalImage.setTranslationY(-promoScroller.getScrollY());

                Log.d("dx dy", promoScroller.getScrollX() + " " + promoScroller.getScrollY() + " " + promoScroller.getScrollY());

                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, promoScroller.getScrollY());

                // At the top the oval is drawn as the scroller's own background; once scrolled,
                // the separate oval layer takes over and the scroller's background is cleared if
                // still set.
                if (promoScroller.getScrollY() != 0) {
                    ovalLayout.setVisibility(View.VISIBLE);
                    ovalImage.setBackground(getResources().getDrawable(R.drawable.oval_promo));
                    if (promoScroller.getBackground() != null) {
                        promoScroller.setBackground(null);
                    }
                } else {
                    promoScroller.setBackground(getResources().getDrawable(R.drawable.oval_promo));
                    ovalLayout.setVisibility(View.GONE);
                }

            }
        });

        // Placed last so every view used by applyPromoLink is already bound.
        loadPromoLink(this);

    }

    /**
     * Fetches the page texts with a GET to the language-specific promo URL. The context is only
     * used when the queue does not exist yet. Success clears the retry flag and stops the
     * pull-to-refresh spinner before filling the views.
     */
    public void loadPromoLink(final Context context) {

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET, ApiEndpoints.promoUrl(getLanguageCode()),
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                retried = false;
                swipeRefresh.setRefreshing(false);
                applyPromoLink(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                swipeRefresh.setRefreshing(false);
                // Status handling needs a server reply; timeouts and connection failures carry no
                // networkResponse and fall through to the network check below.
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {

                    Log.d("Response Ticket", volleyError.networkResponse.toString() + "/" + volleyError.getMessage());

                    switch (volleyError.networkResponse.statusCode) {
                        case 401:

                            // Unauthorized: retry once, directly if the token is still fresh, otherwise log in again first
                            if (retried) break;
                            // Set before the new request goes out; if isTokenValid throws on an
                            // unreadable loginTime the flag stays set and no retry happens.
                            retried = true;
                            try {

                                // A recent stored time counts as a fresh token, so the page is
                                // requested again straight away.
                                if (isTokenValid(loginTime)) {
                                    loadPromoLink(NewPromoLinkActivity.this);
                                } else {
                                    // Login is not awaited: the reload is scheduled 5 seconds
                                    // later on a new single-thread scheduler, and since headers
                                    // are read when the request is sent, it carries whatever
                                    // AppState.authToken holds then.
                                    authManager.login(NewPromoLinkActivity.this, memberId, password, memberDao);
                                    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

                                    scheduler.schedule(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadPromoLink(NewPromoLinkActivity.this);
                                        }
                                    }, 5, TimeUnit.SECONDS);
                                }

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            break;
                        // 404 and 500 show the generic service error; 422 only dismisses the
                        // progress dialog and shows nothing.
                        case 404:
                            // Error Not Found->
                            progressDialog.dismiss();
                            showServiceError();
                            break;
                        case 500:

                            progressDialog.dismiss();
                            showServiceError();
                            // Error Service->
                            break;
                        case 422:

                            progressDialog.dismiss();

                            break;
                    }

                }

                // Runs for every error, with or without a status code; with no active network it
                // offers Retry, which calls loadPromoLink again.
                if (!isNetworkAvailable()) {

                    progressDialog.dismiss();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
                    builder.setTitle(R.string.error)
                            .setMessage(R.string.internet_connection)
                            .setCancelable(true)
                            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    loadPromoLink(NewPromoLinkActivity.this);
                                }
                            });

                    AlertDialog alertDialog = builder.create();

                    // A failure to show the dialog is only logged.
                    try {
                        alertDialog.show();
                    } catch (Exception e) {
                        Log.d("Alertt", e.getStackTrace().toString());
                    }

                }
            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", AppState.authToken);
                return headers;
            }

            @Override
            public byte[] getBody() {
                // The body is an empty JSON object, {}.
                Map<String, String> params = new HashMap<String, String>();
                JSONObject json = new JSONObject(params);
                return json.toString().getBytes();
            }
        };



        // Kept in the field so later loads and submits share the same queue and onDestroy can stop
        // it.
        if (requestQueue == null) requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context);

        // 10000 ms timeout, one Volley retry and multiplier 1: a timed-out first attempt is resent
        // once with its timeout raised to 20000 ms. This is separate from the 401 retry above.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));
        requestQueue.add(request);
    }

    /**
     * Expects promo_link {link, title}, promo_code, description {PromoTextHeader1, PromoText1,
     * PromoTextHeader2, PromoText2}, PresetPromos, PromotionPageTitle and PromoCode {new_code,
     * current_code, update_code}. Every value is read before any view changes, so a missing key
     * leaves the page untouched and the loader still showing.
     */
    public void applyPromoLink(JSONObject response) {

        try {

            String promoLink = response.getJSONObject("promo_link").getString("link");
            String promoLinkTitle = response.getJSONObject("promo_link").getString("title");
            String promoCode = response.getString("promo_code");

            JSONObject jsonDescription = response.getJSONObject("description");
            String promoTextHead1 = jsonDescription.getString("PromoTextHeader1");
            String promoTxt1 = jsonDescription.getString("PromoText1");
            String promoTextHead2 = jsonDescription.getString("PromoTextHeader2");
            String promoTxt2 = jsonDescription.getString("PromoText2");

            String presetPromoTxt = response.getString("PresetPromos");
            String promoCodeTxt = response.getString("PromotionPageTitle");
            JSONObject codesRequest = response.getJSONObject("PromoCode");
            // new_code serves as both the dialog title and the field hint, current_code labels the
            // page's code field and update_code labels the Apply button.
            String newCode = codesRequest.getString("new_code");
            String currentCode = codesRequest.getString("current_code");
            String updateCode = codesRequest.getString("update_code");

            promoLinkField.setText(promoLink);
            promoCodeField.setText(promoCode);
            promoLinkLayout.setHint(promoLinkTitle);
            promoTextHeader1.setText(promoTextHead1);
            promoText1.setText(promoTxt1);
            promoTextHeader2.setText(promoTextHead2);
            promoText2.setText(promoTxt2);
            presetPromos.setText(presetPromoTxt);
            editCodeView.setText(promoCodeTxt);
            newCodeTitle.setText(newCode);
            newCodeField.setHint(newCode);
            // Puts the fresh code into the dialog field, so after a successful submit the reload
            // shows the saved code there.
            newCodeField.setText(promoCode);
            promoCodeLayout.setHint(currentCode);
            applyButton.setText(updateCode);

            // The loader covers the page until a complete reply arrives; this is the only place it
            // is hidden.
            loaderLayout.setVisibility(View.GONE);

        } catch (JSONException e) {
            Log.d("Parse json promo link", e.getMessage());

        }

    }

    /**
     * Compares the stored login time with now at whole-second precision: now is formatted and
     * parsed back with the same pattern, which drops milliseconds. Empty input returns false
     * without parsing; a string not matching yyyy/MM/dd HH:mm:ss throws ParseException to the
     * caller.
     */
    public boolean isTokenValid(String lastRequest) throws ParseException {

        boolean valid = false;

        String df_now = "yyyy/MM/dd HH:mm:ss";
        DateFormat dateFormat = new SimpleDateFormat(df_now);

        String formattedDate = dateFormat.format(new Date());

        if (!lastRequest.equals("")) {

            Date today = dateFormat.parse(formattedDate);

            Date lastRequestDate = dateFormat.parse(lastRequest);


            // Negative when the stored time is in the past. Example: stored 10:00:00 and now
            // 10:39:59 give -2399 s, still valid; at 10:40:00 the value is -2400 and the token is
            // expired. A stored time in the future gives a positive value and counts as valid.
            long diff = lastRequestDate.getTime() - today.getTime();

            String timeInSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(diff));
            String timeInMinutes = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(diff));

            Log.d("Time Seconds", timeInSeconds);
            Log.d("Time Minutes", timeInMinutes);

            // The token counts as expired once the stored time lies 2400 seconds or more in the past
            if (TimeUnit.MILLISECONDS.toSeconds(diff) <= -4 && TimeUnit.MILLISECONDS.toSeconds(diff) <= -2400) {
                Log.d("Time Token", " The end");
            } else {
                valid = true;
                Log.d("Time Token", "No the end");
            }

        }

        return valid;

    }

    /**
     * Posts the dialog's code to the same promo URL used for loading, with the same 401, status
     * and network handling as loadPromoLink.
     */
    public void submitPromoCode(final Context context) {

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, ApiEndpoints.promoUrl(getLanguageCode()),
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Any successful reply, even one carrying a validation message, ends the 401 retry
                // cycle for both requests.
                retried = false;
                swipeRefresh.setRefreshing(false);
                showPromoResult(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {

                    Log.d("Response Ticket", volleyError.networkResponse.toString() + "/" + volleyError.getMessage());

                    switch (volleyError.networkResponse.statusCode) {
                        case 401:

                            // The retried flag is shared with loadPromoLink, so a retry already
                            // spent by a page load prevents this one until some request succeeds.
                            if (retried) break;
                            retried = true;
                            try {

                                // Both branches send the code once more.
                                if (isTokenValid(loginTime)) {
                                    submitPromoCode(NewPromoLinkActivity.this);
                                } else {
                                    // The resubmission reads newCodeField again when sent, so text
                                    // edited during the 5-second wait is what goes out.
                                    authManager.login(NewPromoLinkActivity.this, memberId, password, memberDao);
                                    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

                                    scheduler.schedule(new Runnable() {
                                        @Override
                                        public void run() {
                                            submitPromoCode(NewPromoLinkActivity.this);
                                        }
                                    }, 5, TimeUnit.SECONDS);
                                }

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            break;
                        case 404:
                            // Error Not Found->
                            progressDialog.dismiss();
                            showServiceError();
                            break;
                        case 500:

                            progressDialog.dismiss();
                            showServiceError();
                            // Error Service->
                            break;
                        case 422:

                            progressDialog.dismiss();

                            break;
                    }

                }

                // Retry in this dialog reloads the page with loadPromoLink rather than sending the
                // code again.
                if (!isNetworkAvailable()) {

                    progressDialog.dismiss();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
                    builder.setTitle(R.string.error)
                            .setMessage(R.string.internet_connection)
                            .setCancelable(true)
                            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    loadPromoLink(NewPromoLinkActivity.this);
                                }
                            });

                    AlertDialog alertDialog = builder.create();

                    try {
                        alertDialog.show();
                    } catch (Exception e) {
                        Log.d("Alertt", e.getStackTrace().toString());
                    }

                }
            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", AppState.authToken);
                return headers;
            }

            @Override
            public byte[] getBody() {
                // Read at send time; e.g. typing ABC12 sends {"promoCode":"ABC12"}.
                Map<String, String> params = new HashMap<String, String>();
                params.put("promoCode", newCodeField.getText().toString());
                JSONObject json = new JSONObject(params);
                return json.toString().getBytes();
            }
        };



        if (requestQueue == null) requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context);

        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));
        requestQueue.add(request);
    }

    /**
     * Tells a rejected code from an accepted one by the shape of message: an object with a
     * promoCode entry is a validation error, a plain string is success. If neither can be read,
     * both exceptions are printed and nothing is shown.
     */
    public void showPromoResult(JSONObject response) {

        try {

            String codeErrorValidation = response.getJSONObject("message").getString("promoCode");
            // Removes opening brackets and turns each closing bracket into a line break, so
            // [taken] is shown as taken followed by a newline.
            responseMessage.setText(codeErrorValidation.replaceAll("\\[", "").replaceAll("]", "\n"));
            responseMessage.setTextColor(getResources().getColor(R.color.red_splash_screen));

        } catch (JSONException e) {
            e.printStackTrace();

            try {

                String codeErrorValidation = response.getString("message");
                responseMessage.setText(codeErrorValidation);
                responseMessage.setTextColor(getResources().getColor(R.color.green_toolbar));
                // Reloads so the page and the dialog field show the newly saved code.
                loadPromoLink(getParent());

                // Replaces the Cancel handler from initViews for the rest of this activity's life:
                // from now on Cancel only closes the dialog and clears the message, without
                // resetting the typed code.
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        responseMessage.setText("");
                    }
                });



            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }
    }

    /**
     * Maps the device language to the API's code: en and ru stay as they are, ja becomes jp, ko
     * becomes kr, zh becomes cn; any other language, e.g. de, falls back to en.
     */
    public String getLanguageCode() {
        String language = getResources().getConfiguration().locale.getLanguage();

        if (language.equals("en") || language.equals("ja") || language.equals("ko") || language.equals("ru") || language.equals("zh")) {

            if (language.equals("en")) language = "en";
            if (language.equals("ja")) language = "jp";
            if (language.equals("ko")) language = "kr";
            if (language.equals("ru")) language = "ru";
            if (language.equals("zh")) language = "cn";

        } else {
            language = "en";
        }

        return language;
    }

    /**
     * False only when getActiveNetworkInfo returns null, i.e. the system reports no active
     * network.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    /**
     * Used for 404 and 500 replies; OK only closes the dialog, which is built on the parent
     * activity like the others.
     */
    public void showServiceError() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
        builder.setTitle(R.string.error)
                .setMessage(R.string.error_service)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        AlertDialog alertDialog = builder.create();


        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the parent must be an AnimatedActivity or the cast throws, the stored
        // account must be read before a 401 can trigger login, and initViews comes last because it
        // starts the first request.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_promo_link);

        animatedParent = (AnimatedActivity) getParent();

        setTitle(getResources().getString(R.string.promotion_link__navigation));

        Toolbar toolbar = findViewById(R.id.toolbar5);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        swipeRefresh = findViewById(R.id.swipeRefreshPromo);
        loaderLayout = findViewById(R.id.rl_loader_promo_link);
        // Stays visible until applyPromoLink receives a complete reply.
        loaderLayout.setVisibility(View.VISIBLE);

        swipeRefresh.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh repeats the load; the spinner is stopped in both the success and
                // the error handler.
                loadPromoLink(getParent());
            }
        });

        // The helper's login time, still empty here, so a first 401 logs in again.
        loginTime = authManager.loginTime;

        memberDao = new MemberDao(this);
        // At least one stored account is required, since get(0) throws on an empty list; only the
        // first account's credentials are used.
        accounts = memberDao.getAllMembers();
        Account userData = accounts.get(0);
        memberId = userData.getMemberId();
        password = userData.getPassword();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animatedParent.popActivity();
            }
        });

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers, so requests still waiting in it are no longer processed
        // once the screen is gone.
        if (requestQueue != null) requestQueue.stop();
    }

}
