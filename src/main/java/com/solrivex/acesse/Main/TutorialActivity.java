/*
 * Shows the server's tutorial list, grouped by category, in an expandable list inside a parent
 * activity. onCreate reads credentials from the first stored account, sets up the toolbar and
 * pull-to-refresh, then calls loadTutorials. A successful reply goes to showTutorials, which
 * builds the list; tapping an item opens its link in a browser. When a reply fails with 401, 307
 * or 500, the error handler starts a login through AuthManager and calls loadTutorials again 5
 * seconds later. The retried flag allows only one such retry until a reply succeeds. The
 * Authorization header is read from AppState.authToken when the request is sent, and a successful
 * login replaces that value.
 */
package com.solrivex.acesse.Main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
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
import com.solrivex.acesse.ActivityGroupTabs.AnimatedActivity;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.ApiEndpoints;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.Util.AuthManager;
import com.solrivex.acesse.database.Account;
import com.solrivex.acesse.database.MemberDao;
import com.solrivex.acesse.expandable.ChildItem;
import com.solrivex.acesse.expandable.ExpandableAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TutorialActivity extends AppCompatActivity {

    /**
     * Filled in onCreate from the member database; only the first entry is read.
     */
    ArrayList<Account> accounts;
    MemberDao memberDao;

    RequestQueue requestQueue;
    RelativeLayout tutorialLayout, loaderLayout;

    PullRefreshLayout refreshLayout;
    /**
     * Copied from the first stored account and passed to AuthManager.login on each automatic
     * retry.
     */
    String memberId, password;

    /**
     * The hosting activity; the toolbar's navigation button asks it to pop this screen.
     */
    AnimatedActivity animatedParent;

    ImageView ovalImage;
    boolean retried; // one automatic retry after an error, until a reply succeeds

    /**
     * Builds a new request on every call, so each retry starts fresh; the screen's queue is made
     * by the first call.
     */
    public void loadTutorials(Context context) {

        // A fresh AuthManager for each load, so each login it starts builds its own Volley queue.
        final AuthManager authManager = new AuthManager();

        // The URL is the base URL, then the language code, then "tutorials". For example, a
        // Japanese locale gives the segment "jp/tutorials".
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                ApiEndpoints.tutorialsUrl(getLanguageCode()),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Clearing the flag after a success lets a later failure earn one more
                        // automatic retry.
                        retried = false;
                        showTutorials(response);
                        // Only the pull-to-refresh spinner is stopped here; showTutorials hides
                        // the loader itself.
                        refreshLayout.setRefreshing(false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Both progress indicators are cleared first, so they stop whichever
                        // branch follows.
                        loaderLayout.setVisibility(View.GONE);
                        refreshLayout.setRefreshing(false);
                        NetworkResponse response = error.networkResponse;
                        // Failures with no reply body, such as a timeout, skip the status switch
                        // and reach only the connectivity check below.
                        if (response != null && response.data != null) {

                            Log.d("Response Ticket", response.toString() + error.getMessage());
                            Log.d("Response Ticket2", response.headers.toString() + Arrays.toString(response.data) + error.getMessage());

                            // The 401, 307 and 500 cases start a login and retry 5 seconds later
                            // without waiting for the login reply, once: a retry that fails the same
                            // way ends the load.
                            switch (response.statusCode) {
                                case 401:
                                    // A second 401 in a row ends the load with no message.
                                    if (retried) break;
                                    retried = true;
                                    // log in again, then retry the request a few seconds later
                                    authManager.login(TutorialActivity.this, memberId, password, memberDao);

                                    // A new single-thread scheduler is made for each retry, and
                                    // the reload runs on its thread. By then requestQueue already
                                    // exists, so the context argument is not used to build a
                                    // queue.
                                    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                                    scheduler.schedule(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadTutorials(getParent());
                                        }
                                    }, 5, TimeUnit.SECONDS);
                                    break;
                                // A 404 shows the service error dialog and never retries.
                                case 404:
                                    //not found
                                    showServiceError();
                                    break;
                                // A 422 ends the load with only the indicators cleared.
                                case 422:
                                    //bad data
                                    break;
                                case 500:
                                    // The error dialog appears when no retry follows.
                                    if (retried) {
                                        // A second 500 in a row shows the service error dialog
                                        // instead of retrying.
                                        showServiceError();
                                        break;
                                    }
                                    retried = true;
                                    authManager.login(TutorialActivity.this, memberId, password, memberDao);

                                    ScheduledExecutorService scheduler1 = Executors.newSingleThreadScheduledExecutor();
                                    scheduler1.schedule(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadTutorials(getParent());
                                        }
                                    }, 5, TimeUnit.SECONDS);
                                    //server error
                                    break;
                                // Handled the same way as 401: one login, then one delayed reload.
                                case 307:
                                    if (retried) break;
                                    retried = true;
                                    authManager.login(TutorialActivity.this, memberId, password, memberDao);

                                    ScheduledExecutorService scheduler2 = Executors.newSingleThreadScheduledExecutor();
                                    scheduler2.schedule(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadTutorials(getParent());
                                        }
                                    }, 5, TimeUnit.SECONDS);
                                    break;
                            }
                        }

                        // This check runs for every error, whatever the status branch did, so a
                        // retry may be scheduled and the dialog shown together.
                        if (!isNetworkAvailable()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
                            builder.setTitle(R.string.error).setMessage(R.string.internet_connection)
                                    .setCancelable(true)
                                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Each tap on Retry starts a full new load with its
                                            // own request.
                                            loadTutorials(getParent());
                                        }
                                    });

                            AlertDialog alert = builder.create();

                            // If the dialog cannot be shown, the failure is logged so the error
                            // handler does not crash.
                            try {
                                alert.show();
                            } catch (Exception e) {
                                Log.d("Alertt", e.getStackTrace().toString());
                            }
                        }
                    }
                }
        ) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                return super.parseNetworkResponse(response);
            }

            // Headers are built when Volley sends the request. An empty token gives an empty
            // Authorization value, and after a successful login the value is "Bearer " plus the
            // token.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", AppState.authToken);
                headers.put("Content-Type", "application/json");
                headers.put("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2171.95 Safari/537.36");
                return headers;
            }
        };
        // One queue per screen, created on the first load and reused by refreshes and retries;
        // onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        // A 10 s timeout with one Volley retry and multiplier 1.0. The second attempt gets 10000 +
        // 10000 × 1.0 = 20000 ms before the error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0F));
        requestQueue.add(request);
    }

    /**
     * Expects "success" to be an array of categories, each with "category_name" and a "tutorials"
     * array of objects with "text" and "link". groupNames and groupChildren are filled in step, so
     * index i of one matches index i of the other, as the adapter and click handler need.
     */
    public void showTutorials(JSONObject tutorials) {

        final ArrayList<ArrayList<ChildItem>> groupChildren = new ArrayList<>();
        final ArrayList<String> groupNames = new ArrayList<String>();

        JSONArray tutorialslist;
        try {
            tutorialslist = tutorials.getJSONArray("success");

            for (int i = 0; i < tutorialslist.length(); i++) {
                JSONArray tutorialArray;
                ArrayList<ChildItem> childItems = new ArrayList<>();

                JSONObject category = tutorialslist.getJSONObject(i);
                groupNames.add(category.getString("category_name"));
                tutorialArray = category.getJSONArray("tutorials");
                for (int j = 0; j < tutorialArray.length(); j++) {
                    ChildItem childItem = new ChildItem();

                    JSONObject object = tutorialArray.getJSONObject(j);

                    // getString throws if a key is missing, which abandons the whole parse; the
                    // list is then not attached at all.
                    String title = object.getString("text");
                    String link = object.getString("link");

                    childItem.setText(title);
                    childItem.setDetail(link);

                    childItems.add(childItem);
                    System.out.println(object);
                }
                groupChildren.add(childItems);
            }
            System.out.println(groupChildren);

            ExpandableListView listView = findViewById(R.id.tutorials_list);
            // The adapter gets the parent activity as its context, like the dialogs.
            listView.setAdapter(new ExpandableAdapter(getParent(), groupChildren, groupNames));
            listView.setDividerHeight(0);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Each scroll callback sets the list background and keeps tutorialLayout
                    // hidden.
                    listView.setBackgroundColor(getResources().getColor(R.color.list_background));
                    tutorialLayout.setVisibility(View.GONE);
                }
            });
            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                    String url = "https:" + groupChildren.get(groupPosition).get(childPosition).getDetail();
                    String processedUrl = url.replaceAll(" ", "%20");
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(processedUrl));
                    startActivity(i);

                    // Returning false reports the click as not consumed.
                    return false;
                }
            });
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        // The loader is hidden whether or not parsing succeeded.
        loaderLayout.setVisibility(View.GONE);
    }

    /**
     * Maps the locale language to the API segment: en→en, ja→jp, ko→kr, ru→ru, zh→cn. Any other
     * language falls back to en.
     */
    public String getLanguageCode() {

        String languageToLoad = getResources().getConfiguration().locale.getLanguage();

        String languageCode = "";

        if (languageToLoad.equals("en") || languageToLoad.equals("ja") || languageToLoad.equals("ko") || languageToLoad.equals("ru") || languageToLoad.equals("zh")) {

            if (languageToLoad.equals("en"))
                languageCode = "en";

            if (languageToLoad.equals("ja"))
                languageCode = "jp";

            if (languageToLoad.equals("ko"))
                languageCode = "kr";

            if (languageToLoad.equals("ru"))
                languageCode = "ru";

            if (languageToLoad.equals("zh"))
                languageCode = "cn";

        } else {
            languageCode = "en";
        }

        return languageCode;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns true whenever an active network exists, without checking whether it is
        // connected.
        return activeNetworkInfo != null;
    }

    /**
     * Built on the parent activity; OK only closes the dialog.
     */
    public void showServiceError() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
        builder.setTitle(R.string.error).setMessage(R.string.error_service)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });


        AlertDialog alert = builder.create();

        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        // Dialogs, the list adapter and every load use this parent as their context.
        animatedParent = (AnimatedActivity) this.getParent();

        ovalImage = findViewById(R.id.tutorial_oval);
        loaderLayout = findViewById(R.id.rl_loader_tutorial);
        tutorialLayout = findViewById(R.id.tutorialLayout);
        // Until the first reply arrives, the list area stays hidden and the loader is shown.
        tutorialLayout.setVisibility(View.GONE);

        loaderLayout.setVisibility(View.VISIBLE);

        refreshLayout = findViewById(R.id.swipeRefreshTutorial);
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh runs a full reload through the same error and retry handling.
                loadTutorials(getParent());

            }
        });

        final Toolbar actionBarToolbar = findViewById(R.id.tutorial_toolbar);

        setSupportActionBar(actionBarToolbar);

        actionBarToolbar.setTitle(getResources().getString(R.string.tutorials));

        // requireNonNull fails at once if setSupportActionBar produced no action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        actionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animatedParent.popActivity();
            }
        });

        memberDao = new MemberDao(this);
        accounts = memberDao.getAllMembers();

        // Requires at least one stored account; an empty list throws IndexOutOfBoundsException
        // here.
        Account account = accounts.get(0);
        memberId = account.getMemberId();
        password = account.getPassword();

        loadTutorials(getParent());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatchers so no further requests from this screen are
        // processed.
        if (requestQueue != null) requestQueue.stop();
    }

}
