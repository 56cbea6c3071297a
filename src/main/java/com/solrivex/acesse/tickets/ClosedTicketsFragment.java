/*
 * Shows the user's closed support tickets in a paged list with pull-to-refresh. onCreateView wires
 * the views and requests page 1. fetchTickets sends an authorised GET for one page. Its reply goes
 * to appendTickets on a first load or refresh, or to replaceTickets for each further page; both
 * keep only items whose is_active is not "true". appendTickets passes the shared tickets list to
 * showTickets, which binds a new adapter and adds the tap and scroll listeners on the first bind
 * only. onLoadMore is the callback this fragment gives the adapter as its load-more listener; it
 * raises page and fetches the next page.
 */
package com.solrivex.acesse.tickets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baoyz.widget.PullRefreshLayout;
import com.solrivex.acesse.ActivityGroupTabs.AnimatedActivity;
import com.solrivex.acesse.Main.NewSupportActivity;
import com.solrivex.acesse.Main.ShowTicketActivity;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.ApiEndpoints;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.database.MemberDao;
import com.solrivex.acesse.tickets2.TicketAdapter;
import com.solrivex.acesse.tickets2.TicketItem;
import com.solrivex.acesse.tickets2.TicketTouchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClosedTicketsFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, TicketAdapter.OnLoadMoreListener {

    /**
     * Parsed tickets from the latest reply. appendTickets adds to it, replaceTickets clears it and
     * refills it with one page, and refresh clears it. It must exist before any reply arrives,
     * because both parsers add to it.
     */
    List<TicketItem> tickets;
    RecyclerView recyclerView;
    ImageView ovalImage;
    /**
     * A new instance replaces this on every showTickets call. The listeners read this field when
     * they run, so they act on the adapter currently set.
     */
    TicketAdapter adapter;
    PullRefreshLayout refreshLayout;
    RelativeLayout ovalLayout;
    /**
     * The host activity's parent, used to push the ticket screen when a row is tapped.
     */
    AnimatedActivity parentActivity;
    /**
     * While this is set, a tap toggles selection instead of opening a ticket, and the selected
     * count becomes its title.
     */
    private android.support.v7.view.ActionMode actionMode;
    /**
     * url and token are filled from the fragment arguments in onCreateView; fetchTickets builds
     * its own address from ApiEndpoints.baseUrl.
     */
    String url;
    String token;
    /**
     * The page last requested. It is reset to 1 on create and on refresh and raised by one in
     * onLoadMore. A 401 resend uses the page passed to that fetchTickets call, not this field.
     */
    int page = 1;
    /**
     * Created on the first fetch and reused for every later page and resend; stopped in onDestroy.
     */
    RequestQueue requestQueue;
    boolean retried; // one automatic retry after an error, until a reply succeeds
    RelativeLayout loaderLayout;

    /**
     * Flips the selection at pos in the adapter. While an action mode is open, it shows the new
     * selected count as the mode's title, for example "3".
     */
    private void toggleSelection(int pos) {
        adapter.toggleSelected(pos);
        int count = adapter.getSelectedCount();
        Log.d("CountSelection", String.valueOf(adapter.getSelectedCount()));
        if (actionMode != null) {
            actionMode.setTitle(count + "");

        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_closed_tickets, container, false);
        // getParent() gives the activity that embeds this one. The cast throws ClassCastException
        // if that parent is not an AnimatedActivity.
        parentActivity = (AnimatedActivity) getActivity().getParent();
        Bundle arguments = getArguments();
        MemberDao memberDao = new MemberDao(getContext());

        // Without arguments, url and token stay null.
        if (arguments != null) {
            token = arguments.getString("Token");
            url = arguments.getString("Url") + "/member/announcements/promotions/";
        }

        refreshLayout = v.findViewById(R.id.swipeRefreshPromo);
        ovalLayout = v.findViewById(R.id.rl_oval);
        ovalImage = v.findViewById(R.id.oval2);
        // A pull restarts from page 1. The list is emptied first so that the "null"-mode reply,
        // which appendTickets handles, does not add to the old rows.
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                tickets.clear();
                fetchTickets(getContext(), 1,"null");
            }
        });

        loaderLayout = v.findViewById(R.id.rl_loader_promo);
        page = 1;
        // Created before the first fetch is sent; the request is asynchronous, so its reply finds
        // the list ready.
        tickets = new ArrayList<>();
        recyclerView = v.findViewById(R.id.recycler_promo);


        // First load in mode "null". The reply goes to appendTickets and then showTickets, which
        // hides the loader.
        fetchTickets(getContext(), page,"null");


        return v;
    }

    /**
     * @param mode "more" if a page is already loaded, else "null"
     */
    public void fetchTickets(final Context context, int page, final String mode) {


        // The address uses the page argument. For example, page 3 requests ApiEndpoints.baseUrl +
        // "en/support/tickets/3".
        JsonObjectRequest jsonRequest = new JsonObjectRequest
                (Request.Method.GET, ApiEndpoints.baseUrl + "en/support/tickets/" + page, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        // A successful reply stops the pull spinner and clears retried, so a later
                        // 401 can again be resent once.
                        refreshLayout.setRefreshing(false);
                        retried = false;

                        // A "more" reply goes to replaceTickets, which hands one page to the
                        // adapter. Any other mode, such as "null", goes to appendTickets, which
                        // rebuilds the list view.
                        if (mode.equals("more")) {
                            replaceTickets(jsonObject);
                        } else
                            appendTickets(jsonObject);

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The spinner stops on every error. Errors with no response or no body,
                        // such as a timeout, end here and nothing further happens.
                        refreshLayout.setRefreshing(false);
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null && networkResponse.data != null) {
                            Log.d("Response Ticket", networkResponse.toString() + "/" + error.getMessage());
                            // On 401 ask for the same page once more
                            if (networkResponse.statusCode == 401) {
                                // Only the first 401 with a body since the last successful reply
                                // resends the request, with the same page and mode.
                                if (!retried) {
                                    retried = true;
                                    // Calling this method again builds a new request with its own
                                    // Authorization header and sends it through the same queue.
                                    fetchTickets(context, page, mode);
                                }
                            }
                        }
                    }
                }) {

                    @Override
                    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                        // Logs the HTTP status, then leaves JSON parsing to JsonObjectRequest.
                        if (response != null) {
                            Log.d("Статус код", String.valueOf(response.statusCode));
                        }
                        return super.parseNetworkResponse(response);

                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        // The value is read from the shared AppState each time Volley asks for
                        // headers, not from the token field. A resend therefore carries whatever
                        // value AppState holds at that moment.
                        params.put("Authorization", AppState.authToken);
                        return params;
                    }
                };
        // Made once per fragment so that all pages and resends share one queue. Each request then
        // gets a 5000 ms timeout and one Volley retry with backoff multiplier 1.0. The retry's
        // timeout doubles to 10000 ms, so one request can take about 15 s before failing.
        if (requestQueue == null) requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context);


        // Set retry policy
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                1,
                1.0f));

        // Add the request to the RequestQueue.
        requestQueue.add(jsonRequest);

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Hides the loader and binds the given list to a new adapter. The create-ticket FAB requires
     * the host to be a NewSupportActivity. If getActivity() is null, requireNonNull throws, and
     * the catch at the end leaves the list unbound.
     */
    public void showTickets(List<TicketItem> tickets) {

        loaderLayout.setVisibility(View.GONE);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        try {
            final FloatingActionButton fab = ((NewSupportActivity) Objects.requireNonNull(getActivity())).getCreateTicketFab();
            fab.show();

            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(linearLayoutManager);
            // A new adapter is made on every call. The touch and scroll listeners read the adapter
            // field, so those added on the first call serve every reload.
            adapter = new TicketAdapter(this, getContext());

            adapter.setTickets(tickets);
            // This is checked before setAdapter. On the first call the view has no adapter yet, so
            // the listeners are added once per view rather than again on each refresh.
            boolean reload = recyclerView.getAdapter() != null;
            recyclerView.setAdapter(adapter);
            if (reload) return;
            // A long press toggles selection. A plain tap toggles selection only while an action
            // mode exists; otherwise it opens the tapped ticket.
            recyclerView.addOnItemTouchListener(new TicketTouchListener(getContext(), recyclerView, new TicketTouchListener.ItemClickListener() {


                @Override
                public void onItemLongClick(View view, int position) {
                    toggleSelection(position);
                    Log.d("onLongclic", String.valueOf(adapter.getSelectedCount()));
                }

                @Override
                public void onClick(View view, int position) {
                    Log.d("onclick", String.valueOf(adapter.getSelectedCount()));
                    if (actionMode != null) {
                        toggleSelection(position);
                    } else {
                        try {
                            Intent intent = new Intent(getContext(), ShowTicketActivity.class);

                            // The extras come from the tapped item. "is_active" carries
                            // getClosed(), which the parser filled from is_active; "date_create"
                            // carries getContact() and "last_update" carries getDate().
                            intent.putExtra("Ticket", adapter.getTickets().get(position).getId());
                            intent.putExtra("TitleTicket", adapter.getTickets().get(position).getContent());
                            intent.putExtra("is_active", adapter.getTickets().get(position).getClosed());
                            intent.putExtra("filter", "only_closed");
                            intent.putExtra("date_create", adapter.getTickets().get(position).getContact());
                            intent.putExtra("last_update", adapter.getTickets().get(position).getDate());
                            // The push happens only while the shared launch counter is below 1,
                            // and the push then raises it. Further taps push nothing while the
                            // counter stays at 1 or more. Any exception, such as a position
                            // outside the adapter's list, is swallowed.
                            if (AppState.launchCount < 1) {
                                parentActivity.pushActivity("showTicket", intent);
                                AppState.launchCount++;
                            }

                            Log.d("OpenActivity", "open");
                        } catch (Exception e) {

                        }
                    }
                }
            }));

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int scrollOffset = recyclerView.computeVerticalScrollOffset();
                    // The oval image moves up with the content. At a scroll offset of 120 px, its
                    // translation is -120.
                    ovalImage.setTranslationY(-scrollOffset);
                    Log.d("dx dy", dx + " " + dy + " " + scrollOffset);
                    TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, dy);

                    // Once scrolled away from the top, the separate oval layout is shown and the
                    // list background is removed. Back at offset 0, the oval returns as the list
                    // background and the layout is hidden.
                    if (scrollOffset != 0) {
                        ovalLayout.setVisibility(View.VISIBLE);
                        if (recyclerView.getBackground() != null)
                            recyclerView.setBackground(null);
                    } else {
                        recyclerView.setBackground(ClosedTicketsFragment.this.getResources().getDrawable(R.drawable.oval));
                        ovalLayout.setVisibility(View.GONE);
                    }


                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();


                    // Only downward scrolls can request more. addLoadingItem may run on several
                    // scroll events in a row while the check holds.
                    if (dy > 0) {
                        // Example: with 10 items, a last visible index of 8 satisfies 8 >= 10 - 2,
                        // so the adapter is asked to add its loading item.
                        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                        // Near the end of the list
                        if (lastVisiblePosition >= adapter.getItemCount() - 2) {
                            adapter.addLoadingItem();

                        }
                    }
                    // A downward scroll hides the FAB and an upward scroll shows it; a dy of 0
                    // leaves it as it is.
                    if (dy > 0) {
                        //Hide FAB
                        if (fab.isShown())
                            fab.hide();
                    } else if (dy < 0) {
                        //Show FAB
                        if (!fab.isShown())
                            fab.show();

                    }
                }
            });
        } catch (NullPointerException e) {

        }
    }

    /**
     * Parses the reply's "data" array into the shared list, then rebinds the view through
     * showTickets. If "data" is missing, the JSONException is only printed.
     */
    public void appendTickets(JSONObject jsonObject) {

        assert jsonObject != null;
        JSONArray jsonArray = null;

        try {
            jsonArray = jsonObject.getJSONArray("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        assert jsonArray != null;
        for (int i = 0; i < jsonArray.length(); i++) {
            TicketItem ticketItem = new TicketItem();
            // The default is "true", so an item whose parsing fails before is_active is read is
            // dropped by the filter below.
            String is_active = "true";
            try {
                JSONObject obj = jsonArray.getJSONObject(i);

                // Replies are the "message" strings of the messages array, in order. An empty
                // array leaves the item's replies unset.
                if (obj.getJSONArray("messages").length() != 0) {
                    ArrayList<String> replies = new ArrayList<>();
                    for (int j = 0; obj.getJSONArray("messages").length() > j; j++) {

                        replies.add(obj.getJSONArray("messages").getJSONObject(j).getString("message"));

                    }
                    ticketItem.setReplies(replies);
                }

                ticketItem.setId(obj.getString("id"));
                ticketItem.setContent(obj.getString("subject"));
                ticketItem.setContact(obj.getString("date_create"));
                ticketItem.setDate(obj.getString("last_update"));
                ticketItem.setName(obj.getString("last_replier_name"));
                ticketItem.setClosed(obj.getString("is_active"));
                // is_active is read before is_read. If is_read is missing, the item still passes
                // the filter with every field except its status set.
                is_active = obj.getString("is_active");
                ticketItem.setStatus(obj.getString("is_read"));

            } catch (JSONException e) {

                e.printStackTrace();
            }
            // Keep only inactive (closed) tickets
            if (!is_active.equals("true")) {
                // Any value other than exactly "true" is kept, for example "false" or "0".
                tickets.add(ticketItem);
            }

        }
        // The whole accumulated list, not just this page, goes to showTickets, which builds a new
        // adapter from it.
        showTickets(tickets);


    }

    /**
     * Handles "more" replies with the same parsing and filter as appendTickets. The shared list is
     * cleared and refilled with only this page's closed tickets. The adapter then drops its
     * loading item, receives the page through its appendTickets, and is told that more pages may
     * follow.
     */
    public void replaceTickets(JSONObject jsonObject) {
        int previousSize = tickets.size();
        tickets.clear();
        assert jsonObject != null;

        JSONArray jsonArray = null;
        try {
            jsonArray = jsonObject.getJSONArray("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        assert jsonArray != null;
        for (int i = 0; i < jsonArray.length(); i++) {

            TicketItem ticketItem = new TicketItem();
            String is_active = "true";
            try {
                JSONObject obj = jsonArray.getJSONObject(i);

                if (obj.getJSONArray("messages").length() != 0) {
                    ArrayList<String> replies = new ArrayList<>();
                    for (int j = 0; obj.getJSONArray("messages").length() > j; j++) {

                        replies.add(obj.getJSONArray("messages").getJSONObject(j).getString("message"));

                    }
                    ticketItem.setReplies(replies);
                }

                ticketItem.setId(obj.getString("id"));
                ticketItem.setContent(obj.getString("subject"));
                ticketItem.setContact(obj.getString("date_create"));
                ticketItem.setDate(obj.getString("last_update"));
                ticketItem.setName(obj.getString("last_replier_name"));
                ticketItem.setClosed(obj.getString("is_active"));
                is_active = obj.getString("is_active");
                ticketItem.setStatus(obj.getString("is_read"));

            } catch (JSONException e) {

                e.printStackTrace();
            }
            // Keep only inactive (closed) tickets
            if (!is_active.equals("true")) {
                tickets.add(ticketItem);
            }

        }
        // The loading item is removed before the new rows are handed over. setHasMore(true) runs
        // after every page, including an empty one.
        adapter.removeLoadingItem();

        adapter.appendTickets(tickets);
        adapter.setHasMore(true);
    }

    @Override
    public void onDestroy() {
        // Stops the shared queue's dispatchers when the fragment is destroyed.
        if (requestQueue != null) requestQueue.stop();
        super.onDestroy();
    }

    @Override
    public void onLoadMore() {
        // page is raised before the fetch, so after page 1 the first call requests page 2 in
        // "more" mode.
        page++;
        fetchTickets(getContext(), page,"more");


    }

    @Override
    public void onRefresh() {
        // Performs the same reset as the pull listener in onCreateView: page 1, an empty list and
        // mode "null".
        page = 1;
        tickets.clear();
        fetchTickets(getContext(), 1,"null");

    }


}
