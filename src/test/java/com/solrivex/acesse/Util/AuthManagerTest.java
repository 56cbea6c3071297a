/*
 * Checks AuthManager.login through the screens that trigger it. Most tests store a member, open
 * PinCodeActivity, enter the PIN and follow to the tab screen, whose opening logs in. They then
 * check AppState.authToken and loggedIn, the members table through MemberDao, and any activity
 * started next. One test calls login directly to count Volley threads, and the last drives the
 * account details form after the server's tokens expire.
 */
package com.solrivex.acesse.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.solrivex.acesse.ActivityGroupTabs.Activity_tab;
import com.solrivex.acesse.Main.MainActivity;
import com.solrivex.acesse.Main.PinCodeActivity;
import com.solrivex.acesse.R;
import com.solrivex.acesse.database.MemberDao;
import com.solrivex.acesse.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubapi.ApiServer;

/** AuthManager.login as the tab screen calls it when it opens without a token. */
@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {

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
    public void aValidMemberGetsANewToken() throws Exception {
        AppHost.storeMember("sunrise42", "2468");
        openTabs();
        // The wait needs the token to carry the "Bearer " prefix; the stored member row must still
        // be the only one afterwards.
        AppHost.idleUntil(() -> AppState.authToken.startsWith("Bearer "));
        assertTrue(AppState.loggedIn);
        assertEquals(1, new MemberDao(Robolectric.buildActivity(Activity.class).get()).getAllMembers().size());
    }

    @Test
    public void logInsAgainAsTheAnnouncementsScreenDoesOnEachResumeUseOneQueue() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        AuthManager auth = new AuthManager();
        // Taken before any login, so the check allows at most one new queue (four dispatcher
        // threads each, per volleyThreads) across the three logins.
        long threads = AppHost.volleyThreads();
        for (int i = 0; i < 3; i++) {
            // Clearing the token before each round makes the wait below see the token from this
            // round's reply, not the one left by the previous round.
            AppState.authToken = "";
            auth.login(screen, "100200", "sunrise42", new MemberDao(screen));
            AppHost.idleUntil(() -> AppState.authToken.startsWith("Bearer "));
        }
        assertTrue(AppHost.volleyThreads() - threads <= 4);
    }

    @Test
    public void aMemberTheServerRejectsIsClearedAndTheLoginFormOpens() throws Exception {
        // Stores a password the server does not accept, so login receives a rejection.
        AppHost.storeMember("changed-elsewhere", "2468");
        Activity_tab tabs = openTabs();
        // The rejection must start MainActivity, and the checks below expect the member row, token
        // and loggedIn all reset.
        AppHost.idleUntil(() -> shadowOf((Activity) tabs).peekNextStartedActivity() != null);
        Intent next = shadowOf((Activity) tabs).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new MemberDao(tabs).getAllMembers().isEmpty());
        assertEquals("", AppState.authToken);
        assertFalse(AppState.loggedIn);
    }

    @Test
    public void aNotFoundReplyLeavesTheSessionAsItWas() throws Exception {
        ApiEndpoints.baseUrl = api.baseUrl() + "v0/"; // a base the stand-in does not serve: every path is 404
        AppHost.storeMember("sunrise42", "2468");
        Activity_tab tabs = openTabs();
        // Polls the main looper for 1.5 s of real time instead of waiting on a condition, since
        // the expected outcome is that nothing changes: no activity started, the member kept and
        // the token still empty.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertNull(shadowOf((Activity) tabs).peekNextStartedActivity());
        assertEquals(1, new MemberDao(tabs).getAllMembers().size());
        assertEquals("", AppState.authToken);
    }

    @Test
    public void aFailedPhoneSaveOnAccountDetailsChecksTheNetworkAndClosesItsSpinner() throws Exception {
        Activity_tab tabs = AppHost.signIn("100200", "sunrise42");
        // Expiring the tokens makes the phone save fail on authorization; the test then needs the
        // progress dialog to close while the details screen stays open.
        api.expireTokens();
        Activity menu = AppHost.tab(tabs, 4);
        // Row 0 of the Menu tab's list opens the account details screen.
        AppHost.tapRow((RecyclerView) menu.findViewById(R.id.recycler_menu), 0);
        AppHost.pass(200);
        Activity details = AppHost.shown(tabs);
        ((EditText) details.findViewById(R.id.et_phone_prof)).setText("+1 555 765 4321");
        details.findViewById(R.id.button2).performClick();
        // Read right after the click so it is the dialog the save opened.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        AppHost.idleUntil(() -> !spinner.isShowing());
        assertFalse(details.isFinishing());
    }

    private static Activity_tab openTabs() {
        // Opens the PIN screen with extra status "this", then presses the PIN each caller stored;
        // follow starts what the PIN screen asked for, cast to the tab screen.
        Activity pin = Robolectric.buildActivity(PinCodeActivity.class, new Intent().putExtra("status", "this")).setup().get();
        AppHost.pressPin(pin, "2468");
        return (Activity_tab) AppHost.follow(pin);
    }
}
