/*
 * Shows a member's mining summary and active subscriptions as one scrolling list, built from two
 * authorized GET calls that run one after the other. Creating the view calls loadInfo, whose reply
 * goes to parseInfo. parseInfo turns the info block into a header PlanItem and passes it to
 * loadSubscriptions, whose reply goes to parseSubscriptions. That method puts the header first,
 * adds one item per enabled subscription, and hands the list to setupRecycler, which builds a new
 * adapter and scroll listener. Both calls share the lazily made requestQueue, the retried flag and
 * the items list, and a pull on refreshLayout clears the list and runs the chain again.
 */
package com.solrivex.acesse.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.baoyz.widget.PullRefreshLayout;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.ApiEndpoints;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.database.MemberDao;
import com.solrivex.acesse.plans.PlanItem;
import com.solrivex.acesse.plans.PlansAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the PlansListener to each PlansAdapter it builds.
 */
public class MiningFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, PlansAdapter.PlansListener{

    /**
     * Every success and error handler turns its spinner off, whatever the outcome.
     */
    PullRefreshLayout refreshLayout;
    int page = 1;
    /**
     * Working list that parseSubscriptions fills and then empties once setupRecycler has it;
     * created in onCreateView, so it is null before the view exists.
     */
    List<PlanItem> items;
    /**
     * A new PlansAdapter replaces this on each setupRecycler call; the scroll listener reads it
     * for the item count and for postUpdate.
     */
    PlansAdapter adapter;
    RecyclerView recyclerView;
    /**
     * ovalLayout and ovalImage are switched by the scroll listener: shown and moved up with the
     * list once it leaves the top, hidden at the top.
     */
    RelativeLayout ovalLayout;
    ImageView ovalImage;
    /**
     * Built on the first load and shared by both requests until onDestroy stops it.
     */
    RequestQueue requestQueue;
    boolean retried; // one automatic retry after an error, until a reply succeeds
    String token;
    String url;
    RelativeLayout loaderLayout;

