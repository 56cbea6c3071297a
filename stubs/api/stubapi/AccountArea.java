/*
 * Part of the stand-in for the app's REST API (stubs/api): the member's own account, a phone change asked for (kept pending under a hash) and the log-out that ends the session's token.
 */
package stubapi;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class AccountArea implements ApiServer.Area {

    private final ApiServer api;
    /** Member id -> the phone change waiting for its code: {"phone", "hash"}. */
    private final Map<String, JSONObject> pendingPhones = new ConcurrentHashMap<>();

    AccountArea(ApiServer api) {
        this.api = api;
    }

    @Override
    public ApiServer.Reply route(String request, HttpExchange exchange) throws IOException, JSONException {
        boolean phone = request.matches("POST [a-z]{2}/member");
        if (!phone && !request.equals("POST auth/logout")) {
            return null;
        }
        JSONObject member = api.authorized(exchange);
        if (member == null) {
            return ApiServer.unauthorized();
        }
        JSONObject body = ApiServer.body(exchange);
        if (phone) {
            String number = body.optString("phone");
            if (!number.matches("\\+?\\d{7,15}")) {
                return new ApiServer.Reply(422, new JSONObject().put("phone",
                        new JSONArray().put("The phone format is invalid.")).toString());
            }
            String hash = UUID.randomUUID().toString().replace("-", "");
            pendingPhones.put(member.getString("member_id"), new JSONObject().put("phone", number).put("hash", hash));
            return new ApiServer.Reply(200, new JSONObject().put("data", new JSONObject().put("hash", hash)).toString());
        }
        if (body.isNull("notes_token") || body.getString("notes_token").isEmpty()) {
            return new ApiServer.Reply(422, ApiServer.message("The notes token field is required."));
        }
        api.endToken(exchange.getRequestHeaders().getFirst("Authorization"));
        return new ApiServer.Reply(200, ApiServer.message("Successfully logged out"));
    }
}
