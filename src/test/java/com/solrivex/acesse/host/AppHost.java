package com.solrivex.acesse.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.solrivex.acesse.ActivityGroupTabs.Activity_tab;
import com.solrivex.acesse.ActivityGroupTabs.AnimatedActivity;
import com.solrivex.acesse.ActivityGroupTabs.AnnouncementsActivity;
import com.solrivex.acesse.ActivityGroupTabs.BalanceActivity;
import com.solrivex.acesse.ActivityGroupTabs.MenuActivity;
import com.solrivex.acesse.ActivityGroupTabs.NoticeActivity;
import com.solrivex.acesse.ActivityGroupTabs.ProfileActivity;
import com.solrivex.acesse.Main.MainActivity;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.ApiEndpoints;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.database.Account;
import com.solrivex.acesse.database.MemberDao;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubapi.ApiServer;

/**
 * The host's part, for the tests and the start: starts the API stand-in and points the app at it
 * through its settings, creates the manifest's provider as the platform would, and starts the
 * activities that the app asks for.
 */
public final class AppHost {

    private AppHost() {
    }

    /**
     * Starts stubs/api and sets the app's base URL, and the plain-http proxy, to it. The app's
     * process-wide state starts as in a new process (the tests share one JVM).
     */
    public static ApiServer start() throws Exception {
        AppState.connected = false;
        AppState.loggedIn = true;
        AppState.pendingSync = false;
        AppState.pickedImageTitle = "";
        AppState.authToken = "";
        AppState.launchCount = 0;
        ProfileActivity.instance = null;
        AnnouncementsActivity.instance = null;
        BalanceActivity.instance = null;
        NoticeActivity.instance = null;
        MenuActivity.instance = null;
        ApiServer api = new ApiServer().start();
        ApiEndpoints.baseUrl = api.baseUrl();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(api.port()));
        // A spinner tells its listener of a selection only when it changes, as on a phone (Robolectric's
        // default calls it on every setSelection, so a listener that sets the selection recurses).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Robolectric.setupContentProvider(PicassoProvider.class, "com.solrivex.acesse.com.squareup.picasso");
        return api;
    }

    /** Runs the main looper (network replies arrive on it) until done, or fails after 15 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the app");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Advances the clock, as time passing on a phone, running what comes due. */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Live network threads of the app's Volley request queues (four for each queue that runs). */
    public static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof com.android.volley.NetworkDispatcher && thread.isAlive()).count();
    }

    /** Starts the activity that {@code from} asked for, as the platform would; null if none. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Logs in on the form, skips the PIN as a member may, and returns the tab screen with its
     * first tab (Profile) shown.
     */
    public static Activity_tab signIn(String memberId, String password) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.et_member_id)).setText(memberId);
        ((EditText) main.findViewById(R.id.et_password)).setText(password);
        main.findViewById(R.id.btn_log_in).performClick();
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Activity pin = follow(main);
        pin.findViewById(R.id.keyboardSkip).performClick();
        Activity_tab tabs = (Activity_tab) follow(pin);
        idleUntil(() -> shown(tabs) != null);
        return tabs;
    }

    /** Taps tab {@code index} (0 Profile .. 4 Menu) and returns the screen its group shows. */
    public static Activity tab(Activity_tab tabs, int index) throws InterruptedException {
        tabs.tabWidget.getChildAt(index).performClick();
        idleUntil(() -> shown(tabs) != null);
        return shown(tabs);
    }

    /** The screen on top of the current tab's stack, or null while there is none. */
    public static Activity shown(Activity_tab tabs) {
        AnimatedActivity group = (AnimatedActivity) tabs.getCurrentActivity();
        if (group == null || group.backStack == null || group.backStack.isEmpty()) {
            return null;
        }
        return group.getLocalActivityManager().getActivity(group.backStack.peek());
    }

    /**
     * Taps the list's row at {@code position} with a finger's down and up, as a phone delivers
     * them, once the list has laid the row out.
     */
    public static void tapRow(RecyclerView list, int position) throws InterruptedException {
        idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        pass(100);
    }

    /**
     * Pulls {@code layout} (a PullRefreshLayout) down with a finger, from the middle of its top part,
     * far enough to refresh, and lets go.
     */
    public static void pull(View layout) {
        float x = layout.getWidth() / 2f;
        float y = layout.getHeight() / 4f;
        float far = 200 * layout.getResources().getDisplayMetrics().density;
        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x, y + far / 4, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x, y + far, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, x, y + far, 0));
        pass(100);
    }

    /** Scrolls the list down as a finger does, a little at a time, until {@code done}. */
    public static void scrollDownUntil(RecyclerView list, BooleanSupplier done) throws InterruptedException {
        idleUntil(() -> {
            list.scrollBy(0, 40);
            pass(20);
            return done.getAsBoolean();
        });
    }

    /**
     * Stores member 100200 (Anna) with this password and PIN, as an earlier log-in on this phone
     * leaves her (through the app's MemberDao), for the jobs that start from a stored member.
     */
    public static void storeMember(String password, String pin) {
        new MemberDao(RuntimeEnvironment.getApplication()).insertMember(new Account(0, "100200", password, "1002", "1002",
                "anna.lee@mail.example", "15551234567", "Anna", "Lee", "0", "1990-05-14", "1", "224", "01-01-2019", "5",
                "true", "0", "2024-11-02 10:15:00", "app", pin));
    }

    /** Presses these digits on the PIN screen's own keypad. */
    public static void pressPin(Activity pin, String digits) {
        int[] keys = {R.id.keyboardNumberZero, R.id.keyboardNumberOne, R.id.keyboardNumberTwo, R.id.keyboardNumberThree,
                R.id.keyboardNumberFour, R.id.keyboardNumberFive, R.id.keyboardNumberSix, R.id.keyboardNumberSeven,
                R.id.keyboardNumberEight, R.id.keyboardNumberNine};
        for (char digit : digits.toCharArray()) {
            pin.findViewById(keys[digit - '0']).performClick();
        }
    }
}
