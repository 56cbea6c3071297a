/*
 * Robolectric tests for the PIN screen in two modes. After a fresh login, the form's intent
 * carries the member's profile JSON, and the PIN entered or skipped decides what gets stored. On a
 * launch with a stored member, the PIN entered is checked against the stored one. Stored members
 * are read back through MemberDao, and started activities through Robolectric's shadow. The login
 * path runs the real login form against the stub API server started before each test.
 */
package com.solrivex.acesse.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.solrivex.acesse.ActivityGroupTabs.Activity_tab;
import com.solrivex.acesse.R;
import com.solrivex.acesse.database.Account;
import com.solrivex.acesse.database.MemberDao;
import com.solrivex.acesse.host.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubapi.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PinCodeActivityTest {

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
    public void afterANewLogInFourDigitsAndRememberStoreTheMemberWithThePinAndFewerStay() throws Exception {
        Activity pin = pinAfterLogIn();
        // With three digits and Remember, the entry keeps the digits, nothing starts and nothing
        // is stored, even after a second.
        AppHost.pressPin(pin, "123");
        pin.findViewById(R.id.btn_remember).performClick();
        AppHost.pass(1000);
        assertEquals("123", ((EditText) pin.findViewById(R.id.txt_pin_entry)).getText().toString());
        assertNull(shadowOf(pin).peekNextStartedActivity());
        assertTrue(members(pin).isEmpty());

        // The fourth digit completes the PIN, and Remember now stores the member and opens the
        // tabs.
        AppHost.pressPin(pin, "4");
        pin.findViewById(R.id.btn_remember).performClick();
        assertEquals(Activity_tab.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
        // The stored row carries the form's credentials, the profile's first name and the full
        // PIN.
        Account stored = members(pin).get(0);
        assertEquals("100200", stored.getMemberId());
        assertEquals("sunrise42", stored.getPassword());
        assertEquals("Anna", stored.getFirstName());
        assertEquals("1234", stored.getPinCode());
    }

    @Test
    public void afterANewLogInSkipStoresTheMemberWithoutAPinAndOpensTheTabs() throws Exception {
        Activity pin = pinAfterLogIn();
        pin.findViewById(R.id.keyboardSkip).performClick();
        // Skip opens the tabs right away and still stores the member.
        assertEquals(Activity_tab.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
        assertEquals("100200", members(pin).get(0).getMemberId());

        // the next launch asks for no PIN
        Activity next = pinOnLaunch();
        assertEquals(Activity_tab.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aProfileThatLacksAFieldStoresNoMemberAndOpensNoTabs() throws Exception {
        Intent next = logInOnTheForm();
        // The profile loses presenter_id before the screen is built from the edited JSON.
        JSONObject profile = new JSONObject(next.getStringExtra("json"));
        profile.remove("presenter_id");
        Activity pin = Robolectric.buildActivity(PinCodeActivity.class, next.putExtra("json", profile.toString())).setup().get();
        AppHost.pressPin(pin, "1234");
        pin.findViewById(R.id.btn_remember).performClick();

        // An incomplete profile starts no activity, stores nothing and leaves the screen open.
        assertNull(shadowOf(pin).peekNextStartedActivity());
        assertTrue(members(pin).isEmpty());
        assertFalse(pin.isFinishing());
    }

    @Test
    public void onTheNextLaunchTheStoredPinOpensTheTabsAndAWrongOneShowsTheErrorAndStays() {
        // Stores a member with a password and a PIN, so the launch mode has a PIN to check
        // against.
        AppHost.storeMember("sunrise42", "2468");
        Activity pin = pinOnLaunch();
        AppHost.pressPin(pin, "1357");
        assertEquals("1357", ((EditText) pin.findViewById(R.id.txt_pin_entry)).getText().toString());
        // After a second the wrong PIN is cleared from the entry.
        AppHost.pass(1000);
        assertEquals("", ((EditText) pin.findViewById(R.id.txt_pin_entry)).getText().toString());
        assertNull(shadowOf(pin).peekNextStartedActivity());

        AppHost.pressPin(pin, "2468");
        assertEquals(Activity_tab.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
        // The right PIN opens the tabs and finishes the PIN screen.
        assertTrue(pin.isFinishing());
    }

    @Test
    public void exitClearsTheStoredMemberAndReturnsToTheLoginForm() {
        AppHost.storeMember("sunrise42", "2468");
        Activity pin = pinOnLaunch();
        pin.findViewById(R.id.keyboardExit).performClick();
        // Exit opens the login form and deletes the stored member.
        assertEquals(MainActivity.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
        assertTrue(members(pin).isEmpty());
    }

    private static Activity pinAfterLogIn() throws InterruptedException {
        return Robolectric.buildActivity(PinCodeActivity.class, logInOnTheForm()).setup().get();
    }

    /** The PIN screen's intent, with the member's profile, that the login form starts once member 100200 logged in. */
    private static Intent logInOnTheForm() throws InterruptedException {
        // Fills in and submits the real login form, then waits until the reply from the stub
        // server starts the next activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.et_member_id)).setText("100200");
        ((EditText) main.findViewById(R.id.et_password)).setText("sunrise42");
        main.findViewById(R.id.btn_log_in).performClick();
        AppHost.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /** The PIN screen as SplashScreen opens it on a launch with a stored member. */
    private static Activity pinOnLaunch() {
        // Only the status extra is set, with no profile JSON.
        return Robolectric.buildActivity(PinCodeActivity.class, new Intent().putExtra("status", "this")).setup().get();
    }

    private static List<Account> members(Activity activity) {
        // A new DAO on the activity's context reads every stored member on each call.
        return new MemberDao(activity).getAllMembers();
    }
}
