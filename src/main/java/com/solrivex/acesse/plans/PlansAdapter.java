/*
 * Shows a list of PlanItem rows in a RecyclerView: setPlans copies the items in and triggers a
 * full rebind, and each position is its own view type. The first row is inflated from plans_info
 * and filled with plan name, details and labelled value fields whose layouts are shown or hidden
 * by two visibility strings; every later row uses subsr and shows a usage bar, periods and
 * payments. The filter hands back the same list unchanged, and postUpdate posts to a Handler at
 * most once per adapter.
 */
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
import android.widget.RelativeLayout;

import com.solrivex.acesse.R;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Class used by RecyclerView to store Plans
 *
 */
public class PlansAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Compared with the view type, which equals the position, so TYPE_PLAN matches only the first
     * row and TYPE_SUBSCRIPTION, used as a lower bound, matches every later one.
     */
    final int TYPE_PLAN = 0;
    final int TYPE_SUBSCRIPTION = 1;
    /**
     * Only checked for null, in postUpdate; the interface has no methods.
     */
    PlansListener listener;
    /**
     * Cleared by the first postUpdate that posts; nothing in this adapter sets it back to true.
     */
    boolean active = true;
    private List<PlanItem> plans;
    private SparseBooleanArray selectedPositions;
    /**
     * Used during bind to reach the window service and string resources.
     */
    private Context context;

    /**
     * Constructor of the Adapter
     *
     * @param listener a listener interface
     * @param context Activity context
     */
    public PlansAdapter(PlansListener listener,
                        Context context) {
        // The list starts empty, so getItemCount is 0 and nothing is bound until setPlans runs.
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
        // Every position gets its own view type, so RecyclerView does not reuse holders across
        // positions, and onCreateViewHolder picks the layout from the position alone.
        return position;
    }

    /**
     * View type 0 gets plans_info, 1 and above get subsr, and a negative type gets the loading
     * row; the first two both build a PlanViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        if (viewType == TYPE_PLAN)
            return new PlanViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.plans_info, parent, false));
        else if (viewType >= TYPE_SUBSCRIPTION)
            return new PlanViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.subsr, parent, false));
        else
            return new PlansProgressHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_loading_item, parent, false));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                final int position) {
        plans.size();
        // The holder's view type is the position it was created for, so this branch runs for the
        // first row only.
        if (holder.getItemViewType() == TYPE_PLAN) {
            ((PlanViewHolder) holder).serviceLevelView.setText
                    (plans.get(position).getPlanName());
            ((PlanViewHolder) holder).topUpCurrencyField.setText
                    (plans.get(position).getPlanDetails());
            ((PlanViewHolder) holder).yearPsvLayout.setHint
                    (plans.get(position).getYearPsvHint());
            ((PlanViewHolder) holder).yearPsvField.setText
                    (plans.get(position).getYearPsvValue());
            ((PlanViewHolder) holder).psvCmlLayout.setHint
                    (plans.get(position).getPsvCmlHint());
            ((PlanViewHolder) holder).psvCmlField.setText
                    (plans.get(position).getPsvCmlValue());
            ((PlanViewHolder) holder).balanceLayout.setHint
                    (plans.get(position).getBalanceHint());
            ((PlanViewHolder) holder).balanceField.setText
                    (plans.get(position).getBalanceValue());
            ((PlanViewHolder) holder).bonus1Layout.setHint
                    (plans.get(position).getBonusHint());
            ((PlanViewHolder) holder).bonus1Field.setText
                    (plans.get(position).getBonusValue());
            ((PlanViewHolder) holder).bonus2Layout.setHint
                    (plans.get(position).getBonus2Hint());
            ((PlanViewHolder) holder).bonus2Field.setText
                    (plans.get(position).getBonus2Value());
            ((PlanViewHolder) holder).bonus3Layout.setHint
                    (plans.get(position).getBonus3Hint());
            ((PlanViewHolder) holder).bonus3Field.setText
                    (plans.get(position).getBonus3Value());
            // Case-sensitive match: "gone" hides the optional fields and any other text shows
            // them; both cases set the TopUp title and differ only in the plan info string. This
            // branch has no try, so a null optionalVisibility or infoVisibility throws out of
            // bind.
            if(plans.get(position).optionalVisibility.equals("gone")){
                (((PlanViewHolder) holder).optionalLayout).setVisibility(View.GONE);
                (((PlanViewHolder) holder).topUpTitleView).setText(R.string.TopUp);
                (((PlanViewHolder) holder).planInfoView).setText(R.string.CmlPlanInfo);
            }else{
                (((PlanViewHolder) holder).optionalLayout).setVisibility(View.VISIBLE);
                (((PlanViewHolder) holder).topUpTitleView).setText(R.string.TopUp);
                (((PlanViewHolder) holder).planInfoView).setText(R.string.gamePlanInfo);
            }
            if(plans.get(position).infoVisibility.equals("gone")){
                (((PlanViewHolder) holder).infoLayout).setVisibility(View.GONE);
                // Besides hiding the layout, its params are replaced with wrap-content width and a
                // height of 1 pixel.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                lp.height = 1;
                (((PlanViewHolder) holder).infoLayout).setLayoutParams(lp);
            }else{
                (((PlanViewHolder) holder).infoLayout).setVisibility(View.VISIBLE);
            }
        }else {
            // Any exception in this block, such as a non-numeric or zero maxValue, a null field or
            // a missing view, is swallowed. Views set before the failure keep their new values,
            // and the rest keep the values from their last bind. validPeriod equal to the
            // unlimited string leaves the days-left text empty.
            if (holder instanceof PlanViewHolder) {
                // Example: maxValue "30" and usedValue "12" give a bar with max 30 and progress
                // 12, and daysLeft "5" shows "5", a space, then the days_left string.
                try {
                    ((PlanViewHolder) holder).descriptionView.setText
                            (plans.get(position).getTitle());
                    ((PlanViewHolder) holder).usageBar.setMax(Integer.valueOf(plans.get(position).getMaxValue()));
                    ((PlanViewHolder) holder).usageBar.setProgress(Integer.valueOf(plans.get(position).getUsedValue()));
                    ((PlanViewHolder) holder).validPeriodView.setText
                            (plans.get(position).getValidPeriod());

                    int segmentWidth;

                    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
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
    }

    /**
     * Setter for the plans list
     * @param list the new plans list
     */
    public void setPlans(List<PlanItem> list) {
        // The caller's items are copied into the adapter's own list, so later changes to the
        // passed list do not reach the adapter; a null list throws from addAll after the current
        // items are already cleared and before any notify.
        plans.clear();
        plans.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Posts an empty runnable once while the adapter is active
     */
    public void postUpdate() {
        // Posts only when active is true and both plans and listener are set; the flag is cleared
        // before posting, so a second call does nothing.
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
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                // The constraint is ignored: the result is the current plans list itself, not a
                // filtered copy, and Filter runs this step off the main thread.
                FilterResults results = new FilterResults();
                results.values = plans;
                return results;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                // Assigns back the same list object and rebinds every row; the displayed items do
                // not change.
                plans = (List<PlanItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Listener interface of the adapter
     */
    public interface PlansListener {
    }

    /**
     * Class for PlansProgressHolder
     * Represents the loading view
     */
    static class PlansProgressHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        /**
         * Wraps the layout_loading_item row; progressBar is looked up once here.
         */
        public PlansProgressHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar1);
        }
    }
}
