/*
 * Stand-in for the app's REST API (its real server can't be had here): a small HTTP server on
 * 127.0.0.1 at a free port, for the tests and the start. Its members live in data.json beside this
 * file, and each area of the API (a class implementing Area) keeps its own data file here; every
 * answer is computed from that data and from what earlier requests changed (a token issued at
 * log-in is required by the requests that send Authorization). Image paths (.png, .jpg) are
 * answered with one plain placeholder image.
 */
package stubapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {

    /** Member fields that GET {lang}/member returns, in the form the app stores them. */
    private static final String[] MEMBER_FIELDS = {"referrer_id", "presenter_id", "email", "cell_phone",
            "first_name", "last_name", "gender", "dob", "language_id", "country_id", "reg_date", "level_id",
            "is_active", "updated_by", "last_activity", "register_from"};

    /** One area of the API: answers the requests it serves, and null for any other. */
    interface Area {
        Reply route(String request, HttpExchange exchange) throws IOException, JSONException;
    }

    private final Map<String, JSONObject> members = new ConcurrentHashMap<>();
    /** Issued token -> member id. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Area[] areas;
    /** Requests ("METHOD path") the server fails, as a broken real one may: pattern -> status, 0 drops the connection. */
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    /** Every request received, in order ("METHOD path"). */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public ApiServer() throws IOException, JSONException {
        JSONArray list = data("data.json").getJSONArray("members");
        for (int i = 0; i < list.length(); i++) {
            JSONObject member = list.getJSONObject(i);
            members.put(member.getString("member_id"), member);
        }
        areas = new Area[] {new SignUpArea(this), new ProfileArea(this), new AnnouncementsArea(this), new StatsArea(this),
                new NotificationsArea(this), new AccountArea(this), new PromoArea(this), new SubscriptionsArea(this),
                new SupportArea(this), new EventsArea(this), new StaffArea(this), new PortalArea(this)};
    }

    /** Page {@code page} (from 1) of {@code all}, {@code size} items a page; past the end it is empty. */
    static JSONArray page(JSONArray all, int page, int size) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = Math.max((page - 1) * size, 0); i < all.length() && i < page * size; i++) {
            out.put(all.get(i));
        }
        return out;
    }

    /** A data file of stubs/api/stubapi, read as a JSON object. */
    static JSONObject data(String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/api/stubapi", name)), StandardCharsets.UTF_8));
    }

    public ApiServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Ends every issued token, as when they expire: the next request with one is answered 401. */
    public void expireTokens() {
        tokens.clear();
    }

    /** Ends the one token this Authorization header ("Bearer <token>") carries, as a log-out does. */
    void endToken(String authorizationHeader) {
        tokens.remove(authorizationHeader.substring("Bearer ".length()));
    }

    /**
     * From now on answers each request ("METHOD path") that matches {@code pattern} with
     * {@code status} and a message, or with 0 closes the connection unanswered (as a timeout reaches the app).
     */
    public void fail(String pattern, int status) {
        failures.put(pattern, status);
    }

    /** Serves the requests that {@code pattern} failed as usual again. */
    public void mend(String pattern) {
        failures.remove(pattern);
    }

    /** How many requests ("METHOD path") matching {@code pattern} have reached the server. */
    public int received(String pattern) {
        synchronized (received) {
            return (int) received.stream().filter(request -> request.matches(pattern)).count();
        }
    }

    /** This server's area of the given type, for a test that changes what the area serves. */
    public <T> T area(Class<T> type) {
        for (Area area : areas) {
            if (type.isInstance(area)) {
                return type.cast(area);
            }
        }
        throw new IllegalArgumentException(type.getName());
    }

    /** The app's ApiEndpoints.baseUrl for this server. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().replaceFirst("^/", "");
            received.add(request);
            Integer failure = failures.entrySet().stream().filter(f -> request.matches(f.getKey()))
                    .map(Map.Entry::getValue).findFirst().orElse(null);
            if (failure != null && failure == 0) {
                exchange.close();
                return;
            }
            reply = failure != null ? new Reply(failure, message("Failed")) : route(request, exchange);
        } catch (JSONException e) {
            reply = new Reply(422, message("Malformed request: " + e.getMessage()));
        }
        byte[] body = reply.image != null ? reply.image : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.image != null ? "image/png" : reply.type);
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** {@code request} is the method and the path without its leading slash; {lang} is two letters. */
    private Reply route(String request, HttpExchange exchange) throws IOException, JSONException {
        if (request.matches("POST ([a-z]{2}/)?auth/login")) {
            return login(body(exchange));
        }
        if (request.matches("GET [a-z]{2}/member")) {
            JSONObject member = authorized(exchange);
            if (member == null) {
                return unauthorized();
            }
            JSONObject out = new JSONObject();
            for (String field : MEMBER_FIELDS) {
                out.put(field, member.getString(field));
            }
            return new Reply(200, out.toString());
        }
        if (request.matches("POST staff/check/[^/]+")) {
            JSONObject member = members.get(request.substring("POST staff/check/".length()));
            if (member == null) {
                return new Reply(404, message("Member not found"));
            }
            return new Reply(200, new JSONObject().put("is_registrator", member.getBoolean("is_registrator")).toString());
        }
        for (Area area : areas) {
            Reply reply = area.route(request, exchange);
            if (reply != null) {
                return reply;
            }
        }
        if (request.matches("GET .+\\.(png|jpg)")) {
            Reply reply = new Reply(200, "");
            reply.image = Files.readAllBytes(Paths.get("stubs/api/stubapi/placeholder.png"));
            return reply;
        }
        return new Reply(404, message("No such endpoint"));
    }

    private Reply login(JSONObject request) throws JSONException {
        if (!request.has("member_id") || !request.has("password")) {
            return new Reply(422, message("The member id and password fields are required."));
        }
        JSONObject member = members.get(request.getString("member_id"));
        if (member == null || !member.getString("password").equals(request.getString("password"))) {
            return new Reply(401, message("Invalid member id or password"));
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, member.getString("member_id"));
        return new Reply(200, new JSONObject().put("token", token).toString());
    }

    /** The member with this id, or null. */
    JSONObject member(String memberId) {
        return members.get(memberId);
    }

    /** Adds a member (sign-up creates one), who can then log in. */
    void addMember(JSONObject member) throws JSONException {
        members.put(member.getString("member_id"), member);
    }

    /** The code the sign-up stand-in last "sent" by SMS (its log shows each one), or null. */
    public String lastSentCode() {
        return area(SignUpArea.class).lastSentCode();
    }

    /** The member whose issued token the request's Authorization header carries, or null. */
    JSONObject authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        String memberId = tokens.get(header.substring("Bearer ".length()));
        return memberId == null ? null : members.get(memberId);
    }

    static Reply unauthorized() throws JSONException {
        return new Reply(401, message("Unauthenticated."));
    }

    static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    static String message(String text) {
        try {
            return new JSONObject().put("message", text).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static final class Reply {
        final int status;
        final String body;
        /** Content-Type of body. */
        String type = "application/json; charset=utf-8";
        /** When set, sent in place of body as an image/png. */
        byte[] image;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }
}
