/*
 * Robolectric tests for the notifications tab, tab 3 of the signed-in tab host, run against a stub
 * API server that serves notification pages by number. They check how rows show read and unread
 * notices, how scrolling to the end appends page 2 after a loading row, and how pulling reloads
 * page 1. They also check how 401, 500 and offline answers are retried, after a new login or from
 * a dialog. Helpers wait for the first page to lay out, scroll until a row exists, and let real
 * time pass so requests on other threads complete.
 */
package com.solrivex.acesse.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrivex.acesse.ActivityGroupTabs.Activity_tab;
import com.solrivex.acesse.Util.AppState;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.solrivex.acesse.R;
import com.solrivex.acesse.host.AppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubapi.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class NoticeTabTest {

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
    public void openingListsTheMembersNotifications() throws Exception {
        Activity notice = AppHost.tab(AppHost.signIn("100200", "sunrise42"), 3);
        assertTrue(notice instanceof NotificationActivity);
        RecyclerView list = list(notice);
        // Page 1 holds 10 notifications.
        assertEquals(10, list.getAdapter().getItemCount());

        View unread = list.findViewHolderForAdapterPosition(0).itemView;
        MaterialEditText field = unread.findViewById(R.id.et_notification);
        assertEquals("Payout sent", field.getFloatingLabelText().toString());
        assertEquals("Your payout of 120.00 is on its way (notice 5013).", field.getText().toString());
        // An unread row shows its New marker.
        assertEquals(View.VISIBLE, unread.findViewById(R.id.check_read).getVisibility());
        assertEquals("New", ((TextView) unread.findViewById(R.id.check_read)).getText().toString());
        ImageView picture = unread.findViewById(R.id.img_notification);
        // The picture loads asynchronously, so each check first lets 50 ms of app time run.
        AppHost.idleUntil(() -> {
            AppHost.pass(50);
            return picture.getDrawable() != null;
        });

        View read = row(list, 2);
        assertEquals("New event", ((MaterialEditText) read.findViewById(R.id.et_notification)).getFloatingLabelText().toString());
        // A read row hides the marker entirely instead of leaving a blank space.
        assertEquals(View.GONE, read.findViewById(R.id.check_read).getVisibility());
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageAndPullingReloadsPageOne() throws Exception {
        Activity notice = AppHost.tab(AppHost.signIn("100200", "sunrise42"), 3);
        RecyclerView list = list(notice);
        List<String> inserted = new ArrayList<>();
        // Each insertion is recorded as start+count, so the order in which rows arrive can be
        // checked.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start + "+" + count);
            }
        });
        // 13 means the 10 rows from page 1 plus 3 from page 2.
        AppHost.scrollDownUntil(list, () -> list.getAdapter().getItemCount() == 13);
        AppHost.pass(100);
        // the loading row at 10, then page 2's three notifications in its place
        assertEquals(Arrays.asList("10+1", "10+3"), inserted);
        assertEquals("Welcome", title(row(list, 12)));

        // A swipe refresh layout starts a pull only when its list cannot scroll up, so the list
        // goes back to the top first.
        list.scrollToPosition(0);
        AppHost.pass(100);
        AppHost.pull(notice.findViewById(R.id.swipeRefreshNotif));
        // Back to 10: the reload replaces the appended pages with page 1 alone.
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("Payout sent", title(row(list, 0)));
    }

    @Test
    public void expiredTokenLogsInAgainAndTheListArrivesAfterTheRetry() throws Exception {
        Activity_tab tabs = AppHost.signIn("100200", "sunrise42");
        // Settling lets the sign-in's own requests finish before tokens expire, so the
        // notifications request is the one that meets the expired token.
        settle();
        api.expireTokens();
        String expired = AppState.authToken;
        Activity notice = AppHost.tab(tabs, 3);
        settle();
        // answered 401: logged in again, the page is asked again 5 s later
        assertNull(((RecyclerView) notice.findViewById(R.id.recycler_notification)).getAdapter());
        // list() waits past the retry delay until row 0 is laid out.
        assertEquals("Payout sent", title(row(list(notice), 0)));
        assertNotEquals(expired, AppState.authToken);
    }

    @Test
    public void aNextPageAnswered401IsAskedAgainAfterTheLogInAndAppendedToTheSameList() throws Exception {
        Activity notice = AppHost.tab(AppHost.signIn("100200", "sunrise42"), 3);
        RecyclerView list = list(notice);
        // Kept to show that the retried page is appended to this same adapter rather than to a new
        // list.
        RecyclerView.Adapter<?> shown = list.getAdapter();
        api.fail("GET en/notifications/2", 401);
        // Two received means the 401 request, sent twice, has happened; mending the endpoint then
        // lets the retry succeed.
        AppHost.scrollDownUntil(list, () -> api.received("GET en/notifications/2") == 2);
        api.mend("GET en/notifications/2");
        // logged in again, page 2 is asked again 5 s later, as the next page
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 13);
        assertSame(shown, list.getAdapter());
        assertEquals("Welcome", title(row(list, 12)));
    }

    @Test
    public void anUnauthorizedListIsAskedOnceMoreAfterTheLogInThenTheLoaderEnds() throws Exception {
        api.fail("GET en/notifications/1", 401);
        Activity notice = AppHost.tab(AppHost.signIn("100200", "sunrise42"), 3);
        // The loader ending alone is not enough; six more seconds let the delayed retry run before
        // counting.
        AppHost.idleUntil(() -> notice.findViewById(R.id.rl_loader_notification).getVisibility() == View.GONE);
        long end = System.currentTimeMillis() + 6000;
        AppHost.idleUntil(() -> System.currentTimeMillis() > end);
        // Volley sends each 401 twice: the first load and its one retry
        assertEquals(4, api.received("GET en/notifications/1"));
    }

    @Test
    public void aFailedPullOrNextPageEndsItsLoadingAndCanBeAskedAgain() throws Exception {
        Activity notice = AppHost.tab(AppHost.signIn("100200", "sunrise42"), 3);
        RecyclerView list = list(notice);
        api.fail("GET en/notifications/1", 500);
        AppHost.pull(notice.findViewById(R.id.swipeRefreshNotif));
        // Waits until the failed pull has reached the server twice.
        AppHost.idleUntil(() -> api.received("GET en/notifications/1") == 2);
        // Settling lets the failure's handling finish before the endpoint is mended.
        settle();
        api.mend("GET en/notifications/1");
        RecyclerView.Adapter<?> failed = list.getAdapter();
        AppHost.pull(notice.findViewById(R.id.swipeRefreshNotif)); // the spinner ended: pulling reloads
        AppHost.idleUntil(() -> list.getAdapter() != failed);

        // offline, the next page gets no reply: its loading row goes, and Retry starts over from page 1
        shadowOf((ConnectivityManager) notice.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        api.fail("GET en/notifications/2", 0);
        AppHost.scrollDownUntil(list, () -> api.received("GET en/notifications/2") > 0);
        // Back at 10 items: the loading row was removed without any page being added.
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 10);
        // Adapter kept before clicking the error dialog's positive button, Retry; a new adapter
        // shows the list reloaded from page 1.
        RecyclerView.Adapter<?> before = list.getAdapter();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> list.getAdapter() != before);
        assertEquals(10, list.getAdapter().getItemCount());
        api.mend("GET en/notifications/2");
        // Back online, page 2 must append again until the list reaches 13.
        AppHost.scrollDownUntil(list, () -> list.getAdapter().getItemCount() == 13);
    }

    @Test
    public void pullingAgainKeepsTheScreensRequestQueue() throws Exception {
        Activity notice = AppHost.tab(AppHost.signIn("100200", "sunrise42"), 3);
        RecyclerView list = list(notice);
        // Equal thread counts after three pulls show each pull reuses the screen's queue.
        long threads = AppHost.volleyThreads();
        for (int i = 0; i < 3; i++) {
            RecyclerView.Adapter<?> before = list.getAdapter();
            AppHost.pull(notice.findViewById(R.id.swipeRefreshNotif));
            AppHost.idleUntil(() -> list.getAdapter() != before);
        }
        assertEquals(threads, AppHost.volleyThreads());
    }

    /** Lets the requests the sign-in started reach the server and come back. */
    private static void settle() throws InterruptedException {
        // 1.5 s of wall-clock time, not app time.
        long end = System.currentTimeMillis() + 1500;
        AppHost.idleUntil(() -> System.currentTimeMillis() > end);
    }

    private static String title(View row) {
        return ((MaterialEditText) row.findViewById(R.id.et_notification)).getFloatingLabelText().toString();
    }

    /** The list once its first page is shown. */
    private static RecyclerView list(Activity notice) throws InterruptedException {
        RecyclerView list = notice.findViewById(R.id.recycler_notification);
        // Ready only once an adapter is set and row 0 is laid out.
        AppHost.idleUntil(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    private static View row(RecyclerView list, int position) throws InterruptedException {
        // Scrolling brings the position into layout; the wait covers the pass in which its view
        // holder is bound.
        list.scrollToPosition(position);
        AppHost.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
