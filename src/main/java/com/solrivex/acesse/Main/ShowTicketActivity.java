package com.solrivex.acesse.Main;

import android.support.v7.app.AppCompatActivity;

/**
 * One support ticket, opened from the ticket lists with the ticket's extras and pushed into the
 * Menu tab's group.
 */
public class ShowTicketActivity extends AppCompatActivity {
}
