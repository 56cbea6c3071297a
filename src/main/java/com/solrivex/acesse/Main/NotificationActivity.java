/*
 * Shows the signed-in member's notifications as a paged list fetched with Volley, loading page 1
 * on create and on every pull or refresh, and further pages as the user scrolls. Each reply is
 * parsed from its "data" array into the shared notifications list: a page-1 reply builds a new
 * adapter from that list, while a "more" reply clears the list, fills it with just that page and
 * appends it to the existing adapter. A 401 reply triggers one automatic retry, after a fresh
 * login if the stored token time has expired. The field page tracks the last page asked for and is
 * stepped back when a "more" request fails.
 */
package com.solrivex.acesse.Main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.baoyz.widget.PullRefreshLayout;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.ApiEndpoints;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.Util.AuthManager;
import com.solrivex.acesse.announcement.AnnouncementAdapter;
import com.solrivex.acesse.database.Account;
import com.solrivex.acesse.database.MemberDao;
import com.solrivex.acesse.notifications.NotificationAdapter;
import com.solrivex.acesse.notifications.NotificationItem;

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
 * The scroll listener shows a loading row, and onLoadMore, onRefresh and the request callbacks all
 * share page, notifications, adapter and retried, so these must stay consistent across calls.
 */
public class NotificationActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, AnnouncementAdapter.OnLoadMoreListener, NotificationAdapter.OnLoadMoreListener {

    RequestQueue requestQueue;
    boolean retried; // one automatic retry after a 401, until a reply succeeds
    RecyclerView recyclerView;
    /**
     * Shared buffer filled by both parse methods; after a "more" reply it holds only that page,
     * not the whole list shown.
     */
    List<NotificationItem> notifications;
    /**
     * 1-based page number of the most recent request; onLoadMore raises it before fetching and a
     * failed "more" request lowers it again.
     */
    int page = 1;
    NotificationAdapter adapter;
    PullRefreshLayout refreshLayout;
    public String authToken = "";
    /**
     * Expected as "yyyy/MM/dd HH:mm:ss"; while empty, isTokenValid reports expired, so a 401 leads
     * to a fresh login.
     */
    public String tokenTime = "";
    String memberId, password;
    String baseUrl = ApiEndpoints.baseUrl;
    RelativeLayout ovalLayout, loaderLayout;
    ImageView ovalImage;

    /**
     * Passed to the login call on a 401 so the stored credentials can be used again.
     */
    MemberDao credentialStore;
    ArrayList<Account> credentialList;
    AuthManager tokenManager = new AuthManager();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Zero resource ids turn off the exit animation.
        overridePendingTransition(0, 0);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        setTitle(getResources().getString(R.string.notifications));
        authToken = AppState.authToken;
        Toolbar toolbar = findViewById(R.id.toolbar5);
        setSupportActionBar(toolbar);

        credentialStore = new MemberDao(this);
        credentialList = credentialStore.getAllMembers();
        // Needs at least one stored member; an empty list makes get(0) throw before the screen is
        // built.
        Account account = credentialList.get(0);
        memberId = account.getMemberId();
        password = account.getPassword();

        toolbar.setTitle(getResources().getString(R.string.notifications));

