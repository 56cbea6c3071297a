/*
 * Caches the views of one announcsment_recycler row, looked up once by id when the holder is
 * built, so AnnouncementAdapter.onBindViewHolder can fill them on every bind without repeating the
 * lookups.
 */
package com.solrivex.acesse.announcement;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.blogc.android.views.ExpandableTextView;

import com.solrivex.acesse.R;

public class AnnouncementHolder extends RecyclerView.ViewHolder {
    TextView titleText, dateText, moreText;
    ImageView imageView;
    RelativeLayout itemLayout;
    /**
     * AnnouncementAdapter animates this view's expand and collapse and switches expandIcon along
     * with it.
     */
    ExpandableTextView descriptionText;
    WebView webView;
    ImageView expandIcon;

    public AnnouncementHolder(View view) {
        super(view);
        moreText = view.findViewById(R.id.tv_more);
        titleText = view.findViewById(R.id.tv_title);
        dateText = view.findViewById(R.id.tv_date);
        descriptionText = view.findViewById(R.id.tv_descript);
        imageView = view.findViewById(R.id.imageView7);
        itemLayout = view.findViewById(R.id.rl_item);
        // webView shows the item's url, and expandIcon is visible only while the description can
        // still expand.
        webView = view.findViewById(R.id.webview);
        expandIcon = view.findViewById(R.id.imageView14);
    }
}
