package com.solrivex.acesse.stats;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.solrivex.acesse.R;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Class used by RecyclerView to store Stats
 *
 */
public class StatsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * A null entry in stats stands for a loading row, and a non-null entry stands for a stat row.
     */
    final int TYPE_LOADING = 0;
    final int TYPE_STATS = 1;
    StatsListener listener;
    boolean active = true;
    private List<StatItem> stats;
    private Context context;

    /**
     * Constructor of the Adapter
     *
     * @param listener a listener interface
     * @param context Activity context
     */
    public StatsAdapter(StatsListener listener,
                        Context context) {
        this.context = context;
        this.listener = listener;
        stats = new ArrayList<>();
    }

    /**
     * Get the size of the stats list
     *
     * @return the size of the list
     */
    @Override
    public int getItemCount() {
        return stats.size();
    }

    /**
     * Overriding the item type method
     *
     * @param position position of the item
     * @return TYPE_LOADING (0) if item is a loading bar or TYPE_STATS (1) if item is a stats
     */
    @Override
    public int getItemViewType(final int position) {
        // Null entries get the loading layout, so setStats may append null to show a spinner.
        return stats.get(position) != null ? TYPE_STATS : TYPE_LOADING;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // The stat row is inflated with the parent and attachToRoot false, so its layout_*
        // attributes apply.
        if (viewType == TYPE_STATS) {
            return new StatsViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.stats_recycler, parent, false));
        } else {
            return new StatsProgressHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_loading_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                final int position) {
        try {
            // Loading holders are left as inflated. Only stat rows are bound.
            if (holder instanceof StatsViewHolder) {
                ((StatsViewHolder) holder).titleView.setText(stats.get(position).getTitle());
                // A value equal to "null", in any letter case, shows "...". A real null value
                // throws here, and the catch below handles it.
                if(stats.get(position).getValue().toLowerCase().equals("null")){
                    ((StatsViewHolder) holder).valueView.setText("...");
                }else {
                    ((StatsViewHolder) holder).valueView.setText(stats.get(position).getValue());
                }
            }
        } catch (NullPointerException e) {
            // On a NullPointerException the row keeps whatever text was set before the failure.
            Log.d("onBindViewHolder", e.getMessage());
        }
    }

    /**
     * Setter for the stats list
     * @param list the new stats list
     */
    public void setStats(List<StatItem> list) {
        // Entries are copied into the adapter's own list, so later changes to the passed list are
        // not seen. A null list throws.
        stats.clear();
        stats.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Notifies the RecyclerView that the stats list items changed, so every row is bound again
     */
    public void notifyItemsChanged() {
        notifyDataSetChanged();
    }

    /**
     * Listener interface of the adapter
     */
    public interface StatsListener {
    }

    /**
     * Class for StatsProgressHolder
     * Represents the loading view
     */
    static class StatsProgressHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public StatsProgressHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar1);
        }
    }
}
