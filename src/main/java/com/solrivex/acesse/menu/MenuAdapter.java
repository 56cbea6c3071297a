/*
 * Fills a RecyclerView of menu entries, one MenuHolder per MenuItem2. Each row shows the item's
 * name and, in place of its numeric id, a single icon character chosen by that id. replaceItems
 * swaps in the whole list and redraws. Every view type gets the same menu_recycler layout, so a
 * null entry still gets a MenuHolder but is left unbound.
 */
package com.solrivex.acesse.menu;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrivex.acesse.ActivityGroupTabs.AnimatedActivity;
import com.solrivex.acesse.R;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    final int itemType = 1;
    final int loadingType = 0;

    private List<MenuItem2> items;
    private Context context;
    private AnimatedActivity activity;


    public MenuAdapter(Context context, AnimatedActivity activity) {
        this.context = context;
        this.activity = activity;
        items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) != null ? itemType : loadingType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Inflated with no parent, so the layout_ attributes on menu_recycler's root are not
        // applied and the row gets the RecyclerView's default layout params.
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_recycler, null);
        return new MenuHolder(view);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (items.get(position) == null) return; // a null entry has no id or name to show
        ((MenuHolder) holder).idText.setText(items.get(position).getId());
        ((MenuHolder) holder).nameText.setText(items.get(position).getName());

        // the id is replaced by the matching icon font character
        switch (items.get(position).getId()){
            // Ids outside "1" to "8" keep the raw id text set just above; a null id makes the
            // switch throw NullPointerException.
            case "1": ((MenuHolder) holder).idText.setText("g"); break;
            case "2": ((MenuHolder) holder).idText.setText("f"); break;
            case "3": ((MenuHolder) holder).idText.setText("M"); break;
            case "4": ((MenuHolder) holder).idText.setText("l"); break;
            case "5": ((MenuHolder) holder).idText.setText("S"); break;
            case "6": ((MenuHolder) holder).idText.setText("E"); break;
            case "7": ((MenuHolder) holder).idText.setText("T"); break;
            case "8": ((MenuHolder) holder).idText.setText("L"); break;
        }
    }

    public void replaceItems(List<MenuItem2> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

}
