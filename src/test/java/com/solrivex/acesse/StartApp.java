/*
 * Runs the app from SplashScreen against the ApiServer and follows each activity the current one
 * starts. It then prints the visible texts of the screen it ends on and saves a screenshot of it.
 * The loop gives each screen two seconds of clock time before asking what it started, so timed
 * transitions get to fire.
 */
package com.solrivex.acesse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solrivex.acesse.Main.SplashScreen;
import com.solrivex.acesse.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubapi.ApiServer;

/**
 * The start: runs the app the way its users start it, from SplashScreen, against the API
 * stand-in, then prints the screen it settles on and writes its screenshot to target/start.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer api = AppHost.start();
        Activity shown = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // follow(shown) builds the activity that shown last asked for; the loop ends when a screen
        // starts nothing, leaving shown as the final screen.
        for (Activity next = shown; next != null; next = AppHost.follow(shown)) {
            shown = next;
            AppHost.pass(2000);
        }
        System.out.println("Activity shown: " + shown.getClass().getName());
        printTexts(shown.getWindow().getDecorView());

        View root = shown.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which comes from the Config qualifiers;
        // native graphics mode makes draw produce real pixels.
        Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
        api.stop();
    }

    /**
     * Walks the tree depth first and returns at once on a view that is not shown, so a hidden
     * subtree prints nothing.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty EditText prints its hint instead, so blank form fields still show what they
            // ask for.
            if (text.length() == 0 && view instanceof EditText) {
                text = ((EditText) view).getHint();
            }
            if (text != null && text.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
