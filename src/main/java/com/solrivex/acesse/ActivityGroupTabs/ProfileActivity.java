/*
 * Profile tab group whose onCreate publishes the static instance and pushes the Profile screen as
 * root. AnimatedActivity.onKeyDown uses getInstance() to reset it to this root.
 */
package com.solrivex.acesse.ActivityGroupTabs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solrivex.acesse.Main.Profile;

public class ProfileActivity extends AnimatedActivity {
    /**
     * Null until onCreate runs.
     */
    public static ProfileActivity instance = null;

    public static ProfileActivity getInstance(){
        return instance;
    }


    @Override
    public void finishFromChild(Activity child) {
    }


    public ProfileActivity() {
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

        pushActivity("ProfileActivity", new Intent(getInstance(), Profile.class));
    }
}
