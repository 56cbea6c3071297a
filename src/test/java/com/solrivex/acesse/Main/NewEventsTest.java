/*
 * Robolectric tests for the events list and event detail screens, run against a stub API server
 * that each test starts, signing in member 100200, and stops afterwards. Each test reaches the
 * screens through the menu, then taps rows, pulls to refresh or makes stubbed endpoints fail. It
 * then waits with AppHost.idleUntil until the views or the server's request counters reach the
 * expected state. Volley thread counts taken before and after check that reloading or leaving
 * screens leaves no request threads behind. Real-time waits give delayed retries after a login
 * time to run before counters are checked.
 */
package com.solrivex.acesse.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solrivex.acesse.ActivityGroupTabs.Activity_tab;
import com.solrivex.acesse.ActivityGroupTabs.AnimatedActivity;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubapi.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class NewEventsTest {

    /**
     * Stub server from startHost; fail, received and expireTokens shape and count the app's
     * requests by method and path.
     */
    private ApiServer api;
    /**
     * Tab host returned by the sign-in; the helpers read the currently shown screen from it.
     */
    private Activity_tab tabs;

    @Before
    public void startHost() throws Exception {
        api = AppHost.start();
        // Every test starts signed in with a fresh token, so tests that expire tokens must do it
        // after this.
        tabs = AppHost.signIn("100200", "sunrise42");
    }

    @After
    public void stopHost() {
        // Each test starts its own server in startHost, so each one is stopped here.
        api.stop();
    }

    @Test
    public void eventsListsTheUpcomingEventsWithDatesAndTitlesAndPullReloads() throws Exception {
        RecyclerView list = events();
        // events() has already waited for row 0 to lay out, so this count is the loaded list, not
        // an empty adapter.
        assertEquals(2, list.getAdapter().getItemCount());
        assertRow(list, 0, "Mar 14, 2031 10:00", "Spring Convention");
        assertRow(list, 1, "Jul 04, 2031 19:30", "Summer Gala");

        // Baseline taken before the pulls; the final check allows the count to stay the same or
        // drop, so three reloads must not each add request threads.
        long threads = AppHost.volleyThreads();
        for (int pull = 0; pull < 3; pull++) {
            // Each reload installs a new adapter, so a different, non-empty adapter marks the end
            // of this pull.
            RecyclerView.Adapter<?> before = list.getAdapter();
            AppHost.pull(AppHost.shown(tabs).findViewById(R.id.swipeRefreshEvent));
            AppHost.idleUntil(() -> list.getAdapter() != before && list.getAdapter().getItemCount() > 0);
            assertEquals(2, list.getAdapter().getItemCount());
            assertRow(list, 0, "Mar 14, 2031 10:00", "Spring Convention");
        }
        assertTrue(AppHost.volleyThreads() <= threads);
    }

    @Test
    public void aFailedLoadEndsTheLoaderAndSpinnerSoAPullAsksAgain() throws Exception {
        api.fail("GET en/events/", 422); // an error the screen shows nothing for
        NewEvents screen = openEvents();
        // The loader must end on its own after the failure; only then do the pulls below test the
        // spinner.
        AppHost.idleUntil(() -> screen.findViewById(R.id.rl_loader_event).getVisibility() == View.GONE);
        for (int pull = 0; pull < 2; pull++) {
            // Counted before the pull so the wait needs a new request; a spinner left running
            // would keep the wait from ending.
            int asked = api.received("GET en/events/");
            ViewGroup layout = screen.findViewById(R.id.swipeRefreshEvent);
            AppHost.pull(layout);
            AppHost.idleUntil(() -> api.received("GET en/events/") > asked && !spinning(layout));
        }
    }

    @Test
    public void eventsThatKeepFailingAreAskedForOnceMoreAfterALoginAndThenLeftEmpty() throws Exception {
        api.fail("GET en/events/", 401);
        NewEvents screen = openEvents();
        // Eleven real seconds so delayed retries, which run on their own threads, reach the server
        // before counting.
        waitSeconds(11);
        // The count covers the first load and the single retry after the login.
        assertEquals(4, api.received("GET en/events/")); // Volley sends each 401 twice
        assertEquals(View.GONE, screen.findViewById(R.id.rl_loader_event).getVisibility());
        // No rows are laid out, so the list stays empty once the retries run out.
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.recycler_events)).getChildCount());
    }

    @Test
    public void anEventThatKeepsFailingIsAskedForOnceMoreThenOneErrorShows() throws Exception {
        api.fail("GET en/events/event/20", 500);
        EventIn event = tapEvent(events(), 0);
        waitSeconds(11);
        // Unlike the 401 cases, a 500 counts 2 here: the first request and its one retry.
        assertEquals(2, api.received("GET en/events/event/20"));
        // Only AlertDialogs are counted, and both failed requests together may show just one.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(AlertDialog.class::isInstance).count());
        assertEquals(View.GONE, event.findViewById(R.id.rl_loader_event).getVisibility());
    }

    @Test
    public void ticketsThatKeepAnswering401AreAskedForOnceMoreAfterALogin() throws Exception {
        api.fail("GET en/events/my/", 401);
        EventIn event = tapEvent(events(), 0);
        waitSeconds(8);
        // 4 again: the first request and the one retry after the login, each 401 sent twice.
        assertEquals(4, api.received("GET en/events/my/"));
        assertEquals("Spring Convention", text(event, R.id.event_title));
        // The event's details still show while the ticket card is hidden, not removed.
        assertEquals(View.INVISIBLE, event.findViewById(R.id.ticket_card).getVisibility());
    }

    @Test
    public void openingAndLeavingEventsLeavesNoRequestThreadsBehind() throws Exception {
        RecyclerView list = events();
        // Thread baseline taken once the list has loaded, before any event screen opens.
        long threads = AppHost.volleyThreads();
        for (int position = 0; position < 2; position++) {
            back(tapEvent(list, position));
        }
        // Waiting instead of asserting at once gives the closed screens' queues time to stop after
        // back.
        AppHost.idleUntil(() -> AppHost.volleyThreads() <= threads);
    }

    @Test
    public void tappingAnEventShowsItsDetailsAndTheTicketWithItsQrCodeOrNoTicketCard() throws Exception {
        EventIn event = tapEvent(events(), 0);
        // Row 0 carries event id 20, the same id as the detail path the failing tests stub.
        assertEquals("20", event.getIntent().getStringExtra("event_id"));
        assertEquals("Mar 14, 2031 10:00", text(event, R.id.event_date));
        assertEquals("Spring Convention", text(event, R.id.event_title));
        assertTrue(text(event, R.id.description).startsWith("Two days of talks and training."));
        assertEquals(View.VISIBLE, event.findViewById(R.id.ticket_card).getVisibility());
        assertEquals("VIP ticket", text(event, R.id.ticket_title));
        assertEquals("Front rows and the gala dinner", text(event, R.id.ticket_description));
        // The QR image is read back from the ImageView's drawable as a bitmap.
        Bitmap qr = ((BitmapDrawable) ((ImageView) event.findViewById(R.id.qrCode)).getDrawable()).getBitmap();
        // The ARGB pixels feed ZXing's luminance source; the hybrid binarizer turns them into
        // black and white and the reader returns the encoded text.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The decoded text must match exactly and starts with the signed-in member id and the
        // event id checked above.
        assertEquals("100200_20_5501", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        back(event);
        // The list is looked up again from the shown screen after back rather than through the old
        // reference.
        EventIn other = tapEvent((RecyclerView) AppHost.shown(tabs).findViewById(R.id.recycler_events), 1);
        assertEquals("Summer Gala", text(other, R.id.event_title));
        // Row 1 has no ticket, so its card is invisible while the title still shows.
        assertEquals(View.INVISIBLE, other.findViewById(R.id.ticket_card).getVisibility());
    }

    @Test
    public void afterARefreshOneTapPushesTheEventOnce() throws Exception {
        RecyclerView list = events();
        RecyclerView.Adapter<?> before = list.getAdapter();
        AppHost.pull(AppHost.shown(tabs).findViewById(R.id.swipeRefreshEvent));
        AppHost.idleUntil(() -> list.getAdapter() != before && list.getAdapter().getItemCount() > 0);
        // The tab group's back stack size before the tap; one tap must add exactly one screen even
        // after the refresh replaced the adapter.
        AnimatedActivity group = (AnimatedActivity) tabs.getCurrentActivity();
        int screens = group.backStack.size();

        tapEvent(list, 0);
        assertEquals(screens + 1, group.backStack.size());
    }

    @Test
    public void anExpiredTokenLogsInAgainAndTheEventsArriveAfterTheRetry() throws Exception {
        // Token kept before the server expires it, so a different one afterwards shows a new login
        // happened.
        String expired = AppState.authToken;
        api.expireTokens();
        RecyclerView list = events();
        assertEquals(2, list.getAdapter().getItemCount());
        assertNotEquals(expired, AppState.authToken);
    }

    /** Opens Events from the menu and returns the screen. */
    private NewEvents openEvents() throws InterruptedException {
        // Tab 4 holds the menu, and row 4 of its list opens Events.
        Activity menu = AppHost.tab(tabs, 4);
        AppHost.tapRow((RecyclerView) menu.findViewById(R.id.recycler_menu), 4);
        // A short pass lets the tap's transition start before waiting for the shown screen to
        // change.
        AppHost.pass(200);
        AppHost.idleUntil(() -> AppHost.shown(tabs) instanceof NewEvents);
        return (NewEvents) AppHost.shown(tabs);
    }

    /** Opens Events from the menu and returns its list once the events arrived. */
    private RecyclerView events() throws InterruptedException {
        RecyclerView list = openEvents().findViewById(R.id.recycler_events);
        // A laid-out row 0 shows the events arrived, not just that an adapter was set.
        AppHost.idleUntil(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    /** Whether the pull-to-refresh spinner of this layout shows. */
    private static boolean spinning(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Only a shown ProgressBar child counts, so a hidden spinner view gives false.
            if (layout.getChildAt(i) instanceof ProgressBar && layout.getChildAt(i).isShown()) {
                return true;
            }
        }
        return false;
    }

    /** Taps the event's row and returns the event screen once its details and tickets arrived. */
    private EventIn tapEvent(RecyclerView list, int position) throws InterruptedException {
        AppHost.tapRow(list, position);
        AppHost.idleUntil(() -> AppHost.shown(tabs) instanceof EventIn);
        EventIn event = (EventIn) AppHost.shown(tabs);
        // The loader hides once details and tickets have loaded, so callers can read both right
        // away.
        AppHost.idleUntil(() -> event.findViewById(R.id.rl_loader_event).getVisibility() == View.GONE);
        return event;
    }

    /** Taps the event screen's toolbar arrow and lets its slide out end. */
    private static void back(EventIn event) {
        Toolbar toolbar = event.findViewById(R.id.events_toolbar);
        // Clicks every ImageButton child of the toolbar, where the navigation arrow sits.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // 500 ms lets the slide-out animation end before the next tap.
        AppHost.pass(500);
    }

    /** Lets this much real time pass with the app running (delayed retries run on their own threads). */
    private static void waitSeconds(int seconds) throws InterruptedException {
        // Wall-clock time, since the retries wait on other threads rather than on the main looper.
        long end = System.currentTimeMillis() + seconds * 1000L;
        AppHost.idleUntil(() -> System.currentTimeMillis() > end);
    }

    private static void assertRow(RecyclerView list, int position, String date, String title) {
        // A row that is not laid out has no view holder, and this line then throws.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(date, ((TextView) row.findViewById(R.id.event_date)).getText().toString());
        // The row shows the event's title in its event_description view.
        assertEquals(title, ((TextView) row.findViewById(R.id.event_description)).getText().toString());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
