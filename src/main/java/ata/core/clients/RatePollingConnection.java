/*
 * Polls at a fixed rate: after each success the next call waits pingInterval seconds whatever the
 * response holds. Server failures still back off, up to MAX_DELAY or the cap the caller gives.
 */
package ata.core.clients;

import android.os.Bundle;

import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RatePollingConnection extends PollingConnection {

	private int pingInterval;

	/**
	 * Default back-off cap in seconds.
	 */
	private static final int MAX_DELAY = 180;

	public RatePollingConnection(final Client client, final int pingInterval, final Bundle initParams) {
		super(client, initParams, pingInterval, MAX_DELAY);
		this.pingInterval = pingInterval;
	}
	
	public RatePollingConnection(final Client client, final int pingInterval, final Bundle initParams,
	    final ScheduledExecutorService executorService) {
		super(client, initParams, pingInterval, MAX_DELAY, executorService);
		this.pingInterval = pingInterval;
	}

	public RatePollingConnection(final Client client, int pingInterval, int maxBackoffDelay,
	    Bundle initParams, final ScheduledExecutorService executorService) {
		super(client, initParams, pingInterval, maxBackoffDelay, executorService);
		this.pingInterval = pingInterval;
	}

	@Override
	protected long getNextPollingTime(final JSONObject response) throws JSONException {
		return pingInterval;
	}

	protected void reschedule() {
		this.reschedule(pingInterval);
	}

	/**
	 * Acts only when paused, and unlike resume it waits pingInterval before the first call instead
	 * of calling at once. If the executor is shut down, reschedule simply returns.
	 */
	public void resumeAndSchedule() {
		if (!paused) {
      return;
    }
		paused = false;
		// A poll still queued from before the pause carries on by itself.
		if (!running) {
			reschedule();
		}
	}

	/**
	 * Takes effect at the next successful poll, while retries after non-server failures still use
	 * the interval given at construction.
	 */
	public void setPingInterval(int newInterval) {
		pingInterval = newInterval;
	}
}
