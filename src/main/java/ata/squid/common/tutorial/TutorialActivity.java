/*
 * Base for the tutorial screens: it needs no login and, in onLogin, takes the shared
 * MetricsManager that subclasses ping after calling super. Its inner callback lets subclasses
 * implement only onResult.
 */
package ata.squid.common.tutorial;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.MetricsManager;

public abstract class TutorialActivity extends BaseActivity {
	public static String NEW_TUTORIAL_PREFS = "new_tutorial_prefs";

	protected MetricsManager metricsManager;

	@Override
	protected boolean requiresLogin() {
		return false;
	}
	
	@Override
	protected void onLogin() throws RemoteClient.FriendlyException {
		metricsManager = SquidApplication.sharedApplication.metricsManager;
	}

	protected abstract class NameSuggestionResultCallback<E> implements RemoteClient.Callback<E> {
		/**
		 * A FriendlyException from onResult becomes a Failure with a fixed message passed to
		 * onFailure, skipping onComplete, and onFailure does nothing unless overridden.
		 */
		@Override
		public void onSuccess(E result) {
			try {
				onResult(result);
				onComplete();
			} catch (RemoteClient.FriendlyException e) {
				onFailure(new RemoteClient.Failure("Invalid response from server.", e));
			}
		}
		@Override
		public void onFailure(final RemoteClient.Failure failure) {
		}
		/**
		 * Called after a successful result has been handled
		 */
		protected void onComplete() { /* Default no-op */ }
		
		protected abstract void onResult(E result) throws RemoteClient.FriendlyException;
	}
}
