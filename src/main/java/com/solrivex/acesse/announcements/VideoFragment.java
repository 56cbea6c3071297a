/*
 * Lists video announcements page by page from the server's video announcements endpoint, with
 * pull-to-refresh and loading more rows while scrolling. onCreateView reads the base URL from the
 * fragment arguments and loads page 1. First-page replies are parsed by addVideos into the items
 * list and shown through a freshly built adapter in showVideos. "more" replies go to
 * replaceVideos, which passes only the new page to the current adapter. The page counter rises in
 * onLoadMore, falls back after a failed "more" load and resets to 1 on refresh; requests send
 * AppState.authToken and are resent once after a 401.
 */
package com.solrivex.acesse.announcements;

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
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.database.MemberDao;
import com.solrivex.acesse.announcement.AnnouncementAdapter;
import com.solrivex.acesse.announcement.AnnouncementAdapter.OnLoadMoreListener;
import com.solrivex.acesse.announcement.AnnouncementItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OnLoadMoreListener {

    /**
     * Page number most recently asked for; appended to baseUrl, so page 5 requests
     * ".../member/announcements/video/5".
     */
    int page;
    /**
     * Parsed rows: the first page after a fresh load, or only the newest page after a "more"
     * reply.
     */
    List<AnnouncementItem> items;
    String token;
    String baseUrl;

    /**
     * Built on the first loadPage call and shared by every later one; stopped in onDestroy.
     */
    RequestQueue requestQueue;
    boolean retried; // one automatic retry after a 401, until a reply succeeds

    RecyclerView recyclerView;
    RelativeLayout loaderLayout;
    RelativeLayout ovalLayout;
    ImageView ovalImage;

    PullRefreshLayout refreshLayout;
    AnnouncementAdapter adapter;


    public VideoFragment() {
        page = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        ovalLayout = view.findViewById(R.id.rl_oval);
        ovalImage = view.findViewById(R.id.oval2);
        Bundle bundle = getArguments();
        MemberDao dao = new MemberDao(getContext());

        if (bundle != null) {
            token = bundle.getString("Token");
            // Missing arguments leave baseUrl null, and concatenation then turns the request URL
            // into "null" followed by the page number.
            baseUrl = bundle.getString("Url") + "/member/announcements/video/";
        }

        refreshLayout = view.findViewById(R.id.swipeRefreshVideo);
        // A pull resets to page 1 and empties items before loading, so the reply rebuilds the list
        // rather than adding to the old rows.
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                items.clear();
                loadPage(getContext(), 1, "null");
            }
        });
        loaderLayout = view.findViewById(R.id.rl_loader_video);
        // Reset here as well, so a recreated view begins from page 1 with an empty list.
        page = 1;
        items = new ArrayList<>();
        recyclerView = view.findViewById(R.id.recycler_video);
        // Mode "null" is a plain string; anything other than "more" sends the reply to addVideos.
        loadPage(getContext(), page, "null");
        return view;
    }

    /**
     * Sends one GET for the given page. The parameter page hides the field of the same name, so
     * the callbacks use the page this call asked for, and changes to the field must go through
     * VideoFragment.this.page.
     */
    public void loadPage(final Context context, int page, final String mode) {

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, baseUrl + page, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonArray) {

                        // A success lets the next 401 be resent once more.
                        retried = false;
                        refreshLayout.setRefreshing(false);

                        // "more" adds the page to the current adapter; other modes rebuild the
                        // whole list.
                        if (mode.equals("more")) {
                            replaceVideos(jsonArray);
                        } else {
                            addVideos(jsonArray);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.setRefreshing(false);
                NetworkResponse networkResponse = error.networkResponse;
                // Without a network response, as after a timeout, there is no status to test, so
                // the error is treated as final.
                if (networkResponse != null && networkResponse.data != null) {
                    Log.d("Response Ticket", networkResponse.toString() + "/" + error.getMessage());
                    // Unauthorized: request the same page again, once
                    if (networkResponse.statusCode == 401 && !retried){
                        retried = true;
                        // Resends the same page and mode, since page here is the parameter: a 401
                        // on page 2 asks for page 2 again.
                        loadPage(context, page, mode);
                        return;
                    }
                }
                // No retry follows: end the loading as a reply does, and let the failed page load again
                loaderLayout.setVisibility(View.GONE);
                if (mode.equals("more")) {
                    adapter.removeLoadingItem();
                    adapter.setLoadMoreEnabled(true);
                    // Reverts onLoadMore's increment so the failed page is asked for again: a
                    // failure on page 3 leaves the field at 2 and the next onLoadMore requests 3.
                    VideoFragment.this.page--;
                }
            }
        }) {
            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {

                // Logs each response's status code before JsonArrayRequest parses the body.
                if (response != null) {
                    Log.d("Статус код", String.valueOf(response.statusCode));
                }

                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // Uses the app-wide AppState.authToken rather than the token field taken from the
                // arguments.
                params.put("Authorization", AppState.authToken);
                return params;
            }
        };

        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        // Timeout of 5000 ms and one Volley retry with multiplier 1, so the retry waits up to
        // 10000 ms; independent of the 401 resend.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
        requestQueue.add(request);

    }

    /**
     * Rebuilds the list for a first-page reply: hides the loader and installs a new layout manager
     * and a new adapter filled with itemList.
     */
    public void showVideos(List<AnnouncementItem> itemList) {
        loaderLayout.setVisibility(View.GONE);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // relayout of itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter receives this fragment, which implements its OnLoadMoreListener interface.
        adapter = new AnnouncementAdapter(this, getContext());
        adapter.replaceItems(itemList);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Pixels scrolled from the top; shifting ovalImage up by that amount makes it move
                // with the rows.
                final int off = recyclerView.computeVerticalScrollOffset();
                ovalImage.setTranslationY(-off);
                Log.d("dx dy", dx + " " + dy + " " + off);
                TranslateAnimation animate = new TranslateAnimation(0, 0, 0, dy);

                // Scrolled down: overlay shown and list background cleared; at offset 0 the red
                // oval drawable is set back and the overlay hidden.
                if (off != 0) {
                    ovalLayout.setVisibility(View.VISIBLE);
                    if (recyclerView.getBackground() != null) {
                        recyclerView.setBackground(null);
                    }
                } else {
                    recyclerView.setBackground(getResources().getDrawable(R.drawable.oval_red));
                    ovalLayout.setVisibility(View.GONE);
                }

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // Triggers when moving down and the last visible index is at least the item count
                // minus 2; e.g. with 20 items, index 18 visible.
                if (dy > 0 &&
                        linearLayoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 2) {
                    adapter.loadMore();
                }

            }
        });

    }

    /**
     * Appends each parsed element to items and redraws the full list; an empty array adds nothing
     * but still rebuilds the adapter.
     */
    public void addVideos(JSONArray ja) {

        assert ja != null;
        for (int i = 0; i < ja.length(); i++) {
            AnnouncementItem item = new AnnouncementItem();
            JSONObject jo;
            // Keys are read one after another, so a missing key skips the rest: without "imgSrc",
            // title, description and date are set but image and URL are not.
            try {
                jo = ja.getJSONObject(i);
                item.setTitle(jo.getString("title"));
                item.setDescription(jo.getString("description"));
                item.setDate(jo.getString("date"));
                item.setImageUrl(jo.getString("imgSrc"));
                item.setUrl(jo.getString("videoSrc"));
            } catch (JSONException e) {
                Log.d("JSON", ja.toString());
            }
            // Added even when parsing failed, so each array element gives one item.
            items.add(item);
        }
        showVideos(items);
    }

    /**
     * Handles a "more" reply: items is cleared so only this page goes to adapter.addItems after
     * the loading row is removed, then load-more is re-enabled.
     */
    public void replaceVideos(JSONArray ja) {
        items.clear();
        assert ja != null;

        for (int i = 0; i < ja.length(); i++) {
            AnnouncementItem item = new AnnouncementItem();
            JSONObject jo;
            try {
                jo = ja.getJSONObject(i);
                item.setTitle(jo.getString("title"));
                item.setDescription(jo.getString("description"));
                item.setDate(jo.getString("date"));
                item.setImageUrl(jo.getString("imgSrc"));
                item.setUrl(jo.getString("videoSrc"));
            } catch (JSONException e) {
                Log.d("JSON", ja.toString());
            }
            items.add(item);
        }

        adapter.removeLoadingItem();
        adapter.addItems(items);
        adapter.setLoadMoreEnabled(true);
    }

    @Override
    public void onLoadMore() {
        // Moves to the next page before requesting it; a failed "more" load moves it back.
        page++;
        loadPage(getContext(), page, "more");
    }

    @Override
    public void onRefresh() {
        page = 1;
        items.clear();
        loadPage(getContext(), 1, "null");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so requests still queued are not processed after
        // destruction.
        if (requestQueue != null) requestQueue.stop();
    }
}
