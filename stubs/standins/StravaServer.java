/*
 * Holds one shared state for all of its own handlers, each synchronized on the instance: the rows
 * of both data files, read once at construction; the tokens issued by the token endpoint; the
 * uploaded activities; and the efforts found in them. Apart from sign-in and the token endpoint,
 * every endpoint answers 401 until a token has been issued and is sent back. Efforts are matched
 * only at upload, so the segment endpoints show only what was uploaded before.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Strava web service (an outside server), written from the app's callers
 * (APIStrava, StravaAuth, AccountsActivity, StravaUploadIntentService), served on the loopback
 * server of UploadSitesServer. Its sign-in page grants at once (a redirect with a code); its token
 * endpoint trades a code or a refresh token for an access token of athlete 1; uploads take a
 * GPX or TCX file from a granted token, keep its track points as one of the athlete's activities
 * and report the activity id in the upload's status; athlete/activities and activities/{id} serve
 * what was uploaded. Its segments come from its data file strava-segments.csv (id, name, start and
 * end latitude and longitude, starred); an effort is where an uploaded activity passes within 25 m of a
 * segment's start and later of its end, listed with the activity and in segment_efforts, and
 * served with its streams. segments/explore answers the segments whose start or end lies within
 * the bounds asked, segments/starred those the data file marks starred, and a segment's leaderboard
 * ranks the efforts of all uploads on it. Routes come from its data file strava-routes.csv.
 */
public class StravaServer {

    public static final int ATHLETE = 1;
    static final String ATHLETE_NAME = "Stand-in Athlete", GENDER = "M";

    /**
     * One uploaded activity: its type as sent and its track points, {latitude, longitude} each.
     */
    public static class Activity {
        public final long id;
        public final String type;
        public final List<double[]> points = new ArrayList<>();
        final List<Long> times = new ArrayList<>();

        Activity(long id, String type) {
            this.id = id;
            this.type = type;
        }

        double distance(int from, int to) {
            double meters = 0;
            for (int i = from + 1; i <= to; i++) {
                meters += meters(points.get(i - 1), points.get(i));
            }
            return meters;
        }

        String json() {
            return "{\"id\":" + id + ",\"name\":\"Ghostracer " + type + "\",\"type\":\"" + type + "\",\"distance\":" + distance(0, points.size() - 1)
                    + ",\"athlete\":{\"id\":" + ATHLETE + "},\"segment_efforts\":" + efforts + "}";
        }

        final StringBuilder efforts = new StringBuilder("[]");
    }

    /**
     * A segment's run within an activity, from point first to point last.
     */
    static class Effort {
        final long id;
        final Activity activity;
        final String[] segment;
        final int first, last;

        Effort(long id, Activity activity, String[] segment, int first, int last) {
            this.id = id;
            this.activity = activity;
            this.segment = segment;
            this.first = first;
            this.last = last;
        }

        long elapsed() {
            return activity.times.get(last) - activity.times.get(first);
        }

        String json() {
            return "{\"id\":" + id + ",\"name\":\"" + segment[1] + "\",\"elapsed_time\":"
                    + elapsed() + ",\"distance\":" + activity.distance(first, last)
                    + ",\"segment\":{\"id\":" + segment[0] + ",\"name\":\"" + segment[1] + "\",\"distance\":"
                    + activity.distance(first, last) + ",\"start_latlng\":[" + segment[2] + "," + segment[3] + "],\"end_latlng\":["
                    + segment[4] + "," + segment[5] + "],\"elevation_high\":0,\"elevation_low\":0,\"climb_category\":0,\"average_grade\":0}}";
        }

        /**
         * The keys asked for are not read, so time, latlng and distance always come back. The time
         * stream holds epoch seconds, where Strava gives seconds from the activity's start.
         */
        String streams() {
            StringBuilder time = new StringBuilder(), latlng = new StringBuilder(), distance = new StringBuilder();
            for (int i = first; i <= last; i++) {
                String comma = i == first ? "" : ",";
                time.append(comma).append(activity.times.get(i));
                latlng.append(comma).append("[").append(activity.points.get(i)[0]).append(",").append(activity.points.get(i)[1]).append("]");
                distance.append(comma).append(activity.distance(first, i));
            }
            return "[{\"type\":\"time\",\"data\":[" + time + "]},{\"type\":\"latlng\",\"data\":[" + latlng
                    + "]},{\"type\":\"distance\",\"data\":[" + distance + "]}]";
        }
    }

