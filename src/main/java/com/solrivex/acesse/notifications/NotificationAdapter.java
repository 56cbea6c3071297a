/*
 * Feeds a RecyclerView of notifications, where a null entry in the list stands for a loading row
 * and any other entry is drawn with its icon, read marker, title and body. setItems replaces the
 * content and appendItems adds a page at the end. For paging, addLoadingItem appends the null row
 * and calls the OnLoadMoreListener once. It then expects removeLoadingItem before the next page is
 * appended, and setHasMore(true) before another load can start.
 */
package com.solrivex.acesse.notifications;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.solrivex.acesse.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<NotificationItem> items;
    final int viewTypeLoading = 0;
    final int viewTypeItem = 1;
    /**
     * Cleared by addLoadingItem, so only one load is started until setHasMore(true) sets it again.
     */
    boolean hasMore = true;
    OnLoadMoreListener listener;

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public NotificationAdapter(OnLoadMoreListener listener, Context context) {

        this.context = context;
        this.listener = listener;
        this.items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries get the loading type, which onCreateViewHolder turns into a progress row.
        return items.get(position) != null ? viewTypeItem : viewTypeLoading;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        if (type == viewTypeItem) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.notification_recycler, viewGroup, false);
            return new NotificationViewHolder(view);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.layout_loading_item, viewGroup, false);
            return new LoadingViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof NotificationViewHolder) {
            RequestCreator iconRequest = Picasso.get().load("http:" + items.get(position).getImageUrl());

            NotificationViewHolder holder = (NotificationViewHolder) viewHolder;
            iconRequest.into(holder.iconView);
            // The marker is shown when the unread flag is the text "false", that is, for
            // notifications already read.
            if (items.get(position).getUnread().equals("false")) {
                holder.readStatusView.setVisibility(View.VISIBLE);

            } else {
                holder.readStatusView.setVisibility(View.GONE);
            }
            holder.editText.setFloatingLabelText(items.get(position).getTitle());
            holder.editText.setText(items.get(position).getBody());
        }

    }

    public void setItems(List<NotificationItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * preSize is the index of the first appended item. For example, 20 existing plus 10 new gives
     * 20 and 10.
     */
    public void appendItems(List<NotificationItem> items) {
        int preSize = this.items.size();
        this.items.addAll(items);
        notifyItemRangeInserted(preSize, items.size());
    }

    /**
     * The insert and the listener call are posted to the current thread's Handler rather than done
     * inline, so the adapter is not changed inside the RecyclerView callback that asked for the
     * load.
     */
    public void addLoadingItem() {

        if (hasMore && this.items != null && this.listener != null) {
            hasMore = false;
            // a null entry is shown as the loading row
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    items.add(null);
                    notifyItemInserted(items.size() - 1);
                    listener.onLoadMore();
                }
            });
        }
    }

    public void removeLoadingItem() {
        if (items != null && items.size() > 0) {
            // Removes the last entry whatever its type, so the loading row has to still be last.
            // With 21 entries, index 20 is removed and the new size, 20, is the position reported
            // as removed.
            items.remove(items.size() - 1);
            notifyItemRemoved(items.size());
        }

    }

    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {

            super(view);

            progressBar = view.findViewById(R.id.progressBar1);
        }
    }


}
