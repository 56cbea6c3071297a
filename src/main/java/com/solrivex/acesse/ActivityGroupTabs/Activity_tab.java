/*
 * Hosts five tabs, each running an activity in this package that is found by class name, and
 * prepares the signed-in session before showing them. onCreate loads the first stored account,
 * subscribes to message topics, and takes an access token from the launching intent or starts a
 * login. It then adds the tabs, installs click handlers that reset a tab's inner stack,
 * re-inflates the indicators and picks the start tab from intent extras. The click handlers and
 * onTabChanged share one icon scheme: the selected icon is red and the others dark blue. onResume
 * and onStop read and clear static AppState flags that decide whether the PIN screen opens.
 */
package com.solrivex.acesse.ActivityGroupTabs;

import android.app.TabActivity;
import android.arch.lifecycle.LifecycleObserver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solrivex.acesse.Main.MainActivity;
import com.solrivex.acesse.Main.MainActivityNavigation;
import com.solrivex.acesse.Main.NotificationActivity;
import com.solrivex.acesse.Main.PinCodeActivity;
import com.solrivex.acesse.Main.Stats;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.Util.AuthManager;
import com.solrivex.acesse.database.Account;
import com.solrivex.acesse.database.MemberDao;

import net.a.a.a.a_2.a;
import net.a.a.a.a_2.b_2;

import java.util.ArrayList;

public class Activity_tab extends TabActivity implements LifecycleObserver, TabHost.OnTabChangeListener{

    /**
     * Filled in onCreate from getTabHost; every other method assumes onCreate has already run.
     */
    public TabHost tabHost;
    public TabWidget tabWidget;
    /**
     * Each entry is both a tab's tag and the simple name of the class it launches. onTabChanged
     * matches tags against this array ignoring case, so the order must stay aligned with tabLabels
     * and with the index-based layouts in inflateTabLayouts and TabIndicator.
     */
    private String[] tabActivityClasses = {"ProfileActivity","AnnouncementsActivity","BalanceActivity","NoticeActivity","MenuActivity"};
    private String[] tabLabels = new String[]{"Profile","Announcements","Balance","Notice","Menu"};
    /**
     * tabsReady turns true right after the tabs are added; the shown code only ever sets
     * reloadPending to false, on result code 2222 or the "2222" intent extra.
     */
    public boolean tabsReady = false;
    public boolean reloadPending = false;
    /**
     * Stays empty unless the launching intent supplies a token; onCreate treats empty as no token
     * and starts a login.
     */
    String accessToken = "";
    String timeToken = "";
    AuthManager tokenFetcher = new AuthManager();
    Account currentUser;
    /**
     * Passed to each login call; it stays null if constructing MemberDao threw inside the
     * swallowed block.
     */
    MemberDao userDatabase;
    ArrayList<Account> userList;
    String memberId;
    String password;
    /**
     * Parsed from the account's level id; it is 0 when parsing fails or no account was loaded.
     */
    int consultantLevel;
    b_2 sessionOption;
    protected Bitmap defaultIcon;

    /**
     * Replaces each indicator's content with a fresh copy of its tab layout, then reapplies the
     * icon font. The 0-based positions here match TabIndicator's 1-based ones, and every tab child
     * must be a TabIndicator for the cast to hold.
     */
    public void inflateTabLayouts() {
        for (int index = 0; index < tabWidget.getChildCount(); index++) {
            TabIndicator indicator = (TabIndicator)tabWidget.getChildAt(index);
            indicator.removeAllViews();
            switch (index) {

                case 0:
                    indicator.addView((LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.profileactivity_tab, null));
                    break;

                case 1:
                    indicator.addView((LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.announcementsactivity_tab, null));
                    break;

                case 2:
                    indicator.addView((LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.balanceactivity_tab, null));
                    break;

                case 3:
                    indicator.addView((LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.noticeactivity_tab, null));
                    break;

                case 4:
                    indicator.addView((LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.menuactivity_tab, null));
                    break;

                // Positions past 4 have no layout and also skip the font step.
                default:
                    continue;
            }
            TextView tabIcon = tabWidget.getChildAt(index).findViewById(R.id.tab_icon);
            setIconTypeface(tabIcon, index);
        }
    }

