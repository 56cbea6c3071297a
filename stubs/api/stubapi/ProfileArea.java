/*
 * Part of the stand-in for the app's REST API (stubs/api): the member's balances and summary of the Profile tab.
 */
package stubapi;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;

public final class ProfileArea implements ApiServer.Area {

    /** Figures of balances/{lang}, in the order the app reads them. */
    private static final String[] BALANCES = {"rewards", "gift", "aCredits", "gs", "esport"};

    private final ApiServer api;
    private final JSONObject data;

    ProfileArea(ApiServer api) throws IOException, JSONException {
        this.api = api;
        this.data = ApiServer.data("profile.json");
    }

    /** Sets one of a member's figures (a name of profile.json's "figures"), as a payment would. */
    public synchronized void setFigure(String memberId, String figure, double amount) throws JSONException {
        JSONObject figures = data.getJSONObject("members").getJSONObject(memberId).getJSONObject("figures");
        if (!figures.has(figure)) {
            throw new IllegalArgumentException(figure);
        }
        figures.put(figure, amount);
    }

    @Override
    public synchronized ApiServer.Reply route(String request, HttpExchange exchange) throws JSONException {
        if (!request.matches("GET balances/[a-z]{2}") && !request.equals("GET sales")) {
            return null;
        }
        JSONObject member = api.authorized(exchange);
        if (member == null) {
            return ApiServer.unauthorized();
        }
        JSONObject profile = data.getJSONObject("members").optJSONObject(member.getString("member_id"));
        if (profile == null) {
            return new ApiServer.Reply(404, ApiServer.message("No profile"));
        }
        JSONObject figures = profile.getJSONObject("figures");
        if (request.equals("GET sales")) {
            JSONObject formatted = new JSONObject();
            for (String figure : new String[] {"aBey", "gCashAvailable", "iCashAvailable", "iCashPending"}) {
                formatted.put(figure, money(figures, figure));
            }
            formatted.put("aCreditsBalance", money(figures, "aCredits"));
            JSONObject sales = new JSONObject().put("memberBalancesFormat", formatted)
                    .put("levelInfo", profile.getString("levelInfo"))
                    .put("fullyQualLevel", profile.getString("fullyQualLevel"))
                    .put("isActivePsv", profile.getBoolean("isActivePsv"));
            for (String picture : new String[] {"levelPicture", "fqLevelPicture", "avatarImage"}) {
                sales.put(picture, api.baseUrl() + profile.getString(picture));
            }
            return new ApiServer.Reply(200, sales.toString());
        }
        String lang = request.substring("GET balances/".length());
        JSONArray names = data.getJSONObject("names").optJSONArray(lang);
        if (names == null) {
            names = data.getJSONObject("names").getJSONArray("en");
        }
        JSONArray balances = new JSONArray();
        for (int i = 0; i < BALANCES.length; i++) {
            balances.put(new JSONObject().put("name", names.getString(i)).put("balance", money(figures, BALANCES[i])));
        }
        return new ApiServer.Reply(200, balances.toString());
    }

    private static String money(JSONObject figures, String figure) throws JSONException {
        return String.format(Locale.US, "$%,.2f", figures.getDouble(figure));
    }
}
