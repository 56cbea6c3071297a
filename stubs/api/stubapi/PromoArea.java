/*
 * Part of the stand-in for the app's REST API (stubs/api): the Promo area. (Skeleton: to be filled.)
 */
package stubapi;

import com.sun.net.httpserver.HttpExchange;

final class PromoArea implements ApiServer.Area {

    private final ApiServer api;

    PromoArea(ApiServer api) {
        this.api = api;
    }

    @Override
    public ApiServer.Reply route(String request, HttpExchange exchange) {
        return null;
    }
}
