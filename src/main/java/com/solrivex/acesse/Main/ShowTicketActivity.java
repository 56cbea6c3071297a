/*
 * Shows one support ticket. onCreate reads the ticket id, subject, dates and open/closed flag from
 * the launching intent, fills the header and calls fetchThread, which GETs the message thread and
 * passes the reply to showThread to fill the adapter. A rate tap on an answer reaches onItemClick,
 * which offers four ratings and POSTs the chosen one through rateAnswer; that reply is also the
 * thread and goes through showThread. Both requests share sendRequest for the timeout policy and
 * the lazily created queue, and handleError for failures. Each call gives handleError a Runnable
 * that re-issues the same request, and the retried flag, shared by both calls, allows one re-login
 * until a reply succeeds.
 */
package com.solrivex.acesse.Main;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.solrivex.acesse.ActivityGroupTabs.AnimatedActivity;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.ApiEndpoints;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.Util.AuthManager;
import com.solrivex.acesse.database.Account;
import com.solrivex.acesse.database.MemberDao;
import com.solrivex.acesse.ticket.Ticket;
import com.solrivex.acesse.ticket.TicketAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One support ticket, opened from the ticket lists with the ticket's extras and pushed into the
 * Menu tab's group. Shows the subject, state and dates from the extras and the thread from the
 * server; an unrated answer can be rated once.
 */
public class ShowTicketActivity extends AppCompatActivity implements TicketAdapter.TicketClickListener {

    /**
     * Taken from the "Ticket" extra and used in both request URLs and the toolbar title; a missing
     * extra would be concatenated into the URL as the text "null".
     */
    String ticketId;
    AnimatedActivity parentActivity;
    MemberDao accountStore;
    String memberId, password;
    AuthManager authManager = new AuthManager();
    RelativeLayout loaderLayout;
    /**
     * Given a freshly built list on every reply by showThread, and it reports rate taps back to
     * this activity as its click listener.
     */
    TicketAdapter adapter;
    RequestQueue requestQueue;
    boolean retried; // one automatic retry after an error, until a reply succeeds

    /**
     * The thread of this ticket; the reply is shown by showThread.
     */
    public void fetchThread() {
        // The loader stays visible until showThread or an error branch in handleError hides it.
        loaderLayout.setVisibility(View.VISIBLE);
        sendRequest(new JsonObjectRequest(Request.Method.GET,
                ApiEndpoints.baseUrl + "en/support/tickets/ticket/" + ticketId, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        retried = false;
                        showThread(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The Runnable re-issues this same GET, so both the 401 re-login and the
                // no-network retry button fetch the thread again.
                handleError(error, new Runnable() {
                    @Override
                    public void run() {
                        fetchThread();
                    }
                });
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", AppState.authToken);
                return headers;
            }
        });
    }

    /**
     * Rates one answer of the thread (1 bad .. 4 very good); the reply is the thread with the
     * rating.
     */
    public void rateAnswer(final String messageId, final String rating) {
        loaderLayout.setVisibility(View.VISIBLE);
        // Both values are sent as strings, with the rating as "1" through "4".
        Map<String, String> params = new HashMap<>();
        params.put("message_id", messageId);
        params.put("rating", rating);
        sendRequest(new JsonObjectRequest(Request.Method.POST,
                ApiEndpoints.baseUrl + "en/support/tickets/ticket/" + ticketId + "/rate", new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        retried = false;
                        showThread(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(error, new Runnable() {
                    @Override
                    public void run() {
                        // Captures the same message id and rating, so a retried rating sends
                        // identical values.
                        rateAnswer(messageId, rating);
                    }
                });
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", AppState.authToken);
                return headers;
            }
        });
    }

    private void sendRequest(JsonObjectRequest request) {
        // Sets a 10 s timeout and one Volley retry with multiplier 1, so the retry's timeout
        // becomes 10000 + 10000×1 = 20000 ms. This is independent of the 401 re-login.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));
        // One queue serves both calls; it is created on the first request and stopped in
        // onDestroy.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(request);
    }

