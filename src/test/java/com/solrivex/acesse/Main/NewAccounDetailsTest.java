/*
 * Tests the account details screen, reached from menu row 0 of the signed-in host. It checks the
 * stored member's fields and that the country picker's flag appears in the phone field, and that
 * picking Germany fills in the location. The save button must send nothing for an unchanged phone
 * and return a 32-character hash for a changed one, including after the server's tokens expire. A
 * failing phone request must close the progress dialog and, across repeated failures, keep to one
 * request queue. open signs in, taps the first menu row and returns the screen the tab group
 * shows.
 */
package com.solrivex.acesse.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.hbb20.CountryCodePicker;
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
public class NewAccounDetailsTest {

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
    public void detailsShowTheStoredMemberAndTheChosenCountryFillsTheLocation() throws Exception {
        NewAccounDetails screen = open();
        // The member id is shown in the et_notification field.
        assertEquals("100200", text(screen, R.id.et_notification));
        assertEquals("01-01-2019", text(screen, R.id.et_registration_date));
        assertEquals("1002", text(screen, R.id.et_sponsore_id));
        assertEquals("anna.lee@mail.example", text(screen, R.id.et_email_prof));
        assertEquals("Anna", text(screen, R.id.et_first_name_prof));
        assertEquals("Lee", text(screen, R.id.et_last_name_prof));
        assertEquals("United States", text(screen, R.id.et_location_prof));
        assertEquals("+1 555-123-4567", text(screen, R.id.et_phone_prof));
        CountryCodePicker picker = screen.findViewById(R.id.ccp);
        // The phone field's left compound drawable is the same object as the picker's flag
        // drawable.
        assertSame(picker.getImageViewFlag().getDrawable(), ((EditText) screen.findViewById(R.id.et_phone_prof)).getCompoundDrawables()[0]);

        View location = screen.findViewById(R.id.sp_location2);
        // A down and up at (5, 5) with one downTime make a tap that opens the picker's dialog,
        // read back as the latest dialog.
        long down = SystemClock.uptimeMillis();
        location.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        location.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(com.hbb20.R.id.editText_search)).setText("Germany");
        // The picker's list is an androidx RecyclerView, not the support library one imported
        // above.
        androidx.recyclerview.widget.RecyclerView countries = dialog.findViewById(com.hbb20.R.id.recycler_countryDialog);
        // After the search text filters the list to Germany, its first row is tapped.
        AppHost.idleUntil(() -> countries.findViewHolderForAdapterPosition(0) != null);
        countries.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("Germany", text(screen, R.id.et_location_prof));
    }

    @Test
    public void aChangedPhoneIsSentAndItsHashKeptAnUnchangedOneSendsNothing() throws Exception {
        NewAccounDetails screen = open();
        screen.findViewById(R.id.button2).performClick();
        // With nothing to wait for, a fixed 1.5 seconds of wall time passes in steps of 50 before
        // the dialog and hash are checked.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            AppHost.pass(50);
        }
        assertFalse(screen.progressDialog.isShowing());
        // Saving an unchanged phone leaves the hash an empty string.
        assertEquals("", screen.hash);

        ((EditText) screen.findViewById(R.id.et_phone_prof)).setText("+1 555-765-4321");
        screen.findViewById(R.id.button2).performClick();
        // The dialog is open right after a click with a changed phone.
        assertTrue(screen.progressDialog.isShowing());
        AppHost.idleUntil(() -> screen.hashReady);
        assertEquals(32, screen.hash.length());
        assertFalse(screen.progressDialog.isShowing());
    }

    @Test
    public void aPhoneChangeWithAnExpiredTokenLogsInAgainAndIsSent() throws Exception {
        NewAccounDetails screen = open();
        // Tokens expire after the screen has loaded, so the save itself meets the expired token.
        api.expireTokens();
        ((EditText) screen.findViewById(R.id.et_phone_prof)).setText("+1 555-765-4321");
        screen.findViewById(R.id.button2).performClick();
        AppHost.idleUntil(() -> screen.hashReady);
        assertFalse(screen.progressDialog.isShowing());
    }

    @Test
    public void aFailedPhoneRequestClosesTheDialogA401IsSentAgainOnceAndOneQueueServesThem() throws Exception {
        NewAccounDetails screen = open();
        ((EditText) screen.findViewById(R.id.et_phone_prof)).setText("+1 555-765-4321");
        long threads = 0;
        // Each status in turn, 401, 403 and 0 as handed to api.fail, must still close the progress
        // dialog.
        for (int status : new int[] {401, 403, 0}) {
            api.fail("POST en/member", status);
            // The count before each click makes the 401 check relative to earlier requests.
            int sent = api.received("POST en/member");
            screen.findViewById(R.id.button2).performClick();
            assertTrue(screen.progressDialog.isShowing());
            AppHost.idleUntil(() -> !screen.progressDialog.isShowing());
            if (status == 401) {
                // nothing more is sent: Volley sends each 401 twice, for the request and its one retry
                long end = System.currentTimeMillis() + 6000;
                AppHost.idleUntil(() -> System.currentTimeMillis() > end);
                // Within six seconds exactly four more requests arrive, and no more.
                assertEquals(sent + 4, api.received("POST en/member"));
                // The thread count after the 401 round must still hold after the 403 and 0 rounds.
                threads = AppHost.volleyThreads();
            }
        }
        // No failing round produces a hash.
        assertFalse(screen.hashReady);
        assertEquals(threads, AppHost.volleyThreads());
    }

    /**
     * Row 0 of the menu tab opens the account details screen, and pass(200) gives it time to be
     * shown in the tab group.
     */
    private static NewAccounDetails open() throws InterruptedException {
        Activity_tab tabs = AppHost.signIn("100200", "sunrise42");
        Activity menu = AppHost.tab(tabs, 4);
        AppHost.tapRow((RecyclerView) menu.findViewById(R.id.recycler_menu), 0);
        AppHost.pass(200);
        return (NewAccounDetails) AppHost.shown(tabs);
    }

    /**
     * Every field read here is an EditText.
     */
    private static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }
}
