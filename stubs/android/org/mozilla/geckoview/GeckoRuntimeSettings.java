// Stand-in for GeckoView (a native renderer that cannot run here): only the members the app calls.
package org.mozilla.geckoview;

/**
 * Kept as given: there is no engine here for the settings to configure.
 */
public final class GeckoRuntimeSettings {

    public String configFilePath;

    public static final class Builder {

        private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();

        public Builder debugLogging(final boolean enabled) {
            return this;
        }

        public Builder configFilePath(final String path) {
            settings.configFilePath = path;
            return this;
        }

        public Builder isolatedProcessEnabled(final boolean enabled) {
            return this;
        }

        public Builder doubleTapZoomingEnabled(final boolean enabled) {
            return this;
        }

        public GeckoRuntimeSettings build() {
            return settings;
        }
    }
}
