/*
 * Part of the stand-in for the app's REST API (stubs/api): the support centre, each member's tickets with their threads.
 */
package stubapi;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

final class SupportArea implements ApiServer.Area {

    /** Tickets per page of GET en/support/tickets/{page}. */
    private static final int PAGE_SIZE = 10;

    private final ApiServer api;
    /** Member id -> that member's tickets, newest first (support.json). */
    private final JSONObject tickets;

    SupportArea(ApiServer api) throws IOException, JSONException {
        this.api = api;
        this.tickets = ApiServer.data("support.json");
    }

    @Override
    public ApiServer.Reply route(String request, HttpExchange exchange) throws IOException, JSONException {
        if (!request.matches("(GET|POST) en/support/tickets(/.*)?")) {
            return null;
        }
        JSONObject member = api.authorized(exchange);
        if (member == null) {
            return ApiServer.unauthorized();
        }
        JSONArray own = tickets.optJSONArray(member.getString("member_id"));
        if (own == null) {
            own = new JSONArray();
            tickets.put(member.getString("member_id"), own);
        }
        if (request.matches("GET en/support/tickets/\\d+")) {
            int page = Integer.parseInt(request.substring("GET en/support/tickets/".length()));
            return new ApiServer.Reply(200, new JSONObject().put("data", ApiServer.page(own, page, PAGE_SIZE)).toString());
        }
        if (request.equals("POST en/support/tickets")) {
            return create(member, own, ApiServer.body(exchange));
        }
        String[] parts = request.split("/");
        JSONObject ticket = request.matches("GET en/support/tickets/ticket/\\d+|POST en/support/tickets/ticket/\\d+/rate")
                ? find(own, parts[4]) : null;
        if (ticket == null) {
            return new ApiServer.Reply(404, ApiServer.message("No such ticket"));
        }
        if (request.startsWith("POST")) {
            JSONObject body = ApiServer.body(exchange);
            JSONObject answer = find(ticket.getJSONArray("messages"), body.optString("message_id"));
            String rating = body.optString("rating");
            if (answer == null || answer.getString("type").equals("0") || !answer.isNull("rating")
                    || !rating.matches("[1-4]")) {
                return new ApiServer.Reply(422, ApiServer.message("This answer can't be rated."));
            }
            answer.put("rating", rating);
        }
        return new ApiServer.Reply(200, new JSONObject().put("data", ticket).toString());
    }

    /** A new open ticket from the member's subject and message, put at the head of the list. */
    private ApiServer.Reply create(JSONObject member, JSONArray own, JSONObject body) throws JSONException {
        String subject = body.optString("subject").trim();
        String text = body.optString("message").trim();
        if (subject.isEmpty() || text.isEmpty()) {
            return new ApiServer.Reply(422, ApiServer.message("The subject and message fields are required."));
        }
        int id = 1000;
        for (Iterator<String> ids = tickets.keys(); ids.hasNext(); ) {
            JSONArray list = tickets.getJSONArray(ids.next());
            for (int i = 0; i < list.length(); i++) {
                id = Math.max(id, list.getJSONObject(i).getInt("id"));
            }
        }
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String name = member.getString("first_name") + " " + member.getString("last_name");
        JSONObject message = new JSONObject().put("id", String.valueOf((id + 1) * 10 + 1)).put("type", "0")
                .put("name", name).put("message", text).put("date", now).put("attachment", "").put("attachments", "")
                .put("rating", JSONObject.NULL);
        JSONObject ticket = new JSONObject().put("id", String.valueOf(id + 1)).put("subject", subject)
                .put("date_create", now).put("last_update", now).put("last_replier_name", name)
                .put("is_active", true).put("is_read", 1).put("messages", new JSONArray().put(message));
        for (int i = own.length(); i > 0; i--) {
            own.put(i, own.get(i - 1));
        }
        own.put(0, ticket);
        return new ApiServer.Reply(200, new JSONObject().put("data", ticket).toString());
    }

    private static JSONObject find(JSONArray list, String id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }
}