    /**
     * Second step of the chain: fetches the subscription array for the current language and passes
     * it, with the header item that parseInfo built, to parseSubscriptions. The callbacks hold
     * that item, so a 401 resend carries the same header.
     */
    public void loadSubscriptions(final Context context,final PlanItem item) {
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, ApiEndpoints.miningSubscriptionUrl(getLanguageCode()), null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                refreshLayout.setRefreshing(false);
                // Any success re-arms the single 401 resend that this request shares with
                // loadInfo; for example, info gets 401, its resend succeeds and resets the flag,
                // so a later 401 here may resend once more.
                retried = false;
                // Back may have closed the screen before the plans arrived.
                if (!isAdded()) return;
                parseSubscriptions(response,item);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.setRefreshing(false);
                NetworkResponse response = error.networkResponse;
                // Timeouts and lost connections carry no networkResponse, so only HTTP error
                // replies with a body reach the status switch; every other error only ends the
                // spinner.
                if (response != null && error.networkResponse.data != null) {
                    Log.d("Response Ticket", response.toString() + "/" + error.getMessage());
                    // Only 401 is acted on, by rebuilding and sending the request once more;
                    // getHeaders reads AppState.authToken again at send time, so a token changed
                    // in the meantime is used. Other codes are only logged.
                    switch (response.statusCode) {
                        case 401:
                            if (!retried) {
                                retried = true;
                                loadSubscriptions(context,item);
                            }
                    }
                }
            }
        }) {
            // Logs the status code of each reply that reaches parsing, then lets JsonArrayRequest
            // parse the body as usual.
            @Override
            protected Response<JSONArray> parseNetworkResponse (NetworkResponse response){
                if (response != null) {
                    Log.d("Статус код", String.valueOf(response.statusCode));

                }
                return super.parseNetworkResponse(response);
            }

            // Sends just the Authorization header, read from AppState.authToken each time Volley
            // asks for headers, including on its own timeout retry.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", AppState.authToken);
                return params;
            }
        };

        // The queue is made from the first context passed in and reused afterwards.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        // 5000 ms timeout with one Volley retry; with the default multiplier of 1 the second
        // attempt waits 5000 + 5000 × 1 = 10000 ms. This is separate from the 401 resend above.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Wires the views and the pull-to-refresh reload, then starts the first load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_mining,container,false);
        Bundle bundle = this.getArguments();
        MemberDao memberDao = new MemberDao(getContext());
        if (bundle!=null){
            token = bundle.getString("Token");
            // Set only when arguments exist; with no bundle, token and url stay null.
            url = bundle.getString("Url")+"/member/announcements/all/";
        }
        refreshLayout = rootView.findViewById(R.id.swipeRefresh);
        ovalLayout = rootView.findViewById(R.id.rl_oval);
        ovalImage = rootView.findViewById(R.id.oval2);

        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Unlike onRefresh, this handler restarts the whole chain after emptying the
                // working list.
                page = 1;
                items.clear();
                loadInfo(getContext());


            }
        });

        loaderLayout = rootView.findViewById(R.id.rl_loader_lats);
        page = 1;
        // Must exist before loadInfo below and before any pull, since the refresh handler and
        // parseSubscriptions both use it.
        items = new ArrayList<>();

        recyclerView = rootView.findViewById(R.id.recycler_lats);
        loadInfo(getContext());
        return rootView;
    }

    /**
     * Hides the loader and attaches a new LinearLayoutManager and PlansAdapter on each call, so
     * every reload rebuilds the list from the given items.
     */
    public void setupRecycler(List<PlanItem> items){
        loaderLayout.setVisibility(View.GONE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PlansAdapter(this,getContext());
        adapter.setPlans(items);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // This is the total distance from the top, not this event's dy; it is 0 only when
                // the list is back at the top.
                int scrolledDistance = recyclerView.computeVerticalScrollOffset();

                // At 120 px of scroll the oval sits 120 px above its laid-out place, so it moves
                // with the content.
                ovalImage.setTranslationY(-scrolledDistance);
                Log.d("dx dy",dx+" "+dy+" "+scrolledDistance);
                TranslateAnimation translate = new TranslateAnimation(0,0,0,dy);


                // Away from the top the oval drawable is shown through ovalLayout and the list
                // drops its background; at the top the drawable goes back onto the RecyclerView
                // background and ovalLayout is hidden.
                if (scrolledDistance!=0){
                    ovalLayout.setVisibility(View.VISIBLE);
                    ovalImage.setBackground(getResources().getDrawable(R.drawable.oval_blue));
                    if (recyclerView.getBackground()!=null){
                        recyclerView.setBackground(null);
                    }
                }
                else{
                    recyclerView.setBackground(getResources().getDrawable(R.drawable.oval_blue));

                    ovalLayout.setVisibility(View.GONE);
                }

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // Upward scrolling never reaches postUpdate.
                if(dy > 0) { //check for scroll down
                    // The position is zero-based, so with 10 items the check passes once position
                    // 8, the ninth row, is on screen, and it passes again on each further downward
                    // event while that holds.
                    int visibleItemCount = linearLayoutManager.findLastVisibleItemPosition();
                    int totalItemCount = adapter.getItemCount();


                    // Triggers postUpdate on a downward scroll when visibleItemCount is within two
                    // of the item count. With 10 items, any value of 8 or more qualifies.
                    if (visibleItemCount >= totalItemCount - 2) {
                        adapter.postUpdate();
                    }
                }
            }
        });
    }

    /**
     * Empties the working list when the view is torn down; onCreateView makes a new list when it
     * runs again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        items.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue that the load methods created, so requests still waiting in it are not
        // dispatched after the fragment is destroyed.
        if (requestQueue != null) requestQueue.stop();
    }

    /**
     * Builds the displayed list: the header from parseInfo at position 0, then one PlanItem per
     * subscription whose is_enabled reads "true", in reply order. Each top-level element holds its
     * own subscriptions array, and an empty reply still yields the header alone.
     */
    public void parseSubscriptions (JSONArray response,PlanItem item){
        Log.d("JSON", response.toString());
        items.add(item);
        PlanItem plan;
        for (int i = 0; i < response.length(); i++) {
            // The try wraps the whole inner loop, so a missing key or bad date drops that
            // subscription and the rest of the same element, while items already added and later
            // elements are kept.
            try {
                JSONArray subscriptions = response.getJSONObject(i).getJSONArray("subscriptions");
                for(int m = 0; m < subscriptions.length(); m++){

                    plan = new PlanItem();
                    JSONObject subs = subscriptions.getJSONObject(m);
                    String enabled = subs.getString("is_enabled");

                    // Only the exact text "true" passes; a missing is_enabled throws and ends this
                    // element as above.
                    if(enabled.equals("true")){
                        plan.setTitle(subs.getJSONObject("current_product").getString("title_translation"));
                        plan.setUsedValue(subs.getString("days_passed"));
                        plan.setDaysLeft(subs.getString("days_left"));
                        plan.setMaxValue(subs.getString("valid_period"));

                        // Dates arrive as yyyy-MM-dd HH:mm:ss and are shown as MMM dd, yyyy, so
                        // the time is dropped and the month becomes a short name in the device's
                        // default locale.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Calendar calendar = Calendar.getInstance();

                        // Only a missing date_end object or date key falls back to the unlimited
                        // text; a date_end that is present but malformed throws ParseException,
                        // which skips this catch and ends the element.
                        try {
                            calendar.setTime(sdf.parse(subs.getJSONObject("date_end").getString("date")));
                            plan.setValidPeriod(new SimpleDateFormat("MMM dd, yyyy").format(calendar.getTime()));
                        }
                        catch(JSONException e){
                            plan.setValidPeriod(getResources().getString(R.string.unlimited));
                        }
                        // date_start has no fallback, so if it is absent the JSONException leaves
                        // this subscription out.
                        calendar.setTime(sdf.parse(subs.getJSONObject("date_start").getString("date")));
                        plan.setStartPeriod(new SimpleDateFormat("MMM dd, yyyy").format(calendar.getTime()));

                        JSONObject format = subs.getJSONObject("format");

                        plan.setPrevMonthPayments(format.getString("prev_month_payments"));
                        plan.setNextMonthPayments(format.getString("next_month_payments"));
                        items.add(plan);
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }


        // The list is emptied right after setupRecycler receives it, so the next load starts from
        // nothing.
        setupRecycler(items);
        items.clear();

    }

    /**
     * Fills one header PlanItem from the top-level serviceLevel and currency and three
     * title/format pairs under info. All four objects are fetched before any setter, so if one is
     * missing the item stays blank, and a missing string later leaves it partly filled. Either way
     * loadSubscriptions still runs with it.
     */
    public void parseInfo (JSONObject response){
        Log.d("JSON", response.toString());
        PlanItem plan = new PlanItem();
        // parsing json object response
        try {
            JSONObject info = response.getJSONObject("info");
            JSONObject mining360Psv = info.getJSONObject("mining360Psv");
            JSONObject qualifiedPayments = info.getJSONObject("psvQualifiedIPayments");
            JSONObject creditsBalance = info.getJSONObject("aCreditsBalance");

            plan.setPlanName(response.getString("serviceLevel"));
            plan.setPlanDetails(response.getString("currency"));
            plan.setYearPsvHint(mining360Psv.getString("title"));
            plan.setYearPsvValue(mining360Psv.getString("format"));
            plan.setPsvCmlHint(qualifiedPayments.getString("title"));
            plan.setPsvCmlValue(qualifiedPayments.getString("format"));
            plan.setBalanceHint(creditsBalance.getString("title"));
            plan.setBalanceValue(creditsBalance.getString("format"));
            // Visibility goes in as the plain strings "gone" and "visible"; this screen marks the
            // optional part gone and sets no bonus fields.
            plan.setOptionalVisibility("gone");
            plan.setInfoVisibility("visible");


        } catch (JSONException e) {
            e.printStackTrace();
        }
        loadSubscriptions(getContext(),plan);
    }

    /**
     * Starts the chain: fetches the info object for the current language, passes a successful
     * reply to parseInfo, and resends once after a first 401.
     */
    public void loadInfo(final Context context) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, ApiEndpoints.miningInfoUrl(getLanguageCode()), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                refreshLayout.setRefreshing(false);
                retried = false;
                parseInfo(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.setRefreshing(false);
                NetworkResponse response = error.networkResponse;
                if (response != null && error.networkResponse.data != null) {
                    Log.d("Response Ticket", response.toString() + "/" + error.getMessage());
                    switch (response.statusCode) {
                        case 401:
                            if (!retried) {
                                retried = true;
                                loadInfo(context);
                            }
                    }
                }
            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse (NetworkResponse response){
                if (response != null) {
                    Log.d("Статус код", String.valueOf(response.statusCode));

                }
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", AppState.authToken);
                return params;
            }
        };
        // Any exception while building the queue or adding the request is swallowed; no callback
        // follows, so the chain stops here.
        try {
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(request);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * SwipeRefreshLayout callback that only resets page and clears the list, with no request sent;
     * the reload on pull comes from the PullRefreshLayout listener set in onCreateView.
     */
    @Override
    public void onRefresh() {
        page = 1;
        items.clear();
    }

    /**
     * Maps the device language to the code the endpoints take: en→en, ja→jp, ko→kr, ru→ru, zh→cn.
     * Any other language gives "en", e.g. de gives "en". When getActivity() returns null, the configuration
     * is not read and the result is "en".
     */
    public String getLanguageCode(){

        String lang = "";
        if(getActivity() != null){
            lang = getResources().getConfiguration().locale.getLanguage();

        }
        if(!lang.equals("en") && !lang.equals("ja") && !lang.equals("ko") && !lang.equals("ru") && !lang.equals("zh")){
            lang = "en";
        }
        else{
            // The tests run in turn on the already rewritten value, but no output (jp, kr, cn) is
            // a later input, so at most one rewrite happens: ja becomes jp and fails the remaining
            // tests.
            if(lang.equals("en"))
                lang="en";
            if(lang.equals("ja"))
                lang="jp";
            if(lang.equals("ko"))
                lang="kr";
            if(lang.equals("ru"))
                lang="ru";
            if(lang.equals("zh"))
                lang="cn";
        }
        return lang;
    }

}
