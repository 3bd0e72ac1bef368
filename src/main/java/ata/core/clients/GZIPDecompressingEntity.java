/*
 * Wraps an HTTP response entity so that reading its content inflates the GZIP-encoded body; all
 * behaviour comes from the library class it extends.
 */
package ata.core.clients;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.GzipDecompressingEntity;

/**
 * A response entity whose content is read through a GZIP decoder.
 */
class GZIPDecompressingEntity extends GzipDecompressingEntity {
    GZIPDecompressingEntity(final HttpEntity entity) {
        super(entity);
    }
}
