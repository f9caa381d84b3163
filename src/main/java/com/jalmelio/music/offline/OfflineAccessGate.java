package com.jalmelio.music.offline;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * El pase sin conexion: las descargas se abren durante 15 dias desde la
 * ultima vez que el sitio respondio.
 *
 * Solo el arranque lo renueva (tidyPasses, despues de que el sitio
 * respondiera). Se guarda en los ficheros privados de la app.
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
     * Renueva el pase con la hora de ahora. Writing over the old file also drops a pass that can't
     * be trusted, one dated ahead of the clock or unreadable.
     */
    public void tidyPasses() {
        try (FileOutputStream out = new FileOutputStream(passFile)) {
            out.write(Long.toString(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // Without a pass the downloads stay locked, as they were.
        }
    }

    Status status() {
        if (!passFile.isFile()) return Status.NONE;
        long issued = issuedAt();
        long age = System.currentTimeMillis() - issued;
        // An unreadable time, or one ahead of the clock, is not trusted.
        if (issued < 0 || age < 0) return Status.INVALID;
        return age < VALID_FOR_MS ? Status.VALID : Status.EXPIRED;
    }

    /** Los dias enteros que le quedan al pase; 0 si no hay uno valido. */
    long daysRemaining() {
        if (status() != Status.VALID) return 0;
        return (issuedAt() + VALID_FOR_MS - System.currentTimeMillis()) / DAY_MS;
    }

    /** La hora del pase, o -1 si no se puede leer. */
    private long issuedAt() {
        try (FileInputStream in = new FileInputStream(passFile)) {
            byte[] buffer = new byte[32];
            int n = in.read(buffer);
            return Long.parseLong(new String(buffer, 0, Math.max(n, 0), StandardCharsets.UTF_8).trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
