/*
 * Pairs a remote-call task with the binary delegate, so results reach the callback as the
 * response's InputStream.
 */
package ata.core.clients;

import android.content.Context;

import java.io.InputStream;

class BinaryRemoteClientTask extends RemoteClientTask<InputStream> {
  public BinaryRemoteClientTask(final Context context,
      final RemoteClient.Callback<InputStream> callback, final RemoteClient client) {
    super(new BinaryRemoteClientDelegate(context, callback, client));
  }
}
