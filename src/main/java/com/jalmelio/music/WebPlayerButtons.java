package com.jalmelio.music;

import app.media.MediaControlReceiver;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.components.ApplicationActivity;
import androidx.components.MediaPlaybackController;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Revive los botones del teléfono para pasar de canción: escucha los avisos
 * de siguiente y anterior, y vigila la sesión de medios del reproductor web
 * para ponerle su propio manejador.
 */
final class WebPlayerButtons {

    private static final String TAG = "BOTONES";
    /** Cada cuánto se vuelve a revisar la sesión (ms). */
    private static final long CADA = 2000L;
    /**
     * Custom broadcast actions. The receiver is registered as not exported, so other apps cannot
     * deliver them.
     */
    private static final String SIGUIENTE = "MUSIC_NEXT";
    private static final String ANTERIOR = "MUSIC_PREVIOUS";
    private static final Handler HILO = new Handler(Looper.getMainLooper());

    /**
     * Prevents a second receiver and a second polling loop from being started.
     */
    private static boolean instalado;
    private static int vueltas;
    /** La última sesión vista, para saber cuándo cambió. */
    private static MediaSessionCompat ultima;

    /** Registra el receptor de los avisos y arranca la vigilancia de la
     * sesión, una sola vez y solo en el proceso principal. */
    static void install(final Application app) {
        // install is reached in every process of the app, so this check does the real filtering.
        if (instalado || !esProcesoPrincipal(app)) {
            return;
        }
        instalado = true;

        final IntentFilter filtro = new IntentFilter();
        filtro.addAction(SIGUIENTE);
        filtro.addAction(ANTERIOR);
        ContextCompat.registerReceiver(app, new Botones(), filtro,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        HILO.post(REVISAR);
        Log.i(TAG, "instalado: receptor de avisos + vigilancia de la sesion");
    }

    private static boolean esProcesoPrincipal(final Application app) {
        String proceso;
        // getProcessName exists from API 28 on. Older versions fall back to /proc/self/cmdline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            proceso = Application.getProcessName();
        } else {
            proceso = null;
        }
        if (proceso == null) {
            try (BufferedReader lector =
                         new BufferedReader(new FileReader("/proc/self/cmdline"))) {
                final String linea = lector.readLine();
                if (linea != null) {
                    // cmdline is NUL-terminated. trim removes those NULs too, because they sort
                    // below space.
                    proceso = linea.trim();
                }
            } catch (Exception ilegible) {
                // Si no se puede leer, se asume el proceso principal.
                return true;
            }
        }
        // The main process is named exactly after the package, so a name like "package:worker"
        // does not match.
        return app.getPackageName().equals(proceso);
    }

