/*
 * Shows a support center with three ticket tabs (all, open and closed) in a ViewPager and a button
 * that opens a new-ticket screen, running inside a parent AnimatedActivity that stacks child
 * screens. onCreate wires the views, takes the auth token from AppState and builds
 * language-specific URLs through loadAccounts. onResume reads the first stored account, calls
 * AuthManager.login when isTokenValid rejects lastToken, and rebuilds the pager. Each tab fragment
 * receives the token and a base URL with the language code as arguments. A local broadcast
 * receiver for "pushNotification" clears the shown notifications while the screen is alive.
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
import android.support.design.widget.FloatingActionButton;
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
import com.solrivex.acesse.services.ServiceItem;
import com.solrivex.acesse.tickets.ClosedTicketsFragment;
import com.solrivex.acesse.tickets.OpenTicketsFragment;
import com.solrivex.acesse.tickets.TicketListFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class NewSupportActivity extends AppCompatActivity  {
    String selectedNavItem;
    // Login
    String memberId;
    String password;
    /**
     * Only logged when notifications are cleared.
     */
    String notificationCount = "";
    public String token="";
    /**
     * Timestamp in yyyy/MM/dd HH:mm:ss form checked by isTokenValid; while it stays empty,
     * onResume always goes through login.
     */
    public String lastToken = "";
    /**
     * Defaults to "false" and is replaced by the "Staff" intent extra when one is present.
     */
    String isStaff;
    ViewPager viewPager;
    TabLayout tabLayout;
    MemberDao database;
    ProgressDialog progressDialog;
    Toolbar toolbar;
    RelativeLayout headerLayout;
    BroadcastReceiver notificationReceiver;
    FloatingActionButton createTicketFab;
    RelativeLayout mainLayout;
    /**
     * The host screen from getParent; the create button and the toolbar's back arrow push and pop
     * screens through it, so this screen must run inside an AnimatedActivity.
     */
    AnimatedActivity tabActivity;
    DrawerLayout drawerLayout;
    String baseUrl = ApiEndpoints.baseUrl;
    String eventsUrl;
    String tokenUrl = ApiEndpoints.baseUrl+"devices/token/";
    String staffEventsUrl;
    ArrayList<Account> accountList;
    FrameLayout contentFrame;
    ArrayList<Account> accountsCache;
    AuthManager authManager = new AuthManager();
    List<ServiceItem> tickets;

    /**
     * Cancels every notification of the app; the title and message arguments are not read.
     */
    private void clearNotifications(String title , String message){
        Log.d("NotificationCount",this.notificationCount);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    private void clearNotificationsIfNotZero(String title , String message){
        // Only a message other than "0" clears notifications; for example, message "3" clears them
        // and "0" leaves them.
        if (!message.equals("0"))
        {Log.d("NotificationCount",this.notificationCount);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();}
    }

    /**
     * Builds a fresh adapter on each call, which onResume makes on every resume; the tab order is
     * all, open and closed.
     */
    public void setupViewPager(ViewPager viewPager){
        TicketPagerAdapter adapter = new TicketPagerAdapter(getSupportFragmentManager());
        // Adding fragments to viewPager
        adapter.addFragment(new TicketListFragment(), getResources().getString(R.string.all_tickets_support));
        adapter.addFragment(new OpenTicketsFragment(), getResources().getString(R.string.Open));
        adapter.addFragment(new ClosedTicketsFragment(), getResources().getString(R.string.closed_tickets_support));

        viewPager.setAdapter(adapter);
        headerLayout.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(this,R.color.green_toolbar));
    }

    /**
     * Treats lastToken as a time and returns true unless it is at least 2400 seconds (40 minutes)
     * before now; an empty value returns false.
     */
    public boolean isTokenValid(String lastToken) throws ParseException{
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String currentTime = dateFormat.format(new Date());
        if(!lastToken.equals("")){
            Date d1 = dateFormat.parse(currentTime);
            Date d2 = dateFormat.parse(lastToken);
            // A negative diff means the token time lies in the past; a future token time gives a
            // positive diff and counts as valid.
            long diff = d2.getTime() - d1.getTime();
            String diffSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(diff));
            String diffMinutes = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(diff));
            Log.d("Time Seconds",diffSeconds);
            Log.d("Time Minutes",diffMinutes);
            // Any value at or below -2400 also meets the -4 bound, so only -2400 decides. Token
            // 10:00:00 and now 10:30:00 give -1800 and true; at 10:40:00 the diff is -2400 and the
            // result is false.
            if((TimeUnit.MILLISECONDS.toSeconds(diff))<=-4&&(TimeUnit.MILLISECONDS.toSeconds(diff) <= -2400))
            {
                Log.d("Time Token"," The end");
                return false;
            }
            else{
                Log.d("Time Token","No the end");
                return  true;
            }
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_support);
        // Cast once here and used later by the click listeners, so the parent must already be set
        // when this runs.
        tabActivity = (AnimatedActivity) getParent();
        createTicketFab = findViewById(R.id.fab_support_create);   //facility for creation of a new ticket
        mainLayout = findViewById(R.id.main_layout);
        createTicketFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new screen is pushed onto the parent's stack instead of being started
                // directly, so the back arrow can pop it.
                Intent intent = new Intent(getParent(), CreateTicketActivity.class);
                tabActivity.pushActivity("Create Ticket", intent);
            }
        });
        accountList = new MemberDao(this).getAllMembers();
        // Requires at least one stored account; an empty list makes get(0) throw.
        Account account = accountList.get(0);
        // The token is copied only here; the tab fragments get whatever this field holds when the
        // adapter creates them.
        token = AppState.authToken;
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        setTitle(getResources().getString(R.string.support_center));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        viewPager = findViewById(R.id.viewpager);
        headerLayout = findViewById(R.id.rl_oval);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        contentFrame = findViewById(R.id.content_frame);
        drawerLayout = findViewById(R.id.drawer_layout);
        tickets = new ArrayList<>();
        isStaff = "false";
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabActivity.popActivity();
            }
        });
        if (getIntent().getStringExtra("Staff")!=null){
            isStaff = getIntent().getStringExtra("Staff");
        }
        // Also builds the progress dialog and the event URLs, so these exist before the first
        // onResume.
        loadAccounts();
        // Only whether a token is present is logged, never the token itself
        Log.d("GetToken", String.valueOf(token != null && !token.isEmpty()));
        // Only created here; onResume registers it and onDestroy unregisters it.
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("pushNotification")) {
                    String message = intent.getStringExtra("message");
                    String title = intent.getStringExtra("title");
                    // Any title other than "Service" clears all notifications; a "Service" title
                    // clears them only when the message is not "0".
                    if (!title.equals("Service")) {
                        clearNotifications("Acesse", message);
                    }
                    else {
                        clearNotificationsIfNotZero("Acesse", message);
                    }
                }
            }
        };
    }
    public FloatingActionButton getCreateTicketFab(){
        return createTicketFab;
    }
    /**
     * Maps the device language to the server's path code: en to en, ja to jp, ko to kr, ru to ru
     * and zh to cn; any other language, such as "de", falls back to "en".
     */
    public String getLanguageCode() {
        String language = getResources().getConfiguration().locale.getLanguage();
        if (language.equals("en") || language.equals("ja") || language.equals("ko") || language.equals("ru") || language.equals("zh")) {
            if (language.equals("en")) {
                language = "en";
            }
            if(language.equals("ja")){
                language = "jp";
            }
            if(language.equals("ko")){
                language = "kr";
            }
            if(language.equals("ru")){
                language = "ru";
            }
            if(language.equals("zh")){
                language = "cn";
            }
        } else {
            language = "en";
        }
        return language;
    }
    /**
     * Reloads the account list, prepares a spinner dialog on the parent screen without showing it,
     * and builds the event URLs; with a Japanese locale the events URL is baseUrl + "jp/events".
     */
    @SuppressLint("CutPasteId")
    public void loadAccounts() {
        accountList = new MemberDao(this).getAllMembers();
        Account account = accountList.get(0);
        progressDialog = new ProgressDialog(getParent());
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        eventsUrl = ApiEndpoints.baseUrl + getLanguageCode()+"/events";
        staffEventsUrl = ApiEndpoints.baseUrl + getLanguageCode()+"/staff/events";
    }
    /**
     * Holds the tab fragments and their titles in two parallel lists that addFragment always
     * extends together, so one index selects both.
     */
    private class TicketPagerAdapter extends FragmentPagerAdapter {
        final List<Fragment> fragments = new ArrayList<>();
        final List<String> titles = new ArrayList<>();

        public TicketPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        public void addFragment(Fragment fragment, String title){
            fragments.add(fragment);
            titles.add(title);
        }
        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Sets the arguments each time a fragment is requested, so each tab gets the token and
         * language URL current at that moment.
         */
        @Override
        public Fragment getItem(int position) {
            Log.d("Fragment",fragments.get(position).toString());
            Fragment fragment = fragments.get(position);
            Bundle args = new Bundle();
            args.putString("Token",token);
            // Url is the base address plus the language code, for example baseUrl + "kr" on a
            // Korean device.
            args.putString("Url",baseUrl + getLanguageCode());
            fragment.setArguments(args);
            Log.d("Bundle","PutToken");
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
    // Refreshes the auth token when needed, then sets up the ticket tabs
    @Override
    protected void onResume() {
        super.onResume();
        selectedNavItem = "nav_camera";
        database = new MemberDao(this);
        accountsCache = database.getAllMembers();
        // Needs a stored account on every resume; its id and password feed the login below.
        Account account = accountsCache.get(0);
        memberId = account.getMemberId();
        password = account.getPassword();
        try {
            // isTokenValid throws ParseException when lastToken does not match the date pattern;
            // that is only logged, and the pager is then not rebuilt.
            if (isTokenValid(lastToken)) {
                setupViewPager(viewPager);
            } else {
                authManager.login(NewSupportActivity.this, memberId, password, database);
                // The pager is rebuilt right after login returns, whatever the login's outcome.
                setupViewPager(viewPager);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Registered once however often the screen resumes, until it is destroyed (a screen under a
        // popped one isn't resumed again, so a pause must not end it).
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("pushNotification"));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onResume and must come before the parent call so the
        // receiver is removed while the screen still exists.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

}
