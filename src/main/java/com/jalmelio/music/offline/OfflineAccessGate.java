package com.jalmelio.music.offline;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

/**
 * El pase sin conexion: las descargas se abren durante 15 dias desde la
 * ultima vez que el sitio respondio.
 *
 * Solo el arranque lo renueva (tidyPasses, despues de que el sitio
 * respondiera). Es un fichero privado de la app; como las marcas de
 * CoverStore, solo cuenta su hora de modificacion.
 */
public class OfflineAccessGate {

    enum Status { VALID, EXPIRED, INVALID, NONE }

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** Lo que dura un pase: 15 dias, la cifra que muestra DownloadsActivity. */
    private static final long VALID_FOR_MS = 15 * DAY_MS;

    private final File passFile;

    public OfflineAccessGate(Context context) {
        this.passFile = new File(context.getApplicationContext().getFilesDir(), "offline.pass");
    }

    /**
     * Renueva el pase con la hora de ahora. Writing the file again also drops a pass that can't be
     * trusted, one dated ahead of the clock or unreadable.
     */
    public void tidyPasses() {
        try {
            new FileOutputStream(passFile).close();
        } catch (Exception ignored) {
            // Without a pass the downloads stay locked, as they were.
        }
    }

    Status status() {
        if (!passFile.isFile()) return Status.NONE;
        long issued = passFile.lastModified();
        long age = System.currentTimeMillis() - issued;
        // A time that can't be read (0), or one ahead of the clock, is not trusted.
        if (issued <= 0 || age < 0) return Status.INVALID;
        return age < VALID_FOR_MS ? Status.VALID : Status.EXPIRED;
    }

    /** Los dias enteros que le quedan al pase; 0 si no hay uno valido. */
    long daysRemaining() {
        if (status() != Status.VALID) return 0;
        return (passFile.lastModified() + VALID_FOR_MS - System.currentTimeMillis()) / DAY_MS;
    }
}
