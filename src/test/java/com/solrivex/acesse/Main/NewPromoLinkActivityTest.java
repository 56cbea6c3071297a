/*
 * Robolectric tests for the promo link screen, opened from row 2 of the menu tab after signing in
 * member 100200 against a stub API server started and stopped around each test. They check the
 * texts the server supplies, the share chooser, and the code-change dialog's red and green
 * replies. They also check how the screen handles expired tokens, 401 and 500 answers, and
 * repeated pulls. Tests wait with AppHost.idleUntil on visible state, such as the loader's
 * visibility or a field's text. Some compare Volley thread counts or stub request counters before
 * and after.
 */
package com.solrivex.acesse.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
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
public class NewPromoLinkActivityTest {

    private ApiServer api;

    @Before
    public void startHost() throws Exception {
        // No sign-in here: open() signs in itself, while tests that need the tab host sign in
        // first and call open(tabs).
        api = AppHost.start();
    }

    @After
    public void stopHost() {
        api.stop();
    }

    @Test
    public void promoScreenShowsTheLinkTheCodeAndTheServersTexts() throws Exception {
        NewPromoLinkActivity screen = open();
        // The link and the code both come from the member's promo page on the server.
        assertEquals("http://anna2019.promo.example", text(screen.promoLinkField));
        assertEquals("anna2019", text(screen.promoCodeField));
        assertEquals("Your promotion link", ((TextInputLayout) screen.findViewById(R.id.text_input_layout)).getHint().toString());
        assertEquals("Current code", ((TextInputLayout) screen.findViewById(R.id.input_promo_code)).getHint().toString());
        assertEquals("Invite with your link", text(screen.promoTextHeader1));
        assertEquals("Everyone who signs up through your link joins your team.", text(screen.promoText1));
        assertEquals("Make your code your own", text(screen.promoTextHeader2));
        assertEquals("Choose a code of at least 4 letters and digits.", text(screen.promoText2));
        assertEquals("Preset promos: SPRING, SUMMER", text(screen.presetPromos));
        assertEquals("Promo code", text(screen.editCodeView));
        assertEquals("New code", text(screen.newCodeTitle));
        assertEquals("Update", text(screen.applyButton));
    }

