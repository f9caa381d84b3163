package com.jalmelio.music.offline;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.util.Locale;

/**
 * Una cancion ya en el aparato.
 */
public class DownloadedTrack {

    /** El fichero de audio. */
    public final File file;

    public final String title;
    public final String artist;
    public final String album;

    /** Milisegundos; 0 si no se supo. */
    public final long durationMs;

    /** Portada; puede ser null. */
    public final Bitmap artwork;

    /** Carpeta en la que esta. */
    public final String folder;

    /** Numero de pista en el disco. */
    public final int trackNumber;

    public DownloadedTrack(File file, String title, String artist, String album,
                           long durationMs, Bitmap artwork, String folder, int trackNumber) {
        this.file = file;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.durationMs = durationMs;
        this.artwork = artwork;
        this.folder = folder;
        this.trackNumber = trackNumber;
    }

    /** file:// directo. */
    public Uri uri() {
        return Uri.fromFile(file);
    }

    /** "74.2 MB". */
    public String sizeLabel() {
        // 5,242,880 bytes gives "5.0 MB", and a missing file gives "0.0 MB". The decimal separator
        // follows the device locale.
        double megabytes = file.length() / (1024.0 * 1024.0);
        return String.format(Locale.getDefault(), "%.1f MB", megabytes);
    }

    /** "3:42", o "" si no supimos medirla. */
    public String durationLabel() {
        if (durationMs <= 0) return "";
        // Seconds are truncated: 222,900 ms gives "3:42". Hours are not split out, so 3,725,000 ms
        // gives "62:05".
        long total = durationMs / 1000;
        return String.format(Locale.getDefault(), "%d:%02d", total / 60, total % 60);
    }
}
