package com.jalmelio.music;

import android.util.Log;

import androidx.components.MediaPlaybackController;

import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.MediaSession;

/**
 * Se mete entre lo que informa el reproductor de la pagina y el delegado original
 * del navegador: copia la cancion, el album, la duracion y la portada a la sesion
 * multimedia de Android y despues lo pasa todo tal cual al delegado original.
 */
final class WebPlayerSpy implements MediaSession.Delegate {
  /**
   * These fields are static, so every wrapped session shares one current song, and the last event
   * from any of them wins.
   */
  private static final String TAG = "BOTONES";

  private static final boolean TENIR_BARRA_WEB = true;

  private final MediaSession.Delegate original;

  private static String titulo;
  private static String artista;

  private static String disco;
  /** Imagen enviada a la pantalla de bloqueo. */
  private static android.graphics.Bitmap caratula;

  /** Lo que la pagina informo de la duracion, en milisegundos. */
  private static long duracionMs;

  /**
   * Scales the cover to 1x1 with filtering to get one average colour, then darkens it to 55%: a
   * red of 200 gives 110 (0x6e). Returns null if anything fails.
   */
  private static String colorDe(android.graphics.Bitmap b) {
    try {
      android.graphics.Bitmap uno = android.graphics.Bitmap.createScaledBitmap(b, 1, 1, true);
      int color = uno.getPixel(0, 0);
      uno.recycle();
      float f = 0.55f;
      return String.format("#%02x%02x%02x",
          (int) (android.graphics.Color.red(color) * f),
          (int) (android.graphics.Color.green(color) * f),
          (int) (android.graphics.Color.blue(color) * f));
    } catch (Exception e) {
      return null;
    }
  }

  private WebPlayerSpy(MediaSession.Delegate original) {
    this.original = original;
  }

  /**
   * Envuelve el delegado actual de la sesion, si lo hay y no esta ya envuelto.
   */
  static void wrap(GeckoSession session) {
    MediaSession.Delegate actual = session.getMediaSessionDelegate();
    // With no delegate there is nothing to forward to. An existing wrapper is left as it is, so
    // events are not forwarded and published twice.
    if (actual == null || actual instanceof WebPlayerSpy) return;
    session.setMediaSessionDelegate(new WebPlayerSpy(actual));
    Log.i(TAG, "escuchando lo que el navegador informa de la pagina");
  }

  /**
   * Sube la cancion, el album, la duracion y la portada a la sesion multimedia
   * de Android, si la hay y ya se conoce el titulo.
   */
  private static void publicar() {
    android.support.v4.media.session.MediaSessionCompat sesion = MediaPlaybackController.mediaSession;
    // Nothing is sent until a title is known, nor while the media session is null.
    if (sesion == null || titulo == null) return;

    android.support.v4.media.MediaMetadataCompat.Builder md =
        new android.support.v4.media.MediaMetadataCompat.Builder()
            .putString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE, titulo)
            .putString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST, artista)
            .putString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM, disco);

    // A zero duration is left out, so the key is absent rather than 0.
    if (duracionMs > 0) {
      md.putLong(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DURATION, duracionMs);
    }
    if (caratula != null) {
      md.putBitmap(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ART, caratula);
    }
    sesion.setMetadata(md.build());
  }

  @Override
  public void onMetadata(GeckoSession session, MediaSession ms,
                         MediaSession.Metadata meta) {
    // Cancion nueva: se olvidan la portada y la duracion de la anterior.
    if (titulo == null || !titulo.equals(meta.title)) {
      Log.i(TAG, "cancion: " + meta.title + " / " + meta.artist);
      caratula = null;
      duracionMs = 0;
    }
    // The reset above compares against the previous title, so it has to run before these
    // assignments.
    titulo = meta.title;
    artista = meta.artist;
    disco = meta.album;
    original.onMetadata(session, ms, meta);
    publicar();

    if (meta.artwork != null) {
      final String tituloPedido = meta.title;
      // The title is captured now because the image arrives later. Errors from the request are
      // dropped.
      meta.artwork.getBitmap(512).accept(img -> {
        // Solo se usa si sigue sonando la misma cancion.
        if (img != null && tituloPedido != null && tituloPedido.equals(titulo)) {
          // The colour is sent only for an accepted image. A null from colorDe is passed on
          // unchanged.
          caratula = img;
          publicar();
          MediaKeysBridge.enviarColor(colorDe(img));
        }
      }, ex -> {});
    }
  }

  @Override
  public void onFeatures(GeckoSession session, MediaSession ms,
                         long features) {
    original.onFeatures(session, ms, features);
    publicar();
  }

  @Override
  public void onPositionState(GeckoSession session, MediaSession ms,
                              MediaSession.PositionState state) {
    original.onPositionState(session, ms, state);
    // The duration arrives in seconds: 215.5 becomes 215500 ms. Zero or negative values keep the
    // previous duration.
    if (state.duration > 0) duracionMs = (long) (state.duration * 1000L);
    publicar();
  }

  // Todo lo demas se pasa tal cual al delegado original.

  @Override public void onActivated(GeckoSession session, MediaSession ms) {
    original.onActivated(session, ms);
  }

  @Override public void onDeactivated(GeckoSession session, MediaSession ms) {
    original.onDeactivated(session, ms);
  }

  @Override public void onPlay(GeckoSession session, MediaSession ms) {
    original.onPlay(session, ms);
  }

  @Override public void onPause(GeckoSession session, MediaSession ms) {
    original.onPause(session, ms);
  }

  @Override public void onStop(GeckoSession session, MediaSession ms) {
    original.onStop(session, ms);
  }

  @Override
  public void onFullscreen(GeckoSession session, MediaSession ms,
                           boolean enabled, MediaSession.ElementMetadata meta) {
    original.onFullscreen(session, ms, enabled, meta);
  }

}
