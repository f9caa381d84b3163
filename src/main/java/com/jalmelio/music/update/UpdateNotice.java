package com.jalmelio.music.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.jalmelio.music.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Actualizaciones SIN Play Store.
 *
 * Un json publicado dice la versión y la URL del APK; si hay una versión
 * nueva se ofrece, se descarga, se comprueba su SHA-256 (si viene) y se
 * lanza el instalador. Sin red o sin servidor se sigue con normalidad.
 */
public class UpdateNotice {

    private static final String DIRECCION =
            "https://updates.example/apps/app-android.json";
    private static final int TIEMPO_ESPERA_MS = 8000;

    // Versión que el usuario decidió omitir. Prefs PRIVADAS.
    private static final String AJUSTES = "actualizacion";
    private static final String OMITIDA = "version_omitida";

    private final Activity pantalla;
    private final Handler enLaPantalla = new Handler(Looper.getMainLooper());

    private Runnable seguirSuCamino;

    /** APK bajado que espera el permiso de instalar al volver del ajuste. */
    private File pendiente;

    public UpdateNotice(Activity pantalla) {
        this.pantalla = pantalla;
    }

    /**
     * Busca actualización en segundo plano y, o la propone, o llama a
     * seguirSuCamino. La respuesta se atiende en el hilo de pantalla.
     */
    public void buscarYAvisar(Runnable seguirSuCamino) {
        new Thread(() -> {
            Publicada publicada = leerLoPublicado();
            int instalada = versionInstalada();
            boolean hay = publicada != null && instalada > 0
                    && publicada.codigo > instalada;

            boolean toca = hay && pantalla.getSharedPreferences(AJUSTES, Activity.MODE_PRIVATE)
                    .getInt(OMITIDA, 0) != publicada.codigo;
            enLaPantalla.post(() -> {
                if (!toca) { seguirSuCamino.run(); return; }
                ofrecer(publicada, instalada, seguirSuCamino);
            });
        }, "buscar-actualizacion").start();
    }

    // --- El json --------------------------------------------------------

    private static final class Publicada {
        int codigo;
        String nombre = "";
        String url = "";
        String sha256 = "";
        String notas = "";
    }

