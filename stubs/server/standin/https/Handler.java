// Stand-in routing, not the app's code: the test JVM names this package in java.protocol.handler.pkgs,
// so every https address the app opens reaches StandInServer on this machine while it is up.
package standin.https;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        String port = System.getProperty("standin.port");
        if (port == null) {
            throw new ConnectException("no server for " + url.getHost());
        }
        return new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile()).openConnection();
    }
}
