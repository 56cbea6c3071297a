/*
 * Caches the views of one ticket row, found by id once per holder, so TicketAdapter can set the
 * id, date, name, content, status icon and open or closed labels on each bind.
 */
package com.solrivex.acesse.tickets2;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrivex.acesse.R;

public class TicketViewHolder extends RecyclerView.ViewHolder {


    public TextView statusLabel, idView, dateView, nameView, contentView, closeLabel;
    public RelativeLayout container;
    public ImageView statusIcon;

    public TicketViewHolder(View view) {
        super(view);
        idView = view.findViewById(R.id.tv_id);
        dateView = view.findViewById(R.id.tv_date);
        nameView = view.findViewById(R.id.tv_name);
        contentView = view.findViewById(R.id.tv_content);
        container = view.findViewById(R.id.all_view);
        statusIcon = view.findViewById(R.id.imageView11);
        // statusLabel and closeLabel are the two labels whose look and visibility follow the
        // ticket's closed flag.
        statusLabel = view.findViewById(R.id.is_active_status);
        closeLabel = view.findViewById(R.id.close_id);
    }
}
