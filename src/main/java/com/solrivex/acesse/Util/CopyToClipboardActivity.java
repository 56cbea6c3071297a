package com.solrivex.acesse.Util;

import android.app.Activity;
import android.os.Bundle;

public class CopyToClipboardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIntent().getData();

        // Closes inside onCreate, so no screen of its own is shown.
        finish();
    }

}
