/*
 * Caches the views of one notification row, looked up by id once when the holder is created, so
 * binding can set the icon, read marker, title and body without searching the layout again.
 */
package com.solrivex.acesse.notifications;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.solrivex.acesse.R;

public class NotificationViewHolder extends RecyclerView.ViewHolder {

    public MaterialEditText editText;
    public ImageView iconView;
    public TextView readStatusView;

    public NotificationViewHolder(View view) {
        super(view);
        editText = view.findViewById(R.id.et_notification);
        iconView = view.findViewById(R.id.img_notification);
        readStatusView = view.findViewById(R.id.check_read);
    }
}
