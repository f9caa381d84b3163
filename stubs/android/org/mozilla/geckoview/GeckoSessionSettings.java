// Stand-in for GeckoView (a native renderer that cannot run here): only the members the app calls.
package org.mozilla.geckoview;

public final class GeckoSessionSettings {

    public static final int USER_AGENT_MODE_MOBILE = 0;

    public static final int USER_AGENT_MODE_DESKTOP = 1;

    public boolean allowJavascript = true, useTrackingProtection, suspendMediaWhenInactive;

    public int userAgentMode = USER_AGENT_MODE_MOBILE;

    public static final class Builder {

        private final GeckoSessionSettings settings = new GeckoSessionSettings();

        public Builder allowJavascript(final boolean allow) {
            settings.allowJavascript = allow;
            return this;
        }

        public Builder useTrackingProtection(final boolean use) {
            settings.useTrackingProtection = use;
            return this;
        }

        public Builder suspendMediaWhenInactive(final boolean suspend) {
            settings.suspendMediaWhenInactive = suspend;
            return this;
        }

        public Builder userAgentMode(final int mode) {
            settings.userAgentMode = mode;
            return this;
        }

        public GeckoSessionSettings build() {
            // Returns the builder's own object, so later builder calls change settings already
            // built, unlike GeckoView, whose build() returns a copy.
            return settings;
        }
    }
}
