/*
 * Walks the three-step sign-up form of MainActivity against the stub server. signUp opens the
 * form, stepOne fills it with referrer 100200 and waits for the referrer's name, stepTwo sets the
 * birth date through the date picker plus phone and gender, and next presses on until step three
 * shows. Tests then check field errors, referrer lookups, the verification code and the Intent to
 * the PIN screen. Fields are read and written by view id through type, text and error on the main
 * activity that startHost builds fresh for each test.
 */
package com.solrivex.acesse.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.solrivex.acesse.R;
import com.solrivex.acesse.host.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import stubapi.ApiServer;
import stubapi.SignUpArea;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private ApiServer api;
    /**
     * Rebuilt before each test, so no form state is carried from one test to the next.
     */
    private MainActivity main;

    @Before
    public void startHost() throws Exception {
        api = AppHost.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopHost() {
        api.stop();
    }

    @Test
    public void signUpInThreeStepsCreatesTheMemberAndEndsSignedInOnThePinScreen() throws Exception {
        stepOne("mia.park", "moonlight8");
        stepTwo(1992, "+79161234567");
        // The phone is formatted as typed: +79161234567 shows as +7 (916) 123-45-67, and the
        // country field ends with (RU) +7.
        assertEquals("+7 (916) 123-45-67", text(R.id.et_phone));
        assertTrue(text(R.id.et_local), text(R.id.et_local).endsWith("(RU) +7"));
        next();
        assertTrue(text(R.id.tv_resend_code).startsWith(main.getString(R.string.resend_code)));

        main.findViewById(R.id.et_verification).performClick();
        // The code the stub sent after the field was tapped. The wrong code must differ from it:
        // if the sent code is 0000 the test types 1111, otherwise 0000.
        String code = api.lastSentCode();
        type(R.id.et_verification, code.equals("0000") ? "1111" : "0000");
        ((CheckBox) main.findViewById(R.id.cb_i_have_read)).performClick();
        main.findViewById(R.id.btn_img_upload).performClick();
        MaterialEditText verification = main.findViewById(R.id.et_verification);
        AppHost.idleUntil(() -> verification.getError() != null);
        assertEquals(main.getString(R.string.errorre_verif), verification.getError().toString());

        type(R.id.et_verification, code);
        main.findViewById(R.id.btn_img_upload).performClick();
        AppHost.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent pin = shadowOf(main).peekNextStartedActivity();
        assertEquals(PinCodeActivity.class.getName(), pin.getComponent().getClassName());
        assertEquals("new", pin.getStringExtra("status"));
        assertEquals("100400", pin.getStringExtra("member_id"));
        JSONObject member = new JSONObject(pin.getStringExtra("json"));
        assertEquals("Mia", member.getString("first_name"));
        assertEquals("79161234567", member.getString("cell_phone"));
        assertEquals("1992-03-09", member.getString("dob"));
        assertEquals("mia.park@company.example", member.getString("email"));
        assertEquals("100200", member.getString("referrer_id"));
        Activity screen = AppHost.follow(main);
        // Unlike a returning member, a new one sees the remember button.
        assertTrue(screen.findViewById(R.id.btn_remember).isShown());
    }

    @Test
    public void stepOneShowsErrorsForMissingNamesAShortPasswordAndAnUnknownReferrer() throws Exception {
        signUp();
        // An unknown referrer: the errors for the empty fields show at once, the referrer error
        // only after the server's reply.
        type(R.id.et_referrer_id, "999999");
        main.findViewById(R.id.button).performClick();
        assertEquals(main.getString(R.string.errore_firstname), error(R.id.et_first_name));
        assertEquals(main.getString(R.string.errore_lastname), error(R.id.et_last_name));
        assertEquals(main.getString(R.string.errore_password), error(R.id.et_member_pass_reg));
        assertEquals(main.getString(R.string.errore_email), error(R.id.et_member_id5));
        AppHost.idleUntil(() -> error(R.id.et_referrer_id) != null);
        assertEquals(main.getString(R.string.refere_id_errore), error(R.id.et_referrer_id));

        type(R.id.et_first_name, "Mia");
        type(R.id.et_last_name, "Park");
        type(R.id.et_member_id5, "mia.park");
        MaterialEditText password = main.findViewById(R.id.et_member_pass_reg);
        // moon7 has five characters, too few for the password field's count, so the form stays on
        // step one.
        password.requestFocus();
        type(R.id.et_member_pass_reg, "moon7");
        main.findViewById(R.id.button).performClick();
        assertFalse(password.isCharactersCountValid());
        assertTrue(main.findViewById(R.id.rvl_sign_up1).isShown());
        assertFalse(main.findViewById(R.id.rvl_sign_up2).isShown());
    }

    @Test
    public void aFourDigitReferrerIdShowsItsNameAndLookupsAsTheIdIsTypedShareOneQueue() throws Exception {
        // The stub gets a referrer with a four-digit id, which the lookup must also accept.
        api.area(SignUpArea.class).addReferrer("4711", "Ben", "Okafor");
        signUp();
        TextView referrer = main.findViewById(R.id.tv_name_reffer);
        type(R.id.et_referrer_id, "4711");
        AppHost.idleUntil(() -> referrer.getText().length() > 0);
        assertEquals("Ben Okafor", referrer.getText().toString());

        long threads = AppHost.volleyThreads();
        // Each typed id may start a lookup; the name for the last one, 100200, must win, and the
        // thread count must not grow.
        for (String typed : new String[] {"1002", "10020", "100200"}) {
            type(R.id.et_referrer_id, typed);
        }
        AppHost.idleUntil(() -> "Anna Lee".contentEquals(referrer.getText()));
        assertTrue(AppHost.volleyThreads() <= threads);
    }

    @Test
    public void stepTwoShowsTheServersErrorsForPhoneBirthDateAndEmail() throws Exception {
        // A birth year ten years back, the email mia park with a space and the short phone +1555
        // are all refused by the server; the form goes back to step one, where the email field is.
        stepOne("mia park", "moonlight8");
        stepTwo(Calendar.getInstance().get(Calendar.YEAR) - 10, "+1555");
        main.findViewById(R.id.btn_next_step2).performClick();
        AppHost.idleUntil(() -> error(R.id.et_member_id5) != null);
        assertEquals(main.getString(R.string.valid_error_email), error(R.id.et_member_id5));
        assertEquals(main.getString(R.string.errore_phone_sign1), error(R.id.et_phone));
        assertEquals(main.getString(R.string.date_birth_error), error(R.id.et_date_of_birth));
        assertTrue(main.findViewById(R.id.rvl_sign_up1).isShown());
        assertFalse(main.findViewById(R.id.rvl_sign_up3).isShown());
    }

    @Test
    public void policiesAndForgotPasswordLinksOpenTheirPagesInTheBrowser() throws Exception {
        main.findViewById(R.id.tv_forget_password2).performClick();
        Intent forgot = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forgot.getAction());
        // Forgot password opens its page in the browser.
        assertEquals("https://login.partner.example/en/forgot", forgot.getDataString());

        stepOne("mia.park", "moonlight8");
        stepTwo(1992, "+15552345678");
        next();
        // The verification field is tapped first so step three is in use; opening the policies
        // also checks the box.
        main.findViewById(R.id.et_verification).performClick();
        main.findViewById(R.id.tv_policies).performClick();
        Intent policies = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policies.getAction());
        assertEquals("http://company.example/pdf/Policies_and_Procedures_en.pdf", policies.getDataString());
        assertTrue(((CheckBox) main.findViewById(R.id.cb_i_have_read)).isChecked());
    }

    private void signUp() {
        main.findViewById(R.id.tv_forget_password).performClick();
        // Opening the form also starts a request for the phone permissions, cleared here so tests
        // see only their own started activities.
        shadowOf(main).clearNextStartedActivities(); // its request for the phone permissions
    }

    private void stepOne(String email, String password) throws InterruptedException {
        signUp();
        type(R.id.et_referrer_id, "100200");
        TextView referrer = main.findViewById(R.id.tv_name_reffer);
        AppHost.idleUntil(() -> referrer.getText().length() > 0);
        // Referrer 100200 resolves to Anna Lee in the stub.
        assertEquals("Anna Lee", referrer.getText().toString());
        type(R.id.et_first_name, "Mia");
        type(R.id.et_last_name, "Park");
        type(R.id.et_member_pass_reg, password);
        type(R.id.et_member_id5, email);
        main.findViewById(R.id.button).performClick();
        assertTrue(main.findViewById(R.id.rvl_sign_up2).isShown());
    }

    private void stepTwo(int birthYear, String phone) {
        long now = System.currentTimeMillis();
        // A down touch alone opens the date picker, which is then the latest dialog.
        main.findViewById(R.id.sp_date_of_birth).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0, so 2 is March and the field shows 03/09/year.
        picker.updateDate(birthYear, 2, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.pass(100);
        assertEquals(String.format("03/09/%d", birthYear), text(R.id.et_date_of_birth));
        type(R.id.et_phone, phone);
        // A gender is picked to complete step two.
        main.findViewById(R.id.rb_Female).performClick();
    }

    private void next() throws InterruptedException {
        main.findViewById(R.id.btn_next_step2).performClick();
        AppHost.idleUntil(() -> main.findViewById(R.id.rvl_sign_up3).isShown());
    }

    private void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String error(int id) {
        CharSequence error = ((EditText) main.findViewById(id)).getError();
        // Gives null when the field has no error, so callers can wait on != null.
        return error == null ? null : error.toString();
    }
}
