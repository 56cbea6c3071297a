/*
 * Shows daily statistics for one day at a time, chosen from a seven-slot window ("d1" to "d7")
 * that the server returns for a date. initData works out today's date in a fixed UTC-6 zone and
 * calls loadStats, which fetches the window with Volley. A reply whose date equals selectedDate
 * goes to showStatsForWeek, and any other reply goes to showStatsForDate. Both store the rows in
 * dataArray and the slot dates in datesObject, then set dayIndex, the date header and the arrow
 * buttons. The arrows re-read slot d<dayIndex> from those stored objects without a request, and
 * fetch a new window when they reach slot 1 or 7. A 401 reply gets one retry, preceded by a fresh
 * login when isTokenValid reports the expiry as passed.
 */
package com.solrivex.acesse.Main;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.DatePicker;
import android.widget.ImageView;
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
import com.baoyz.widget.PullRefreshLayout;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.ApiEndpoints;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.Util.AuthManager;
import com.solrivex.acesse.database.Account;
import com.solrivex.acesse.database.MemberDao;
import com.solrivex.acesse.stats.StatItem;
import com.solrivex.acesse.stats.StatsAdapter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the activity and as the adapter's listener: showItems passes this object as both
 * constructor arguments of StatsAdapter.
 */
public class Stats extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
        StatsAdapter.StatsListener {

    RecyclerView recyclerView;
    /**
     * Rebuilt on every load and every arrow click, and holds only rows whose "title" was read as
     * non-empty.
     */
    List<StatItem> items;
    StatsAdapter adapter;
    ImageView ovalImage;
    RelativeLayout ovalLayout;
    RelativeLayout loaderLayout;
    /**
     * Stays 1 in the shown code; loadStats passes it on to its retries and only writes it to the
     * log.
     */
    int page = 1;

    /**
     * Both are yyyy-MM-dd strings. todayDate is set once in initData. selectedDate is changed by
     * the date picker and reset to todayDate by showStatsForWeek. Replies compare their request
     * date with selectedDate to choose a view.
     */
    String selectedDate,todayDate;
    TextView dayText, valueText, monthText;
    /**
     * Slot number used to build the keys "d1" to "d7" in datesObject and in each row's "format"
     * object. The arrows move it, and each reply sets it again.
     */
    int dayIndex = 4;
    ImageView rightButton, leftButton, datePickerButton;
    /**
     * Initial values for the date picker; month is 0-based, as Calendar returns it.
     */
    private int year,month,day;


    public String authHeader="";
    /**
     * isTokenValid reads this in yyyy/MM/dd HH:mm:ss form; while it is empty, a 401 takes the
     * login path.
     */
    public String tokenExpiry="";


    AuthManager authHelper = new AuthManager();
    /**
     * onCreate takes the member id and password of the first stored account, and a 401 login uses
     * them.
     */
    ArrayList<Account> accounts;
    MemberDao accountStore;
    String memberId,password;


    ProgressDialog progressDialog;

    PullRefreshLayout refreshLayout;
    /**
     * Rows and slot dates of the latest reply. The arrows read these without a new request, and
     * onCreate starts them empty so the arrows have something to read before the first reply.
     */
    JSONArray dataArray;
    JSONObject datesObject;

    /**
     * Created lazily by the first loadStats call and reused by later calls; onDestroy stops it.
     */
    RequestQueue requestQueue;
    boolean retried; // one automatic retry after a 401, until a reply succeeds
    /**
     * Shows the loader, builds today's date string and starts the first load. It must run after
     * onCreate has found the views, because the reply handlers use them.
     */
    private void initData(){
        loaderLayout = findViewById(R.id.rl_loader_notification);
        loaderLayout.setVisibility(View.VISIBLE);
        items = new ArrayList<StatItem>();

        recyclerView = findViewById(R.id.recycler_notification);

        String pattern = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);

        // The sign in "Etc/GMT+6" is inverted, so this zone is six hours behind UTC. "Today" is
        // therefore that zone's date, not the device's; at 03:00 UTC the day is still the previous
        // one here.
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("Etc/GMT+6"));
        int year = c.get(Calendar.YEAR);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, so 1 is added to get the calendar month.
        int month = c.get(Calendar.MONTH)+1;
        String yearstring = String.valueOf(year);

        String daystring;
        String monthstring;
        // Pads to two digits so the string matches yyyy-MM-dd: day 7 becomes "07" and day 23 stays
        // "23". The month is padded the same way.
        if (day<10){
            daystring = "0"+String.valueOf(day);
        }
        else{
            daystring = String.valueOf(day);

        }

        if (month<10){
            monthstring = "0"+String.valueOf(month);
        }
        else{
            monthstring = String.valueOf(month);
        }

        selectedDate = yearstring+"-"+monthstring+"-"+daystring;
        // Fixed here as the reference for "today". The date picker changes only selectedDate.
        todayDate = selectedDate;


        // fromPicker false loads the week view reading slot d6.
        loadStats(Stats.this, page,selectedDate,false);





    }

    /**
     * Requests daily statistics for date. fromPicker is passed on to showStatsForWeek and to retries.
     * 404 and 500 show the service error dialog, and 401 retries once.
     */
    public void loadStats(final Context context, final  int page, final String date, final boolean fromPicker ) {
        // GET with no body. The date travels only as the "date" query parameter appended to the
        // language-specific endpoint.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                ApiEndpoints.dailyStatisticsUrl(getLanguageCode())+"?date="+date,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        Log.d("week",String.valueOf(page));
                        Log.d("Response sss", response.toString()+"/");
                        Log.d("ss",ApiEndpoints.dailyStatisticsUrl(getLanguageCode())+"?date="+date);
                        // Cleared on any success, so a later 401 can again get its one retry.
                        retried = false;
                        // Stops the pull-to-refresh spinner whichever view handles the reply.
                        refreshLayout.setRefreshing(false);
                        // Start, refresh and picker loads pass selectedDate and so get the week
                        // view. An edge-slot load from the arrows passes that slot's date; when it
                        // differs from selectedDate, the reply goes to showStatsForDate.
                        if (date.equals(selectedDate)){
                            showStatsForWeek(response,fromPicker);
                        }
                        else{
                            showStatsForDate(response,date);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {


                        // Volley leaves networkResponse null when no HTTP reply arrived, for
                        // example on a timeout or with no connection. Such errors skip the switch
                        // and go straight to the shared ending below.
                        NetworkResponse response = error.networkResponse;
                        if(response != null && response.data != null){
                            Log.d("Response Ticket", response.toString()+"/"+error.getMessage());
                            switch(response.statusCode){

                                case 404:
                                    showErrorDialog();
                                    break;
                                // A 422 gets no dialog, only the shared ending.
                                case 422:
                                    break;
                                case 500:
                                    showErrorDialog();
                                    break;
                                case 401:

                                    // Token still valid: retry at once; otherwise log in again and retry shortly
                                    if (retried) {
                                        break;
                                    }
                                    retried = true;
                                    try {
                                        // True unless tokenExpiry is empty or lies at least 40
                                        // minutes in the past; see isTokenValid.
                                        if (isTokenValid(tokenExpiry)){
                                            // Both retries reload the date of the failed request.
                                            loadStats(getParent(), page,date,fromPicker);

                                        }else{

                                            // The reload is not chained to this login call; it
                                            // runs on a timer five seconds later.
                                            authHelper.login(Stats.this,memberId,password,accountStore);

                                            // A new single-thread scheduler runs the retry off the
                                            // main thread. loadStats only builds and enqueues a
                                            // request, and Volley delivers the reply callbacks on
                                            // the main thread.
                                            Executors.newSingleThreadScheduledExecutor().schedule(new Runnable() {
                                                @Override
                                                public void run() {
                                                    loadStats(getParent(), page,date,fromPicker);
                                                }
                                            }, 5, TimeUnit.SECONDS);

                                        }
                                    } catch (ParseException e) {
                                        // An expiry string that can't be parsed is only logged, so
                                        // no retry is scheduled and the return below still runs.
                                        e.printStackTrace();
                                    }
                                    return; // the retry's reply ends the loading
                            }
                        }

                        // No retry follows: end the loading as a reply does.
                        progressDialog.dismiss();
                        // Re-enables the arrows, which an edge-slot load disabled when it started.
                        loaderLayout.setVisibility(View.GONE);
                        leftButton.setClickable(true);
                        rightButton.setClickable(true);


                        // The Retry dialog appears only when the system reports no active network.
                        // Retry reloads selectedDate on page 1 with the same fromPicker flag.
                        if (!isNetworkAvailable()){
                            android.support.v7.app.AlertDialog.Builder builder =
                                    new android.support.v7.app.AlertDialog.Builder(getParent());


                            builder.setTitle(R.string.error).setMessage(R.string.internet_connection)
                                    .setCancelable(true)
                                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, final int id) {
                                            loadStats(Stats.this, 1,selectedDate,fromPicker);
                                        }
                                    });


                            final android.support.v7.app.AlertDialog alertDialog = builder.create();

                            // If the dialog can't be shown, the failure is only logged.
                            try {
                                alertDialog.show();
                            } catch (Exception e) {
                                Log.d("Alertt", e.getStackTrace().toString());
                            }

                        }
                    }
                }){
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Leaves JSON parsing to JsonObjectRequest.
                return super.parseNetworkResponse(response);
            }
            /** Passing some request headers **/
            @Override
            public Map<String, String> getHeaders() {
                // AppState.authToken is read each time Volley asks for headers, so a retry sends
                // whatever token is stored at that moment.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization",AppState.authToken);
                return headers;
            }
            @Override
            protected Map<String, String> getParams(){
                Map<String, String>  params = new HashMap<String, String>();
                if (date.equals("null")){

                }
                else{
                    params.put("date", date);
                }

                return params;
            }
        };
        // The first context passed decides the queue's context; later calls reuse the same queue.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        // 10-second timeout, one Volley-level retry and backoff multiplier 1.0, so the second
        // attempt also waits 10 seconds. This is separate from the 401 retry above.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0F));
        requestQueue.add(jsonObjectRequest);


    }



    /**
     * Creates a new StatsAdapter and a new LinearLayoutManager on each call, gives the adapter the
     * list and attaches it. It then adds a scroll listener that moves the oval decoration with the
     * list.
     */
    public void showItems(List<StatItem> contents) {
        ovalLayout = findViewById(R.id.rl_oval);
        ovalImage = findViewById(R.id.oval);


        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManager);

        adapter = new StatsAdapter(this, this);
        adapter.setStats(contents);

        recyclerView.setAdapter(adapter);




        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The total offset, not dy, drives the translation, so the oval image moves up
                // exactly as far as the content has scrolled.
                int scrollY = recyclerView.computeVerticalScrollOffset();

                ovalImage.setTranslationY(-scrollY);
                Log.d("dx dy", dx+" "+dy+" "+scrollY);


                TranslateAnimation animation= new TranslateAnimation(0,0,0,dy);
                // At offset 0 the oval is drawn as the list's blue background and the separate
                // oval layout is hidden. Once scrolled, the background is removed and the layout
                // is shown and moved by setTranslationY.
                switch (scrollY){
                    case 0:
                        recyclerView.setBackground(getResources().getDrawable(R.drawable.oval_blue));
                        ovalLayout.setVisibility(View.GONE);
                        break;

                    default:
                        ovalLayout.setVisibility(View.VISIBLE);

                        if (recyclerView.getBackground()!=null){
                            recyclerView.setBackground(null);

                        }
                        break;
                }
                LinearLayoutManager mLayoutManager;


                mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();


                // Each scroll step with a positive dy, meaning the content moves up, calls the
                // adapter's notifyItemsChanged.
                if (dy > 0) {

                    mLayoutManager.findLastVisibleItemPosition();
                    adapter.notifyItemsChanged();

                }
            }
        });
    }




    /**
     * Handles a reply for a date other than selectedDate, such as an arrow's edge-slot load. It
     * finds the slot whose date string contains the requested date and fills the list from that
     * slot. Example: if the requested date matches the date string of d1, index and dayIndex
     * become 1 and each value is read from format.d1.
     */
    public void showStatsForDate(JSONObject object, String selectedDate) {
        items.clear();
        JSONArray statArray = null;

        try {
            // If "data" or "dates" is missing, the exception is only logged and the older value is
            // kept.
            statArray = object.getJSONArray("data");
            datesObject = object.getJSONObject("dates");
            System.out.print(datesObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        assert statArray != null;
        java.util.Date passingDate = null;
        // Default slot 4, used when no slot date contains the requested date.
        int index = 4;
        for (int i = 0; i < statArray.length(); i++) {
            final StatItem statItem = new StatItem();
            String title = "";
            try {
                SimpleDateFormat source = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.ssssss");
                SimpleDateFormat dest = new SimpleDateFormat("yyyy-MM-dd");
                // the last of the seven days that matches the selected date wins
                for(int k=1; k<=7;k++){
                    // Uses contains rather than equals because each slot date carries a time part
                    // after the yyyy-MM-dd.
                    if (datesObject.getJSONObject("d"+String.valueOf(k)).getString("date").contains(selectedDate)){
                        passingDate = source.parse(datesObject.getJSONObject("d"+String.valueOf(k)).getString("date"));
                        index = k;
                        dayIndex = k;
                    }
                }
                dest.format(passingDate);
                JSONObject row = statArray.getJSONObject(i);
                // Replaces the stored rows, so the arrows now step through this window.
                dataArray = statArray;

                // The per-day text for slot d<index> becomes the item value, and the row's "title"
                // becomes its title.
                statItem.setValue(row.getJSONObject("format").getString("d"+String.valueOf(index)));
                statItem.setTitle(row.getString("title"));
                title = row.getString("title");

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Rows with no title, or whose reading threw before the title was set, stay out of the
            // list.
            if (!title.equals("")){
                items.add(statItem);
            }
        }
        try {
            SimpleDateFormat source = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.ssssss");
            SimpleDateFormat dest = new SimpleDateFormat("yyyy-MM-dd");

            // When at least one row was read, dayIndex and index hold the same matched slot, so
            // the header shows the day and month of that slot.
            java.util.Date firstDate = source.parse(datesObject.getJSONObject("d"+String.valueOf(dayIndex)).getString("date"));
            java.util.Date lastDate = source.parse(datesObject.getJSONObject("d"+String.valueOf(index)).getString("date"));
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTime(firstDate);
            dayText.setText(String.valueOf(calendar.get(Calendar.DATE)));
            // Full month name in the device locale.
            monthText.setText(calendar.getDisplayName(java.util.Calendar.MONTH, java.util.Calendar.LONG, getResources().getConfiguration().locale));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Ends the loading state. Both arrows become clickable and the right arrow is shown again,
        // since a matched past slot has later days.
        rightButton.setClickable(true);
        rightButton.setVisibility(View.VISIBLE);
        leftButton.setClickable(true);
        progressDialog.dismiss();
        showItems(items);
        loaderLayout.setVisibility(View.GONE);

    }

    /**
     * Shows the week view for the current selectedDate. fromPicker is true only for a load started from
     * the date picker, or for a retry of one.
     */
    public void showStatsForWeek(JSONObject object, boolean fromPicker) {
        items.clear();
        JSONArray statArray = null;
        String indexSecond = "6";
        int indexFirst = 6;
        // Slot choice depends on fromPicker and the date. False (start, refresh) reads d6 for values
        // and header. True with today picked reads values from d7 and tries d4 for the header.
        // True with another date reads d4 for both.
        if (fromPicker) {

            if (selectedDate.equals(todayDate)){
                indexSecond = "7";
                indexFirst = 4;
            }
            else{
                indexSecond = "4";
                indexFirst = 4;
            }
        }
        else{
            indexSecond = "6";
            indexFirst = 6;
        }
        // Reset only after the slot choice above has used the picked date. Later replies and arrow
        // checks therefore compare against today, and a picked date lasts for a single reply.
        selectedDate = todayDate;

        try {
            statArray = object.getJSONArray("data");
            datesObject = object.getJSONObject("dates");
            System.out.print(datesObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        assert statArray != null;
        for (int i = 0; i < statArray.length(); i++) {
            final StatItem statItem = new StatItem();
            String title = "";
            try {
                JSONObject row = statArray.getJSONObject(i);
                dataArray = statArray;

                // One slot serves the whole list; every row reads the same "d" key.
                statItem.setValue(row.getJSONObject("format").getString("d"+indexSecond));
                statItem.setTitle(row.getString("title"));
                title = row.getString("title");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!title.equals("")){
                items.add(statItem);
            }





        }
        // Decides whether the right arrow is shown at the end. It stays true if the dates can't be
        // read.
        Boolean proceed = true;
        try {
            SimpleDateFormat source = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.ssssss");
            SimpleDateFormat dest = new SimpleDateFormat("yyyy-MM-dd");

            // firstDate comes from the header slot and lastDate from the value slot. Only lastDate
            // is tested against today below.
            java.util.Date firstDate = source.parse(datesObject.getJSONObject("d"+String.valueOf(indexFirst)).getString("date"));
            java.util.Date lastDate = source.parse(datesObject.getJSONObject("d"+indexSecond).getString("date"));
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            // When the value slot is today, the header shows that slot and dayIndex becomes 7.
            // The right arrow is hidden, since no later day can be shown.
            if (dest.format(lastDate).equals(selectedDate)){
                System.out.print(true);
                rightButton.setClickable(false);
                rightButton.setVisibility(View.GONE);
                proceed = false;
                calendar.setTime(lastDate);
                dayIndex = 7;
                dayText.setText(String.valueOf(calendar.get(Calendar.DATE)));
                monthText.setText(calendar.getDisplayName(java.util.Calendar.MONTH, java.util.Calendar.LONG, getResources().getConfiguration().locale));

            }
            else{
                // The arrows step from the header slot. Example: a picked past date sets dayIndex
                // 4, so the left arrow next shows d3 and the right arrow shows d5.
                dayIndex = indexFirst;
                calendar.setTime(firstDate);
                dayText.setText(String.valueOf(calendar.get(Calendar.DATE)));
                monthText.setText(calendar.getDisplayName(java.util.Calendar.MONTH, java.util.Calendar.LONG, getResources().getConfiguration().locale));
                proceed = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (proceed){
            rightButton.setClickable(true);
            rightButton.setVisibility(View.VISIBLE);
        }

        leftButton.setClickable(true);
        progressDialog.dismiss();
        showItems(items);
        loaderLayout.setVisibility(View.GONE);
    }


    /**
     * Reloads selectedDate as a week view. This is the SwipeRefreshLayout method; the pull gesture
     * on refreshLayout is wired in onCreate to a listener that only stops the spinner.
     */
    @Override
    public void onRefresh() {
        page = 1;
        items.clear();
        loadStats(this, page,selectedDate,false);

    }

    /**
     * Returns false when the expiration is empty, or when it lies at least 2400 seconds (40
     * minutes) in the past, since both tests must hold and the second implies the first. Example:
     * 10 minutes past gives a diff of -600 and returns true, while 50 minutes past gives -3000 and
     * returns false. An expiration that doesn't match yyyy/MM/dd HH:mm:ss throws ParseException to
     * the caller.
     */
    public boolean isTokenValid(String expiration) throws ParseException {
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        boolean ret = true;
        Date date = new Date();

        // Formatting the current time and parsing it back drops the milliseconds, so diff counts
        // whole seconds like the expiration.
        String todayDate = dateFormat.format(date);
        if(!expiration.equals("")){

            Date formattedTodayDate = dateFormat.parse(todayDate);
            Date formattedSelectDate = dateFormat.parse(expiration);

            long diff = formattedSelectDate.getTime() - formattedTodayDate.getTime();
            Log.d("Time Seconds",String.valueOf(TimeUnit.MILLISECONDS.toSeconds(diff)));
            Log.d("Time Minutes",String.valueOf(TimeUnit.MILLISECONDS.toMinutes(diff)));



            if(TimeUnit.MILLISECONDS.toSeconds(diff) <= -4 && TimeUnit.MILLISECONDS.toSeconds(diff) <= -1*40*60){
                ret = false;
                Log.d("Time Token"," The end");
            }else{
                Log.d("Time Token", "No the end");
            }
        }else{
            ret = false;
        }

        return  ret;
    }



    /**
     * Two-phase slide on dayText: toleft_start plays first, and when it ends toleft_end plays. The
     * text itself is set by the callers.
     */
    public void slideTextLeft(){
        Animation slideOut = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.toleft_start);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation slideIn = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.toleft_end);
                dayText.startAnimation(slideIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        dayText.startAnimation(slideOut);
    }

    /**
     * Mirror of slideTextLeft, playing toright_end first and then toright_start.
     */
    public void slideTextRight(){
        Animation slideOut = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.toright_end);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation slideIn = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.toright_start);
                dayText.startAnimation(slideIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        dayText.startAnimation(slideOut);
    }



    protected boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True whenever the system reports any active network.
        return activeNetwork != null;
    }

    /**
     * Maps the device language to the code used in the endpoint: ja gives "jp", ko gives "kr" and
     * zh gives "cn", while en and ru stay the same. Every other language falls back to "en", so a
     * French device asks for "en".
     */
    public String getLanguageCode(){
        Locale current = getResources().getConfiguration().locale;

        String languageCode = "";

        if (current.getLanguage().equals("en")||current.getLanguage().equals("ja")||current.getLanguage().equals("ko")||current.getLanguage().equals("ru")||current.getLanguage().equals("zh")) {
            languageCode = current.getLanguage();
            if (current.getLanguage().equals("en")){
                languageCode = "en";
            }
            if(current.getLanguage().equals("ja")){

                languageCode = "jp";
            }
            if(current.getLanguage().equals("ko")){
                languageCode = "kr";
            }
            if(current.getLanguage().equals("ru")){
                languageCode = "ru";
            }
            if(current.getLanguage().equals("zh")){

                languageCode = "cn";
            }

        } else {
            languageCode = "en";
        }
        return languageCode;
    }

    /**
     * Opens the picker on today in the UTC-6 zone. The maximum date is the device's current time,
     * so future days can't be picked.
     */
    public void showDatePicker() {
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Etc/GMT+6"));
        year  = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day   = c.get(Calendar.DAY_OF_MONTH);


        DatePickerDialog dialog = new DatePickerDialog(getParent(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {


                // Rebuilds the picked day in the UTC-6 calendar, then zero-pads it into yyyy-MM-dd
                // as initData does.
                Calendar c = new GregorianCalendar(TimeZone.getTimeZone("Etc/GMT+6"));
                c.set(Calendar.YEAR,selectedYear);
                c.set(Calendar.MONTH,selectedMonth);
                c.set(Calendar.DAY_OF_MONTH,selectedDay);

                String pattern = "yyyy-MM-dd";
                SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                String date = sdf.format(c.getTime());

                int year = c.get(Calendar.YEAR);
                int day = c.get(Calendar.DAY_OF_MONTH);
                int month = c.get(Calendar.MONTH)+1;
                String yearstring = String.valueOf(year);

                String daystring;
                String monthstring;
                if (day<10){
                    daystring = "0"+String.valueOf(day);
                }
                else{
                    daystring = String.valueOf(day);

                }

                if (month<10){
                    monthstring = "0"+String.valueOf(month);
                }
                else{
                    monthstring = String.valueOf(month);
                }



                // selectedDate is set before the request so the response matches it and is shown
                // as the week view with fromPicker true.
                selectedDate = yearstring+"-"+monthstring+"-"+daystring;

                // Volley delivers the reply later on this main thread, so it can't arrive before
                // this handler returns. The dayIndex of 4 set below is then replaced by
                // showStatsForWeek.
                items.clear();
                loadStats(getParent(), page,selectedDate,true);
                progressDialog.show();
                dayIndex = 4;

            }
        }, year, month, day);
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Passing 0 twice turns off the closing transition.
        overridePendingTransition(0, 0);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats2);

        dataArray = new JSONArray();
        datesObject = new JSONObject();
        accountStore = new MemberDao(this);

        accounts = accountStore.getAllMembers();


        // Needs at least one stored member; with none, get(0) throws and the screen fails to open.
        Account mainAccount = accounts.get(0);
        memberId = mainAccount.getMemberId();
        password = mainAccount.getPassword();

        authHeader = AppState.authToken;




        Toolbar toolbar = findViewById(R.id.toolbar_stats);
        setSupportActionBar(toolbar);

        toolbar.setTitle(getResources().getString(R.string.stats__navigation));
        toolbar.setTitleTextColor(getResources().getColor(R.color.windowBackground));
        refreshLayout = findViewById(R.id.swipeRefreshNotif);
        leftButton = findViewById(R.id.left_btn);
        rightButton = findViewById(R.id.right_btn);
        dayText = findViewById(R.id.chosen_date);
        valueText = findViewById(R.id.stats_value);
        monthText = findViewById(R.id.month_name);
        datePickerButton = findViewById(R.id.datapicker_img);
        datePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();

            }
        });

        // Built on the parent activity, and a tap outside doesn't dismiss it; a reply handler or
        // the error path closes it.
        progressDialog = new ProgressDialog(getParent());
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Steps one slot back using the stored window. Trace: from dayIndex 2 it drops to 1 and
        // shows d1 from the stored rows. The block below then loads d1's date, resets dayIndex to
        // 4 and disables this arrow until the reply. A press at dayIndex 1 skips the first block
        // and reloads at once.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(dayIndex>=2){
                    dayIndex--;
                    slideTextLeft();
                    items = new ArrayList<StatItem>();
                    for (int i = 0; i < dataArray.length(); i++) {
                        final StatItem statItem = new StatItem();
                        String title = "";
                        try {
                            JSONObject row = dataArray.getJSONObject(i);


                            statItem.setValue(row.getJSONObject("format").getString("d"+String.valueOf(dayIndex)));
                            statItem.setTitle(row.getString("title"));
                            title = row.getString("title");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!title.equals("")){
                            items.add(statItem);
                        }
                    }

                    try {
                        SimpleDateFormat source = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.ssssss");
                        java.util.Date firstDate = source.parse(datesObject.getJSONObject("d"+String.valueOf(dayIndex)).getString("date"));
                        java.util.Calendar calendar = Calendar.getInstance();
                        calendar.setTime(firstDate);
                        dayText.setText(String.valueOf(calendar.get(Calendar.DATE)));
                        monthText.setText(calendar.getDisplayName(Calendar.MONTH,Calendar.LONG,getResources().getConfiguration().locale));
                        String slotDate = new SimpleDateFormat("yyyy-MM-dd").format(firstDate);
                        // The right arrow comes back whenever the shown slot isn't selectedDate,
                        // which is today after a week reply.
                        if (!slotDate.equals(selectedDate)){
                            System.out.print(true);
                            rightButton.setClickable(true);
                            rightButton.setVisibility(View.VISIBLE);
                        }

                    } catch(JSONException e1){
                        e1.printStackTrace();
                    }
                    catch(ParseException e){
                        e.printStackTrace();

                    }

                    showItems(items);
                }
                if(dayIndex==1){
                    try {
                        SimpleDateFormat source = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.ssssss");

                        java.util.Date firstDate = source.parse(datesObject.getJSONObject("d"+String.valueOf(dayIndex)).getString("date"));
                        java.util.Calendar calendar = java.util.Calendar.getInstance();
                        calendar.setTime(firstDate);

                        dayText.setText(String.valueOf(calendar.get(Calendar.DATE)));
                        monthText.setText(calendar.getDisplayName(java.util.Calendar.MONTH,java.util.Calendar.LONG,getResources().getConfiguration().locale));

                        if (dayIndex==1){
                            slideTextLeft();
                            String slotDate = new SimpleDateFormat("yyyy-MM-dd").format(firstDate);
                            // Provisional value; showStatsForDate replaces it with the slot that
                            // matches slotDate.
                            dayIndex = 4;
                            progressDialog.show();
                            leftButton.setClickable(false);
                            loadStats(getParent(),page,slotDate,false);
                        }

                    } catch(JSONException e1){
                        e1.printStackTrace();
                    }
                    catch(ParseException e){
                        e.printStackTrace();

                    }

                }
            }
        });

        // Steps one slot forward using the stored window. Trace: from 6 it moves to 7 and shows
        // d7. If d7's date is selectedDate, the arrow is hidden. Otherwise d7's date is loaded,
        // dayIndex is reset to 4 and the arrow stays disabled until the reply.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(dayIndex<=7){
                    dayIndex++;
                    items = new ArrayList<StatItem>();
                    for (int i = 0; i < dataArray.length(); i++) {
                        final StatItem statItem = new StatItem();
                        String title = "";
                        try {
                            JSONObject row = dataArray.getJSONObject(i);


                            statItem.setValue(row.getJSONObject("format").getString("d"+String.valueOf(dayIndex)));
                            statItem.setTitle(row.getString("title"));
                            title = row.getString("title");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!title.equals("")){
                            items.add(statItem);
                        }
                    }
                    try {



                        SimpleDateFormat source = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.ssssss");
                        java.util.Date firstDate = source.parse(datesObject.getJSONObject("d"+String.valueOf(dayIndex)).getString("date"));
                        java.util.Calendar calendar = java.util.Calendar.getInstance();
                        calendar.setTime(firstDate);

                        dayText.setText(String.valueOf(calendar.get(Calendar.DATE)));
                        monthText.setText(calendar.getDisplayName(java.util.Calendar.MONTH,java.util.Calendar.LONG,getResources().getConfiguration().locale));

                        if (dayIndex==7){
                            String slotDate = new SimpleDateFormat("yyyy-MM-dd").format(firstDate);
                            if (slotDate.equals(selectedDate)){
                                System.out.print(true);
                                rightButton.setClickable(false);
                                rightButton.setVisibility(View.GONE);
                            }else{
                                slideTextRight();
                                dayIndex = 4;
                                progressDialog.show();
                                rightButton.setClickable(false);
                                loadStats(getParent(),page,slotDate,false);
                            }




                        }
                    } catch(JSONException e1){
                        e1.printStackTrace();
                    }
                    catch(ParseException e){
                        e.printStackTrace();

                    }

                    // Runs on every step, including the edge-slot case that already slid once
                    // above. The list is then rebuilt from the rows read for the new slot.
                    slideTextRight();


                    showItems(items);
                }

            }
        });
        // This pull gesture only stops its spinner; no data is reloaded.
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(false);
            }
        });

        page = 1;

        items = new ArrayList<StatItem>();

        // Called last because the reply handlers use refreshLayout, the arrows, the text views and
        // progressDialog, all of which are set up above.
        initData();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the toolbar shows no menu items.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatcher threads, so requests still waiting there are not sent after
        // the screen closes.
        if (requestQueue != null) requestQueue.stop();
    }

    /**
     * Service error dialog built on the parent activity, shown for 404 and 500. Its OK button only
     * closes it.
     */
    public void showErrorDialog(){
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getParent());

        builder.setTitle(R.string.error).setMessage(R.string.error_service)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {
                    }
                });


        final android.support.v7.app.AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }
}
