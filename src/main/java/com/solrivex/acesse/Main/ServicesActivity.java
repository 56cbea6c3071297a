/*
 * Loads the service list from the portal index endpoint with Volley and shows it two ways: a
 * three-column card grid and a linear agenda list, switched from the options menu. loadServices
 * posts the request; on success parseServices fills serviceItems, and showServices attaches new
 * adapters to both RecyclerViews, so both share one list. A click in either view opens the item's
 * description, which holds the service link, with ACTION_VIEW. A failure with status 404, 422 or
 * 500, or with no network, offers a Retry that calls loadServices again. The queue is created once
 * and stopped in onDestroy.
 */
package com.solrivex.acesse.Main;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.ApiEndpoints;
import com.solrivex.acesse.services.ServiceItem;
import com.solrivex.acesse.services.agenda.AgendaAdapter;
import com.solrivex.acesse.services.cards.CardAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesActivity extends MainActivityNavigation {


    JsonArrayRequest servicesRequest;
    RequestQueue requestQueue;
    RecyclerView servicesGrid;
    RecyclerView servicesList;
    List<ServiceItem> serviceItems;
    RelativeLayout loaderLayout;


    /**
     * Appends to serviceItems without clearing it. A service that fails to parse before its "link"
     * is read is left out, since a click opens that link; one missing only its "icon" is still
     * added. "address" goes into the image URL, and "link" into the description that clicks open.
     */
    public void parseServices(JSONArray response) {

        for (int i = 0; i < response.length(); i++) {
            ServiceItem serviceItem = new ServiceItem();
            try {
                JSONObject currentService = response.getJSONObject(i);
                serviceItem.setImageUrl(currentService.getString("address"));
                serviceItem.setName(currentService.getString("name"));
                serviceItem.setDescription(currentService.getString("link"));
                serviceItem.setCardImageUrl(currentService.getString("icon"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (serviceItem.getDescription() != null) serviceItems.add(serviceItem);
        }

        // Both views are rebuilt even when the array was empty or every entry was skipped.
        showServices(serviceItems);
    }

    public void showServices(List<ServiceItem> serviceItems) {

        // Each call gives both views new layout managers and adapters. Both adapters hold the same
        // serviceItems list, so the grid and the list show identical entries in the same order.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

        servicesGrid.setHasFixedSize(true);
        servicesGrid.setLayoutManager(gridLayoutManager);

        CardAdapter cardAdapter = new CardAdapter(this, serviceItems)
                .setListener(new CardAdapter.CardClickListener() {
                    @Override
                    public void onCardClick(ServiceItem item) {
                        // If no activity handles the ACTION_VIEW intent for the parsed link,
                        // startActivity throws ActivityNotFoundException.
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(item.getDescription()));
                        startActivity(intent);
                    }
                });
        servicesGrid.setAdapter(cardAdapter);

        servicesList.setHasFixedSize(true);
        servicesList.setLayoutManager(linearLayoutManager);

        AgendaAdapter agendaAdapter = new AgendaAdapter(this, serviceItems)
                .setListener(new AgendaAdapter.ServiceClickListener() {
                    @Override
                    public void onServiceClick(ServiceItem item) {
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(item.getDescription()));
                        startActivity(intent);
                    }
                });
        servicesList.setAdapter(agendaAdapter);

    }

    public void loadServices() {
        // POST with a null body, expecting a top-level JSON array; a reply that does not parse as
        // one reaches the error listener instead.
        servicesRequest = new JsonArrayRequest(Request.Method.POST, ApiEndpoints.baseUrl + "en/portal/index", null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // The loader is hidden before parsing, so an empty array leaves an empty grid and
                // list with no message.
                loaderLayout.setVisibility(View.GONE);
                parseServices(response);
            }



        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loaderLayout.setVisibility(View.GONE);
                // The status dialogs need a response with a body. A timeout or refused connection
                // skips straight to the network check below, and a status error while offline can
                // show two dialogs.
                if (error.networkResponse != null && error.networkResponse.data != null) {

                    Log.d("Response Ticket", error.networkResponse.toString() + "/" + error.getMessage());

                    // 401 and other codes show no dialog
                    switch (error.networkResponse.statusCode) {

                        case 404:
                        final AlertDialog.Builder builder404 = new AlertDialog.Builder(ServicesActivity.this);

                        builder404.setTitle(R.string.error)
                                .setMessage(R.string.error_service)
                                .setCancelable(true)
                                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        loadServices();
                                    }
                                });

                        final AlertDialog dialog404 = builder404.create();

                        dialog404.show();
                        break;

                        case 422:
                        final AlertDialog.Builder builder422 = new AlertDialog.Builder(ServicesActivity.this);

                        builder422.setTitle(R.string.error)
                                .setMessage(R.string.error_service)
                                .setCancelable(true)
                                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        loadServices();
                                    }
                                });

                        final AlertDialog dialog422 = builder422.create();

                        dialog422.show();
                        break;

                        case 500:
                        final AlertDialog.Builder builder500 = new AlertDialog.Builder(ServicesActivity.this);

                        builder500.setTitle(R.string.error)
                                .setMessage(R.string.error_service)
                                .setCancelable(true)
                                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        loadServices();
                                    }
                                });

                        final AlertDialog dialog500 = builder500.create();

                        dialog500.show();
                        break;

                    }

                }
                // This check runs independently of the status switch above, so a failure with no
                // response shows only this dialog. Retry calls loadServices again, building a new
                // request for the same queue.
                if (!isNetworkAvailable()) {
                    progressDialog.dismiss();
                    final AlertDialog.Builder builder = new AlertDialog.Builder(ServicesActivity.this);

                    builder.setTitle(R.string.error)
                            .setMessage(R.string.internet_connection)
                            .setCancelable(true)
                            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    loadServices();
                                }
                            });

                    final AlertDialog dialog = builder.create();

                    dialog.show();
                }
            }



        }
        );
        // Built lazily, so each Retry adds its new request to the same queue.
        if (requestQueue == null) requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(this);

        requestQueue.add(servicesRequest);

    }


        @Override
        public void onBackPressed() {
            super.onBackPressed();
            overridePendingTransition(0, 0);
        }

        @Override
        protected void onDestroy () {
            super.onDestroy();
            // Stops the queue's dispatcher threads, so no further queued requests are dispatched
            // once the activity is gone.
            if (requestQueue != null) requestQueue.stop();
        }


        @Override
        protected void onCreate (Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            setTitle(getResources().getString(R.string.services_navigation));
            getLayoutInflater().inflate(R.layout.activity_services, contentFrame);
            loaderLayout = findViewById(R.id.rl_loader);
            servicesGrid = findViewById(R.id.recyclerview);
            servicesList = findViewById(R.id.recyclerview_agenda);
            // Created before loadServices because parseServices appends to this list and both
            // adapters hold it.
            serviceItems = new ArrayList<>();

            // As in PromotionLinkActivity, the token, staff flag, expiry and notification count
            // come from intent extras into the base-class fields.
            token = getIntent().getStringExtra("Token");
            isStaff = getIntent().getStringExtra("Staff");
            tokenExpiry = getIntent().getStringExtra("TimeToken");
            notificationTag = getIntent().getStringExtra("NotificationCount");

            loadServices();
        }

        @Override
        public boolean onCreateOptionsMenu (Menu menu){
            getMenuInflater().inflate(R.menu.main_activity_navigation, menu);
            setAdjustResize();
            return true;
        }

        @Override
        public boolean onOptionsItemSelected (MenuItem item){

            int id = item.getItemId();
            if (id == R.id.recycler_view_style) {
                // The toggle follows the grid's visibility. If the grid is shown, it switches to
                // the list and sets the apps icon; otherwise it returns to the grid with the
                // agenda icon.
                if (servicesGrid.getVisibility() == View.VISIBLE) {
                    item.setIcon(R.drawable.apps);
                    servicesGrid.setVisibility(View.GONE);
                    servicesList.setVisibility(View.VISIBLE);
                } else {
                    item.setIcon(R.drawable.agenda);
                    servicesGrid.setVisibility(View.VISIBLE);
                    servicesList.setVisibility(View.GONE);
                }
            }

            // Every item, the toggle included, is still passed to the base class.
            return super.onOptionsItemSelected(item);
        }

        @Override
        protected void onResume () {
            super.onResume();
            // Names this screen for the navigation base and hides its pager and tab bar entirely,
            // freeing their space.
            currentFragment = "nav_services";
            viewPager.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
        }



    }
