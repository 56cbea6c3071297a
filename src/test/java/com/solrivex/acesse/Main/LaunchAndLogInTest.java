/*
 * Covers the app's entry: the splash screen's delayed hand-off to the login form, a successful
 * log-in that passes the member's data to the PIN screen, a wrong password answered by the
 * server's message, and a failed member request after the log-in. A stub server is started before
 * and stopped after each test. logIn builds MainActivity, fills in member id and password and
 * clicks the log-in button; the tests then poll for a started activity, a text or a closed dialog.
 */
package com.solrivex.acesse.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solrivex.acesse.R;
import com.solrivex.acesse.host.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubapi.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchAndLogInTest {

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
    public void withNoStoredMemberSplashOpensTheLoginFormAfterItsDelay() {
        // With no stored member, nothing has started after 1000, but after a further 1000 the
        // splash has opened the login form.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        AppHost.pass(1000);
        assertNull(shadowOf(splash).peekNextStartedActivity());

        AppHost.pass(1000);
        Activity main = AppHost.follow(splash);
        assertTrue(main instanceof MainActivity);
        assertTrue(main.findViewById(R.id.et_member_id).isShown());
        assertTrue(main.findViewById(R.id.et_password).isShown());
        assertTrue(main.findViewById(R.id.btn_log_in).isShown());
    }

    @Test
    public void logInReachesThePinScreenWithTheMembersData() throws Exception {
        // The thread count before the log-in lets the check below allow at most four new Volley
        // threads.
        long threads = AppHost.volleyThreads();
        MainActivity main = logIn("100200", "sunrise42");
        AppHost.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // log-in, member and staff requests on one queue
        assertTrue(AppHost.volleyThreads() - threads <= 4);

        Intent next = shadowOf(main).peekNextStartedActivity();
        assertEquals(PinCodeActivity.class.getName(), next.getComponent().getClassName());
        // The PIN screen receives status "new", the member id, the member JSON and a staff flag as
        // string extras.
        assertEquals("new", next.getStringExtra("status"));
        assertEquals("100200", next.getStringExtra("member_id"));
        JSONObject member = new JSONObject(next.getStringExtra("json"));
        assertEquals("Anna", member.getString("first_name"));
        assertEquals("1546300800", member.getString("reg_date"));
        // The staff flag travels as the string "false", not as a boolean.
        assertEquals("false", next.getStringExtra("staff"));

        Activity pin = AppHost.follow(main);
        // Status "new" goes with the prompt to come up with a PIN and a visible remember button.
        assertEquals(pin.getString(R.string.come_up_with_a_pin_code),
                ((TextView) pin.findViewById(R.id.tv_info)).getText().toString());
        assertTrue(pin.findViewById(R.id.btn_remember).isShown());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStaysOnTheForm() throws Exception {
        MainActivity main = logIn("100200", "wrong");
        View root = main.getWindow().getDecorView();
        // Searches every TextView in the activity's window for the server's exact message.
        AppHost.idleUntil(() -> findText(root, "Invalid member id or password"));

        assertNull(shadowOf(main).peekNextStartedActivity());
        assertFalse(main.isFinishing());
        assertTrue(main.findViewById(R.id.btn_log_in).isShown());
    }

    @Test
    public void aFailedMemberRequestAfterTheLogInClosesTheSpinnerOnTheForm() throws Exception {
        // Only the member request fails; the log-in itself succeeds.
        api.fail("GET en/member", 500);
        MainActivity main = logIn("100200", "sunrise42");
        // The spinner is the latest dialog, open right after the click.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        AppHost.idleUntil(() -> !spinner.isShowing());

        // A single member request shows the 500 was not sent again.
        assertEquals(1, api.received("GET en/member"));
        assertNull(shadowOf(main).peekNextStartedActivity());
        assertTrue(main.findViewById(R.id.btn_log_in).isShown());
    }

    private static MainActivity logIn(String memberId, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.et_member_id)).setText(memberId);
        ((EditText) main.findViewById(R.id.et_password)).setText(password);
        main.findViewById(R.id.btn_log_in).performClick();
        return main;
    }

    /**
     * Depth-first search that succeeds on the first TextView whose whole text equals the given
     * string.
     */
    private static boolean findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
