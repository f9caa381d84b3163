package com.jalmelio.music;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.components.ApplicationActivity;

import com.jalmelio.music.offline.DownloadsActivity;
import com.jalmelio.music.offline.OfflineAccessGate;
import com.jalmelio.music.update.UpdateNotice;

import java.net.HttpURLConnection;
import java.net.URL;

public class ScreenActivity extends AppCompatActivity {

    /** Si pasado este tiempo todavía no se salió de la pantalla, se avisa
     * que la consulta tarda y se ofrece entrar a las descargas. */
    private static final long ASOMAR_SALIDA_MS = 7000L;

    /**
     * Main-thread handler that holds both the delay notice and the result post. Clearing its queue
     * cancels whichever is still pending.
     */
    private final Handler enLaPantalla = new Handler(Looper.getMainLooper());
    /**
     * Set only by irA. Every exit path checks it, so only the first destination taken counts:
     * backup button, no network, or the site check. A screen already destroyed (back pressed,
     * rotated) takes none.
     */
    private boolean yaSalimos;

    /** The update check, told when the screen comes back from the install setting. */
    private UpdateNotice aviso;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen);

        getWindow().setStatusBarColor(getColor(R.color.allmusic_bg));
        getWindow().setNavigationBarColor(getColor(R.color.allmusic_bg));

        // Las descargas son la salida de respaldo.
        final Button salida = findViewById(R.id.arranque_descargas);
        salida.setOnClickListener(vista ->
                irA(new Intent(this, DownloadsActivity.class)));

        // Si la comprobación tarda, se muestra el aviso y el botón de salida.
        enLaPantalla.postDelayed(() -> {
            if (yaSalimos) {
                return;
            }
            ((TextView) findViewById(R.id.arranque_texto))
                    .setText(R.string.arranque_tardando);
            salida.setVisibility(View.VISIBLE);
        }, ASOMAR_SALIDA_MS);

        if (!hayRed()) {
            // Sin red ni se consulta la página: se va directo a las descargas.
            irA(new Intent(this, DownloadsActivity.class));
            return;
        }

        // Se comprueba en otro hilo que el sitio responda.
        new Thread(() -> {
            // This can block for about 12 s (6 s to connect plus 6 s to read), so it runs off the
            // main thread. After 7 s the backup button shows first.
            final boolean viva = elSitioResponde();
            enLaPantalla.post(() -> {
                if (yaSalimos || isDestroyed()) {
                    return; // ganó la salida de respaldo, o ya no hay pantalla
                }
                // On success only the notice is cancelled. yaSalimos stays false until the update
                // check calls back, so the backup button still works in the meantime.
                if (viva) {
                    new OfflineAccessGate(this).tidyPasses();
                    // Ya no hace falta el aviso de demora.
                    enLaPantalla.removeCallbacksAndMessages(null);
                    // Se busca una versión nueva y después se entra al reproductor.
                    aviso = new UpdateNotice(this);
                    aviso.buscarYAvisar(
                            () -> irA(new Intent(this, ApplicationActivity.class)));
                } else {
                    irA(new Intent(this, DownloadsActivity.class));
                }
            });
        }, "comprobar-conexion").start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (aviso != null) {
            aviso.alVolver();
        }
    }

    private void irA(final Intent destino) {
        if (yaSalimos || isDestroyed()) {
            return;
        }
        yaSalimos = true;
        enLaPantalla.removeCallbacksAndMessages(null);
        startActivity(destino);
        finish();
    }

    private boolean hayRed() {
        final ConnectivityManager gestor =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Without a connectivity service the network is assumed present, and the site check
        // decides.
        if (gestor == null) {
            return true;
        }
        final Network red = gestor.getActiveNetwork();
        // No active network means going straight to downloads.
        if (red == null) {
            return false;
        }
        final NetworkCapabilities capacidades = gestor.getNetworkCapabilities(red);
        return capacidades != null
                && capacidades.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** Pide solo los encabezados (HEAD): basta con que el sitio dé alguna
     * respuesta. */
    private boolean elSitioResponde() {
        HttpURLConnection conexion = null;
        try {
            conexion = (HttpURLConnection)
                    new URL("https://streaming-site.example/").openConnection();
            conexion.setRequestMethod("HEAD");
            conexion.setConnectTimeout(6000);
            conexion.setReadTimeout(6000);
            conexion.setInstanceFollowRedirects(true);
            // Any HTTP status, even 404 or 500, counts as alive. getResponseCode returns -1 for a
            // non-HTTP reply, and an exception such as a timeout or failed lookup counts as down.
            return conexion.getResponseCode() > 0;
        } catch (Exception sinRed) {
            return false;
        } finally {
            if (conexion != null) {
                // Releases the connection on success and on failure alike.
                conexion.disconnect();
            }
        }
    }
}
