/*
 * Robolectric tests for the support centre screen, reached by signing in, choosing tab 4 and
 * tapping row 3 of the menu list. Each test starts a stub API server in startHost, which can be
 * told to fail matching requests with a status code and counts what it receives. The tests then
 * drive the real screens with synthetic touches and clicks, using AppHost to advance the clock and
 * wait. The helpers near the end wait for lists and rows to lay out and read their texts and
 * icons. Request totals and the Volley thread count are compared before and after, so that no
 * request and no extra queue goes unnoticed.
 */
package com.solrivex.acesse.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrivex.acesse.ActivityGroupTabs.Activity_tab;
import com.solrivex.acesse.ActivityGroupTabs.AnimatedActivity;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.host.AppHost;
import com.solrivex.acesse.tickets2.TicketAdapter;
import com.solrivex.acesse.tickets2.TicketItem;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubapi.ApiServer;

/** Menu row 3: the support centre's ticket lists, a ticket's thread and a new ticket. */
@RunWith(RobolectricTestRunner.class)
public class SupportCentreTest {

    /**
     * Stub API server started fresh before each test and stopped after it; its fail, mend and
     * received calls shape and count the traffic a test sees.
     */
    private ApiServer api;
    /**
     * Tab screen of the signed-in session, set by openSupport, so every test must call openSupport
     * before using it.
     */
    private Activity_tab tabs;

    @Before
    public void startHost() throws Exception {
        api = AppHost.start();
    }

    @After
    public void stopHost() {
        api.stop();
    }

    @Test
    public void allTabListsTheTicketsAndOpenAndClosedTabsFilterThem() throws Exception {
        // The pager keeps the page next to the shown one built, so the All and Open lists can both
        // be awaited without paging; the Closed list needs the switch to page 2 first.
        NewSupportActivity support = openSupport();
        RecyclerView all = loaded(support, R.id.recycler_lats);
        assertEquals(10, all.getAdapter().getItemCount());
        View first = row(all, 0);
        assertEquals("1012", text(first, R.id.tv_id));
        assertEquals("2024-10-29 16:20:00", text(first, R.id.tv_date));
        assertEquals("Anna Lee", text(first, R.id.tv_name));
        assertEquals("Withdrawal still pending", text(first, R.id.tv_content));
        assertEquals("Open", text(first, R.id.is_active_status));
        assertEquals("", text(first, R.id.close_id));
        // Rows of open and answered tickets carry different status icons, compared here by the
        // drawable resource each ImageView was created from.
        assertEquals(R.drawable.symbol_16, icon(first));
        View second = row(all, 1);
        assertEquals("Maria (Support)", text(second, R.id.tv_name));
        assertEquals(R.drawable.ic_check, icon(second));

        RecyclerView open = loaded(support, R.id.recycler_important);
        assertEquals("[1012, 1011, 1009, 1007, 1003]", ids(open));
        ((ViewPager) support.findViewById(R.id.viewpager)).setCurrentItem(2);
        RecyclerView closed = loaded(support, R.id.recycler_promo);
        assertEquals("[1010, 1008, 1006, 1005, 1004]", ids(closed));
        assertEquals("Closed", text(row(closed, 0), R.id.is_active_status));
    }