        refreshLayout = findViewById(R.id.swipeRefreshNotif);
        // Same steps as onRefresh: restart at page 1 with an empty list so the reply rebuilds the
        // adapter from scratch.
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page=1;
                notifications.clear();
                fetchNotifications(getApplicationContext(), page, "null");
            }
        });
        page = 1;
        notifications = new ArrayList<>();
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Shows the full-screen loader, which appendNotifications or the error path hides once page 1
     * has been answered.
     */
    private void setupViews() {
        loaderLayout = findViewById(R.id.rl_loader_notification);
        loaderLayout.setVisibility(View.VISIBLE);
        notifications = new ArrayList<>();
        recyclerView = findViewById(R.id.recycler_notification);
        fetchNotifications(this, page, "null");
    }

    /**
     * mode "more" marks a next-page load; any other value, such as "null", is treated as a
     * first-page load.
     */
    public void fetchNotifications(final Context context, final int pageNumber, final String mode){

        // The request path ends in the language code, "/notifications/" and the page, so a
        // Japanese device asking for page 2 gets "jp/notifications/2" after baseUrl.
        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, baseUrl + getLanguageCode() + "/notifications/"+pageNumber,
                null , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("week", String.valueOf(pageNumber));
                // Clearing the flag after a successful reply lets a later 401 earn its own single
                // retry.
                retried = false;
                refreshLayout.setRefreshing(false);
                // Non-"more" replies go to appendNotifications, which builds a new adapter; "more"
                // replies go to replaceNotifications, which adds to the current one.
                if(!mode.equals("more")){
                    appendNotifications(response);
                }else{
                    replaceNotifications(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.setRefreshing(false);
                NetworkResponse response = error.networkResponse;

                // Timeouts and lost connections arrive with no networkResponse, skip the status
                // switch and go straight to ending the loading.
                if (response!=null && response.data!=null) {
                    Log.d("Response Ticket", response.toString()+ "/" + error.getMessage());

                    switch(response.statusCode){
                        // 404 and 500 show the service-error dialog, then fall through to the
                        // common end-of-loading steps, as 422 and unlisted codes do without a
                        // dialog.
                        case 404:
                            showServiceError();
                            break;
                        case 422:
                            break;
                        case 401:
                            // A second 401 in a row is not retried and ends the loading like any
                            // other failure.
                            if (retried) {
                                break;
                            }
                            retried = true;
                            try {
                                // A token still inside its window retries the same page at once,
                                // in the same mode.
                                if (isTokenValid(tokenTime)==true){
                                    fetchNotifications(NotificationActivity.this, pageNumber, mode);
                                }else{
                                    tokenManager.login(NotificationActivity.this, memberId, password, credentialStore);
                                    // The login is given five seconds before the same page is
                                    // asked for again; the refetch is scheduled on a new
                                    // single-thread executor.
                                    Executors.newSingleThreadScheduledExecutor().schedule(new Runnable() {
                                        @Override
                                        public void run() {
                                            fetchNotifications(NotificationActivity.this, pageNumber, mode);
                                        }
                                    }, 5, TimeUnit.SECONDS);
                                }
                            } catch (ParseException e) {

                                e.printStackTrace();
                            }

                            return; // the retry's reply ends the loading
                        case 500:
                            showServiceError();
                            break;
                        default:
                            break;
                    }
                }

                // No retry follows: end the loading as a reply does, and let the failed page load again
                loaderLayout.setVisibility(View.GONE);
                // The loading row and hasMore flag are reset, and page is stepped back, so
                // scrolling again requests the same page: a failed page 3 leaves page at 2 and the
                // next onLoadMore asks for 3.
                if (mode.equals("more")) {
                    adapter.removeLoadingItem();
                    adapter.setHasMore(true);
                    page--;
                }

                // Only when no active network exists is the dialog shown; its retry button calls
                // onRefresh.
                if (!isNetworkAvailable()){
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                            getParent());
                    builder.setTitle(R.string.error)
                            .setMessage(R.string.internet_connection)
                            .setCancelable(true)
                            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Retry starts over from page 1, as a pull does, whatever page
                                    // failed.
                                    onRefresh();
                                }
                            });
                    android.support.v7.app.AlertDialog alert = builder.create();
                    try{
                        alert.show();
                    }catch (Exception e){
                        Log.d("Alertt", e.getStackTrace().toString());
                    }
                }
            }
        }){ @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        return super.parseNetworkResponse(response);
    }
        @Override
        public Map<String, String> getHeaders() {
            // Read when Volley sends the request, so the delayed retry sends whatever token
            // AppState holds at that moment.
            Map<String, String>  params = new HashMap<String, String>();
            params.put("Authorization", AppState.authToken);
            return params;
        }
    };

        // The first call builds the screen's RequestQueue from the given context.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        // Ten-second timeout with one Volley-level retry; with multiplier 1.0 the retry's timeout
        // grows to 20 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                1.0f));
        requestQueue.add(request);
    }

    public void showNotifications(List<NotificationItem> items){
        ovalLayout = findViewById(R.id.rl_oval);
        ovalImage = findViewById(R.id.oval);

        RecyclerView.LayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(manager);

        // A fresh adapter and layout manager are built on each call, so a page-1 reply replaces
        // whatever the list showed before.
        adapter = new NotificationAdapter(this, this);
        adapter.setItems(items);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The oval image is moved up by the total scroll offset so it travels with the
                // content.
                int scrollAmount = recyclerView.computeVerticalScrollOffset();
                ovalImage.setTranslationY(-scrollAmount);
                Log.d("dx dy", dx + " " + dy + " " + scrollAmount);
                TranslateAnimation anim = new TranslateAnimation( 0, 0, 0, dy );
                // Past the top the oval is drawn by the overlay layout instead of the list
                // background; at offset 0 the drawable goes back on the list and the overlay
                // hides.
                if (scrollAmount != 0){
                    ovalLayout.setVisibility(View.VISIBLE);
                    if(recyclerView.getBackground() != null)
                        recyclerView.setBackground(null);

                }else{
                    recyclerView.setBackground(getResources().getDrawable(R.drawable.oval));
                    ovalLayout.setVisibility(View.GONE);
                }

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if(dy > 0) { //check for scroll down

                    int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    // Fires on a downward scroll when the second-to-last row becomes the last
                    // visible: with 10 items, last visible position 8 adds the loading row.
                    if (lastVisiblePosition == (adapter.getItemCount()-2)) {
                        // End has been reached

                        adapter.addLoadingItem();

                    }
                }

            }
        });

    }

    /**
     * The reply must carry a "data" array. Items are added to the shared list on top of what it
     * already holds, which onRefresh empties first.
     */
    public void appendNotifications(JSONObject response){
        JSONArray notificationsArray = null;
        try {
            notificationsArray = response.getJSONArray("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        assert notificationsArray != null;
        for(int x = 0; x < notificationsArray.length(); x++){
            NotificationItem nItem = new NotificationItem();
            // A missing or non-string key stops filling this item at that field, but the partly
            // filled item is still added below.
            try {
                JSONObject item = notificationsArray.getJSONObject(x);
                nItem.setId(item.getString("notification_id"));
                nItem.setUnread(item.getString("was_read"));
                nItem.setTimestamp(item.getString("created_at"));
                nItem.setTitle(item.getString("title"));
                nItem.setBody(item.getString("content"));
                nItem.setImageUrl(item.getString("img"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifications.add(nItem);
        }
        // Hiding the loader here ends the first-page wait started in setupViews.
        showNotifications(notifications);
        loaderLayout.setVisibility(View.GONE);
    }
    /**
     * Returns true while the token time is less than 40 minutes in the past, and false for an
     * empty string.
     */
    public boolean isTokenValid(String TokenTime) throws ParseException {

        // Formatting now and parsing it back drops milliseconds, so both times compare at
        // whole-second precision.
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String dateToStr = dateFormat.format(new Date());

        if (!TokenTime.equals("")){
            Date currentdateToStr = dateFormat.parse(dateToStr);

            Date current = dateFormat.parse(TokenTime);
            // Negative when the token time lies in the past: a token stamped 41 minutes ago gives
            // about -2460 seconds.
            long diffTime = current.getTime() - currentdateToStr.getTime();

            long leftSeconds = TimeUnit.MILLISECONDS.toSeconds(diffTime);
            long leftMinutes = TimeUnit.MILLISECONDS.toMinutes(diffTime);
            Log.d("Time Seconds", String.valueOf(leftSeconds));
            Log.d("Time Minutes", String.valueOf(leftMinutes));

            // Both bounds hold only at -2400 seconds or less, so a token under 40 minutes old, or
            // stamped in the future, counts as valid.
            if(TimeUnit.MILLISECONDS.toSeconds(diffTime) <= -4
                    && TimeUnit.MILLISECONDS.toSeconds(diffTime) <= -40*60 ){

                Log.d("Time Token","" + " The end");
                return false;

            }else{
                Log.d("Time Token","" + "No the end");
                return true;
            }

        }else{
            return false;
        }

    }

    /**
     * Used for "more" replies; items parse as in appendNotifications, but a bad item here is
     * logged by dumping the whole array.
     */
    public void replaceNotifications(JSONObject response){
        // Emptying first means appendItems receives only this page's items, not the earlier pages
        // again.
        notifications.clear();
        JSONArray notificationsArray = null;
        try {
            notificationsArray = response.getJSONArray("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        assert notificationsArray != null;
        for(int x = 0; x < notificationsArray.length(); x++){
            NotificationItem nItem = new NotificationItem();
            try {
                JSONObject item = notificationsArray.getJSONObject(x);
                nItem.setId(item.getString("notification_id"));
                nItem.setUnread(item.getString("was_read"));
                nItem.setTimestamp(item.getString("created_at"));
                nItem.setTitle(item.getString("title"));
                nItem.setBody(item.getString("content"));
                nItem.setImageUrl(item.getString("img"));

            } catch (JSONException e) {
                Log.d("JSON", notificationsArray.toString());
            }
            notifications.add(nItem);

        }
        // The loading row added on scroll is taken away before the new rows go in, and hasMore is
        // set again so the next scroll can load further.
        adapter.removeLoadingItem();
        adapter.appendItems(notifications);
        adapter.setHasMore(true);
    }

    @Override
    public void onLoadMore() {
        // The page number advances before the request; a failed request steps it back.
        page++;
        fetchNotifications(this, page, "more");
    }

    @Override
    public void onRefresh() {
        // Restarting at page 1 with an empty list makes the reply take the first-page path and
        // rebuild the adapter.
        page = 1;
        notifications.clear();
        fetchNotifications(this, page, "null");
    }

    protected boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Any active network info counts as available, whether or not it is connected.
        return (networkInfo != null);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue keeps queued requests from being sent after the screen has closed.
        if (requestQueue != null) requestQueue.stop();
    }

    //get language from the device settings
    public String getLanguageCode(){
        String lang = getResources().getConfiguration().locale.getLanguage();
        // Maps the device language to the server's codes, for example "ko" to "kr" and "zh" to
        // "cn"; "de" or any other language gets "en".
        if(lang.equals("en") || lang.equals("ja") || lang.equals("ko") || lang.equals("ru") || lang.equals("zh")){
            if(lang.equals("en")) lang = "en";
            if(lang.equals("ja")) lang = "jp";
            if(lang.equals("ko")) lang = "kr";
            if(lang.equals("ru")) lang = "ru";
            if(lang.equals("zh")) lang = "cn";
        }else {
            //if language isn't one of the five, english is the default language
            lang = "en";
        }
        return lang;
    }

    //error when the server has a problem
    public void showServiceError(){
        // The OK button does nothing beyond closing the dialog, which can also be cancelled.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getParent());
        builder.setTitle(R.string.error)
                .setMessage(R.string.error_service)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }
}
