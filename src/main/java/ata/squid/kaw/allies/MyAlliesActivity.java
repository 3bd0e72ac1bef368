/*
 * Shows the player's current allies under a header that totals their combat bonuses and hire cost.
 * onLogin inflates and attaches that header, subscribes to the account store and runs the observer
 * once so the ally icon reflects any active clan-stat superpower. refresh fetches the clan, builds
 * a fresh adapter, recomputes the totals, and takes the header off the list when there are no
 * allies. totalStatsShown records whether the header is attached, so it is added back only once
 * when allies return.
 */
package ata.squid.kaw.allies;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.HelpCommonActivity;
import ata.squid.common.allies.MyAlliesCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.user.Ally;
import ata.squid.core.stores.AccountStore;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class MyAlliesActivity extends MyAlliesCommonActivity {
    private View totalStats;
    /**
     * Kept in step with whether totalStats is currently a header of allyList.
     */
    private boolean totalStatsShown;

    /**
     * Runs on every account store update and picks the super or normal ally icon.
     */
    ObserverActivity.Observes<AccountStore> accountStoreChanged = new BaseActivity.BaseObserves<AccountStore>(){
        @Override
        public void onUpdate(AccountStore observedObj, Object arg) {
            if (observedObj.hasClanStatSuperpowerActive())
                allyIcon.setImageResource(R.drawable.super_allies);
            else
                allyIcon.setImageResource(R.drawable.allies);
        }
    };
    @Injector.InjectView(R.id.my_allies_icon) public ImageView allyIcon;

    /**
     * Sums each bonus and each ally's cost into longs; an empty list leaves all totals at zero.
     * For example, two allies with attack 10 and 25 show 35.
     */
    private void calculateAndDisplayStats(ImmutableList<Ally> allies) {
        long attack = 0,
             defense = 0,
             spyAttack = 0,
             spyDefense = 0,
             totalValue = 0;

        for (Ally ally: allies) {
            attack += ally.bonus.attack;
            defense += ally.bonus.defense;
            spyAttack += ally.bonus.spyAttack;
            spyDefense += ally.bonus.spyDefense;
            totalValue += ally.cost;
        }

        // The fields are filled only when the inflated header contains the max-allies view; the
        // other stat views are assumed present with it.
        if (totalStats.findViewById(R.id.my_allies_stats_max_allies)!= null){
            ((TextView) totalStats.findViewById(R.id.my_allies_stats_max_allies)).setText(TunaUtility.formatDecimal(core.accountStore.getClanStats().getMaxCount()));
            ((TextView) totalStats.findViewById(R.id.my_allies_stats_attack)).setText(TunaUtility.formatDecimal(attack));
            ((TextView) totalStats.findViewById(R.id.my_allies_stats_defense)).setText(TunaUtility.formatDecimal(defense));
            ((TextView) totalStats.findViewById(R.id.my_allies_stats_spy_attack)).setText(TunaUtility.formatDecimal(spyAttack));
            ((TextView) totalStats.findViewById(R.id.my_allies_stats_spy_defense)).setText(TunaUtility.formatDecimal(spyDefense));
            ((TextView) totalStats.findViewById(R.id.my_allies_stats_value)).setText(TunaUtility.formatDecimal(totalValue));
        }
    }

    public class KaWAlliesAdapter extends MyAlliesCommonActivity.AlliesAdapter {

        public KaWAlliesAdapter(List<Ally> items) {
            super(items);
        }

        @Override
        protected void bindView(int index, final Ally item, View view, final ViewGroup parent, ViewHolder holder) {
            super.bindView(index, item, view, parent, holder);

            TextView defenseBonus = (TextView) view.findViewById(R.id.my_allies_item_defense_bonus);
            TextView spyDefenseBonus = (TextView) view.findViewById(R.id.my_allies_item_spy_defense_bonus);
            defenseBonus.setText(TunaUtility.formatDecimal(item.bonus.defense));
            spyDefenseBonus.setText(TunaUtility.formatDecimal(item.bonus.spyDefense));
        }
    }

    @Override
    protected AlliesAdapter createNewAdapter(ImmutableList<Ally> allies) {
        return new KaWAlliesAdapter(allies);
    }

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();
        totalStats = getLayoutInflater().inflate(R.layout.my_allies_stats_header, null);
        allyList.addHeaderView(totalStats);
        // The header was just added, so the flag starts true.
        totalStatsShown = true;
        this.observe(core.accountStore, accountStoreChanged);
        // Called once directly so the icon matches the current state before any change
        // notification arrives.
        accountStoreChanged.onUpdate(core.accountStore, null);

        final TextView menuAlliesText = findViewById(R.id.menu_allies_text);
        menuAlliesText.setTextColor(getResources().getColor(R.color.white));

        final RelativeLayout menuAlliesButton = findViewById(R.id.btn_menu_allies);
        // Clears the listener on the allies menu button so tapping it on this screen does nothing;
        // white text marks it as the current section.
        menuAlliesButton.setOnClickListener(null);
    }

    @Override
    protected void refresh() {
        super.refresh();
        // The shown ally count comes from clan stats, not from the fetched list.
        allyCount.setText(TunaUtility.formatDecimal(core.accountStore.getClanStats().getCount()));

        core.userManager.getClan(new ClanUICallback() {
            @Override
            protected void onResult(ImmutableList<Ally> result) {
                AlliesAdapter adapter = MyAlliesActivity.this.createNewAdapter(result);
                // The adapter is detached before the header goes back on, since older ListView
                // versions accept header views only while no adapter is set.
                if (result.size() != 0 && !totalStatsShown) {
                    allyList.setAdapter(null);
                    allyList.addHeaderView(totalStats);
                    totalStatsShown = true;
                }
                allyList.setAdapter(adapter);
                // The clan arrives as one list, so the adapter is told that no further pages
                // follow.
                adapter.notifyNoMorePages();
                // Runs for an empty result too, which writes zeros before the header is removed
                // below.
                calculateAndDisplayStats(result);

                // With no allies the stats header is taken off the list. A later refresh with
                // allies adds it back.
                if(result.size() == 0){
                    allyList.removeHeaderView(totalStats);
                    totalStatsShown = false;
                }
            }
        });
    }

    @Override
    protected void setMyAlliesContent() {
        setContentViewWithMiniShell(R.layout.my_allies, R.drawable.allies_background_header);
    }

    /**
     * Takes a View so it can serve as an XML click handler; opens the help topic for allies.
     */
    public void showHelp(View view) {
        startActivity(HelpCommonActivity.viewHelp(this, HelpCommonActivity.HELP_TOPIC.ALLIES));
    }

}
