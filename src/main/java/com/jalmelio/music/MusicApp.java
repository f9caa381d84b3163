package com.jalmelio.music;

import android.app.Application;

/**
 * Clase propia de la aplicación: su único oficio es activar el puente de
 * los botones antes de que se cree cualquier pantalla.
 */
public class MusicApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before any activity is created. install returns early in any process other
        // than the main one.
        WebPlayerButtons.install(this);
    }
}
