/*
 * Full player-stats widget that shows gold, nobility points, the regen item count, and soldier and
 * spy progress bars. It observes three models from the account store: the store itself, its
 * inventory and its bank account. update dispatches on which of the three changed.
 * startObservation registers and then calls update once per model, so the views fill before any
 * change notification arrives; stopObservation must be called to unregister. In layout-editor mode
 * the stores are null, so observation must not be started there.
 */
package ata.squid.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.RegenManager;
import ata.squid.core.models.player.BankAccount;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.stores.AccountStore;

import java.util.Observable;

public class CommonPlayerStatsFullView extends AbstractPlayerStats {

    protected final Context context;

    protected final TextView goldAmount;
    protected final TextView nobilityAmount;
    protected final TextView regenAmount;

    protected final TextView soldierLabel;
    protected final TextView soldiersAmount;
    protected final ProgressBar soldierProgress;

    protected final TextView spyLabel;
    protected final TextView spiesAmount;
    protected final ProgressBar spiesProgress;

    protected final AccountStore accountStore;
    protected final RegenManager regenManager;

    public CommonPlayerStatsFullView(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.player_stats_full);
        this.context = context;

        goldAmount = (TextView) findViewById(R.id.gold_amount);
        nobilityAmount = (TextView) findViewById(R.id.nobility_amount);
        regenAmount = (TextView) findViewById(R.id.regen_amount);

        soldierLabel = (TextView) findViewById(R.id.player_stats_soldier_label);
        soldiersAmount = (TextView) findViewById(R.id.soldiers_amount);
        soldierProgress = (ProgressBar) findViewById(R.id.soldiers_progress);

        spyLabel = (TextView) findViewById(R.id.player_stats_spy_label);
        spiesAmount = (TextView) findViewById(R.id.spies_amount);
        spiesProgress = (ProgressBar) findViewById(R.id.spies_progress);

        // In the layout editor the shared application is not read, and both stores are left null.
        if(!isInEditMode()) {
            SquidApplication app = SquidApplication.sharedApplication;
            this.accountStore = app.accountStore;
            this.regenManager = app.regenManager;
        }
        else {
            this.accountStore = null;
            this.regenManager = null;
        }
    }

    @Override
    public void startObservation() {
        accountStore.addObserver(this);
        accountStore.getInventory().addObserver(this);
        accountStore.getBankAccount().addObserver(this);

        // The order of these initial calls does not matter, because each one fills a separate set
        // of views.
        update(accountStore, null);
        update(accountStore.getBankAccount(), null);
        update(accountStore.getInventory(), null);
    }

    @Override
    public void stopObservation() {
        accountStore.deleteObserver(this);
        accountStore.getInventory().deleteObserver(this);
        accountStore.getBankAccount().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        if(observable instanceof AccountStore) {
            AccountStore account = (AccountStore) observable;

            long maxUnits = account.getMaxUnits();
            int max, progress;
            // A ProgressBar takes int values, so raw counts are used only when the maximum fits in
            // an int. Otherwise the ratio is mapped to a range of 0 to 10000. For example,
            // 3,000,000,000 of 6,000,000,000 units gives progress 5000 with max 10000.
            if (maxUnits <= Integer.MAX_VALUE) {
                // emulate 'real' progress bar
                max = (int) account.getMaxUnits();
                progress = (int) account.getUnits();
            } else {
                // values don't fit in an int, so scale to a fixed range
                double ratio = ((double) account.getUnits()) / ((double) account.getMaxUnits());
                max = 10000;
                progress = (int) (ratio * max);
            }
            soldierProgress.setMax(max);
            soldierProgress.setProgress(progress);
            // The bar blinks only when the count differs from the static cache, which all stats
            // widgets share, so a value another instance has already shown does not blink again.
            if(account.getUnits() != cachedSoldiers) {
                soldierProgress.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.blink_text));
                cachedSoldiers = account.getUnits();
            }

            // The same int-or-ratio scaling as for soldiers is applied to spy units.
            if(account.getMaxSpyUnits() <= Integer.MAX_VALUE) {
                // emulate 'real' progress bar
                max = (int) account.getMaxSpyUnits();
                progress = (int) account.getSpyUnits();
            } else {
                // values don't fit in an int, so scale to a fixed range
                double ratio = ((double) account.getSpyUnits()) / ((double) account.getMaxSpyUnits());
                max = 10000;
                progress = (int) (ratio * max);
            }
            spiesProgress.setMax(max);
            spiesProgress.setProgress(progress);
            if(account.getSpyUnits() != cachedSpies) {
                spiesProgress.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.blink_text));
                cachedSpies = account.getSpyUnits();
            }
        }
        else if(observable instanceof BankAccount) {
            BankAccount bank = (BankAccount) observable;

            goldAmount.setText(TunaUtility.formatDecimal(bank.getBalance()));
            if(bank.getBalance() != cachedGold) {
                goldAmount.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.blink_text));
                cachedGold = bank.getBalance();
            }

            // Points are written without a blink animation and are not cached.
            nobilityAmount.setText(TunaUtility.formatDecimal(bank.getPoints()));
        }
        else if(observable instanceof Inventory) {
            Inventory inventory = (Inventory) observable;

            PlayerItem regenItem = inventory.getRegenItem();
            // When the inventory has no regen item, the count is shown as 0.
            if(regenItem != null) {
                regenAmount.setText("" + regenItem.getCount());
            } else {
                regenAmount.setText("0");
            }
        }
    }
}
