/*
 * Lists the user's support tickets page by page and opens a ticket on tap. fetchTickets sends an
 * authorized GET for one page through a Volley queue created on first use. The first load and each
 * pull-to-refresh use mode null, whose reply goes to appendTickets; it fills the tickets list and
 * has showTickets build a new TicketAdapter. When the adapter calls onLoadMore, the next page is
 * requested with mode more, and replaceTickets swaps the list's contents for that page and appends
 * it to the existing adapter. Long presses, and taps while an action mode exists, toggle selection
 * instead.
 */
package com.solrivex.acesse.tickets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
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
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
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

public class TicketListFragment extends Fragment implements PullRefreshLayout.OnRefreshListener, TicketAdapter.OnLoadMoreListener {

    RecyclerView recyclerView;
    PullRefreshLayout refreshLayout;
    RelativeLayout loaderLayout;
    RelativeLayout ovalLayout;
    ImageView ovalImage;
    /**
     * The parent of the host activity; showTickets opens ticket screens through its pushActivity.
     */
    AnimatedActivity activity;

    TicketAdapter adapter;
    String baseUrl;
    String token;
    /**
     * Page last requested: set to 1 on creation and refresh, and raised by one for each
     * onLoadMore.
     */
    int page = 1;

    RequestQueue requestQueue;
    boolean retried; // one automatic retry after an error, until a reply succeeds
    /**
     * Parsed tickets. On the append path it holds every ticket loaded since the last refresh, but
     * after replaceTickets it holds only the latest page.
     */
    List<TicketItem> tickets;
    /**
     * While non-null, taps toggle selection instead of opening a ticket, and the selected count is
     * shown as its title.
     */
    private ActionMode actionMode;

    /**
     * Toggles the item's selection and, when an action mode is active, sets its title to the new
     * selected count; three marked tickets give a title of 3.
     */
    private void updateSelection(int position) {

        adapter.toggleSelected(position);

        adapter.getSelectedCount();
        Log.d("CountSelection", String.valueOf(adapter.getSelectedCount()));
        if (actionMode != null) {
            actionMode.setTitle("" + String.valueOf(adapter.getSelectedCount()));
        }
    }

    public TicketListFragment() {
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstance) {

        View rootView = inflater.inflate(R.layout.fragment_all_tickets, container, false);
        Bundle bundle = getArguments();
        // getParent() yields the enclosing activity of an activity group, and the cast throws
        // ClassCastException unless that parent is an AnimatedActivity.
        activity = (AnimatedActivity) getActivity().getParent();

        MemberDao memberDao = new MemberDao(getContext());

        // Without arguments token and baseUrl stay null. fetchTickets builds its URL from
        // ApiEndpoints and its header from AppState, so loading still proceeds.
        if (bundle != null) {
            token = bundle.getString("Token");
            baseUrl = bundle.getString("Url") + "/member/announcements/all/";
        }

        refreshLayout = rootView.findViewById(R.id.swipeRefresh);
        ovalLayout = rootView.findViewById(R.id.rl_oval);
        ovalImage = rootView.findViewById(R.id.oval2);
        refreshLayout.setOnRefreshListener(this);

        loaderLayout = rootView.findViewById(R.id.rl_loader_lats);

        page = 1;

        // The list must exist before the first fetch, since its reply fills it.
        tickets = new ArrayList<>();
        recyclerView = rootView.findViewById(R.id.recycler_lats);

        // First page with mode null, so the reply goes through appendTickets and showTickets.
        fetchTickets(getContext(), page, "null");

        return rootView;
    }

    /**
     * Requests one page of tickets. The page parameter shadows the field, so a resend asks for the
     * same page even if the field has moved on. Mode more routes the reply to replaceTickets, and
     * any other value routes it to appendTickets.
     */
    public void fetchTickets(final Context context, final int page, final String mode){

        // The language segment is fixed at en; page 3 requests baseUrl followed by
        // en/support/tickets/3.
        String authUrl = ApiEndpoints.baseUrl + "en/support/tickets/"+page;
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override public void onResponse(JSONObject response) {
                refreshLayout.setRefreshing(false);
                // A success re-arms the single 401 retry.
                retried = false;

                if (mode.equals("more"))
                    replaceTickets(response);
                else
                    appendTickets(response);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.setRefreshing(false);
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    Log.d("Response Ticket", networkResponse.toString() + "/" + error.getMessage());

                    // A 401 is resent once with the same page and mode, and getHeaders reads
                    // AppState.authToken again for the new request. Later 401s are ignored until a
                    // success resets the flag.
                    if (networkResponse.statusCode == 401) {
                        if (!retried) {
                            retried = true;
                            fetchTickets(context, page, mode);
                        }
                    }
                }
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                authUrl, null,
                responseListener, errorListener) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                if (response != null) {
                    Log.d("Статус код", String.valueOf(response.statusCode));

                }