    /**
     * Type "0" is the member's own message; any other type is an answer from support, with the
     * replier's name and a rating ("null" while unrated).
     */
    public void showThread(JSONObject response) {
        // A new list is built for every reply and handed whole to the adapter, so a rating reply
        // is shown in place of the thread that was there before.
        List<Ticket> thread = new ArrayList<>();
        // getString throws when a key is missing, and the catch then keeps only the messages read
        // before it. For example, if the third message lacks "rating", the list holds two; a
        // missing "data" or "messages" leaves it empty.
        try {
            JSONArray messages = response.getJSONObject("data").getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                Ticket ticket = new Ticket();
                ticket.setId(message.getString("id"));
                ticket.setType(message.getString("type"));
                ticket.setTitle(message.getString("name"));
                ticket.setContent(message.getString("message"));
                ticket.setDate(message.getString("date"));
                ticket.setImageUrl(message.getString("attachment"));
                ticket.setImageUrls(message.getString("attachments"));
                // org.json returns a JSON null as the text "null", which is the unrated marker
                // named above.
                ticket.setRating(message.getString("rating"));
                thread.add(ticket);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Also reached after a parse failure, so on this path the loader is hidden and whatever
        // was read is shown.
        adapter.setTickets(thread);
        loaderLayout.setVisibility(View.GONE);
    }

    /**
     * The adapter's "rate" tap on an unrated answer.
     */
    @Override
    public void onItemClick(final Ticket ticket) {
        // The array order sets the score: item index which, 0 to 3, becomes the rating "1" to "4".
        // For example, tapping the third item (good) sends "3".
        String[] ratings = {getString(R.string.bad), getString(R.string.fair), getString(R.string.good),
                getString(R.string.very_good)};
        // Built on the parent group, like every other dialog on this screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
        builder.setTitle(R.string.rate_answer)
                .setCancelable(true)
                .setItems(ratings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        rateAnswer(ticket.getId(), String.valueOf(which + 1));
                    }
                });
        builder.create().show();
    }

    /**
     * 401 logs in again and retries after 5 seconds, once until a reply succeeds (a 401 after
     * that only hides the loader); 404 and 500 show the service error; 422 only hides the loader.
     * With no network a dialog offers a retry.
     */
    void handleError(VolleyError error, final Runnable retry) {
        if (error.networkResponse != null && error.networkResponse.data != null) {
            int status = error.networkResponse.statusCode;
            // The first 401 leaves the loader visible while the login and the delayed retry run.
            if (status == 401) {
                if (!retried) {
                    retried = true;
                    authManager.login(ShowTicketActivity.this, memberId, password, accountStore);
                    // The retry runs on a new single-thread executor five seconds later, giving
                    // the login time to run first.
                    Executors.newSingleThreadScheduledExecutor().schedule(retry, 5, TimeUnit.SECONDS);
                } else loaderLayout.setVisibility(View.GONE);
            } else if (status == 404 || status == 500) {
                loaderLayout.setVisibility(View.GONE);
                showServiceError();
            } else if (status == 422) {
                loaderLayout.setVisibility(View.GONE);
            }
        }
        // Checked after every error, whatever the status; the retry button runs the same request
        // directly, without re-validating anything.
        if (!authManager.isNetworkAvailable(ShowTicketActivity.this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
            builder.setTitle(R.string.error)
                    .setMessage(R.string.internet_connection)
                    .setCancelable(true)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            retry.run();
                        }
                    });
            builder.create().show();
        }
    }

    public void showServiceError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
        builder.setTitle(R.string.error)
                .setMessage(R.string.error_service)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_ticket);
        accountStore = new MemberDao(this);
        // Needs at least one stored member: get(0) on an empty list throws
        // IndexOutOfBoundsException.
        Account account = accountStore.getAllMembers().get(0);
        memberId = account.getMemberId();
        password = account.getPassword();
        // Works only when started inside an AnimatedActivity group; popActivity on it removes this
        // screen.
        parentActivity = (AnimatedActivity) this.getParent();
        ticketId = getIntent().getStringExtra("Ticket");

        Toolbar toolbar = findViewById(R.id.ticket_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.ticket_number, ticketId));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentActivity.popActivity();
            }
        });

        ((TextView) findViewById(R.id.ticket_subject)).setText(getIntent().getStringExtra("TitleTicket"));
        ((TextView) findViewById(R.id.ticket_date_create)).setText(getString(R.string.ticket_created, getIntent().getStringExtra("date_create")));
        ((TextView) findViewById(R.id.ticket_last_update)).setText(getString(R.string.ticket_updated, getIntent().getStringExtra("last_update")));
        TextView state = findViewById(R.id.ticket_state);
        // Same labels as the lists: "false" is closed, "true" is open.
        if (String.valueOf(getIntent().getStringExtra("is_active")).contains("false")) {
            state.setBackground(ContextCompat.getDrawable(this, R.drawable.red_notif));
            state.setTextColor(ContextCompat.getColor(this, R.color.red_checktext));
            state.setText(R.string.Close);
        } else {
            state.setBackground(ContextCompat.getDrawable(this, R.drawable.count_notif));
            state.setTextColor(ContextCompat.getColor(this, R.color.green_toolbar));
            state.setText(R.string.Open);
        }

        loaderLayout = findViewById(R.id.rl_loader_ticket);
        RecyclerView recyclerView = findViewById(R.id.recycler_ticket);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TicketAdapter(this, this);
        recyclerView.setAdapter(adapter);

        // Called last because fetchThread and showThread both need the loader layout and the
        // adapter set up above.
        fetchThread();
    }

    /**
     * Every way out (the arrow, the phone's Back, a tab reset) ends here. The lists open a ticket
     * only while launchCount is below 1.
     */
    @Override
    protected void onDestroy() {
        // Lowered once for each destroy, so every time this screen ends the count falls by one.
        AppState.launchCount -= 1;
        if (requestQueue != null) requestQueue.stop();
        super.onDestroy();
    }
}
