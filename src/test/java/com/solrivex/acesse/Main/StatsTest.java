/*
 * Robolectric tests of the Balance tab's daily statistics: member 100200 signs in, tab index 2 is
 * opened, and the tests wait until the loader hides. The screen shows one day at a time, and the
 * left and right arrows step a day within a loaded window; stepping past the window's edge asks
 * the server for the week around the new day. The date picker jumps straight to a day. Each check
 * compares the header (day and month name) with TODAY minus a number of days and reads the first
 * row's personal volume. Failure, 401 and re-login cases count requests on the stub server.
 */
package com.solrivex.acesse.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solrivex.acesse.ActivityGroupTabs.Activity_tab;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDatePickerDialog;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stubapi.ApiServer;

/** The Balance tab's daily statistics, against stubs/api's stats.json (member 100200). */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    /** "Today" as the screen and the server count it: UTC-6. */
    private static final LocalDate TODAY = LocalDate.now(ZoneId.of("Etc/GMT+6"));
    /**
     * Request key under which the stub counts and fails the daily statistics call.
     */
    private static final String DAILY = "GET en/statistics/daily";

    private ApiServer api;

    @Before
    public void startHost() throws Exception {
        api = AppHost.start();
    }

    @After
    public void stopHost() {
        api.stop();
    }

    @Test
    public void openingShowsTheFiguresOfTheSlotReadFirstWithTheRightArrow() throws Exception {
        Activity stats = openStats();

        // The first load reads d6: yesterday, which is not today, so the right arrow is offered.
        assertDay(stats, 1, "31.50");
        // Only attached rows are read, so the three figures of the shown day are all on screen.
        assertEquals(Arrays.asList("Personal volume=31.50", "Team volume=305.75", "New partners=3"), rows(stats));
        assertTrue(stats.findViewById(R.id.right_btn).isShown());
    }

    @Test
    public void leftArrowStepsBackLoadingAroundTheFirstDayAndRightArrowStopsAtToday() throws Exception {
        Activity stats = openStats();
        View left = stats.findViewById(R.id.left_btn);
        View right = stats.findViewById(R.id.right_btn);

        // Starting from yesterday, each tap goes one day back: taps 1 to 4 reach 2 to 5 days ago
        // without a request.
        tap(left);
        assertDay(stats, 2, "8.25");
        tap(left);
        tap(left);
        tap(left);
        assertDay(stats, 5, "12.00");
        tap(left); // the window's first day: the week around it is loaded
        // The left arrow is unclickable while the window loads; waiting for it to become clickable
        // again waits for the load.
        AppHost.idleUntil(left::isClickable);
        assertDay(stats, 6, "26.40");
        tap(left);
        assertDay(stats, 7, "19.80");

        tap(right);
        tap(right);
        tap(right);
        assertDay(stats, 4, "47.10");
        tap(right); // the window's last day, not today: the week around it is loaded
        AppHost.idleUntil(right::isClickable);
        // The day three back shows "..." as its personal volume after the window loads.
        assertDay(stats, 3, "...");
        tap(right);
        tap(right);
        assertDay(stats, 1, "31.50");
        assertTrue(right.isShown());
        tap(right);
        assertDay(stats, 0, "14.00");
        // On today the right arrow is removed from the layout (GONE), not just hidden.
        assertEquals(View.GONE, right.getVisibility());
    }

    @Test
    public void calendarPicksADateUpToTodayAndShowsItsFigures() throws Exception {
        Activity stats = openStats();

        DatePickerDialog picker = openPicker(stats);
        // The picker's maximum date is within a minute of now, so no future day can be chosen.
        assertTrue(Math.abs(picker.getDatePicker().getMaxDate() - System.currentTimeMillis()) < 60000);
        pick(picker, TODAY.minusDays(10));
        // pick passes only 100 ms, so the header change is awaited before the figures are read.
        AppHost.idleUntil(() -> header(stats).equals(header(TODAY.minusDays(10))));
        assertDay(stats, 10, "22.20");
        assertTrue(stats.findViewById(R.id.right_btn).isShown());

        pick(openPicker(stats), TODAY);
        AppHost.idleUntil(() -> header(stats).equals(header(TODAY)));
        assertDay(stats, 0, "14.00");
        assertEquals(View.GONE, stats.findViewById(R.id.right_btn).getVisibility());
    }

    @Test
    public void expiredTokenLogsInAgainAndTheFiguresArriveAfterTheRetry() throws Exception {
        Activity_tab tabs = AppHost.signIn("100200", "sunrise42");
        // The old token is kept so the test can tell when logging in again has replaced it.
        String expired = AppState.authToken;
        api.expireTokens();

        Activity stats = AppHost.tab(tabs, 2);
        AppHost.idleUntil(() -> !expired.equals(AppState.authToken)); // logged in again
        AppHost.idleUntil(() -> stats.findViewById(R.id.rl_loader_notification).getVisibility() == View.GONE);
        AppHost.pass(100);

        assertDay(stats, 1, "31.50");
    }

    @Test
    public void aFailedLoadEndsTheLoaderTheProgressDialogAndTheDisabledArrow() throws Exception {
        // Every daily load answers 500: the opening load and the picked date make two requests,
        // and the progress dialog must close after the second.
        api.fail(DAILY, 500);
        Stats stats = (Stats) AppHost.tab(AppHost.signIn("100200", "sunrise42"), 2);
        AppHost.idleUntil(() -> stats.findViewById(R.id.rl_loader_notification).getVisibility() == View.GONE);
        pick(openPicker(stats), TODAY.minusDays(10));
        AppHost.idleUntil(() -> api.received(DAILY) == 2 && !stats.progressDialog.isShowing());

        api.mend(DAILY);
        // Mended for one successful pick, then failing again, so only the window load from the
        // arrows fails.
        pick(openPicker(stats), TODAY.minusDays(10));
        AppHost.idleUntil(() -> header(stats).equals(header(TODAY.minusDays(10))));
        api.fail(DAILY, 500);
        View left = stats.findViewById(R.id.left_btn);
        tap(left);
        tap(left);
        tap(left); // the window's first day: the week around it is asked for
        // The fourth request is the window load from the third tap; after it fails the arrow
        // becomes clickable again and the progress dialog is closed.
        AppHost.idleUntil(() -> api.received(DAILY) == 4 && left.isClickable());
        assertFalse(stats.progressDialog.isShowing());
    }

    @Test
    public void anUnauthorizedLoadIsAskedOnceMoreAfterTheLogInThenTheLoaderEnds() throws Exception {
        api.fail(DAILY, 401);
        Activity stats = AppHost.tab(AppHost.signIn("100200", "sunrise42"), 2);
        AppHost.idleUntil(() -> stats.findViewById(R.id.rl_loader_notification).getVisibility() == View.GONE);
        // Six seconds of real time let the retry after re-login arrive.
        long end = System.currentTimeMillis() + 6000;
        AppHost.idleUntil(() -> System.currentTimeMillis() > end);
        // Volley sends each 401 twice: the first load and its one retry
        assertEquals(4, api.received(DAILY));
    }

    @Test
    public void anArrowLoadAnswered401IsAskedAgainAfterTheLogInForTheSameDay() throws Exception {
        Activity stats = openStats();
        View left = stats.findViewById(R.id.left_btn);
        tap(left);
        tap(left);
        tap(left);
        tap(left);
        // Set just before the edge tap, so only the window load answers 401; the count of 3 is the
        // opening load plus that load sent twice.
        api.fail(DAILY, 401);
        tap(left); // the window's first day: the week around it is asked for
        AppHost.idleUntil(() -> api.received(DAILY) == 3);
        api.mend(DAILY);
        AppHost.idleUntil(left::isClickable); // logged in again, asked again 5 s later
        assertDay(stats, 6, "26.40");
    }

    @Test
    public void pickingDatesKeepsTheScreensRequestQueue() throws Exception {
        Activity stats = openStats();
        long threads = AppHost.volleyThreads();
        // Three picked dates in a row must leave the Volley thread count unchanged, so each pick
        // reuses the screen's queue.
        for (int daysAgo : new int[] {10, 3, 8}) {
            pick(openPicker(stats), TODAY.minusDays(daysAgo));
            AppHost.idleUntil(() -> header(stats).equals(header(TODAY.minusDays(daysAgo))));
        }
        assertEquals(threads, AppHost.volleyThreads());
    }

    private static Activity openStats() throws Exception {
        Activity_tab tabs = AppHost.signIn("100200", "sunrise42");
        Activity stats = AppHost.tab(tabs, 2);
        AppHost.idleUntil(() -> stats.findViewById(R.id.rl_loader_notification).getVisibility() == View.GONE);
        AppHost.pass(100);
        return stats;
    }

    private static DatePickerDialog openPicker(Activity stats) {
        tap(stats.findViewById(R.id.datapicker_img));
        DatePickerDialog picker = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        return picker;
    }

    private static void pick(DatePickerDialog picker, LocalDate date) {
        // DatePicker months start at 0, hence getMonthValue minus 1.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.pass(100);
    }

    /** A finger's tap on a view that is shown. */
    private static void tap(View view) {
        assertTrue(view.isShown());
        // Real down and up events at the view's centre, 50 ms apart, reach touch listeners that
        // performClick would bypass; 200 ms then pass for the app to react.
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.pass(200);
    }

    /** The header shows the day {@code daysAgo} before today and the first row its personal volume. */
    private static void assertDay(Activity stats, int daysAgo, String personalVolume) {
        assertEquals(header(TODAY.minusDays(daysAgo)), header(stats));
        assertEquals("Personal volume=" + personalVolume, rows(stats).get(0));
    }

    private static String header(LocalDate day) {
        // Day of month without padding, then the full month name in the default locale, such as "5
        // March".
        return day.getDayOfMonth() + " " + day.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault());
    }

    private static String header(Activity stats) {
        // Joined with a space in the same form as header(LocalDate), so the two can be compared.
        return ((TextView) stats.findViewById(R.id.chosen_date)).getText() + " "
                + ((TextView) stats.findViewById(R.id.month_name)).getText();
    }

    private static List<String> rows(Activity stats) {
        RecyclerView list = stats.findViewById(R.id.recycler_notification);
        List<String> out = new ArrayList<>();
        // Walks only the attached child views, so a row scrolled out of view is not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.add(((TextView) row.findViewById(R.id.stats_title)).getText() + "="
                    + ((TextView) row.findViewById(R.id.stats_value)).getText());
        }
        return out;
    }
}
