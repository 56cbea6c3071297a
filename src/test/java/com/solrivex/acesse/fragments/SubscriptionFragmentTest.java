package com.solrivex.acesse.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrivex.acesse.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionFragmentTest {

    @Test
    public void subscriptionRowShowsEachValueInItsPlace() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SubscriptionFragment fragment = new SubscriptionFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        fragment.parseSubscriptions(new JSONArray("[{\"subscriptions\": [{\"is_enabled\": true,"
                + " \"current_product\": {\"title_translation\": \"Gold\"}, \"days_passed\": \"10\","
                + " \"days_left\": \"20\", \"valid_period\": \"30\","
                + " \"date_end\": {\"date\": \"2025-02-01 00:00:00.000000\"},"
                + " \"date_start\": {\"date\": \"2025-01-02 00:00:00.000000\"},"
                + " \"format\": {\"prev_month_payments\": \"$10\", \"next_month_payments\": \"$12\"}}]}]"), null);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = fragment.getView().findViewById(R.id.recycler_lats);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Gold", text(row, R.id.product_description));
        ProgressBar usage = row.findViewById(R.id.progressBar3);
        assertEquals(30, usage.getMax());
        assertEquals(10, usage.getProgress());
        assertEquals("Feb 01, 2025", text(row, R.id.valid_period_txt));
        assertEquals("20 " + host.getString(R.string.days_left), text(row, R.id.progress_item));
        assertEquals("Jan 02, 2025", text(row, R.id.start_period));
        assertEquals("$10", text(row, R.id.prev_month_payments));
        assertEquals("$12", text(row, R.id.next_month_payments));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