    static double meters(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static final Pattern TCX_POINT = Pattern.compile(
            "<Time>([^<]+)</Time>\\s*<Position>\\s*<LatitudeDegrees>([^<]+)</LatitudeDegrees>\\s*<LongitudeDegrees>([^<]+)</LongitudeDegrees>");
    private static final Pattern GPX_POINT = Pattern.compile("<trkpt([^>]*)>.*?<time>([^<]+)</time>", Pattern.DOTALL);
    private static final Pattern LAT = Pattern.compile("\\slat=\"([^\"]+)\"");
    private static final Pattern LON = Pattern.compile("\\slon=\"([^\"]+)\"");

    public final List<Activity> activities = new ArrayList<>();
    private final List<String[]> segments = new ArrayList<>();
    private final List<String[]> routes = new ArrayList<>();
    private final List<Effort> efforts = new ArrayList<>();
    private final Set<String> tokens = new HashSet<>();

    StravaServer(HttpServer server, UploadSitesServer sites) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/standins/strava-segments.csv"))) {
            segments.add(line.split(","));
        }
        for (String line : Files.readAllLines(Paths.get("stubs/standins/strava-routes.csv"))) {
            routes.add(line.split(",", 3));
        }
        server.createContext("/oauth/mobile/authorize", sites::authorize);
        server.createContext("/oauth/token", this::token);
        server.createContext("/api/v3/oauth/token", this::token);
        server.createContext("/api/v3/uploads", this::uploads);
        server.createContext("/api/v3/athlete/activities", this::athleteActivities);
        server.createContext("/api/v3/activities/", this::activity);
        server.createContext("/api/v3/segment_efforts/", this::effortStreams);
        server.createContext("/api/v3/segment_efforts", this::segmentEfforts);
        server.createContext("/api/v3/segments/explore", this::explore);
        server.createContext("/api/v3/segments/", this::segments);
        server.createContext("/api/v3/athletes/", this::athleteRoutes);
        server.createContext("/api/v3/routes/", this::routeStreams);
    }

    /**
     * Any code or refresh token is accepted and the client id and secret are not read, whereas
     * Strava checks them. Each call adds a new token, and earlier tokens stay valid.
     */
    private synchronized void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = UploadSitesServer.form(UploadSitesServer.body(exchange));
        if (form.get("code") == null && form.get("refresh_token") == null || form.get("grant_type") == null) {
            UploadSitesServer.reply(exchange, 400, "{\"message\":\"Bad Request\"}");
            return;
        }
        String token = "strava-token-" + (tokens.size() + 1);
        tokens.add(token);
        UploadSitesServer.reply(exchange, 200, "{\"token_type\":\"Bearer\",\"access_token\":\"" + token
                + "\",\"refresh_token\":\"strava-refresh-" + tokens.size() + "\",\"expires_at\":"
                + (System.currentTimeMillis() / 1000 + 21600) + ",\"athlete\":{\"id\":" + ATHLETE + "}}");
    }

    /**
     * A token stays granted for as long as this server runs, because the expires_at given at issue
     * is never checked; Strava refuses an expired token.
     */
    private synchronized boolean granted(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && tokens.contains(authorization.replaceFirst("^Bearer ", ""));
    }

    private synchronized void uploads(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> parts = multipart(exchange);
            // The token is read only from a form part named access_token, so an upload that sends
            // it only in the Authorization header, which Strava takes, gets 401 here.
            if (!tokens.contains(parts.get("access_token"))) {
                UploadSitesServer.reply(exchange, 401, "{\"error\":\"Authorization Error\"}");
                return;
            }
            // The upload id doubles as the activity id, while Strava issues them separately. The
            // name part is not read, and uploading the same file again makes a new activity where
            // Strava reports a duplicate.
            Activity activity = new Activity(activities.size() + 1, parts.get("activity_type"));
            String file = parts.get("file") == null ? "" : parts.get("file");
            Matcher tcx = TCX_POINT.matcher(file);
            while (tcx.find()) {
                activity.times.add(Instant.parse(tcx.group(1)).getEpochSecond());
                activity.points.add(new double[]{Double.parseDouble(tcx.group(2)), Double.parseDouble(tcx.group(3))});
            }
            Matcher gpx = GPX_POINT.matcher(file);
            while (gpx.find()) {
                Matcher lat = LAT.matcher(gpx.group(1)), lon = LON.matcher(gpx.group(1));
                if (lat.find() && lon.find()) {
                    activity.times.add(Instant.parse(gpx.group(2)).getEpochSecond());
                    activity.points.add(new double[]{Double.parseDouble(lat.group(1)), Double.parseDouble(lon.group(1))});
                }
            }
            if (activity.points.isEmpty()) {
                // Strava accepts such a file and reports the error later in the upload's status;
                // here it is refused at once with 400.
                UploadSitesServer.reply(exchange, 400, "{\"error\":\"no track points in the " + parts.get("data_type") + " file\"}");
                return;
            }
            activities.add(activity);
            findEfforts(activity);
            UploadSitesServer.reply(exchange, 201, "{\"id\":" + activity.id + ",\"external_id\":\"" + parts.get("external_id")
                    + "\",\"error\":null,\"status\":\"Your activity is still being processed.\",\"activity_id\":null}");
        } else if (!granted(exchange)) {
            UploadSitesServer.reply(exchange, 401, "{\"message\":\"Authorization Error\"}");
        } else {
            // The first status poll already reports the activity as ready, with no processing
            // delay.
            long id = Long.parseLong(exchange.getRequestURI().getPath().replaceFirst(".*/", ""));
            UploadSitesServer.reply(exchange, id < 1 || id > activities.size() ? 404 : 200, "{\"id\":" + id
                    + ",\"error\":null,\"status\":\"Your activity is ready.\",\"activity_id\":" + id + "}");
        }
    }

    private void findEfforts(Activity activity) {
        for (String[] segment : segments) {
            double[] start = {Double.parseDouble(segment[2]), Double.parseDouble(segment[3])};
            double[] end = {Double.parseDouble(segment[4]), Double.parseDouble(segment[5])};
            // Only the first point within 25 m of the segment's start is tried, and each segment
            // gets at most one effort. An activity that rides a segment twice therefore gets one
            // effort, whereas Strava records each pass.
            for (int first = 0; first < activity.points.size(); first++) {
                if (meters(activity.points.get(first), start) < 25) {
                    for (int last = first + 1; last < activity.points.size(); last++) {
                        if (meters(activity.points.get(last), end) < 25) {
                            Effort effort = new Effort(efforts.size() + 1, activity, segment, first, last);
                            efforts.add(effort);
                            activity.efforts.insert(activity.efforts.length() - 1, (activity.efforts.length() > 2 ? "," : "") + effort.json());
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * The athlete's efforts on the segment segment_id, newest first, at most per_page.
     */
    private synchronized void segmentEfforts(HttpExchange exchange) throws IOException {
        if (!granted(exchange)) {
            UploadSitesServer.reply(exchange, 401, "{\"message\":\"Authorization Error\"}");
            return;
        }
        Map<String, String> query = UploadSitesServer.form(exchange.getRequestURI().getRawQuery());
        int left = Integer.parseInt(query.getOrDefault("per_page", "30"));
        StringBuilder list = new StringBuilder("[");
        for (int i = efforts.size() - 1; i >= 0 && left > 0; i--) {
            if (efforts.get(i).segment[0].equals(query.get("segment_id"))) {
                list.append(list.length() > 1 ? "," : "").append(efforts.get(i).json());
                left--;
            }
        }
        UploadSitesServer.reply(exchange, 200, list.append("]").toString());
    }

    private synchronized void effortStreams(HttpExchange exchange) throws IOException {
        Matcher id = Pattern.compile("/segment_efforts/(\\d+)/streams/").matcher(exchange.getRequestURI().getPath());
        if (!granted(exchange)) {
            UploadSitesServer.reply(exchange, 401, "{\"message\":\"Authorization Error\"}");
        } else if (!id.find() || Integer.parseInt(id.group(1)) > efforts.size()) {
            UploadSitesServer.reply(exchange, 404, "{\"message\":\"Record Not Found\"}");
        } else {
            UploadSitesServer.reply(exchange, 200, efforts.get(Integer.parseInt(id.group(1)) - 1).streams());
        }
    }

    /**
     * The segments whose start or end lies within bounds (south-west latitude and longitude, then
     * north-east), each with its line from start to end as an encoded polyline.
     */
    private synchronized void explore(HttpExchange exchange) throws IOException {
        if (!granted(exchange)) {
            UploadSitesServer.reply(exchange, 401, "{\"message\":\"Authorization Error\"}");
            return;
        }
        String[] bounds = UploadSitesServer.form(exchange.getRequestURI().getRawQuery()).get("bounds").split(",");
        StringBuilder list = new StringBuilder();
        // Every matching segment is listed and activity_type is not read, whereas Strava's explore
        // answers at most ten segments.
        for (String[] segment : segments) {
            if (within(bounds, segment[2], segment[3]) || within(bounds, segment[4], segment[5])) {
                list.append(list.length() > 0 ? "," : "").append(segment(segment));
            }
        }
        UploadSitesServer.reply(exchange, 200, "{\"segments\":[" + list + "]}");
    }

    /**
     * segments/starred (the data file's segments marked starred), segments/{id} and
     * segments/{id}/leaderboard: the efforts of all uploads on the segment, fastest first, ranked,
     * a page of per_page (10 unless asked) at a time; gender keeps only that gender's athletes.
     */
    private synchronized void segments(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().replaceFirst(".*/segments/", "").split("/");
        Map<String, String> query = UploadSitesServer.form(exchange.getRequestURI().getRawQuery());
        String[] found = null;
        StringBuilder list = new StringBuilder();
        for (String[] segment : segments) {
            // The starred list comes back whole; page and per_page are not read.
            if (path[0].equals("starred") && segment[6].equals("true")) {
                list.append(list.length() > 0 ? "," : "").append(segment(segment));
            }
            found = segment[0].equals(path[0]) ? segment : found;
        }
        if (!granted(exchange)) {
            UploadSitesServer.reply(exchange, 401, "{\"message\":\"Authorization Error\"}");
        } else if (path[0].equals("starred")) {
            UploadSitesServer.reply(exchange, 200, "[" + list + "]");
        } else if (found == null) {
            UploadSitesServer.reply(exchange, 404, "{\"message\":\"Record Not Found\"}");
        } else if (path.length == 1) {
            UploadSitesServer.reply(exchange, 200, segment(found));
        } else {
            List<Effort> ranked = new ArrayList<>();
            for (Effort effort : efforts) {
                if (effort.segment == found && (query.get("gender") == null || query.get("gender").equals(GENDER))) {
                    ranked.add(effort);
                }
            }
            ranked.sort((a, b) -> Long.compare(a.elapsed(), b.elapsed()));
            int perPage = Integer.parseInt(query.getOrDefault("per_page", "10"));
            int first = (Integer.parseInt(query.getOrDefault("page", "1")) - 1) * perPage;
            for (int i = first; i < Math.min(ranked.size(), first + perPage); i++) {
                Effort effort = ranked.get(i);
                // moving_time repeats the elapsed time because no stops are detected; Strava
                // leaves paused time out of it.
                list.append(i > first ? "," : "").append("{\"athlete_name\":\"" + ATHLETE_NAME + "\",\"athlete_id\":" + ATHLETE
                        + ",\"athlete_gender\":\"" + GENDER + "\",\"elapsed_time\":" + effort.elapsed() + ",\"moving_time\":" + effort.elapsed()
                        + ",\"distance\":" + effort.activity.distance(effort.first, effort.last) + ",\"start_date\":\""
                        + Instant.ofEpochSecond(effort.activity.times.get(effort.first)) + "\",\"activity_id\":" + effort.activity.id
                        + ",\"effort_id\":" + effort.id + ",\"rank\":" + (i + 1) + "}");
            }
            UploadSitesServer.reply(exchange, 200, "{\"entry_count\":" + ranked.size() + ",\"entries\":[" + list + "]}");
        }
    }

    private static boolean within(String[] bounds, String lat, String lng) {
        double latitude = Double.parseDouble(lat), longitude = Double.parseDouble(lng);
        return latitude >= Double.parseDouble(bounds[0]) && longitude >= Double.parseDouble(bounds[1])
                && latitude <= Double.parseDouble(bounds[2]) && longitude <= Double.parseDouble(bounds[3]);
    }

    /**
     * The athlete's routes from the data file strava-routes.csv (id, name, then points as
     * "latitude longitude altitude" separated by ";"); another athlete has none.
     */
    private synchronized void athleteRoutes(HttpExchange exchange) throws IOException {
        boolean mine = exchange.getRequestURI().getPath().equals("/api/v3/athletes/" + ATHLETE + "/routes");
        StringBuilder list = new StringBuilder();
        for (int i = 0; mine && i < routes.size(); i++) {
            double[][] points = routePoints(routes.get(i)[2]);
            double distance = 0, gain = 0;
            for (int j = 1; j < points.length; j++) {
                distance += meters(points[j - 1], points[j]);
                gain += Math.max(0, points[j][2] - points[j - 1][2]);
            }
            list.append(i > 0 ? "," : "").append("{\"id\":" + routes.get(i)[0] + ",\"name\":\"" + routes.get(i)[1] + "\",\"distance\":"
                    + distance + ",\"elevation_gain\":" + gain + ",\"athlete\":{\"id\":" + ATHLETE + "},\"map\":{\"summary_polyline\":\""
                    + polyline(points).replace("\\", "\\\\") + "\"}}");
        }
        UploadSitesServer.reply(exchange, granted(exchange) ? 200 : 401, granted(exchange) ? "[" + list + "]" : "{\"message\":\"Authorization Error\"}");
    }

    /**
     * routes/{id}/streams: the route's latlng, distance and altitude streams.
     */
    private synchronized void routeStreams(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().replaceFirst(".*/routes/(\\d+)/streams$", "$1");
        String[] route = null;
        for (String[] each : routes) {
            route = each[0].equals(id) ? each : route;
        }
        if (!granted(exchange)) {
            UploadSitesServer.reply(exchange, 401, "{\"message\":\"Authorization Error\"}");
        } else if (route == null) {
            UploadSitesServer.reply(exchange, 404, "{\"message\":\"Record Not Found\"}");
        } else {
            double[][] points = routePoints(route[2]);
            StringBuilder latlng = new StringBuilder(), distance = new StringBuilder(), altitude = new StringBuilder();
            double meters = 0;
            for (int i = 0; i < points.length; i++) {
                String comma = i == 0 ? "" : ",";
                meters += i == 0 ? 0 : meters(points[i - 1], points[i]);
                latlng.append(comma).append("[").append(points[i][0]).append(",").append(points[i][1]).append("]");
                distance.append(comma).append(meters);
                altitude.append(comma).append(points[i][2]);
            }
            UploadSitesServer.reply(exchange, 200, "[{\"type\":\"latlng\",\"data\":[" + latlng + "]},{\"type\":\"distance\",\"data\":["
                    + distance + "]},{\"type\":\"altitude\",\"data\":[" + altitude + "]}]");
        }
    }

    private static double[][] routePoints(String points) {
        String[] each = points.split(";");
        double[][] parsed = new double[each.length][];
        for (int i = 0; i < each.length; i++) {
            String[] values = each[i].trim().split(" ");
            parsed[i] = new double[]{Double.parseDouble(values[0]), Double.parseDouble(values[1]), Double.parseDouble(values[2])};
        }
        return parsed;
    }

    /**
     * A segment of the data file as the app's segment models read it.
     */
    private static String segment(String[] segment) {
        double[] start = {Double.parseDouble(segment[2]), Double.parseDouble(segment[3])};
        double[] end = {Double.parseDouble(segment[4]), Double.parseDouble(segment[5])};
        String line = polyline(new double[][]{start, end}).replace("\\", "\\\\");
        // The distance is the straight line from start to end, and every elevation and grade field
        // is 0. Strava gives the length along the segment's path and its real elevation figures.
        return "{\"id\":" + segment[0] + ",\"name\":\"" + segment[1] + "\",\"distance\":" + meters(start, end)
                + ",\"climb_category\":0,\"avg_grade\":0,\"average_grade\":0,\"elev_difference\":0,\"total_elevation_gain\":0,\"starred\":"
                + segment[6] + ",\"points\":\"" + line + "\",\"map\":{\"polyline\":\"" + line
                + "\"},\"start_latlng\":[" + segment[2] + "," + segment[3] + "],\"end_latlng\":[" + segment[4] + "," + segment[5] + "]}";
    }

    /**
     * Google's encoded polyline: each point's latitude and longitude in units of 1e-5 degree as
     * differences from the point before, each difference shifted left one bit (inverted when
     * negative) and written five bits a character, low bits first, 0x20 marking that more follow,
     * plus 63.
     */
    static String polyline(double[][] points) {
        StringBuilder line = new StringBuilder();
        long[] last = {0, 0};
        for (double[] point : points) {
            for (int i = 0; i < 2; i++) {
                long value = Math.round(point[i] * 1e5), delta = value - last[i];
                last[i] = value;
                for (long bits = delta < 0 ? ~(delta << 1) : delta << 1; ; bits >>= 5) {
                    if (bits < 0x20) {
                        line.append((char) (bits + 63));
                        break;
                    }
                    line.append((char) ((0x20 | (bits & 0x1f)) + 63));
                }
            }
        }
        return line.toString();
    }

    /**
     * The athlete's activities, newest first, a page of per_page at a time.
     */
    private synchronized void athleteActivities(HttpExchange exchange) throws IOException {
        if (!granted(exchange)) {
            UploadSitesServer.reply(exchange, 401, "{\"message\":\"Authorization Error\"}");
            return;
        }
        Map<String, String> query = UploadSitesServer.form(exchange.getRequestURI().getRawQuery());
        int perPage = Integer.parseInt(query.getOrDefault("per_page", "30"));
        int first = (Integer.parseInt(query.getOrDefault("page", "1")) - 1) * perPage;
        StringBuilder list = new StringBuilder("[");
        for (int i = activities.size() - 1 - first; i >= 0 && i > activities.size() - 1 - first - perPage; i--) {
            // Each entry is the full activity with its segment efforts, where Strava's list gives
            // summaries without them.
            list.append(list.length() > 1 ? "," : "").append(activities.get(i).json());
        }
        UploadSitesServer.reply(exchange, 200, list.append("]").toString());
    }

    private synchronized void activity(HttpExchange exchange) throws IOException {
        long id = Long.parseLong(exchange.getRequestURI().getPath().replaceFirst(".*/", ""));
        if (!granted(exchange)) {
            UploadSitesServer.reply(exchange, 401, "{\"message\":\"Authorization Error\"}");
        } else if (id < 1 || id > activities.size()) {
            UploadSitesServer.reply(exchange, 404, "{\"message\":\"Record Not Found\"}");
        } else {
            UploadSitesServer.reply(exchange, 200, activities.get((int) id - 1).json());
        }
    }

    /**
     * The values of a multipart/form-data body by part name.
     */
    private static Map<String, String> multipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote("--" + type.replaceFirst(".*boundary=", "")))) {
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            int start = part.indexOf("\r\n\r\n");
            if (name.find() && start >= 0) {
                parts.put(name.group(1), part.substring(start + 4, Math.max(start + 4, part.lastIndexOf("\r\n"))));
            }
        }
        return parts;
    }
}
