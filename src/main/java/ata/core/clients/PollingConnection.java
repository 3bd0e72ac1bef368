/*
 * Polls a remote path through a Client, with one call in flight or queued at a time, all delays
 * being in seconds. On success the callback hands the result to the subclass, lets it derive the
 * next parameters, resets the back-off delay and schedules the next call after getNextPollingTime.
 * Server failures double the delay up to a cap, and other failures retry at the initial delay.
 * Nothing polls until resume or restart is called, and pause stops the chain at its next
 * scheduling point. The mutable state is guarded by the instance lock.
 */
package ata.core.clients;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PollingConnection {

	private final static String TAG = PollingConnection.class.getName();
	
	private final Client client;

	/**
	 * Back-off delay in seconds, reset to the initial delay after each successful poll.
	 */
	private int currentDelay;
	protected Bundle currentParams;
	private final Bundle initialParams;

	protected boolean paused;
	/**
	 * True while a call or a scheduled call is pending, and cleared when the chain stops on pause
	 * or shutdown so that resume knows to start a new call.
	 */
	protected boolean running;
	private ScheduledExecutorService executorService;
	
	/**
	 * One callback instance is shared by every call, so each result or failure feeds the next
	 * scheduling step.
	 */
	protected final RemoteClient.Callback<JSONObject> callback;

	protected abstract long getNextPollingTime(final JSONObject response)
			throws JSONException;

	protected abstract String getRemotePath();

	protected abstract Bundle updateParameters(final Bundle previous,
			final JSONObject newState) throws JSONException;

	protected abstract void onPollResult(final JSONObject result)
			throws RemoteClient.FriendlyException, JSONException;

	protected void onPollFailure(final RemoteClient.Failure failure) {
	}

	public PollingConnection(final Client client, final Bundle initParams, final int initialDelay,
	    final int maxBackoffDelay) {
		this(client, initParams, initialDelay, maxBackoffDelay, ATAApplication.WORKERS);
	}
	
	public PollingConnection(final Client client, final Bundle initParams, final int initialDelay,
	    final int maxBackoffDelay, final ScheduledExecutorService executorService) {
		this.client = client;
		currentDelay = initialDelay;
		currentParams = initParams;
		initialParams = initParams;
		this.executorService = executorService;
		callback = new RemoteClient.Callback<JSONObject>() {

      @Override
			public void onSuccess(final JSONObject result) throws RemoteClient.FriendlyException {
				try {
					// If this or updateParameters throws JSONException, the parameters and delay
					// stay unchanged and no next poll is scheduled here.
					onPollResult(result);

					synchronized (PollingConnection.this) {
						currentParams = updateParameters(currentParams, result);
						currentDelay = initialDelay;
					}
				} catch (final JSONException e) {
					throw new RemoteClient.FriendlyException(ErrorMessage.COULDNT_UPDATE.getMessage(),
							e);
				}
				reschedule(result);
			}

      @Override
			public void onFailure(final RemoteClient.Failure failure) {
				onPollFailure(failure);
				if (failure instanceof RemoteClient.ServerFailure) {
					synchronized (PollingConnection.this) {
						// With an initial delay of 10 and a cap of 180, successive server failures
						// wait 20, 40, 80, 160, then 180.
						currentDelay = Math.min(maxBackoffDelay, currentDelay * 2);
						reschedule(currentDelay);
					}
				} else {
					// Non-server failures neither grow nor reset currentDelay.
					reschedule(initialDelay);
				}
			}
		};
	}
	
	protected void reschedule(final JSONObject response) throws RemoteClient.FriendlyException {
		try {
			reschedule(getNextPollingTime(response));
		} catch (final JSONException e) {
			throw new RemoteClient.FriendlyException(ErrorMessage.COULDNT_UPDATE.getMessage(), e);
		}
	}

	public synchronized void pause() {
		paused = true;
	}

	protected synchronized void reschedule(final long delay) {
		// Stopping here marks the chain as not running, which lets resume start it again.
		if (executorService.isShutdown() || paused) {
			running = false;
			return;
		}
		try {
      executorService.schedule(new Runnable() {
        public void run() {
          // Checked again when the task fires, so a pause made after scheduling drops the queued
          // call.
          if (paused) {
            running = false;
            return;
          }
          synchronized (PollingConnection.this) {
            try {
              // The flag is added to every request, and a null parameter bundle is replaced with a
              // new one first.
              currentParams.putBoolean("receive_group_announcement_enabled", true);
            } catch (final NullPointerException npe) {
              currentParams = new Bundle();
              currentParams.putBoolean("receive_group_announcement_enabled", true);
            }

            client.performRemoteCall(getRemotePath(), currentParams, callback);
          }
        }
      }, delay, TimeUnit.SECONDS);
			running = true;
		} catch (RejectedExecutionException e) {
			DebugLog.wtf(TAG, e.getLocalizedMessage());
		}
	}

	/** Allows you to restart the polling connection with a new executor service **/
	public synchronized void restart(ScheduledExecutorService executorService) {
		this.executorService = executorService;
		// The initial bundle is the same object that earlier calls may have added the flag to.
		this.currentParams = initialParams;
		this.resume();
	}
	
	public synchronized void resume() {
		if (executorService.isShutdown())
			throw new ShutdownException();
		paused = false;

		// Starts with an immediate call, and its callback schedules every later one.
		if (!running) {
			running = true;
			
      try {
        currentParams.putBoolean("receive_group_announcement_enabled", true);
      } catch (final NullPointerException npe) {
        currentParams = new Bundle();
        currentParams.putBoolean("receive_group_announcement_enabled", true);
      }

      client.performRemoteCall(getRemotePath(), currentParams, callback);
		}
	}
	
	protected synchronized void updateParameters(Bundle params) {
		currentParams = params;
	}
	
	public class ShutdownException extends RuntimeException {
		private static final long serialVersionUID = 1L;

	}
}
