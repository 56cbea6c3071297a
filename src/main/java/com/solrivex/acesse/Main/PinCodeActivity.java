/*
 * Shows a four-digit PIN keypad whose job depends on the "status" extra of the launching intent.
 * That job is one of three: set up a PIN for a newly signed-in member, check the PIN of the stored
 * member, or wipe the stored members. onCreate first reads a serialized String from pin.txt, and a
 * non-empty value sets hasPin, which lets the "new", "this" and "now" flows go on without asking
 * for a PIN. Every keypad press goes to onClick, which edits pinEntry; in setup, the remember or
 * skip key passes the intent's json, member_id, password, token and staff extras to
 * saveMemberAndOpenTabs, which stores an Account and opens the next screen. For checking, a
 * TextWatcher compares each four-character entry with the PIN of the first stored member.
 */
package com.solrivex.acesse.Main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.solrivex.acesse.ActivityGroupTabs.Activity_tab;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.AppState;
import com.solrivex.acesse.database.Account;
import com.solrivex.acesse.database.MemberDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the click listener for every keypad button, so all input passes through the
 * single switch in onClick.
 */
public class PinCodeActivity extends AppCompatActivity implements View.OnClickListener {

    private RelativeLayout fingerLayout;
    /**
     * Passed as the first Account constructor argument; nothing in this class assigns it, so it
     * keeps the long default of 0.
     */
    private long accountId;
    private TextView infoText;
    private ImageView deleteButton;
    private Vibrator vibrator;
    private Button buttonOne;
    private Button buttonTwo;
    private Button buttonThree;
    private Button buttonFour;
    private Button buttonFive;
    private Button buttonSix;
    private Button buttonSeven;
    private Button buttonEight;
    private Button buttonNine;
    private Button exitButton;
    private Button buttonZero;
    private Button rememberButton;
    private Button skipButton;
    private PinEntryEditText pinEntry;
    /**
     * True once onCreate has read a non-empty String from pin.txt; it decides whether the "new",
     * "this" and "now" flows prompt for a PIN at all.
     */
    private boolean hasPin;
    /**
     * Holds the pin.txt content when hasPin is set; otherwise it stays null.
     */
    private String savedPin;


