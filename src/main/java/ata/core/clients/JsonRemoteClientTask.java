/*
 * Pairs a remote-call task with the JSON delegate, so results reach the callback as a JSONObject.
 */
package ata.core.clients;

import android.content.Context;

import org.json.JSONObject;

class JsonRemoteClientTask extends RemoteClientTask<JSONObject> {

  public JsonRemoteClientTask(final Context context,
      final RemoteClient.Callback<JSONObject> callback, final RemoteClient client) {
    super(new JsonRemoteClientDelegate(context, callback, client));
  }

}
