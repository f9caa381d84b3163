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
import java.security.Permission;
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

    /** Shared storage, as a phone has, with the app's media folder where its downloads land. */
    public static File mediaDir() {
        File external = ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(external, Environment.MEDIA_MOUNTED);
        return RuntimeEnvironment.getApplication().getExternalMediaDirs()[0];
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

    /**
     * The app answers on background threads and posts to the main thread: this runs the main
     * looper until the condition holds, or fails after ten seconds.
     */
    public static void until(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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