    /**
     * Drops one trailing character, so "1234" becomes "123"; null and the empty string are
     * returned unchanged.
     */
    public String removeLastChar(String str) {
        if (str != null && str.length() > 0) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    @Override
    public void onClick(View view) {
        // Each case returns at once, so one press does exactly one action; ids not listed fall
        // through and do nothing.
        switch (view.getId()) {
            case R.id.keyboardNumberOne:
                // Appends at the current length so digits always go to the end whatever the cursor
                // position; requireNonNull throws if the field has no Editable.
                Objects.requireNonNull(this.pinEntry.getText()).insert(this.pinEntry.getText().length(), "1");
                return;
            case R.id.keyboardNumberTwo:
                Objects.requireNonNull(this.pinEntry.getText()).insert(this.pinEntry.getText().length(), "2");
                return;
            case R.id.keyboardNumberThree:
                Objects.requireNonNull(this.pinEntry.getText()).insert(this.pinEntry.getText().length(), "3");
                return;
            case R.id.keyboardNumberFour:
                Objects.requireNonNull(this.pinEntry.getText()).insert(this.pinEntry.getText().length(), "4");
                return;
            case R.id.keyboardNumberFive:
                Objects.requireNonNull(this.pinEntry.getText()).insert(this.pinEntry.getText().length(), "5");
                return;
            case R.id.keyboardNumberSix:
                Objects.requireNonNull(this.pinEntry.getText()).insert(this.pinEntry.getText().length(), "6");
                return;
            case R.id.keyboardNumberSeven:
                Objects.requireNonNull(this.pinEntry.getText()).insert(this.pinEntry.getText().length(), "7");
                return;
            case R.id.keyboardNumberEight:
                Objects.requireNonNull(this.pinEntry.getText()).insert(this.pinEntry.getText().length(), "8");
                return;
            case R.id.keyboardNumberNine:
                Objects.requireNonNull(this.pinEntry.getText()).insert(this.pinEntry.getText().length(), "9");
                return;
            case R.id.keyboardNumberZero:
                Objects.requireNonNull(this.pinEntry.getText()).insert(this.pinEntry.getText().length(), "0");
                return;
            case R.id.keyboardDelete:
                String text = Objects.requireNonNull(this.pinEntry.getText()).toString();


                // The whole text is replaced rather than edited in place, so an attached
                // TextWatcher sees the shorter value; for example, a three-character result does
                // not reach the length-4 check.
                this.pinEntry.setText(removeLastChar(text));
                return;
            case R.id.keyboardExit:
                try {
                    // Any failure while clearing stored members is ignored, so exit always goes on
                    // to restart MainActivity.
                    new MemberDao(this).clearMembers();
                } catch (Exception e) {
                }
                Intent intent = new Intent(this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK drops every activity in the current task, so back
                // cannot return to this keypad.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return;
            case R.id.keyboardSkip:
                // "----" is exactly four characters, and because saveMemberAndOpenTabs reads
                // pinEntry, that string becomes the PIN stored in the Account.
                pinEntry.setText("----");
                AppState.connected=true;

                    saveMemberAndOpenTabs(getIntent().getStringExtra("json"), getIntent().getStringExtra("member_id"), getIntent().getStringExtra("password"), getIntent().getStringExtra("token"), getIntent().getStringExtra("staff"));
                try {
                    // The path is the files directory joined to "pin.txt" by plain string
                    // concatenation, the same path onCreate reads; the write runs even though
                    // saveMemberAndOpenTabs has already called finish, since finish does not end
                    // this method.
                    ObjectOutput out = new ObjectOutputStream(new FileOutputStream(new File(this.getFilesDir(), "") + "pin.txt"));
                    // A non-empty value here makes the next onCreate set hasPin, so the "this" and
                    // "now" flows then skip the PIN prompt.
                    out.writeObject("1234");

                    out.close();

                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                // skipping also appends a "0", the same as the zero key
                Objects.requireNonNull(this.pinEntry.getText()).insert(this.pinEntry.getText().length(), "0");
                return;
            case R.id.btn_remember:
                // Only an entry of exactly four characters is accepted; for example "123" shakes
                // the field for 700 ms and shows the error state instead.
                if (this.pinEntry.getText().length() != 4) {
                    YoYo.with(Techniques.Shake).duration(700).playOn(findViewById(R.id.txt_pin_entry));
                    this.pinEntry.setError(true);

                    return;
                } else {
                    // Unlike skip, this path writes nothing to pin.txt, so hasPin stays false on
                    // later launches and those flows ask for the PIN saved in the Account.
                    AppState.connected=true;

                    saveMemberAndOpenTabs(getIntent().getStringExtra("json"), getIntent().getStringExtra("member_id"), getIntent().getStringExtra("password"), getIntent().getStringExtra("token"), getIntent().getStringExtra("staff"));

                    return;
                }

        }
    }

    /**
     * Builds an Account from the member JSON, the given credentials and the current keypad text,
     * stores it, then replaces the task with the next screen and passes token, staff and a
     * timestamp along.
     */
    public void saveMemberAndOpenTabs(String json, String memberId, String password, String token, String staff) {
        Account account = null;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
        }


        MemberDao memberDao = new MemberDao(this);

        try {
            // The PIN stored is whatever pinEntry holds now. A missing key makes getString throw
            // JSONException, and a non-numeric reg_date makes formatDate throw
            // NumberFormatException; either one returns at once, so nothing is saved and the user
            // stays on the keypad.
            account = new Account(this.accountId, memberId, password, jsonObject.getString("referrer_id"), jsonObject.getString("presenter_id"), jsonObject.getString("email"), jsonObject.getString("cell_phone"), jsonObject.getString("first_name"), jsonObject.getString("last_name"), jsonObject.getString("gender"), jsonObject.getString("dob"), jsonObject.getString("language_id"), jsonObject.getString("country_id"), formatDate(jsonObject.getString("reg_date")), jsonObject.getString("level_id"), jsonObject.getString("is_active"), jsonObject.getString("updated_by"), jsonObject.getString("last_activity"), jsonObject.getString("register_from"), this.pinEntry.getText().toString());
        } catch (JSONException | NumberFormatException e) {
            return;
        }


        // Insertion happens only after every field has been read, so a partial Account is never
        // stored.
        memberDao.insertMember(account);


        // Only the exact string "true" routes to the scanner; null, "True" or any other value goes
        // to Activity_tab.
        Intent intent = new Intent(this, "true".equals(staff) ? QrScannerActivity.class : Activity_tab.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("Token",token);
        intent.putExtra("Staff",staff);
        // Stamped with the moment of navigation in getCurrentTime's format.
        intent.putExtra("TimeToken", getCurrentTime());
        intent.putExtra("2222", "2222");
        startActivity(intent);
        finish();
    }

    /**
     * Treats the input as seconds since the epoch: "86400" becomes 86,400,000 ms, which is
     * "01-02-1970" in UTC. The device's default zone is used, so the day shown can differ.
     * Non-numeric input throws NumberFormatException.
     */
    public String formatDate(String str) {
        return new SimpleDateFormat("MM-dd-yyyy").format(new Date(Long.parseLong(str) * 1000));
    }

    public String getCurrentTime() {
        // HH gives a 24-hour clock, so afternoon times read 13 to 23; the zone is the device
        // default.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
    }


    /**
     * Back is swallowed, so this screen can be left only through the keypad flows or the exit key.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_pin_code);


        // Both flags are reset before any flow runs, so connected becomes true again only on a
        // branch that lets the user through.
        AppState.connected = false;
        AppState.pendingSync = false;
        new Activity_tab().reloadPending = false;

        this.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        this.fingerLayout = findViewById(R.id.rl_finger);

        this.buttonOne = findViewById(R.id.keyboardNumberOne);
        this.buttonTwo = findViewById(R.id.keyboardNumberTwo);
        this.buttonThree = findViewById(R.id.keyboardNumberThree);
        this.buttonFour = findViewById(R.id.keyboardNumberFour);
        this.buttonFive = findViewById(R.id.keyboardNumberFive);
        this.buttonSix = findViewById(R.id.keyboardNumberSix);
        this.buttonSeven = findViewById(R.id.keyboardNumberSeven);
        this.buttonEight = findViewById(R.id.keyboardNumberEight);
        this.buttonNine = findViewById(R.id.keyboardNumberNine);
        this.exitButton = findViewById(R.id.keyboardExit);
        this.buttonZero = findViewById(R.id.keyboardNumberZero);
        this.deleteButton = findViewById(R.id.keyboardDelete);
        this.pinEntry = findViewById(R.id.txt_pin_entry);
        this.infoText = findViewById(R.id.tv_info);
        this.rememberButton = findViewById(R.id.btn_remember);
        this.skipButton = findViewById(R.id.keyboardSkip);
        this.buttonOne.setOnClickListener(this);
        this.buttonTwo.setOnClickListener(this);
        this.buttonThree.setOnClickListener(this);
        this.buttonFour.setOnClickListener(this);
        this.buttonFive.setOnClickListener(this);
        this.buttonSix.setOnClickListener(this);
        this.buttonSeven.setOnClickListener(this);
        this.buttonEight.setOnClickListener(this);
        this.buttonNine.setOnClickListener(this);
        this.exitButton.setOnClickListener(this);
        this.buttonZero.setOnClickListener(this);
        this.deleteButton.setOnClickListener(this);
        this.rememberButton.setOnClickListener(this);
        this.skipButton.setOnClickListener(this);




        this.hasPin = false;


        // The field starts in its error style before any digit is entered.
        this.pinEntry.setError(true);

        Log.d("getIntent", getIntent().getStringExtra("status"));
        String status = getIntent().getStringExtra("status");
        System.out.print(status);


        try {
            // A missing pin.txt raises FileNotFoundException, which is an IOException, so it is
            // only printed and hasPin stays false.
            ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(new File(new File(this.getFilesDir(), "") + "pin.txt")));
            String pin = objectInputStream.readObject().toString();
            // An empty stored string counts as no PIN.
            if (!pin.equals("")) {
                this.hasPin = true;
                this.savedPin = pin;


            }

            objectInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }

        // The status checks are separate ifs, not else-ifs, but each needs one exact status value
        // and one hasPin value, so at most one of them matches.
        if (getIntent().getStringExtra("status").equals("new") && this.hasPin == true) {
            AppState.connected=true;

            // A new member with a PIN already on file is saved and sent on with no keypad input,
            // using the empty pinEntry text as the PIN.
            saveMemberAndOpenTabs(getIntent().getStringExtra("json"), getIntent().getStringExtra("member_id"), getIntent().getStringExtra("password"), getIntent().getStringExtra("token"), getIntent().getStringExtra("staff"));

        }

        if (getIntent().getStringExtra("status").equals("new") && this.hasPin == false) {



            // Setup mode shows the remember and skip keys, which are the two ways out of this
            // flow.
            this.rememberButton.setVisibility(View.VISIBLE);

            this.skipButton.setVisibility(View.VISIBLE);


            this.pinEntry.setInputType(InputType.TYPE_CLASS_NUMBER);
            this.infoText.setText(getResources().getString(R.string.come_up_with_a_pin_code));
        }
        if (getIntent().getStringExtra("status").equals("delete")) {
            try {
                new MemberDao(this).clearMembers();
            } catch (Exception e) {
            }


            // Marks that sync is pending before returning to MainActivity with members cleared.
            AppState.pendingSync = true;

            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
        if (getIntent().getStringExtra("status").equals("this") && this.hasPin == true) {
            // With a PIN on file, the "this" flow opens the tabs straight away without comparing
            // anything.
            Intent intent = new Intent(this, Activity_tab.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            AppState.connected=true;

            intent.putExtra("2222", "2222");
            startActivity(intent);
            finish();
        }

        if (getIntent().getStringExtra("status").equals("this") && this.hasPin == false) {


            this.rememberButton.setVisibility(View.GONE);

            this.skipButton.setVisibility(View.GONE);

            this.pinEntry.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            MemberDao memberDao = new MemberDao(this);

            // Checks against the first row returned by getAllMembers.
            final Account account = memberDao.getAllMembers().get(0);
            this.infoText.setText("#" + account.getMemberId() + " " + getResources().getString(R.string.you_pincode));


            // The watcher fires on every edit, including digits, deletes and the delayed clear,
            // but acts only when the text is exactly four characters long.
            this.pinEntry.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.length() == 4) {
                        // The stored PIN is compared as text, so an entry like "0123" must match
                        // its characters exactly.
                        if (Objects.equals(account.getPinCode().toString(), String.valueOf(editable))) {
                            Log.d("pin", "good");



                            Intent intent = new Intent(PinCodeActivity.this, Activity_tab.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            AppState.connected=true;

                            intent.putExtra("2222", "2222");
                            startActivity(intent);
                            finish();


                        } else {
                            YoYo.with(Techniques.Shake).duration(700).playOn(findViewById(R.id.txt_pin_entry));
                            PinCodeActivity.this.pinEntry.setError(true);
                            // The clear waits 1000 ms so the shake can be seen; setting null
                            // triggers the watcher again with length 0, which does nothing.
                            PinCodeActivity.this.pinEntry.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    PinCodeActivity.this.pinEntry.setText(null);
                                }
                            }, 1000L);
                        }
                    }
                }
            });
        }

        // The "now" flow reports back with result code 2222 and finishes, instead of starting a
        // new task as the "this" flow does.
        if (getIntent().getStringExtra("status").equals("now") && this.hasPin == true) {
            Log.d("pin", "good ");


            Intent intent = new Intent(this, Activity_tab.class);
            intent.putExtra("2222", "2222");
            AppState.connected=true;

            setResult(2222, intent);
            finish();
        }


        if (getIntent().getStringExtra("status").equals("now") && this.hasPin == false) {


            // Any exception in this block, including from get(0) when no member is stored, is
            // ignored; the screen then stays up with its buttons hidden and no watcher attached.
            try {


                this.rememberButton.setVisibility(View.GONE);

                this.skipButton.setVisibility(View.GONE);


                this.pinEntry.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                MemberDao memberDao = new MemberDao(this);

                final Account account = memberDao.getAllMembers().get(0);
                this.infoText.setText("#" + account.getMemberId() + " " + getResources().getString(R.string.you_pincode));


                this.pinEntry.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        if (editable.length() == 4) {
                            if (Objects.equals(account.getPinCode().toString(), String.valueOf(editable))) {
                                Log.d("pin", "good");



                                Intent intent = new Intent(PinCodeActivity.this, Activity_tab.class);
                                intent.putExtra("2222", "2222");
                                AppState.connected=true;

                                // Success returns the intent to the caller as a result rather than
                                // launching Activity_tab.
                                setResult(2222, intent);
                                finish();


                            } else {
                                YoYo.with(Techniques.Shake).duration(700).playOn(findViewById(R.id.txt_pin_entry));
                                PinCodeActivity.this.pinEntry.setError(true);
                                PinCodeActivity.this.pinEntry.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        PinCodeActivity.this.pinEntry.setText(null);
                                    }
                                }, 1000L);
                            }
                        }
                    }
                });

            } catch (Exception ignored) {
            }


        }

    }


    /**
     * Only calls the superclass; no state is saved or restored across pause and resume, so the
     * reads in onCreate are all the setup this screen does.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }




    @Override
    protected void onResume() {
        // Resuming does not read pin.txt again or reset AppState; both happen only in onCreate.
        super.onResume();

    }


}
