/*
 * Shows the app's main menu as a RecyclerView list and routes taps to other screens or to logout.
 * onCreate loads the first stored member and builds the menu rows from a JSON string of localized
 * names. It also attaches RecyclerTouchListener, whose taps start a short fade and then push the
 * target screen on the hosting AnimatedActivity. logOut clears local members and opens the PIN
 * screen, then posts to the logout endpoint. Its error listener can re-login or retry with
 * isSessionValid, and can show dialogs or a snackbar. The activity expects to run inside a parent
 * activity, because dialogs and navigation use getParent().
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;
import com.solrivex.acesse.ActivityGroupTabs.AnimatedActivity;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.ApiEndpoints;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.Util.AuthManager;
import com.solrivex.acesse.database.Account;
import com.solrivex.acesse.database.MemberDao;
import com.solrivex.acesse.menu.MenuAdapter;
import com.solrivex.acesse.menu.MenuItem2;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects getParent() to be an AnimatedActivity, since onCreate casts it without a check and uses
 * it for dialogs and screen pushes.
 */
public class MenuActivity extends AppCompatActivity {
    /**
     * Opened in onCreate and passed to AuthManager.login on a 401 retry; logOut and its success
     * thread open their own MemberDao instances instead.
     */
    MemberDao database;
    MenuAdapter adapter;
    RecyclerView recyclerView;
    ProgressDialog progressDialog;
    List<MenuItem2> items;
    /**
     * Menu definition built in onCreate. Row order decides the click position handled below; the
     * id fields are 1, 2, 4, 5, 6, 7, 8 and are not used for routing.
     */
    String menuJson;
    JSONArray menuArray = null;
    AnimatedActivity activity;
    /**
     * Stored members loaded in onCreate; only the first entry is read.
     */
    ArrayList<Account> accounts;
    /**
     * Created lazily on the first logOut call and stopped in onDestroy.
     */
    RequestQueue requestQueue;
    /**
     * Credentials of the first stored account, kept so a 401 on logout can log in again with
     * AuthManager.
     */
    String memberId;
    String password;
    String logoutUrl = ApiEndpoints.logoutUrl();
    /**
     * Expiry timestamp that isSessionValid parses with the pattern yyyy/MM/dd HH:mm:ss; a value in
     * any other form makes the 401 branch throw ParseException.
     */
    public String tokenExpiry = "";
    /**
     * Copied from AppState in onCreate; the logout request reads AppState.authToken directly at
     * send time, so a token refreshed later is still picked up.
     */
    public String authHeader = "";
    AuthManager sessionManager = new AuthManager();

