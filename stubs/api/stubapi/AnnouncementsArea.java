/*
 * Part of the stand-in for the app's REST API (stubs/api): the member's announcements, regular and video, paged from announcements.json.
 */
package stubapi;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AnnouncementsArea implements ApiServer.Area {

    /** Announcements per page; a page past the end is an empty array. */
    static final int PAGE_SIZE = 4;
    private static final Pattern PAGE = Pattern.compile("GET [a-z]{2}/member/announcements/(regular|video)/(\\d+)");

    private final ApiServer api;

    AnnouncementsArea(ApiServer api) {
        this.api = api;
    }

    @Override
    public ApiServer.Reply route(String request, HttpExchange exchange) throws IOException, JSONException {
        Matcher m = PAGE.matcher(request);
        if (!m.matches()) {
            return null;
        }
        if (api.authorized(exchange) == null) {
            return ApiServer.unauthorized();
        }
        JSONArray all = ApiServer.data("announcements.json").getJSONArray(m.group(1));
        return new ApiServer.Reply(200, ApiServer.page(all, Integer.parseInt(m.group(2)), PAGE_SIZE).toString());
    }
}
