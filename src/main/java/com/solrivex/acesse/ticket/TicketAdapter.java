/*
 * Binds Ticket objects to RecyclerView rows, each built from one layout that holds two alternative
 * blocks. A ticket whose type is "0" shows the first block, with content, date and at most one
 * image. Any other type shows the second block, with title, rating state and up to three images.
 * setTickets replaces the adapter's own list and refreshes all rows, and onBindViewHolder reads
 * that list by position. Images go through Picasso, resized to 600 by maxHeight and
 * center-cropped, and clicks on the rating view go to the TicketClickListener.
 */
package com.solrivex.acesse.ticket;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrivex.acesse.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TicketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * The adapter's own list: setTickets copies entries into it, so later edits to the caller's
     * list do not show until setTickets is called again.
     */
    private List<Ticket> tickets;
    private TicketClickListener clickListener;
    private Context context;
    /**
     * Target height in pixels for every Picasso resize; a new value applies from the next bind.
     */
    public int maxHeight = 500;
    private SparseBooleanArray checkedItems;

    /**Interface for capturing card click events**/
    public interface TicketClickListener {
        /**
         * Called with the bound row's ticket when that row's rating view is clicked.
         */
        void onItemClick(Ticket ticket);
    }

    /**Constructor**/
    public TicketAdapter(Context context, TicketClickListener clickListener){
        this.context = context;
        this.tickets = new ArrayList<>();
        this.checkedItems = new SparseBooleanArray();
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for a null entry and 0 otherwise; onCreateViewHolder inflates the same layout
        // for both values.
        return tickets.get(position) == null ?
                1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The same layout is used for every viewType; onBindViewHolder picks between its two
            // blocks by toggling visibility.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.support_recycler_ticket, parent, false);
            return new TicketViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // onCreateViewHolder only creates TicketViewHolder, so this check always passes.
        if (holder instanceof TicketViewHolder) {
            // Card view
            if (tickets.get(position).getType().equals("0")) {

                ((TicketViewHolder) holder).allView.setVisibility(View.VISIBLE);
                ((TicketViewHolder) holder).allView2.setVisibility(View.GONE);
                ((TicketViewHolder) holder).nameView.setText("");
                ((TicketViewHolder) holder).contentView.setText(tickets.get(position).getContent());
                ((TicketViewHolder) holder).dateView.setText(tickets.get(position).getDate());

                //If attachment ;)
                if (tickets.get(position).getImageUrl().equals("") || tickets.get(position).getImageUrl().equals("null") || tickets.get(position).getImageUrl().equals("https:")){
                    ((TicketViewHolder) holder).attachmentLayout.setVisibility(View.GONE);
                } else {

                    ((TicketViewHolder) holder).attachmentLayout.setVisibility(View.VISIBLE);

                    // Exceptions thrown while building the request are swallowed and leave the
                    // image view unchanged; Picasso loads asynchronously, so download failures
                    // never reach this catch.
                    try {
                        Picasso.get()
                                .load(tickets.get(position).getImageUrl())
                                .resize(600, maxHeight)
                                .centerCrop()
                                .into(((TicketViewHolder) holder).image);
                    }catch (Exception e){
                        // image loading errors are ignored
                    }
                }
            } else {
                    // The literal string "null" means no rating: the clickable ratingView shows,
                    // and the label is hidden but still takes its space. Any other value hides
                    // ratingView and shows the label.
                    if (tickets.get(position).getRating().equals("null")) {
                        ((TicketViewHolder) holder).ratingView.setVisibility(View.VISIBLE);
                        ((TicketViewHolder) holder).setRateView.setVisibility(View.INVISIBLE);
                    } else {
                        ((TicketViewHolder) holder).ratingView.setVisibility(View.GONE);
                        ((TicketViewHolder) holder).setRateView.setVisibility(View.VISIBLE);
                        ((TicketViewHolder) holder).setRateView.setAllCaps(false);
                        // A value other than "1" to "4" matches no case, so the label keeps
                        // whatever text and background the recycled row last had.
                        switch (tickets.get(position).getRating()) {
                            // Padding is set after the background because a background drawable
                            // can replace the view's padding with its own.
                            case "1":
                                ((TicketViewHolder) holder).setRateView.setText(R.string.bad);
                                ((TicketViewHolder) holder).setRateView.setBackground(context.getResources().getDrawable(R.drawable.color_rate_bad));
                                ((TicketViewHolder) holder).setRateView.setPadding(10,0,10,0);
                                break;
                            case "2":
                                ((TicketViewHolder) holder).setRateView.setText(R.string.fair);
                                ((TicketViewHolder) holder).setRateView.setBackground(context.getResources().getDrawable(R.drawable.color_rate_fair));
                                ((TicketViewHolder) holder).setRateView.setPadding(10,0,10,0);
                                break;
                            case "3":
                                ((TicketViewHolder) holder).setRateView.setText(R.string.good);
                                ((TicketViewHolder) holder).setRateView.setBackground(context.getResources().getDrawable(R.drawable.color_rate_good));
                                ((TicketViewHolder) holder).setRateView.setPadding(10,0,10,0);
                                break;
                            case "4":

                                ((TicketViewHolder) holder).setRateView.setText(R.string.very_good);
                                ((TicketViewHolder) holder).setRateView.setBackground(context.getResources().getDrawable(R.drawable.color_rate_very_good));
                                ((TicketViewHolder) holder).setRateView.setPadding(10,0,10,0);
                                break;
                        }
                    }

                ((TicketViewHolder) holder).allView.setVisibility(View.GONE);
                ((TicketViewHolder) holder).allView2.setVisibility(View.VISIBLE);
                ((TicketViewHolder) holder).nameView2.setText(tickets.get(position).getTitle());
                ((TicketViewHolder) holder).contentView2.setText(tickets.get(position).getContent());
                ((TicketViewHolder) holder).dateView2.setText(tickets.get(position).getDate());

                ((TicketViewHolder) holder).ratingView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position captured at bind time is looked up in the list when the
                        // click happens; each bind attaches a fresh listener for the current row.
                        clickListener.onItemClick(tickets.get(position));
                    }
                });

                //If attachment ;)
                if (tickets.get(position).getImageUrl().equals("") || tickets.get(position).getImageUrl().equals("null") || tickets.get(position).getImageUrl().equals("https:")) {
                    ((TicketViewHolder) holder).attachmentLayout2.setVisibility(View.GONE);
                }else{

                    ((TicketViewHolder) holder).attachmentLayout2.setVisibility(View.VISIBLE);
                    // a recycled row may still show the extra images of another answer
                    ((TicketViewHolder) holder).image2.setVisibility(View.GONE);
                    ((TicketViewHolder) holder).image3.setVisibility(View.GONE);

                    // Reached only when the value is not "", "null" or "https:".
                    try {
                        // Base path of the first image, used as prefix for the other images
                        String firstImageUrl = tickets.get(position).getImageUrl();
                        // Stays empty if the URL has no '/', and then the extra names are loaded
                        // exactly as given.
                        String imageDirectory = "";
                        Pattern p = Pattern.compile(".*/");
                        Matcher m = p.matcher(firstImageUrl);

                        // A URL without line breaks yields one match; the loop keeps the last
                        // match found.
                        while (m.find()) {
                            imageDirectory = m.group();
                        }

                        Picasso.get()
                                .load(tickets.get(position).getImageUrl())
                                .resize(600, maxHeight)
                                .centerCrop()
                                .into(((TicketViewHolder) holder).image1);

                        if (!tickets.get(position).getImageUrls().equals("")){
                            String[] otherImageUrls;
                            // split drops trailing empty strings, so "b.jpg;;" gives just one
                            // name.
                            otherImageUrls = tickets.get(position).getImageUrls().split(";;");
                            for (int i = 0; i < otherImageUrls.length; i++) {
                                // Prints each resolved URL to standard output with no separator;
                                // this does not affect what is shown.
                                System.out.print(imageDirectory + otherImageUrls[i]);
                            }

                            Picasso.get()
                                    .load(imageDirectory + otherImageUrls[0])
                                    .resize(600, maxHeight)
                                    .centerCrop()
                                    .into(((TicketViewHolder) holder).image2);
                            ((TicketViewHolder) holder).image2.setVisibility(View.VISIBLE);

                            // Only the first two names have a view; a third name or later ones are
                            // never loaded.
                            if (otherImageUrls.length > 1) {
                                Picasso.get()
                                        .load(imageDirectory + otherImageUrls[1])
                                        .resize(600, maxHeight)
                                        .centerCrop()
                                        .into(((TicketViewHolder) holder).image3);
                                ((TicketViewHolder) holder).image3.setVisibility(View.VISIBLE);
                            }
                        }

                    }catch (Exception e){
                        // image loading errors are ignored
                    }
                }
            }
        }
    }

    /**Proceeds the data, and bring it to the adapter**/
    public void setTickets(List<Ticket> newTickets){
        // A null newTickets throws from addAll after the list has already been cleared, leaving
        // the adapter empty.
        tickets.clear();
        tickets.addAll(newTickets);
        // Every row is rebound, because no item-level change is worked out.
        notifyDataSetChanged();
    }
}
