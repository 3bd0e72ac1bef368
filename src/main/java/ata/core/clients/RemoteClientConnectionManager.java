/*
 * Pooled, thread-safe connection manager that differs from its base only in opening connections
 * through a RemoteClientConnectionOperator over the same scheme registry.
 */
package ata.core.clients;

import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * Connection manager that opens all its connections through a
 * RemoteClientConnectionOperator.
 */
public class RemoteClientConnectionManager extends ThreadSafeClientConnManager {

    public RemoteClientConnectionManager(HttpParams params, SchemeRegistry schreg) {
        super(params, schreg);

    }

    @Override
    protected ClientConnectionOperator createConnectionOperator(SchemeRegistry schreg) {
        // The base class uses this operator for every connection it opens.
        return new RemoteClientConnectionOperator(schreg);
    }

}
