/*
 * Shows the member's enabled subscriptions in a scrolling list. On creation, and on each
 * pull-to-refresh, loadTestSubscription builds a placeholder PlanItem and hands it to
 * fetchSubscriptions, which sends an authorized GET through a Volley queue created on first use. A
 * successful reply goes to parseSubscriptions, which turns each enabled entry into a PlanItem in
 * the shared subscriptions list. It then passes that list to showSubscriptions to build a fresh
 * adapter, and clears it. A 401 reply is resent once, tracked by the retried flag.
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
import com.android.volley.toolbox.Volley;
import com.baoyz.widget.PullRefreshLayout;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.ApiEndpoints;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.database.MemberDao;
import com.solrivex.acesse.plans.PlanItem;
import com.solrivex.acesse.plans.SubscriptionsAdapter;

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

public class SubscriptionFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, SubscriptionsAdapter.SubscriptionsListener {

    String baseUrl;
    String token;
    RequestQueue requestQueue;
    boolean retried; // one automatic retry after an error, until a reply succeeds
    int page = 1;

    /**
     * Shared buffer filled by parseSubscriptions; it is emptied after each display, on refresh and
     * when the view is destroyed.
     */
    List<PlanItem> subscriptions;

    SubscriptionsAdapter adapter;

    RecyclerView recyclerView;
    PullRefreshLayout refreshLayout;
    RelativeLayout loaderLayout;
    RelativeLayout ovalLayout;
    ImageView ovalImage;

    public SubscriptionFragment() {
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstance) {

        View rootView = inflater.inflate(R.layout.fragment_subscr, container, false);
        ovalLayout = rootView.findViewById(R.id.rl_oval);
        ovalImage = rootView.findViewById(R.id.oval2);
        Bundle bundle = getArguments();
        MemberDao memberDao = new MemberDao(getContext());

        // Without arguments token and baseUrl stay null. fetchSubscriptions builds its URL from
        // ApiEndpoints and its header from AppState, so loading goes ahead either way.
        if (bundle != null) {
            token = bundle.getString("Token");
            baseUrl = bundle.getString("Url") + "/member/announcements/important/";
        }

        refreshLayout = rootView.findViewById(R.id.swipeRefresh);
        // Pull-to-refresh restarts from an empty list and issues a new request; this anonymous
        // listener, not the fragment's own onRefresh, is what the gesture calls.
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                page = 1;
                subscriptions.clear();
                loadTestSubscription(new JSONObject());
            }
        });

        loaderLayout = rootView.findViewById(R.id.rl_loader_lats);

        page = 1;
        // The list must exist before the first request, since a reply fills it.
        subscriptions = new ArrayList<>();
        recyclerView = rootView.findViewById(R.id.recycler_lats);

        // The first load starts as soon as the view is built; the loader layout stays visible
        // until showSubscriptions hides it.
        loadTestSubscription(new JSONObject());

        return rootView;
    }

    /**
     * Sends one GET for the subscriptions in the user's language and routes the reply to
     * parseSubscriptions. The item argument is only handed through to parseSubscriptions, and
     * context is needed only the first time, to create the request queue.
     */
    public void fetchSubscriptions(final Context context, final PlanItem item){

        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override public void onResponse(JSONArray response) {
                // The refresh spinner is stopped on every reply, before the isAdded check, so it
                // stops even when the reply is then dropped.
                refreshLayout.setRefreshing(false);
                // A success re-arms the single 401 retry for later requests.
                retried = false;
                // Back may have closed the screen before the subscriptions arrived.
                if (!isAdded()) return;

                parseSubscriptions(response, item);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.setRefreshing(false);
                NetworkResponse response = error.networkResponse;
                // Errors without a server reply, such as no connection or a timeout, end here with
                // only the spinner stopped.
                if (response != null && response.data != null) {
                    Log.d("Response Ticket", response.toString() + "/" + error.getMessage());

                    // A 401 is answered by resending the same request once, and getHeaders reads
                    // AppState.authToken again for the new request. A second 401 before any
                    // success is not resent.
                    if (response.statusCode == 401) {
                        if (!retried) {
                            retried = true;
                            fetchSubscriptions(context, item);
                        }
                    }
                }
            }
        };

        // The URL comes from ApiEndpoints.commonSubscriptionUrl with the code from
        // getLanguageCode; for example, a Japanese device asks for the jp variant.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET,
                ApiEndpoints.commonSubscriptionUrl(getLanguageCode()), null,
                responseListener, errorListener) {
            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                if (response != null) {
                    Log.d("Статус код", String.valueOf(response.statusCode));

                }

                return super.parseNetworkResponse(response);
            }

            // Replaces Volley's default headers with the Authorization header alone, read from
            // AppState each time a request is built, including the 401 resend.
            @Override public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", AppState.authToken);
                return params;
            }
        };
        // One queue is created per fragment and reused for later requests and resends; onDestroy
        // stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        // 5-second initial timeout with one Volley retry; the 1.0 backoff multiplier lets the
        // retry wait up to 10 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));
        requestQueue.add(request);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Called after every successful parse. Each call hides the loader, builds a new adapter over
     * the given list and adds another scroll listener to the same RecyclerView.
     */
    public void showSubscriptions(List<PlanItem> subscriptions) {
        loaderLayout.setVisibility(View.GONE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new SubscriptionsAdapter(this, getContext());
        adapter.setPlans(subscriptions);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The oval image is shifted up by the full scroll offset so it moves with the
                // content; 120 px scrolled puts it 120 px above its resting place.
                int scrollPosition = recyclerView.computeVerticalScrollOffset();
                ovalImage.setTranslationY(-scrollPosition);

                Log.d("dx dy", dx + " " + dy + " " + scrollPosition);
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, dy);

                // Away from the top, the oval overlay layout is shown and the list background
                // removed. Back at offset 0, the blue oval drawable returns as the list background
                // and the overlay hides.
                if (scrollPosition != 0) {
                    ovalLayout.setVisibility(View.VISIBLE);
                    if (recyclerView.getBackground() != null)
                        recyclerView.setBackground(null);
                } else {
                    recyclerView.setBackground(getResources()
                            .getDrawable(R.drawable.oval_blue));
                    ovalLayout.setVisibility(View.GONE);
                }

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Only downward scrolls near the end ask for more. With 10 items, a last visible
                // position of 8 or 9 meets the count-minus-two threshold and calls postUpdate.
                if (dy > 0) {
                    if (linearLayoutManager.findLastVisibleItemPosition() >= adapter.getItemCount()-2) {
                        adapter.postUpdate();
                    }

                }


            }


        });

    }

    /**
     * Builds PlanItems from an array of objects, each holding a subscriptions array; only entries
     * whose is_enabled reads as the text true are kept.
     */
    public void parseSubscriptions (JSONArray response, PlanItem item) {

        Log.d("JSON", response.toString());

        for (int i = 0; i < response.length(); i++) {

            try {
                JSONArray subscriptionsJSON = response.getJSONObject(i).getJSONArray("subscriptions");

                for (int j = 0; j < subscriptionsJSON.length(); j++) {
                    PlanItem subscription;
                    subscription = new PlanItem();

                    JSONObject subscriptionJSON = subscriptionsJSON.getJSONObject(j);
                    // getString also turns a JSON boolean true into the text true, so both the
                    // boolean and the string form pass the check.
                    String isEnabled = subscriptionJSON.getString("is_enabled");

                    if (isEnabled.equals("true")) {
                        subscription.setTitle(subscriptionJSON.getJSONObject("current_product").getString("title_translation"));
                        subscription.setUsedValue(subscriptionJSON.getString("days_passed"));
                        subscription.setDaysLeft(subscriptionJSON.getString("days_left"));
                        subscription.setMaxValue(subscriptionJSON.getString("valid_period"));

                        // Server timestamps are parsed as yyyy-MM-dd HH:mm:ss and shown as a short
                        // month name, two-digit day and year, formatted in the device's default
                        // locale.
                        SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Calendar calendar = Calendar.getInstance();
                        // This inner catch handles only a missing date_end, shown as the unlimited
                        // text; a date_end that fails to parse throws ParseException to the outer
                        // catch instead.
                        try {
                            String dateEndString = subscriptionJSON.getJSONObject("date_end").getString("date");
                            calendar.setTime(serverDateFormat.parse(dateEndString));
                            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");

                            String dateEnd = dateFormat.format(calendar.getTime());
                            subscription.setValidPeriod(dateEnd);

                        } catch (JSONException e) {
                            // No end date means the subscription does not expire
                            String unlimited = getResources().getString(R.string.unlimited);
                            subscription.setValidPeriod(unlimited);
                        }

                        // date_start is required. If it is missing or unreadable, the outer catch
                        // skips the rest of this outer entry: with five subscriptions and a
                        // failure on the third, the first two stay and the last three are lost,
                        // while the next outer entry is still read.
                        String dateStartString = subscriptionJSON.getJSONObject("date_start").getString("date");
                        calendar.setTime(serverDateFormat.parse(dateStartString));
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");

                        String dateStart = dateFormat.format(calendar.getTime());
                        subscription.setStartPeriod(dateStart);

                        JSONObject format = subscriptionJSON.getJSONObject("format");
                        subscription.setPrevMonthPayments(format.getString("prev_month_payments"));
                        subscription.setNextMonthPayments(format.getString("next_month_payments"));

                        // Added only after every field is set, so a failed entry never lands
                        // half-filled.
                        subscriptions.add(subscription);

                    }

                }


            } catch (JSONException ex) {
                ex.printStackTrace();
                System.out.print('1');
            } catch (ParseException e) {
                e.printStackTrace();
                System.out.print("2");
            }

        }
        // The list is shown and then emptied, so the next reply starts from an empty buffer.
        showSubscriptions(subscriptions);

        subscriptions.clear();
    }

    /**
     * Builds a placeholder PlanItem with fixed test values and starts a fetch with it; the
     * response argument is only logged.
     */
    public void loadTestSubscription(JSONObject response) {

        Log.d("JSON", response.toString());

        PlanItem subscription = new PlanItem();

        subscription.setName("test");
        subscription.setDescription("test");
        subscription.setFirstLabel("test");
        subscription.setSecondLabel("test");
        subscription.setFirstValue("test");
        subscription.setSecondValue("test");
        subscription.setFirstNote("test");
        subscription.setSecondNote("test");
        subscription.setFirstVisibility("visible");
        subscription.setSecondVisibility("gone");

        fetchSubscriptions(getContext(), subscription);

    }

    /**
     * Maps the device language to the code the endpoint expects: en and ru stay as they are, ja
     * becomes jp, ko becomes kr and zh becomes cn. Any other language, or no attached activity,
     * falls back to en.
     */
    public String getLanguageCode() {
        String language = "";
        if (getActivity() != null)
            language = getResources().getConfiguration().locale.getLanguage();
        if (language.equals("en") || language.equals("ja") || language.equals("ko") || language.equals("ru") || language.equals("zh") ) {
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
     * Satisfies the SwipeRefreshLayout listener by resetting the page and list without fetching;
     * refreshLayout's gesture uses the anonymous listener in onCreateView.
     */
    @Override public void onRefresh() {
        page = 1;
        subscriptions.clear();
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        subscriptions.clear();
    }

    /**
     * Stopping the queue halts its dispatcher threads, so requests still waiting in it are not
     * sent once the fragment is gone.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) requestQueue.stop();
    }
}