    @Test
    public void scrollingToTheEndOfTheListLoadsTheNextPageAndRowsBoundAgainKeepTheirTicketsIcon() throws Exception {
        RecyclerView all = loaded(openSupport(), R.id.recycler_lats);
        final List<String> inserted = new ArrayList<>();
        all.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start + "+" + count);
            }
        });
        // Each upward drag moves the list by 280 px; looping stops once an eleventh item (the
        // loading row) appears, or after 20 tries.
        for (int i = 0; i < 20 && all.getAdapter().getItemCount() < 11; i++) {
            drag(all, 300, 20);
        }
        // 12 is the first page's 10 tickets plus page 2's two, which replace the loading row.
        AppHost.idleUntil(() -> all.getAdapter().getItemCount() == 12);
        assertEquals(12, all.getAdapter().getItemCount());
        // the loading row at 10, then the two tickets of page 2 in its place
        assertEquals("[10+1, 10+2]", inserted.subList(0, 2).toString());
        drag(all, 300, 20);
        assertEquals("1001", text(row(all, 11), R.id.tv_id));
        // Checked once on the rows near the end and again after dragging back to the top, so rows
        // recycled and bound to other tickets still show the icon.
        openRowsShowTheirIcon(all);
        for (int i = 0; i < 20 && all.canScrollVertically(-1); i++) {
            drag(all, 20, 300);
        }
        openRowsShowTheirIcon(all);
    }

    @Test
    public void afterPullToRefreshOneLongPressSelectsOneTicketAndOneTapOpensOne() throws Exception {
        // Paging to the middle page keeps both neighbours built, so all three lists load.
        NewSupportActivity support = openSupport();
        ((ViewPager) support.findViewById(R.id.viewpager)).setCurrentItem(1);
        int[] lists = {R.id.recycler_lats, R.id.recycler_important, R.id.recycler_promo};
        for (int id : lists) {
            loaded(support, id);
        }
        // Baseline thread count; the assertion after the loop shows that refreshing reuses the
        // existing request queues.
        long threads = AppHost.volleyThreads();
        for (int id : lists) {
            RecyclerView list = loaded(support, id);
            RecyclerView.Adapter<?> before = list.getAdapter();
            // Dragging the list's parent downward is the pull-to-refresh gesture; the refresh is
            // done when a new adapter instance is set.
            drag((View) list.getParent(), 20, 300);
            AppHost.idleUntil(() -> list.getAdapter() != before);
            // A 1000 ms hold is a long press, which marks row 1 selected with the highlight colour
            // checked next.
            press(list, row(list, 1), 1000);
            assertEquals(0x9934B5E4, ((ColorDrawable) row(list, 1).getBackground()).getColor());
            assertEquals(1, ((TicketAdapter) list.getAdapter()).getSelectedCount());
        }
        // each list reloads through the request queue of its first load
        assertTrue(AppHost.volleyThreads() <= threads);
        RecyclerView all = support.findViewById(R.id.recycler_lats);
        // A hold of 0 ms is a plain tap, which opens ticket 1012 even though row 1 was just
        // long-pressed.
        press(all, row(all, 0), 0);
        assertEquals(3, ((AnimatedActivity) tabs.getCurrentActivity()).backStack.size());
        assertEquals("1012", AppHost.shown(tabs).getIntent().getStringExtra("Ticket"));
    }

    @Test
    public void aTappedTicketShowsItsThreadAndBackLetsAnotherOneOpen() throws Exception {
        // Row 1 of the All list is ticket 1011, whose thread has a question without attachment and
        // an answer that can still be rated.
        RecyclerView all = loaded(openSupport(), R.id.recycler_lats);
        AppHost.tapRow(all, 1);
        ShowTicketActivity ticket = (ShowTicketActivity) AppHost.shown(tabs);
        Intent sent = ticket.getIntent();
        assertEquals("1011", sent.getStringExtra("Ticket"));
        assertEquals("true", sent.getStringExtra("is_active"));
        assertEquals("all_tickets", sent.getStringExtra("filter"));
        assertEquals("Cannot change my phone number", text(ticket.getWindow().getDecorView(), R.id.ticket_subject));
        assertEquals("Open", text(ticket.getWindow().getDecorView(), R.id.ticket_state));
        assertEquals("Created: 2024-10-26 09:11:00", text(ticket.getWindow().getDecorView(), R.id.ticket_date_create));
        assertEquals("Updated: 2024-10-27 16:21:00", text(ticket.getWindow().getDecorView(), R.id.ticket_last_update));
        RecyclerView thread = ticket.findViewById(R.id.recycler_ticket);
        View question = row(thread, 0);
        assertEquals("Hello, cannot change my phone number. Could you help me?", text(question, R.id.tv_content));
        assertEquals(View.GONE, question.findViewById(R.id.view_attachment).getVisibility());
        View answer = row(thread, 1);
        assertEquals("Maria (Support)", text(answer, R.id.tv_name2));
        assertEquals(View.VISIBLE, answer.findViewById(R.id.tv_rating).getVisibility());

        // After going back, the launch counter stays at 0 and only the next tap raises it to 1, so
        // the back arrow must leave the list able to open a ticket again.
        back(ticket, R.id.ticket_toolbar);
        assertEquals(0, AppState.launchCount);
        assertTrue(AppHost.shown(tabs) instanceof NewSupportActivity);
        AppHost.tapRow(all, 0);
        assertEquals("1012", AppHost.shown(tabs).getIntent().getStringExtra("Ticket"));
        assertEquals(1, AppState.launchCount);
    }

    @Test
    public void thePhonesBackOrATabResetOnATicketLetsAnotherOneOpen() throws Exception {
        RecyclerView all = loaded(openSupport(), R.id.recycler_lats);
        AppHost.tapRow(all, 1);
        // BACK as it comes to the tab screen's window when nothing inside the tab holds focus
        tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.pass(300);
        AppHost.tapRow(all, 0);
        assertEquals("1012", AppHost.shown(tabs).getIntent().getStringExtra("Ticket"));

        // tapping the shown Menu tab again drops the ticket with the rest of the stack
        AppHost.tab(tabs, 4);
        // After the tab reset the support screen is opened again from the menu, so its list is
        // looked up afresh rather than reused.
        AppHost.tapRow(loaded(openSupportRow(), R.id.recycler_lats), 1);
        assertEquals("1011", AppHost.shown(tabs).getIntent().getStringExtra("Ticket"));
    }

    @Test
    public void rateTapOnAnUnratedAnswerStoresTheChosenRating() throws Exception {
        AppHost.tapRow(loaded(openSupport(), R.id.recycler_lats), 1);
        ShowTicketActivity ticket = (ShowTicketActivity) AppHost.shown(tabs);
        RecyclerView thread = ticket.findViewById(R.id.recycler_ticket);
        // Baseline so that sending the rating is shown to go through an existing request queue.
        long threads = AppHost.volleyThreads();
        row(thread, 1).findViewById(R.id.tv_rating).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(4, dialog.getListView().getCount());
        // Item 3 of the four choices is the last one, stored and shown as "Very good"; the rating
        // link then hides.
        dialog.getListView().performItemClick(null, 3, 3);
        View loader = ticket.findViewById(R.id.rl_loader_ticket);
        AppHost.idleUntil(() -> loader.getVisibility() == View.GONE);
        assertEquals("Very good", text(row(thread, 1), R.id.tv_set_rate));
        assertEquals(View.GONE, row(thread, 1).findViewById(R.id.tv_rating).getVisibility());
        assertTrue(AppHost.volleyThreads() <= threads);
    }

    @Test
    public void aThreadShowsEachAnswersOwnPicturesAndNoneWhereTheAttachmentIsNull() throws Exception {
        NewSupportActivity support = openSupport();
        ((ViewPager) support.findViewById(R.id.viewpager)).setCurrentItem(1);
        RecyclerView open = loaded(support, R.id.recycler_important);
        // Position 3 of the Open list (ticket 1007) may not be laid out yet, so the list scrolls
        // there and row waits for it before the tap.
        open.scrollToPosition(3);
        row(open, 3);
        AppHost.tapRow(open, 3);
        ShowTicketActivity ticket = (ShowTicketActivity) AppHost.shown(tabs);
        assertEquals("1007", ticket.getIntent().getStringExtra("Ticket"));
        RecyclerView thread = ticket.findViewById(R.id.recycler_ticket);
        assertEquals(View.GONE, row(thread, 0).findViewById(R.id.view_attachment).getVisibility());
        assertEquals(View.GONE, row(thread, 1).findViewById(R.id.view_attachment2).getVisibility());
        // extra pictures of each answer in support.json (-1: no attachment); rows of the first
        // answers are bound again to the last ones
        int[] extras = {-1, -1, 2, 2, 2, 0, 1, 0, -1};
        // Scrolled to the end so the last answers are laid out; every child then still laid out is
        // checked against its adapter position.
        AppHost.scrollDownUntil(thread, () -> !thread.canScrollVertically(1));
        for (int i = 0; i < thread.getChildCount(); i++) {
            View row = thread.getChildAt(i);
            int extra = extras[thread.getChildAdapterPosition(row)];
            // Worked case: an entry of 2 shows the attachment block with both pictures, 1 only the
            // first, 0 the block without pictures, -1 hides the block.
            assertEquals(extra < 0 ? View.GONE : View.VISIBLE, row.findViewById(R.id.view_attachment2).getVisibility());
            if (extra >= 0) {
                assertEquals(extra > 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.imageView123).getVisibility());
                assertEquals(extra > 1 ? View.VISIBLE : View.GONE, row.findViewById(R.id.imageView124).getVisibility());
            }
        }
    }

    @Test
    public void aThreadAnswered401IsAskedOnceMoreAfterALogInAndThenLeftLoaded() throws Exception {
        // Every thread request fails with 401, so the expected total is 2 sends for the first ask
        // plus 2 for the one repeat after logging in again.
        api.fail("GET en/support/tickets/ticket/\\d+", 401);
        AppHost.tapRow(loaded(openSupport(), R.id.recycler_lats), 1);
        View loader = AppHost.shown(tabs).findViewById(R.id.rl_loader_ticket);
        AppHost.idleUntil(() -> loader.getVisibility() == View.GONE);
        // Volley sends each 401 twice
        assertEquals(4, api.received("GET en/support/tickets/ticket/1011"));
    }

    @Test
    public void createButtonSendsANewTicketThatHeadsAllAndOpenListsAfterRefresh() throws Exception {
        NewSupportActivity support = openSupport();
        loaded(support, R.id.recycler_lats);
        support.findViewById(R.id.fab_support_create).performClick();
        CreateTicketActivity create = (CreateTicketActivity) AppHost.shown(tabs);
        EditText subject = create.findViewById(R.id.et_ticket_subject);
        EditText message = create.findViewById(R.id.et_ticket_message);
        // Kept so the second send with an empty message can be shown to open no new dialog.
        Dialog shown = ShadowDialog.getLatestDialog();
        // With both fields empty, each gets its own error text and nothing is sent.
        create.findViewById(R.id.btn_send_ticket).performClick();
        assertEquals("Enter a subject", subject.getError().toString());
        assertEquals("Enter a message", message.getError().toString());
        subject.setText("Bonus not paid");
        create.findViewById(R.id.btn_send_ticket).performClick();
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertSame(create, AppHost.shown(tabs));

        message.setText("My March bonus is missing.");
        create.findViewById(R.id.btn_send_ticket).performClick();
        // A successful send returns to the support screen; the new ticket only appears after each
        // list is pulled to refresh.
        AppHost.idleUntil(() -> AppHost.shown(tabs) == support);
        for (int list : new int[] {R.id.recycler_lats, R.id.recycler_important}) {
            RecyclerView view = support.findViewById(list);
            RecyclerView.Adapter<?> before = view.getAdapter();
            drag((View) view.getParent(), 20, 300);
            AppHost.idleUntil(() -> view.getAdapter() != before);
            assertEquals("1102", text(row(view, 0), R.id.tv_id));
            assertEquals("Bonus not paid", text(row(view, 0), R.id.tv_content));
        }
    }

    @Test
    public void aNewTicketSentAgainAfterAnErrorUsesOneQueueAndA401IsSentOnceMoreAfterALogIn() throws Exception {
        openSupport().findViewById(R.id.fab_support_create).performClick();
        CreateTicketActivity create = (CreateTicketActivity) AppHost.shown(tabs);
        ((EditText) create.findViewById(R.id.et_ticket_subject)).setText("Bonus not paid");
        ((EditText) create.findViewById(R.id.et_ticket_message)).setText("My March bonus is missing.");
        // The first two sends fail with 500; the second must not create another Volley queue,
        // checked against the count taken between them.
        api.fail("POST en/support/tickets", 500);
        create.findViewById(R.id.btn_send_ticket).performClick();
        AppHost.idleUntil(() -> !create.progressDialog.isShowing());
        long threads = AppHost.volleyThreads();
        create.findViewById(R.id.btn_send_ticket).performClick();
        AppHost.idleUntil(() -> !create.progressDialog.isShowing());
        assertEquals(2, api.received("POST en/support/tickets"));
        assertTrue(AppHost.volleyThreads() <= threads);

        api.fail("POST en/support/tickets", 401);
        create.findViewById(R.id.btn_send_ticket).performClick();
        AppHost.idleUntil(() -> !create.progressDialog.isShowing());
        // 2 + 4: the two 500 answers, then the 401 sent twice for the first ask and twice again
        // for the repeat after logging in; the create screen stays shown.
        assertEquals(2 + 4, api.received("POST en/support/tickets"));
        assertSame(create, AppHost.shown(tabs));
    }

    @Test
    public void aListAnswered401AsksForTheSamePageOnceMore() throws Exception {
        api.fail("GET en/support/tickets/\\d+", 401);
        NewSupportActivity support = openSupport();
        ViewPager pager = support.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        // all three lists ask, and each asks once more (Volley sends each 401 twice)
        AppHost.idleUntil(() -> api.received("GET en/support/tickets/1") >= 12);
        // Waiting a further second shows no thirteenth request arrives.
        settle();
        assertEquals(12, api.received("GET en/support/tickets/1"));

        api.mend("GET en/support/tickets/\\d+");
        pager.setCurrentItem(0);
        RecyclerView all = support.findViewById(R.id.recycler_lats);
        // After mend, a pull to refresh on the All list loads page 1 once more, which makes the
        // later total 13.
        drag((View) all.getParent(), 20, 300);
        AppHost.idleUntil(() -> all.getAdapter() != null && all.getAdapter().getItemCount() == 10);
        api.fail("GET en/support/tickets/2", 401);
        // Upward drags until the list asks for page 2, at most 20 tries.
        for (int i = 0; i < 20 && api.received("GET en/support/tickets/2") == 0; i++) {
            drag(all, 300, 20);
        }
        AppHost.idleUntil(() -> api.received("GET en/support/tickets/2") >= 4);
        settle();
        // Again 2 asks × 2 sends; the list keeps its ten tickets and the loading row, which shows
        // as null in ids.
        assertEquals(4, api.received("GET en/support/tickets/2"));
        assertEquals(13, api.received("GET en/support/tickets/1"));
        assertEquals("[1012, 1011, 1010, 1009, 1008, 1007, 1006, 1005, 1004, 1003, null]", ids(all));
    }

    @Test
    public void thePushReceiverIsRegisteredOnceHoweverOftenTheScreenResumesAndEndsWithIt() throws Exception {
        NewSupportActivity support = openSupport();
        // the phone's screen turned off and on again
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tabs);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(tabs);
        AppHost.tapRow(loaded(support, R.id.recycler_lats), 0);
        back(AppHost.shown(tabs), R.id.ticket_toolbar);
        // LocalBroadcastManager's private receiver map is read by reflection to count how often
        // the screen's receiver is registered.
        Map<BroadcastReceiver, List<?>> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(support), "mReceivers");
        // Pause and resume, opening a ticket and going back must leave exactly one registration.
        assertEquals(1, receivers.get(support.notificationReceiver).size());

        // Going back from the support screen destroys it, and its receiver must then be gone from
        // the map.
        back(support, R.id.toolbar);
        assertTrue(support.isDestroyed());
        assertFalse(receivers.containsKey(support.notificationReceiver));
    }

    /** A second of the app's running, for requests that should not come. */
    private static void settle() throws InterruptedException {
        // Measured in wall-clock time while idleUntil keeps the app running.
        long end = System.currentTimeMillis() + 1000;
        AppHost.idleUntil(() -> System.currentTimeMillis() > end);
    }

    private NewSupportActivity openSupport() throws Exception {
        // Each test signs in anew; tab 4 is the Menu tab.
        tabs = AppHost.signIn("100200", "sunrise42");
        AppHost.tab(tabs, 4);
        return openSupportRow();
    }

    private NewSupportActivity openSupportRow() throws Exception {
        // Menu row index 3 opens the support centre; the 200 ms pass lets the new screen appear
        // before it is read.
        AppHost.tapRow((RecyclerView) AppHost.shown(tabs).findViewById(R.id.recycler_menu), 3);
        AppHost.pass(200);
        return (NewSupportActivity) AppHost.shown(tabs);
    }

    private static RecyclerView loaded(Activity screen, int id) throws InterruptedException {
        // The list may not be in the layout yet, and its adapter is set only once its first page
        // arrives, so both are awaited.
        AppHost.idleUntil(() -> screen.findViewById(id) != null && ((RecyclerView) screen.findViewById(id)).getAdapter() != null);
        return screen.findViewById(id);
    }

    /** The row once laid out (layout runs on a frame, so the clock is advanced while waiting). */
    private static View row(RecyclerView list, int position) {
        // Gives up after 15 s of real time, failing with the position in the message; each try
        // advances the app's clock by 20 ms.
        for (long end = System.currentTimeMillis() + 15000; list.findViewHolderForAdapterPosition(position) == null; ) {
            assertTrue("row " + position + " not shown", System.currentTimeMillis() < end);
            AppHost.pass(20);
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // Robolectric's shadow tells which drawable resource the row's status icon was inflated
        // from.
        return shadowOf(((ImageView) row.findViewById(R.id.imageView11)).getDrawable()).getCreatedFromResId();
    }

    private static String ids(RecyclerView list) {
        List<String> ids = new ArrayList<>();
        for (TicketItem item : ((TicketAdapter) list.getAdapter()).getTickets()) {
            // Null entries are kept, so a loading row shows up as null in the result.
            ids.add(item == null ? null : item.getId());
        }
        return ids.toString();
    }

    /** Each laid-out row of an open ticket shows its status icon. */
    private static void openRowsShowTheirIcon(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows without a status view, such as the loading row, are skipped.
            if (row.findViewById(R.id.is_active_status) != null && text(row, R.id.is_active_status).equals("Open")) {
                assertEquals(text(row, R.id.tv_id), View.VISIBLE, row.findViewById(R.id.imageView11).getVisibility());
            }
        }
    }

    /** A finger drawn along the view from fromY to toY. */
    private static void drag(View view, float fromY, float toY) {
        // Events use the current uptime so the view treats them as a fresh gesture.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 20 ms apart, each a tenth of the way; for 300 to 20 that is 28 px per
            // move.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        // lifted after a stop, so the list doesn't fling on
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, toY, 0));
        AppHost.pass(300);
    }

    /** A finger held on the row for holdMillis. */
    private static void press(RecyclerView list, View row, long holdMillis) {
        // The touch lands 50 px from the left edge at the row's vertical centre, in the list's
        // coordinates.
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        // The clock advances by the hold time between down and up; a hold long enough triggers the
        // long-press handling, a hold of 0 is a tap.
        AppHost.pass(holdMillis);
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMillis + 50, MotionEvent.ACTION_UP, 50, y, 0));
        AppHost.pass(100);
    }

    /** The toolbar's back arrow. */
    private static void back(Activity screen, int toolbar) {
        Toolbar bar = screen.findViewById(toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Every ImageButton child of the toolbar is clicked; the navigation arrow is expected
            // to be one.
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        // Gives the screen change 300 ms to complete before the caller inspects the shown screen.
        AppHost.pass(300);
    }
}
