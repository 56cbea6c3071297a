/*
 * Shows one event's details and the signed-in member's ticket for it, with the ticket's QR code
 * drawn as a bitmap. onCreate reads the first stored account's credentials and the event_id extra,
 * then loadEvent shows a loader and fetchEvent requests the event. Its success handler fills the
 * date, title and description and starts fetchTickets, and showTickets picks the list entry whose
 * event_id matches. Both requests share one Volley queue, the Authorization header from AppState
 * and the retried flag, which limits re-login-and-retry to one round until tickets arrive. Errors
 * hide the loader and may show dialogs on the hosting parent activity.
 */
package com.solrivex.acesse.Main;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.blogc.android.views.ExpandableTextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solrivex.acesse.ActivityGroupTabs.AnimatedActivity;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.ApiEndpoints;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.Util.AuthManager;
import com.solrivex.acesse.database.Account;
import com.solrivex.acesse.database.MemberDao;
import com.solrivex.acesse.event.EventItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventIn extends AppCompatActivity {

    /**
     * Taken from the launching intent's event_id extra; it is both the suffix of the event URL and
     * the filter showTickets applies to the member's ticket list.
     */
    String eventId;
    /**
     * Copy of AppState.authToken taken in onCreate; the request headers read AppState directly
     * when sent, not this field.
     */
    public String authorization = "";
    public String statusText = "";
    RequestQueue requestQueue;
    TextView eventDateView, eventTitleView, ticketTitleView, ticketDescriptionView;
    ExpandableTextView descriptionView;
    CardView ticketCard;
    /**
     * The activity hosting this screen; dialogs use it as their context, and the toolbar's
     * navigation click calls its popActivity.
     */
    AnimatedActivity parentActivity;
    /**
     * Source of the stored accounts; it and the first account's memberId and password are passed
     * to every re-login that an error handler starts.
     */
    MemberDao accountStore;
    String memberId, password;
    ArrayList<Account> accounts;
    /**
     * Shared instance for the ticket request's re-logins, whereas fetchEvent creates a new
     * AuthManager on every call.
     */
    AuthManager tokenManager = new AuthManager();
    RelativeLayout loaderLayout;
    boolean retried; // one automatic retry after an error, until the tickets arrive

    /**
     * The loader becomes visible here, and showTickets, or an error of the event or ticket
     * request, hides it.
     */
    private void loadEvent(String id) {

        loaderLayout = findViewById(R.id.rl_loader_event);
        loaderLayout.setVisibility(View.VISIBLE);
        fetchEvent(EventIn.this, id);

    }

    /**
     * Requests the event at the language-specific event URL with id appended and hands the JSON to
     * showEventDetails, which then starts fetchTickets, so every retried event load also reloads
     * the tickets. Delayed retries call back into this method from a scheduler thread.
     */
    public void fetchEvent(final Context context, final String id) {
        final AuthManager authManager = new AuthManager();
        String url = ApiEndpoints.eventUrl(getLanguageCode()) + id;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (id.equals("more")) {
                        }
                        showEventDetails(response);
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hidden on every error, including those that go on to schedule a retry.
                loaderLayout.setVisibility(View.GONE);
                // Errors without an HTTP response, or whose response has no body, skip the status
                // handling and reach only the connectivity check below.
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    Log.d("Response Ticket", error.networkResponse.toString() + error.getMessage());
                    Log.d("Response Ticket2", error.networkResponse.headers.toString() + Arrays.toString(error.networkResponse.data) + error.getMessage());
                    // Other statuses, and a 401 or 307 arriving after the one retry has been used,
                    // match none of the branches below and get nothing beyond the connectivity
                    // check.
                    if (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 500 || error.networkResponse.statusCode == 307 || error.networkResponse.statusCode == 404 || error.networkResponse.statusCode == 422) {
                        if (error.networkResponse.statusCode == 401 && !retried) {
                            retried = true;
                            try {
                                // A still-valid token means the 401 is retried at once with the
                                // same header value, and an expired one after a new login; either
                                // way once per load.
                                if (authManager.isTokenValid(authManager.loginTime)) {
                                    fetchEvent(EventIn.this, id);
                                } else {
                                    // log in again, then retry after five seconds
                                    authManager.login(EventIn.this, memberId, password, accountStore);
                                    // fetchEvent then runs on this scheduler's thread rather than
                                    // the main thread.
                                    ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
                                    Runnable task = new Runnable() {
                                        @Override
                                        public void run() {
                                            fetchEvent(EventIn.this, id);
                                        }
                                    };
                                    service.schedule(task, 5, TimeUnit.SECONDS);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else if (error.networkResponse.statusCode == 500 && retried) {
                            showServiceError();
                        } else if (error.networkResponse.statusCode == 500) {
                            retried = true;
                            // The re-login and delayed retry run once per load, and the
                            // error dialog appears when no retry follows.
                            authManager.login(EventIn.this, memberId, password, accountStore);
                            ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
                            Runnable task = new Runnable() {
                                @Override
                                public void run() {
                                    fetchEvent(EventIn.this, id);
                                }
                            };
                            service.schedule(task, 5, TimeUnit.SECONDS);
                        } else if (error.networkResponse.statusCode == 404) {
                            showServiceError();
                        } else if (error.networkResponse.statusCode == 422) {


                        } else if (error.networkResponse.statusCode == 307 && !retried) {
                            retried = true;
                            authManager.login(EventIn.this, memberId, password, accountStore);
                            ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
                            Runnable task = new Runnable() {
                                @Override
                                public void run() {
                                    fetchEvent(EventIn.this, id);
                                }
                            };
                            service.schedule(task, 5, TimeUnit.SECONDS);
                        }

                    }

                }

                // Runs after every error whatever its status, so with no active network a dialog
                // offering a manual retry of the event request appears, possibly over a
                // service-error dialog.
                if (!isNetworkAvailable()) {
                    // The builder uses the parent activity as its context because this screen runs
                    // inside that host.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
                    builder.setTitle(R.string.error)
                            .setMessage(R.string.internet_connection)
                            .setCancelable(true)
                            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    fetchEvent(EventIn.this, id);
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }) {

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", AppState.authToken);
                headers.put("Content-Type", "application/json");
                headers.put("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2171.95 Safari/537.36");
                return headers;
            }
        };

        // The first request creates the screen's RequestQueue; later ones reuse it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        int socketTimeout = 10000;
        // One Volley-level retry after a 10-second timeout, and multiplier 1 grows the timeout to
        // 10000 + 10000 × 1 = 20000 ms for that retry, so a timeout reaches the error listener
        // only after both attempts.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1);
        jsonObjReq.setRetryPolicy(policy);
        requestQueue.add(jsonObjReq);

    }

    /**
     * Scans every entry and fills the ticket card from each one whose event_id equals eventId, so
     * with several matches the last one's texts and QR code remain. With no match or an empty
     * array the card stays INVISIBLE; the loader is hidden in every case.
     */
    public void showTickets(JSONArray response) {
        assert response != null;
        for (int i = 0; i < response.length(); i++) {
            new EventItem();
            try {
                // A malformed entry throws JSONException, caught per entry, so the scan moves on
                // to the next ticket.
                JSONObject ticket = response.getJSONObject(i);
                if (ticket.getString("event_id").equals(eventId)) {
                    JSONObject purchase = ticket.getJSONObject("purchase");
                    JSONObject product = purchase.getJSONObject("product");
                    ticketTitleView.setText(product.getString("title_translation"));
                    ticketDescriptionView.setText(product.getString("description_translation"));
                    // Shown before the QR code is built, so a failed encoding still leaves the
                    // title and description visible.
                    ticketCard.setVisibility(View.VISIBLE);
                    try {
                        // Any failure while encoding or drawing is swallowed, leaving the image
                        // view as it was.
                        BitMatrix encoded = new QRCodeWriter().encode(ticket.getString("qr_code"), BarcodeFormat.QR_CODE, 600, 600);
                        int width = encoded.getWidth();
                        int height = encoded.getHeight();
                        // The bitmap takes the matrix's own size, and each set bit becomes a black
                        // pixel and each clear bit a white one, copied one pixel at a time.
                        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                        for (int x = 0; x < width; x++) {
                            for (int y = 0; y < height; y++) {
                                bmp.setPixel(x, y, encoded.get(x, y) ? Color.BLACK : Color.WHITE);
                            }
                        }
                        ImageView image = findViewById(R.id.qrCode);
                        image.setImageBitmap(bmp);
                    } catch (Exception e) {
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        loaderLayout.setVisibility(View.GONE);
    }

    /**
     * Fills date, title and description from the event JSON, then starts fetchTickets even when a
     * JSON or date-parse error left fields unset, because that call sits outside the try.
     */
    public void showEventDetails(JSONObject response) {
        assert response != null;
        new EventItem();
        try {
            JSONObject startDate = response.getJSONObject("start_date");
            Date date;
            Locale locale = new Locale(this.getLanguageCode());
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            String dateString = startDate.getString("date");
            // Removes the last dot and everything after it, so a fractional-seconds suffix such as
            // .000000 is dropped before parsing; a value without a dot is unchanged.
            dateString = dateString.replaceAll("\\.[^.]*$", "");
            date = iso.parse(dateString);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Shows abbreviated month, two-digit day, four-digit year and 24-hour time, so a start
            // at 18:30:05 ends in 18:30 with the seconds dropped.
            SimpleDateFormat dateformat = new SimpleDateFormat("MMM dd, yyyy HH:mm");
            eventDateView.setText(dateformat.format(calendar.getTime()));
            eventTitleView.setText(response.getString("title_translation"));
            // TODO: Fix depricated method
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android N the text stays a Spanned, so its links remain tappable through
                // the LinkMovementMethod set in onCreate.
                descriptionView.setText(Html.fromHtml(response.getString("description_translation"), Html.FROM_HTML_MODE_LEGACY));
            } else {
                // Older versions get plain text, with markup and links stripped.
                descriptionView.setText(Html.fromHtml(response.getString("description_translation")).toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        fetchTickets(EventIn.this, eventId);
    }

    /**
     * Requests the member's event list for the current language; id is not part of the URL and is
     * only passed on when an error leads to a retry. Success clears retried so a later load gets
     * its own retry.
     */
    public void fetchTickets(final Context context, final String id) {
        String url;
        url = ApiEndpoints.myEventsUrl(getLanguageCode());

        JsonArrayRequest jsonArrayReq = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        if (id.equals("more")) {
                        }
                        retried = false;
                        showTickets(response);
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loaderLayout.setVisibility(View.GONE);
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    if (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 500 || error.networkResponse.statusCode == 307 || error.networkResponse.statusCode == 404 || error.networkResponse.statusCode == 422) {
                        // Every retry path in this handler calls fetchEvent, not fetchTickets, so
                        // the event is loaded again and showEventDetails then requests the tickets
                        // anew.
                        if (error.networkResponse.statusCode == 401 && !retried) {
                            retried = true;
                            try {
                                if (tokenManager.isTokenValid(tokenManager.loginTime)) {
                                    fetchEvent(EventIn.this, id);
                                } else {
                                    tokenManager.login(EventIn.this, memberId, password, accountStore);
                                    ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
                                    Runnable task = new Runnable() {
                                        @Override
                                        public void run() {
                                            fetchEvent(EventIn.this, id);
                                        }
                                    };
                                    service.schedule(task, 5, TimeUnit.SECONDS);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else if (error.networkResponse.statusCode == 500 && retried) {
                            showServiceError();
                        } else if (error.networkResponse.statusCode == 500) {
                            retried = true;
                            // The re-login and delayed retry run once per load, and the
                            // error dialog appears when no retry follows.
                            tokenManager.login(EventIn.this, memberId, password, accountStore);
                            ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
                            Runnable task = new Runnable() {
                                @Override
                                public void run() {
                                    fetchEvent(EventIn.this, id);
                                }
                            };
                            service.schedule(task, 5, TimeUnit.SECONDS);
                        } else if (error.networkResponse.statusCode == 404) {
                            showServiceError();
                        } else if (error.networkResponse.statusCode == 422) {


                        } else if (error.networkResponse.statusCode == 307 && !retried) {
                            retried = true;
                            tokenManager.login(EventIn.this, memberId, password, accountStore);
                            ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
                            Runnable task = new Runnable() {
                                @Override
                                public void run() {
                                    fetchEvent(EventIn.this, id);
                                }
                            };
                            service.schedule(task, 5, TimeUnit.SECONDS);
                        }

                    }

                }

                // As in fetchEvent, the manual retry restarts from the event request rather than
                // the ticket request.
                if (!isNetworkAvailable()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
                    builder.setTitle(R.string.error)
                            .setMessage(R.string.internet_connection)
                            .setCancelable(true)
                            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    fetchEvent(EventIn.this, id);
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }) {

            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", AppState.authToken);
                headers.put("Content-Type", "application/json");
                headers.put("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2171.95 Safari/537.36");
                return headers;
            }
        };

        // Normally reuses the queue fetchEvent created, so onDestroy's stop covers both requests.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        int socketTimeout = 10000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1);
        jsonArrayReq.setRetryPolicy(policy);
        requestQueue.add(jsonArrayReq);

    }

    /**
     * Maps the device language to the API's path code: ja gives jp, ko gives kr, zh gives cn, ru
     * stays ru, and en or any other language gives en. The outer test sends unlisted languages to
     * en; inside it the later ifs overwrite the default.
     */
    public String getLanguageCode() {
        String code, lang = this.getResources().getConfiguration().locale.getLanguage();
        if (lang.equals("en") || lang.equals("ja") || lang.equals("ko") || lang.equals("ru") || lang.equals("zh")) {

            if (lang.equals("en")) {
                code = "en";
            } else {
                code = "en";
            }
            if (lang.equals("ja")) {
                code = "jp";
            }
            if (lang.equals("ko")) {
                code = "kr";
            }
            if (lang.equals("ru")) {
                code = "ru";
            }
            if (lang.equals("zh")) {
                code = "cn";
            }
        } else {
            code = "en";
        }
        return code;
    }

    /**
     * True whenever the system reports an active network, without checking that it is connected.
     */
    public boolean isNetworkAvailable() {
        boolean isAvailable;
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        isAvailable = activeNetworkInfo != null;
        return isAvailable;
    }

    /**
     * Shown on the hosting parent activity; the OK button only closes the dialog.
     */
    public void showServiceError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
        builder.setTitle(R.string.error)
                .setMessage(R.string.error_service)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Needs at least one stored account, because the first one is read by index. Views are bound
     * before loadEvent runs since the response handlers write into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_in);
        accountStore = new MemberDao(this);
        accounts = accountStore.getAllMembers();
        Account account = accounts.get(0);
        memberId = account.getMemberId();
        password = account.getPassword();
        // The cast requires this screen to be hosted by an AnimatedActivity.
        parentActivity = (AnimatedActivity) this.getParent();
        authorization = AppState.authToken;
        eventId = this.getIntent().getStringExtra("event_id");
        eventDateView = findViewById(R.id.event_date);
        eventTitleView = findViewById(R.id.event_title);
        descriptionView = findViewById(R.id.description);
        ticketTitleView = findViewById(R.id.ticket_title);
        ticketDescriptionView = findViewById(R.id.ticket_description);
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        ticketCard = findViewById(R.id.ticket_card);
        // INVISIBLE keeps the card's layout space until showTickets finds a matching ticket.
        ticketCard.setVisibility(View.INVISIBLE);
        Toolbar toolbar = findViewById(R.id.events_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getResources().getString(R.string.event_navigation));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentActivity.popActivity();
            }
        });

        loadEvent(eventId);

    }

    /**
     * The queue is null only if no request was ever made; stopping it keeps waiting requests from
     * being dispatched after the screen goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) requestQueue.stop();
    }
}
