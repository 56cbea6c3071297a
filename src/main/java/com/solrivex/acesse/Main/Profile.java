/*
 * Shows the signed-in member's profile screen, which loads balances, cash, rank and avatar from
 * the API in two chained requests. onCreate reads the stored member credentials, shows a blocking
 * progress dialog and calls fetchBalances. That reply goes to populateBalances, which keeps the
 * array in balanceArray and then calls fetchSales; its reply goes to populateMemberSummary, which
 * fills the balance, rank and avatar views and closes the dialog. Both requests share one
 * RequestQueue, the retried flag and AppState.authToken, which is read as the Authorization header
 * when each request is sent. A 401 gets one retry, after a re-login when the stored token time is
 * judged expired; other failures end the loading state and may offer a retry dialog.
 */
package com.solrivex.acesse.Main;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.baoyz.widget.PullRefreshLayout;
import com.solrivex.acesse.ActivityGroupTabs.AnimatedActivity;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.ApiEndpoints;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.Util.AuthManager;
import com.solrivex.acesse.database.Account;
import com.solrivex.acesse.database.MemberDao;
import com.solrivex.acesse.announcement.AnnouncementAdapter;
import com.solrivex.acesse.login.LoginForm;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs inside a parent activity: dialogs are built on getParent(), and onCreate casts that parent
 * to AnimatedActivity.
 */
public class Profile extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,AnnouncementAdapter.OnLoadMoreListener {

    /**
     * Hidden once the summary has been applied or a request has failed.
     */
    RelativeLayout loaderLayout;

    PullRefreshLayout swipeRefresh;
    /**
     * Shown in onCreate before any request; closed by populateMemberSummary or by the error paths.
     */
    ProgressDialog loadingDialog;

    String baseUrl = ApiEndpoints.baseUrl;
    /**
     * Copied from AppState.authToken in onCreate; the request headers read AppState.authToken
     * directly instead.
     */
    public String authorization = "";

    /**
     * Reset to 1 on each refresh and passed to fetchBalances as its week argument.
     */
    int currentPage = 1;

    /**
     * One LoginForm per balance entry, with the entry's name in username and its balance in
     * password; cleared before each refresh so entries are not appended twice.
     */
    List<LoginForm> balanceItems;
    /**
     * Keys "0", "1", … hold "name|balance" strings from the balances reply, and the summary adds
     * named keys such as "aBey" and "levelInfo". The map is not cleared on refresh, so later
     * replies overwrite entries by key.
     */
    Map<String,String> profileValues;
    /**
     * Latest balances reply. populateMemberSummary reads indexes 0 to 4 from it, so it must be set
     * before the summary arrives.
     */
    JSONArray balanceArray;
    JSONObject currentBalance;

    AnimatedActivity parentActivity;
    LinearLayout hideAllLayout, viewAllLayout, sixthLayout;
    CardView viewAllCard;
    RelativeLayout cashLayout;
    ImageView ovalImage, regLevel, fqLevel;
    RelativeLayout ovalLayout;
    /**
     * Kept so that the 401 handlers can pass it to sessionHelper.login.
     */
    MemberDao accountStore;
    ArrayList<Account> accounts;
    TextView abeyValue,acreditsValue,giftValue,irewardsValue, irewardsTitle, giftTitle,
            acreditsTitle,cashAvailableValue,cashPendingValue,youle888Title,youle888Value,
            yanbaoTitle,yanbaoValue,esportTitle,esportValue,gsTitle,gsValue,rankActive,rankExplain,
            rankFq,viewAllText,memberTxt;
    CircleImageView memberAvatar;

    String currencySymbol = "$";
    ScrollView profileScroller;

    /**
     * Taken from the first stored account; used for re-login and for the member number label.
     */
    String memberId, password;
    Boolean firstLoad = true;

    /**
     * Starts empty, which isSessionValid treats as expired, so a 401 with this value goes to
     * re-login.
     */
    public String tokenTime = "";
    AuthManager sessionHelper = new AuthManager();

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // If no member is stored, accounts.get(0) throws and the catch swallows it. memberId,
        // password and parentActivity then stay null, and the 401 re-login path runs with null
        // credentials.
        try {
            accountStore = new MemberDao(this);

            accounts = accountStore.getAllMembers();

            Account account = accounts.get(0);

            memberId = account.getMemberId();
            password = account.getPassword();

            parentActivity = (AnimatedActivity) getParent();

        }catch (Exception ex){

        }

