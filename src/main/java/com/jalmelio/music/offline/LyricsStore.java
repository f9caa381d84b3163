package com.jalmelio.music.offline;

import android.content.Context;
import android.text.TextUtils;

import com.jalmelio.music.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * La letra de las canciones del modo sin conexion.
 *
 *   1. Primero en memoria y luego en fichero.
 *
 *   2. Si no, se busca la cancion en el sitio web (/api/v1/search) y se pide
 *      su letra (/api/v1/tracks/{id}/lyrics).
 *
 * Toda respuesta del sitio se guarda, tambien la que no trae letra, asi se
 * distingue "sin letra" de "sin conexion".
 */
class LyricsStore {

    private static final int TIMEOUT_MS = 8000;

    /** "[01:02.50] palabras": minutes, seconds and an optional fraction. */
    private static final Pattern TIMED = Pattern.compile("^\\[(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?\\](.*)$");

    /** Una linea; timeMs es negativo en una letra sin tiempos. */
    static class Line {
        final String text;
        final long timeMs;

        Line(String text, long timeMs) {
            this.text = text;
            this.timeMs = timeMs;
        }
    }

    private final Context context;
    private final File cacheDir;
    private final Map<String, List<Line>> memory = new HashMap<>();

    LyricsStore(Context context) {
        this.context = context.getApplicationContext();
        this.cacheDir = new File(this.context.getFilesDir(), "lyrics");
        if (!cacheDir.isDirectory()) cacheDir.mkdirs();
    }

    /** La letra, vacia si no la hay o no se pudo preguntar. */
    synchronized List<Line> get(String title, String artist) {
        String key = CoverStore.key(title, artist);
        List<Line> lines = memory.get(key);
        if (lines != null) return lines;

        String text = fromDisk(key);
        if (text == null) {
            text = fromSite(title, artist);
            // No answer from the site is not kept, so it is asked again next time.
            if (text == null) return new ArrayList<>();
            save(key, text);
        }
        lines = parse(text);
        memory.put(key, lines);
        return lines;
    }

    /** Si el sitio ya respondio por esta cancion, con o sin letra. */
    boolean isCached(String title, String artist) {
        return cacheFile(CoverStore.key(title, artist)).isFile();
    }

    private File cacheFile(String key) {
        return new File(cacheDir, key + ".txt");
    }

    private String fromDisk(String key) {
        File file = cacheFile(key);
        if (!file.isFile()) return null;
        try (FileInputStream in = new FileInputStream(file)) {
            return new String(CoverStore.readAll(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private void save(String key, String text) {
        try (FileOutputStream out = new FileOutputStream(cacheFile(key))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    /**
     * The lyrics text from the site: "" when it answered without lyrics, null when it did not
     * answer.
     */
    private String fromSite(String title, String artist) {
        String site = context.getString(R.string.website_url);
        try {
            Answer search = request(site + "/api/v1/search?query=" + URLEncoder.encode(title, "UTF-8"));
            if (search == null) return null;
            if (search.status != HttpURLConnection.HTTP_OK) return "";
            JSONObject results = new JSONObject(search.body).optJSONObject("results");
            String id = results == null ? null : findTrack(CoverStore.arrayOf(results, "tracks"), title, artist);
            if (id == null) return "";

            Answer lyrics = request(site + "/api/v1/tracks/" + URLEncoder.encode(id, "UTF-8") + "/lyrics");
            if (lyrics == null) return null;
            if (lyrics.status != HttpURLConnection.HTTP_OK) return "";
            return new JSONObject(lyrics.body).optString("text", "");
        } catch (Exception unreadable) {
            // The site answered with something that is not its JSON: no lyrics.
            return "";
        }
    }

    /** El id de la cancion con ese nombre que lista al artista, si se conoce, como CoverStore con los discos. */
    private String findTrack(JSONArray tracks, String title, String artist) {
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject entry = tracks.optJSONObject(i);
            if (entry == null || !CoverStore.sameText(entry.optString("name"), title)) continue;
            if (TextUtils.isEmpty(artist) || CoverStore.mentionsArtist(entry, artist)) {
                String id = entry.optString("id", "");
                if (!id.isEmpty()) return id;
            }
        }
        return null;
    }

    /** Lineas "[mm:ss.xx] palabras" con tiempo; las demas, sin tiempo. */
    private List<Line> parse(String text) {
        List<Line> lines = new ArrayList<>();
        for (String raw : text.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            Matcher timed = TIMED.matcher(line);
            if (timed.matches()) {
                String fraction = timed.group(3) == null ? "0" : timed.group(3);
                // ".5" is half a second and ".50" too: the fraction is scaled to milliseconds.
                long millis = Long.parseLong((fraction + "00").substring(0, 3));
                long at = (Long.parseLong(timed.group(1)) * 60 + Long.parseLong(timed.group(2))) * 1000 + millis;
                lines.add(new Line(timed.group(4).trim(), at));
            } else {
                lines.add(new Line(line, -1));
            }
        }
        return lines;
    }

    private static final class Answer {
        final int status;
        final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /** Any HTTP answer, or null when the site could not be reached. */
    private Answer request(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) return new Answer(status, "");
            try (InputStream in = connection.getInputStream()) {
                return new Answer(status, new String(CoverStore.readAll(in), StandardCharsets.UTF_8));
            }
        } catch (Exception unreachable) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
