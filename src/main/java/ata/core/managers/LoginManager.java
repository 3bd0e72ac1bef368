/*
 * Builds the request bundles for login-related server calls and forwards each response to the
 * caller's callback. login runs on its own thread and times the OAuth request with a Firebase
 * Performance trace. When the response is non-empty, it feeds the response into the tech tree held
 * by the future before reporting success. The constructor's client serves the login, login-method
 * and install calls. The session clients come from setSessionClients: logout skips its call and
 * resumeConnection fails while sessionClient is null, and resetAccount and updateMarketingConsent
 * use them without a check, so callers set them first.
 */
package ata.core.managers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.media.AssetInvalidationSharedPreferences;
import ata.core.util.AbstractTechTree;
import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;
import ata.core.util.Utility;

import com.google.common.collect.Lists;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager extends BaseRemoteManager
{
	private static final String TAG = LoginManager.class.getName();

	/**
	 * Tech tree loaded elsewhere; a non-empty login packet is applied to it before the caller
	 * hears of success.
	 */
	private final Future<AbstractTechTree> techTree;

	private Client sessionClient;
	private Client secureSessionClient;

	/**
	 * Holds the thread started by the most recent login call; logout only clears the reference.
	 */
	private Thread loginThread;

	/**
	 * Started just before the OAuth request and stopped in either callback, so it measures the
	 * request's round trip.
	 */
	private Trace retrieveLoginPacketTrace;

	public LoginManager(Client client, Future<AbstractTechTree> techTree)
	{
		super(client);
		this.techTree = techTree;
	}

	/**
	 * Remote call to check which login methods are available for an account.
	 */
	public void getAtaIdLoginMethods(String username, final RemoteClient.Callback<JSONObject> callback)
	{
		// Only the username is sent, and the server's result or failure is passed through
		// unchanged.
		Bundle data = new Bundle();
		data.putString("username", username);

		client.performRemoteCall("game/login/get_ataid_login_methods", data, new RemoteClient.Callback<JSONObject>()
		{
			@Override
			public void onFailure(RemoteClient.Failure e)
			{
				callback.onFailure(e);
			}

			@Override
			public void onSuccess(final JSONObject result) throws RemoteClient.FriendlyException
			{
				callback.onSuccess(result);
			}
		});
	}

	public void login(final String grantType, final Bundle grantTypeBundle, final String version, final RemoteClient.Callback<JSONObject> callback)
	{
		// The bundle is assembled off the calling thread because it reads client information, the
		// app version and shared preferences.
		loginThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Bundle data = new Bundle();
				data.putString("client_information", Utility.getClientInformationMap());
				// Same channel id value that reportInstall and resetAccount send.
				data.putInt("channel_id", 16);
				data.putString("client_version", Utility.getAppVersion());
				data.putString("version", version);
				// The scope is sent as JSON array text, here ["all"].
				data.putString("scope", new JSONArray(Lists.newArrayList("all")).toString());
				data.putString("client_id", ATAApplication.sharedApplication.getPackageName());
				data.putString("client_secret", "YOUR_CLIENT_SECRET");
				data.putString("grant_type", grantType);
				// Copied after the fixed keys, so a grant-type entry with the same key replaces
				// them; for example, a "version" entry in grantTypeBundle overrides the version
				// argument.
				data.putAll(grantTypeBundle);
				// A client with nothing stored sends NEW_CLIENT_ASSET_INVALIDATION_ID, which is
				// -1.
				data.putInt("last_asset_invalidation_id_received", AssetInvalidationSharedPreferences.getLastInvalidationIdReceived());

				retrieveLoginPacketTrace = FirebasePerformance.getInstance().newTrace("Retrieve login packet");
				retrieveLoginPacketTrace.start();
				client.performRemoteCall("game/login/oauth/", data, new RemoteClient.Callback<JSONObject>()
				{
					@Override
					public void onFailure(RemoteClient.Failure e)
					{
						retrieveLoginPacketTrace.stop();
						callback.onFailure(e);
					}

					@Override
					public void onSuccess(final JSONObject result) throws RemoteClient.FriendlyException
					{
						retrieveLoginPacketTrace.stop();
						// An empty object skips the tech tree entirely and goes straight to the
						// caller's success.
						if(result.length() > 0)
						{
							try
							{
								// isDone is checked first so that get() never blocks the thread
								// delivering this callback.
								if(techTree.isDone())
								{
									techTree.get().update(result);
								}
								else
								{
									// If the future tech tree isn't complete, wait 100ms and then try again.
									new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
									{
										@Override
										public void run()
										{
											try
											{
												// Re-enters this same onSuccess with the same
												// result, so the 100 ms wait repeats on the main
												// thread until the future completes; a
												// FriendlyException from that pass has no caller to
												// catch it, so it is turned into an onFailure.
												onSuccess(result);
											}
											catch (RemoteClient.FriendlyException e)
											{
												onFailure(e.makeFailure());
											}
										}
									}, 100);

									// Returning here keeps callback.onSuccess from running now;
									// the delayed pass delivers it once the tree is updated.
									return;
								}
							}
							catch(JSONException e)
							{
								throw new RemoteClient.FriendlyException(ErrorMessage.TECH_TREE_LOAD.getMessage(), e);
							}
							catch(InterruptedException e)
							{
								DebugLog.e(ErrorMessage.TECH_TREE_LOAD.getMessage().toString(), e);
								throw new RemoteClient.FriendlyException(ErrorMessage.TECH_TREE_LOAD.getMessage(), e);
							}
							catch(ExecutionException e)
							{
								Throwable cause = e.getCause();
								DebugLog.e(ErrorMessage.TECH_TREE_LOAD.getMessage().toString(), e);
								// A FriendlyException raised by the tech tree task is rethrown as
								// is, so its own message reaches the user; any other cause becomes
								// the generic TECH_TREE_LOAD error.
								if(cause != null && cause instanceof RemoteClient.FriendlyException)
								{
									throw (RemoteClient.FriendlyException)cause;
								}

								throw new RemoteClient.FriendlyException(ErrorMessage.TECH_TREE_LOAD.getMessage(), e);
							}
						}

						// Reached for an empty result or after the tech tree has taken the update.
						callback.onSuccess(result);
					}
				});
			}
		});
		// Returns at once; the callbacks arrive later, on whatever thread the client uses.
		loginThread.start();
	}

	public void logout()
	{
		loginThread = null;
		if(sessionClient != null)
		{
			// Fire-and-forget: the response is ignored, and nothing is sent when no session client
			// is set.
			sessionClient.performRemoteCall("game/logout/", new VoidCallback(null));
		}
	}

	public void reportInstall()
	{
		// A zero delay runs the report as soon as a worker is free; the outcome is only logged,
		// never surfaced.
		ATAApplication.WORKERS.schedule(new Runnable()
		{
			@Override
			public void run()
			{
				Bundle data = new Bundle();
				data.putString("client_information", Utility.getClientInformationMap());
				data.putInt("channel_id", 16);
				data.putString("client_id", ATAApplication.sharedApplication.getPackageName());
				client.performRemoteCall("game/login/report_install", data, new RemoteClient.Callback<JSONObject>()
				{
					@Override
					public void onFailure(RemoteClient.Failure e)
					{
						DebugLog.w(e.makeException());
					}

					@Override
					public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException
					{
						DebugLog.d(result.toString());
					}
				});
			}
		}, 0, TimeUnit.SECONDS);
	}

	public void resetAccount(final RemoteClient.Callback<Void> callback)
	{
		resetAccount(null, callback);
	}

	public void resetAccount(String password, final RemoteClient.Callback<Void> callback)
	{
		Bundle data = new Bundle();
		// A null password leaves the key out of the request instead of sending an empty value.
		if(password != null)
		{
			data.putString("password", password);
		}
		data.putInt("channel_id", 16);
		secureSessionClient.performRemoteCall("game/registration/oauth/delete_game_user/", data, new RemoteClient.Callback<JSONObject>()
		{
			@Override
			public void onFailure(RemoteClient.Failure e)
			{
				callback.onFailure(e);
			}

			@Override
			public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException
			{
				// The server's body is ignored; the caller only learns that the reset succeeded.
				callback.onSuccess(null);
			}
		});
	}

	public void resumeConnection(String techTreeVersion, final RemoteClient.Callback<Void> callback)
	{
		Bundle data = new Bundle();
		data.putString("version", techTreeVersion);
		data.putString("client_version", Utility.getAppVersion());

		// Fails straight away with ABORT_RETRY rather than sending a request without a session.
		if(sessionClient == null)
		{
			callback.onFailure(new RemoteClient.Failure(ErrorMessage.ABORT_RETRY.getMessage()));
			return;
		}

		sessionClient.performRemoteCall("game/login/android/resume_connection/", data, new RemoteClient.Callback<JSONObject>()
		{
			@Override
			public void onFailure(RemoteClient.Failure e)
			{
				callback.onFailure(e);
			}

			@Override
			public void onSuccess(final JSONObject result) throws RemoteClient.FriendlyException
			{
				callback.onSuccess(null);
			}
		});
	}

	/**
	 * Replaces both clients together; passing nulls makes logout skip its call and
	 * resumeConnection fail.
	 */
	public void setSessionClients(Client sessionClient, Client secureSessionClient)
	{
		this.sessionClient = sessionClient;
		this.secureSessionClient = secureSessionClient;
	}

	public void updateMarketingConsent(String email, boolean consented, RemoteClient.Callback<Void> callback)
	{
		Bundle data = new Bundle();
		data.putString("email", email);
		data.putBoolean("consented", consented);
		// This final copy lets the anonymous callback capture the parameter, which is not itself
		// declared final.
		final RemoteClient.Callback<Void> resultCallback = callback;
		sessionClient.performRemoteCall("game/login/update_marketing_consent", data, new RemoteClient.Callback<JSONObject>()
		{
			@Override
			public void onFailure(RemoteClient.Failure e)
			{
				resultCallback.onFailure(e);
			}

			@Override
			public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException
			{
				resultCallback.onSuccess(null);
			}
		});
	}
}
