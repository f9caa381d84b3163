package com.jalmelio.music.offline;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Las canciones descargadas: los ficheros de audio que el reproductor web
 * guarda en la carpeta de medios de la app. Cada subcarpeta es una carpeta
 * del usuario.
 */
class DownloadsRepository {

    private static final String[] AUDIO = {
            ".mp3", ".m4a", ".aac", ".ogg", ".oga", ".opus", ".flac", ".wav", ".webm"
    };

    /** Un grupo de la lista: una carpeta, o las canciones sueltas. */
    static class Group {
        final String title;
        final List<DownloadedTrack> tracks;

        Group(String title, List<DownloadedTrack> tracks) {
            this.title = title;
            this.tracks = tracks;
        }
    }

    private final File root;
    private final CoverStore covers;

    DownloadsRepository(Context context) {
        // The same folder ApplicationActivity.downloadFile saves into.
        this.root = context.getExternalMediaDirs()[0];
        this.covers = new CoverStore(context);
    }

    /** Lee todas las canciones: las sueltas y las de cada carpeta. */
    List<DownloadedTrack> load() {
        List<DownloadedTrack> found = new ArrayList<>();
        addTracks(root, null, found);
        for (String folder : folders()) {
            addTracks(new File(root, folder), folder, found);
        }
        return found;
    }

    private void addTracks(File dir, String folder, List<DownloadedTrack> found) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile() && isAudio(file.getName())) {
                found.add(read(file, folder));
            }
        }
    }

    private boolean isAudio(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : AUDIO) {
            if (lower.endsWith(extension)) return true;
        }
        return false;
    }

    private DownloadedTrack read(File file, String folder) {
        String title = null, artist = null, album = null, duration = null, number = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            number = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
        } catch (Exception unreadable) {
            // Sin etiquetas: el nombre del fichero hace de titulo.
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (title == null || title.trim().isEmpty()) {
            String name = file.getName();
            title = name.substring(0, name.lastIndexOf('.'));
        }
        return new DownloadedTrack(file, title, artist, album, leadingNumber(duration),
                covers.get(album, artist), folder, (int) leadingNumber(number));
    }

    /** "3/12" gives 3; text without a leading number gives 0. */
    private long leadingNumber(String text) {
        if (text == null) return 0;
        String digits = text.trim().replaceFirst("^(\\d+).*$", "$1");
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Un grupo por carpeta, por nombre, y las sueltas al final bajo
     * looseTitle. Dentro, por disco, numero de pista y titulo.
     */
    List<Group> group(List<DownloadedTrack> tracks, String looseTitle) {
        Map<String, List<DownloadedTrack>> byFolder = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        List<DownloadedTrack> loose = new ArrayList<>();
        for (DownloadedTrack track : tracks) {
            if (track.folder == null) {
                loose.add(track);
            } else {
                byFolder.computeIfAbsent(track.folder, f -> new ArrayList<>()).add(track);
            }
        }
        List<Group> groups = new ArrayList<>();
        for (Map.Entry<String, List<DownloadedTrack>> entry : byFolder.entrySet()) {
            groups.add(new Group(entry.getKey(), sorted(entry.getValue())));
        }
        if (!loose.isEmpty()) {
            groups.add(new Group(looseTitle, sorted(loose)));
        }
        return groups;
    }

    private List<DownloadedTrack> sorted(List<DownloadedTrack> tracks) {
        Collections.sort(tracks, Comparator
                .comparing((DownloadedTrack t) -> t.album == null ? "" : t.album, String.CASE_INSENSITIVE_ORDER)
                .thenComparingInt(t -> t.trackNumber)
                .thenComparing(t -> t.title, String.CASE_INSENSITIVE_ORDER));
        return tracks;
    }

    long totalBytes(List<DownloadedTrack> tracks) {
        long total = 0;
        for (DownloadedTrack track : tracks) {
            total += track.file.length();
        }
        return total;
    }

    boolean delete(DownloadedTrack track) {
        return track.file.delete();
    }

    /** Los nombres de las carpetas, en orden. */
    List<String> folders() {
        List<String> names = new ArrayList<>();
        File[] files = root.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) names.add(file.getName());
            }
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * El nombre sin separadores ni caracteres que un fichero no admite, y sin
     * puntos delante; null si no queda nada.
     */
    String sanitiseFolderName(String text) {
        if (text == null) return null;
        String name = text.replaceAll("[/\\\\:*?\"<>|\\p{Cntrl}]", "").trim().replaceFirst("^\\.+", "").trim();
        return name.isEmpty() ? null : name;
    }

    /**
     * Mueve la cancion a la carpeta, o fuera de ellas con null. Devuelve el
     * fichero nuevo, o null si no se pudo o el nombre ya esta ocupado.
     */
    File moveTo(DownloadedTrack track, String folder) {
        File dir = folder == null ? root : new File(root, folder);
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        File target = new File(dir, track.file.getName());
        if (target.exists()) return null;
        return track.file.renameTo(target) ? target : null;
    }
}
