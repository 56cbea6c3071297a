/*
 * Part of the stand-in for the app's REST API (stubs/api): events (upcoming ones listed by start), the tickets members bought for them with their check-in codes "<member>_<event>_<order>", and the tutorials (events.json).
 */
package stubapi;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class EventsArea implements ApiServer.Area {

    private final ApiServer api;

    EventsArea(ApiServer api) {
        this.api = api;
    }

    @Override
    public ApiServer.Reply route(String request, HttpExchange exchange) throws IOException, JSONException {
        if (!request.matches("GET [a-z]{2}/(events/|events/my/|events/event/[^/]+|tutorials)")) {
            return null;
        }
        JSONObject member = api.authorized(exchange);
        if (member == null) {
            return ApiServer.unauthorized();
        }
        JSONObject data = ApiServer.data("events.json");
        JSONArray events = data.getJSONArray("events");
        if (request.endsWith("/events/")) {
            List<JSONObject> upcoming = new ArrayList<>();
            for (int i = 0; i < events.length(); i++) {
                if (start(events.getJSONObject(i)).isAfter(LocalDateTime.now())) {
                    upcoming.add(events.getJSONObject(i));
                }
            }
            upcoming.sort(Comparator.comparing(EventsArea::start));
            JSONArray list = new JSONArray();
            for (JSONObject event : upcoming) {
                list.put(new JSONObject().put("event_id", event.getInt("event_id")).put("title", event.getString("title"))
                        .put("start_date", date(event)));
            }
            return new ApiServer.Reply(200, list.toString());
        }
        if (request.endsWith("/events/my/")) {
            String memberId = member.getString("member_id");
            JSONArray stored = data.getJSONObject("tickets").optJSONArray(memberId);
            JSONArray tickets = new JSONArray();
            for (int i = 0; stored != null && i < stored.length(); i++) {
                JSONObject ticket = stored.getJSONObject(i);
                JSONObject product = data.getJSONObject("products").getJSONObject(ticket.getString("product"));
                tickets.put(new JSONObject().put("event_id", ticket.getInt("event_id"))
                        .put("qr_code", memberId + "_" + ticket.getInt("event_id") + "_" + ticket.getString("order"))
                        .put("purchase", new JSONObject().put("product", new JSONObject()
                                .put("title_translation", product.getString("title"))
                                .put("description_translation", product.getString("description")))));
            }
            return new ApiServer.Reply(200, tickets.toString());
        }
        if (request.contains("/events/event/")) {
            String id = request.substring(request.lastIndexOf('/') + 1);
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                if (event.getString("event_id").equals(id)) {
                    return new ApiServer.Reply(200, new JSONObject().put("start_date", date(event))
                            .put("title_translation", event.getString("title"))
                            .put("description_translation", event.getString("description")).toString());
                }
            }
            return new ApiServer.Reply(404, ApiServer.message("Event not found"));
        }
        JSONArray categories = data.getJSONArray("tutorials");
        JSONArray success = new JSONArray();
        for (int i = 0; i < categories.length(); i++) {
            success.put(new JSONObject().put("category_name", categories.getJSONObject(i).getString("category"))
                    .put("tutorials", categories.getJSONObject(i).getJSONArray("tutorials")));
        }
        return new ApiServer.Reply(200, new JSONObject().put("success", success).toString());
    }

    private static LocalDateTime start(JSONObject event) {
        return LocalDateTime.parse(event.optString("start").replace(' ', 'T'));
    }

    private static JSONObject date(JSONObject event) throws JSONException {
        return new JSONObject().put("date", event.getString("start") + ".000000");
    }
}
