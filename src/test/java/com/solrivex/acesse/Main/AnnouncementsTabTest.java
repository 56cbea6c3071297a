/*
 * Exercises the announcements page of the signed-in tab host against a stub API server, checking
 * its regular and video lists, paging on scroll, pull-to-refresh, expanding descriptions, push
 * broadcasts and the handling of failed requests. Each test signs in as the same member, opens tab
 * index 1, and reads rows only after list() has seen the first row laid out. Tests that change the
 * stub data or make requests fail do so before sign-in, so the first load already sees the change.
 * The helpers reload, settle, row and gone wrap polling in AppHost.idleUntil, so assertions run
 * after the asynchronous requests have come back.
 */
package com.solrivex.acesse.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import at.blogc.android.views.ExpandableTextView;

import com.solrivex.acesse.ActivityGroupTabs.Activity_tab;
import com.solrivex.acesse.R;
import com.solrivex.acesse.host.AppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubapi.AnnouncementsArea;
import stubapi.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementsTabTest {

    /**
     * Server handle from AppHost.start(). Tests use it to edit rows, make routes fail or mend
     * them, and count received requests, and stopHost stops it after each test.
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
    public void tabShowsRegularAndVideoAnnouncements() throws Exception {
        Activity_tab tabs = AppHost.signIn("100200", "sunrise42");
        Activity nav = AppHost.tab(tabs, 1);
        // Tab index 1 of the signed-in host holds the announcements navigation screen.
        assertTrue(nav instanceof MainActivityNavigation);
        TabLayout pages = nav.findViewById(R.id.tabs);
        assertEquals(nav.getString(R.string.services_announcements), pages.getTabAt(0).getText().toString());
        assertEquals(nav.getString(R.string.VIDEO), pages.getTabAt(1).getText().toString());

        // list() waits until row 0 has a view holder, so the count read next is page 1's size,
        // four rows here.
        RecyclerView regular = list(nav, R.id.recycler_lats);
        assertEquals(4, regular.getAdapter().getItemCount());
        View row = regular.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Spring conference in Lisbon", text(row, R.id.tv_title));
        assertEquals("March 15, 2024", text(row, R.id.tv_date));
        assertEquals("Doors open at 9:00. Bring your member card.", text(row, R.id.tv_descript).trim());
        ImageView picture = row.findViewById(R.id.imageView7);
        // The picture arrives asynchronously, so each round passes 50 and checks whether the
        // ImageView has a drawable yet.
        AppHost.idleUntil(() -> {
            AppHost.pass(50);
            return picture.getDrawable() != null;
        });
        assertEquals(View.GONE, row.findViewById(R.id.webview).getVisibility());

        // The video list is looked up only after its page tab is selected, and list() waits again
        // for that list's row 0.
        pages.getTabAt(1).select();
        RecyclerView video = list(nav, R.id.recycler_video);
        assertEquals(3, video.getAdapter().getItemCount());
        View clip = video.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Welcome from the founders", text(clip, R.id.tv_title));
        assertEquals("March 12, 2024", text(clip, R.id.tv_date));
        // A video row swaps the roles of a regular row: the picture is hidden and the webview
        // shown.
        assertEquals(View.GONE, clip.findViewById(R.id.imageView7).getVisibility());
        assertEquals(View.VISIBLE, clip.findViewById(R.id.webview).getVisibility());
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageAndPullingStartsAgain() throws Exception {
        Activity nav = AppHost.tab(AppHost.signIn("100200", "sunrise42"), 1);
        RecyclerView regular = list(nav, R.id.recycler_lats);
        List<String> inserted = new ArrayList<>();
        // Registered on the page-1 adapter. Each insertion is recorded as "start+count", so both
        // the order and the size of the inserts can be compared as one list.
        regular.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start + "+" + count);
            }
        });
        // Six rows are page 1's four plus page 2's two.
        AppHost.scrollDownUntil(regular, () -> regular.getAdapter().getItemCount() == 6);
        AppHost.pass(100);
        // the loading row at 4, then page 2's two announcements in its place
        assertEquals(Arrays.asList("4+1", "4+2"), inserted);
        assertEquals("Holiday office hours", text(row(regular, 5), R.id.tv_title));
        // Appending page 2 leaves the first row where it was.
        assertEquals("Spring conference in Lisbon", text(row(regular, 0), R.id.tv_title));

        // The list is back at the top before the pull is sent to its swipeRefresh layout.
        regular.scrollToPosition(0);
        AppHost.pass(100);
        AppHost.pull(nav.findViewById(R.id.swipeRefresh));
        // After the refresh, only page 1's four rows remain.
        AppHost.idleUntil(() -> regular.getAdapter().getItemCount() == 4);
        // Scrolling reaches six rows again, so paging starts over from page 2 after the refresh.
        AppHost.scrollDownUntil(regular, () -> regular.getAdapter().getItemCount() == 6);
    }

    @Test
    public void tappingTheIconExpandsTheDescriptionAndTappingItCollapses() throws Exception {
        Activity nav = AppHost.tab(AppHost.signIn("100200", "sunrise42"), 1);
        View row = list(nav, R.id.recycler_lats).findViewHolderForAdapterPosition(0).itemView;
        ExpandableTextView description = row.findViewById(R.id.tv_descript);
        View icon = row.findViewById(R.id.imageView14);
        // Collapsed, the description is capped at three lines.
        assertEquals(3, description.getMaxLines());

        icon.performClick();
        AppHost.pass(1000);
        assertTrue(description.isExpanded());
        // INVISIBLE rather than GONE, so the icon keeps its place in the layout while hidden.
        assertEquals(View.INVISIBLE, icon.getVisibility());

        description.performClick();
        AppHost.pass(1000);
        assertFalse(description.isExpanded());
        // Collapsing restores the three-line cap as well as the icon.
        assertEquals(3, description.getMaxLines());
        assertEquals(View.VISIBLE, icon.getVisibility());
    }

    @Test
    public void pushNotificationBroadcastClearsNotificationsUnlessTheMessageIsZero() throws Exception {
        Activity nav = AppHost.tab(AppHost.signIn("100200", "sunrise42"), 1);
        NotificationManager manager = (NotificationManager) nav.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 7 is posted first, so there is something for the broadcast to clear.
        manager.notify(7, new Notification.Builder(nav, "default").setContentTitle("Service").build());

        push(nav, "Service", "0");
        // A message of "0" leaves the posted notification in place. The "2" broadcast then clears
        // it, leaving none.
        assertEquals(1, shadowOf(manager).size());
        push(nav, "Service", "2");
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void recycledRowsShowTheirOwnDescriptionPictureAndVideo() throws Exception {
        // page 2 differs from the rows whose views it takes over
        AnnouncementsArea area = api.area(AnnouncementsArea.class);
        // Stub rows 4 and 5 are page 2's two announcements. Row 4 loses its description and
        // picture; row 5 loses its description and gains a video. checkRows expects these two as
        // "Winter promotion results" and "Holiday office hours".
        area.setField(4, "description", null);
        area.setField(4, "imgSrc", null);
        area.setField(5, "description", null);
        area.setField(5, "videoSrc", "https://video.service.example/hours");
        Activity nav = AppHost.tab(AppHost.signIn("100200", "sunrise42"), 1);
        RecyclerView regular = list(nav, R.id.recycler_lats);
        Set<String> seen = new HashSet<>();
        // Each scroll step checks every visible row. Any mismatch fails inside checkRows, and
        // scrolling stops once all six titles have been seen.
        AppHost.scrollDownUntil(regular, () -> checkRows(regular, seen) && seen.size() == 6);
        // Scrolling back up 40 at a time checks the rows that get rebound for earlier
        // announcements, until the first one is on screen again.
        seen.clear();
        AppHost.idleUntil(() -> {
            regular.scrollBy(0, -40);
            AppHost.pass(20);
            return checkRows(regular, seen) && seen.contains("Spring conference in Lisbon");
        });
    }

    /** Each shown row has its own announcement's description, expand icon, picture and video. */
    private static boolean checkRows(RecyclerView list, Set<String> seen) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only the loading row lacks a title view.
            if (row.findViewById(R.id.tv_title) == null) {
                continue; // the loading row
            }
            String title = text(row, R.id.tv_title);
            // Rows without a description must show an empty text and hide the expand icon, and
            // rows without a picture must hide the ImageView.
            boolean described = !Arrays.asList("Team of the month", "Winter promotion results", "Holiday office hours").contains(title);
            boolean pictured = !Arrays.asList("Maintenance window", "Winter promotion results", "Holiday office hours").contains(title);
            assertEquals(title, described, !text(row, R.id.tv_descript).isEmpty());
            assertEquals(title, described, row.findViewById(R.id.imageView14).getVisibility() == View.VISIBLE);
            assertEquals(title, pictured, row.findViewById(R.id.imageView7).getVisibility() == View.VISIBLE);
            // Only the row given a videoSrc shows its webview.
            assertEquals(title, title.equals("Holiday office hours"), row.findViewById(R.id.webview).getVisibility() == View.VISIBLE);
            seen.add(title);
        }
        // Always true, so a caller's condition depends only on the seen set; wrong rows fail
        // through the assertions instead.
        return true;
    }

    @Test
    public void anUnauthorizedFirstPageIsAskedOnceMoreThenTheLoaderEnds() throws Exception {
        api.fail("GET en/member/announcements/(regular|video)/1", 401);
        Activity nav = AppHost.tab(AppHost.signIn("100200", "sunrise42"), 1);
        // Both loader views must end up hidden, even though every first-page request failed.
        AppHost.idleUntil(() -> gone(nav, R.id.rl_loader_lats) && gone(nav, R.id.rl_loader_video));
        settle();
        // Volley sends each 401 twice: the first load and its one retry
        assertEquals(4, api.received("GET en/member/announcements/regular/1"));
        assertEquals(4, api.received("GET en/member/announcements/video/1"));

        // Once the route answers again, a pull replaces the adapter, so the screen recovers after
        // the failure.
        api.mend("GET en/member/announcements/(regular|video)/1");
        reload(nav.findViewById(R.id.recycler_lats), nav.findViewById(R.id.swipeRefresh));
    }

    /**
     * A view that is not found counts as not gone, so a wait keeps polling until the layout exists
     * and its loader is hidden.
     */
    private static boolean gone(Activity nav, int id) {
        View view = nav.findViewById(id);
        return view != null && view.getVisibility() == View.GONE;
    }

    @Test
    public void aFailedNextPageDropsItsLoadingRowAndScrollingAsksForItAgain() throws Exception {
        api.fail("GET en/member/announcements/regular/2", 401);
        api.fail("GET en/member/announcements/video/2", 500);
        Activity nav = AppHost.tab(AppHost.signIn("100200", "sunrise42"), 1);
        RecyclerView regular = list(nav, R.id.recycler_lats);
        // Four requests for regular page 2 means the page was asked for twice, as the existing
        // comment on the retry describes.
        AppHost.scrollDownUntil(regular, () -> api.received("GET en/member/announcements/regular/2") == 4);
        settle();
        // the same page was asked once more, and the list is page 1 without its loading row
        assertEquals(4, regular.getAdapter().getItemCount());
        api.mend("GET en/member/announcements/regular/2");
        regular.scrollBy(0, -400); // the finger goes back up a little first: at the very end a list can't scroll on
        AppHost.scrollDownUntil(regular, () -> regular.getAdapter().getItemCount() == 6);
        assertEquals("Holiday office hours", text(row(regular, 5), R.id.tv_title));

        ((TabLayout) nav.findViewById(R.id.tabs)).getTabAt(1).select();
        RecyclerView video = list(nav, R.id.recycler_video);
        // A 500 is counted once, so a single request marks the one failed attempt of the video
        // page.
        AppHost.scrollDownUntil(video, () -> api.received("GET en/member/announcements/video/2") == 1);
        settle();
        // The loading row is removed again, leaving page 1's three video rows.
        assertEquals(3, video.getAdapter().getItemCount());
        api.mend("GET en/member/announcements/video/2");
        video.scrollBy(0, -400);
        // After the mend, the second scroll sends the second request for video page 2.
        AppHost.scrollDownUntil(video, () -> api.received("GET en/member/announcements/video/2") == 2);
    }

    @Test
    public void pullingAgainKeepsEachListsRequestQueue() throws Exception {
        Activity nav = AppHost.tab(AppHost.signIn("100200", "sunrise42"), 1);
        RecyclerView regular = list(nav, R.id.recycler_lats);
        ((TabLayout) nav.findViewById(R.id.tabs)).getTabAt(1).select();
        RecyclerView video = list(nav, R.id.recycler_video);
        // The Volley thread count is taken after both lists have loaded. After three pulls on each
        // list it must be unchanged, so reloads add no request queues.
        long threads = AppHost.volleyThreads();
        for (int i = 0; i < 3; i++) {
            reload(regular, nav.findViewById(R.id.swipeRefresh));
            reload(video, nav.findViewById(R.id.swipeRefreshVideo));
        }
        assertEquals(threads, AppHost.volleyThreads());
    }

    /** Pulls the list's layout and waits for the list's new page 1. */
    private static void reload(RecyclerView list, View layout) throws InterruptedException {
        RecyclerView.Adapter<?> before = list.getAdapter();
        AppHost.pull(layout);
        // A refreshed page 1 arrives as a new adapter. The wait checks identity, not item count,
        // because the count is four both before and after.
        AppHost.idleUntil(() -> list.getAdapter() != before);
    }

    /** Lets the requests under way reach the server and come back. */
    private static void settle() throws InterruptedException {
        // The deadline is wall-clock time, so the wait lasts about a second however fast the idle
        // loop turns.
        long end = System.currentTimeMillis() + 1000;
        AppHost.idleUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Sends a local "pushNotification" broadcast with title and message extras, then passes 10
     * before the caller checks the notification manager.
     */
    private static void push(Activity nav, String title, String message) {
        Intent push = new Intent("pushNotification").putExtra("title", title).putExtra("message", message);
        LocalBroadcastManager.getInstance(nav).sendBroadcast(push);
        AppHost.pass(10);
    }

    /**
     * Scrolls to the position first, because findViewHolderForAdapterPosition returns null for
     * positions that are not laid out.
     */
    private static View row(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        AppHost.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The page's list once its first page of announcements is shown. */
    private static RecyclerView list(Activity nav, int id) throws InterruptedException {
        // Passes only once the list exists, has an adapter and has laid out row 0. The list is
        // then looked up again outside the lambda.
        AppHost.idleUntil(() -> {
            RecyclerView list = nav.findViewById(id);
            return list != null && list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null;
        });
        return nav.findViewById(id);
    }

    /**
     * Throws if the view is missing or is not a TextView. The ExpandableTextView description
     * qualifies as one.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
