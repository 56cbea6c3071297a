/*
 * Tests the promotion link screen, started by Intent after a sign-in, against a stub API server.
 * Tests read the code and link fields, tap the link to check the share chooser, and use enter to
 * type a code into the code dialog and press OK. After the background request they check which
 * dialog is shown and whether the code and link changed, with the server set to fail or mended for
 * the code-setting request. ShadowDialog's list of shown dialogs is the record the helpers read,
 * scanned from its end by latestCodeDialog.
 */
package com.solrivex.acesse.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.Util.CopyToClipboardActivity;
import com.solrivex.acesse.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import stubapi.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PromotionLinkActivityTest {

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
    public void promotionLinkShowsTheCodeAndLinkAndItsChooserOffersCopying() throws Exception {
        PromotionLinkActivity screen = start();
        assertEquals("anna2019", screen.codeInput.getText().toString());
        assertEquals("http://anna2019.promo.example", screen.linkInput.getText().toString());

        tap(screen.linkInput);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent with the link as its text, and its first initial
        // intent targets CopyToClipboardActivity with the link as data, which adds a copy entry to
        // the chooser.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://anna2019.promo.example", send.getStringExtra(Intent.EXTRA_TEXT));
        Parcelable[] extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent copy = (Intent) extra[0];
        assertEquals(CopyToClipboardActivity.class.getName(), copy.getComponent().getClassName());
        assertEquals("http://anna2019.promo.example", copy.getDataString());
    }

    @Test
    public void aShortDigitCodeIsRefusedUnsentARefusedCodeReopensTheDialogAnAcceptedOneIsShown() throws Exception {
        PromotionLinkActivity screen = start();
        // Seven digits are refused by the screen itself: the same dialog stays open with
        // promo_code_error, and the shown code is unchanged.
        Dialog dialog = enter(screen, "1234567");
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.promo_code_error), field(dialog).getError().toString());
        assertEquals("anna2019", screen.codeInput.getText().toString());

        // This code is refused by the server instead: a new dialog instance opens with
        // promo_code_error_text.
        Dialog refused = enter(screen, "benortiz");
        assertNotSame(dialog, refused);
        assertTrue(refused.isShowing());
        assertEquals(screen.getString(R.string.promo_code_error_text), field(refused).getError().toString());
        assertEquals("anna2019", screen.codeInput.getText().toString());

        // Eight digits are accepted: the dialog closes and the link follows the new code.
        assertFalse(enter(screen, "12345678").isShowing());
        assertEquals("http://12345678.promo.example", screen.linkInput.getText().toString());
        // the server keeps it: a new start shows it
        assertEquals("12345678", start().codeInput.getText().toString());
    }

    @Test
    public void aCodeThatGetsNoReplyReopensTheDialogAndChangesNothingEvenAfterAnAcceptedOne() throws Exception {
        PromotionLinkActivity screen = start();
        // The first round uses the starting code; the second first mends the server and sets
        // 12345678. In both rounds a failure with status 0, the case the test name calls no reply,
        // must reopen the dialog with the typed text kept and leave the shown code as it was.
        for (String accepted : new String[] {"anna2019", "12345678"}) {
            if (!accepted.equals("anna2019")) {
                api.mend("POST profile/promo_code/set");
                assertFalse(enter(screen, accepted).isShowing());
            }
            api.fail("POST profile/promo_code/set", 0);
            Dialog dialog = enter(screen, "benlee77");
            assertTrue(dialog.isShowing());
            assertEquals("benlee77", field(dialog).getText().toString());
            assertEquals(accepted, screen.codeInput.getText().toString());
        }
    }

    /** Taps the code, types it in the dialog that opens, presses OK; the dialog shown then. */
    private static Dialog enter(PromotionLinkActivity screen, String code) throws InterruptedException {
        tap(screen.codeInput);
        AlertDialog dialog = (AlertDialog) latestCodeDialog();
        field(dialog).setText(code);
        // Counted before OK so the wait below can tell new dialogs apart: with 3 dialogs shown, it
        // waits until there are more than 4.
        int shown = ShadowDialog.getShownDialogs().size();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the code is sent in the background: done when a dialog opens again or the code is shown
        AppHost.idleUntil(() -> ShadowDialog.getShownDialogs().size() > shown + 1
                || code.equals(screen.codeInput.getText().toString()));
        // When no new code dialog opened, this is the same dialog that was just used, which is why
        // callers check isShowing.
        return latestCodeDialog();
    }

    /** The last code dialog shown (the tabs behind the screen show dialogs of their own). */
    private static Dialog latestCodeDialog() {
        // Only dialogs holding the et_edit_message field count as code dialogs. At least one must
        // have been shown, or the index falls to -1 and get throws.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; ; i--) {
            if (field(shown.get(i)) != null) {
                return shown.get(i);
            }
        }
    }

    private static EditText field(Dialog dialog) {
        return dialog.findViewById(R.id.et_edit_message);
    }

    private static void tap(View view) {
        // Tap at (5, 5) inside the view, with 50 ms between down and up.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Signs in, then starts the screen by Intent with the extras its code reads, as the host does. */
    private static PromotionLinkActivity start() throws InterruptedException {
        // Signs in only while AppState holds no token, so a second start in the same test reuses
        // the session.
        if (AppState.authToken.isEmpty()) {
            AppHost.signIn("100200", "sunrise42");
        }
        // All extras are strings, with TimeToken the current time as yyyy/MM/dd HH:mm:ss.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PromotionLinkActivity.class)
                .putExtra("Token", AppState.authToken).putExtra("Staff", "false")
                .putExtra("TimeToken", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()))
                .putExtra("NotificationCount", "0");
        PromotionLinkActivity screen = Robolectric.buildActivity(PromotionLinkActivity.class, intent).setup().get();
        // Returns only after the loader layout is gone, so the fields hold the loaded code and
        // link.
        AppHost.idleUntil(() -> screen.loaderLayout.getVisibility() == View.GONE);
        return screen;
    }
}
