/*
 * Announcements tab group: onCreate publishes the static instance, then pushes
 * MainActivityNavigation as the root screen. The empty finishFromChild and onBackPressed keep a
 * child's finish and the back button from closing the group.
 */
package com.solrivex.acesse.ActivityGroupTabs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solrivex.acesse.Main.MainActivityNavigation;

public class AnnouncementsActivity extends AnimatedActivity {
    /**
     * Null until onCreate runs; AnimatedActivity reads it to reset this group.
     */
    public static AnnouncementsActivity instance = null;

    public static AnnouncementsActivity getInstance(){
        return instance;
    }


    @Override
    public void finishFromChild(Activity child) {
    }


    public AnnouncementsActivity() {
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
        // Set before the push because the root intent uses getInstance() as its context.
        instance = this;


        pushActivity("AnnouncementsActivity", new Intent(getInstance(), MainActivityNavigation.class));
    }
}
