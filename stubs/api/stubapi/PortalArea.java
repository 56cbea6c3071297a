/*
 * Part of the stand-in for the app's REST API (stubs/api): the portal's list of services (PS1).
 */
package stubapi;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public final class PortalArea implements ApiServer.Area {

    private final ApiServer api;
    /** Services listed after those of portal.json. */
    private final JSONArray added = new JSONArray();

    PortalArea(ApiServer api) {
        this.api = api;
    }

    /** Lists one more service, as the portal's data may hold it (e.g. without a key). */
    public synchronized void addService(JSONObject service) {
        added.put(service);
    }

    @Override
    public synchronized ApiServer.Reply route(String request, HttpExchange exchange) throws IOException, JSONException {
        if (!request.equals("POST en/portal/index")) {
            return null;
        }
        JSONArray services = ApiServer.data("portal.json").getJSONArray("services");
        for (int i = 0; i < added.length(); i++) {
            services.put(added.get(i));
        }
        return new ApiServer.Reply(200, services.toString());
    }
}
