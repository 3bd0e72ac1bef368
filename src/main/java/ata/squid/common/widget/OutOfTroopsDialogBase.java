package ata.squid.common.widget;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.models.Product;
import ata.squid.common.BaseActivity;
import ata.squid.common.BaseIABActivity;
import ata.squid.common.R;
import ata.squid.common.video_ads.AppLovinVideoManager;
import ata.squid.core.application.SquidApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Determines which type of troop-replenish options user is allowed to do
 *
 */
abstract public class OutOfTroopsDialogBase extends BaseIABActivity {

    private static String LOG_TAG = OutOfTroopsDialogBase.class.getSimpleName();
    
    final SquidApplication core = SquidApplication.sharedApplication;
    public static final String SETUP_KEY = "setup";
    public static final String PRODUCT_KEY = "product";
    public static final String REGEN_COST_KEY = "regen_cost";
    public static final String MAX_VIDEO_WATCH_COUNT_KEY = "max_watch_count";
    public static final String REMAINING_VIDEO_WATCH_COUNT_KEY = "remaining_watch_count";

    protected CharSequence message;

    protected Integer regenCost;

    public final static int REDEEM_REGEN = 1;
    public final static int BUY_REGEN = 2;
    public final static int PURCHASE_REGEN = 3;
    public final static int WATCH_REGEN = 4;
    
    Product purchasableProduct;
    
    private int dp(int px) {
        float density = getApplicationContext().getResources().getDisplayMetrics().density;
        return (int) (px * density + 0.5f);
    }
    
    /**
     * Sets up the dialog for the replenish option given in the intent extras
     */
    private void setup() {
        // SETUP_KEY selects which replenish option is shown; an unknown value sets up nothing.
        // getExtras() must not be null here.
        int setupType = getIntent().getExtras().getInt(SETUP_KEY);    
        // If the launching intent gives no cost, it defaults to 10.
        regenCost = getIntent().getIntExtra(REGEN_COST_KEY, 10);
        switch (setupType) {
            case REDEEM_REGEN:
                setupForRedeemRegen(this::redeemRegen);
                break;
            case BUY_REGEN:
                setupForBuyRegen(this::buyRegen);
                break;
            case PURCHASE_REGEN: 
                // The product is kept in a field because purchaseRegen reads its productId later,
                // when the button is clicked.
                purchasableProduct = getIntent().getExtras().getParcelable(PRODUCT_KEY);
                setupForPurchaseRegenIAP(purchasableProduct, this::purchaseRegen);
                break;
            case WATCH_REGEN:
                setupForWatchRegen();
                break;
        }
    }
    
    /**
     * Setup the button to logic for redeeming regen points option and display it
     * 
     * @param onClickListener -
     */
    abstract protected void setupForRedeemRegen(final View.OnClickListener onClickListener);
    
    /**
     * Setup the button to logic for buying single regen using PTS option and display it
     * 
     * @param onClickListener -
     */
    abstract protected void setupForBuyRegen(final View.OnClickListener onClickListener);
    
    /**
     * Setup the button to logic for purchasing regen option via IAP and display it
     * 
     * @param product - product that has the metadata needed for purchase
     * @param onClickListener - handler for the purchase button
     */
    abstract protected void setupForPurchaseRegenIAP(Product product,
            final View.OnClickListener onClickListener);

    /**
     * Setup the button to logic for watching ads
     */
    protected void setupForWatchRegen() {};
        
    
    /**
     * Call BuyRegen API for single regen
     * 
     * @param view -
     */
    protected void buyRegen(View view) {
        // Whatever the result string is, the dialog closes once the server replies.
        core.pointsManager.buyRegen(new BaseActivity.AlertProgressCallback(getString(R.string.store_buying_regen))  {
            @Override
            public void onComplete() {
                super.onComplete();
            }
 
            @Override
            public void onResult(String result) {
                finish();
            }
        });
    }
    
    /**
     * anonymous class for when purchase regen is completed run the regen dialog and finish the dialog
     */
    protected void purchaseRegen(View view) {
        core.androidStoreManager.purchaseProduct(purchasableProduct.productId, this, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
                // On success the same dialog is relaunched in redeem mode, so that the regen just
                // bought can be spent, and this instance closes. A null result leaves this dialog
                // open.
                if (result != null) {
                    Intent intent = ActivityUtils.appIntent(OutOfTroopsDialogBase.class);
                    intent.putExtra(SETUP_KEY, REDEEM_REGEN);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure error) {
                // A failed purchase just closes the dialog, without reopening it.
                OutOfTroopsDialogBase.this.finish();
            }
        });     
    }
    
    @Override
    public void onLogin() throws RemoteClient.FriendlyException {

    }

    /**
     * These buttons share a row by weight, like the dialog buttons, but have a 10 unit margin.
     */
    protected Button createButton(CharSequence buttonText, final View.OnClickListener listener, int backgroundId) {
        LayoutInflater inflater = getLayoutInflater();                
        Button button = (Button) inflater.inflate(R.layout.out_of_troops_dialog_button, null);
        button.setText(buttonText);
        button.setBackgroundResource(backgroundId);
                
        button
            .setOnClickListener(listener);
        
        int height = dp(38);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, height, 1);
        lp.setMargins(dp(10), dp(10), dp(10), dp(10));
        
        
        button.setLayoutParams(lp);
        return button;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // Setup runs after the base activity is created, so that subclasses can inflate views
        // inside their setup hooks.
        setup();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    /**
     * anonymous class for when redeem regen option clicked and regen points are redeemed
     */
    protected void redeemRegen(View view) {
        core.pointsManager.redeemRegen(new BaseActivity.AlertProgressCallback(getString(R.string.store_using_regen)) {
            @Override
            public void onComplete() {
                super.onComplete();
            }
 
            @Override
            public void onResult(String result) {
                finish();
            }
        });
    }
    
    public void dismiss() {
        finish();
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }
    
    /**
     * A failure to parse the account update is only logged, and the dialog still closes, so the
     * user is never left stuck.
     */
    private RemoteClient.Callback<JSONObject> onWatchRedeemedCallback = new RemoteClient.Callback<JSONObject>() {
        
        @Override
        public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
            try {
                core.accountStore.update(result);            
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Failed to update account store", e);
            }

            finish(); // close the "you need more regen" dialog
        }
        
        @Override
        public void onFailure(RemoteClient.Failure error) {
            finish(); // close the "you need more regen" dialog
        }
    };
        
    private AppLovinVideoManager.AdWatchedCallback onAdWatchedCallback = new AppLovinVideoManager.AdWatchedCallback() {

        @Override
        public void onAdWatchSuccess() {
            // Once the ad has been watched, the regen reward is claimed right away;
            // onWatchRedeemedCallback then closes the dialog.
            core.videoRewardManager.requestImmediateRewards("regen", onWatchRedeemedCallback);
        }

        @Override
        public void onAdWatchFailure() {
            finish(); // close the "you need more regen" dialog
        }
    };
    
    protected void watchForRegen() {
        OutOfTroopsDialogBase activity = this;
        
        // The server first decides whether the ad may be skipped, and only after that answer is
        // the ad played.
        core.videoRewardManager.skipVideoAd(new BaseActivity.ProgressCallback<Boolean>(getResources().getString(R.string._loading)) {
            @Override
            public void onResult(Boolean adSkippable) {
                core.videoRewardData.watchVideoReward(activity, adSkippable, "regen", onAdWatchedCallback);
            }
        }, "regen");
    }
    
}
