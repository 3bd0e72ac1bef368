package ata.core.media;

import android.content.Context;
import android.content.SharedPreferences;

import ata.core.ATAApplication;

/**
 * A helper class to manage the {@link SharedPreferences} used for the most recent asset invalidation id received from the server.
 */
public class AssetInvalidationSharedPreferences
{
	/** The {@link SharedPreferences} name where the last asset invalidation id is stored. */
	private static final String ASSET_INVALIDATION_PREF_KEY = "asset_invalidations";

	/** The key for the PREF_KEY {@link SharedPreferences} that stores last asset invalidation id received from the server. */
	private static final String LAST_INVALIDATION_ID_RECEIVED_KEY = "last_invalidation_id_received";

	/** The asset invalidation id default value for new clients. */
	public static final int NEW_CLIENT_ASSET_INVALIDATION_ID = -1;

	/**
	 * Hide the constructor since this is a static helper class.
	 */
	private AssetInvalidationSharedPreferences()
	{
	}

	/**
	 * Retrieves the last invalidation id received from the server, or {@link #NEW_CLIENT_ASSET_INVALIDATION_ID} when the key is missing.
	 *
	 * @return The last invalidation id received from the server
	 */
	public static int getLastInvalidationIdReceived()
	{
		// Uses a private preference file kept apart from other settings.
		SharedPreferences assetInvalidationPrefs = ATAApplication.sharedApplication.getSharedPreferences(ASSET_INVALIDATION_PREF_KEY, Context.MODE_PRIVATE);

		// A missing key gives -1, which marks a client that has never received an invalidation.
		return assetInvalidationPrefs.getInt(LAST_INVALIDATION_ID_RECEIVED_KEY, NEW_CLIENT_ASSET_INVALIDATION_ID);
	}

	/**
	 * Updates the last invalidation id received from the server.
	 *
	 * @param latestId The new asset invalidation id
	 */
	public static void updateLastInvalidationIdReceived(final int latestId)
	{
		SharedPreferences assetInvalidationPrefs = ATAApplication.sharedApplication.getSharedPreferences(ASSET_INVALIDATION_PREF_KEY, Context.MODE_PRIVATE);
		// apply() writes in the background, so a read straight after sees the new value but the
		// disk write may lag.
		assetInvalidationPrefs.edit().putInt(LAST_INVALIDATION_ID_RECEIVED_KEY, latestId).apply();
	}
}
