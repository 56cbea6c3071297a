/*
 * Part of the stand-in for the app's REST API (stubs/api): each member's promo code and link, read and changed through {lang}/member/promo and through the older form-encoded profile/promo_code/get and /set.
 */
package stubapi;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

final class PromoArea implements ApiServer.Area {

    private final ApiServer api;
    private final JSONObject data;
    /** Member id -> promo code; changed by the set requests. */
    private final JSONObject codes;

    PromoArea(ApiServer api) throws IOException, JSONException {
        this.api = api;
        data = ApiServer.data("promo.json");
        codes = data.getJSONObject("codes");
    }

    @Override
    public ApiServer.Reply route(String request, HttpExchange exchange) throws IOException, JSONException {
        boolean page = request.matches("(GET|POST) [a-z]{2}/member/promo");
        boolean old = request.matches("POST profile/promo_code/(get|set)");
        if (!page && !old) {
            return null;
        }
        JSONObject member = api.authorized(exchange);
        if (member == null) {
            return ApiServer.unauthorized();
        }
        String id = member.getString("member_id");
        String lang = page ? request.substring(request.indexOf(' ') + 1, request.indexOf('/')) : "en";
        JSONObject texts = data.getJSONObject("pages").optJSONObject(lang);
        if (texts == null) {
            texts = data.getJSONObject("pages").getJSONObject("en");
        }
        if (request.equals("POST profile/promo_code/get")) {
            return new ApiServer.Reply(200, new JSONObject().put("data",
                    new JSONObject().put("promotion link", codes.getString(id))).toString());
        }
        if (request.startsWith("GET")) {
            String code = codes.getString(id);
            JSONObject out = new JSONObject()
                    .put("promo_link", new JSONObject().put("link", String.format(data.getString("link"), code))
                            .put("title", texts.getString("title")))
                    .put("promo_code", code);
            for (String key : new String[] {"description", "PresetPromos", "PromotionPageTitle", "PromoCode"}) {
                out.put(key, texts.get(key));
            }
            return new ApiServer.Reply(200, out.toString());
        }
        String code = page ? ApiServer.body(exchange).optString("promoCode") : formField(exchange, "promo_code");
        String refusal = refusal(id, code, texts);
        if (page) {
            JSONObject message = refusal == null ? null : new JSONObject().put("promoCode", refusal);
            return new ApiServer.Reply(200, new JSONObject().put("message",
                    message != null ? message : texts.getString("updated")).toString());
        }
        return new ApiServer.Reply(200, new JSONObject().put("success", String.valueOf(refusal == null))
                .put("message", refusal != null ? refusal : texts.getString("updated")).toString());
    }

    /** Why the member can't take this code, or null after it became theirs. */
    private String refusal(String id, String code, JSONObject texts) throws JSONException {
        if (!code.matches("[A-Za-z0-9]{4,}")) {
            return texts.getString("invalid");
        }
        for (Iterator<String> it = codes.keys(); it.hasNext(); ) {
            String other = it.next();
            if (!other.equals(id) && codes.getString(other).equalsIgnoreCase(code)) {
                return texts.getString("taken");
            }
        }
        codes.put(id, code);
        return null;
    }

    private static String formField(HttpExchange exchange, String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(out);
        }
        for (String pair : new String(out.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && URLDecoder.decode(parts[0], "UTF-8").equals(name)) {
                return URLDecoder.decode(parts[1], "UTF-8");
            }
        }
        return "";
    }
}
