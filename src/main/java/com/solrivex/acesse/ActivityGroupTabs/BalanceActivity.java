/*
 * Balance tab group rooted at the Stats screen; onCreate publishes the static instance and pushes
 * that root. The empty finishFromChild and onBackPressed keep a child's finish and the back button
 * from closing the group.
 */
package com.solrivex.acesse.ActivityGroupTabs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solrivex.acesse.Main.Stats;

public class BalanceActivity extends AnimatedActivity {

    /**
     * Null until onCreate runs.
     */
    public static BalanceActivity instance = null;

    public static BalanceActivity getInstance(){
        return instance;
    }

    @Override
    public void finishFromChild(Activity child) {
    }


    public BalanceActivity() {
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

        // Set first, since the root intent is built with getInstance() as its context.
        instance = this;

        pushActivity("BalanceActivity", new Intent(getInstance(), Stats.class));

    }
}
