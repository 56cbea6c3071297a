/*
 * Drives the Tutorials screen end to end under Robolectric. Each test starts the ApiServer through
 * AppHost, signs in and opens Tutorials from the Menu tab. It then watches the screen's
 * ExpandableListView, loader and pull-to-refresh layout while the server replies normally or with
 * forced failures. The helpers address rows by flat position, so group and child rows count in the
 * order the list lays them out. The @Before and @After pair gives each test its own server.
 */
package com.solrivex.acesse.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrivex.acesse.ActivityGroupTabs.Activity_tab;
import com.solrivex.acesse.R;
import com.solrivex.acesse.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubapi.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    /**
     * Set afresh before each test; tests use it both to force failures and to count requests by
     * their "METHOD path" key.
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
    public void tutorialsListsCategoriesThatExpandAndATapOpensTheLinkInTheBrowser() throws Exception {
        TutorialActivity screen = open();
        ExpandableListView list = screen.findViewById(R.id.tutorials_list);
        // Waits until two rows are laid out: with both groups collapsed, those are the two
        // category headers.
        AppHost.idleUntil(() -> list.getExpandableListAdapter() != null && list.getChildCount() == 2);

        ExpandableListAdapter categories = list.getExpandableListAdapter();
        assertEquals("Getting started", text(list, 0));
        assertEquals("Plans", text(list, 1));
        assertEquals(2, categories.getChildrenCount(0));

        // Expanding group 0 inserts its two children at flat positions 1 and 2, which pushes the
        // second category header to position 3, as the next asserts check.
        tap(list, 0);
        assertTrue(list.isGroupExpanded(0));
        assertEquals("Your first log-in", text(list, 1));
        assertEquals("Setting a PIN", text(list, 2));
        assertEquals("Plans", text(list, 3));

        // Flat position 2 is the second child of the first group; tapping it must make the screen
        // start an ACTION_VIEW intent carrying that tutorial's link.
        tap(list, 2);
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://learn.company.example/start/pin", browser.getDataString());
    }

    @Test
    public void aFailedLoadEndsTheLoaderAndSpinnerSoAPullAsksAgainOnTheSameQueue() throws Exception {
        api.fail("GET en/tutorials", 422); // an error the screen shows nothing for
        TutorialActivity screen = open();
        // The loader hiding marks the first request as finished, so the Volley thread count taken
        // next is the baseline for the refreshes.
        AppHost.idleUntil(() -> screen.findViewById(R.id.rl_loader_tutorial).getVisibility() == View.GONE);
        long threads = AppHost.volleyThreads();
        // Each of three pulls must send one more request and let the spinner stop; asked is
        // recorded before the pull so the wait counts only the new request.
        for (int pull = 0; pull < 3; pull++) {
            int asked = api.received("GET en/tutorials");
            ViewGroup layout = screen.findViewById(R.id.swipeRefreshTutorial);
            AppHost.pull(layout);
            AppHost.idleUntil(() -> api.received("GET en/tutorials") > asked && !spinning(layout));
        }
        // No dispatcher threads over the baseline means the pulls reused the existing request
        // queue instead of starting one per pull.
        assertTrue(AppHost.volleyThreads() <= threads);
    }

    @Test
    public void tutorialsThatKeepFailingAreAskedForOnceMoreThenOneErrorShows() throws Exception {
        api.fail("GET en/tutorials", 500);
        TutorialActivity screen = open();
        // Waits a fixed 11 seconds of real time rather than for a condition, because the test
        // checks what must not happen: no third request and no second dialog.
        long end = System.currentTimeMillis() + 11000;
        AppHost.idleUntil(() -> System.currentTimeMillis() > end);
        // Two requests: the first and a single repeat.
        assertEquals(2, api.received("GET en/tutorials"));
        // Only AlertDialog instances are counted, so other dialogs shown do not change the total.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(AlertDialog.class::isInstance).count());
        assertEquals(View.GONE, screen.findViewById(R.id.rl_loader_tutorial).getVisibility());
    }

    /** Signs in and opens Tutorials from the menu. */
    private static TutorialActivity open() throws InterruptedException {
        // Menu is tab 4 and row 5 of its RecyclerView opens Tutorials; pass(200) lets the tab
        // group push the new screen before the wait checks the top of its stack.
        Activity_tab tabs = AppHost.signIn("100200", "sunrise42");
        Activity menu = AppHost.tab(tabs, 4);
        AppHost.tapRow((RecyclerView) menu.findViewById(R.id.recycler_menu), 5);
        AppHost.pass(200);
        AppHost.idleUntil(() -> AppHost.shown(tabs) instanceof TutorialActivity);
        return (TutorialActivity) AppHost.shown(tabs);
    }

    /** Whether the pull-to-refresh spinner of this layout shows. */
    private static boolean spinning(ViewGroup layout) {
        // Only direct children are checked, and isShown is true only when the ProgressBar and all
        // its ancestors are visible.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ProgressBar && layout.getChildAt(i).isShown()) {
                return true;
            }
        }
        return false;
    }

    /** Taps the list's row at a flat position, as the list reports a tap, once it is laid out. */
    private static void tap(ExpandableListView list, int position) throws InterruptedException {
        // performItemClick goes through the list's own click handling, which expands a group or
        // reports a child click; the view passed is the row at that child index, so the position
        // must be on screen.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // Advances the clock 20 ms per round until no layout is pending, so the rows added by an
        // expansion exist before text reads them.
        AppHost.idleUntil(() -> {
            AppHost.pass(20);
            return !list.isLayoutRequested();
        });
    }

    /** The text of the row shown at a flat position (a category's or a tutorial's). */
    private static String text(ExpandableListView list, int position) {
        // Expects each row's first child to be the TextView with its title; any other row layout
        // throws ClassCastException.
        return ((TextView) ((ViewGroup) list.getChildAt(position)).getChildAt(0)).getText().toString();
    }
}
