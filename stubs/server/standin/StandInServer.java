// Stand-in for the outside servers the app calls (the music site's API, the update server and the
// licence server), as one small local server on the JDK's HTTP server. Its data lie beside it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * While up, standin.https.Handler sends every https request here, whatever its host:
 * <ul>
 *   <li>the site: its root, /api/v1/genres, /api/v1/search?query=, /api/v1/tracks/{id}/lyrics and
 *       the cover images under /covers/, from catalogue.json;</li>
 *   <li>the update server: /apps/app-android.json publishes publishedVersion with the SHA-256 of
 *       the file that /apps/app-android.apk serves;</li>
 *   <li>the licence server: POST /licence always refuses, with a notice and a link.</li>
 * </ul>
 */
public final class StandInServer {

    /** The versionCode the update server publishes: the app's own, so no update, until changed. */
    public static volatile int publishedVersion = 1;

    /** The file the update server serves; the published SHA-256 is computed from it. */
    public static volatile byte[] apk = read("app-android.apk");

    public static final String LICENCE = "https://licence.example/licence";

    private static final String CATALOGUE_TEXT = new String(read("catalogue.json"), StandardCharsets.UTF_8);

    private static HttpServer server;

    private StandInServer() {
    }

    /** Starts the server once and points the app's https addresses at it. */
    public static synchronized void up() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", StandInServer::answer);
            server.start();
        }
        System.setProperty("standin.port", String.valueOf(server.getAddress().getPort()));
    }

    /** The app's https addresses reach nothing until up() again. */
    public static void down() {
        System.clearProperty("standin.port");
    }

    private static void answer(HttpExchange exchange) throws IOException {
        try {
            JSONObject catalogue = new JSONObject(CATALOGUE_TEXT);
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (path.equals("/")) {
                send(exchange, 200, "text/html", "<html><body>music site</body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/v1/genres")) {
                json(exchange, 200, new JSONObject().put("status", "success").put("genres", catalogue.getJSONArray("genres")));
            } else if (path.equals("/api/v1/search")) {
                json(exchange, 200, search(catalogue, query == null ? "" : URLDecoder.decode(query.replaceFirst("^query=", ""), "UTF-8")));
            } else if (path.matches("/api/v1/tracks/\\d+/lyrics")) {
                JSONObject track = track(catalogue, Long.parseLong(path.split("/")[4]));
                if (track == null || !track.has("lyrics")) {
                    json(exchange, 404, new JSONObject().put("status", "error").put("message", "Lyrics not found"));
                } else {
                    json(exchange, 200, new JSONObject().put("text", track.getString("lyrics")));
                }
            } else if (path.startsWith("/covers/") && !path.contains("..")) {
                byte[] image = read(path.substring("/covers/".length()));
                send(exchange, image == null ? 404 : 200, "image/png", image == null ? new byte[0] : image);
            } else if (path.equals("/apps/app-android.json")) {
                json(exchange, 200, new JSONObject()
                        .put("versionCode", publishedVersion)
                        .put("versionName", "1." + publishedVersion)
                        .put("url", "https://updates.example/apps/app-android.apk")
                        .put("sha256", sha256(apk))
                        .put("notas", "Bug fixes"));
            } else if (path.equals("/apps/app-android.apk")) {
                send(exchange, 200, "application/vnd.android.package-archive", apk);
            } else if (path.equals("/licence") && exchange.getRequestMethod().equals("POST")) {
                // Whatever the purchase code, the answer is a refusal that keeps the app locked.
                new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("purchase_code");
                json(exchange, 200, new JSONObject()
                        .put("valid", false)
                        .put("notice", "This purchase code is not valid for this site.")
                        .put("link", "https://licence.example/help")
                        .put("reset", false));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception badRequest) {
            send(exchange, 400, "text/plain", String.valueOf(badRequest).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Albums and tracks whose name holds the query, in the site's {"data": [...]} form. */
    private static JSONObject search(JSONObject catalogue, String query) throws Exception {
        String wanted = query.trim().toLowerCase(Locale.ROOT);
        JSONArray albums = new JSONArray();
        JSONArray tracks = new JSONArray();
        JSONArray albumList = catalogue.getJSONArray("albums");
        for (int i = 0; i < albumList.length(); i++) {
            JSONObject album = albumList.getJSONObject(i);
            JSONArray artists = new JSONArray();
            for (int a = 0; a < album.getJSONArray("artists").length(); a++) {
                artists.put(new JSONObject().put("name", album.getJSONArray("artists").getString(a)));
            }
            if (album.getString("name").toLowerCase(Locale.ROOT).contains(wanted)) {
                albums.put(new JSONObject()
                        .put("id", album.getLong("id"))
                        .put("name", album.getString("name"))
                        .put("image", "https://streaming-site.example/covers/" + album.getString("image"))
                        .put("artists", artists));
            }
            JSONArray albumTracks = album.getJSONArray("tracks");
            for (int t = 0; t < albumTracks.length(); t++) {
                JSONObject track = albumTracks.getJSONObject(t);
                if (track.getString("name").toLowerCase(Locale.ROOT).contains(wanted)) {
                    tracks.put(new JSONObject()
                            .put("id", track.getLong("id"))
                            .put("name", track.getString("name"))
                            .put("album", new JSONObject().put("name", album.getString("name")))
                            .put("artists", artists));
                }
            }
        }
        return new JSONObject().put("results", new JSONObject()
                .put("albums", new JSONObject().put("data", albums))
                .put("tracks", new JSONObject().put("data", tracks)));
    }

    private static JSONObject track(JSONObject catalogue, long id) throws Exception {
        JSONArray albums = catalogue.getJSONArray("albums");
        for (int i = 0; i < albums.length(); i++) {
            JSONArray tracks = albums.getJSONObject(i).getJSONArray("tracks");
            for (int t = 0; t < tracks.length(); t++) {
                if (tracks.getJSONObject(t).getLong("id") == id) {
                    return tracks.getJSONObject(t);
                }
            }
        }
        return null;
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** A data file beside this class, or null. */
    private static byte[] read(String name) {
        try (InputStream in = StandInServer.class.getResourceAsStream(name)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
