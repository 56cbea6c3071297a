/*
 * Checks the app's start-up and log-in paths, each against a fresh stub server. A splash with a
 * stored member must log in and go to the PIN screen. The log-in button with only the member id
 * filled must show a snackbar error and send nothing. The splash must also schedule a repeating
 * alarm whose receiver logs the Firebase token.
 */
package com.solrivex.acesse.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solrivex.acesse.FirebaseServices.AlarmReceiver;
import com.solrivex.acesse.R;
import com.solrivex.acesse.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubapi.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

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
    public void launchWithAStoredMemberLogsInAndAsksForThePin() throws Exception {
        AppHost.storeMember("sunrise42", "2468");
        long threads = AppHost.volleyThreads();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // on the replies of log-in and staff check, without the splash delay of a launch with no member
        AppHost.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // With both requests on one queue the new Volley threads stay within 4.
        assertTrue(AppHost.volleyThreads() - threads <= 4); // both requests on one queue
        Intent next = shadowOf(splash).peekNextStartedActivity();
        assertEquals(PinCodeActivity.class.getName(), next.getComponent().getClassName());
        // The PIN screen is told this is a returning member, and the splash finishes so back does
        // not return to it.
        assertEquals("this", next.getStringExtra("status"));
        assertTrue(splash.isFinishing());

        Activity pin = AppHost.follow(splash);
        // The PIN screen prefixes its text with the member number, and for a returning member the
        // remember button stays hidden.
        assertEquals("#100200 " + pin.getString(R.string.you_pincode), ((TextView) pin.findViewById(R.id.tv_info)).getText().toString());
        assertFalse(pin.findViewById(R.id.btn_remember).isShown());
    }

    @Test
    public void logInWithAnEmptyFieldShowsTheErrorAndSendsNothing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.et_member_id)).setText("100200");
        main.findViewById(R.id.btn_log_in).performClick();
        AppHost.pass(100);

        TextView bar = main.findViewById(R.id.snackbar_text);
        assertEquals(main.getString(R.string.auto_error), bar.getText().toString());
        // No dialog opens and, even after a further second, no screen is started, so no log-in was
        // sent.
        assertNull(ShadowDialog.getLatestDialog());
        AppHost.pass(1000);
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void launchSchedulesTheAlarmEveryMinuteAndItReachesTheReceiver() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) splash.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // The alarm repeats every 60000 ms, one minute, on the elapsed-realtime clock.
        assertEquals(60000, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The log is cleared first so that entry 0 for the tag is the one the receiver wrote;
        // idling the main looper runs the broadcast.
        ShadowLog.clear();
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), ShadowLog.getLogsForTag("TokenFireBase").get(0).msg);
    }
}
