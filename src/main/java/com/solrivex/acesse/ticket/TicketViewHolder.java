package com.solrivex.acesse.ticket;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrivex.acesse.R;

/**
 * Holds the views of both ticket layouts in support_recycler_ticket. Fields without a suffix
 * belong to allView (type "0"); those ending in 2, the rating views and image1 to image3 belong to
 * allView2. Lookups run once per inflated row, and an id missing from the layout leaves its field
 * null.
 */
public class TicketViewHolder  extends RecyclerView.ViewHolder{

    TextView nameView;
    TextView dateView;
    TextView contentView;
    RelativeLayout attachmentLayout;
    RelativeLayout allView, allView2;
    ImageView image;

    TextView nameView2;
    TextView dateView2;
    TextView contentView2;
    TextView ratingView, setRateView;
    RelativeLayout ratingLayout;
    RelativeLayout attachmentLayout2;
    ImageView image1;
    ImageView image2;
    ImageView image3;

    public TicketViewHolder(View cardView) {
        super(cardView);
        //Card view init
        nameView = (TextView) cardView.findViewById(R.id.tv_name);
        dateView = (TextView) cardView.findViewById(R.id.tv_date);
        contentView = (TextView) cardView.findViewById(R.id.tv_content);
        attachmentLayout = (RelativeLayout) cardView.findViewById(R.id.view_attachment);
        allView = (RelativeLayout) cardView.findViewById(R.id.all_view);
        image = (ImageView) cardView.findViewById(R.id.imageView12);

        nameView2 = (TextView) cardView.findViewById(R.id.tv_name2);
        dateView2 = (TextView) cardView.findViewById(R.id.tv_date2);
        contentView2 = (TextView) cardView.findViewById(R.id.tv_content2);
        ratingView = (TextView) cardView.findViewById(R.id.tv_rating);
        setRateView = (TextView) cardView.findViewById(R.id.tv_set_rate);
        attachmentLayout2 = (RelativeLayout) cardView.findViewById(R.id.view_attachment2);
        allView2 = (RelativeLayout) cardView.findViewById(R.id.all_view2);
        ratingLayout = (RelativeLayout) cardView.findViewById(R.id.rl_rating);
        image1 = (ImageView) cardView.findViewById(R.id.imageView122);
        image2 = (ImageView) cardView.findViewById(R.id.imageView123);
        image3 = (ImageView) cardView.findViewById(R.id.imageView124);
    }
}
