package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The device around the app in tests: its network, and a wait for the app's background work.
 */
public final class Device {

    private Device() {
    }

    /** A network with internet, as a connected phone has; Robolectric's own lacks the capability. */
    public static ConnectivityManager online() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        return connectivity;
    }

    /** Empty shared storage, as a phone has, with the app's media folder where its downloads land. */
    public static File mediaDir() {
        File external = ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(external, Environment.MEDIA_MOUNTED);
        File media = RuntimeEnvironment.getApplication().getExternalMediaDirs()[0];
        empty(media);
        return media;
    }

    /** MPEG audio frames (128 kbit/s, 44.1 kHz) with silent payloads: a song the player can read. */
    public static File audio(File file, int bytes) throws IOException {
        byte[] audio = new byte[bytes];
        for (int frame = 0; frame + 4 <= bytes; frame += 417) {
            audio[frame] = (byte) 0xFF;
            audio[frame + 1] = (byte) 0xFB;
            audio[frame + 2] = (byte) 0x90;
            audio[frame + 3] = (byte) 0x44;
        }
        Files.write(file.toPath(), audio);
        return file;
    }

    private static void empty(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                empty(file);
                file.delete();
            }
        }
    }

    /** Thrown in place of ending the process, once trapExit has run. */
    public static final class Exited extends SecurityException {
    }

    /** The app's System.exit throws Exited instead of ending the test JVM. */
    public static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Only the app's own exits are trapped; the test JVM still ends as usual.
                for (StackTraceElement frame : new Throwable().getStackTrace()) {
                    if (frame.getClassName().startsWith("androidx.components.")) {
                        throw new Exited();
                    }
                }
            }
        });
    }

    /** Whether a shown view below root has this text, as a snackbar or a dialog shows it. */
    public static boolean shows(View root, CharSequence text) {
        if (root instanceof TextView && root.isShown() && text.toString().equals(String.valueOf(((TextView) root).getText()))) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The first view of this type below root, as a dialog holds a list or a text field. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The app answers on background threads and posts to the main thread: this runs the main
     * looper until the condition holds, or fails after ten seconds.
     */
    public static void until(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // The clock moves on while waiting, as it would on a device, so timed work comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
