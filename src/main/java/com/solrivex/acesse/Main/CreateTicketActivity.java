/*
 * Sends a new support ticket. submitTicket checks that both trimmed fields are non-empty, shows
 * the blocking progress dialog and hands off to sendTicket, which POSTs the subject and message as
 * JSON with the shared auth token. A success pops the screen off its parent group. A 401 logs in
 * again with the stored member's credentials and re-sends once after five seconds, guarded by the
 * retried flag. Other failures dismiss the dialog and may show a service error or a no-network
 * dialog whose retry re-runs submitTicket. onCreate must run first, since it loads the stored
 * account, the parent group and the views that both methods use.
 */
package com.solrivex.acesse.Main;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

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

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The new-ticket screen, opened from the support screen's button and pushed into the Menu tab's
 * group. A subject and a message are sent; on success the screen pops back to the lists.
 */
public class CreateTicketActivity extends AppCompatActivity {

    /**
     * The enclosing group, cast from getParent(); popping it removes this screen, both after a
     * successful send and from the toolbar arrow.
     */
    AnimatedActivity parentActivity;
    EditText subjectField, messageField;
    ProgressDialog progressDialog;
    MemberDao accountStore;
    /**
     * Credentials of the first stored account, read in onCreate and passed to AuthManager.login
     * when the server answers 401.
     */
    String memberId, password;
    AuthManager authManager = new AuthManager();
    /**
     * Created on the first send, reused by later sends and stopped in onDestroy.
     */
    RequestQueue requestQueue;
    boolean retried; // one automatic retry after an error, until a reply succeeds

    /**
     * Empty fields get their errors and nothing is sent.
     */
    public void submitTicket() {
        String subject = subjectField.getText().toString().trim();
        String message = messageField.getText().toString().trim();
        // Both checks run before returning, so a single tap with two blank fields marks both
        // fields at once.
        if (subject.isEmpty()) {
            subjectField.setError(getString(R.string.enter_ticket_subject));
        }
        if (message.isEmpty()) {
            messageField.setError(getString(R.string.enter_ticket_message));
        }
        if (subject.isEmpty() || message.isEmpty()) {
            return;
        }
        // The dialog is not cancelable, so it stays up until an error path or a success dismisses
        // it; during the 401 re-send it stays showing throughout.
        progressDialog.show();
        sendTicket(subject, message);
    }

    public void sendTicket(final String subject, final String message) {
        Map<String, String> params = new HashMap<>();
        params.put("subject", subject);
        params.put("message", message);
        // new JSONObject(params) turns the map into a body with "subject" and "message" keys. The
        // getHeaders override below reads AppState.authToken each time the request is sent, so the
        // re-send after a login uses whatever token is current at that point.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                ApiEndpoints.baseUrl + "en/support/tickets", new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Clearing the flag lets a later 401 on this screen trigger its own single
                        // re-login.
                        retried = false;
                        progressDialog.dismiss();
                        parentActivity.popActivity();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts and connection failures carry no networkResponse, so they skip the
                // status checks and go straight to dismissing the dialog and checking the network.
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    int status = error.networkResponse.statusCode;
                    // Once retried is true, a second 401 falls through: the dialog is dismissed
                    // and no further login is tried.
                    if (status == 401 && !retried) {
                        // log in again, then send once more after five seconds
                        retried = true;
                        authManager.login(CreateTicketActivity.this, memberId, password, accountStore);
                        // The five-second delay gives the login time to run before the re-send.
                        // sendTicket is then called on this executor's thread, and Volley still
                        // delivers the reply through its usual delivery.
                        Executors.newSingleThreadScheduledExecutor().schedule(new Runnable() {
                            @Override
                            public void run() {
                                sendTicket(subject, message);
                            }
                        }, 5, TimeUnit.SECONDS);
                        // Returning here skips the dismiss below, so the progress dialog stays up
                        // while the re-send is pending.
                        return;
                    }
                    // Only 404 and 500 get a message; other statuses, such as 422, only close the
                    // progress dialog.
                    if (status == 404 || status == 500) {
                        showServiceError();
                    }
                }
                progressDialog.dismiss();
                // Every error that gets this far is also checked for connectivity. The retry
                // button goes back through submitTicket, which validates the fields again and
                // reshows the progress dialog before sending.
                if (!authManager.isNetworkAvailable(CreateTicketActivity.this)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
                    builder.setTitle(R.string.error)
                            .setMessage(R.string.internet_connection)
                            .setCancelable(true)
                            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    submitTicket();
                                }
                            });
                    builder.create().show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", AppState.authToken);
                return headers;
            }
        };
        // Sets a 10 s timeout and one Volley-level retry with backoff multiplier 1, so the retry's
        // timeout grows to 10000 + 10000×1 = 20000 ms. This is separate from the single 401
        // re-login.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(request);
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
    protected void onDestroy() {
        // The queue exists only after a send, hence the null check.
        if (requestQueue != null) requestQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_ticket);
        accountStore = new MemberDao(this);
        // Needs at least one stored member: get(0) on an empty list throws
        // IndexOutOfBoundsException.
        Account account = accountStore.getAllMembers().get(0);
        memberId = account.getMemberId();
        password = account.getPassword();
        // Works only when the screen is started inside an AnimatedActivity group, which owns the
        // stack that popActivity acts on.
        parentActivity = (AnimatedActivity) this.getParent();

        Toolbar toolbar = findViewById(R.id.create_ticket_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.create_ticket));
        // setSupportActionBar just above installs the toolbar, so the action bar is non-null here
        // and for the unguarded call on the next line.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentActivity.popActivity();
            }
        });

        // Built on the group, as dialogs of a screen inside a tab must be.
        progressDialog = new ProgressDialog(getParent());
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);

        subjectField = findViewById(R.id.et_ticket_subject);
        messageField = findViewById(R.id.et_ticket_message);
        findViewById(R.id.btn_send_ticket).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTicket();
            }
        });
    }
}
