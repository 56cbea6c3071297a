/*
 * Caches the date and description TextViews of one new_event_recycler row so EventAdapter can set
 * their text on each bind.
 */
package com.solrivex.acesse.event;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.solrivex.acesse.R;

public class EventHolder extends RecyclerView.ViewHolder {

    public TextView dateText, descriptionText;

    public EventHolder(View view) {
        super(view);
        dateText = view.findViewById(R.id.event_date);
        descriptionText = view.findViewById(R.id.event_description);

    }

}
