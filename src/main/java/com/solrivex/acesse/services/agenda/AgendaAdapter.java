package com.solrivex.acesse.services.agenda;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrivex.acesse.R;
import com.solrivex.acesse.services.ServiceItem;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 *
 * Class used by RecyclerView to store Services
 *
 */
public class AgendaAdapter extends RecyclerView.Adapter {
    /**
     * The adapter keeps the caller's list itself, so the caller's later changes show only after a
     * notify call. A null list makes getItemCount throw.
     */
    private List<ServiceItem> items;
    private Context context;
    private ServiceClickListener listener;

    /**
     * Constructor of the Adapter
     *
     * @param context Activity context
     * @param items a pre created list of services
     */
    public AgendaAdapter(Context context, List<ServiceItem> items) {
        this.items = items;
        this.context = context;
    }


    /**
     * Get the size of the services list
     *
     * @return the size of the list
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Create new AgendaViewHolder for every item
     *
     * @param parent the parent RecyclerView
     * @param viewType the view type
     * @return AgendaViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Setter for the click listener
     *
     * @param listener the click listener
     * @return AgendaAdapter loaded with Listener
     */
    public AgendaAdapter setListener(ServiceClickListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Override method to bind Holder
     *
     * @param holder the holder of the item
     * @param position the position of the item
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // bind Holder
        bindItem((AgendaViewHolder) holder, position);
    }

    /**
     * bind holder
     *
     * @param holder the holder of the item
     * @param position the position of the item
     */
    public void bindItem(AgendaViewHolder holder, final int position) {

        // A null or empty URL is handed to Picasso as is, so how it behaves depends on Picasso.
        Picasso.get().load(items.get(position).getImageUrl()).into(holder.imageView);
        holder.nameView.setText(items.get(position).getName());
        // The click listener keeps the position from bind time. The list must not change without
        // notifying the adapter, or a click may open a different item.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setListener must be called before the first click, or this throws
                // NullPointerException.
                listener.onServiceClick(items.get(position));
            }
        });
    }

    /**
     * Create a AgendaViewHolder from parent View context
     *
     * @param parent the parent view
     * @param viewType the view type
     * @return AgendaViewHolder
     */
    public AgendaViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflating with a null root means the layout_* attributes on the layout's root are not
        // applied, and RecyclerView gives the view default layout params.
        View mainView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.services_recycler_agenda, null);
        return new AgendaViewHolder(mainView);
    }

    /**
     * Interface for click listener, called when the user clicks a service
     */
    public interface ServiceClickListener {
        void onServiceClick(ServiceItem item);
    }
}
