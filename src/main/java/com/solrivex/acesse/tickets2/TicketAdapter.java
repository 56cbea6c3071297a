/*
 * Backs a RecyclerView of support tickets with selection, paging and filtering. visibleTickets is
 * what the list shows, with null entries drawn as a loading row. allTickets is the full set the
 * filter starts from, and filteredTickets holds the result of the last status filter; both are
 * assigned from outside. getFilter rebuilds the list on a worker thread and publishResults swaps
 * the visibleTickets reference, while selection is kept per position in a SparseBooleanArray and
 * redrawn on every bind.
 */
package com.solrivex.acesse.tickets2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;

import com.solrivex.acesse.R;

import java.util.ArrayList;
import java.util.List;

public class TicketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Keys are adapter positions, not tickets, so after filtering or paging a selection stays on
     * the same row number.
     */
    private SparseBooleanArray selectedItems;
    private Context context;
    private List<TicketItem> visibleTickets;
    /**
     * Written only by the status branches of the filter; while it is empty, a search runs over
     * allTickets.
     */
    List<TicketItem> filteredTickets;
    List<TicketItem> allTickets;
    final int viewTypeLoading = 0;
    final int viewTypeItem = 1;
    boolean hasMore = true;
    OnLoadMoreListener listener;


    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public TicketAdapter(OnLoadMoreListener listener, Context context) {

        this.context = context;
        this.listener = listener;
        this.visibleTickets = new ArrayList<>();
        selectedItems = new SparseBooleanArray();

    }

    @Override
    public int getItemCount() {
        // Includes the loading row while one is present.
        return this.visibleTickets.size();

    }

    @Override
    public int getItemViewType(int position) {
        return visibleTickets.get(position) != null ? viewTypeItem : viewTypeLoading;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        if (type == viewTypeItem) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.support_recycler, viewGroup, false);
            return new TicketViewHolder(view);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.layout_loading_item, viewGroup, false);
            return new LoadingViewHolder(view);
        }
    }

    public void setItemSelected(int position, boolean selected) {
        // Only true values are stored, so the array size is the number of selected rows.
        if (selected)
            selectedItems.put(position, selected);
        else
            selectedItems.delete(position);

        // A full rebind redraws every background, including rows whose selection did not change.
        notifyDataSetChanged();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof TicketViewHolder) {
            TicketViewHolder holder = (TicketViewHolder) viewHolder;
            holder.idView.setText(this.visibleTickets.get(position).getId());
            holder.dateView.setText(this.visibleTickets.get(position).getDate());
            holder.nameView.setText(this.visibleTickets.get(position).getName());
            holder.contentView.setText(this.visibleTickets.get(position).getContent());
            // Status "0" gets the symbol_16 icon; any other value gets the check icon.
            if (this.visibleTickets.get(position).getStatus().equals("0")) {
                holder.statusIcon.setImageResource(R.drawable.symbol_16);
                holder.statusIcon.setColorFilter(Color.parseColor("#EBCC70"));

            } else {
                holder.statusIcon.setImageResource(R.drawable.ic_check);
                holder.statusIcon.setColorFilter(Color.parseColor("#A5D6A7"));
            }

            // The two checks are independent: a value containing neither "true" nor "false" leaves
            // the labels as the recycled holder last had them.
            if (this.visibleTickets.get(position).closed.contains("false")) {
                holder.statusLabel.setBackground(ContextCompat.getDrawable(context, R.drawable.red_notif));
                holder.statusLabel.setTextColor(ContextCompat.getColor(context, R.color.red_checktext));
                holder.statusLabel.setText(context.getResources().getString(R.string.Close));
                holder.closeLabel.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.GONE);
            }

            if (this.visibleTickets.get(position).closed.contains("true")) {
                holder.statusLabel.setBackground(ContextCompat.getDrawable(context, R.drawable.count_notif));
                holder.statusLabel.setTextColor(ContextCompat.getColor(context, R.color.green_toolbar));
                holder.statusLabel.setText(context.getResources().getString(R.string.Open));
                holder.closeLabel.setVisibility(View.VISIBLE);
                holder.statusIcon.setVisibility(View.VISIBLE);
            }

        }

        // Runs for loading rows too, since it sits outside the type check; selected rows get a
        // tinted background and the rest are transparent.
        viewHolder.itemView.setBackgroundColor((this.selectedItems.get(position) ? 0x9934B5E4 : Color.TRANSPARENT));

    }

    /**
     * Copies into the existing list, which after a status filter is filteredTickets itself.
     * Passing getTickets() here empties it, since clear runs first.
     */
    public void setTickets(List<TicketItem> tickets) {
        this.visibleTickets.clear();
        this.visibleTickets.addAll(tickets);
        notifyDataSetChanged();
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * Returns on the first entry that contains text. Entries are compared as stored, and only the
     * query is lowercased by the filter.
     */
    public boolean containsText(ArrayList<String> array, String text) {
        for (int i = 0; array.size() > i; i++) {
            if (array.get(i).contains(text))
                return true;
        }
        return false;
    }

    /**
     * preSize is taken before addAll, so it is the index of the first new ticket. For example, 10
     * shown plus 5 new gives 10 and 5.
     */
    public void appendTickets(List<TicketItem> tickets) {
        int preSize = this.visibleTickets.size();
        this.visibleTickets.addAll(tickets);
        notifyItemRangeInserted(preSize, tickets.size());
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Returns the shown list itself, so changes made through it change the adapter's data without
     * notifying the RecyclerView.
     */
    public List<TicketItem> getTickets() {
        return this.visibleTickets;
    }

    public void toggleSelected(int position) {
        // An absent position reads as false, so the first toggle selects it.
        setItemSelected(position, !selectedItems.get(position));
    }

    public void addLoadingItem() {

        // hasMore drops to false before the post, so calls made before the posted runnable runs do
        // not queue a second loading row.
        if (hasMore && this.visibleTickets != null && this.listener != null) {
            hasMore = false;
            // a null entry is shown as the loading row
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    visibleTickets.add(null);
                    notifyItemInserted(visibleTickets.size() - 1);
                    listener.onLoadMore();
                }
            });
        }
    }

    public void removeLoadingItem() {
        if (visibleTickets != null && visibleTickets.size() > 0) {
            // Assumes the loading row is last. With 11 entries, index 10 is removed and
            // notifyItemRemoved gets 10, the new size.
            visibleTickets.remove(visibleTickets.size() - 1);
            notifyItemRemoved(visibleTickets.size());
        }

    }

    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {

            super(view);

            progressBar = view.findViewById(R.id.progressBar1);
        }
    }


    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence charSequence) {
                // Runs on a worker thread: the result is built apart from visibleTickets, which the
                // list reads until publishResults.
                List<TicketItem> result = visibleTickets;
                try {
                    // A null charSequence throws here and, like any exception below, is caught, so
                    // result stays the current visibleTickets.
                    String text = charSequence.toString();

                    // "all_tickets", "only_closed" and "only_open" are status filters; any other text is a search query
                    if (!text.isEmpty() && !text.equals("all_tickets")) {

                        List<TicketItem> filteredList = new ArrayList<>();

                        // Both status filters start from allTickets, not from the current view, so
                        // switching from open to closed still works.
                        if (text.equals("only_closed")) {
                            for (TicketItem item : allTickets) {
                                if (item.getClosed().toLowerCase().contains("true")) {
                                    filteredList.add(item);
                                }
                            }
                            result = filteredList;
                            // Kept so that later searches narrow within this status. After
                            // publishResults, visibleTickets is this same list object.
                            filteredTickets = filteredList;

                        } else if (text.equals("only_open")) {
                            for (TicketItem item : allTickets) {
                                if (item.getClosed().toLowerCase().contains("false")) {
                                    filteredList.add(item);
                                }
                            }
                            result = filteredList;
                            filteredTickets = filteredList;
                        } else {

                            List<TicketItem> list;
                            // The "all_tickets" branch leaves filteredTickets as it is, so after
                            // "only_open" and then "all_tickets", a search still looks only at
                            // open tickets.
                            if (filteredTickets.size() != 0) {
                                list = new ArrayList<>();
                                for (TicketItem item : filteredTickets) {
                                    // A ticket matches if the lowercased query is a substring of
                                    // the lowercased id, content, date or name, or of a reply. For
                                    // the query "Ab", an id of "AB-7" matches.
                                    if (item.getId().toLowerCase().contains(text.toLowerCase()) || item.getContent().toLowerCase().contains(text.toLowerCase())
                                            || item.getDate().toLowerCase().contains(text.toLowerCase()) || item.getName().toLowerCase().contains(text.toLowerCase())
                                            || containsText(item.getReplies(), text.toLowerCase())) {
                                        list.add(item);
                                    }

                                }
                                result = list;

                            } else {
                                list = new ArrayList<>();
                                for (TicketItem item : allTickets) {
                                    if (item.getId().toLowerCase().contains(text.toLowerCase()) || item.getContent().toLowerCase().contains(text.toLowerCase())
                                            || item.getDate().toLowerCase().contains(text.toLowerCase()) || item.getName().toLowerCase().contains(text.toLowerCase())
                                            || containsText(item.getReplies(), text.toLowerCase())) {
                                        list.add(item);
                                    }

                                }
                                result = list;
                            }


                        }
                    } else {

                        // A copy, so clearing or appending to visibleTickets later does not alter
                        // allTickets.
                        result = new ArrayList<>(allTickets);
                    }
                } catch (Exception e) {

                }
                FilterResults filterResults = new FilterResults();
                // After a caught exception this is the same object as visibleTickets, so
                // publishing re-notifies without changing the content.
                filterResults.values = result;
                return filterResults;
            }

            @Override
            public void publishResults(CharSequence charSequence, FilterResults filterResults) {

                // Replaces the reference rather than copying, so the shown list becomes the
                // filter's result object.
                visibleTickets = (List<TicketItem>) filterResults.values;

                notifyDataSetChanged();
            }
        };
    }


}
