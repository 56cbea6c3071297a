/*
 * Part of the stand-in for the app's REST API (stubs/api): a member's mining, game and common subscriptions with their summary figures (subscriptions.json); days passed and left are counted from the stored dates to today.
 */
package stubapi;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

public final class SubscriptionsArea implements ApiServer.Area {

    private final ApiServer api;
    private final JSONObject data;
    /** Microseconds of the dates sent. */
    private String fraction = "000000";

    SubscriptionsArea(ApiServer api) throws IOException, JSONException {
        this.api = api;
        this.data = ApiServer.data("subscriptions.json");
    }

    /** Adds a subscription (its fields as in subscriptions.json) to a member's plans of this kind, as a purchase would. */
    public synchronized void add(String memberId, String kind, JSONObject stored) throws JSONException {
        data.getJSONObject(memberId).getJSONObject(kind).getJSONArray("subscriptions").put(stored);
    }

    /** From now on sends the dates with these six digits of microseconds, as a real clock gives them. */
    public synchronized void setFraction(String digits) {
        fraction = digits;
    }

    @Override
    public synchronized ApiServer.Reply route(String request, HttpExchange exchange) throws IOException, JSONException {
        if (!request.matches("GET [a-z]{2}/subscriptions/(mining|game)/info|GET [a-z]{2}/subscriptions/(mining|game|common)")) {
            return null;
        }
        JSONObject member = api.authorized(exchange);
        if (member == null) {
            return ApiServer.unauthorized();
        }
        String[] parts = request.split("/");
        JSONObject plans = data.optJSONObject(member.getString("member_id"));
        JSONObject kind = plans == null ? null : plans.optJSONObject(parts[2]);
        if (parts.length == 4) {
            if (kind == null) {
                return new ApiServer.Reply(404, ApiServer.message("No " + parts[2] + " plan"));
            }
            JSONObject info = new JSONObject().put("serviceLevel", plans.getString("serviceLevel"))
                    .put("currency", plans.getString("currency")).put("info", kind.getJSONObject("info"));
            return new ApiServer.Reply(200, info.toString());
        }
        JSONArray list = new JSONArray();
        JSONArray stored = kind == null ? new JSONArray() : kind.getJSONArray("subscriptions");
        for (int i = 0; i < stored.length(); i++) {
            list.put(subscription(stored.getJSONObject(i), plans.getString("currency")));
        }
        return new ApiServer.Reply(200, new JSONArray().put(new JSONObject().put("subscriptions", list)).toString());
    }

    /** One stored subscription as the API gives it; without an end date it renews every "period" days. */
    private JSONObject subscription(JSONObject stored, String currency) throws JSONException {
        LocalDate start = LocalDate.parse(stored.getString("start"));
        long passed = ChronoUnit.DAYS.between(start, LocalDate.now());
        long period;
        JSONObject out = new JSONObject();
        if (stored.has("end")) {
            LocalDate end = LocalDate.parse(stored.getString("end"));
            period = ChronoUnit.DAYS.between(start, end);
            passed = Math.min(Math.max(passed, 0), period);
            out.put("date_end", date(end));
        } else {
            period = stored.getLong("period");
            passed = Math.floorMod(passed, period);
        }
        JSONObject format = new JSONObject()
                .put("prev_month_payments", money(stored.getDouble("prev_month_payments"), currency))
                .put("next_month_payments", money(stored.getDouble("next_month_payments"), currency));
        return out.put("is_enabled", stored.getBoolean("enabled"))
                .put("current_product", new JSONObject().put("title_translation", stored.getString("product")))
                .put("days_passed", passed).put("days_left", period - passed).put("valid_period", period)
                .put("date_start", date(start)).put("format", format);
    }

    private JSONObject date(LocalDate day) throws JSONException {
        return new JSONObject().put("date", day + " 00:00:00." + fraction);
    }

    private static String money(double amount, String currency) {
        return String.format(Locale.US, "%.2f %s", amount, currency);
    }
}
