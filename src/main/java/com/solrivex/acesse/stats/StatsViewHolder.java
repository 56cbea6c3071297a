/*
 * Caches the title and value views of one stats row; StatsAdapter writes the value, or "..." when
 * it reads "null" in any case.
 */
package com.solrivex.acesse.stats;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.solrivex.acesse.R;

public class StatsViewHolder extends RecyclerView.ViewHolder {
    public TextView titleView, valueView;
    public StatsViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.stats_title);
        valueView = itemView.findViewById(R.id.stats_value);
    }
}
