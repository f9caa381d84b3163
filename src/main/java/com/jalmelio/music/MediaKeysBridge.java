package com.jalmelio.music;

import android.util.Log;

import androidx.components.ApplicationActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;

/**
 * Conecta el navegador con su extensión (MediaKeys).
 *
 * <ol>
 *   <li><b>Instalar la extensión</b> la primera vez que hay navegador.</li>
 *   <li><b>Enlazarla a la pestaña principal</b> con setMessageDelegate, para
 *       que la extensión sepa con qué pestaña hablar.</li>
 * </ol>
 *
 * <p>Hacia la página van el color de los controles y las pulsadas del
 * usuario.</p>
 */
final class MediaKeysBridge {

    private static final String TAG = "BOTONES";
    private static final String CANAL = "mediakeys";
    private static final String ID = "mediakeys@allmusic";
    private static final String UBICACION = "resource://android/assets/MediaKeys/";

    /** La extensión ya instalada (se pide una sola vez). */
    private static WebExtension extension;
    /** Si ya se está pidiendo la instalación (evita pedirla dos veces). */
    private static boolean pidiendo;

    /** Cada frame o pestaña que se conecte queda registrado para hablarle. */
    private static final List<WebExtension.Port> puertos = new ArrayList<>();

    /**
     * One delegate for the whole process. enlazar only sets it on a channel that has none, so
     * every frame of every linked tab adds its port to the same list.
     */
    private static final WebExtension.MessageDelegate DELEGADO = new WebExtension.MessageDelegate() {
        @Override
        public void onConnect(final WebExtension.Port port) {
            puertos.add(port);
            Log.i(TAG, "se conecto un marco (" + puertos.size() + " en total)");
            port.setDelegate(new WebExtension.PortDelegate() {
                @Override
                public void onPortMessage(final Object mensaje, final WebExtension.Port desde) {
                    final String texto = String.valueOf(mensaje);
                    // A message counts as a gesture when its text holds the quoted key "gesto".
                    // Any gesture that does not mention "anterior" is treated as "siguiente".
                    if (texto.contains("\"gesto\"")) {
                        Log.i(TAG, "gesto desde el video: " + texto);
                        pulsar(texto.contains("anterior") ? "anterior" : "siguiente");
                    } else {
                        Log.i(TAG, "la pagina responde: " + texto);
                    }
                }

                @Override
                public void onDisconnect(final WebExtension.Port desde) {
                    // Dropping the port stops repartir from posting to it. Once the list is empty,
                    // pulsar returns false.
                    puertos.remove(desde);
                    Log.i(TAG, "se desconecto un marco (" + puertos.size() + ")");
                }
            });
        }
    };

    private MediaKeysBridge() {
    }

    /**
     * Called on every polling pass. It does nothing until both runtime and session exist, and it
     * re-links the current tab on every later call.
     */
    static void ensure() {
        final GeckoRuntime runtime = ApplicationActivity.runtime;
        final GeckoSession session = ApplicationActivity.session;
        if (runtime == null || session == null) {
            return;
        }
        if (extension != null) {
            enlazar();
            return;
        }
        // An install request is already under way, and its callback will link the tab.
        if (pidiendo) {
            return;
        }

        pidiendo = true;
        runtime.getWebExtensionController()
                .ensureBuiltIn(UBICACION, ID)
                .accept(ext -> {
                    extension = ext;
                    Log.i(TAG, "extension instalada");
                    enlazar();
                }, e -> {
                    // Clearing the flag is the only way a later ensure() call can request the
                    // install again.
                    pidiendo = false;
                    Log.i(TAG, "extension: no se pudo instalar (" + e + ")");
                });
    }

    /** Conecta esta pestaña con la extensión, si hace falta. */
    private static void enlazar() {
        final GeckoSession session = ApplicationActivity.session;
        if (extension == null || session == null) {
            return;
        }
        final WebExtension.SessionController controlador = session.getWebExtensionController();
        // The delegate is set only when the channel has none, so repeated polling never replaces
        // it. A session that changed gets linked on the next pass.
        if (controlador.getMessageDelegate(extension, CANAL) == null) {
            controlador.setMessageDelegate(extension, DELEGADO, CANAL);
            Log.i(TAG, "extension enlazada a la pestana");
        }
    }

    /** Le manda el color que el reproductor puso a la extensión. */
    static void enviarColor(final String color) {
        // A null colour sends nothing.
        if (color == null) {
            return;
        }
        try {
            final JSONObject mensaje = new JSONObject();
            mensaje.put("color", color);
            repartir(mensaje);
        } catch (Exception e) {
            // No pasa nada: el color simplemente queda como estaba.
        }
    }

    /**
     * <p>Pulsa un control en la página. Devuelve si había a quien
     * avisarle.</p>
     */
    static boolean pulsar(final String accion) {
        // With no port registered, nothing is sent and the caller gets false.
        if (puertos.isEmpty()) {
            Log.i(TAG, "no hay pagina conectada; no puedo pulsar " + accion);
            return false;
        }
        try {
            final JSONObject mensaje = new JSONObject();
            mensaje.put("accion", accion);
            repartir(mensaje);
            return true;
        } catch (Exception e) {
            Log.i(TAG, "fallo al avisar a la pagina: " + e);
            return false;
        }
    }

    /**
     * The same JSON object goes to every port. A port whose postMessage throws is removed, and the
     * remaining ports are still tried.
     */
    private static void repartir(final JSONObject mensaje) {
        // Se recorre al revés para poder sacar a los puertos que ya no
        // funcionan sin perder la cuenta.
        for (int i = puertos.size() - 1; i >= 0; i--) {
            try {
                puertos.get(i).postMessage(mensaje);
            } catch (Exception e) {
                puertos.remove(i);
            }
        }
    }
}