                return super.parseNetworkResponse(response);
            }

            // Only the Authorization header is sent, taken from AppState whenever the request is
            // built.
            @Override public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", AppState.authToken);
                return params;
            }
        };
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        // Volley retries once after the 5-second timeout, and the 1.0 multiplier lets the retry
        // wait up to 10 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));
        requestQueue.add(request);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Displays a fresh adapter over the given list and, on the first call only, wires the touch
     * and scroll listeners. If the fragment is detached, requireNonNull throws
     * NullPointerException, which the outer catch swallows after the loader is already hidden.
     */
    public void showTickets(List<TicketItem> tickets) {
        loaderLayout.setVisibility(View.GONE);
        try{
            // The host must be a NewSupportActivity. Its create-ticket button is shown on every
            // load, and the button from the first load is the one the scroll listener keeps hiding
            // and showing.
            FloatingActionButton createTicketFab = ((NewSupportActivity) Objects.requireNonNull(getActivity()))
                    .getCreateTicketFab();
            createTicketFab.show();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TicketAdapter(this, getContext());
        adapter.setTickets(tickets);
        // The listeners below read the adapter field, so those of the first load serve every reload.
        boolean reload = recyclerView.getAdapter() != null;
        recyclerView.setAdapter(adapter);
        if (reload) return;

        recyclerView.addOnItemTouchListener(new TicketTouchListener(getContext(), recyclerView,
                new TicketTouchListener.ItemClickListener() {
                    @Override
                    public void onItemLongClick(View view, int position) {
                        updateSelection(position);
                        Log.d("onLongclic", String.valueOf(adapter.getSelectedCount()));
                    }

                    @Override
                    public void onClick(View view, int position) {
                        // With an action mode present a tap changes selection; otherwise it opens
                        // the ticket.
                        Log.d("onclick", String.valueOf(adapter.getSelectedCount()));
                        if (actionMode != null) {
                            updateSelection(position);

                        } else {
                            try {
                                Intent intent = new Intent(getContext(), ShowTicketActivity.class);
                                // The extras follow the setters in appendTickets: getClosed
                                // carries is_active, getContact carries date_create and getDate
                                // carries last_update, so the extra names match the JSON keys
                                // rather than the getter names.
                                intent.putExtra("Ticket", adapter.getTickets().get(position).getId());
                                intent.putExtra("TitleTicket", adapter.getTickets().get(position).getContent());
                                intent.putExtra("is_active", adapter.getTickets().get(position).getClosed());
                                intent.putExtra("filter", "all_tickets");
                                intent.putExtra("date_create", adapter.getTickets().get(position).getContact());
                                intent.putExtra("last_update", adapter.getTickets().get(position).getDate());
                                // Only one ticket screen may be opened at a time
                                if (AppState.launchCount < 1) {
                                    activity.pushActivity("showTicket", intent);
                                    AppState.launchCount += 1;
                                }
                                Log.d("OpenActivity", "open");
                            } catch (Exception ex) {

                            }

                        }

                    }
                }));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                // The oval image moves up by the scroll offset. At offset 0 the oval drawable
                // becomes the list background and the overlay hides.
                int scrollPosition = recyclerView.computeVerticalScrollOffset();
                ovalImage.setTranslationY(-scrollPosition);

                Log.d("dx dy", dx + " " + dy + " " + scrollPosition);
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, dy);

                if (scrollPosition != 0) {
                    ovalLayout.setVisibility(View.VISIBLE);
                    if (recyclerView.getBackground() != null)
                        recyclerView.setBackground(null);
                } else {
                    recyclerView.setBackground(getResources()
                            .getDrawable(R.drawable.oval));
                    ovalLayout.setVisibility(View.GONE);
                }

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Scrolling down with the last visible item within two of the end asks the adapter
                // to add its loading row; for example, 20 items with last visible position 18.
                if (dy > 0) {
                    if (layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount()-2) {
                        adapter.addLoadingItem();
                    }
                }

                // The create-ticket button hides on downward scrolls and reappears on upward ones;
                // a zero dy leaves it as it is.
                if (dy > 0) {
                    if (createTicketFab.isShown()) {
                        createTicketFab.hide();
                    }
                } else if (dy < 0) {
                    if (!createTicketFab.isShown()) {
                        createTicketFab.show();

                    }
                }


            }


        });
        }catch(NullPointerException ex){

        }

    }

    /**
     * Parses the response's data array into TicketItems, adds them to the tickets list and shows
     * the whole list through a new adapter. It serves the first page and the first page after a
     * refresh, when the list starts empty.
     */
    public void appendTickets(JSONObject response) {
        JSONArray json = null;


        Log.d("JSON", response.toString());

        try {

            json = response.getJSONArray("data");

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        assert json != null;
        for (int i = 0; i < json.length(); i++) {
            TicketItem ticket = new TicketItem();

            try {

                // setReplies is called only when messages is non-empty, so a ticket with no
                // messages never gets a replies list set here.
                if (json.getJSONObject(i).getJSONArray("messages").length() != 0) {
                    ArrayList<String> list = new ArrayList<>();
                    for (int j = 0; json.getJSONObject(i).getJSONArray("messages")
                            .length() > j; j++ ) {

                        list.add(json.getJSONObject(i).getJSONArray("messages").getJSONObject(j).getString("message"));
                    }
                    ticket.setReplies(list);
                }

                // A missing key stops filling this ticket at that point, but the ticket is still
                // added below. Without last_replier_name, for example, id, subject and both dates
                // are set while name, closed and status are not. A missing messages array leaves
                // every field unset.
                ticket.setId(json.getJSONObject(i).getString("id"));
                ticket.setContent(json.getJSONObject(i).getString("subject"));
                ticket.setContact(json.getJSONObject(i).getString("date_create"));
                ticket.setDate(json.getJSONObject(i).getString("last_update"));
                ticket.setName(json.getJSONObject(i).getString("last_replier_name"));
                ticket.setClosed(json.getJSONObject(i).getString("is_active"));
                ticket.setStatus(json.getJSONObject(i).getString("is_read"));


            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Added even when parsing failed, so the list keeps one row per element of data.
            tickets.add(ticket);

        }
        showTickets(tickets);

    }

    /**
     * Handles a load-more reply: the shared list is emptied and refilled with just this page, then
     * the adapter's loading row is removed and the page appended after the tickets the adapter
     * already holds.
     */
    public void replaceTickets(JSONObject response) {
        JSONArray json = null;

        int last = tickets.size();

        // Clearing first means tickets holds only the newest page after this call, not everything
        // on screen.
        tickets.clear();

        try {

            json = response.getJSONArray("data");

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        assert json != null;
        for (int i = 0; i < json.length(); i++) {
            TicketItem ticket = new TicketItem();

            try {

                if (json.getJSONObject(i).getJSONArray("messages").length() != 0) {
                    ArrayList<String> list = new ArrayList<>();
                    for (int j = 0; json.getJSONObject(i).getJSONArray("messages")
                        .length() > j; j++ ) {

                            list.add(json.getJSONObject(i).getJSONArray("messages").getJSONObject(j).getString("message"));
                }
                ticket.setReplies(list);
            }

                ticket.setId(json.getJSONObject(i).getString("id"));
                ticket.setContent(json.getJSONObject(i).getString("subject"));
                ticket.setContact(json.getJSONObject(i).getString("date_create"));
                ticket.setDate(json.getJSONObject(i).getString("last_update"));
                ticket.setName(json.getJSONObject(i).getString("last_replier_name"));
                ticket.setClosed(json.getJSONObject(i).getString("is_active"));
                ticket.setStatus(json.getJSONObject(i).getString("is_read"));


            } catch (JSONException e) {
                e.printStackTrace();
            }

            tickets.add(ticket);

        }
        adapter.removeLoadingItem();
        adapter.appendTickets(tickets);
        // More loading is re-enabled whatever the page contained, including an empty page.
        adapter.setHasMore(true);

    }

    /**
     * Called by the adapter for the next page; page is raised before the request and stays raised
     * if the request fails.
     */
    @Override public void onLoadMore() {
        page++;
        fetchTickets(getContext(), page, "more");

    }

    /**
     * Pull-to-refresh restarts at page 1 with an empty list, so appendTickets rebuilds the adapter
     * from the first page alone.
     */
    @Override public void onRefresh() {
        page = 1;
        tickets.clear();
        fetchTickets(getContext(), 1, "null");
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
    }

    @Override public void onDestroy() {
        // Stopping the queue halts its dispatcher threads, so requests still waiting in it are not
        // sent once the fragment is gone.
        if (requestQueue != null) requestQueue.stop();
        super.onDestroy();
    }
}
