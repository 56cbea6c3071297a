package com.solrivex.acesse.services.cards;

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
 * Class used by RecyclerView to store Cards
 *
 */
public class CardAdapter extends RecyclerView.Adapter {
    /**
     * The adapter keeps the caller's list itself, so the caller's later changes show only after a
     * notify call. A null list makes getItemCount throw.
     */
    private List<ServiceItem> items;
    private Context context;
    private CardClickListener listener;

    /**
     * Constructor of the Adapter
     *
     * @param context Activity context
     * @param items a pre created list of services
     */
    public CardAdapter(Context context, List<ServiceItem> items) {
        this.items = items;
        this.context = context;
    }


    /**
     * Get the size of the cards list
     *
     * @return the size of the list
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Create new CardViewHolder for every item
     *
     * @param parent the parent RecyclerView
     * @param viewType the view type
     * @return CardViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Setter for the click listener
     *
     * @param listener the click listener
     * @return CardAdapter loaded with Listener
     */
    public CardAdapter setListener(CardClickListener listener) {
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
        bindItem((CardViewHolder) holder, position);
    }

    /**
     * bind holder
     *
     * @param holder the holder of the item
     * @param position the position of the item
     */
    public void bindItem(CardViewHolder holder, final int position) {

        // Cards load cardImageUrl, while AgendaAdapter loads imageUrl for the same ServiceItem.
        Picasso.get().load(items.get(position).getCardImageUrl()).into(holder.imageView);
        holder.nameView.setText(items.get(position).getName());
        // The click listener keeps the position from bind time. The list must not change without
        // notifying the adapter, or a click may open a different item.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setListener must be called before the first click, or this throws
                // NullPointerException.
                listener.onCardClick(items.get(position));
            }
        });
    }

    /**
     * Create a CardViewHolder from parent View context
     *
     * @param parent the parent view
     * @param viewType the view type
     * @return CardViewHolder
     */
    public CardViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflating with a null root means the layout_* attributes on the layout's root are not
        // applied.
        View mainView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_view_list, null);
        return new CardViewHolder(mainView);
    }

    /**
     * Interface for click listener, called when the user clicks a card
     */
    public interface CardClickListener {
        void onCardClick(ServiceItem item);
    }
}