    @Test
    public void shareAndTheLinkStartAChooserSendingTheLink() throws Exception {
        NewPromoLinkActivity screen = open();
        // Both the share icon and the link field must produce the same chooser.
        for (View tapped : new View[] {screen.shareIcon, screen.promoLinkField}) {
            tapped.performClick();
            // getNextStartedActivity consumes the intent, so each tap's check sees only its own
            // chooser.
            Intent chooser = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps the actual send intent in EXTRA_INTENT.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals("http://anna2019.promo.example", send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void aRejectedCodeShowsRedAndStaysAnAcceptedOneShowsGreenAndReloads() throws Exception {
        NewPromoLinkActivity screen = open();
        screen.editIcon.performClick();
        assertTrue(screen.dialog.isShowing());

        screen.newCodeField.setText("benortiz");
        screen.applyButton.performClick();
        // The change request runs asynchronously, so the wait is for any reply text at all.
        AppHost.idleUntil(() -> text(screen.responseMessage).length() > 0);
        assertEquals("The promo code has already been taken.", text(screen.responseMessage));
        // Red text with the dialog still open, and the old code kept, mean a rejected code changes
        // nothing.
        assertEquals(screen.getResources().getColor(R.color.red_splash_screen), screen.responseMessage.getCurrentTextColor());
        assertTrue(screen.dialog.isShowing());
        assertEquals("anna2019", text(screen.promoCodeField));

        screen.newCodeField.setText("anna2020");
        screen.applyButton.performClick();
        // The code field changing shows the page was reloaded after the accepted change; the link
        // follows the new code too.
        AppHost.idleUntil(() -> text(screen.promoCodeField).equals("anna2020"));
        assertEquals("Your promo code has been updated.", text(screen.responseMessage));
        assertEquals(screen.getResources().getColor(R.color.green_toolbar), screen.responseMessage.getCurrentTextColor());
        assertEquals("http://anna2020.promo.example", text(screen.promoLinkField));
    }

    @Test
    public void anExpiredTokenLogsInAgainAndThePageArrives() throws Exception {
        Activity_tab tabs = AppHost.signIn("100200", "sunrise42");
        // Tokens expire after the sign-in but before the screen asks for its page.
        api.expireTokens();
        NewPromoLinkActivity screen = open(tabs);
        assertEquals("anna2019", text(screen.promoCodeField));
    }

    @Test
    public void pullsShareOneQueueAndAFailedPullShowsItsErrorOverTheGroupAndCanBePulledAgain() throws Exception {
        NewPromoLinkActivity screen = open();
        long threads = AppHost.volleyThreads();
        // Statuses in order 200, 500, 200; fail and mend switch the endpoint's answer before each
        // pull.
        for (int status : new int[] {200, 500, 200}) {
            if (status == 500) {
                api.fail("GET en/member/promo", 500);
            } else {
                api.mend("GET en/member/promo");
            }
            // Baselines taken before the pull, so the waits below need a new request and a new
            // dialog.
            int sent = api.received("GET en/member/promo");
            int dialogs = ShadowDialog.getShownDialogs().size();
            AppHost.pull(screen.swipeRefresh);
            // A pull has ended once a new request reached the server and the indicator is gone.
            AppHost.idleUntil(() -> api.received("GET en/member/promo") > sent && !refreshing(screen.swipeRefresh));
            if (status == 500) {
                AppHost.idleUntil(() -> ShadowDialog.getShownDialogs().size() > dialogs);
                // The dialog's context is unwrapped through ContextWrappers down to the Activity
                // that owns its window.
                Context owner = ShadowDialog.getLatestDialog().getContext();
                while (!(owner instanceof Activity)) {
                    owner = ((ContextWrapper) owner).getBaseContext();
                }
                // a dialog of a screen inside a tab group needs the group's window
                assertSame(screen.getParent(), owner);
            }
        }
        // Equal thread counts: the three pulls reuse one request queue instead of adding one each.
        assertEquals(threads, AppHost.volleyThreads());
    }

    @Test
    public void aPageAnswered401IsAskedForOnceMoreAfterALoginAndAPullLoadsItLater() throws Exception {
        Activity_tab tabs = AppHost.signIn("100200", "sunrise42");
        api.fail("GET en/member/promo", 401);
        // Opened by hand rather than with open(), which would wait for a loader that stays up
        // here.
        AppHost.tapRow((RecyclerView) AppHost.tab(tabs, 4).findViewById(R.id.recycler_menu), 2);
        AppHost.pass(200);
        NewPromoLinkActivity screen = (NewPromoLinkActivity) AppHost.shown(tabs);
        // Twelve real seconds let the retry after the login, run on its own thread, reach the
        // server.
        long end = System.currentTimeMillis() + 12000;
        AppHost.idleUntil(() -> System.currentTimeMillis() > end);
        // Volley sends each 401 twice: the request and the one retry after the login
        assertEquals(4, api.received("GET en/member/promo"));
        // The loader is still showing after the retries fail.
        assertEquals(View.VISIBLE, screen.loaderLayout.getVisibility());

        api.mend("GET en/member/promo");
        AppHost.pull(screen.swipeRefresh);
        // Once mended, a single pull loads the page and ends the loader.
        AppHost.idleUntil(() -> screen.loaderLayout.getVisibility() == View.GONE);
        assertEquals("anna2019", text(screen.promoCodeField));
    }

    @Test
    public void aCodeSentWithAnExpiredTokenIsSentAgainAfterTheLogin() throws Exception {
        NewPromoLinkActivity screen = open();
        // Expiring after the page loaded makes the code change itself the request that meets the
        // expired token.
        api.expireTokens();
        screen.editIcon.performClick();
        screen.newCodeField.setText("anna2020");
        screen.applyButton.performClick();
        AppHost.idleUntil(() -> text(screen.promoCodeField).equals("anna2020"));
        assertEquals("Your promo code has been updated.", text(screen.responseMessage));
    }

    /** Whether the layout shows its refresh indicator, the progress bar it holds beside its list. */
    private static boolean refreshing(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ProgressBar) {
                // Only the first ProgressBar child decides; with none the result is false.
                return layout.getChildAt(i).getVisibility() == View.VISIBLE;
            }
        }
        return false;
    }

    private static NewPromoLinkActivity open() throws InterruptedException {
        return open(AppHost.signIn("100200", "sunrise42"));
    }

    private static NewPromoLinkActivity open(Activity_tab tabs) throws InterruptedException {
        Activity menu = AppHost.tab(tabs, 4);
        AppHost.tapRow((RecyclerView) menu.findViewById(R.id.recycler_menu), 2);
        AppHost.pass(200);
        NewPromoLinkActivity screen = (NewPromoLinkActivity) AppHost.shown(tabs);
        // The loader hiding marks the page as loaded, so callers can read the fields right away.
        AppHost.idleUntil(() -> screen.loaderLayout.getVisibility() == View.GONE);
        return screen;
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }
}
