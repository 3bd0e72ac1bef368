/*
 * Binds the shared push notification calls to the game/push_notification API path.
 */
package ata.core.managers;

import ata.core.clients.Client;

/**
 * The push notification calls of the game's API.
 */
public class PushNotificationManager extends PushNotificationManagerBase
{
	public PushNotificationManager(Client client)
	{
		super("game/push_notification", client);
	}
}
