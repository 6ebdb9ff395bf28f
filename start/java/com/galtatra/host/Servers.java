// The host's part for the backends: starts their stand-in (stubs/server/BackendServer.java) when no
// stand-in this JVM trusts answers on 127.0.0.1:443, waits until it does, and stops it when the JVM exits.
// It serves with the keystore this JVM trusts (javax.net.ssl.trustStore, made by the build); its log goes
// beside it. One started by another build (with its own certificate) is waited out.
package com.galtatra.host;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Servers {

    private static final String KEYSTORE = System.getProperty("javax.net.ssl.trustStore");
    public static final File LOG = new File(new File(KEYSTORE).getAbsoluteFile().getParentFile(), "backend-server.log");

    private static Process server;

    public static synchronized void ensureRunning() {
        try {
            for (int i = 0; !answers(); i++) {
                if (i > 9000) {
                    throw new IllegalStateException("No backends' stand-in on 127.0.0.1:443, see " + LOG);
                }
                if ((server == null || !server.isAlive()) && !listening()) {
                    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/BackendServer.java",
                            KEYSTORE, System.getProperty("javax.net.ssl.trustStorePassword"))
                            .redirectErrorStream(true).redirectOutput(LOG).start();
                    Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
                }
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Could not start the backends' stand-in", e);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Whether a server with a certificate this JVM trusts answers. */
    private static boolean answers() {
        try (SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            socket.startHandshake();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
