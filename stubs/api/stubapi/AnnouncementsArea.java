/*
 * Part of the stand-in for the app's REST API (stubs/api): the member's announcements, regular and video, paged from announcements.json.
 */
package stubapi;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AnnouncementsArea implements ApiServer.Area {

    /** Announcements per page; a page past the end is an empty array. */
    static final int PAGE_SIZE = 4;
    private static final Pattern PAGE = Pattern.compile("GET [a-z]{2}/member/announcements/(regular|video)/(\\d+)");

    private final ApiServer api;
    /** Fields a test changed in regular announcements: index (from 0) -> field -> value. */
    private final Map<Integer, Map<String, Object>> changes = new ConcurrentHashMap<>();

    AnnouncementsArea(ApiServer api) {
        this.api = api;
    }

    /** Serves {@code value} (null: JSON null, as a missing one) as a field of regular announcement {@code index} (from 0). */
    public void setField(int index, String field, String value) {
        changes.computeIfAbsent(index, i -> new ConcurrentHashMap<>()).put(field, value == null ? JSONObject.NULL : value);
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
        if (m.group(1).equals("regular")) {
            for (Map.Entry<Integer, Map<String, Object>> change : changes.entrySet()) {
                for (Map.Entry<String, Object> field : change.getValue().entrySet()) {
                    all.getJSONObject(change.getKey()).put(field.getKey(), field.getValue());
                }
            }
        }
        return new ApiServer.Reply(200, ApiServer.page(all, Integer.parseInt(m.group(2)), PAGE_SIZE).toString());
    }
}
