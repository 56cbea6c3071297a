/*
 * Copies the launching intent's data URI to the clipboard as plain text labelled "link", then
 * finishes at once without showing any screen.
 */
package com.solrivex.acesse.Util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;

public class CopyToClipboardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // getIntent().getData() must be non-null, or this line throws.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", getIntent().getData().toString()));

        finish();
    }

}