    /** Manejador que se pone en la sesión de medios del reproductor web. */
    private static final MediaSessionCompat.Callback MANEJADOR = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            if (MediaPlaybackController.geckoMediaSession != null) {
                MediaPlaybackController.geckoMediaSession.play();
            }
        }

        @Override
        public void onPause() {
            if (MediaPlaybackController.geckoMediaSession != null) {
                MediaPlaybackController.geckoMediaSession.pause();
            }
        }

        @Override
        public void onSkipToNext() {
            Log.i(TAG, "boton fisico: siguiente");
            if (MediaPlaybackController.geckoMediaSession != null) {
                MediaPlaybackController.geckoMediaSession.nextTrack();
            }
        }

        @Override
        public void onSkipToPrevious() {
            Log.i(TAG, "boton fisico: anterior");
            if (MediaPlaybackController.geckoMediaSession != null) {
                MediaPlaybackController.geckoMediaSession.previousTrack();
            }
        }

        @Override
        public void onSeekTo(final long posicionMs) {
            // Si no está sonando, se anota la nueva posición como pausa
            // antes de mover la página.
            if (!MediaPlaybackController.isPlaying
                    && MediaPlaybackController.mediaSession != null) {
                MediaPlaybackController.playbackStateBuilder.setState(
                        PlaybackStateCompat.STATE_PAUSED, posicionMs, 1f);
                MediaPlaybackController.mediaSession.setPlaybackState(
                        MediaPlaybackController.playbackStateBuilder.build());
            }
            if (MediaPlaybackController.geckoMediaSession != null) {
                // The session gives milliseconds but the page takes seconds, so 90500 ms becomes
                // 90.5.
                MediaPlaybackController.geckoMediaSession.seekTo(
                        posicionMs / 1000.0, false);
            }
        }

        @Override
        public void onStop() {
            if (MediaPlaybackController.geckoMediaSession != null) {
                MediaPlaybackController.geckoMediaSession.stop();
            }
        }

        @Override
        public void onCustomAction(final String accion, final Bundle args) {
            if ("Custom_Stop".equals(accion)) {
                // Se marca que se pidió detener antes de parar la página.
                MediaControlReceiver.stopRequested = true;
                if (MediaPlaybackController.geckoMediaSession != null) {
                    MediaPlaybackController.geckoMediaSession.stop();
                }
            }
        }
    };

    /**
     * Cada {@link #CADA} ms envuelve la pestaña, asegura la extensión y pone
     * el manejador en la sesión de medios vigente.
     */
    private static final Runnable REVISAR = new Runnable() {
        @Override
        public void run() {
            // Logs on every fifth pass, about every 10 s at the 2 s interval.
            if (vueltas++ % 5 == 0) {
                Log.i(TAG, "estado -> sesionMedios="
                        + (MediaPlaybackController.mediaSession != null)
                        + " navegador=" + (MediaPlaybackController.geckoMediaSession != null)
                        + " pestanaN=" + (ApplicationActivity.session != null));
            }

            if (ApplicationActivity.session != null) {
                WebPlayerSpy.wrap(ApplicationActivity.session);
            }

            // Repeated on each pass, so the extension gets installed as soon as runtime and tab
            // exist, and stays linked to the current tab.
            MediaKeysBridge.ensure();

            // Qué sesión de medios da ahora el reproductor.
            final MediaSessionCompat vigente = MediaPlaybackController.mediaSession;
            if (vigente != null) {
                if (vigente != ultima) {
                    ultima = vigente;
                    Log.i(TAG, "sesion del reproductor web encontrada");
                }
                // Set on every pass, not only when the session changes, so the handler is restored
                // within about 2 s if something else replaced it.
                vigente.setCallback(MANEJADOR);
            } else if (ultima != null) {
                ultima = null;
                Log.i(TAG, "la sesion del reproductor web desaparecio");
            }

            // Reschedules itself, so the loop runs for the life of the process.
            HILO.postDelayed(this, CADA);
        }
    };

    /**
     * Avisos de los botones: pasa la pulsada a la página y a la sesión del
     * navegador.
     */
    private static final class Botones extends BroadcastReceiver {
        @Override
        public void onReceive(final Context contexto, final Intent intencion) {
            final String accion = intencion.getAction();
            final boolean hayNavegador = MediaPlaybackController.geckoMediaSession != null;
            Log.i(TAG, "aviso " + accion + "  (sesion del navegador: " + hayNavegador + ")");

            // Without a browser media session the broadcast is only logged.
            if (hayNavegador) {
                // The page hears about it through the extension, and the browser session is then
                // also moved directly. Any action other than SIGUIENTE reaches the page as
                // "anterior", but only the two known actions move the session.
                MediaKeysBridge.pulsar(SIGUIENTE.equals(accion) ? "siguiente" : "anterior");

                if (SIGUIENTE.equals(accion)) {
                    MediaPlaybackController.geckoMediaSession.nextTrack();
                } else if (ANTERIOR.equals(accion)) {
                    MediaPlaybackController.geckoMediaSession.previousTrack();
                }
            }
        }
    }
}
