/*
 * Sends usage metrics to the server through the inherited client, and none of the calls report a
 * result back to the caller. Event keys such as the login, push and invite constants go out
 * through pingEvent. pingEventOnce checks a private preferences file and records there each key it
 * sends, so a key goes out once until that file is cleared. pingTutorial posts a tutorial key
 * together with app credentials and a client-information string; that string is computed on a
 * background thread on first use and then kept in a field.
 */
package ata.squid.core.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.managers.BaseRemoteManager;
import ata.core.util.Utility;
import ata.squid.core.application.SquidApplication;

public class MetricsManager extends BaseRemoteManager{
	// ping event constants for Login Metrics
	public static final String VIEW_LOGIN = "login-oauth_view";
	public static final String VIEW_LOGIN_FIRST = "login-oauth_first_view";
	public static final String CHOOSE_ATA = "login-oauth_ATA";
	public static final String CHOOSE_FB = "login-oauth_FB";
	public static final String CHOOSE_GUEST = "login-oauth_Guest";
	public static final String LOGIN_ATA = "login-oauth_Login_ATA";
	public static final String LOGIN_FB = "login-oauth_Login_FB";
	public static final String LOGIN_GUEST = "login-oauth_Login_Guest";
	
	public static final String RECEIVE_C2DM = "c2dm_receive";
	public static final String RECEIVE_ADM = "adm_receive";
	public static final String OPEN_C2DM = "c2dm_open"; // Push notification opened
	
	public static final String SEND_INVITE = "send_invite-v1";
	
	/**
	 * Records the keys already sent by pingEventOnce, and also serves as that method's lock.
	 */
	private final SharedPreferences prefs;
	/**
	 * Null until the first pingTutorial's worker thread fills it; later calls reuse the cached
	 * value instead of computing it again.
	 */
	private String clientInformation;
	private Thread pingTutorialThread;
	
	public MetricsManager(Client client){
		super(client);
		prefs = SquidApplication.sharedApplication.getSharedPreferences("MetricsManager", Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads clientInformation, so it runs only after that field is set: on the worker thread for
	 * the first call and on the caller's thread afterwards.
	 */
	private void pingTutorialHelper(String representation){
		Bundle b = new Bundle();
        b.putInt("channel_id", 16);
        b.putString("client_id", SquidApplication.sharedApplication.getPackageName());
        b.putString("client_secret", "CLIENT_SECRET_PLACEHOLDER");
        b.putString("grant_type", "refresh_token");
        b.putString("refresh_token", SquidApplication.sharedApplication.getRefreshToken());
        b.putString("client_information", clientInformation);
        b.putString("key", representation);
        client.performRemoteCall("game/metrics/tutorial/track_tutorial/", b, null);
	}
	
	/**
	 * send a generic metric, from client, with passed in key
	 */
	public void pingEvent(String key){
		Bundle bundle = new Bundle();
		bundle.putString("key", key);
		// With a null callback, neither the response nor a failure reaches the caller.
		client.performRemoteCall("game/metrics/android/event/", bundle, null);
	}
	/**
	 * ping event only once
	 */
	public void pingEventOnce(String key){
		// Locking prefs makes the check and the mark one step, so two threads calling with the
		// same key send it once.
		synchronized(prefs){
			String val = prefs.getString(key, null);
			if (val == null){
				pingEvent(key);
				// The stored value is just the key, since only its presence matters; the mark is
				// written without waiting for the outcome of the remote call.
				prefs.edit().putString(key, key).commit();
			}
		}
	}
	
	/**
	 * Sends tutorial results to be tracked; client information is gathered once on a background thread
	 */
	public void pingTutorial(final String representation){
		if(clientInformation == null) {
			pingTutorialThread = new Thread(new Runnable() {
				@Override
				public void run() {
					clientInformation = Utility.getClientInformationMap();
					pingTutorialHelper(representation);
				}
			});
            pingTutorialThread.start();
        } else {
        	pingTutorialHelper(representation);
        }
	}
}
