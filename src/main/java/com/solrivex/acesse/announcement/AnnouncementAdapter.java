/*
 * Feeds a RecyclerView of announcements: each non-null AnnouncementItem becomes an
 * AnnouncementHolder row, and a null entry becomes a loading-spinner row. Paging runs in a fixed
 * order. loadMore appends the null placeholder and calls OnLoadMoreListener.onLoadMore. The
 * placeholder must then be removed with removeLoadingItem before the next page is appended with
 * addItems, and only setLoadMoreEnabled(true) allows another request. Every method works on the
 * adapter's own items list, and each change to it is followed by a matching notify call. Rows show
 * HTML text that expands on tap, a formatted date, an optional image and an optional web page.
 */
package com.solrivex.acesse.announcement;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ProgressBar;

import at.blogc.android.views.ExpandableTextView;

import com.solrivex.acesse.R;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AnnouncementAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and tested in onCreateViewHolder; a null list
     * entry maps to loadingType.
     */
    final int itemType = 1;
    final int loadingType = 0;

    private List<AnnouncementItem> items;
    /**
     * Receives onLoadMore after the placeholder row is added; loadMore does nothing while this is
     * null.
     */
    OnLoadMoreListener listener;

    /**
     * loadMore clears this before its posted task runs, so repeated calls add at most one
     * placeholder; nothing in the adapter sets it back to true except setLoadMoreEnabled.
     */
    boolean loadMoreEnabled = true;

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private Context context;


    public AnnouncementAdapter(OnLoadMoreListener listener, Context context) {

        this.context = context;

        this.listener = listener;
        items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) != null ? itemType : loadingType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == itemType) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.announsment_recycler, parent, false);
            return new AnnouncementHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_loading_item, parent, false);
            return new LoadingHolder(view);
        }
    }

    /**
     * Parses input as whole seconds since the Unix epoch and multiplies by 1000 to get Date's
     * milliseconds; a null or non-numeric string makes Long.parseLong throw NumberFormatException.
     * The month name follows the default locale and the day follows the default time zone, so
     * "86400" gives January 02, 1970 in UTC.
     */
    public String formatDate(String input) {
        long value = Long.parseLong(input);
        Date expiry = new Date(value * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
        return sdf.format(expiry);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // LoadingHolder rows hold only a spinner, so only real items are filled in.
        if (holder instanceof AnnouncementHolder) {

            // Calling equals on an actual null description throws, so only the string "null" is
            // treated as missing; it clears the text a recycled row showed. FROM_HTML_MODE_LEGACY
            // exists only from API 24, so older devices use the one-argument fromHtml.
            if (!items.get(position).getDescription().equals("null")) {
                if (Build.VERSION.SDK_INT >= 24){
                    ((AnnouncementHolder) holder).descriptionText.setText(
                            Html.fromHtml(items.get(position).getDescription(), Html
                                    .FROM_HTML_MODE_LEGACY));
                }else{
                    ((AnnouncementHolder) holder).descriptionText.setText(
                            Html.fromHtml(items.get(position).getDescription()));
                }
            } else {
                ((AnnouncementHolder) holder).descriptionText.setText("");
            }

            // The test runs on the text after HTML parsing, so the arrow appears only when the
            // description renders some characters; the else branch hides it again on a recycled
            // row.
            if (((AnnouncementHolder) holder).descriptionText.getText().toString().isEmpty()) {
                ((AnnouncementHolder) holder).expandIcon.setVisibility(View.INVISIBLE);
            } else {
                ((AnnouncementHolder) holder).expandIcon.setVisibility(View.VISIBLE);
            }


            Log.d ("Video", items.get (position).getUrl ());

            ((AnnouncementHolder) holder).descriptionText.setMovementMethod(LinkMovementMethod.getInstance());

            ((AnnouncementHolder) holder).dateText.setText(formatDate(items.get(position).getDate()));
            ((AnnouncementHolder) holder).titleText.setText(items.get(position).getTitle());

            if (!items.get(position).getImageUrl().equals("null")) {
                ((AnnouncementHolder) holder).imageView.setVisibility(View.VISIBLE);
                Picasso.get().load("http:" + items.get(position).getImageUrl())
                        .into(((AnnouncementHolder) holder).imageView);
            } else {
                ((AnnouncementHolder) holder).imageView.setVisibility(View.GONE);
            }

            // JavaScript is enabled for the loaded page, and the WebView is made non-focusable;
            // the page is loaded again on every bind of the row.
            if (!items.get(position).getUrl ().equals("null")) {
                ((AnnouncementHolder) holder).webView.setVisibility(View.VISIBLE);
                ((AnnouncementHolder) holder).webView.getSettings().setJavaScriptEnabled(true);
                ((AnnouncementHolder) holder).webView.setFocusable(false);
                ((AnnouncementHolder) holder).webView.loadUrl(items.get(position).getUrl());
            } else {
                ((AnnouncementHolder) holder).webView.setVisibility(View.GONE);
            }

            ((AnnouncementHolder) holder).descriptionText.setAnimationDuration(750L);

            // set interpolators for both expanding and collapsing animations
            ((AnnouncementHolder) holder).descriptionText.setInterpolator(new OvershootInterpolator());

            ((AnnouncementHolder) holder).descriptionText.setExpandInterpolator(new OvershootInterpolator());
            ((AnnouncementHolder) holder).descriptionText.setCollapseInterpolator(new OvershootInterpolator());


            ((AnnouncementHolder) holder).descriptionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (!((AnnouncementHolder) holder).descriptionText.getText().toString().isEmpty()) {
                        if (((AnnouncementHolder) holder).descriptionText.isExpanded()) {
                            ((AnnouncementHolder) holder).expandIcon.setVisibility(View.INVISIBLE);
                        } else {
                            ((AnnouncementHolder) holder).expandIcon.setVisibility(View.VISIBLE);
                        }
                        ((AnnouncementHolder) holder).descriptionText.toggle();
                    }
                }
            });

            // replaces the listener set just above
            ((AnnouncementHolder) holder).descriptionText.setOnClickListener(new View.OnClickListener() {
                // Only this listener stays attached, and the icon runs the same toggle. An empty
                // description always takes the else branch, calling expand() and hiding the icon.
                @Override
                public void onClick(View view) {

                    // The icon is hidden while expanded and shown while collapsed, so it acts as a
                    // cue that the text can expand; collapse() and expand() run the 750 ms
                    // overshoot animation set above.
                    if (((AnnouncementHolder) holder).descriptionText.isExpanded() && !((AnnouncementHolder) holder).descriptionText.getText().toString().isEmpty()) {
                        ((AnnouncementHolder) holder).descriptionText.collapse();
                        ((AnnouncementHolder) holder).expandIcon.setVisibility(View.VISIBLE);
                    } else {
                        ((AnnouncementHolder) holder).descriptionText.expand();
                        ((AnnouncementHolder) holder).expandIcon.setVisibility(View.INVISIBLE);
                    }
                }
            });

            ((AnnouncementHolder) holder).expandIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (!((AnnouncementHolder) holder).descriptionText.getText().toString().isEmpty()) {
                        if (((AnnouncementHolder) holder).descriptionText.isExpanded()) {
                            ((AnnouncementHolder) holder).expandIcon.setVisibility(View.INVISIBLE);
                        } else {
                            ((AnnouncementHolder) holder).expandIcon.setVisibility(View.VISIBLE);
                        }
                        ((AnnouncementHolder) holder).descriptionText.toggle();
                    }
                }
            });

            // replaces the listener set just above
            ((AnnouncementHolder) holder).expandIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (((AnnouncementHolder) holder).descriptionText.isExpanded() && !((AnnouncementHolder) holder).descriptionText.getText().toString().isEmpty()) {
                        ((AnnouncementHolder) holder).descriptionText.collapse();
                        ((AnnouncementHolder) holder).expandIcon.setVisibility(View.VISIBLE);
                    } else {
                        ((AnnouncementHolder) holder).descriptionText.expand();
                        ((AnnouncementHolder) holder).expandIcon.setVisibility(View.INVISIBLE);
                    }
                }
            });

        }
    }

    /**
     * Copies the given elements into the adapter's own list, so later changes to the argument
     * don't reach the adapter; a leftover loading placeholder is dropped, but loadMoreEnabled
     * keeps its value.
     */
    public void replaceItems(List<AnnouncementItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes whenever rows before it are inserted or
        // removed.
        return position;
    }

    /**
     * New items go after whatever entry is last, so the loading placeholder has to be removed
     * first or it stays in the middle. Example: with 10 items plus a placeholder,
     * removeLoadingItem leaves 10, then a page of 5 is inserted at positions 10 to 14.
     */
    public void addItems(List<AnnouncementItem> list) {
        int start = items.size();
        items.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    public void loadMore() {

        if (loadMoreEnabled && items != null && listener != null) {
            loadMoreEnabled = false;
            // new Handler() binds to the calling thread's Looper, which must exist. The insert and
            // the callback then run on that thread after the current call, such as a scroll
            // callback, has returned, so the adapter is not changed in the middle of it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // getItemViewType maps this null entry to the spinner row, and it is inserted
                    // before onLoadMore is called.
                    items.add(null);
                    notifyItemInserted(items.size() - 1);
                    listener.onLoadMore();
                }
            });
        }
    }

    /**
     * Drops the last entry without checking that it is null, so call this only while the
     * placeholder is last. Removal happens first, so items.size() then equals the old index: with
     * 11 entries, index 10 is removed and notifyItemRemoved(10) is sent.
     */
    public void removeLoadingItem() {
        if (items != null && items.size() > 0) {
            items.remove(items.size() - 1);
            notifyItemRemoved(items.size());
        }
    }

    /**
     * Row for the null placeholder; it only keeps a handle to the spinner from
     * layout_loading_item.
     */
    static class LoadingHolder extends RecyclerView.ViewHolder {

        public ProgressBar progressBar;

        public LoadingHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar1);
        }
    }

}
