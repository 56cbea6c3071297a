/*
 * Drives the signed-in tab screen through AppHost against a local API server that each test starts
 * and then stops. It checks the five tabs, their root screens and icon colors, and pushing,
 * popping and resetting screens in the Menu tab. It also covers how the auth token comes from the
 * PIN screen or from a fresh login, messaging topics by member level, the PIN lock on return, the
 * reload flag on activity results, and that a push broadcast is handled once. Helpers log in
 * through the real form and keypad, open the tutorials row and read the subscribed topics by
 * reflection.
 */
package com.solrivex.acesse.ActivityGroupTabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.solrivex.acesse.Main.MainActivity;
import com.solrivex.acesse.Main.MainActivityNavigation;
import com.solrivex.acesse.Main.NotificationActivity;
import com.solrivex.acesse.Main.PinCodeActivity;
import com.solrivex.acesse.Main.Profile;
import com.solrivex.acesse.Main.SplashScreen;
import com.solrivex.acesse.Main.Stats;
import com.solrivex.acesse.Main.TutorialActivity;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.host.AppHost;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import stubapi.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityTabTest {

    /**
     * Indexed by digit value, so type() maps the character '7' to DIGITS[7]; the order must stay 0
     * through 9.
     */
    private static final int[] DIGITS = {R.id.keyboardNumberZero, R.id.keyboardNumberOne, R.id.keyboardNumberTwo,
            R.id.keyboardNumberThree, R.id.keyboardNumberFour, R.id.keyboardNumberFive, R.id.keyboardNumberSix,
            R.id.keyboardNumberSeven, R.id.keyboardNumberEight, R.id.keyboardNumberNine};

    /**
     * The expected root class for each tab index from 0 to 4, in tab order.
     */
    private static final Class<?>[] ROOTS = {Profile.class, MainActivityNavigation.class, Stats.class,
            NotificationActivity.class, com.solrivex.acesse.Main.MenuActivity.class};

    private ApiServer api;

    @Before
    public void startHost() throws Exception {
        api = AppHost.start();
        // Cleared before each test, so the topic assertions see only that test's subscriptions.
        topics().clear();
    }

    @After
    public void stopHost() {
        api.stop();
    }

    @Test
    public void afterThePinFiveTabsShowProfileFirstAndATapShowsThatTabsRoot() throws Exception {
        Activity_tab tabs = AppHost.signIn("100200", "sunrise42");

        assertEquals(5, tabs.tabWidget.getChildCount());
        assertTrue(AppHost.shown(tabs) instanceof Profile);
        assertIcons(tabs, 0);

        // Visits tabs 1 to 4 and then goes back to 0, so each tab is checked once as the selected
        // one, including the return to Profile.
        for (int i : new int[] {1, 2, 3, 4, 0}) {
            assertEquals(ROOTS[i], AppHost.tab(tabs, i).getClass());
            assertIcons(tabs, i);
        }
    }

    @Test
    public void aMenuRowPushesItsScreenBackPopsItAndTappingTheShownTabAgainResetsItsStack() throws Exception {
        // a member's finger keeps the screen in touch mode, as on a phone: nothing in the tab has focus
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Activity_tab tabs = AppHost.signIn("100200", "sunrise42");
        Activity menu = openTutorials(tabs);

        // A full back press, down then up, inside the Menu tab must pop the tutorials screen back
        // to the same menu instance without finishing the tab screen.
        tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.pass(300);
        assertSame(menu, AppHost.shown(tabs));
        assertFalse(tabs.isFinishing());

        openTutorials(tabs);
        // Tapping the Menu tab while its tutorials screen is shown resets the stack: openTutorials
        // had left it at two entries, and it must drop to one fresh root.
        Activity root = AppHost.tab(tabs, 4);
        assertTrue(root instanceof com.solrivex.acesse.Main.MenuActivity);
        assertEquals(1, ((AnimatedActivity) tabs.getCurrentActivity()).backStack.size());
        // the fresh root works as the first one did
        openTutorials(tabs);

        // Each tab is tapped twice, and the second tap on the already shown tab must still leave a
        // root of the expected class.
        for (int i = 1; i < 4; i++) {
            AppHost.tab(tabs, i);
            assertEquals(ROOTS[i], AppHost.tab(tabs, i).getClass());
        }
    }

    @Test
    public void theTokenFromThePinScreenBecomesTheAuthToken() throws Exception {
        // The Token extra that the PIN screen put on the intent must start with "Bearer " and be
        // copied unchanged into AppState.authToken.
        ActivityController<Activity_tab> tabs = signInWithPin("2580");

        String token = tabs.getIntent().getStringExtra("Token");
        assertTrue(token.startsWith("Bearer "));
        assertEquals(token, AppState.authToken);
    }

    @Test
    public void withoutATokenAfterALaunchTheTabsLogInWithTheStoredMember() throws Exception {
        AppHost.signIn("100200", "sunrise42");
        api.stop();
        // Restarting the server drops every token it issued, so after the splash and PIN screens
        // the tabs must log in again with the member stored by the first sign-in.
        api = AppHost.start(); // a new process: no token, and the server knows none issued before

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        AppHost.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Activity pin = AppHost.follow(splash);
        // The splash leads to a PIN screen with status "this", which starts the tabs without a
        // Token extra.
        assertEquals("this", pin.getIntent().getStringExtra("status"));
        Intent next = shadowOf(pin).peekNextStartedActivity();
        assertNull(next.getStringExtra("Token"));
        Activity_tab tabs = (Activity_tab) AppHost.follow(pin);

        // A new Bearer token and the profile showing the member's number show that the tabs logged
        // in on their own.
        AppHost.idleUntil(() -> AppState.authToken.startsWith("Bearer "));
        Activity profile = AppHost.shown(tabs);
        AppHost.idleUntil(() -> "#100200".contentEquals(((TextView) profile.findViewById(R.id.member_txt)).getText()));
    }

    @Test
    public void theStoredMemberIsSubscribedToAllAndAsAConsultantToConsultantAnnouncements() throws Exception {
        AppHost.signIn("100200", "sunrise42");

        // The stored member gets both topics, while the member in the next test gets only the
        // all-members topic.
        assertEquals(new HashSet<>(Arrays.asList("announcements_all", "announcements_consultant")), topics());
    }

    @Test
    public void aMemberAtLevel12IsNotSubscribedToConsultantAnnouncements() throws Exception {
        AppHost.signIn("100600", "harbor12");

        assertEquals(new HashSet<>(Arrays.asList("announcements_all")), topics());
    }

    @Test
    public void comingBackToTheAppAsksThePinAndTheStoredPinReturnsToTheTabs() throws Exception {
        ActivityController<Activity_tab> tabs = signInWithPin("2580");
        Activity profile = AppHost.shown(tabs.get());
        assertNull(shadowOf((Activity) tabs.get()).getNextStartedActivity());

        // Stopping and restarting the tab screen must start the PIN screen with status "now".
        tabs.pause().stop();
        tabs.restart().start().resume();
        Intent lock = shadowOf((Activity) tabs.get()).peekNextStartedActivity();
        assertEquals(PinCodeActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals("now", lock.getStringExtra("status"));

        Activity pin = AppHost.follow(tabs.get());
        // The tabs are stopped again while the PIN screen is in front, as happens on a phone.
        tabs.pause().stop();
        assertEquals("#100200 " + pin.getString(R.string.you_pincode),
                ((TextView) pin.findViewById(R.id.tv_info)).getText().toString());
        // Typing the stored PIN finishes the PIN screen; coming back afterwards must not ask again
        // and must show the same profile instance.
        type(pin, "2580");
        assertTrue(pin.isFinishing());

        tabs.restart().start().resume();
        assertNull(shadowOf((Activity) tabs.get()).getNextStartedActivity());
        assertSame(profile, AppHost.shown(tabs.get()));
    }

    @Test
    public void aResultFromAnotherScreenClearsTheReloadFlagAndLeavesTheScreensAsTheyAre() throws Exception {
        Activity_tab tabs = AppHost.signIn("100200", "sunrise42");
        Activity profile = AppHost.shown(tabs);
        assertFalse(tabs.reloadPending);

        tabs.reloadPending = true;
        // RESULT_OK leaves the flag set, while result code 2222 clears it; neither result changes
        // the selected tab or the shown profile.
        shadowOf((Activity) tabs).callOnActivityResult(0, Activity.RESULT_OK, null);
        assertTrue(tabs.reloadPending);
        shadowOf((Activity) tabs).callOnActivityResult(0, 2222, new Intent());
        assertFalse(tabs.reloadPending);

        assertEquals(0, tabs.tabHost.getCurrentTab());
        assertSame(profile, AppHost.shown(tabs));
    }

    @Test
    public void theAnnouncementsTabHandlesAPushOnceAfterItWasReopenedAndThePhoneLeftAndResumedIt() throws Exception {
        ActivityController<Activity_tab> tabs = signInWithPin("2580");
        AppHost.tab(tabs.get(), 1);
        // The second tap on tab 1 resets it, so nav is a newly created root; the two pause and
        // resume cycles that follow must not make the push count twice.
        Activity nav = AppHost.tab(tabs.get(), 1); // a fresh root screen
        for (int i = 0; i < 2; i++) {
            tabs.pause().resume();
        }
        // Clearing the log first makes the count below cover only this one broadcast.
        ShadowLog.clear();
        LocalBroadcastManager.getInstance(nav).sendBroadcast(new Intent("pushNotification").putExtra("title", "News").putExtra("message", "1"));
        AppHost.pass(10);
        assertEquals(1, ShadowLog.getLogsForTag("NotificationCount").size());
    }

    /** Logs in on the form and keeps {@code pin} as the member's PIN; the tab screen it opens. */
    private ActivityController<Activity_tab> signInWithPin(String pin) throws InterruptedException {
        // Goes through the real login form, the keypad and the remember button, so the tab screen
        // is built from the exact intent the PIN screen starts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.et_member_id)).setText("100200");
        ((EditText) main.findViewById(R.id.et_password)).setText("sunrise42");
        main.findViewById(R.id.btn_log_in).performClick();
        AppHost.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Activity pinScreen = AppHost.follow(main);
        type(pinScreen, pin);
        pinScreen.findViewById(R.id.btn_remember).performClick();
        ActivityController<Activity_tab> tabs =
                Robolectric.buildActivity(Activity_tab.class, shadowOf(pinScreen).getNextStartedActivity()).setup();
        // Returns only once the first tab's screen exists.
        AppHost.idleUntil(() -> AppHost.shown(tabs.get()) != null);
        return tabs;
    }

    private static void type(Activity pinScreen, String digits) {
        for (char digit : digits.toCharArray()) {
            // digit - '0' turns a character into its index, so '5' - '0' = 5; a non-digit
            // character would fall outside the array.
            pinScreen.findViewById(DIGITS[digit - '0']).performClick();
        }
    }

    private static Activity openTutorials(Activity_tab tabs) throws InterruptedException {
        Activity menu = AppHost.tab(tabs, 4);
        // Row 5 of the menu list opens the tutorials screen, leaving two entries on the stack: the
        // menu root and the tutorials screen.
        AppHost.tapRow((RecyclerView) menu.findViewById(R.id.recycler_menu), 5);
        AppHost.pass(200);
        assertTrue(AppHost.shown(tabs) instanceof TutorialActivity);
        assertEquals(2, ((AnimatedActivity) tabs.getCurrentActivity()).backStack.size());
        return menu;
    }

    /** Each indicator holds its tab layout's glyph in the icomoon font, red when its tab is shown. */
    private static void assertIcons(Activity_tab tabs, int current) {
        for (int i = 0; i < 5; i++) {
            TextView icon = tabs.tabWidget.getChildAt(i).findViewById(R.id.tab_icon);
            assertSame(ResourcesCompat.getFont(tabs, R.font.icomoon), icon.getTypeface());
            // The selected tab's icon must have one fixed ARGB color and every other icon the
            // other, both compared as ints with getCurrentTextColor.
            assertEquals(i == current ? 0xFFDE0F01 : 0xFF1A274E, icon.getCurrentTextColor());
        }
    }

    private static Set<String> topics() {
        // Reads the private "topics" field by reflection, so this helper depends on the
        // FirebaseMessaging class on the test classpath having a field by that name.
        return ReflectionHelpers.getField(FirebaseMessaging.getInstance(), "topics");
    }
}
