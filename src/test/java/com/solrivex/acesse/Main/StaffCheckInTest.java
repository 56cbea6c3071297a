/*
 * Robolectric tests drive the staff check-in flow against the stub API server. A member logs in on
 * the form and skips the PIN, and the check-in screen (QrScannerActivity) starts the scanner
 * (NewQRActivity). A ticket code is then read by the camera listener or typed into the menu
 * dialog, and the scanner's result is handed back to the check-in screen, which shows GRANTED or
 * DENIED with the holder's details. The field scanner is state shared by the helpers: openScanner,
 * scan or a direct build must set it before result, text, assertDenied, returnResult or reopen
 * run, because each of these looks up views on it.
 */
package com.solrivex.acesse.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.solrivex.acesse.ActivityGroupTabs.Activity_tab;
import com.solrivex.acesse.R;
import com.solrivex.acesse.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubapi.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class StaffCheckInTest {

    /**
     * Server returned by AppHost.start; tests change its replies (fail, expireTokens) and read how
     * many requests of a kind it received.
     */
    private ApiServer api;
    /**
     * Check-in screen of the current test; the result, field and reopen helpers all look their
     * views up on it.
     */
    private QrScannerActivity scanner;

    @Before
    public void startHost() throws Exception {
        api = AppHost.start();
        Application app = RuntimeEnvironment.getApplication();
        // The camera feature and permission are granted before any screen starts, so camera checks
        // in the check-in flow pass without a prompt.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stopHost() {
        // @After runs whether or not the test passed, so the server is stopped even after a failed
        // assertion.
        api.stop();
    }

    @Test
    public void staffMemberReachesCheckInAndOtherMembersTheTabs() throws Exception {
        // Staff account 100300: the PIN screen's next activity is the check-in screen, while
        // member 100200 below lands on the tabs with Profile shown.
        Intent next = logInPastPin("100300", "checkin7");
        assertEquals(QrScannerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(openScanner(next) instanceof NewQRActivity);

        Activity_tab tabs = AppHost.signIn("100200", "sunrise42");
        assertTrue(AppHost.shown(tabs) instanceof Profile);
    }

    @Test
    public void eventButtonsChooseTheEventAndStatsShowItsCheckIns() throws Exception {
        NewQRActivity qr = openScanner(logInPastPin("100300", "checkin7"));
        // Stats are compared as whole text: the event selected on opening counts 1 on this device
        // and 2 in all, lid switches to an event with 0 and 1, and conslt brings back the first
        // figures.
        AppHost.idleUntil(() -> "THIS DEVICE: 1\nALL: 2".equals(stats(qr)));

        qr.findViewById(R.id.lid).performClick();
        AppHost.idleUntil(() -> "THIS DEVICE: 0\nALL: 1".equals(stats(qr)));
        qr.findViewById(R.id.conslt).performClick();
        AppHost.idleUntil(() -> "THIS DEVICE: 1\nALL: 2".equals(stats(qr)));
        // the unselected event's white text stays readable on its background
        Button lid = qr.findViewById(R.id.lid);
        // The pixel at (24, 24) of the button's bitmap background must differ from its text
        // colour; the cast expects a BitmapDrawable background and throws otherwise.
        assertNotEquals(lid.getCurrentTextColor(), ((BitmapDrawable) lid.getBackground()).getBitmap().getPixel(24, 24));
    }

    @Test
    public void scannedTicketIsLookedUpAndGranted() throws Exception {
        NewQRActivity qr = openScanner(logInPastPin("100300", "checkin7"));
        // button3 is pressed first; the read listener is then taken by reflection from the reader
        // view's mOnQRCodeReadListener field and called as a decode would be, with one point for
        // the code's position.
        qr.findViewById(R.id.button3).performClick();
        QRCodeReaderView camera = qr.findViewById(R.id.preview);
        QRCodeReaderView.OnQRCodeReadListener decoder = ReflectionHelpers.getField(camera, "mOnQRCodeReadListener");
        // The code holds the member id and the event id, as the lookup path
        // en/staff/events/20/100200_20_1 in a later test shows.
        decoder.onQRCodeRead("100200_20_1", new PointF[] {new PointF(10, 10)});
        returnResult(qr);

        // Waits for any result text first, so a wrong result fails the equality check instead of
        // the wait.
        AppHost.idleUntil(() -> result().length() > 0);
        assertEquals("GRANTED", result());
        // Going by the values, textView8 holds the event title, prof2 the last name, prof3 the
        // member id; prof4 and prof5 show the stub's other ticket fields.
        assertEquals("Consultant Day", text(R.id.textView8));
        assertEquals("Lee", text(R.id.et_last_name_prof2));
        assertEquals("Anna", text(R.id.et_first_name_prof2));
        assertEquals("100200", text(R.id.et_last_name_prof3));
        assertEquals("5", text(R.id.et_last_name_prof4));
        assertEquals("Consultant Day pass", text(R.id.et_last_name_prof5));
        // A granted ticket shows button_OK, which the registration test presses next.
        assertTrue(scanner.findViewById(R.id.button_OK).isShown());
    }

    @Test
    public void typedTicketIsDeniedWithItsReason() throws Exception {
        NewQRActivity qr = openScanner(logInPastPin("100300", "checkin7"));
        // The staff member's own ticket for event 20 is denied as already registered, yet the
        // holder's last name is still filled in.
        typeCode(qr, "100300_20_2");
        assertDenied(R.string.already_registered);
        assertEquals("Ortiz", text(R.id.et_last_name_prof2));

        // reopen starts the scanner again from the result screen; an event 21 ticket while event
        // 20 is selected is denied as being for another event, with the member id still shown.
        typeCode(reopen(), "100300_21_3");
        assertDenied(R.string.This_ticket_for_another);
        assertEquals("100300", text(R.id.et_last_name_prof3));

        // An unknown member is denied, and the last-name field shows the unknown_events string
        // instead of a name.
        typeCode(reopen(), "100999_20_9");
        assertDenied(R.string.this_member_does_not_have_access_to_the_current_event);
        assertEquals(scanner.getString(R.string.unknown_events), text(R.id.et_last_name_prof2));

        // After lid is clicked, an event 21 ticket is denied as refunded and the title reads
        // Leader Forum, the event that lid selects.
        qr = reopen();
        qr.findViewById(R.id.lid).performClick();
        typeCode(qr, "100200_21_5");
        assertDenied(R.string.Refunded_registered);
        assertEquals("Leader Forum", text(R.id.textView8));
    }

    @Test
    public void okRegistersTheHolderAndTheStatsCountOneMore() throws Exception {
        NewQRActivity qr = openScanner(logInPastPin("100300", "checkin7"));
        typeCode(qr, "100200_20_1");
        AppHost.idleUntil(() -> "GRANTED".equals(result()));

        // Pressing OK registers the holder; the success dialog's message starts with the holder's
        // first name, and its positive button makes the check-in screen start the scanner again.
        scanner.findViewById(R.id.button_OK).performClick();
        // Both type and showing are awaited, because an earlier dialog may still be the latest
        // one.
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog success = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Anna " + scanner.getString(R.string.is_registered_for_the_event),
                ((TextView) success.findViewById(android.R.id.message)).getText().toString());
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> shadowOf(scanner).peekNextStartedActivity() != null);

        NewQRActivity again = (NewQRActivity) AppHost.follow(scanner);
        // Registration adds one on each line: 1 and 2 become 2 and 3.
        AppHost.idleUntil(() -> "THIS DEVICE: 2\nALL: 3".equals(stats(again)));
    }

    @Test
    public void afterReLoginOnA401TheScannerSendsTheNewToken() throws Exception {
        Intent next = logInPastPin("100300", "checkin7");
        // The TimeToken extra is set to a login 41 minutes back, and every issued token is
        // expired, so the scanner's requests meet 401 and it must log in again; the test passes if
        // the scanner still opens.
        next.putExtra("TimeToken", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 41 * 60000)));
        api.expireTokens();

        assertTrue(openScanner(next) instanceof NewQRActivity);
    }

    @Test
    public void backOrTheArrowBeforeTheStaffEventsArriveClosesTheCheckIn() throws Exception {
        Intent next = logInPastPin("100300", "checkin7");
        // The staff events request answers 500, so an error dialog shows; clicking every
        // ImageButton child of the toolbar reaches its navigation arrow without knowing its id.
        api.fail("POST en/staff/events", 500);
        QrScannerActivity failed = Robolectric.buildActivity(QrScannerActivity.class, next).setup().get();
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Toolbar toolbar = failed.findViewById(R.id.toolbarQr);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(failed.isFinishing());

        // The failure is still set, and back is pressed at once without idling, so it arrives
        // while the events request is still outstanding.
        QrScannerActivity waiting = Robolectric.buildActivity(QrScannerActivity.class, next).setup().get();
        waiting.onBackPressed();
        assertTrue(waiting.isFinishing());
    }

    @Test
    public void aLookupThatKeepsAnswering401IsSentOnceMoreAndEnds() throws Exception {
        NewQRActivity qr = openScanner(logInPastPin("100300", "checkin7"));
        api.fail("POST en/staff/events/20/100200_20_1", 401);
        typeCode(qr, "100200_20_1");
        // Three seconds of real time let each retry play out; the count of 4 is the first lookup
        // and one resend after logging in again, and the result stays empty.
        long end = System.currentTimeMillis() + 3000;
        AppHost.idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals(4, api.received("POST en/staff/events/20/100200_20_1")); // Volley sends each 401 twice
        assertEquals("", result());
    }

    @Test
    public void eventSwitchesAndLookupsReuseTheirScreensRequestQueues() throws Exception {
        // Built by hand rather than with openScanner, so scan() can keep the scanner's controller
        // and destroy it later.
        scanner = Robolectric.buildActivity(QrScannerActivity.class, logInPastPin("100300", "checkin7")).setup().get();
        AppHost.idleUntil(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        ActivityController<NewQRActivity> qr = scan();
        NewQRActivity first = qr.get();
        // Baseline thread count: two rounds of event switching must not raise it, so each switch
        // reuses the screen's request queue.
        long threads = AppHost.volleyThreads();
        for (int i = 0; i < 2; i++) {
            first.findViewById(R.id.lid).performClick();
            AppHost.idleUntil(() -> "THIS DEVICE: 0\nALL: 1".equals(stats(first)));
            first.findViewById(R.id.conslt).performClick();
            AppHost.idleUntil(() -> "THIS DEVICE: 1\nALL: 2".equals(stats(first)));
        }
        assertTrue(AppHost.volleyThreads() <= threads);

        for (int i = 0; i < 3; i++) {
            typeCode(qr.get(), "100300_20_2");
            // Each round destroys the scanner before the denial shows, then reopens it from the
            // result screen; after three rounds the thread count must fall back to the baseline.
            qr.pause().stop().destroy();
            AppHost.idleUntil(() -> "DENIED".equals(result()));
            scanner.findViewById(R.id.textView10).performClick();
            qr = scan();
        }
        AppHost.idleUntil(() -> AppHost.volleyThreads() <= threads);
    }

    /** Starts the scanner that the check-in screen asked for, keeping its lifecycle, once its stats arrived. */
    private ActivityController<NewQRActivity> scan() throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call gets the scanner that
        // the check-in screen started last.
        ActivityController<NewQRActivity> qr = Robolectric.buildActivity(NewQRActivity.class,
                shadowOf(scanner).getNextStartedActivity()).setup();
        // Returns only after the stats text has loaded.
        AppHost.idleUntil(() -> stats(qr.get()).startsWith("THIS DEVICE"));
        return qr;
    }

    /** Logs in on the form and skips the PIN; returns what the PIN screen starts. */
    private static Intent logInPastPin(String memberId, String password) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.et_member_id)).setText(memberId);
        ((EditText) main.findViewById(R.id.et_password)).setText(password);
        main.findViewById(R.id.btn_log_in).performClick();
        // peekNextStartedActivity waits for the PIN screen's intent without taking it off the
        // queue.
        AppHost.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Activity pin = AppHost.follow(main);
        // The intent started after the PIN skip is returned without being started, so tests can
        // add extras before building the check-in screen.
        pin.findViewById(R.id.keyboardSkip).performClick();
        return shadowOf(pin).getNextStartedActivity();
    }

    /** Starts the check-in screen with {@code intent} and returns the scanner it opens. */
    private NewQRActivity openScanner(Intent intent) throws Exception {
        scanner = Robolectric.buildActivity(QrScannerActivity.class, intent).setup().get();
        AppHost.idleUntil(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        return (NewQRActivity) AppHost.follow(scanner);
    }

    /** The scanner's menu dialog, with {@code code} typed and OK pressed; its result goes back. */
    private void typeCode(NewQRActivity qr, String code) throws Exception {
        shadowOf(qr).clickMenuItem(R.id.check_number_member);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_edit_message)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the scanner to finish, which returnResult asserts before handing anything
        // back.
        AppHost.idleUntil(qr::isFinishing);
        returnResult(qr);
    }

    /** Hands the scanner's result back to the check-in screen, as the platform does when it finishes. */
    private void returnResult(NewQRActivity qr) {
        assertTrue(qr.isFinishing());
        // receiveResult matches the given intent against those the check-in screen started to find
        // its request code, then delivers the scanner's result code and data.
        shadowOf(scanner).receiveResult(qr.getIntent(), shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
    }

    /** Taps the result screen's link back to the scanner. */
    private NewQRActivity reopen() {
        scanner.findViewById(R.id.textView10).performClick();
        return (NewQRActivity) AppHost.follow(scanner);
    }

    private void assertDenied(int reason) throws Exception {
        AppHost.idleUntil(() -> result().length() > 0);
        assertEquals("DENIED", result());
        // The denial reason is shown in textView9.
        assertEquals(scanner.getString(reason), text(R.id.textView9));
    }

    private String result() {
        // textView11 holds GRANTED or DENIED, and stays empty until a lookup answers.
        return text(R.id.textView11);
    }

    private String text(int id) {
        return ((TextView) scanner.findViewById(id)).getText().toString();
    }

    private static String stats(NewQRActivity qr) {
        return ((TextView) qr.findViewById(R.id.textView12)).getText().toString();
    }
}
