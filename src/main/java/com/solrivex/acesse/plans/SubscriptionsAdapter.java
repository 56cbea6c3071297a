package com.solrivex.acesse.plans;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;

import com.solrivex.acesse.R;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Class used by RecyclerView to store Plans
 *
 */
public class SubscriptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Compared with view types, which are positions, so TYPE_PLAN matches position 0 only.
     */
    final int TYPE_PLAN = 0;
    final int TYPE_SUBSCRIPTION = 1;
    SubscriptionsListener listener;
    /**
     * Cleared by the first postUpdate that passes its checks and never set back to true here.
     */
    boolean active = true;
    private List<PlanItem> plans;
    private SparseBooleanArray selectedPositions;
    private Context context;

    /**
     * Constructor of the Adapter
     *
     * @param listener a listener interface
     * @param context Activity context
     */
    public SubscriptionsAdapter(SubscriptionsListener listener,
                                Context context) {
        this.context = context;
        this.listener = listener;
        plans = new ArrayList<>();
        selectedPositions = new SparseBooleanArray();
    }

    /**
     * Get the size of the plans list
     *
     * @return the size of the list
     */
    @Override
    public int getItemCount() {
        return plans.size();
    }

    /**
     * Overriding the item type method
     *
     * @param position position of the item
     * @return the position itself, used as the view type
     */
    @Override
    public int getItemViewType(final int position) {
        // Every position is its own view type, so holders are reused only for the same position.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // Both branches inflate subsr, so every row gets the same layout.
        if (viewType == TYPE_PLAN)
            return new PlanViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.subsr, parent, false));
        else if (viewType >= TYPE_SUBSCRIPTION)
            return new PlanViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.subsr, parent, false));
        else
            return new SubscriptionsProgressHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_loading_item, parent, false));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                final int position) {
        // Any exception below, such as a non-numeric or zero maxValue, a null field or a missing
        // view, is swallowed. Views set before the failure keep their new values. validPeriod
        // equal to the unlimited string leaves the days-left text empty.
        if (holder instanceof PlanViewHolder) {
            try {
                ((PlanViewHolder) holder).descriptionView.setText
                        (plans.get(position).getTitle());
                ((PlanViewHolder) holder).usageBar.setMax(Integer.valueOf(plans.get(position).getMaxValue()));
                ((PlanViewHolder) holder).usageBar.setProgress(Integer.valueOf(plans.get(position).getUsedValue()));
                ((PlanViewHolder) holder).validPeriodView.setText
                        (plans.get(position).getValidPeriod());

                int segmentWidth;

                // The default display's full width in pixels is used, not the width of the
                // RecyclerView.
                WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // A maxValue of "0" throws ArithmeticException here, and the catch below swallows
                // it.
                segmentWidth = size.x /
                        (Integer.valueOf(plans.get(position).getMaxValue()));
                Integer.valueOf(plans.get(position).getUsedValue());

                ((PlanViewHolder) holder).progressItemView.setText(
                        (plans.get(position).getValidPeriod()).equals(context.getResources().getString(R.string.unlimited))
                                ? "" : plans.get(position).getDaysLeft() + " " +
                                context.getResources().getString(R.string.days_left)
                );
                ((PlanViewHolder) holder).startPeriodView.setText(plans.get(position).getStartPeriod());
                ((PlanViewHolder) holder).prevMonthView.setText(plans.get(position).getPrevMonthPayments());
                ((PlanViewHolder) holder).nextMonthView.setText(plans.get(position).getNextMonthPayments());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Setter for the plans list
     * @param list the new plans list
     */
    public void setPlans(List<PlanItem> list) {
        // Entries are copied into the adapter's current list, so later changes to the passed list
        // are not seen. A null list throws.
        plans.clear();
        plans.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Posts an empty runnable once while the adapter is active
     */
    public void postUpdate() {
        // Only the first call that finds listener and plans non-null posts. active then stays
        // false.
        if (active && plans != null && listener != null) {
            active = false;
            new Handler().post(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }

    /**
     * Filterable getter
     * @return a filter object to filter data
     */
    @Override
    public Filter getFilter() {
        // The constraint is ignored. The results hold the adapter's current list itself, not a
        // copy.
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                results.values = plans;
                return results;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                // Filter calls publishResults on the main thread. Later setPlans calls clear and
                // refill the list assigned here.
                plans = (List<PlanItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Listener interface of the adapter
     */
    public interface SubscriptionsListener {
    }

    /**
     * Class for SubscriptionsProgressHolder
     * Represents the loading view
     */
    static class SubscriptionsProgressHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        /**
         * progressBar1 must exist in layout_loading_item.
         */
        public SubscriptionsProgressHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar1);
        }
    }
}
