package com.solrivex.acesse.Main;

import android.support.v7.app.AppCompatActivity;

/**
 * The new-ticket screen, opened from the support screen's button and pushed into the Menu tab's
 * group.
 */
public class CreateTicketActivity extends AppCompatActivity {
}
