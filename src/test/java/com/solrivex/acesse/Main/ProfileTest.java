/*
 * Drives the profile tab of the signed-in app against a stub API server that startHost starts
 * fresh for each test and stopHost stops. Each test signs in through openProfile and waits for the
 * loader to go. It then reads the balance and member TextViews, or changes the server's figures,
 * failures or tokens and pulls the swipe-refresh layout with synthetic touches to see what the
 * screen shows next. Every wait goes through AppHost.idleUntil, which keeps running the app until
 * its condition holds, so queued work and replies land before each check.
 */
package com.solrivex.acesse.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.host.AppHost;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubapi.ApiServer;
import stubapi.ProfileArea;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The stub server for the current test: tests set its figures, failures and tokens, and count
     * the requests it received.
     */
    private ApiServer api;

    @Before
    public void startHost() throws Exception {
        api = AppHost.start();
        // a member's finger keeps the screen in touch mode, as on a phone: nothing takes focus
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @After
    public void stopHost() {
        api.stop();
    }

    @Test
    public void openingTheTabShowsTheMembersBalancesNumberAndLevel() throws Exception {
        Profile profile = openProfile("100200", "sunrise42");

        assertEquals("iRewards", text(profile, R.id.irewards_title));
        // Money is shown with a dollar sign, a thousands comma and two decimals, as in $1,250.50.
        assertEquals("$1,250.50", text(profile, R.id.irewards_value));
        assertEquals("Gift", text(profile, R.id.gift_title));
        assertEquals("$75.00", text(profile, R.id.gift_value));
        assertEquals("aCredits", text(profile, R.id.acredits_title));
        assertEquals("$310.00", text(profile, R.id.acredits_value));
        assertEquals("GS", text(profile, R.id.gs_title));
        assertEquals("$42.25", text(profile, R.id.gs_value));
        assertEquals("eSport", text(profile, R.id.esport_title));
        assertEquals("$18.00", text(profile, R.id.esport_value));
        assertEquals("$960.00", text(profile, R.id.abey_value));
        assertEquals("$420.75", text(profile, R.id.cash_available_value));
        assertEquals("$35.00", text(profile, R.id.cash_pending_value));
        assertEquals("#100200", text(profile, R.id.member_txt));
        assertEquals("Level 5: Manager", text(profile, R.id.rank_explain));
        assertEquals("Qualified level 4", text(profile, R.id.rank_fq));
        // Compared with the string resource rather than a literal, so the check holds in any
        // language the resources provide.
        assertEquals(profile.getString(R.string.active), text(profile, R.id.is_rank_active));
        assertFalse(profile.loadingDialog.isShowing());

        // The three pictures arrive after the texts, so each one is polled: every round lets 100
        // ms of app time pass, then tests whether the ImageView has a drawable yet.
        for (int picture : new int[] {R.id.reg_level, R.id.fq_level, R.id.member_avatar}) {
            ImageView image = profile.findViewById(picture);
            AppHost.idleUntil(() -> {
                AppHost.pass(100);
                return image.getDrawable() != null;
            });
        }
    }

    @Test
    public void aMemberWithoutActivePsvIsShownInactive() throws Exception {
        Profile profile = openProfile("100600", "harbor12");

        assertEquals("#100600", text(profile, R.id.member_txt));
        assertEquals(profile.getString(R.string.inactive), text(profile, R.id.is_rank_active));
    }

    @Test
    public void pullingToRefreshShowsChangedValues() throws Exception {
        Profile profile = openProfile("100200", "sunrise42");
        // The figures change only after the first load, so only a refresh can bring them: 2000
        // must show as $2,000.00 and 0 as $0.00.
        api.area(ProfileArea.class).setFigure("100200", "rewards", 2000);
        api.area(ProfileArea.class).setFigure("100200", "iCashPending", 0);

        pull(profile.findViewById(R.id.swipeRefreshNotif));
        AppHost.idleUntil(() -> "$2,000.00".equals(text(profile, R.id.irewards_value)));
        AppHost.idleUntil(() -> "$0.00".equals(text(profile, R.id.cash_pending_value)));
    }

    @Test
    public void viewAllShowsTheCashSectionAndScrollsDownAndHideScrollsBackAndHidesIt() throws Exception {
        Profile profile = openProfile("100200", "sunrise42");
        View cash = profile.findViewById(R.id.cash_layout);
        View viewAll = profile.findViewById(R.id.view_all);
        ScrollView scroller = profile.findViewById(R.id.profilescroller);
        assertEquals(View.GONE, cash.getVisibility());

        // 1200 ms of app time are let pass before checking, so the scroll has ended when scrollY
        // is read.
        viewAll.performClick();
        AppHost.pass(1200);
        assertEquals(View.VISIBLE, cash.getVisibility());
        assertEquals(View.GONE, viewAll.getVisibility());
        assertTrue(scroller.getScrollY() > 0);

        profile.findViewById(R.id.hide_all_layout).performClick();
        AppHost.pass(1200);
        assertEquals(0, scroller.getScrollY());
        assertEquals(View.GONE, cash.getVisibility());
        assertEquals(View.VISIBLE, viewAll.getVisibility());
    }

    @Test
    public void anExpiredTokenLogsInAgainAndTheBalancesArriveAfterTheRetry() throws Exception {
        Profile profile = openProfile("100200", "sunrise42");
        // The token is kept so the test can prove that the retry after the expiry ran with a new
        // log-in and not with the old token.
        String expired = AppState.authToken;
        api.expireTokens();
        api.area(ProfileArea.class).setFigure("100200", "gift", 80);

        pull(profile.findViewById(R.id.swipeRefreshNotif));
        AppHost.idleUntil(() -> "$80.00".equals(text(profile, R.id.gift_value)));
        assertNotEquals(expired, AppState.authToken);
    }

    @Test
    public void aFailedLoadEndsTheLoaderAndAFailedPullItsSpinner() throws Exception {
        // The failure is set before the screen opens, so the very first load fails and the loader
        // must still close.
        api.fail("GET balances/en", 500);
        Profile profile = openProfile("100200", "sunrise42"); // the loader ends on the failure
        assertFalse(profile.loadingDialog.isShowing());
        pull(profile.findViewById(R.id.swipeRefreshNotif));
        // A count of 2 shows the pull sent one more request; settle then lets the failed pull end
        // before the server is mended and the third pull succeeds.
        AppHost.idleUntil(() -> api.received("GET balances/en") == 2);
        settle(1000);
        api.mend("GET balances/en");
        pull(profile.findViewById(R.id.swipeRefreshNotif));
        AppHost.idleUntil(() -> "$1,250.50".equals(text(profile, R.id.irewards_value)));
    }

    @Test
    public void anUnauthorizedBalanceIsAskedOnceMoreAfterTheLogInThenTheLoaderEnds() throws Exception {
        api.fail("GET balances/en", 401);
        Profile profile = openProfile("100200", "sunrise42");
        // Six seconds of real time leave room for the log-in and the timed retries to finish
        // before the requests are counted.
        settle(6000);
        // Volley sends each 401 twice: the first load and its one retry
        assertEquals(4, api.received("GET balances/en"));
        assertFalse(profile.loadingDialog.isShowing());
    }

    @Test
    public void pullingAgainKeepsTheScreensRequestQueue() throws Exception {
        Profile profile = openProfile("100200", "sunrise42");
        // If each pull built a new request queue, the Volley thread count would grow; each of the
        // three pulls waits until GET sales has been received 1 + n times, e.g. 4 after the third.
        long threads = AppHost.volleyThreads();
        for (int i = 1; i <= 3; i++) {
            int n = i;
            pull(profile.findViewById(R.id.swipeRefreshNotif));
            AppHost.idleUntil(() -> api.received("GET sales") == 1 + n);
        }
        settle(500);
        assertEquals(threads, AppHost.volleyThreads());
    }

    /** Runs the app for this many milliseconds of real time, for replies and timed retries. */
    private static void settle(long millis) throws InterruptedException {
        // The end time is fixed once, so the condition turns true after millis of wall-clock time,
        // however long each idle round takes.
        long end = System.currentTimeMillis() + millis;
        AppHost.idleUntil(() -> System.currentTimeMillis() > end);
    }

    private static Profile openProfile(String memberId, String password) throws InterruptedException {
        Profile profile = (Profile) AppHost.shown(AppHost.signIn(memberId, password));
        // Waits until the loader layout is gone, so tests start from a loaded screen.
        AppHost.idleUntil(() -> profile.findViewById(R.id.rl_loader_notification).getVisibility() == View.GONE);
        return profile;
    }

    /** A finger pulling the list down from its top. */
    private static void pull(View layout) {
        // The finger starts at the middle of the width, 20 px from the top, then makes eight moves
        // from y 40 to 320 in steps of 40 and lifts at 320, a drag of 300 px; each event's time
        // grows with its y.
        float x = layout.getWidth() / 2f;
        long time = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int y = 40; y <= 320; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 400, MotionEvent.ACTION_UP, x, 320, 0));
    }

    private static String text(Activity screen, int id) {
        // The cast holds only for ids that name a TextView or a subclass of it.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
