package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the SmashRun and Runkeeper web services (outside servers), written from the app's
 * callers: an HTTP server on 127.0.0.1 at a free port, the address to give Accounts.SERVER. Each
 * site's sign-in page grants at once, redirecting to the app's redirect_uri with a code; its token
 * endpoint trades a code (or, for SmashRun, a refresh token) for an access token; its upload
 * endpoint takes an activity from a granted token, keeps the JSON body and answers as the upload
 * services read it (SmashRun: {"activityIds":[id]}; Runkeeper: 201 and a Location). The same server
 * answers Strava's paths (StravaServer).
 */
public class UploadSitesServer {

    /**
     * One site: the tokens it granted and the activity bodies uploaded to it, in order.
     */
    public static class Site {
        public final List<String> activities = new ArrayList<>();
        final Set<String> tokens = new HashSet<>();
        final String name;

        Site(String name) {
            this.name = name;
        }

        synchronized String grant() {
            String token = name + "-token-" + (tokens.size() + 1);
            tokens.add(token);
            return token;
        }

        /**
         * The new activity's id, or -1 when the bearer token was not granted here.
         */
        synchronized int store(String authorization, String body) {
            if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                return -1;
            }
            activities.add(body);
            return activities.size();
        }
    }

    public final Site smashRun = new Site("smashrun");
    public final Site runkeeper = new Site("runkeeper");
    public final StravaServer strava;
    private final HttpServer server;

    public UploadSitesServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/oauth2/authenticate", this::authorize);
        server.createContext("/apps/authorize", this::authorize);
        server.createContext("/oauth2/token", exchange -> token(exchange, smashRun,
                ",\"token_type\":\"bearer\",\"expires_in\":3600,\"refresh_token\":\"refresh-" + System.nanoTime() + "\""));
        server.createContext("/apps/token", exchange -> token(exchange, runkeeper, ",\"token_type\":\"Bearer\""));
        server.createContext("/v1/my/activities", exchange -> {
            int id = smashRun.store(exchange.getRequestHeaders().getFirst("Authorization"), body(exchange));
            reply(exchange, id < 0 ? 401 : 200, id < 0 ? "{\"error\":\"unauthorized\"}" : "{\"activityIds\":[" + id + "]}");
        });
        server.createContext("/fitnessActivities", exchange -> {
            int id = runkeeper.store(exchange.getRequestHeaders().getFirst("Authorization"), body(exchange));
            if (id > 0) {
                exchange.getResponseHeaders().add("Location", "/fitnessActivities/" + id);
            }
            reply(exchange, id < 0 ? 401 : 201, "");
        });
        strava = new StravaServer(server, this);
        server.start();
    }

    /**
     * The address to point the app at, e.g. "http://127.0.0.1:41234".
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String location = query.get("redirect_uri") + "?code=" + URLEncoder.encode("code-" + System.nanoTime(), "UTF-8")
                + (query.containsKey("state") ? "&state=" + URLEncoder.encode(query.get("state"), "UTF-8") : "");
        exchange.getResponseHeaders().add("Location", location);
        reply(exchange, 302, "");
    }

    private void token(HttpExchange exchange, Site site, String rest) throws IOException {
        Map<String, String> form = form(body(exchange));
        String grant = form.get("grant_type");
        if (form.get("code") == null && form.get("refresh_token") == null || grant == null) {
            reply(exchange, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        reply(exchange, 200, "{\"access_token\":\"" + site.grant() + "\"" + rest + "}");
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                values.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return values;
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!body.isEmpty()) {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
