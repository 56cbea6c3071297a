/*
 * Holds the child views of one plan row, looked up once when the holder is built so that binding
 * only sets text, hints and visibility on them. PlansAdapter builds it over either the plans_info
 * or the subsr layout and fills a different subset of fields for each, so a field whose id is
 * absent from the inflated layout stays null.
 */
package com.solrivex.acesse.plans;

import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrivex.acesse.R;

public class PlanViewHolder extends RecyclerView.ViewHolder {
    /**
     * Text shown as labels: service level, top-up title and plan info for the first row;
     * description, valid period, days left, start period and monthly payments for the other rows.
     */
    public TextView descriptionView,
            validPeriodView,
            topUpTitleView,
            planInfoView,
            serviceLevelView,
            progressItemView,
            startPeriodView,
            prevMonthView,
            nextMonthView;
    public EditText bonus1Field,
            bonus2Field,
            bonus3Field,
            yearPsvField,
            psvCmlField,
            balanceField,
            topUpCurrencyField;
    /**
     * Wrappers whose hint carries the label of each value, paired by name with the EditText fields
     * above.
     */
    public TextInputLayout bonus1Layout,
            bonus2Layout,
            bonus3Layout,
            yearPsvLayout,
            psvCmlLayout,
            balanceLayout;
    public ProgressBar usageBar;
    /**
     * Hidden for the first row when infoVisibility is "gone"; optionalLayout likewise follows
     * optionalVisibility.
     */
    public RelativeLayout infoLayout;
    public LinearLayout optionalLayout, progressLayout;

    /**
     * Each field comes from findViewById on itemView, so it refers to a view inside this row only.
     */
    public PlanViewHolder(View itemView) {
        super(itemView);
        descriptionView = itemView.findViewById(R.id.product_description);
        usageBar = itemView.findViewById(R.id.progressBar3);
        validPeriodView = itemView.findViewById(R.id.valid_period_txt);
        serviceLevelView = itemView.findViewById(R.id.service_level_value);
        topUpCurrencyField = itemView.findViewById(R.id.topupcurrency_value);
        yearPsvLayout = itemView.findViewById(R.id.year_psv);
        psvCmlLayout = itemView.findViewById(R.id.psv_cml);
        balanceLayout = itemView.findViewById(R.id.balance_input);
        optionalLayout = itemView.findViewById(R.id.optional);
        yearPsvField = itemView.findViewById(R.id.year_psv_value);
        psvCmlField = itemView.findViewById(R.id.psv_cml_value);
        balanceField = itemView.findViewById(R.id.balance_value);
        infoLayout = itemView.findViewById(R.id.info_layout);
        bonus1Layout = itemView.findViewById(R.id.bonus_abey);
        bonus2Layout = itemView.findViewById(R.id.bonus_abey2);
        bonus3Layout = itemView.findViewById(R.id.bonus_abey3);
        bonus1Field = itemView.findViewById(R.id.bonus_abey_txt);
        bonus2Field = itemView.findViewById(R.id.bonus_abey2_txt);
        bonus3Field = itemView.findViewById(R.id.bonus_abey3_txt);
        prevMonthView = itemView.findViewById(R.id.prev_month_payments);
        nextMonthView = itemView.findViewById(R.id.next_month_payments);
        topUpTitleView = itemView.findViewById(R.id.topup_title);
        planInfoView = itemView.findViewById(R.id.plan_info);
        startPeriodView = itemView.findViewById(R.id.start_period);
        progressItemView = itemView.findViewById(R.id.progress_item);
        progressLayout = itemView.findViewById(R.id.progress_layout);
    }
}
