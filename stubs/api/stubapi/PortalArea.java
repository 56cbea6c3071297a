/*
 * Part of the stand-in for the app's REST API (stubs/api): the portal's list of services (PS1).
 */
package stubapi;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;

import java.io.IOException;

final class PortalArea implements ApiServer.Area {

    private final ApiServer api;

    PortalArea(ApiServer api) {
        this.api = api;
    }

    @Override
    public ApiServer.Reply route(String request, HttpExchange exchange) throws IOException, JSONException {
        if (!request.equals("POST en/portal/index")) {
            return null;
        }
        return new ApiServer.Reply(200, ApiServer.data("portal.json").getJSONArray("services").toString());
    }
}
