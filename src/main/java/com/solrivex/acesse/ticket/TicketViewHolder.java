/*
 * Caches the child views of one ticket row so TicketAdapter can fill them without repeated
 * lookups. The fields form two sets that match the layout's two blocks. The first set (allView,
 * nameView, dateView, contentView, attachmentLayout, image) is used for type "0" tickets. The
 * second set (allView2, the views ending in 2, the two rating views and image1 to image3) is used
 * for every other type.
 */
package com.solrivex.acesse.ticket;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrivex.acesse.R;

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

    /**
     * findViewById returns null for any id missing from the given view, so each field depends on
     * the inflated layout containing its id.
     */
    public TicketViewHolder(View cardView) {
        super(cardView);
        //Card view init
        nameView = cardView.findViewById(R.id.tv_name);
        dateView = cardView.findViewById(R.id.tv_date);
        contentView = cardView.findViewById(R.id.tv_content);
        attachmentLayout = cardView.findViewById(R.id.view_attachment);
        allView = cardView.findViewById(R.id.all_view);
        image = cardView.findViewById(R.id.imageView12);

        nameView2 = cardView.findViewById(R.id.tv_name2);
        dateView2 = cardView.findViewById(R.id.tv_date2);
        contentView2 = cardView.findViewById(R.id.tv_content2);
        ratingView = cardView.findViewById(R.id.tv_rating);
        setRateView = cardView.findViewById(R.id.tv_set_rate);
        attachmentLayout2 = cardView.findViewById(R.id.view_attachment2);
        allView2 = cardView.findViewById(R.id.all_view2);
        ratingLayout = cardView.findViewById(R.id.rl_rating);
        // Slots of the second block: image1 takes the ticket's imageUrl, and image2 and image3
        // take the first two names from imageUrls.
        image1 = cardView.findViewById(R.id.imageView122);
        image2 = cardView.findViewById(R.id.imageView123);
        image3 = cardView.findViewById(R.id.imageView124);
    }
}
