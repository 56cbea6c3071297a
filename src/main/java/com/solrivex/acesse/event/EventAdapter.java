/*
 * Feeds a RecyclerView of events, binding each EventItem's date and description into an
 * EventHolder row. A null entry gets the loading view type and a LoadingHolder that shows only a
 * spinner and binds nothing. replaceItems swaps in a whole new list, and getItems exposes the live
 * list the adapter draws from.
 */
package com.solrivex.acesse.event;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.solrivex.acesse.R;

import java.util.ArrayList;
import java.util.List;

public class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    final int itemType = 1;
    final int loadingType = 0;

    private List<EventItem> items;
    private EventListener listener;

    boolean loadMoreEnabled = true;

    public interface EventListener {
    }

    private final Context context;


    public EventAdapter(EventListener listener, Context context) {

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
        // Null entries map to loadingType, so onCreateViewHolder gives them the spinner layout
        // instead of an event row.
        return items.get(position) != null ? itemType : loadingType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == itemType) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_event_recycler, parent, false);
            return new EventHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_loading_item, parent, false);
            return new LoadingHolder(view);
        }
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Date and description are shown exactly as stored, with no date formatting or HTML
        // parsing.
        if (holder instanceof EventHolder) {
            ((EventHolder) holder).dateText.setText(items.get(position).getDate());
            ((EventHolder) holder).descriptionText.setText(items.get(position).getDescription());
        }
    }

    /**
     * Copies the elements into the adapter's own list and redraws every row.
     */
    public void replaceItems(List<EventItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy, so a caller that changes it must also notify the
     * adapter.
     */
    public List<EventItem> getItems() {
        return this.items;
    }

    public class LoadingHolder extends RecyclerView.ViewHolder {

        public ProgressBar progressBar;

        public LoadingHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar1);
        }
    }

}