    /**
     * Returns false only when the expiry lies at least 40 minutes in the past, and true otherwise.
     * Example: expiry 10:00:00 and now 10:30:00 give a diff of -1800 s, so the result is true; now
     * 10:45:00 gives -2700 s, which is at most -2400, so the result is false. The outer -4 test
     * never changes the result, because every value that passes the inner test also passes it.
     */
    public boolean isSessionValid(String tokenexpiry) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // Formatting and re-parsing drops the milliseconds, so both times have whole-second
        // precision in the default time zone.
        java.util.Date now = dateFormat.parse((dateFormat.format(new java.util.Date())));
        long diff = dateFormat.parse(tokenexpiry).getTime() - now.getTime();
        String diffSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(diff));
        String diffMinutes = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(diff));

        Log.d("Time Seconds", diffSeconds);
        Log.d("Time Minutes", diffMinutes);
        if ((TimeUnit.MILLISECONDS.toSeconds(diff)) <= -4) {
            if ((TimeUnit.MILLISECONDS.toSeconds(diff)) <= -40 * 60) {
                Log.d("Time Token", " The end");
                return false;
            }
        }
        Log.d("Time Token", "No the end");

        return true;
    }



    /**
     * The local logout happens first and does not depend on the server. Stored members are cleared
     * and the PIN screen opens with status "delete" before the POST is queued, so the user leaves
     * this screen even if the request fails.
     */
    public void logOut() {

        MemberDao database = new MemberDao(this);
        database.clearMembers();
        // The intent is built with the parent's context, because this activity is embedded in the
        // AnimatedActivity host.
        Intent logOutDeleteIntent = new Intent(getParent(), PinCodeActivity.class);
        logOutDeleteIntent.putExtra("status", "delete");
        startActivity(logOutDeleteIntent);

        // Sends a POST with no JSON object body of its own; getBody below supplies the payload,
        // and the listeners handle the result.
        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, logoutUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // deleteInstanceId blocks, so this work runs on a new thread rather than the main
                // thread that delivers Volley callbacks. If it throws IOException, the second
                // clear is skipped.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            System.out.print(response.toString());

                            FirebaseInstanceId.getInstance().deleteInstanceId();
                            MemberDao database = new MemberDao(MenuActivity.this);
                            database.clearMembers();
                        } catch (IOException e) {

                        }
                    }
                }).start();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // The response is null on timeouts and connection failures. In that case only the
                // network check further down can react.
                NetworkResponse response = error.networkResponse;

                if (response != null && response.data != null) {
                    Log.d("Response Ticket", response.toString() + "/" + error.getMessage());

                    switch (response.statusCode) {
                        case 404: {
                            progressDialog.dismiss();
                            showServiceError();
                            break;
                        }
                        case 401: {

                            try {
                                // On 401, a true result calls logOut again at once. A false result
                                // calls AuthManager.login with the stored credentials and retries
                                // logOut five seconds later on a fresh single-thread scheduler,
                                // leaving time for the login to finish.
                                if (isSessionValid(tokenExpiry)) {

                                    logOut();

                                } else {
                                    sessionManager.login(MenuActivity.this, memberId, password, MenuActivity.this.database);
                                    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                                    executor.schedule(new Runnable() {
                                        public void run() {
                                            // This runs on the scheduler's thread, not the main
                                            // thread, so the retried logOut starts its activity
                                            // and queues its request from a background thread.
                                            logOut();
                                        }
                                    }, 5, TimeUnit.SECONDS);

                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        // A 422 only dismisses the progress dialog, with no message to the user.
                        case 422: {
                            progressDialog.dismiss();
                            break;
                        }
                        case 500: {
                            progressDialog.dismiss();
                            showServiceError();
                            break;
                        }
                    }
                }
                // This check runs after the status switch for every error, including those that
                // carried a response. Without a network, the user gets a snackbar whose Retry
                // action calls logOut again.
                if (!isNetworkAvailable()) {
                    progressDialog.dismiss();
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.snackbarPosition), R.string.internet_connection, Snackbar.LENGTH_LONG)
                            .setAction(R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    logOut();
                                }
                            });
                    snackbar.setActionTextColor(Color.RED);
                    View sbView = snackbar.getView();
                    // Recolours the snackbar's built-in message view, looked up through the
                    // support library's snackbar_text id.
                    TextView textView = sbView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.YELLOW);
                    snackbar.show();
                }


            }

        }) {

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Passes the response through unchanged to the standard JSON parsing.
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The server sees the raw token string from AppState as the whole Authorization
                // value, with no scheme prefix added here.
                headers.put("Authorization", AppState.authToken);

                return headers;
            }

            @Override
            public byte[] getBody() {

                Map<String, String> params = new HashMap<>();
                // Sends the current Firebase messaging token so the server can detach it from this
                // account on logout.
                params.put("notes_token", FirebaseInstanceId.getInstance().getToken());

                // The body is serialized again on each getBody call, so it carries the token
                // current at send time; bytes use the platform default charset.
                return new JSONObject(params).toString().getBytes();
            }

        };
        // Adding request to volley request queue
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // 5000 ms initial timeout, one retry, backoff multiplier 1, so the retry also waits 5000
        // ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
        requestQueue.add(jsonObjectRequest);
    }

    public void showServiceError() {
        // Built on the parent's context, because this activity is hosted inside another one. The
        // OK button only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
        builder.setTitle(R.string.error)
                .setMessage(R.string.error_service)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * True whenever the system reports an active network, even if that network is not yet
     * connected.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From here on, onCreate needs at least one stored member: accounts.get(0) throws
        // IndexOutOfBoundsException when the member table is empty.
        setContentView(R.layout.activity_menu);
        setTitle(getResources().getString(R.string.menu_word));
        authHeader = AppState.authToken;
        Toolbar toolbar = findViewById(R.id.toolbar8);
        setSupportActionBar(toolbar);

        toolbar.setTitle(getResources().getString(R.string.menu_word));
        progressDialog = new ProgressDialog(getParent());
        // The host activity pushes the menu's target screens; the adapter also receives it.
        activity = (AnimatedActivity) getParent();
        database = new MemberDao(this);
        accounts = database.getAllMembers();
        Account account = accounts.get(0);
        memberId = account.getMemberId();
        password = account.getPassword();

        // Localized names are placed into the JSON without escaping, so a translation must not
        // contain a double quote or backslash. Otherwise the JSONArray parse fails, menuArray
        // stays null and the loop below throws.
        menuJson = "[" +
                "{\"id\":1,\"name\":\"" + getResources().getString(R.string.account_details__navigation) + "\"}," +
                "{\"id\":2,\"name\":\"" + getResources().getString(R.string.gameplan__navigation) + "\"}," +
                "{\"id\":4,\"name\":\"" + getResources().getString(R.string.promotion_link__navigation) + "\"}," +
                "{\"id\":5,\"name\":\"" + getResources().getString(R.string.support_center) + "\"}," +
                "{\"id\":6,\"name\":\"" + getResources().getString(R.string.events_navigation) + "\"}," +
                "{\"id\":7,\"name\":\"" + getResources().getString(R.string.tutorials) + "\"}," +
                "{\"id\":8,\"name\":\"" + getResources().getString(R.string.log_out__navigation) + "\"}" +

                "]";
        items = new ArrayList<>();

        try {
            menuArray = new JSONArray(menuJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each object becomes one MenuItem2 in array order. If a row fails to parse, an item with
        // unset fields is still added, so positions stay aligned with the click handler.
        for (int i = 0; i < menuArray.length(); i++) {
            MenuItem2 item = new MenuItem2();
            try {
                JSONObject jsonObject = menuArray.getJSONObject(i);
                item.setId(jsonObject.getString("id"));
                item.setName(jsonObject.getString("name"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            items.add(item);
        }

        recyclerView = findViewById(R.id.recycler_menu);

        //Linear Layout Manager
        LinearLayoutManager manager = new LinearLayoutManager(this);
        //Set Layout Manager to Recycler View
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(manager);

        adapter = new MenuAdapter(this, activity);
        // The item list is filled before the adapter is attached, so the first layout already
        // shows every row.
        adapter.replaceItems(items);
        recyclerView.setAdapter(adapter);

        // The touch listener receives the whole RecyclerView so it can find which row lies under
        // each touch.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Each tap gets a new 20 ms fade that starts after 30 ms. The navigation runs in
                // onAnimationEnd, so the target screen opens only after the row has flashed.
                AlphaAnimation fadeInAnimation;
                fadeInAnimation = new AlphaAnimation(0, 1);
                fadeInAnimation.setDuration(20);
                fadeInAnimation.setStartOffset(30);
                fadeInAnimation.setBackgroundColor(getResources().getColor(R.color.green_toolbar));

                // Positions follow row order in menuJson: 0 account details, 1 subscriptions, 2
                // promo link, 3 support, 4 events, 5 tutorials, 6 logout. Adding or reordering
                // rows means updating these branches.
                if (position == 0) {

                    fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            Intent siteIntent = new Intent(getApplicationContext(), NewAccounDetails.class);
                            // The string tag names the pushed screen inside the AnimatedActivity
                            // host.
                            activity.pushActivity("details", siteIntent);
                        }
                    });
                    view.startAnimation(fadeInAnimation);
                }

                if (position == 1) {
                    fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            Intent siteIntent = new Intent(getApplicationContext(), SubscriptionsActivity.class);
                            activity.pushActivity("subscriptions", siteIntent);
                        }
                    });
                    view.startAnimation(fadeInAnimation);
                }
                if (position == 2) {
                    fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            Intent siteIntent = new Intent(getApplicationContext(), NewPromoLinkActivity.class);
                            activity.pushActivity("promolink", siteIntent);
                        }
                    });
                    view.startAnimation(fadeInAnimation);
                }

                if (position == 3) {
                    fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            Intent siteIntent = new Intent(getApplicationContext(), NewSupportActivity.class);
                            activity.pushActivity("support", siteIntent);
                        }
                    });
                    view.startAnimation(fadeInAnimation);
                }

                if (position == 4) {
                    fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            Intent siteIntent = new Intent(getApplicationContext(), NewEvents.class);
                            activity.pushActivity("events", siteIntent);
                        }
                    });
                    view.startAnimation(fadeInAnimation);
                }
                if (position == 5) {
                    fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            Intent siteIntent = new Intent(getApplicationContext(), TutorialActivity.class);
                            activity.pushActivity("tutorials", siteIntent);
                        }
                    });
                    view.startAnimation(fadeInAnimation);
                }
                if (position == 6) {
                    fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            // The fade can end after the activity has started finishing; this
                            // check stops a late logout from starting new activities and requests
                            // then.
                            if (!isFinishing()) {

                                logOut();
                                new Thread(new Runnable() {
                                    public void run() {

                                    }
                                }
                                ).start();
                            }
                        }
                    });
                    view.startAnimation(fadeInAnimation);
                }

            }


            @Override
            public void onItemLongClick(View view, int position) {


            }
        }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatch threads, so queued logout requests are not sent
        // after the screen is gone.
        if (requestQueue != null) requestQueue.stop();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Turns raw touches on RecyclerView rows into item click and long-click callbacks by feeding
     * each intercepted event to a GestureDetector.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private ClickListener listener;
        GestureDetector gestureDetector;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {

            this.listener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true on the finger-up of a single tap makes
                    // gestureDetector.onTouchEvent report true for that event, and this is what
                    // triggers onItemClick in onInterceptTouchEvent.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Long presses are found from the press coordinates and reported through the
                    // listener captured in the constructor, not through the listener field.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onItemLongClick(child, recyclerView.getChildLayoutPosition(child));
                    }
                }
            });
        }


        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Every touch event passes through the detector, so it can follow whole gestures. A
            // click fires only when the event is over a row and the detector reports a completed
            // single tap.
            View childView = rv.findChildViewUnder(e.getX(), e.getY());

            if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
                // Layout position is the row's index in the current layout, which matches the item
                // list order used by the click handler.
                listener.onItemClick(childView, rv.getChildLayoutPosition(childView));
                // Consuming the tap stops the RecyclerView and the row's own views from also
                // handling it.
                return true;
            }

            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        /**
         * Callbacks receive the touched row view and its layout position; MenuActivity handles
         * taps and leaves long clicks empty.
         */
        public interface ClickListener {
            void onItemClick(View view, int position);

            void onItemLongClick(View view, int position);
        }

    }
}
