/*
 * Shows the member's promotion code and a link built from it, and lets the member replace the
 * code. onCreate reads the token extras and calls initViews, which loads the first stored Account
 * and starts PromotionLinkFetchTask. That task's POST fills promotionLink in the background, and
 * onPostExecute hands over to applyPromotionLink, which either offers a retry dialog or fills both
 * fields as read-only and attaches this activity as their touch listener. Touching the code field
 * opens showPromoDialog, whose OK button checks the entry and runs PromoCodeTask; showPromoResult
 * then either updates both fields or reopens the dialog. The tasks write shared fields on a worker
 * thread, and the UI thread reads them only in onPostExecute.
 */
package com.solrivex.acesse.Main;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.solrivex.acesse.R;
import com.solrivex.acesse.Util.CopyToClipboardActivity;
import com.solrivex.acesse.database.Account;
import com.solrivex.acesse.database.MemberDao;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionLinkActivity extends MainActivityNavigation implements View.OnTouchListener {

    String loginName = "";
    /**
     * Raw body of the most recent reply; both background tasks overwrite it.
     */
    String responseBody;
    JSONObject promoResponse;
    JSONObject linkResponse;
    /**
     * Stays empty until a fetch finds data."promotion link"; applyPromotionLink treats empty as
     * failure, and a value already read survives a later failed fetch because the fetch only
     * assigns on success.
     */
    String promotionLink = "";
    HttpResponse httpResponse = null;
    ProgressDialog progressDialog2;
    MaterialEditText linkInput;
    MaterialEditText codeInput;
    RelativeLayout loaderLayout;

    /**
     * The last code entered in the dialog, set before PromoCodeTask starts; the task posts it, and
     * the result handler and the reopened dialog show it again even when it was refused.
     */
    String promoCode;


    /**
     * Null or empty gives false. Character.isDigit also accepts digits from other Unicode scripts,
     * while a space or sign makes the result false, so "1234 5678" counts as non-numeric and skips
     * the length rule.
     */
    public boolean isNumeric(String str) {
        if (str == null || str.isEmpty()) return false;
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Acts only on ACTION_UP but returns true for every event, consuming it, so the fields never
     * handle touches themselves. The listener is attached only once applyPromotionLink has a link.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            switch (v.getId()) {
                case R.id.et_current_code:
                    showPromoDialog("");
                    break;
                case R.id.et_current_link:
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, String.valueOf(linkInput.getText()));
                    shareIntent.setType("text/plain");

                    // The link text also travels as data on an intent for CopyToClipboardActivity,
                    // which EXTRA_INITIAL_INTENTS places in the chooser next to the apps that
                    // accept the plain-text share.
                    Intent clipboardIntent = new Intent(this, CopyToClipboardActivity.class);
                    clipboardIntent.setData(Uri.parse(String.valueOf(linkInput.getText())));
                    Intent chooser = Intent.createChooser(shareIntent, "Share with");
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{clipboardIntent});

                    startActivity(chooser);
                    break;
            }
        }
        return true;
    }

    String memberId;
    String password;
    ArrayList<Account> members;
    MemberDao memberDao;

    /**
     * Needs at least one stored Account, since get(0) throws on an empty list. progressDialog2 is
     * built after the fetch starts; only the promo-code path shows or dismisses it.
     */
    public void initViews() {
        loaderLayout = findViewById(R.id.rl_loader);
        linkInput = findViewById(R.id.et_current_link);
        codeInput = findViewById(R.id.et_current_code);
        memberDao = new MemberDao(this);

        members = memberDao.getAllMembers();

        Account account = members.get(0);

        memberId = account.getMemberId();
        password = account.getPassword();

        // execute receives an empty String[] that becomes the varargs array itself, which lets
        // doInBackground cast its Object[] back to String[].
        new PromotionLinkFetchTask().execute(new String[0]);

        progressDialog2 = new ProgressDialog(this);
        progressDialog2.setMessage(getResources().getString(R.string.please_wait));
        progressDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog2.setIndeterminate(true);
        progressDialog2.setCanceledOnTouchOutside(false);
    }

    /**
     * Raw AsyncTask: doInBackground posts promoCode on a worker thread, and onPostExecute passes
     * the null it returns to showPromoResult on the UI thread.
     */
    public class PromoCodeTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Posts the current promoCode as form field promo_code, with the token as the
         * Authorization header. Always returns null. Failures are swallowed and leave
         * promoResponse null.
         */
        protected String sendPromoCode(String... urls) {
            promoResponse = null;

            // Creating HTTP client
            HttpClient httpClient = new DefaultHttpClient();
            // Creating HTTP Post
            HttpPost httpPost = new HttpPost(promoCodeSetUrl);

            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            httpPost.setHeader("Authorization", token);

            // Building post parameters
            // key and value pair
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
            nameValuePair.add(new BasicNameValuePair("promo_code", promoCode));

            // Url Encoding the POST parameters
            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
            } catch (UnsupportedEncodingException e) {
                // writing exception to log
                e.printStackTrace();
            }

            /**
             * Making HTTP Request
             */
            try {
                httpResponse = httpClient.execute(httpPost);

                responseBody = EntityUtils.toString(httpResponse.getEntity());
                try {
                    promoResponse = new JSONObject(responseBody);
                } catch (JSONException e) {
                    //do nothing
                }
                Log.d("JSONAuthorization", String.valueOf(promoResponse));
                Log.d("JSONAuthorizationLogin", String.valueOf(loginName));
            } catch (Exception e) {
                //   do nothing
            }

            return null;
        }

        /**
         * The success argument is always null and is not read. progressDialog2 is dismissed first,
         * then tokenExpiry is passed to isTokenValid before the reply is judged.
         */
        protected void showPromoResult(String success) {
            progressDialog2.dismiss();

            try {
                isTokenValid(tokenExpiry);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // getString coerces a JSON boolean, so both {"success":false} and {"success":"false"}
            // count as refused.
            try {
                // No reply, or one that is not JSON, reopens the dialog as a refused code does.
                if (promoResponse == null || promoResponse.getString("success").equals("false")) {
                    showPromoDialog("error");
                } else {
                    codeInput.setText(promoCode);
                    linkInput.setText("http://" + promoCode + ".promo.example");
                }
            } catch (JSONException e) {
                // A reply with no "success" key lands here and is treated as accepted; for example
                // {"data":{}} fills both fields with the new code.
                codeInput.setText(promoCode);
                linkInput.setText("http://" + promoCode + ".promo.example");
            }


        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Works only because callers pass a String[] to execute; a plain Object[] would fail
            // this cast.
            return sendPromoCode((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showPromoResult((String) o);
        }
    }


    /**
     * With state "" the field is prefilled with the code currently shown. "number" prefills the
     * rejected promoCode with the length error and requests focus. Any other non-empty state, such
     * as "error" from showPromoResult, prefills promoCode with the refused-code error. Each OK
     * that passes the checks starts one PromoCodeTask; Cancel only calls setAdjustResize.
     */
    private void showPromoDialog(final String state) {
        LayoutInflater inflater = LayoutInflater.from(this);

        final View dialogView = inflater.inflate(R.layout.edit_codelink, null);

        final MaterialEditText messageInput = dialogView.findViewById(R.id.et_edit_message);

        messageInput.setText(codeInput.getText().toString());

        if (!state.isEmpty()) {
            if (state.equals("number")) {
                messageInput.setText(promoCode);
                messageInput.setError(getString(R.string.promo_code_error));
                focusAndShowKeyboard(messageInput);
            } else {
                messageInput.setText(promoCode);
                messageInput.setError(getString(R.string.promo_code_error_text));
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(dialogView);

        builder.create();

        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {

                // An empty entry closes the dialog without sending anything or calling
                // setAdjustResize.
                if (!String.valueOf(messageInput.getText()).equals("")) {
                    progressDialog2.show();
                    // Example: "1234567" (7 digits) reopens the dialog in the "number" state and
                    // hides the spinner at once, while "12345678" or "ab12" is sent. A sent code
                    // keeps the spinner up until showPromoResult dismisses it.
                    if (isNumeric(messageInput.getText().toString())) {
                        // purely numeric codes must have at least 8 digits
                        if (messageInput.getText().toString().length() < 8) {
                            promoCode = String.valueOf(messageInput.getText());
                            showPromoDialog("number");
                            progressDialog2.dismiss();
                        } else {
                            promoCode = String.valueOf(messageInput.getText());
                            PromoCodeTask promoCodeTask = new PromoCodeTask();
                            promoCodeTask.execute(new String[0]);
                        }
                    } else {
                        promoCode = String.valueOf(messageInput.getText());
                        PromoCodeTask promoCodeTask = new PromoCodeTask();
                        promoCodeTask.execute(new String[0]);
                    }
                    setAdjustResize();
                }

            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cansel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                setAdjustResize();
            }
        });

        builder.show();

        focusAndShowKeyboard(messageInput);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_promotion_link, contentFrame);
        setTitle(getResources().getString(R.string.promotion_link__navigation));

        // Token and expiry are read before initViews, because the fetch task it starts sends token
        // as the Authorization header and applyPromotionLink checks tokenExpiry.
        token = getIntent().getStringExtra("Token");
        isStaff = getIntent().getStringExtra("Staff");
        tokenExpiry = getIntent().getStringExtra("TimeToken");
        notificationTag = getIntent().getStringExtra("NotificationCount");

        initViews();
        initUrls();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this screen for the navigation base and hides its pager and tabs; INVISIBLE keeps
        // the pager's space in the layout.
        currentFragment = "promo_link";
        viewPager.setVisibility(View.INVISIBLE);
        tabLayout.setVisibility(View.GONE);
    }

    /**
     * Called on the UI thread from onFetchDone. An empty promotionLink means no usable reply. The
     * dialog's Retry starts a fresh fetch task, which calls back here, and the loader stays
     * visible meanwhile.
     */
    public void applyPromotionLink() {
        new PromotionLinkFetchTask().cancel(true);
        try {
            isTokenValid(tokenExpiry);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (promotionLink.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.error)
                    .setMessage(R.string.error_service)
                    .setCancelable(true)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            new PromotionLinkFetchTask().execute(new String[0]);
                        }

                    });

            final AlertDialog dialog = builder.create();

            dialog.show();
        } else {
            loaderLayout.setVisibility(View.GONE);
            codeInput.setText(promotionLink);
            linkInput.setText("http://" + promotionLink + ".promo.example");
            // TYPE_NULL keeps the soft keyboard from opening on these fields, so the code changes
            // only through the dialog opened by onTouch.
            linkInput.setRawInputType(InputType.TYPE_NULL);
            codeInput.setRawInputType(InputType.TYPE_NULL);
            linkInput.setOnTouchListener(this);
            codeInput.setOnTouchListener(this);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class PromotionLinkFetchTask extends AsyncTask {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        /**
         * Sends no form body, only the Authorization header. Every failure, including network
         * errors and a reply without data."promotion link", is swallowed and leaves promotionLink
         * unchanged.
         */
        protected String fetchPromotionLink(String... urls) {

            // Creating HTTP client
            HttpClient httpClient = new DefaultHttpClient();
            // Creating HTTP Post
            HttpPost httpPost = new HttpPost(promoCodeGetUrl);

            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            httpPost.setHeader("Authorization", token);

            /**
             * Making HTTP Request
             */
            try {

                httpResponse = httpClient.execute(httpPost);

                responseBody = EntityUtils.toString(httpResponse.getEntity());
                try {
                    linkResponse = new JSONObject(responseBody);
                    JSONObject data = linkResponse.getJSONObject("data");
                    promotionLink = data.getString("promotion link");
                } catch (JSONException e) {
                    //do nothing
                }
                Log.d("JSONAuthorization", String.valueOf(linkResponse));
            } catch (Exception e) {
                //   do nothing
            }

            return null;
        }

        protected void onFetchDone(String successString) {
            // The argument is always null; the result is read from promotionLink instead.
            applyPromotionLink();

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchPromotionLink((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onFetchDone((String) o);
        }
    }
}
