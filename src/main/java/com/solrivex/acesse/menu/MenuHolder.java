/*
 * Holds the icon and name TextViews of one menu_recycler row; MenuAdapter writes the icon
 * character into idText.
 */
package com.solrivex.acesse.menu;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.solrivex.acesse.R;

public class MenuHolder extends RecyclerView.ViewHolder {

    public TextView idText, nameText;

    public MenuHolder(View view) {
        super(view);
        idText = view.findViewById(R.id.tv_id);
        nameText = view.findViewById(R.id.tv_name);
    }
}
