package com.solrivex.acesse.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.solrivex.acesse.Util.ApiEndpoints;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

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

    /** Starts stubs/api and sets the app's base URL, and the plain-http proxy, to it. */
    public static ApiServer start() throws Exception {
        ApiServer api = new ApiServer().start();
        ApiEndpoints.baseUrl = api.baseUrl();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(api.port()));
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
}
