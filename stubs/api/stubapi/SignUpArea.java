/*
 * Part of the stand-in for the app's REST API (stubs/api): sign-up (signup/step1 and step2, with the SMS gateway stood in by this log) and the signup host's referrer lookup.
 */
package stubapi;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SignUpArea implements ApiServer.Area {

    private static final String NOT_FOUND = "<span class='error'>This member was not found</span>";

    private final ApiServer api;
    private final JSONObject data;
    /** Pending sign-ups by hash: the step-1 body and the code sent for it. */
    private final Map<String, JSONObject> pending = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private int nextMemberId;
    private String lastSentCode;

    SignUpArea(ApiServer api) throws IOException, JSONException {
        this.api = api;
        data = ApiServer.data("signup.json");
        nextMemberId = data.getInt("next_member_id");
    }

    @Override
    public ApiServer.Reply route(String request, HttpExchange exchange) throws IOException, JSONException {
        if (request.startsWith("GET en/signup/ref/")) {
            JSONObject member = api.member(request.substring("GET en/signup/ref/".length()));
            ApiServer.Reply reply = new ApiServer.Reply(200,
                    member == null ? NOT_FOUND : member.getString("first_name") + " " + member.getString("last_name"));
            reply.type = "text/plain; charset=utf-8";
            return reply;
        }
        if (request.equals("POST signup/step1")) {
            return step1(ApiServer.body(exchange));
        }
        if (request.equals("POST signup/step2")) {
            return step2(ApiServer.body(exchange));
        }
        return null;
    }

    /** The code last "sent" by SMS, or null. */
    String lastSentCode() {
        return lastSentCode;
    }

    /** Adds a member with a short id (four digits, like the default referrer 1002), known by name only: enough for the referrer lookup. */
    public void addReferrer(String memberId, String firstName, String lastName) throws JSONException {
        api.addMember(new JSONObject().put("member_id", memberId).put("first_name", firstName).put("last_name", lastName));
    }

    private ApiServer.Reply step1(JSONObject body) throws JSONException {
        JSONObject errors = new JSONObject();
        for (String key : new String[] {"firstName", "lastName", "gender", "email", "date_birth", "password",
                "language_id", "country_id", "phone"}) {
            if (body.optString(key).isEmpty()) {
                errors.put(key, new JSONArray().put("The " + key + " field is required."));
            }
        }
        if (!body.optString("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.put("email", new JSONArray().put("The email must be a valid email address."));
        }
        if (!body.optString("phone").matches("\\+\\d{10,15}")) {
            errors.put("phone", new JSONArray().put("The phone format is invalid."));
        }
        if (!ofAge(body.optString("date_birth"))) {
            errors.put("date_birth", new JSONArray().put("The date birth must be a date at least 18 years ago."));
        }
        if (errors.length() > 0) {
            return new ApiServer.Reply(422, errors.toString());
        }
        // A new step 1 for the same phone (the resend link) replaces the earlier sign-up and its code.
        pending.values().removeIf(p -> p.optString("phone").equals(body.optString("phone")));
        String hash = UUID.randomUUID().toString().replace("-", "");
        String code = String.format("%04d", random.nextInt(10000));
        pending.put(hash, new JSONObject(body.toString()).put("code", code));
        lastSentCode = code;
        System.out.println("SMS to " + body.getString("phone") + ": your sign-up code is " + code);
        return new ApiServer.Reply(200, new JSONObject().put("success", true)
                .put("data", new JSONObject().put("hash", hash)).toString());
    }

    private ApiServer.Reply step2(JSONObject body) throws JSONException {
        JSONObject sent = pending.get(body.optString("hash"));
        if (sent == null) {
            return new ApiServer.Reply(200, new JSONObject().put("success", false).toString());
        }
        JSONObject errors = new JSONObject();
        for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("code") && !sent.getString(key).equals(body.optString(key))) {
                errors.put(key, new JSONArray().put("The " + key + " differs from the one the code was sent for."));
            }
        }
        if (errors.length() > 0) {
            return new ApiServer.Reply(422, errors.toString());
        }
        if (!sent.getString("code").equals(body.optString("code"))) {
            return new ApiServer.Reply(200, new JSONObject().put("success", false).toString());
        }
        pending.remove(body.getString("hash"));
        while (api.member(String.valueOf(nextMemberId)) != null) {
            nextMemberId++;
        }
        String id = String.valueOf(nextMemberId++);
        JSONObject member = new JSONObject(data.getJSONObject("new_member").toString())
                .put("member_id", id)
                .put("password", sent.getString("password"))
                .put("referrer_id", sent.getString("referrer_id"))
                .put("presenter_id", sent.getString("referrer_id"))
                .put("email", sent.getString("email"))
                .put("cell_phone", sent.getString("phone").substring(1))
                .put("first_name", sent.getString("firstName"))
                .put("last_name", sent.getString("lastName"))
                .put("gender", sent.getString("gender"))
                .put("dob", reformat(sent.getString("date_birth"), "MM/dd/yyyy", "yyyy-MM-dd"))
                .put("language_id", sent.getString("language_id"))
                .put("country_id", sent.getString("country_id"))
                .put("reg_date", String.valueOf(System.currentTimeMillis() / 1000))
                .put("last_activity", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        api.addMember(member);
        return new ApiServer.Reply(200, new JSONObject().put("success", true)
                .put("data", new JSONObject().put("user", new JSONObject().put("id", id))).toString());
    }

    private static boolean ofAge(String date) {
        Calendar limit = Calendar.getInstance();
        limit.add(Calendar.YEAR, -18);
        try {
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
            format.setLenient(false);
            return !format.parse(date).after(limit.getTime());
        } catch (ParseException e) {
            return false;
        }
    }

    private static String reformat(String date, String from, String to) throws JSONException {
        try {
            return new SimpleDateFormat(to).format(new SimpleDateFormat(from).parse(date));
        } catch (ParseException e) {
            throw new JSONException(e.getMessage());
        }
    }
}
