/*
 * Part of the stand-in for the app's REST API (stubs/api): daily statistics, seven days around the asked date (ST1).
 */
package stubapi;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

final class StatsArea implements ApiServer.Area {

    private final ApiServer api;

    StatsArea(ApiServer api) {
        this.api = api;
    }

    @Override
    public ApiServer.Reply route(String request, HttpExchange exchange) throws IOException, JSONException {
        if (!request.matches("GET [a-z]{2}/statistics/daily")) {
            return null;
        }
        JSONObject member = api.authorized(exchange);
        if (member == null) {
            return ApiServer.unauthorized();
        }
        String query = exchange.getRequestURI().getQuery();
        LocalDate asked;
        try {
            asked = LocalDate.parse(query == null ? "" : query.replaceFirst("^(.*&)?date=([^&]*).*$", "$2"));
        } catch (DateTimeParseException e) {
            return new ApiServer.Reply(422, ApiServer.message("The date must be a date in the form yyyy-MM-dd."));
        }
        // The member's figures are kept by days before today; "today" is the server's day, UTC-6.
        LocalDate today = LocalDate.now(ZoneId.of("Etc/GMT+6"));
        // d4 is the asked date, except that today is asked as the last of the seven (d7).
        LocalDate first = asked.equals(today) ? today.minusDays(6) : asked.minusDays(3);
        JSONObject dates = new JSONObject();
        for (int k = 1; k <= 7; k++) {
            dates.put("d" + k, new JSONObject().put("date", first.plusDays(k - 1) + " 00:00:00.000000"));
        }
        JSONArray rows = ApiServer.data("stats.json").optJSONArray(member.getString("member_id"));
        JSONArray data = new JSONArray();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONArray figures = rows.getJSONObject(i).getJSONArray("days_ago");
            JSONObject format = new JSONObject();
            for (int k = 1; k <= 7; k++) {
                long ago = ChronoUnit.DAYS.between(first.plusDays(k - 1), today);
                format.put("d" + k, ago >= 0 && ago < figures.length() ? figures.get((int) ago) : JSONObject.NULL);
            }
            data.put(new JSONObject().put("title", rows.getJSONObject(i).getString("title")).put("format", format));
        }
        return new ApiServer.Reply(200, new JSONObject().put("dates", dates).put("data", data).toString());
    }
}
