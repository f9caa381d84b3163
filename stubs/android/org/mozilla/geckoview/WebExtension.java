// Stand-in for GeckoView (a native renderer that cannot run here): only the members the app calls.
package org.mozilla.geckoview;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebExtension {

    public final String location;

    public final String id;

    public WebExtension(final String location, final String id) {
        this.location = location;
        this.id = id;
    }

    public interface MessageDelegate {

        default GeckoResult<Object> onMessage(final String nativeApp, final Object message, final MessageSender sender) {
            return null;
        }

        default void onConnect(final Port port) {
        }
    }

    public interface PortDelegate {

        default void onPortMessage(final Object message, final Port port) {
        }

        default void onDisconnect(final Port port) {
        }
    }

    public static class MessageSender {
    }

    /**
     * The app's end of a connection from a page script. The page's end is whoever opened it.
     */
    public static class Port {

        public PortDelegate delegate;

        public void postMessage(final JSONObject message) {
        }

        public void setDelegate(final PortDelegate delegate) {
            this.delegate = delegate;
        }
    }

    /**
     * Keeps the message delegates set on one session, by extension and native app name.
     */
    public static final class SessionController {

        private final Map<String, MessageDelegate> delegates = new HashMap<>();

        public void setMessageDelegate(final WebExtension extension, final MessageDelegate delegate, final String nativeApp) {
            delegates.put(extension.id + "/" + nativeApp, delegate);
        }

        public MessageDelegate getMessageDelegate(final WebExtension extension, final String nativeApp) {
            return delegates.get(extension.id + "/" + nativeApp);
        }
    }
}