        // Built on the parent activity's window because this activity is embedded in it. It is
        // shown before the first request, so the screen stays blocked until the summary arrives or
        // a request fails.
        loadingDialog = new ProgressDialog(getParent());
        loadingDialog.setMessage(getResources().getString(R.string.please_wait));
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();

        // Created before the first fetch because populateBalances writes into it.
        profileValues = new HashMap<>();
        authorization = AppState.authToken;

        Toolbar toolbar = findViewById(R.id.toolbar5);
        setSupportActionBar(toolbar);
        String toolbarName = getResources().getString(R.string.profile__navigation);
        toolbar.setTitle(toolbarName);

        swipeRefresh = findViewById(R.id.swipeRefreshNotif);
        abeyValue = findViewById(R.id.abey_value);
        acreditsValue = findViewById(R.id.acredits_value);
        giftValue = findViewById(R.id.gift_value);
        irewardsValue = findViewById(R.id.irewards_value);
        loaderLayout = findViewById(R.id.rl_loader_notification);
        rankExplain = findViewById(R.id.rank_explain);
        rankActive = findViewById(R.id.is_rank_active);
        ovalImage = findViewById(R.id.oval);
        ovalLayout = findViewById(R.id.rl_oval);
        rankFq = findViewById(R.id.rank_fq);
        cashAvailableValue = findViewById(R.id.cash_available_value);
        cashPendingValue = findViewById(R.id.cash_pending_value);
        youle888Title = findViewById(R.id.youle888_title);
        youle888Value = findViewById(R.id.youle888_value);
        sixthLayout = findViewById(R.id.sixth_layout);
        yanbaoTitle = findViewById(R.id.yanbao_title);
        yanbaoValue = findViewById(R.id.yanbao_value);
        esportTitle = findViewById(R.id.esport_title);
        esportValue = findViewById(R.id.esport_value);
        gsTitle = findViewById(R.id.gs_title);
        gsValue = findViewById(R.id.gs_value);
        regLevel = findViewById(R.id.reg_level);
        fqLevel = findViewById(R.id.fq_level);
        viewAllCard = findViewById(R.id.view_all);
        cashLayout = findViewById(R.id.cash_layout);
        viewAllLayout = findViewById(R.id.view_all_layout);
        viewAllText = findViewById(R.id.view_all_text);
        memberAvatar = findViewById(R.id.member_avatar);
        memberTxt = findViewById(R.id.member_txt);
        irewardsTitle = findViewById(R.id.irewards_title);
        giftTitle = findViewById(R.id.gift_title);
        acreditsTitle = findViewById(R.id.acredits_title);
        profileScroller = findViewById(R.id.profilescroller);
        hideAllLayout = findViewById(R.id.hide_all_layout);
        hideAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The bottom of the last child plus the bottom padding gives the full content
                // height.
                int endY = profileScroller.getChildAt(profileScroller.getChildCount() - 1).getBottom()
                        + profileScroller.getPaddingBottom();

