/*
 * Part of the stand-in for the app's REST API (stubs/api): staff check-in (a staff member's events, ticket look-up and registration, check-in counts).
 */
package stubapi;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StaffArea implements ApiServer.Area {

    private static final Pattern TICKET = Pattern.compile("POST en/staff/events/([^/]+)/([^/]+?)(/true)?");
    private static final Pattern STATS = Pattern.compile("POST en/staff/stats/events/([^/]+)/([^/]+)");

    private final ApiServer api;
    /** staff.json: the events, which staff member works which event, and the tickets (registered_by changes). */
    private final JSONObject data;

    StaffArea(ApiServer api) throws IOException, JSONException {
        this.api = api;
        this.data = ApiServer.data("staff.json");
    }

    @Override
    public synchronized ApiServer.Reply route(String request, HttpExchange exchange) throws JSONException {
        Matcher stats = STATS.matcher(request);
        if (stats.matches()) {
            return stats(stats.group(1), stats.group(2));
        }
        boolean events = request.matches("POST [a-z]{2}/staff/events");
        Matcher ticket = TICKET.matcher(request);
        if (!events && !ticket.matches()) {
            return null;
        }
        JSONObject staff = api.authorized(exchange);
        if (staff == null) {
            return ApiServer.unauthorized();
        }
        JSONArray allowed = staff.getBoolean("is_registrator")
                ? data.getJSONObject("staff_events").optJSONArray(staff.getString("member_id")) : null;
        if (allowed == null) {
            return new ApiServer.Reply(404, ApiServer.message("Not a staff member"));
        }
        if (events) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < data.getJSONArray("events").length(); i++) {
                JSONObject event = data.getJSONArray("events").getJSONObject(i);
                if (contains(allowed, event.getString("event_id"))) {
                    list.put(event);
                }
            }
            return new ApiServer.Reply(200, new JSONObject().put("events", list).toString());
        }
        String eventId = ticket.group(1);
        JSONObject found = ticket(ticket.group(2));
        if (!contains(allowed, eventId) || found == null) {
            return new ApiServer.Reply(404, ApiServer.message("No access to this event"));
        }
        JSONObject holder = holder(found);
        if (!found.getString("event_id").equals(eventId)) {
            return new ApiServer.Reply(422, holder.toString());
        }
        String status = found.getBoolean("refunded") ? "Ticket was refunded"
                : found.isNull("registered_by") ? null : "Ticket is already registered";
        if (ticket.group(3) == null) {
            return new ApiServer.Reply(200, (status == null ? holder : holder.put("status", status)).toString());
        }
        if (status != null) {
            return new ApiServer.Reply(422, new JSONObject().put("status", status).toString());
        }
        found.put("registered_by", staff.getString("member_id"));
        return new ApiServer.Reply(200, new JSONObject().put("status", "Registration success").toString());
    }

    /** {"static":{"me","all"}}: the event's check-ins by this staff member and by everyone. */
    private ApiServer.Reply stats(String eventId, String staffId) throws JSONException {
        int me = 0;
        int all = 0;
        JSONArray tickets = data.getJSONArray("tickets");
        for (int i = 0; i < tickets.length(); i++) {
            JSONObject t = tickets.getJSONObject(i);
            if (t.getString("event_id").equals(eventId) && !t.isNull("registered_by")) {
                all++;
                me += t.getString("registered_by").equals(staffId) ? 1 : 0;
            }
        }
        return new ApiServer.Reply(200, new JSONObject().put("static", new JSONObject().put("me", me).put("all", all)).toString());
    }

    private JSONObject ticket(String code) throws JSONException {
        JSONArray tickets = data.getJSONArray("tickets");
        for (int i = 0; i < tickets.length(); i++) {
            if (tickets.getJSONObject(i).getString("code").equals(code)) {
                return tickets.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject holder(JSONObject ticket) throws JSONException {
        JSONObject member = api.member(ticket.getString("member_id"));
        return new JSONObject().put("last_name", member.getString("last_name")).put("first_name", member.getString("first_name"))
                .put("member_id", member.getString("member_id")).put("level", member.getString("level_id"))
                .put("product", ticket.getString("product"));
    }

    private static boolean contains(JSONArray list, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }
}
