/*
 * Replaces the connection operator's host name lookup with HttpHostProvider's, so every connection
 * this operator opens uses the address list that the provider settles on for the host.
 */
package ata.core.clients;

import com.google.common.collect.Iterables;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;

import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.conn.scheme.SchemeRegistry;

/**
 * Opens connections to the addresses that {@link HttpHostProvider} finds for a host (DNS, else the
 * cached or bundled addresses), trying each in turn.
 */
class RemoteClientConnectionOperator extends DefaultClientConnectionOperator {
    public RemoteClientConnectionOperator(SchemeRegistry schemes) {
        super(schemes);
    }

    @Override
    protected InetAddress[] resolveHostname(final String host) throws UnknownHostException {
        try {
            // getResult can throw a future's waiting exceptions, so the lookup may block the
            // connecting thread; the resulting addresses become the array the base class tries.
            return Iterables.toArray(HttpHostProvider.getInstance(host).getResult().mHosts, InetAddress.class);
        } catch (ExecutionException | InterruptedException e) {
            // The override may only throw UnknownHostException, so lookup failures are rewrapped
            // with the original exception kept as the cause.
            throw (UnknownHostException) new UnknownHostException(host).initCause(e);
        }
    }
}