                // Animates scrollY toward minus the content height over one second; ScrollView
                // clamps scroll positions to its range, so the view ends at the top.
                ObjectAnimator.ofInt(profileScroller, "scrollY",  -endY).setDuration(1000).start();
                // The 1000 ms delay matches the animation's duration, so the cash section
                // collapses only after the scroll has finished.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cashLayout.setVisibility(View.GONE);
                        viewAllCard.setVisibility(View.VISIBLE);
                    }
                }, 1000);
            }
        });

        viewAllCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The section is made visible first so that the next layout includes it.
                cashLayout.setVisibility(View.VISIBLE);
                // Posting waits for the layout pass, so the last child's bottom already includes
                // the newly shown cash section; measured earlier, the target would fall short of
                // the real end.
                profileScroller.post(new Runnable() {
                    @Override
                    public void run() {

                        int endY = profileScroller.getChildAt(profileScroller.getChildCount() - 1).getBottom()
                                + profileScroller.getPaddingBottom();

                        ObjectAnimator.ofInt(profileScroller, "scrollY",  endY).setDuration(1000).start();
                    }
                });
                // The card hides at once while the scroll animation continues.
                viewAllCard.setVisibility(View.GONE);
            }
        });

        profileScroller.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Offsets the oval image by the scroll distance, for example scrollY 120 gives
                // translationY -120.
                ovalImage.setTranslationY(-profileScroller.getScrollY());
                Log.d("dx dy",profileScroller.getScrollX()+" "+profileScroller.getScrollY()+" "+profileScroller.getScrollY());
                TranslateAnimation animation = new TranslateAnimation(0f, 0f, 0f, profileScroller.getScrollY());
                // At any nonzero scroll the oval overlay is shown and the scroller loses its
                // background. Back at 0, the drawable returns to the scroller and the overlay
                // hides.
                if (profileScroller.getScrollY() != 0){
                    ovalLayout.setVisibility(View.VISIBLE);
                    ovalImage.setBackground(getResources().getDrawable(R.drawable.oval_black));
                    // The background is cleared only when it is present, so repeated scroll events
                    // do not reset it again.
                    if (profileScroller.getBackground() != null) {
                        profileScroller.setBackground(null);
                    }
                }else{
                    profileScroller.setBackground(getResources().getDrawable(R.drawable.oval_black));
                    ovalLayout.setVisibility(View.GONE);
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull resets to page 1, clears the list and reloads, then collapses the cash
                // section behind the view-all card again.
                currentPage = 1;
                balanceItems.clear();
                fetchBalances(getApplicationContext(), currentPage, "null");
                cashLayout.setVisibility(View.GONE);
                viewAllCard.setVisibility(View.VISIBLE);
                viewAllLayout.setVisibility(View.VISIBLE);
            }
        });

        currentPage = 1;

        // Created after the pull listener is registered; no pull can fire before onCreate returns,
        // so the listener's clear() always sees a list.
        balanceItems = new ArrayList<>();

        // Starts the balances-then-summary chain; "null" is a literal string, so the reply fills
        // the screen.
        fetchBalances(this,currentPage, "null");

    }

    RequestQueue requestQueue;
    boolean retried; // one automatic retry after a 401, until a reply succeeds

    /**
     * week is only logged and used for retries; the URL never includes it. A loadMode value of
     * "more" drops the response. Every other value, including the literal string "null", fills
     * the screen.
     */
    public void fetchBalances(Context context, final int week, final String loadMode){

        // The URL ends in the mapped language code, for example baseUrl + "balances/kr" on a
        // Korean device.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                baseUrl+"balances"+"/"+ getLanguageCode(), null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("week", String.valueOf(week));
                        Log.d("json1", String.valueOf(response));
                        // A successful reply clears the flag, so a later 401 gets its own single
                        // retry.
                        retried = false;
                        swipeRefresh.setRefreshing(false);
                        if (loadMode.equals("more")) {
                        } else {
                            // Fills the lists and goes on to request the summary.
                            populateBalances(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        swipeRefresh.setRefreshing(false);
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null && networkResponse.data != null) {
                            Log.d("Response Ticket", networkResponse.toString() + "/" + error.getMessage());
                            // Only 500, 404, 422 and 401 get handling.
                            switch (networkResponse.statusCode) {
                                case 500:
                                    // 500 and 404 close the dialog and show the service error,
                                    // then continue to the common failure steps below the switch.
                                    loadingDialog.dismiss();
                                    showServiceError();
                                    break;
                                case 404:
                                    loadingDialog.dismiss();
                                    showServiceError();
                                    break;
                                case 422:
                                    // 422 closes the dialog without an alert.
                                    loadingDialog.dismiss();
                                    break;
                                // Invalid Authentication.
                                case 401:
                                    // A second 401 in a row takes the common failure path instead
                                    // of retrying again.
                                    if (retried) {
                                        break;
                                    }
                                    retried = true;
                                    try {
                                        //Handle Token Expiration Here
                                        if (isSessionValid(tokenTime)){
                                            // While the token time is still within its window, the
                                            // same request is sent again at once.
                                            fetchBalances(getParent(),week, "null");
                                        }else{
                                            // Otherwise the member logs in again with the stored
                                            // credentials and account store.
                                            sessionHelper.login(Profile.this,memberId,password,accountStore);

                                            // The retry is scheduled only if AppState.loggedIn
                                            // reads true as soon as login returns; if not, no
                                            // request follows.
                                            if (AppState.loggedIn) {
                                                // Each 401 creates a new single-thread executor, and
                                                // the retry is queued from that thread five seconds
                                                // later.
                                                Executors.newSingleThreadScheduledExecutor().schedule(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        fetchBalances(getParent(),week,"null");
                                                    }
                                                },5, TimeUnit.SECONDS);
                                            }
                                        }
                                    } catch (ParseException e) {
                                        // A tokenTime that does not match yyyy/MM/dd HH:mm:ss
                                        // lands here, and no retry is sent.
                                        e.printStackTrace();
                                    }
                                    return; // the retry's reply ends the loading
                            }
                        }
                        // No retry follows: end the loading as the summary does.
                        loadingDialog.dismiss();
                        loaderLayout.setVisibility(View.GONE);
                        // Connectivity is checked only after a failure; with no active network, a
                        // dialog offers a retry.
                        if (!isNetworkAvailable()){
                            AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
                            builder.setTitle(R.string.error).
                                    setMessage(R.string.internet_connection).setCancelable(true).
                                    setPositiveButton(R.string.retry,

                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,

                                                                    int id) {
                                                    // Retry restarts the whole chain from the balances
                                                    // request with week 1.
                                                    fetchBalances(Profile.this,1, "null");
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            // Showing is wrapped because the parent window may not accept the
                            // dialog; a failure is only logged.
                            try {
                                alert.show();
                            } catch (Exception e) {
                                Log.d("Alertt", e.getStackTrace().toString());
                            }

                        }
                    }
                }
        ){
            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                // Passes the response through unchanged.
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                // The header is built on each send, so a token refreshed by a re-login is used by
                // the retry.
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", AppState.authToken);
                return headers;
            }

        };

        // The first call creates the screen's RequestQueue; the summary uses it too.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);

        // 60-second timeout, one retry and a backoff multiplier of 1, so the second attempt also
        // waits 60 seconds; the error listener can fire after about two minutes.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(60000,1,1f));

        requestQueue.add(jsonArrayRequest);
    }

    public void populateBalances(JSONArray response ){
        Log.d("JSON", response.toString());

        balanceArray = response;

        Log.d("JSON",response.toString());
        assert response != null;

        // A missing name or balance is logged, and an empty LoginForm is still added, which keeps
        // balanceItems aligned with the reply's indexes.
        for (int i = 0; i< response.length();i++){
            LoginForm wallet = new LoginForm();

            try {
                JSONObject balanceObject = response.getJSONObject(i);
                wallet.setUsername(balanceObject.getString("name"));
                wallet.setPassword(balanceObject.getString("balance"));
                // For example, entry {"name":"Gift","balance":"12.50"} at index 1 is stored under
                // "1" as "Gift|12.50".
                profileValues.put(String.valueOf(i),balanceObject.getString("name")+"|"+balanceObject.getString("balance"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            balanceItems.add(wallet);

        }

        // The summary is requested only after balanceArray is set, because populateMemberSummary
        // reads from it; "" is not "more", so its reply fills the screen.
        fetchSales(this,1,"");

    }

    public void populateMemberSummary(JSONObject response ){
        // Holds the nested memberBalancesFormat block of the summary reply.
        JSONObject blockObject = null;
        try {
            blockObject = response.getJSONObject("memberBalancesFormat");

            // A missing key stops the copying at that point; the exception is only logged.
            profileValues.put("levelInfo",response.getString("levelInfo"));
            profileValues.put("fullyQualLevel",response.getString("fullyQualLevel"));
            profileValues.put("isActivePsv",response.getString("isActivePsv"));
            profileValues.put("levelPicture",response.getString("levelPicture"));
            profileValues.put("fqLevelPicture",response.getString("fqLevelPicture"));
            profileValues.put("avatarImage",response.getString("avatarImage"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        assert blockObject != null;
        LoginForm mainBal = new LoginForm();
        LoginForm cashObject = new LoginForm();
        mainBal.setUsername("aBey");
        try {
            // Cash figures go into profileValues before any view reads them below.
            profileValues.put("aBey",blockObject.getString("aBey"));
            profileValues.put("gCashAvailable", blockObject.getString("gCashAvailable"));
            profileValues.put("iCashAvailable", blockObject.getString("iCashAvailable"));
            profileValues.put("iCashPending", blockObject.getString("iCashPending"));

            abeyValue.setText(profileValues.get("aBey"));

            // balanceArray needs at least five entries. With fewer, getJSONObject throws at the
            // first missing index, the views after that keep their text, and the loader is still
            // hidden below.
            currentBalance = balanceArray.getJSONObject(0);
            irewardsTitle.setText(currentBalance.getString("name"));
            irewardsValue.setText(currentBalance.getString("balance"));

            currentBalance = balanceArray.getJSONObject(1);
            giftValue.setText(currentBalance.getString("balance"));
            giftTitle.setText(currentBalance.getString("name"));

            currentBalance = balanceArray.getJSONObject(2);
            // The aCredits value comes from the summary block, while its title comes from balance
            // entry 2.
            acreditsValue.setText(response.getJSONObject("memberBalancesFormat").getString("aCreditsBalance"));
            acreditsTitle.setText(currentBalance.getString("name"));

            // Index 4 feeds the esport row and index 3 the gs row, so the read order differs from
            // the index order.
            currentBalance = balanceArray.getJSONObject(4);
            esportTitle.setText(currentBalance.getString("name"));
            esportValue.setText(currentBalance.getString("balance"));

            currentBalance = balanceArray.getJSONObject(3);
            gsTitle.setText(currentBalance.getString("name"));
            gsValue.setText(currentBalance.getString("balance"));

            rankExplain.setText(profileValues.get("levelInfo"));
            cashAvailableValue.setText(profileValues.get("iCashAvailable"));
            cashPendingValue.setText(profileValues.get("iCashPending"));
            String levelPic = profileValues.get("levelPicture");
            String fqLevelPic = profileValues.get("fqLevelPicture");
            String avatarPicture = profileValues.get("avatarImage");
            // The sixth row is shown only when getLanguageCode returns "cn", which means the
            // device language is zh.
            if (!getLanguageCode().equals("cn")){
                sixthLayout.setVisibility(View.GONE);
            }else{
                sixthLayout.setVisibility(View.VISIBLE);
            }
            // Picasso loads each image asynchronously and sets it on its view when it arrives.
            Picasso.get()
                    .load(levelPic)
                    .into(regLevel);
            Picasso.get()
                    .load(fqLevelPic)
                    .into(fqLevel);
            Picasso.get()
                    .load(avatarPicture)
                    .into(memberAvatar);
            // For example, memberId "1234" shows as "#1234".
            memberTxt.setText("#"+memberId);
            // Any value containing "true" counts as active and is shown in green; anything else
            // shows the inactive text in red.
            if(profileValues.get("isActivePsv").contains("true")){
                rankActive.setText(getResources().getString(R.string.active));
                rankActive.setTextColor(ContextCompat.getColor(this,R.color.green_toolbar));
            }else{
                rankActive.setText(getResources().getString(R.string.inactive));
                rankActive.setTextColor(ContextCompat.getColor(this,R.color.red_for_login));
            }
            rankFq.setText(profileValues.get("fullyQualLevel"));
            // Dismissing is skipped when the activity is already finishing.
            if (!isFinishing() && loadingDialog!= null) {
                loadingDialog.dismiss();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The loader is hidden even when parsing stopped partway.
        loaderLayout.setVisibility(View.GONE);



    }

    public boolean isSessionValid(String tokenTime) throws ParseException {
        // The current time is formatted and parsed back with the same pattern, which drops
        // milliseconds, so both times compare at whole seconds.
        DateFormat loginTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String todayTime = loginTime.format(new Date());
        Date dateObj = loginTime.parse(todayTime);

        // An empty token time counts as expired.
        if (tokenTime.equals("")){
            return false;
        }

        Date timeTokenDate = loginTime.parse(tokenTime);

        long tokenAPITime = timeTokenDate.getTime();
        long currentTime = dateObj.getTime();
        // The difference is negative when the token time lies in the past.
        long timeDiffEpoch = tokenAPITime - currentTime;

        String epochTimeSecs = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(timeDiffEpoch));
        String epochTimeMins = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(timeDiffEpoch));
        Log.d("Time Seconds", epochTimeSecs);
        Log.d("Time Minutes", epochTimeMins);

        // Because -2400 already implies -4, false results only when the token time is 2400 seconds
        // or more before now. Token 10:00:00 with now 10:45:00 gives -2700 and false; now 10:30:00
        // gives -1800 and true; a future token time also gives true.
        if (TimeUnit.MILLISECONDS.toSeconds(timeDiffEpoch) <= -4 && TimeUnit.MILLISECONDS.toSeconds(timeDiffEpoch) <= -2400) {
            Log.d("Time Token"," The end");
            return false;
        }else{
            Log.d("Time Token","No the end");
        }

        return true;
    }

    /**
     * Loads the member summary. loadMode follows the same "more" rule as fetchBalances, and
     * week is used only for logging and retries.
     */
    public void fetchSales(Context context, final int week, final String loadMode){

        // Unlike the balances URL, this one carries no language code.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                baseUrl+"sales", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("week", String.valueOf(week));
                        // Shares the retried flag with fetchBalances, so a success here also
                        // re-arms the retry for the balances request.
                        retried = false;
                        swipeRefresh.setRefreshing(false);
                        if (loadMode.equals("more")) {
                        } else {
                            populateMemberSummary(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        swipeRefresh.setRefreshing(false);
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null && networkResponse.data != null) {
                            Log.d("Response Ticket", networkResponse.toString() + "/" + error.getMessage());
                            switch (networkResponse.statusCode) {
                                case 500:
                                    loadingDialog.dismiss();
                                    showServiceError();
                                    break;
                                case 404:
                                    loadingDialog.dismiss();
                                    showServiceError();
                                    break;
                                case 422:
                                    loadingDialog.dismiss();
                                    break;
                                // Invalid Authentication.
                                case 401:
                                    if (retried) {
                                        break;
                                    }
                                    retried = true;
                                    try {
                                        //Handle Token Expiration Here
                                        if (isSessionValid(tokenTime)){
                                            // While the token time is within its window, the same
                                            // request is sent again at once.
                                            fetchSales(getParent(), week, "null");
                                        }else{
                                            // Unlike fetchBalances, the retry below is scheduled
                                            // whatever AppState.loggedIn holds after login.
                                            sessionHelper.login(Profile.this,memberId,password,accountStore);

                                            Executors.newSingleThreadScheduledExecutor().schedule(new Runnable() {
                                                @Override
                                                public void run() {
                                                    fetchSales(Profile.this,week,"null");
                                                }
                                            },5, TimeUnit.SECONDS);
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    // Same return as in fetchBalances, so the error path below
                                    // does not run after a retry has been sent.
                                    return; // the retry's reply ends the loading
                            }
                        }
                        // No retry follows: end the loading as the summary does.
                        loadingDialog.dismiss();
                        loaderLayout.setVisibility(View.GONE);
                        if (!isNetworkAvailable()){
                            loadingDialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
                            builder.setTitle(R.string.error).
                                    setMessage(R.string.internet_connection).setCancelable(true).
                                    setPositiveButton(R.string.retry,

                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,

                                                                    int id) {
                                                    // Retry here also starts at fetchBalances, so
                                                    // balances are reloaded before the summary is
                                                    // requested again.
                                                    fetchBalances(Profile.this,1, "null");
                                                }
                                            });
                            builder.create().show();

                        }
                    }
                }
        ){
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
        };

        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);

        // 10-second timeout with one retry, so the error listener can fire after about 20 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(10000,1,1f));

        requestQueue.add(request);
    }

    @Override
    public void onRefresh() {
        // Same reset and reload as the pull listener in onCreate, but the cash section's
        // visibility is left as it is.
        currentPage = 1;
        balanceItems.clear();
        fetchBalances(this,currentPage, "null");

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so that requests still queued are not sent after the
        // screen is gone.
        if (requestQueue != null) requestQueue.stop();
    }

    public String getLanguageCode(){
        // Maps the device language to the API's code: en to en, ja to jp, ko to kr, ru to ru and
        // zh to cn.
        String languageCode = getResources().getConfiguration().locale.getLanguage();
        if(languageCode.equals("en") || languageCode.equals("ja") || languageCode.equals("ko")
                || languageCode.equals("ru") || languageCode.equals("zh")){
            if (languageCode.equals("en")){
                languageCode = "en";
            } if (languageCode.equals("ja")){
                languageCode = "jp";
            }
            if (languageCode.equals("ko")){
                languageCode = "kr";
            }
            if (languageCode.equals("ru")){
                languageCode = "ru";
            }
            if (languageCode.equals("zh")){
                languageCode = "cn";
            }
            return languageCode;
        }else{
            // Any other language falls back to en, for example fr gives "en".
            languageCode = "en";
        }
        return languageCode;
    }

    protected boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        // True whenever the system reports an active network, without checking whether it is
        // connected.
        return activeInfo != null;
    }

    public void showServiceError(){
        // Shown on the parent's window; OK only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
        builder.setTitle(R.string.error).
                setMessage(R.string.error_service).setCancelable(true).
                setPositiveButton(R.string.ok,

                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,

                                                int id) {
                            }
                        });
        builder.create().show();
    }
}
