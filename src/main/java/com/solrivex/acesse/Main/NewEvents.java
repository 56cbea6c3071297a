/*
 * Shows the server's event list inside a tabbed parent AnimatedActivity. onCreate reads the first
 * stored account's member id and password and sets up the toolbar, whose back button pops this
 * screen off the parent. It then calls setupViews, which starts the first load. loadEvents sends a
 * Volley GET with the shared auth token; a successful reply goes to parseEvents, which appends one
 * EventItem per JSON object to events and passes the list to setupRecyclerView. Some error codes
 * log in again and reload, and the retried flag allows one automatic reload until a reply
 * succeeds. Tapping a row pushes the event detail screen with that row's event id.
 */
package com.solrivex.acesse.Main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.baoyz.widget.PullRefreshLayout;
import com.solrivex.acesse.ActivityGroupTabs.AnimatedActivity;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.ApiEndpoints;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.Util.AuthManager;
import com.solrivex.acesse.database.Account;
import com.solrivex.acesse.database.MemberDao;
import com.solrivex.acesse.event.EventAdapter;
import com.solrivex.acesse.event.EventItem;
import com.solrivex.acesse.touch.RecyclerTouchListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewEvents extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, EventAdapter.EventListener
{
    /**
     * Backing list for the adapter, filled only by parseEvents; both refresh paths clear it first,
     * otherwise a refresh would append a second copy of every event.
     */
    List<EventItem> events;
    RecyclerView recyclerView;
    PullRefreshLayout refreshLayout;
    RequestQueue requestQueue;
    RelativeLayout loaderLayout, ovalLayout;
    ImageView ovalImage;
    EventAdapter eventAdapter;
    /**
     * Credentials of the first stored account, passed to authManager.login when an error reply
     * leads to a new login.
     */
    String memberId, password;
    MemberDao memberDao;
    ArrayList<Account> accounts;
    /**
     * Copied from AppState.authToken in onCreate, but the request headers read AppState.authToken
     * itself, so each request sends the value current when Volley performs it.
     */
    public String authorization = "";
    public String placeholder = "";
    AuthManager tokenManager = new AuthManager();
    /**
     * Set by casting getParent() in onCreate, so this screen must be hosted by an AnimatedActivity
     * or onCreate throws ClassCastException.
     */
    AnimatedActivity parentActivity;
    boolean retried; // one automatic retry after an error, until a reply succeeds

    /**
     * The loader stays visible until parseEvents, or the load's error, hides it.
     */
    private void setupViews()
    {
        loaderLayout = findViewById(R.id.rl_loader_event);
        loaderLayout.setVisibility(View.VISIBLE);

        // Created before the first load so that a pull refresh can clear it even if no reply has
        // arrived yet.
        events = new ArrayList<>();

        recyclerView = findViewById(R.id.recycler_events);
        // Attached before any adapter exists; the click handler reads eventAdapter only when a row
        // is tapped.
        setupItemClick();
        refreshLayout = findViewById(R.id.swipeRefreshEvent);
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                events.clear();
                // The context only matters when the request queue is first created, which the
                // first load has already done, so getParent() here has no effect on the queue.
                loadEvents(getParent(), "more");
            }
        });
        // The marker is the string "null", not a null reference, because the error path passes it
        // on and the success path calls equals on it.
        loadEvents(NewEvents.this, "null");
    }

    public void loadEvents(Context context, final String more)
    {
        // Each load makes its own AuthManager, so the 401 branch checks the loginTime of this new
        // instance, not of tokenManager.
        final AuthManager authManager = new AuthManager();
        // A slash is appended to the endpoint URL.
        JsonArrayRequest jsArrayRequest = new JsonArrayRequest(Request.Method.GET, ApiEndpoints.eventsUrl(getLanguageCode()) + "/", null, new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray response)
            {
                Log.i("jkf", response.toString());
                // Clearing the flag on success gives the next failing load its own automatic
                // retry.
                retried = false;
                refreshLayout.setRefreshing(false);

                // both the first load and a refresh parse the whole list
                more.equals("more");
                // On a refresh the list was already cleared, so this rebuilds it from the reply
                // alone.
                parseEvents(response);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                refreshLayout.setRefreshing(false);
                // The loader is hidden on every error, whatever the status, so the screen never
                // stays stuck on it.
                loaderLayout.setVisibility(View.GONE);
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null)
                {
                    Log.d("Response Ticket", networkResponse.toString() + error.getMessage());
                    Log.d("Response Ticket2", networkResponse.headers.toString() + Arrays.toString(networkResponse.data) + error.getMessage());
                    // Only 500, 404, 422, 401 and 307 are handled; any other status, such as 403,
                    // gets no dialog from this switch, and 422 is ignored on purpose.
                    switch (networkResponse.statusCode)
                    {
                        // The server is asked for a new login, and the load is retried once, 5
                        // seconds later on a background thread. If the retry fails with the same
                        // code, the error is shown.
                        case 500:
                            if (retried) {
                                showServiceError();
                                break;
                            }
                            retried = true;
                            // log in again and retry once the login had time to finish
                            authManager.login(NewEvents.this, memberId, password, memberDao);
                            // Each retry creates a new single-thread executor, so loadEvents runs
                            // on that thread; adding to a Volley queue from there is allowed, and
                            // Volley still delivers the reply on the main thread.
                            Executors.newSingleThreadScheduledExecutor().schedule(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    loadEvents(getParent(), more);
                                }
                            }, 5, TimeUnit.SECONDS);
                            break;

                        // A missing resource is shown at once with no login or reload.
                        case 404:
                            showServiceError();
                            break;

                        case 422:
                            break;

                        case 401:
                            try
                            {
                                // isTokenValid is called before the retried check and may throw
                                // ParseException, which skips the reload. A valid token reloads at
                                // once without logging in; an invalid one logs in and reloads 5
                                // seconds later.
                                boolean status = authManager.isTokenValid(authManager.loginTime);
                                if (retried) break;
                                retried = true;
                                if(status){
                                    loadEvents(getParent(), more);
                                }else{
                                    authManager.login(NewEvents.this, memberId, password, memberDao);
                                    Executors.newSingleThreadScheduledExecutor().schedule(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            loadEvents(getParent(), more);
                                        }
                                    }, 5, TimeUnit.SECONDS);
                                }

                            }
                            catch (ParseException pr)
                            {
                                pr.printStackTrace();
                            }

                            break;

                        // A redirect is handled like an expired session: log in and reload once
                        // after 5 seconds. A second 307 is dropped without a dialog.
                        case 307:
                            if (retried) break;
                            retried = true;
                            authManager.login(NewEvents.this, memberId, password, memberDao);
                            Executors.newSingleThreadScheduledExecutor().schedule(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    loadEvents(getParent(), more);
                                }
                            }, 5, TimeUnit.SECONDS);
                            break;
                    }
                }
                // This runs after any status branch. When networkResponse is null, as on a
                // timeout, this check is the only handling besides ending the loading state above.
                if (!isNetworkAvailable())
                {
                    // The dialog is built on the parent activity's context because this screen is
                    // embedded in it; a failure to show only logs.
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewEvents.this.getParent());
                    builder.setTitle(R.string.error).setMessage(R.string.internet_connection).setCancelable(true).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // The dialog's Retry does not reset retried, so a retry that follows
                            // an earlier automatic one gets no further automatic reload.
                            loadEvents(getParent(), "null");
                        }
                    });
                    AlertDialog dialog = builder.create();
                    try{
                        dialog.show();
                    }catch (Exception ew){
                        Log.d("Alertt", ew.getStackTrace().toString());
                    }

                }

            }
        })
        {
            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response)
            {
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders()
            {
                Map<String, String> params = new HashMap<>();
                // The token is sent exactly as stored in AppState, with no scheme prefix added
                // here.
                params.put("Authorization", AppState.authToken);
                params.put("Content-Type", "application/json");
                params.put("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2171.95 Safari/537.36");

                return params;
            }

        };
        // The first load creates the screen's request queue, on the context passed in.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        // The first attempt times out after 10 s. Volley then retries once with the timeout grown
        // by 10000 × 1 to 20 s, so a dead connection reaches the error listener after about 30 s.
        jsArrayRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1F));
        requestQueue.add(jsArrayRequest);
    }

    /**
     * This runs after every successful load. Each call builds a fresh adapter and registers one
     * more scroll listener on the same RecyclerView.
     */
    public void setupRecyclerView(List<EventItem> list)
    {
        ovalLayout = findViewById(R.id.rl_oval);
        ovalImage = findViewById(R.id.oval);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        eventAdapter = new EventAdapter(this, this);
        // The adapter receives the same events list object that parseEvents fills and the refresh
        // paths clear.
        eventAdapter.replaceItems(list);
        recyclerView.setAdapter(eventAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView1, int dx, int dy)
            {
                super.onScrolled(recyclerView1, dx, dy);
                // The offset counts pixels scrolled from the top of the list, so after 120 px the
                // oval is translated to -120 and moves up with the content.
                int scrollOffset = recyclerView1.computeVerticalScrollOffset();

                ovalImage.setTranslationY(-scrollOffset);
                Log.d("dx dy", dx + " " + dy +" "+ scrollOffset);
                TranslateAnimation transX = new TranslateAnimation(0, 0, 0, dy);
                // At the very top the oval drawable is drawn as the list's own background and the
                // separate oval layout is hidden. Once scrolled, the separate layout shows it and
                // the list background is removed, so the oval never appears twice.
                if(scrollOffset != 0)
                {
                    ovalLayout.setVisibility(View.VISIBLE);
                    ovalImage.setBackground(getResources().getDrawable(R.drawable.oval_events));

                    if(recyclerView1.getBackground() != null)
                    {
                        recyclerView1.setBackground(null);
                    }
                }
                else
                {
                    recyclerView1.setBackground(getResources().getDrawable(R.drawable.oval_events));
                    ovalLayout.setVisibility(View.GONE);
                }
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView1.getLayoutManager();
                if(dy > 0)
                {
                    int visibleItems = layoutManager.findLastVisibleItemPosition();
                    int totalitems = eventAdapter.getItemCount();
                }
            }
        });
    }

    public void parseEvents(JSONArray response)
    {
        assert response != null;

        for (int i = 0; i < response.length(); i++)
        {
            EventItem item = new EventItem();
            try
            {
                JSONObject singleObj = response.getJSONObject(i);
                // Each event must carry start_date as an object holding a "date" string; a missing
                // key throws JSONException for that item only.
                JSONObject startDate = singleObj.getJSONObject("start_date");

                // The regex removes the last dot and everything after it, so a fractional-seconds
                // suffix such as ".000000" is stripped before parsing with the yyyy-MM-dd HH:mm:ss
                // pattern in the device's default time zone.
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(startDate.getString("date").replaceAll("\\.[^.]*$", ""));
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);

                // Reformatted as abbreviated month, day, year and 24-hour time, using the device's
                // default locale.
                item.setDate(new SimpleDateFormat("MMM dd, yyyy HH:mm").format(cal.getTime()));

                item.setDescription(singleObj.getString("title"));
                item.setEventId(singleObj.getString("event_id"));

            }
            catch (JSONException jex)
            {
                jex.printStackTrace();
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
            // The item is added even when parsing threw, keeping whatever was set before the
            // failure. For example, if the date parses but "title" is missing, the row has a date
            // and no description or id.
            events.add(item);
        }
        // The recycler is rebuilt only once per reply, after every item has been added.
        setupRecyclerView(events);
        loaderLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_events);
        parentActivity = (AnimatedActivity) getParent();

        authorization = AppState.authToken;
        Toolbar toolbar = findViewById(R.id.events_toolbar);
        memberDao = new MemberDao(this);
        accounts = memberDao.getAllMembers();
        // Requires at least one stored account; an empty table throws IndexOutOfBoundsException
        // here.
        Account profile = accounts.get(0);
        memberId = profile.getMemberId();
        password = profile.getPassword();
        setSupportActionBar(toolbar);

        toolbar.setTitle(getResources().getString(R.string.events_navigation));
        // Throws NullPointerException if the theme provides no support action bar after
        // setSupportActionBar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Back navigation removes this screen from the parent's activity stack.
                parentActivity.popActivity();
            }
        });
        setupViews();
    }

    @Override
    public void onRefresh()
    {
        events.clear();
        // Same as the pull listener in setupViews, but passes this activity as the context.
        loadEvents(NewEvents.this, "more");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stopping the queue keeps its dispatchers from handling further requests once the screen
        // is gone.
        if (requestQueue != null) requestQueue.stop();
    }

    public String getLanguageCode()
    {
        String langCode = "en";
        langCode = getResources().getConfiguration().locale.getLanguage();

        // Only these five language codes are supported; any other device language falls back to
        // "en".
        if(!(langCode.equals("en") || langCode.equals("ja") || langCode.equals("ko") || langCode.equals("ru") || langCode.equals("zh")))
        {
            langCode = "en";
        }
        if(langCode.equals("en")){ langCode = "en";}
        // Japanese, Korean and Chinese are mapped to the server's codes jp, kr and cn; en and ru
        // pass through unchanged.
        if(langCode.equals("ja")){ langCode = "jp";}
        if(langCode.equals("ko")){ langCode = "kr";}
        if(langCode.equals("ru")){ langCode = "ru";}
        if(langCode.equals("zh")){ langCode = "cn";}

        return langCode;
    }

    public boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns true whenever there is an active network, without checking whether it is
        // connected.
        return activeNetworkInfo != null;
    }

    public void showServiceError()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getParent());
        // The OK button has no action beyond dismissing the dialog.
        builder.setTitle(R.string.error).setMessage(R.string.error_service).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id){}
        });
        AlertDialog dialog = builder.create();
        // Unlike the no-network dialog, this call is not wrapped, so a failure to show the dialog
        // propagates to the caller.
        dialog.show();

    }

    public void setupItemClick()
    {
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getParent(), recyclerView, new RecyclerTouchListener.ItemEventListener()
        {
            @Override
            public void onClick(View view, final int position)
            {
                Intent intent = new Intent(NewEvents.this, EventIn.class);
                // The position indexes the adapter's current items, so the id matches the row as
                // displayed at tap time.
                intent.putExtra("event_id", eventAdapter.getItems().get(position).getEventId());
                // The parent hosts the detail screen; the event id travels as the "event_id"
                // extra.
                parentActivity.pushActivity("event_id", intent);
            }

            @Override
            public void onLongClick(View view, int position){}
        }));
    }
}
