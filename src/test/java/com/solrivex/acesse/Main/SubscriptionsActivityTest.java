/*
 * Robolectric tests of the subscriptions screen, opened from row 1 of the Menu tab (tab index 4)
 * after signing in. The screen's tab strip holds Mining, Promotions (the game plan) and
 * Subscriptions (the common list); Mining is left out for a level 12 member. Each tab is a
 * fragment with a RecyclerView, recycler_lats, filled from the stub server. The helpers wait for a
 * fragment's view, then for a row count, then for a bound row, and card checks the progress, days
 * left and dates a subscription card derives from its start and end. Further tests cover pull to
 * refresh, 401 retries, replies that arrive after the screen closed, and push broadcasts.
 */
package com.solrivex.acesse.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrivex.acesse.ActivityGroupTabs.Activity_tab;
import com.solrivex.acesse.R;
import com.solrivex.acesse.fragments.MiningFragment;
import com.solrivex.acesse.fragments.PromotionsFragment;
import com.solrivex.acesse.fragments.SubscriptionFragment;
import com.solrivex.acesse.host.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import stubapi.ApiServer;
import stubapi.SubscriptionsArea;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsActivityTest {

    /**
     * Server returned by AppHost.start; tests set failures and stub data on it and count the
     * requests it received.
     */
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
    public void miningTabIsLeftOutForLevel12() throws Exception {
        // Member 100600 is the level 12 account: only Promotions and Subscriptions appear, in that
        // order.
        SubscriptionsActivity screen = open("100600", "harbor12");
        TabLayout tabs = screen.findViewById(R.id.tabs);

        assertEquals(2, tabs.getTabCount());
        assertEquals("Promotions", tabs.getTabAt(0).getText().toString());
        assertEquals("Subscriptions", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void miningShowsTheInfoCardAndOneCardPerEnabledSubscription() throws Exception {
        SubscriptionsActivity screen = open("100200", "sunrise42");
        TabLayout tabs = screen.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Mining", tabs.getTabAt(0).getText().toString());

        // Three rows: the info card and one card for each of the two enabled mining subscriptions.
        RecyclerView list = rows(fragment(screen, MiningFragment.class), 3);
        assertEquals(3, list.getAdapter().getItemCount());
        View info = row(list, 0);
        assertEquals("Gold", text(info, R.id.service_level_value));
        assertEquals("USD", text(info, R.id.topupcurrency_value));
        assertEquals("360 PSV", hint(info, R.id.year_psv));
        assertEquals("1,250.00", text(info, R.id.year_psv_value));
        assertEquals("Qualified payments", hint(info, R.id.psv_cml));
        assertEquals("4", text(info, R.id.psv_cml_value));
        assertEquals("Balance", hint(info, R.id.balance_input));
        assertEquals("310.50 USD", text(info, R.id.balance_value));
        // The optional bonus block is hidden on the mining info card; the game card below shows
        // it.
        assertEquals(View.GONE, info.findViewById(R.id.optional).getVisibility());

        card(row(list, 1), "Mining Pro", "2026-01-15", "2031-01-15", "Jan 15, 2031", "Jan 15, 2026", "120.00 USD", "130.00 USD");
        View unlimited = row(list, 2);
        assertEquals("Mining Flex", text(unlimited, R.id.product_description));
        assertEquals("Unlimited", text(unlimited, R.id.valid_period_txt));
        // An unlimited subscription has no days-left text, yet its progress bar still has a
        // maximum of 30.
        assertEquals("", text(unlimited, R.id.progress_item));
        assertEquals(30, ((ProgressBar) unlimited.findViewById(R.id.progressBar3)).getMax());
    }

    @Test
    public void gameShowsItsSixInfoBlocksWithTheBonusRowsAndItsSubscriptions() throws Exception {
        SubscriptionsActivity screen = open("100200", "sunrise42");
        // The game plan lives in PromotionsFragment: its info card and one subscription make two
        // rows.
        RecyclerView list = rows(fragment(screen, PromotionsFragment.class), 2);

        assertEquals(2, list.getAdapter().getItemCount());
        View info = row(list, 0);
        assertEquals("eSport 360 PSV", hint(info, R.id.year_psv));
        assertEquals("820.00", text(info, R.id.year_psv_value));
        assertEquals("95.00 USD", text(info, R.id.balance_value));
        assertEquals(View.VISIBLE, info.findViewById(R.id.optional).getVisibility());
        assertEquals("From purchases", hint(info, R.id.bonus_abey));
        assertEquals("40.00 USD", text(info, R.id.bonus_abey_txt));
        assertEquals("Bonus from games", hint(info, R.id.bonus_abey2));
        assertEquals("12.50 USD", text(info, R.id.bonus_abey2_txt));
        assertEquals("Overpayment before July 2018", hint(info, R.id.bonus_abey3));
        assertEquals("0.00 USD", text(info, R.id.bonus_abey3_txt));
        assertEquals(screen.getString(R.string.gamePlanInfo), text(info, R.id.plan_info));
        card(row(list, 1), "Arena Pass", "2026-03-01", "2032-03-01", "Mar 01, 2032", "Mar 01, 2026", "25.00 USD", "25.00 USD");
    }

    @Test
    public void commonShowsOneCardPerEnabledSubscription() throws Exception {
        SubscriptionsActivity screen = open("100200", "sunrise42");
        // Index 2 is the Subscriptions tab; it is selected before its fragment is awaited.
        showTab(screen, 2);
        RecyclerView list = rows(fragment(screen, SubscriptionFragment.class), 1);

        assertEquals(1, list.getAdapter().getItemCount());
        card(row(list, 0), "Cloud Storage", "2026-02-10", "2031-02-10", "Feb 10, 2031", "Feb 10, 2026", "10.00 USD", "12.00 USD");
    }

    @Test
    public void pullToRefreshReloadsEachTabOnItsOwnQueue() throws Exception {
        SubscriptionsActivity screen = open("100200", "sunrise42");
        rows(fragment(screen, MiningFragment.class), 3);
        rows(fragment(screen, PromotionsFragment.class), 2);
        // Baseline taken after the first loads; two pulls on each tab must add no Volley threads,
        // so each reload reuses its tab's queue.
        long threads = AppHost.volleyThreads();
        for (int i = 0; i < 2; i++) {
            refreshes(fragment(screen, MiningFragment.class), 3);
            refreshes(fragment(screen, PromotionsFragment.class), 2);
        }
        assertEquals(threads, AppHost.volleyThreads());
        showTab(screen, 2);
        rows(fragment(screen, SubscriptionFragment.class), 1);
        // The common tab's first load may add a thread, so its baseline is taken again before its
        // two pulls.
        threads = AppHost.volleyThreads();
        refreshes(fragment(screen, SubscriptionFragment.class), 1);
        refreshes(fragment(screen, SubscriptionFragment.class), 1);
        assertEquals(threads, AppHost.volleyThreads());
    }

    @Test
    public void datesWithMicrosecondsShowTheirOwnDay() throws Exception {
        // Every date from the stub then carries a fraction of 999999 microseconds; each shown
        // start and end must keep the same calendar day as without it.
        api.area(SubscriptionsArea.class).setFraction("999999");
        SubscriptionsActivity screen = open("100200", "sunrise42");
        View mining = row(rows(fragment(screen, MiningFragment.class), 3), 1);
        View game = row(rows(fragment(screen, PromotionsFragment.class), 2), 1);
        showTab(screen, 2);
        View common = row(rows(fragment(screen, SubscriptionFragment.class), 1), 0);

        assertEquals("Jan 15, 2031 Jan 15, 2026", text(mining, R.id.valid_period_txt) + " " + text(mining, R.id.start_period));
        assertEquals("Mar 01, 2032 Mar 01, 2026", text(game, R.id.valid_period_txt) + " " + text(game, R.id.start_period));
        assertEquals("Feb 10, 2031 Feb 10, 2026", text(common, R.id.valid_period_txt) + " " + text(common, R.id.start_period));
    }

    @Test
    public void a401OnTheInfoOrTheCommonListIsAskedAgainOnlyOnce() throws Exception {
        // One regular expression covers the mining info, game info and common paths; each is
        // counted apart below.
        api.fail("GET en/subscriptions/(mining/info|game/info|common)", 401);
        SubscriptionsActivity screen = open("100200", "sunrise42");
        showTab(screen, 2);
        waitSeconds(3);
        // Volley itself sends each 401 twice: the request and one retry of it.
        assertEquals(4, api.received("GET en/subscriptions/mining/info"));
        assertEquals(4, api.received("GET en/subscriptions/game/info"));
        assertEquals(4, api.received("GET en/subscriptions/common"));
        // After the retries the common list never gets an adapter, so no rows are shown.
        assertNull(((RecyclerView) fragment(screen, SubscriptionFragment.class).getView().findViewById(R.id.recycler_lats)).getAdapter());
    }

    @Test
    public void a401OnTheMiningOrTheGameListIsAskedAgainOnlyOnce() throws Exception {
        api.fail("GET en/subscriptions/(mining|game)", 401);
        SubscriptionsActivity screen = open("100200", "sunrise42");
        waitSeconds(3);
        assertEquals(4, api.received("GET en/subscriptions/mining"));
        assertEquals(4, api.received("GET en/subscriptions/game"));
        // The game list gets no adapter after its retries.
        assertNull(((RecyclerView) fragment(screen, PromotionsFragment.class).getView().findViewById(R.id.recycler_lats)).getAdapter());
    }

    @Test
    public void subscriptionsThatArriveAfterTheScreenClosedAreLeft() throws Exception {
        // A further enabled common subscription is added for 100200, so the common tab has a reply
        // to deliver.
        api.area(SubscriptionsArea.class).add("100200", "common", new JSONObject().put("product", "Backup").put("enabled", true)
                .put("start", "2026-01-01").put("period", 30).put("prev_month_payments", 5).put("next_month_payments", 5));
        SubscriptionsActivity screen = open("100200", "sunrise42");
        // The screen's parent's parent is the tab host, whose Menu tab is tapped below.
        Activity_tab tabs = (Activity_tab) screen.getParent().getParent();
        TabLayout strip = screen.findViewById(R.id.tabs);
        ((ViewGroup) strip.getChildAt(0)).getChildAt(2).performClick();
        // The app does not run meanwhile: the reply waits on the main looper.
        long end = System.currentTimeMillis() + 10000;
        // Plain sleeps, not idling, so the main looper does not run and the reply stays queued;
        // the loop ends once the server has the request or after ten seconds.
        while (api.received("GET en/subscriptions/common") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(300);
        // The Menu tab, tapped again, closes the screen at once while the reply waits to be delivered.
        Activity menu = AppHost.tab(tabs, 4);
        AppHost.pass(300);
        // Even with the late reply delivered, the screen ends destroyed and the Menu screen is
        // shown.
        assertTrue(screen.isDestroyed());
        assertSame(menu, AppHost.shown(tabs));
    }

    @Test
    public void pushesAreHandledOnlyWhileTheScreenIsOpen() throws Exception {
        // Broadcasts as in a new process: none of the screens that earlier tests left open listen.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        SubscriptionsActivity screen = open("100200", "sunrise42");
        NotificationManager manager = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 7 is posted first; the push while the screen is open leaves none showing.
        manager.notify(7, new Notification.Builder(screen, "default").setContentTitle("Service").build());
        push(screen, "Service", "2");
        assertEquals(0, shadowOf(manager).size());

        // Back is sent to the parent activity, which closes the screen.
        screen.getParent().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.pass(300);
        assertTrue(screen.isDestroyed());
        // Once the screen is destroyed, the same push leaves notification 8 showing.
        manager.notify(8, new Notification.Builder(screen, "default").setContentTitle("Service").build());
        push(screen, "Service", "2");
        assertEquals(1, shadowOf(manager).size());
    }

    private static void push(Activity screen, String title, String message) {
        // A local broadcast with action pushNotification and title and message extras; 10 ms then
        // pass for receivers to run.
        Intent push = new Intent("pushNotification").putExtra("title", title).putExtra("message", message);
        LocalBroadcastManager.getInstance(screen).sendBroadcast(push);
        AppHost.pass(10);
    }

    /** Lets real time pass with the app running (network replies and their retries arrive). */
    private static void waitSeconds(int seconds) throws InterruptedException {
        // Multiplying by 1000L keeps the product in long arithmetic.
        long end = System.currentTimeMillis() + seconds * 1000L;
        AppHost.idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** Pulls the tab's list down and waits for the list the reload builds: the same rows, once. */
    private static void refreshes(Fragment tab, int count) throws InterruptedException {
        RecyclerView list = rows(tab, count);
        RecyclerView.Adapter<?> before = list.getAdapter();
        AppHost.pull(tab.getView().findViewById(R.id.swipeRefresh));
        // The adapter is compared by reference, so the wait ends only when the reload has set a
        // new adapter that has rows.
        AppHost.idleUntil(() -> list.getAdapter() != before && list.getAdapter().getItemCount() > 0);
        assertNotSame(before, list.getAdapter());
        assertEquals(count, list.getAdapter().getItemCount());
    }

    /** A subscription card: product, days passed over the period, days left, end and start, payments. */
    private static void card(View row, String product, String start, String end, String shownEnd, String shownStart,
                             String lastMonth, String nextMonth) {
        // Worked example: 2026-01-15 to 2031-01-15 is 1826 days with the leap day of 2028; days
        // passed since the start are clamped to 0 before the start and to the period after the
        // end, and days left is period minus passed.
        long period = ChronoUnit.DAYS.between(LocalDate.parse(start), LocalDate.parse(end));
        long passed = Math.min(Math.max(ChronoUnit.DAYS.between(LocalDate.parse(start), LocalDate.now()), 0), period);
        ProgressBar progress = row.findViewById(R.id.progressBar3);
        assertEquals(product, text(row, R.id.product_description));
        assertEquals(period, progress.getMax());
        assertEquals(passed, progress.getProgress());
        assertEquals((period - passed) + " days left", text(row, R.id.progress_item));
        assertEquals(shownEnd, text(row, R.id.valid_period_txt));
        assertEquals(shownStart, text(row, R.id.start_period));
        assertEquals(lastMonth, text(row, R.id.prev_month_payments));
        assertEquals(nextMonth, text(row, R.id.next_month_payments));
    }

    private static SubscriptionsActivity open(String memberId, String password) throws InterruptedException {
        Activity_tab tabs = AppHost.signIn(memberId, password);
        Activity menu = AppHost.tab(tabs, 4);
        // Row 1 of the Menu list opens the subscriptions screen inside the tab host.
        AppHost.tapRow((RecyclerView) menu.findViewById(R.id.recycler_menu), 1);
        AppHost.pass(200);
        AppHost.idleUntil(() -> AppHost.shown(tabs) instanceof SubscriptionsActivity);
        return (SubscriptionsActivity) AppHost.shown(tabs);
    }

    /** Taps the tab's title in the tab strip and lets the pager settle on it. */
    private static void showTab(SubscriptionsActivity screen, int index) {
        TabLayout tabs = screen.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(index).performClick();
        AppHost.pass(1000);
    }

    private static <T extends Fragment> T fragment(SubscriptionsActivity screen, Class<T> type) throws InterruptedException {
        // Waits until the fragment exists and has a view, then looks it up once more to return it.
        AppHost.idleUntil(() -> find(screen, type) != null && find(screen, type).getView() != null);
        return find(screen, type);
    }

    private static <T extends Fragment> T find(SubscriptionsActivity screen, Class<T> type) {
        // Returns the first fragment of the type, or null when none is attached yet.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** The tab's list once it shows {@code count} rows. */
    private static RecyclerView rows(Fragment tab, int count) throws InterruptedException {
        RecyclerView list = tab.getView().findViewById(R.id.recycler_lats);
        // Waits for at least count rows; callers that need an exact count assert it themselves.
        AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= count);
        return list;
    }

    /** The list's row at {@code position}, scrolled into view. */
    private static View row(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        // Each check first passes 20 ms so the scroll can lay out, until a holder is bound at that
        // position.
        AppHost.idleUntil(() -> {
            AppHost.pass(20);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String hint(View row, int id) {
        // String.valueOf turns a missing hint into "null" instead of throwing.
        return String.valueOf(((TextInputLayout) row.findViewById(id)).getHint());
    }
}