    private Publicada leerLoPublicado() {
        HttpURLConnection con = null;
        try {
            // ?t= : que el intermediario no nos sirva un json viejo guardado.
            URL url = new URL(DIRECCION + "?t=" + System.currentTimeMillis());
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(TIEMPO_ESPERA_MS);
            con.setReadTimeout(TIEMPO_ESPERA_MS);
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            // Se juntan todos los bytes antes de decodificar: un carácter
            // UTF-8 puede quedar partido entre dos lecturas.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
            }
            // Se quita un BOM inicial si lo hay.
            String texto = new String(bytes.toByteArray(), "UTF-8").trim();
            if (!texto.isEmpty() && texto.charAt(0) == '\uFEFF') texto = texto.substring(1);
            JSONObject j = new JSONObject(texto);

            Publicada p = new Publicada();
            p.codigo = j.optInt("versionCode", 0);
            p.nombre = j.optString("versionName", "");
            p.url = j.optString("url", "");
            p.sha256 = j.optString("sha256", "");
            p.notas = j.optString("notas", "");
            // Sin código o sin https no hay nada que ofrecer.
            if (p.codigo <= 0 || !p.url.startsWith("https://")) return null;
            return p;
        } catch (Exception silencio) {
            return null;   // sin red, json roto... → se sigue como si nada
        } finally {
            if (con != null) con.disconnect();
        }
    }

    private int versionInstalada() {
        try {
            PackageInfo info = pantalla.getPackageManager()
                    .getPackageInfo(pantalla.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return (int) info.getLongVersionCode();
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private String nombreInstalado() {
        try {
            return pantalla.getPackageManager()
                    .getPackageInfo(pantalla.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // --- El aviso -------------------------------------------------------

    private void ofrecer(Publicada p, int instalada, Runnable seguirSuCamino) {
        if (pantalla.isFinishing()) { seguirSuCamino.run(); return; }

        String mensaje = pantalla.getString(R.string.update_tienes,
                nombreInstalado(), p.nombre);
        if (!p.notas.isEmpty()) mensaje += "\n\n" + p.notas;

        this.seguirSuCamino = seguirSuCamino;
        new AlertDialog.Builder(pantalla)
                .setTitle(R.string.update_titulo)
                .setMessage(mensaje)
                .setPositiveButton(R.string.update_ahora, (d, w) -> empezarDescarga(p))
                .setNegativeButton(R.string.update_luego, (d, w) -> seguirSuCamino.run())
                .setNeutralButton(R.string.update_omitir, (d, w) -> {
                    pantalla.getSharedPreferences(AJUSTES, Activity.MODE_PRIVATE)
                            .edit().putInt(OMITIDA, p.codigo).apply();
                    seguirSuCamino.run();
                })
                .setCancelable(false)
                .show();
    }

    // --- Descarga + instalar --------------------------------------------

    private void empezarDescarga(Publicada p) {
        ProgressDialog cargando = new ProgressDialog(pantalla);
        cargando.setTitle(R.string.update_bajando);
        cargando.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        cargando.setCancelable(false);
        cargando.setMax(100);
        cargando.show();

        new Thread(() -> {
            File bajado = descargar(p, porcentaje -> enLaPantalla.post(
                    () -> cargando.setProgress(porcentaje)));
            enLaPantalla.post(() -> {
                cargando.dismiss();
                if (bajado == null) {
                    Toast.makeText(pantalla, R.string.update_fallo, Toast.LENGTH_LONG).show();
                    if (seguirSuCamino != null) seguirSuCamino.run();
                    return;
                }
                instalar(bajado);
            });
        }, "bajar-actualizacion").start();
    }

    private interface Avance { void voy(int porcentaje); }

    private File descargar(Publicada p, Avance avance) {
        HttpURLConnection con = null;
        try {
            // Caché propia: sobrevive a cerrar la app.
            File carpeta = new File(pantalla.getExternalFilesDir(null), "actualizaciones");
            if (!carpeta.exists() && !carpeta.mkdirs()) return null;
            // Un .apk viejo descargado se borra.
            File[] viejos = carpeta.listFiles();
            if (viejos != null) for (File v : viejos) v.delete();
            File destino = new File(carpeta, "allmusic-" + p.codigo + ".apk");

            con = (HttpURLConnection) new URL(p.url).openConnection();
            con.setConnectTimeout(TIEMPO_ESPERA_MS);
            con.setReadTimeout(60_000);
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            long total = con.getContentLength();
            try (InputStream in = con.getInputStream();
                 FileOutputStream out = new FileOutputStream(destino)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                long bajado = 0;
                int ultimo = -1;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    bajado += n;
                    if (total > 0) {
                        int porcentaje = (int) (bajado * 100 / total);
                        if (porcentaje != ultimo) { ultimo = porcentaje; avance.voy(porcentaje); }
                    }
                }
            }
            // Algo que no cuadra con el publicado se BORRA y se aborta.
            if (!p.sha256.isEmpty() && !huellaDe(destino).equalsIgnoreCase(p.sha256.trim())) {
                destino.delete();
                return null;
            }
            return destino;
        } catch (Exception e) {
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    private String huellaDe(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) hex.append(String.format(Locale.US, "%02X", b));
        return hex.toString();
    }

    /**
     * Al volver del ajuste: con el permiso dado se instala lo bajado; sin él
     * se sigue su camino.
     */
    public void alVolver() {
        if (pendiente == null) return;
        File apk = pendiente;
        pendiente = null;
        if (pantalla.getPackageManager().canRequestPackageInstalls()) instalar(apk);
        else if (seguirSuCamino != null) seguirSuCamino.run();
    }

    private void instalar(File apk) {
        // Sin permiso para instalar de fuentes desconocidas se avisa y se
        // abre el ajuste del sistema correspondiente; al volver, alVolver.
        if (!pantalla.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(pantalla, R.string.update_permiso, Toast.LENGTH_LONG).show();
            try {
                pantalla.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + pantalla.getPackageName())));
                pendiente = apk;
            } catch (Exception ya) {
                // Sin camino del sistema, tras el aviso se sigue.
                if (seguirSuCamino != null) seguirSuCamino.run();
            }
            return;
        }
        try {
            Uri uri = FileProvider.getUriForFile(pantalla,
                    pantalla.getPackageName() + ".actualizaciones", apk);
            Intent instalacion = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pantalla.startActivity(instalacion);
        } catch (Exception e) {
            Toast.makeText(pantalla, R.string.update_fallo, Toast.LENGTH_LONG).show();
        }
    }
}
