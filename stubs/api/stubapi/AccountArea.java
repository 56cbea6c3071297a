/*
 * Part of the stand-in for the app's REST API (stubs/api): the Account area. (Skeleton: to be filled.)
 */
package stubapi;

import com.sun.net.httpserver.HttpExchange;

final class AccountArea implements ApiServer.Area {

    private final ApiServer api;

    AccountArea(ApiServer api) {
        this.api = api;
    }

    @Override
    public ApiServer.Reply route(String request, HttpExchange exchange) {
        return null;
    }
}