    public void setIconTypeface(TextView tabIcon, int index) {
        // Loads the font through the tab view's context on every call; index must be a valid tab
        // position, or getChildAt returns null.
        Typeface icomoon = ResourcesCompat.getFont(tabHost.getTabWidget().getChildAt(index).getContext(), R.font.icomoon);
        tabIcon.setTypeface(icomoon);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("Result", "yes");
        a.a(sessionOption);
        // Result code 2222 clears reloadPending; the call above runs for every result.
        if (resultCode == 2222) {
            reloadPending = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);
        // Every launch subscribes to the general topic; the consultant topic is added below only
        // for levels 2 to 11.
        FirebaseMessaging.getInstance().subscribeToTopic("announcements_all");
        System.out.print(getResources().getDisplayMetrics().density);
        this.tabHost = getTabHost();
        this.tabWidget = tabHost.getTabWidget();
        System.out.print(FirebaseInstanceId.getInstance().getToken());

        // Any exception in this block is swallowed. If one is thrown early, memberId and password
        // stay null and consultantLevel stays 0 when login runs below.
        try {
            userDatabase = new MemberDao(Activity_tab.this);
            userList = userDatabase.getAllMembers();
            // With no stored account, the members table is cleared and MainActivity is started.
            // finish() does not end onCreate, so get(0) then throws into the catch and the rest
            // runs with null credentials.
            if(userList.size()<1){
                userDatabase.clearMembers();
                Intent mainActivityIntent = new Intent(this, MainActivity.class);
                startActivity(mainActivityIntent);
                finish();
            }
            currentUser = userList.get(0);
            memberId = currentUser.getMemberId();
            password = currentUser.getPassword();
            consultantLevel =  Integer.parseInt(currentUser.getLevelId());
            // For example, level id "5" subscribes, while "1" or "12" does not.
            if(consultantLevel>=2&&consultantLevel<12) {
                FirebaseMessaging.getInstance().subscribeToTopic("announcements_consultant");
            }
        } catch (Exception e) {
        }
        a.a(Activity_tab.this.getApplication());
        // Any string under the key "2222" clears reloadPending; a failure in the call that follows
        // is ignored.
        if(getIntent().getStringExtra("2222")!=null){
            Log.d("2222","2222");
            reloadPending = false;
            try {
                a.a(sessionOption);
            } catch (Exception e) {
            }
        }

        this.tabHost.setOnTabChangedListener(this);
        // accessToken is still "" here, so this reads as (no Token extra) or (Token extra equals
        // "Bad"). Either case starts a login with the stored credentials; otherwise both tokens
        // come from the intent.
        if (accessToken.isEmpty() && getIntent().getStringExtra("Token")==null||(getIntent().getStringExtra("Token").equals("Bad"))) {
            tokenFetcher.login(this,memberId,password,userDatabase);
            Log.d("GetToken","Bad");
        } else {
            accessToken = getIntent().getStringExtra("Token");
            timeToken = getIntent().getStringExtra("TimeToken");
            Log.d("TimeToken",timeToken);
        }
        // Only a nonempty token reaches AppState.authToken; an empty string from the intent starts
        // a login instead.
        if(accessToken.equals("")){
            tokenFetcher.login(this,memberId,password,userDatabase);
        }else {
            AppState.authToken = accessToken;
        }
        Log.d("GetToken", this.accessToken.isEmpty() ? "empty" : "received");

        // ++i in the indicator call advances the loop and gives the 1-based tab index
        for(int i=0 ; i< this.tabActivityClasses.length ; ) {
            // The tag is the class name, which onTabChanged later receives as tabId.
            TabHost.TabSpec spec = tabHost.newTabSpec(this.tabActivityClasses[i]);
            ComponentName componentName = new ComponentName("com.solrivex.acesse", "com.solrivex.acesse.ActivityGroupTabs." + tabActivityClasses[i]);
            spec.setContent(new Intent().setComponent(componentName).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            spec.setIndicator(new TabIndicator(Activity_tab.this, this.tabLabels[i], ++i, this.defaultIcon));
            tabHost.addTab(spec);
        }

        this.tabsReady = true;

        // Every icon starts red with the icon font.
        for (int index = 0; index < tabWidget.getChildCount(); index++) {
            TextView tabIcon = tabHost.getTabWidget().getChildAt(index).findViewById(R.id.tab_icon);
            tabIcon.setTextColor(Color.parseColor("#DE0F01"));
            setIconTypeface(tabIcon, index);
        }

        // A click listener on an indicator replaces the tab widget's own selection handling, so
        // each handler below selects its tab itself. This one resets the Profile group when its
        // stack holds more than one entry, then colors the icon and switches tabs.
        tabWidget.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ProfileActivity.getInstance() != null) {
                    if(ProfileActivity.getInstance().backStack.size()>1){
                        ProfileActivity.getInstance().getLocalActivityManager().removeAllActivities();
                        ProfileActivity.getInstance().backStack.clear();
                        ProfileActivity.getInstance().intentsById.clear();
                        ProfileActivity.getInstance().animator.removeAllViews();
                        ProfileActivity.getInstance().pushActivity("ProfileActivity",new Intent(ProfileActivity.getInstance(), ProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    }
                }
                TextView tabIcon = tabHost.getTabWidget().getChildAt(0).findViewById(R.id.tab_icon);
                tabIcon.setTextColor(Color.parseColor("#DE0F01"));
                setIconTypeface(tabIcon, 0);
                // Both the widget and the host are set, so the highlighted indicator and the shown
                // content agree.
                tabWidget.setCurrentTab(0);
                tabHost.setCurrentTab(0);
            }
        });

