/*
 * Compact stats widget that shows only the gold balance. It registers on the account store and on
 * its bank account, but update reacts only to BankAccount, so store notifications leave the view
 * unchanged. Both observation methods check for a null store, which makes them no-ops in
 * layout-editor mode.
 */
package ata.squid.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.BankAccount;
import ata.squid.core.stores.AccountStore;

import java.util.Observable;

public class CommonPlayerStatsMiniView extends AbstractPlayerStats {

    protected final AccountStore accountStore;
    private final TextView goldAmount;

    public CommonPlayerStatsMiniView(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.player_stats_mini);

        if(!isInEditMode()) {
            SquidApplication app = SquidApplication.sharedApplication;
            this.accountStore = app.accountStore;
        }
        else {
            this.accountStore = null;
        }

        // The gold view is looked up from the inflated layout whether or not the widget is in edit
        // mode.
        this.goldAmount = (TextView) findViewById(R.id.gold_amount);
    }

    @Override
    public void startObservation() {
        if(accountStore != null) {
            accountStore.addObserver(this);
            update(accountStore, null);
            Observable b = accountStore.getBankAccount();
            b.addObserver(this);
            update(b, null);
        }
    }

    @Override
    public void stopObservation() {
        if(accountStore != null) {
            accountStore.deleteObserver(this);
            accountStore.getBankAccount().deleteObserver(this);
        }
    }

    public void update(Observable observable, Object data) {
        if(observable instanceof BankAccount) {
            BankAccount bank = (BankAccount) observable;

            goldAmount.setText(TunaUtility.formatDecimal(bank.getBalance()));
            // The cache is updated before the blink starts. cachedGold is shared with the full
            // stats view, so a balance that already blinked there does not blink here.
            if(cachedGold != bank.getBalance()) {
                cachedGold = bank.getBalance();

                goldAmount.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.blink_text));
            }
        }
    }
}
