/*
 * Sends push-notification registration, acknowledgement and settings requests to endpoints under a
 * base URL and discards each response. The URL and token are static, so all instances share them:
 * constructing another instance repoints every instance. updateSettings sends whichever token
 * register or unregister last stored, or an empty string before either runs.
 */
package ata.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;

public class PushNotificationManagerBase extends BaseRemoteManager
{
	private static String API_URL;

	private static String TOKEN = "";

	public PushNotificationManagerBase(final String api_url, Client client)
	{
		super(client);
		API_URL = api_url;
	}

	public void acknowledge(int batchId, int actionId)
	{
		Bundle data = new Bundle();
		data.putInt("batchId", batchId);
		data.putInt("actionId", actionId);
		// The path is the base URL plus the suffix; for example, a base of "push" gives
		// "push/acknowledge/".
		client.performRemoteCall(API_URL + "/acknowledge/", data, new VoidCallback(null));
	}

	public void register(String token, String fcmProject)
	{
		Bundle data = new Bundle();
		data.putString("token", token);
		data.putString("fcm_project", fcmProject);
		TOKEN = token;
		client.performRemoteCall(API_URL + "/register/", data, new VoidCallback(null));
	}

	public void register(String token)
	{
		// The fcm_project key is still sent, holding null.
		register(token, null);
	}

	public void unregister(String token)
	{
		Bundle data = new Bundle();
		data.putString("token", token);
		// Unregister also stores the token, so a later updateSettings still sends this token.
		TOKEN = token;
		client.performRemoteCall(API_URL + "/unregister/", data, new VoidCallback(null));
	}

	public void updateSettings(int preferences)
	{
		Bundle data = new Bundle();
		data.putString("token", TOKEN);
		data.putInt("settings", preferences);
		client.performRemoteCall(API_URL + "/update_settings/", data, new VoidCallback(null));
	}
}
