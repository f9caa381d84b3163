package androidx.components;

/**
 * The flag a licence answer sets. It stays false until an answer from the licence server says
 * otherwise, and NavigationHandler and WebMessageDelegate read it.
 */
public final class LicenseState {

    public static boolean resetRequired = false;

    private LicenseState() {
    }
}
