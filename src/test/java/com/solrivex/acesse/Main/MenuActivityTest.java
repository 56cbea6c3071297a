/*
 * Tests the menu tab (index 4) of the signed-in host. The checks cover its seven rows (names, icon
 * glyphs and their font), that the first six rows open their screens inside the tab group and that
 * back returns to the menu, and log-out. Log-out must remove the stored member, end the session on
 * the server and start only a PIN screen with status "delete", which in turn leads to the login
 * form. logOut taps the last row, removes the group's activities and waits for the push token to
 * change; it then checks the Volley thread count is back where it was and returns every activity
 * the menu started.
 */
package com.solrivex.acesse.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solrivex.acesse.ActivityGroupTabs.Activity_tab;
import com.solrivex.acesse.ActivityGroupTabs.AnimatedActivity;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.database.MemberDao;
import com.solrivex.acesse.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stubapi.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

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
    public void menuListsItsSevenRowsAndTheFirstSixOpenTheirScreens() throws Exception {
        Activity_tab tabs = AppHost.signIn("100200", "sunrise42");
        Activity menu = AppHost.tab(tabs, 4);
        RecyclerView list = menu.findViewById(R.id.recycler_menu);
        int[] names = {R.string.account_details__navigation, R.string.gameplan__navigation,
                R.string.promotion_link__navigation, R.string.support_center, R.string.events_navigation,
                R.string.tutorials, R.string.log_out__navigation};
        // Removing "M" leaves seven characters, one per row in order, each compared with its row's
        // tv_id text.
        String glyphs = "gfMlSETL".replace("M", "");
        assertEquals(7, list.getAdapter().getItemCount());
        for (int row = 0; row < 7; row++) {
            // Each row is scrolled into view and given time before its view holder is read.
            list.scrollToPosition(row);
            AppHost.pass(50);
            TextView glyph = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.tv_id);
            assertEquals(menu.getString(names[row]), text(list.findViewHolderForAdapterPosition(row).itemView, R.id.tv_name));
            assertEquals(String.valueOf(glyphs.charAt(row)), glyph.getText().toString());
            // The glyph must use the very same Typeface instance the icomoon font resource
            // returns.
            assertSame(ResourcesCompat.getFont(menu, R.font.icomoon), glyph.getTypeface());
        }
        list.scrollToPosition(0);
        AppHost.pass(50);
        Class<?>[] screens = {NewAccounDetails.class, SubscriptionsActivity.class, NewPromoLinkActivity.class,
                NewSupportActivity.class, NewEvents.class, TutorialActivity.class};
        // Only the first six rows open screens; the seventh, log-out, is covered by its own tests.
        for (int row = 0; row < 6; row++) {
            AppHost.tapRow(list, row);
            AppHost.pass(200);
            assertEquals(screens[row], AppHost.shown(tabs).getClass());
            // The group's current activity is an AnimatedActivity whose animator must be showing
            // the opened screen's decor view.
            assertSame(AppHost.shown(tabs).getWindow().getDecorView(), ((AnimatedActivity) tabs.getCurrentActivity()).animator.getCurrentView());
            // Back is sent to the group's current activity, not to the opened screen, and the menu
            // must be shown again afterwards.
            tabs.getCurrentActivity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            AppHost.pass(300);
            assertSame(menu, AppHost.shown(tabs));
        }
    }

    @Test
    public void logOutClearsTheMemberEndsTheSessionAndShowsTheLoginForm() throws Exception {
        Activity_tab tabs = AppHost.signIn("100200", "sunrise42");
        // The session token is kept before log-out so the server can be asked about it afterwards.
        String session = AppState.authToken;
        Activity menu = AppHost.tab(tabs, 4);

        List<Intent> started = logOut(menu);
        assertEquals("[delete]", statuses(started));
        assertTrue(new MemberDao(menu).getAllMembers().isEmpty());
        // The old token now gets 401 from the member route, so the session ended on the server.
        assertEquals(401, memberStatus(session));
        // The captured "delete" intent is run through a real PinCodeActivity, which opens the
        // login form.
        Activity pin = Robolectric.buildActivity(PinCodeActivity.class, started.get(0)).setup().get();
        Activity main = AppHost.follow(pin);
        assertTrue(main instanceof MainActivity);
        assertTrue(main.findViewById(R.id.btn_log_in).isShown());
    }

    @Test
    public void logOutOfAMemberWithAPinOpensNoPinScreenOverTheLoginForm() throws Exception {
        MainActivity form = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.et_member_id)).setText("100200");
        ((EditText) form.findViewById(R.id.et_password)).setText("sunrise42");
        form.findViewById(R.id.btn_log_in).performClick();
        AppHost.idleUntil(() -> shadowOf(form).peekNextStartedActivity() != null);
        Activity pinSetup = AppHost.follow(form);
        // Entering one, two, three, four and remembering it gives the member a PIN before the tab
        // host opens.
        for (int key : new int[] {R.id.keyboardNumberOne, R.id.keyboardNumberTwo, R.id.keyboardNumberThree, R.id.keyboardNumberFour}) {
            pinSetup.findViewById(key).performClick();
        }
        pinSetup.findViewById(R.id.btn_remember).performClick();
        Activity_tab tabs = (Activity_tab) AppHost.follow(pinSetup);
        AppHost.idleUntil(() -> AppHost.shown(tabs) != null);

        // no PinCodeActivity "now" follows, which would ask the PIN of a member no longer stored
        assertEquals("[delete]", statuses(logOut(AppHost.tab(tabs, 4))));
    }

    /**
     * Taps the last row, lets the login form that opens close the tabs (as its new task does), and
     * waits for the server's answer; the screens the app asked for.
     */
    private static List<Intent> logOut(Activity menu) throws InterruptedException {
        // The push token is read before tapping, so the wait below can tell when it has been
        // replaced.
        String pushToken = FirebaseInstanceId.getInstance().getToken();
        RecyclerView list = menu.findViewById(R.id.recycler_menu);
        list.scrollToPosition(6);
        AppHost.pass(50);
        // Counted just before the tap, for the thread check after the menu is gone.
        long threads = AppHost.volleyThreads();
        AppHost.tapRow(list, 6);
        AppHost.pass(200);
        ((ActivityGroup) menu.getParent()).getLocalActivityManager().removeAllActivities();
        // the app deletes its push token once the server has taken the log-out
        AppHost.idleUntil(() -> !pushToken.equals(FirebaseInstanceId.getInstance().getToken()));
        // After the token change, a real-time sleep and a pass leave room for the remaining
        // responses and queue shutdown.
        Thread.sleep(300);
        AppHost.pass(100);
        // the closed menu let its request queue go
        assertEquals(threads, AppHost.volleyThreads());
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity consumes each intent, so the loop collects every started activity
        // in order until none is left.
        for (Intent next; (next = shadowOf(menu).getNextStartedActivity()) != null; ) {
            started.add(next);
        }
        return started;
    }

    /**
     * PIN screen intents reduce to their status extra, and any other intent is written out whole,
     * so an unexpected screen shows in a failed comparison. A single delete PIN intent gives
     * "[delete]".
     */
    private static String statuses(List<Intent> started) {
        List<String> out = new ArrayList<>();
        for (Intent intent : started) {
            out.add(intent.getComponent().getShortClassName().endsWith("PinCodeActivity") ? intent.getStringExtra("status") : intent.toString());
        }
        return out.toString();
    }

    /**
     * A plain GET on the stub's member route with the raw token as Authorization; only the status
     * code is read.
     */
    private int memberStatus(String authorization) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(api.baseUrl() + "en/member").openConnection();
        connection.setRequestProperty("Authorization", authorization);
        return connection.getResponseCode();
    }

    private static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
