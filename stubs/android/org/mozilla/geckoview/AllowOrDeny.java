// Stand-in for GeckoView (a native renderer that cannot run here): only the members the app calls.
package org.mozilla.geckoview;

public enum AllowOrDeny {
    ALLOW, DENY
}
