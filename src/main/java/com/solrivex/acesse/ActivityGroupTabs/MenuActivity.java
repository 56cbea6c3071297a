/*
 * Tab group that publishes its static instance in onCreate and then pushes its root screen. The
 * empty finishFromChild and onBackPressed keep a child's finish and the back button from closing
 * the group.
 */
package com.solrivex.acesse.ActivityGroupTabs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Tab group rooted at com.solrivex.acesse.Main.MenuActivity, a different class with the same
 * simple name.
 */
public class MenuActivity extends AnimatedActivity {

    /**
     * Null until onCreate runs.
     */
    public static MenuActivity instance = null;

    public static MenuActivity getInstance(){
        return instance;
    }


    @Override
    public void finishFromChild(Activity child) {
    }


    public MenuActivity() {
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

        pushActivity("MenuActivity", new Intent(getInstance(), com.solrivex.acesse.Main.MenuActivity.class));

    }
}
