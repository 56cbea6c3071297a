/*
 * Notification tab group: onCreate publishes the static instance, reads the "Token" extra from its
 * own launch intent and passes it on to the NotificationActivity root screen.
 */
package com.solrivex.acesse.ActivityGroupTabs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solrivex.acesse.Main.NotificationActivity;

public class NoticeActivity extends AnimatedActivity {
    public static NoticeActivity instance = null;
    public static NoticeActivity getInstance(){
        return instance;
    }

    /**
     * Null when the launch intent has no "Token" extra; it is then forwarded as null.
     */
    String token;

    /**
     * Empty, so a child's finish does not close the group.
     */
    @Override
    public void finishFromChild(Activity child) {
    }


    public NoticeActivity() {
        super();
    }


    @Override
    public void onBackPressed() {
        // Handled with the hardware BACK button
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the push, because the root intent takes getInstance() as its context.
        instance = this;

        token = getIntent().getStringExtra("Token");

        pushActivity("NoticeActivity", new Intent(getInstance(), NotificationActivity.class).putExtra("Token", token));
    }
}
