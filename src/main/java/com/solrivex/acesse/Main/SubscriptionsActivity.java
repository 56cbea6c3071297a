/*
 * Shows a tabbed screen of mining, promotions and subscription fragments for the first stored
 * account, hosted inside a parent AnimatedActivity. Each resume rereads the member store and
 * checks expiryTime. If that check fails it calls AuthManager.login, and in both cases it then
 * rebuilds the tabs. Each fragment receives the token and a language-specific API URL as
 * arguments. While the screen is resumed, a local receiver for "pushNotification" clears the app's
 * shown notifications. onCreate sets up the views, token and receiver that onResume depends on.
 */
package com.solrivex.acesse.Main;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.solrivex.acesse.ActivityGroupTabs.AnimatedActivity;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.ApiEndpoints;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.Util.AuthManager;
import com.solrivex.acesse.database.Account;
import com.solrivex.acesse.database.MemberDao;
import com.solrivex.acesse.fragments.MiningFragment;
import com.solrivex.acesse.fragments.PromotionsFragment;
import com.solrivex.acesse.fragments.SubscriptionFragment;
import com.solrivex.acesse.services.ServiceItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class SubscriptionsActivity extends AppCompatActivity {

    /**
     * Copied from AppState.authToken in onCreate and handed to every tab fragment as its "Token"
     * argument.
     */
    public String token = "";
    /**
     * Expected in the "yyyy/MM/dd HH:mm:ss" form checked by isTokenValid; an empty value counts as
     * not valid.
     */
    public String expiryTime = "";

    BroadcastReceiver pushReceiver;

    /**
     * "false" unless the launching intent carries a "Staff" extra.
     */
    String staffFlag;

    RelativeLayout ovalLayout;

    FrameLayout contentFrame;

    RelativeLayout mainLayout;

    ViewPager viewPager;

    TabLayout tabLayout;

    ArrayList<Account> accounts;

    String navTag;

    DrawerLayout drawerLayout;

    List<ServiceItem> entries;

    String memberId;

    String password;

    ArrayList<Account> accountList;

    MemberDao accountDb;

    Toolbar toolbar;

    ProgressDialog progressDialog;

    /**
     * Combined with the language code in getItem, giving fragment URLs such as apiBase + "kr".
     */
    String apiBase = ApiEndpoints.baseUrl;

    String tokenUrl = ApiEndpoints.baseUrl + "devices/token/";

    String eventsUrl;

    String staffEventsUrl;

    AuthManager authHelper = new AuthManager();

    String notificationCount = "";

    AnimatedActivity animatedParent;


    /**
     * Title and message are not used; cancelAll removes every notification this app currently
     * shows.
     */
    private void cancelNotifications(String title, String message){
        Log.d("NotificationCount", this.notificationCount);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    private void cancelNonZeroNotifications(String title, String message) {
        // A message of exactly "0" leaves notifications in place; any other value, such as "3",
        // clears them all.
        if (!message.equals("0")) {
            Log.d("NotificationCount", this.notificationCount);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }

    }

    /**
     * Adds view adapter to tab layout
     * @param viewPager ViewPager with added fragments
     */
    public void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        // Hides or shows the mining tab according to user type
        if(!this.accountList.get(0).getLevelId().equals("12")) {
            adapter.addFragment(new MiningFragment(), getResources().getString(R.string.miningSettings));
        }

        adapter.addFragment(new PromotionsFragment(), getResources().getString(R.string.gameSettings));
        adapter.addFragment(new SubscriptionFragment(), getResources().getString(R.string.productManagement));

        // tabLayout was bound to this pager in onCreate, so the tabs follow each new adapter set
        // on every resume.
        viewPager.setAdapter(adapter);
        ovalLayout.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(this,R.color.blu_game_plan));

    }

    /**
     * Checks if an authorization token is still active
     * @param time time  in string format "yyyy/MM/dd HH:mm:ss" when the token expires
     * @throws ParseException Exception for thrown for problems when parsing dates
     * @return true while the token is still valid, false if it expired or the time is empty
     */
    public boolean isTokenValid(String time) throws ParseException {
        boolean token = false;

        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // Formatting now and parsing it back drops the milliseconds, so both times are compared at
        // whole-second precision in the default time zone.
        String dateFormat = format.format(new Date());

        // An empty time returns false without parsing; a non-empty time in another format throws
        // ParseException.
        if (!time.equals("")) {

            Date date1 = format.parse(dateFormat);
            Date date2 = format.parse(time);

            // diff is expiry minus now, so it goes negative once the expiry time has passed.
            long diff = date2.getTime() - date1.getTime();
            String seconds = (String.valueOf(TimeUnit.MILLISECONDS.toSeconds(diff)));
            String minutes = (String.valueOf(TimeUnit.MILLISECONDS.toMinutes(diff)));
            Log.d("Time Seconds", seconds);
            Log.d("Time Minutes", minutes);


            // Both inner paths except the -2400 case return true, so the -4 bound only changes the
            // log text. The token counts as valid until 40 minutes after expiry: with expiry
            // 10:00:00, 10:30:00 gives diff -1800 s and true, and 10:40:00 gives -2400 s and
            // false.
            if ((TimeUnit.MILLISECONDS.toSeconds(diff) <= -4)) {
                if (TimeUnit.MILLISECONDS.toSeconds(diff) <= -2400) {
                    Log.d("Time Token", " The end");
                } else {
                    Log.d("Time Token", "No the end");
                    token = true;
                }
            } else {
                Log.d("Time Token", "No the end");
                token = true;
            }
        }

        return token;
    }

    /**
     * Gets app language
     * @return String language code
     */
    public String getLanguageCode() {
        // Uses the same mapping as the splash screen: ja, ko and zh become jp, kr and cn, and
        // unlisted languages become en.
        String languagecode = getResources().getConfiguration().locale.getLanguage();
        if (languagecode.equals("en") || languagecode.equals("ja") || languagecode.equals("ko") || languagecode.equals("ru") || languagecode.equals("zh")) {
            if (languagecode.equals("en")) {
                languagecode = "en";
            }
            if (languagecode.equals("ja")) {
                languagecode = "jp";
            }
            if (languagecode.equals("ko")) {
                languagecode = "kr";
            }
            if (languagecode.equals("ru")) {
                languagecode = "ru";
            }
            if (languagecode.equals("zh")) {
                languagecode = "cn";
            }
        } else {
            languagecode = "en";
        }
        return languagecode;
    }

    @SuppressLint("CutPasteId")
    /*
     * Loads the stored accounts, prepares the progress dialog and builds the event URLs
     * */
    public void initDialogAndUrls(){
        // Throws if the store is empty. The dialog is only configured here, not shown.
        accounts = new MemberDao(this).getAllMembers();
        Account account = accounts.get(0);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Produces URLs such as baseUrl + "en/events" and baseUrl + "en/staff/events".
        eventsUrl = ApiEndpoints.baseUrl + getLanguageCode() + "/events";
        staffEventsUrl = ApiEndpoints.baseUrl + getLanguageCode() + "/staff/events";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriptions);
        // Assumes the activity runs inside an AnimatedActivity; the toolbar's up button pops this
        // screen off that parent's stack.
        animatedParent = (AnimatedActivity) this.getParent();
        mainLayout = findViewById(R.id.main_layout);
        accounts = new MemberDao(this).getAllMembers();
        Account account = accounts.get(0);
        this.token = AppState.authToken;
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        this.setTitle(this.getResources().getString(R.string.gameplan__navigation));
        Objects.requireNonNull(this.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        viewPager = findViewById(R.id.viewpager);
        ovalLayout = findViewById(R.id.rl_oval);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        contentFrame = findViewById(R.id.content_frame);
        drawerLayout = findViewById(R.id.drawer_layout);
        entries = new ArrayList<>();

        this.staffFlag="false";

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animatedParent.popActivity();
            }
        });

        if(this.getIntent().getStringExtra("Staff") != null){
            staffFlag = this.getIntent().getStringExtra("Staff");
        }

        initDialogAndUrls();

        Log.d("GetToken", token);
        // Receiver for push notification broadcasts
        pushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                if (intent.getAction().equals("pushNotification")) {
                    // For title "Service" notifications are cleared only when the message is not
                    // "0"; any other title clears them unconditionally.
                    String message = intent.getStringExtra("message");
                    String title = intent.getStringExtra("title");
                    if (!title.equals("Service")) {
                        cancelNotifications("Acesse", message);
                    } else {
                        cancelNonZeroNotifications("Acesse", message);
                    }
                }
            }
        };

    }

    /*
     * Method for the on resume activity lifecycle
     * */
    @Override
    protected void onResume() {
        super.onResume();
        navTag = "nav_camera";
        accountDb = new MemberDao(this);
        accountList = accountDb.getAllMembers();
        // Reread on every resume, so memberId and password reflect the store's current first
        // account.
        Account account = accountList.get(0);
        memberId = account.getMemberId();
        password = account.getPassword();
        try {
            if (isTokenValid(expiryTime)) {
                setupViewPager(viewPager);
            } else {
                // Login is requested with the stored credentials and member store, and the tabs
                // are then built without checking its result.
                authHelper.login(this, memberId, password, accountDb);
                setupViewPager(viewPager);
            }

        } catch (ParseException e) {
            // A malformed expiryTime skips building the tabs for this resume, but the receiver
            // below is still registered.
            e.printStackTrace();
        }
        // Registered on every resume for the same action that onReceive checks, and unregistered
        // on every pause.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter("pushNotification"));

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is active only while the screen
        // is in the foreground.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
    }

    /**
     * Holds parallel fragment and title lists that addFragment keeps the same length, so a
     * position indexes both.
     */
    private class TabPagerAdapter  extends FragmentPagerAdapter  {

        final List<Fragment> fragments = new ArrayList<>();

        final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Log.d("Fragment", fragments.get(position).toString());
            // Arguments are rebuilt each time the pager asks for a page, so each fragment gets the
            // token value current at that moment and a URL such as apiBase + "jp".
            Fragment fragment = fragments.get(position);
            Bundle data = new Bundle();
            data.putString("Token", token);
            data.putString("Url", apiBase + getLanguageCode());
            fragment.setArguments(data);
            Log.d("Bundle", "PutToken");
            return fragment;
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
