/*
 * Wraps the Tapjoy SDK as one process-wide instance that connects once and manages a single
 * offer-wall placement. getInstance creates it on the first call and, on later calls, updates the
 * Tapjoy user id when a different one is passed. A show request displays ready content at once.
 * Otherwise it loads with a progress dialog and sets waitingForPlacement, so contentReady shows
 * the content when the listener reports it. Dismissal or a failed request clears the placement,
 * and dismissal starts a new background load. Placement state changes are made while synchronized
 * on the instance.
 */
package ata.squid.core.models.offer_reward;

import android.app.Activity;
import android.util.Log;

import ata.common.ActivityUtils;
import ata.squid.common.BaseActivity;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

public class TapjoyStore {
	private static final String TAG = "TapjoyStore";
	private static final String OFFER_WALL_PLACEMENT = "tapjoy_android_offerwall";

	private static TapjoyStore instance;

	private final TapjoyPlacementListener placementListener;
	private TJPlacement placement = null;
	/**
	 * True only while a user-initiated show is waiting on a progress dialog for content.
	 */
	private boolean waitingForPlacement = false;
	private Integer currentUserId;
	private SkinnedProgressDialog progressDialog;

	/**
	 * The activity is used only the first time; later calls ignore it.
	 */
	public static TapjoyStore getInstance(int userId, Activity activity){
		if( instance == null ){
			instance = new TapjoyStore(userId, activity);
		}else if(instance.currentUserId != null && instance.currentUserId != userId){
			instance.currentUserId = userId;
			Tapjoy.setUserID(Integer.toString(userId));
		}
		return instance;
	}

	private TapjoyStore(int userId, Activity activity){
		Log.d(TAG, "Init");
		this.currentUserId = userId;
		Hashtable<String, String> connectFlags = new Hashtable<>();

		// The GDPR flag is set before connect so it applies to that session.
		if (SquidApplication.sharedApplication.gdprManager.isEuropean()) {
			Tapjoy.subjectToGDPR(true);
		}

		// Any realm other than "prod" turns on SDK debugging and connect logging.
		if(!"prod".equals(SquidApplication.sharedApplication.realm) ){
			Tapjoy.setDebugEnabled(true);
			connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
		}

		connectFlags.put("TJC_OPTION_USER_ID", Integer.toString(userId));
		// Connects with the application context so the SDK does not hold on to the activity; the
		// SDK key comes from a string resource.
		Tapjoy.connect(activity.getApplicationContext(), ActivityUtils.tr(R.string.tapjoy_sdk_key).toString(), connectFlags, new TapjoyConnectListener());
		placementListener = new TapjoyPlacementListener(this);
	}

	void loadOfferWall() {
		synchronized (this) {
			// Passing null makes this a silent background load with no dialog.
			loadOfferWall(null);
		}
	}

	void showOrLoadOfferWall(BaseActivity baseActivity) {
		synchronized (this) {
			// If a placement exists but is not ready, loadOfferWall only shows the dialog and sets
			// the wait, because the existing request is reused.
			if(placement != null && placement.isContentReady()){
				placement.showContent();
			}
			else{
				loadOfferWall(baseActivity);
			}
		}
	}

	private void loadOfferWall(BaseActivity baseActivity) {
		// While a GDPR dialog is pending, nothing is requested and no wait begins.
		if (!SquidApplication.sharedApplication.gdprManager.shouldShowGDPRDialog()) {
			if (baseActivity != null) {
				waitingForPlacement = true;
				progressDialog = ActivityUtils.showProgressDialog(baseActivity, "Loading...");
			} else {
				// A background load clears any earlier wait, so content that arrives later is not
				// shown automatically.
				waitingForPlacement = false;
			}
			// At most one placement is requested at a time; an existing one is kept and its ready
			// callback serves the wait.
			if (placement == null) {
				placement = Tapjoy.getPlacement(OFFER_WALL_PLACEMENT, placementListener);
				Log.d(TAG, "Requesting content");
				placement.requestContent();
			}
		}
	}

	static class TapjoyConnectListener implements TJConnectListener {
		@Override
		public void onConnectSuccess() {
			Log.d(TAG, "Connect success");
		}

		@Override
		public void onConnectFailure() {
			Log.e(TAG, "Connect failed");
		}

	}

	static class TapjoyPlacementListener implements TJPlacementListener {
		final TapjoyStore store;

		TapjoyPlacementListener(TapjoyStore store) {
			this.store = store;
		}

		@Override
		public void onRequestSuccess(TJPlacement placement) {
			Log.d(TAG, "Request success!");
		}

		@Override
		public void onRequestFailure(TJPlacement placement, TJError error) {
			Log.e(TAG, "Request failure! " + error.message);
			store.requestFailed(placement);
		}

		@Override
		public void onContentReady(TJPlacement placement) {
			Log.d(TAG, "Content ready!");
			store.contentReady(placement);
		}

		@Override
		public void onContentShow(TJPlacement placement) {
		}

		@Override
		public void onContentDismiss(TJPlacement placement) {
			Log.d(TAG, "Content dismissed");
			store.contentClosed();
		}

		@Override
		public void onClick(TJPlacement placement) {
		}

		@Override
		public void onRewardRequest(TJPlacement placement, TJActionRequest request, String identifier, int quantity) {
		}

		@Override
		public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
		}
	}

	private void contentReady(TJPlacement placement) {
		synchronized (this) {
			// Content that arrives with no one waiting stays cached in placement for the next
			// showOrLoadOfferWall.
			if (waitingForPlacement) {
				waitingForPlacement = false;
				ActivityUtils.hideProgressDialog(progressDialog);
				progressDialog = null;
				placement.showContent();
			}
		}
	}

	private void contentClosed(){
		synchronized (this) {
			// The shown placement is dropped, and a new one is requested in the background so the
			// next show can be immediate.
			placement = null;
			loadOfferWall(null);
		}
	}

	/**
	 * A failed request drops its placement so a later call can request again, and stops any wait.
	 */
	private void requestFailed(TJPlacement failed) {
		synchronized (this) {
			// The identity check clears the field only if the failure belongs to the current
			// placement.
			if (placement == failed) {
				placement = null;
			}
			if (waitingForPlacement) {
				waitingForPlacement = false;
				ActivityUtils.hideProgressDialog(progressDialog);
				progressDialog = null;
			}
		}
	}

}
