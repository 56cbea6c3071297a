/*
 * Hosts the main tabbed screen: a ViewPager with an announcements tab and a video tab, each given
 * the auth token and a language-specific base URL. onCreate binds views, copies the token from
 * AppState, reads the Staff extra and builds event URLs and a progress dialog. onResume reads the
 * first stored account, logs in again when isTokenValid rejects tokenExpiry, rebuilds the pager
 * and registers a local receiver for pushNotification broadcasts, which onPause unregisters.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.ApiEndpoints;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.Util.AuthManager;
import com.solrivex.acesse.announcements.AnnouncementFragment;
import com.solrivex.acesse.announcements.VideoFragment;
import com.solrivex.acesse.database.Account;
import com.solrivex.acesse.database.MemberDao;
import com.solrivex.acesse.services.ServiceItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivityNavigation extends AppCompatActivity {


    /**
     * Copied from AppState.authToken in onCreate and handed to each tab fragment as its Token
     * argument.
     */
    public String token = "";
    /**
     * Login time checked in onResume; while it holds the empty string isTokenValid returns false
     * and a new login starts on each resume.
     */
    public String tokenExpiry = "";
    String staffEventsUrl, eventsUrl;
    ProgressDialog progressDialog;
    FrameLayout contentFrame;
    DrawerLayout drawerLayout;
    /**
     * Fixed at construction from ApiEndpoints.baseUrl; unlike the event URLs they carry no
     * language code.
     */
    String promoCodeGetUrl = ApiEndpoints.baseUrl + "profile/promo_code/get";
    String promoCodeSetUrl = ApiEndpoints.baseUrl + "profile/promo_code/set";
    String phoneEditUrl = ApiEndpoints.baseUrl + "profile/edit/phone";
    String phoneCheckUrl = ApiEndpoints.baseUrl + "profile/edit/phone/check";
    String baseUrl = ApiEndpoints.baseUrl;
    String tokenUrl = ApiEndpoints.baseUrl + "devices/token/";
    /**
     * Registered in onResume and unregistered in onPause, so push broadcasts are handled only
     * while this screen is in the foreground.
     */
    BroadcastReceiver pushReceiver;
    String notificationTag = "";
    MemberDao accountStore;
    ArrayList<Account> accounts, accountList;
    String memberId, password, isStaff;
    Toolbar toolbar;

    List<ServiceItem> navItems;
    TabLayout tabLayout;
    ViewPager viewPager;
    String currentFragment;
    RelativeLayout ovalLayout;
    AuthManager tokenManager = new AuthManager();

    /**
     * Clears every notification the app is showing, whatever the broadcast carried.
     */
    private void cancelNotifications(String title, String message) {
        Log.d("NotificationCount", notificationTag);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Same clearing, but skipped when the message is exactly "0"; the receiver uses this for
     * broadcasts titled Service.
     */
    private void cancelNotificationsIfNonZero(String title, String message) {
        if (!message.equals("0")) {
            Log.d("NotificationCount", notificationTag);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
    }


    /**
     * Builds a new adapter, announcements at position 0 and video at 1, each time it runs from
     * onResume; the TabLayout linked in onCreate takes its labels from these titles.
     */
    public void setupPager(ViewPager viewPager) {
        TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager());
        adapter.addFragment(new AnnouncementFragment(), getResources().getString(R.string.services_announcements));
        adapter.addFragment(new VideoFragment(), getResources().getString(R.string.VIDEO));
        viewPager.setAdapter(adapter);
        ovalLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.red_checktext));
    }

    public void focusAndShowKeyboard(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is explicitly hidden.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Fragments and titles sit in parallel lists filled together by addFragment, so index i of one
     * matches index i of the other.
     */
    private class TabsAdapter extends FragmentPagerAdapter {
        final List<Fragment> fragments = new ArrayList<>();
        final List<String> titles = new ArrayList<>();

        public TabsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Sets fresh arguments each time the pager asks for a page: the token and baseUrl with the
         * language code appended directly, e.g. baseUrl followed by kr on a Korean device.
         */
        @Override
        public Fragment getItem(int position) {
            Log.d("Fragment", fragments.get(position).toString());
            Fragment fragment = fragments.get(position);
            Bundle args = new Bundle();
            args.putString("Token", token);
            args.putString("Url", baseUrl + getLanguageCode());
            fragment.setArguments(args);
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


    /**
     * Compares at whole-second precision, since now is formatted and re-parsed in the same
     * pattern. The difference is login minus now: 39 minutes ago gives −2340 s and true, 41
     * minutes ago gives −2460 s and false. An empty string returns false, a future time true, and
     * any other format throws ParseException to the caller.
     */
    public boolean isTokenValid(String loginTime) throws ParseException {
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date now = new Date();
        String currentTime = dateformat.format(now);
        String dateString = loginTime;
        Date date;
        Date date2;
        if (!dateString.equals("")) {
            date2 = dateformat.parse(currentTime);
            date = dateformat.parse(dateString);
            String seconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(date.getTime() - date2.getTime()));
            String minutes = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(date.getTime() - date2.getTime()));
            Log.d("Time Seconds", seconds);
            Log.d("Time Minutes", minutes);
            // expired once the stored time lies 40 minutes or more in the past
            if ((TimeUnit.MILLISECONDS.toSeconds(date.getTime() - date2.getTime()) <= -4) && (TimeUnit.MILLISECONDS.toSeconds(date.getTime() - date2.getTime()) <= -2400)) {
                Log.d("Time Token", " The end");
                return false;
            } else {
                Log.d("Time Token", "No the end");
                return true;
            }

        }
        return false;
    }

    /**
     * The asserts run only when assertions are enabled; the event always goes on to the default
     * dispatch unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        View view = getCurrentFocus();
        assert view != null;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        assert imm != null;

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Prepares, without showing, a spinner dialog that touches outside cannot dismiss, and builds
     * the event URLs, e.g. baseUrl followed by en/events on an English device. Needs at least one
     * stored account.
     */
    @SuppressLint("CutPasteId")
    public void initUrls() {

        MemberDao memberDao = new MemberDao(this);
        accounts = memberDao.getAllMembers();
        Account account = accounts.get(0);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        eventsUrl = ApiEndpoints.baseUrl + getLanguageCode() + "/events";
        staffEventsUrl = ApiEndpoints.baseUrl + getLanguageCode() + "/staff/events";

    }

    public void setAdjustResize() {
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Same mapping as the event screen: ja to jp, ko to kr, zh to cn, ru kept, anything else en.
     */
    public String getLanguageCode() {
        String code, lang = this.getResources().getConfiguration().locale.getLanguage();
        if (lang.equals("en") || lang.equals("ja") || lang.equals("ko") || lang.equals("ru") || lang.equals("zh")) {

            if (lang.equals("en")) {
                code = "en";
            } else {
                code = "en";
            }
            if (lang.equals("ja")) {
                code = "jp";
            }
            if (lang.equals("ko")) {
                code = "kr";
            }
            if (lang.equals("ru")) {
                code = "ru";
            }
            if (lang.equals("zh")) {
                code = "cn";
            }
        } else {
            code = "en";
        }
        return code;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Requires at least one stored account. tabLayout is linked to the pager before any adapter
     * exists, so tabs appear once onResume's setupPager sets one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_main_activity_navigation);
        MemberDao memberDao = new MemberDao(this);
        accounts = memberDao.getAllMembers();
        Account account = accounts.get(0);
        this.token = AppState.authToken;
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        viewPager = findViewById(R.id.viewpager);
        ovalLayout = findViewById(R.id.rl_oval);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        contentFrame = findViewById(R.id.content_frame);
        drawerLayout = findViewById(R.id.drawer_layout);


        navItems = new ArrayList<>();
        // The string "false" unless the launching intent carries a Staff extra.
        isStaff = "false";
        if (getIntent().getStringExtra("Staff") != null) {
            isStaff = this.getIntent().getStringExtra("Staff");
        }
        initUrls();

        Log.d("GetToken", token != null && !token.isEmpty() ? "token present" : "no token");
        // A Service title with message "0" leaves notifications in place; any other title clears
        // them.
        pushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals("pushNotification")) {
                    String message = intent.getStringExtra("message");
                    String title = intent.getStringExtra("title");
                    if (!title.equals("Service")) {
                        cancelNotifications("Acesse", message);
                    } else {
                        cancelNotificationsIfNonZero("Acesse", message);
                    }
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }


    /**
     * Reloads the first account's credentials on each resume; both branches rebuild the pager, the
     * login coming first only when isTokenValid fails. A malformed tokenExpiry skips both, but the
     * receiver is still registered.
     */
    @Override
    protected void onResume() {
        super.onResume();
        currentFragment = "nav_camera";
        accountStore = new MemberDao(this);
        accountList = accountStore.getAllMembers();
        Account account = accountList.get(0);
        memberId = account.getMemberId();
        password = account.getPassword();
        try {
            if (isTokenValid(tokenExpiry)) {
                setupPager(viewPager);

            } else {
                tokenManager.login(MainActivityNavigation.this, memberId, password, accountStore);
                setupPager(viewPager);

            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter("pushNotification"));
    }


}
