/*
 * Opens CopyToClipboardActivity with a link as its intent data. Setup alone, with no user action,
 * must both put that link on the clipboard as its primary clip text and finish the activity.
 */
package com.solrivex.acesse.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CopyToClipboardActivityTest {

    @Test
    public void theLinkGoesOnTheClipboardAndTheActivityFinishes() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, CopyToClipboardActivity.class).setData(Uri.parse("http://anna2019.promo.example"));
        CopyToClipboardActivity copy = Robolectric.buildActivity(CopyToClipboardActivity.class, intent).setup().get();

        // True right after setup, so the activity finishes itself while it is being created.
        assertTrue(copy.isFinishing());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://anna2019.promo.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