        // Unlike tab 0, the remaining tabs reset when their stack holds any entry, pushing the
        // group's root screen again under the same id.
        tabWidget.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AnnouncementsActivity.getInstance() != null) {
                    if(AnnouncementsActivity.getInstance().backStack.size()>0){
                        AnnouncementsActivity.getInstance().getLocalActivityManager().removeAllActivities();
                        AnnouncementsActivity.getInstance().backStack.clear();
                        AnnouncementsActivity.getInstance().intentsById.clear();
                        AnnouncementsActivity.getInstance().animator.removeAllViews();
                        AnnouncementsActivity.getInstance().pushActivity("AnnouncementsActivity",new Intent(AnnouncementsActivity.getInstance(), MainActivityNavigation.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    }
                }
                TextView tabIcon = tabHost.getTabWidget().getChildAt(1).findViewById(R.id.tab_icon);
                tabIcon.setTextColor(Color.parseColor("#DE0F01"));
                setIconTypeface(tabIcon, 1);
                tabWidget.setCurrentTab(1);
                tabHost.setCurrentTab(1);
            }
        });

        tabWidget.getChildAt(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BalanceActivity.getInstance() != null) {
                    if(BalanceActivity.getInstance().backStack.size()>0){
                        BalanceActivity.getInstance().getLocalActivityManager().removeAllActivities();
                        BalanceActivity.getInstance().backStack.clear();
                        BalanceActivity.getInstance().intentsById.clear();
                        BalanceActivity.getInstance().animator.removeAllViews();
                        BalanceActivity.getInstance().pushActivity("BalanceActivity",new Intent(BalanceActivity.getInstance(), Stats.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    }
                }
                TextView tabIcon = tabHost.getTabWidget().getChildAt(2).findViewById(R.id.tab_icon);
                tabIcon.setTextColor(Color.parseColor("#DE0F01"));
                setIconTypeface(tabIcon, 2);
                tabWidget.setCurrentTab(2);
                tabHost.setCurrentTab(2);
            }
        });

        tabWidget.getChildAt(3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NoticeActivity.getInstance() != null) {
                    if(NoticeActivity.getInstance().backStack.size()>0){
                        NoticeActivity.getInstance().getLocalActivityManager().removeAllActivities();
                        NoticeActivity.getInstance().backStack.clear();
                        NoticeActivity.getInstance().intentsById.clear();
                        NoticeActivity.getInstance().animator.removeAllViews();
                        // The Notice root also receives accessToken as its "Token" extra, read
                        // from the field at click time.
                        NoticeActivity.getInstance().pushActivity("NoticeActivity",new Intent(NoticeActivity.getInstance(), NotificationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK).putExtra("Token", accessToken));
                    }
                }
                TextView tabIcon = tabHost.getTabWidget().getChildAt(3).findViewById(R.id.tab_icon);
                tabIcon.setTextColor(Color.parseColor("#DE0F01"));
                setIconTypeface(tabIcon, 3);
                tabWidget.setCurrentTab(3);
                tabHost.setCurrentTab(3);
            }
        });

        tabWidget.getChildAt(4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MenuActivity.getInstance() != null) {
                    if(MenuActivity.getInstance().backStack.size()>0){
                        MenuActivity.getInstance().getLocalActivityManager().removeAllActivities();
                        MenuActivity.getInstance().backStack.clear();
                        MenuActivity.getInstance().intentsById.clear();
                        MenuActivity.getInstance().animator.removeAllViews();
                        MenuActivity.getInstance().pushActivity("MenuActivity",new Intent(MenuActivity.getInstance(), com.solrivex.acesse.Main.MenuActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    }
                }
                TextView tabIcon = tabHost.getTabWidget().getChildAt(4).findViewById(R.id.tab_icon);
                tabIcon.setTextColor(Color.parseColor("#DE0F01"));
                setIconTypeface(tabIcon, 4);
                tabWidget.setCurrentTab(4);
                tabHost.setCurrentTab(4);
            }
        });
        // The layouts inflated here replace the icon views colored red above, so only tab 0's icon
        // is made red again next.
        inflateTabLayouts();
        TextView tabIcon = tabHost.getTabWidget().getChildAt(0).findViewById(R.id.tab_icon);
        tabIcon.setTextColor(Color.parseColor("#DE0F01"));
        int navigation = -1;
        if (getIntent()!=null) {
            // The MainActivityNavigation extra wins; the NotificationActivity extra is read only
            // when the first is absent or -1.
            navigation = getIntent().getIntExtra("MainActivityNavigation",-1);
            if(navigation==-1){
                navigation = getIntent().getIntExtra("NotificationActivity",-1);
            }
        }
        // Value 2 opens Announcements and 3 opens Notice; any other value leaves the Profile tab
        // shown.
        if (navigation==2) {
            tabWidget.setCurrentTab(1);
            tabHost.setCurrentTab(1);
        } else if(navigation==3){
            tabWidget.setCurrentTab(3);
            tabHost.setCurrentTab(3);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A nonempty picked image title skips the check. Otherwise the PIN screen opens with status
        // "now" unless the app is connected or a sync is pending.
        if(!AppState.pickedImageTitle.equals("")) {
        } else {
            if(!AppState.connected&&!AppState.pendingSync) {
                Intent intent = new Intent(this, PinCodeActivity.class);
                intent.putExtra("status", "now");
                startActivity(intent);
            }
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Cleared on every stop. With an empty picked image title, the next resume opens the PIN
        // screen again unless a sync is pending.
        AppState.connected = false;
    }
    /**
     * BACK comes to this window when nothing inside the tab has focus, as in touch mode; the shown
     * tab's group handles it (AnimatedActivity.onKeyDown pops its stack).
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The current tab's activity decides whether BACK is consumed, and its return value
            // goes straight back to the system.
            return getCurrentActivity().onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onTabChanged(String tabId) {
        // Hides the keyboard on each switch so it does not carry over to the new tab.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);
        // The tab whose tag matches tabId, ignoring case, turns red (#DE0F01) and all others dark
        // blue (#1A274E); both paths set the font.
        for (int index = 0; index < tabHost.getTabWidget().getChildCount(); index++) {
            if (tabId.equalsIgnoreCase(this.tabActivityClasses[index])) {
                TextView tabIcon = tabHost.getTabWidget().getChildAt(index).findViewById(R.id.tab_icon);
                tabIcon.setTextColor(Color.parseColor("#DE0F01"));
                setIconTypeface(tabIcon, index);
            } else {
                TextView tabIcon = tabHost.getTabWidget().getChildAt(index).findViewById(R.id.tab_icon);
                setIconTypeface(tabIcon, index);
                tabIcon.setTextColor(Color.parseColor("#1A274E"));
            }
        }
    }

    /**
     * Tab indicator whose only child is the layout chosen by index; inflateTabLayouts later swaps
     * that child out.
     */
    public class TabIndicator extends LinearLayout {
        // index is 1-based and picks the tab layout
        public TabIndicator(Context context, String label, int index, Bitmap defaultIcon) {
            super(context);
            LinearLayout tabView = null;
            this.setGravity(Gravity.CENTER);
            if (index==1) {
                tabView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.profileactivity_tab, null);
            } else if(index==2) {
                tabView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.announcementsactivity_tab, null);
            } else if(index==3) {
                tabView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.balanceactivity_tab, null);
            } else if(index==4) {
                tabView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.noticeactivity_tab, null);
            } else if(index==5) {
                tabView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.menuactivity_tab, null);
            }
            // 80 by 55 are raw pixels, not scaled for screen density.
            this.addView(tabView, new LayoutParams(80, 55));
        }
    }
}
