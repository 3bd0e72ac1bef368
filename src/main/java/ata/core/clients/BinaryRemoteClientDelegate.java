/*
 * Turns an HTTP response into a result for binary downloads: a 200 response yields the entity's
 * content stream, first offered to a processing callback if one was given, and any other status
 * yields a server failure carrying the body text and the status code.
 */
package ata.core.clients;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

class BinaryRemoteClientDelegate extends RemoteClientDelegate<InputStream> {
  public BinaryRemoteClientDelegate(final Context context,
      final RemoteClient.Callback<InputStream> callback, final RemoteClient client) {
    super(context, callback, client);

  }

  @Override
  protected Result processResponse(final HttpResponse response) throws IOException {
    switch (response.getStatusLine().getStatusCode()) {
      case 200:
        final InputStream inputStream = response.getEntity().getContent();
        final long contentLength = response.getEntity().getContentLength();
        if (callback instanceof RemoteClient.ProcessingCallback) {
          ((RemoteClient.ProcessingCallback<InputStream>) callback).process(new BufferedInputStream(inputStream) {
            // available() always reports the entity's declared length, however much has already
            // been read; HttpEntity returns a negative length when it is unknown.
            @Override public synchronized int available() throws IOException {
              return (int) contentLength;
            }
          });
        }

        // The success result wraps the raw entity stream, not the buffered wrapper the processing
        // callback received.
        return new SuccessResult(inputStream);
      default:
        return new FailureResult(new RemoteClient.ServerFailure(
            EntityUtils.toString(response.getEntity()), null, response.getStatusLine()
            .getStatusCode()));
    }
  }

}
