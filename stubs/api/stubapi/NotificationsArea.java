/*
 * Part of the stand-in for the app's REST API (stubs/api): the member's notifications, paged from notifications.json (per member).
 */
package stubapi;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NotificationsArea implements ApiServer.Area {

    /** Notifications per page; a page past the end has an empty "data". */
    static final int PAGE_SIZE = 10;
    private static final Pattern PAGE = Pattern.compile("GET [a-z]{2}/notifications/(\\d+)");

    private final ApiServer api;

    NotificationsArea(ApiServer api) {
        this.api = api;
    }

    @Override
    public ApiServer.Reply route(String request, HttpExchange exchange) throws IOException, JSONException {
        Matcher m = PAGE.matcher(request);
        if (!m.matches()) {
            return null;
        }
        JSONObject member = api.authorized(exchange);
        if (member == null) {
            return ApiServer.unauthorized();
        }
        JSONArray all = ApiServer.data("notifications.json").optJSONArray(member.getString("member_id"));
        JSONArray page = ApiServer.page(all == null ? new JSONArray() : all, Integer.parseInt(m.group(1)), PAGE_SIZE);
        return new ApiServer.Reply(200, new JSONObject().put("data", page).toString());
    }
}
