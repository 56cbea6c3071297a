/*
 * Caches the name text, clickable container and image view of one card row; CardAdapter sets the
 * name, loads the card image URL into imageView and puts its click listener on container.
 */
package com.solrivex.acesse.services.cards;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrivex.acesse.R;

public class CardViewHolder extends RecyclerView.ViewHolder{
    public TextView nameView;
    public RelativeLayout container;
    public ImageView imageView;

    public CardViewHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.tv_linke_service);
        container = itemView.findViewById(R.id.relativ_recycler);
        imageView = itemView.findViewById(R.id.imageView2);
    }
}
