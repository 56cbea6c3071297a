/*
 * Caches the name text, clickable container and image view of one agenda row; AgendaAdapter sets
 * the name, loads the image URL into imageView and puts its click listener on container.
 */
package com.solrivex.acesse.services.agenda;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrivex.acesse.R;

public class AgendaViewHolder extends RecyclerView.ViewHolder{
    public TextView nameView;
    public RelativeLayout container;
    public ImageView imageView;

    public AgendaViewHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.tv_name_events);
        container = itemView.findViewById(R.id.relaytive_recyc);
        imageView = itemView.findViewById(R.id.imageView3);
    }
}
