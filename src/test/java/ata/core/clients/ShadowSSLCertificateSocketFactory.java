/*
 * Robolectric shadow that replaces socket creation in SSLCertificateSocketFactory. Each overload
 * passes its arguments unchanged to the JVM's default SSLSocketFactory. jvm fetches that default
 * on every call, so any change to it takes effect on the next socket.
 */
package ata.core.clients;

import android.net.SSLCertificateSocketFactory;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric lacks the platform sockets that SSLCertificateSocketFactory casts to: hand on to the JVM's TLS, which trusts the server stand-in through the trust store setting. */
@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {
    private static javax.net.ssl.SSLSocketFactory jvm() {
        return (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();
    }

    @Implementation
    protected Socket createSocket() throws IOException {
        return jvm().createSocket();
    }

    @Implementation
    protected Socket createSocket(Socket k, String host, int port, boolean close) throws IOException {
        // This overload layers TLS over the already open socket k, and close says whether closing
        // the TLS socket also closes k.
        return jvm().createSocket(k, host, port, close);
    }

    @Implementation
    protected Socket createSocket(String host, int port) throws IOException {
        return jvm().createSocket(host, port);
    }

    @Implementation
    protected Socket createSocket(InetAddress addr, int port) throws IOException {
        return jvm().createSocket(addr, port);
    }
}
