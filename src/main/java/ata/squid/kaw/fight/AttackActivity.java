/*
 * Fills in the fight result screen after login, using the result already loaded by the shared
 * attack activity. It sets the victory or defeat image, the story text, the units lost on both
 * sides, the war tax and the list of assassinated units. It also wires the buttons that open the
 * scout result, the defender's wall and the points store, and hides some of them depending on what
 * the result contains. When the player's remaining soldiers or spies fall to a fifth of their
 * maximum or less, a depleted-troops panel with a progress bar appears and the marketplace button
 * is restyled. actionId decides whether soldiers or spies are shown.
 */
package ata.squid.kaw.fight;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.fight.AttackCommonActivity;
import ata.squid.common.fight.ScoutResultCommonActivity;
import ata.squid.common.social.WallCommonActivity;
import ata.squid.common.store.MarketplaceGridCommonActivity;
import ata.squid.common.store.PointsStoreCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.fight.FightResult;
import ata.squid.kaw.R;

import com.google.common.collect.Lists;

import java.util.ArrayList;

public class AttackActivity extends AttackCommonActivity {

    @Injector.InjectView(R.id.fight_result_marketplace_button)
    protected View marketplaceButton;
    
    @Injector.InjectView(R.id.fight_result_troop_levels)
    private View troopView;

    @Injector.InjectView(R.id.fight_result_oracle_tip)
    private View oracleTip;
    
    @Injector.InjectView(R.id.fight_result_troop_progress)
    private ProgressBar troopProgress;
    
    @Injector.InjectView(R.id.fight_result_wartax)
    private TextView warTax;
    
    @Injector.InjectView(R.id.fight_result_post_wall)
    private ImageButton postWallButton;
    
    @Injector.InjectView(R.id.fight_result_soldiers)
    private View soldiersView;

    @Injector.InjectView(R.id.fight_result_spies)
    private View spiesView;
    
    @Injector.InjectView(R.id.fight_result_units_killed)
    private TextView unitsKilled;
    
    @Injector.InjectView(R.id.fight_result_scout_result)
    private View scoutResultButton;
    
    @Injector.InjectView(R.id.fight_result_troop_descriptions)
    private TextView troopDescriptions;

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();
        
        if (result.won) {
            resultImage.setImageResource(R.drawable.fight_result_victory);
        } else {
            resultImage.setImageResource(R.drawable.fight_result_defeat);
        }
        
        // A non-null defenderBuildings list means the result carries a scout report. The buildings
        // are copied into an ArrayList for the intent extra and the scout-result button opens
        // them; without the list, the button is hidden.
        if (result.defenderBuildings != null) {
            final ArrayList buildingStates = Lists.newArrayList();
            buildingStates.addAll(result.defenderBuildings);
            final Intent scoutResult = ActivityUtils.appIntent(ScoutResultCommonActivity.class)
                .putExtra("scout_result_buildings", buildingStates)
                .putExtra("user_id", result.defenderId);
            
            scoutResultButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(scoutResult);
                }
            });
        } else {
            scoutResultButton.setVisibility(View.GONE);
        }
        
        story.setText(result.story);

        /* Onclick handlers */
        postWallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When incrementActivityCount returns true, the count is reset and the home
                // activity is started first. The count is then incremented again, so the wall
                // screen about to open is counted after the reset.
                SquidApplication app = (SquidApplication) getApplication();
                if (app.incrementActivityCount("WallPost")) {
                    app.resetActivityCount();
                    startHomeActivity();
                    
                    app.incrementActivityCount("WallPost");
                }
                startActivity(WallCommonActivity.viewWall(result.defenderId, null, true));
            }
        });
        
        // Results that carry scout buildings never show the wall-post button.
        if (result.defenderBuildings != null) {
            postWallButton.setVisibility(View.GONE);
        }

        // warTax visibility is changed only when winnings, clan winnings or war tax is present;
        // otherwise the view keeps its layout state.
        if (result.winnings != null || result.clanWinnings != null || result.warTax != null) {
            /* Set wartax bonus text */
            if (result.warTax != null) {
                warTax.setVisibility(View.VISIBLE);
                warTax.setText(ActivityUtils.tr(R.string.attack_war_tax, result.warTax));
            } else {
                warTax.setVisibility(View.GONE);
            }
        }
        
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.blink_text);
        
        // Any actionId other than 3 takes the spy branch: the spies view is shown, spy counts are
        // read and the spy loss labels are used. actionId 3 uses soldiers throughout.
        boolean isAssassinating = actionId != 3;
        /* Show soldier or spies depending on action */
        soldiersView.setVisibility(isAssassinating ? View.GONE : View.VISIBLE);
        spiesView.setVisibility(isAssassinating ? View.VISIBLE : View.GONE);
        
        final TextView mySoldiersLost = isAssassinating ? spiesLost : soldiersLost;
        TextView enemySoldiersLost = isAssassinating ? this.enemySpiesLost : this.enemySoldiersLost;
        
        if (result.unitsLost != null) {
            mySoldiersLost.setText(TunaUtility.formatDecimal(result.unitsLost));
            // display the depleted army tip when few troops are left
            if (isAssassinating) {
                units = core.accountStore.getSpyUnits();
                maxUnits = core.accountStore.getMaxSpyUnits();
            } else {
                units = core.accountStore.getUnits();
                maxUnits = core.accountStore.getMaxUnits();
            }
            // Ratio of remaining to maximum units; for example 150 of 1000 gives 0.15, so the
            // depleted panel shows. With maxUnits 0, the double division gives infinity or NaN,
            // neither passes the test, and the panel stays hidden.
            if (units / (double)maxUnits <= 0.2) {
                troopView.setVisibility(View.VISIBLE);
                oracleTip.setVisibility(View.VISIBLE);
                // ProgressBar takes int values, so maxima that fit are used directly. Larger
                // maxima are scaled to 0..10000; for example, a ratio of 0.15 gives progress 1500
                // of 10000.
                if(maxUnits <= Integer.MAX_VALUE) {
                    troopProgress.setMax((int)maxUnits);
                    troopProgress.setProgress((int) units);
                } else {
                    troopProgress.setMax(10000);
                    troopProgress.setProgress((int)((units / (double)maxUnits) * 10000.0));
                }
                if (isAssassinating)
                    troopDescriptions.setText(R.string.attack_spies_depleted);
                else 
                    troopDescriptions.setText(R.string.attack_army_depleted);
                // The points-store click handler is attached only when the troops are depleted.
                marketplaceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(ActivityUtils.appIntent(PointsStoreCommonActivity.class));
                    }
                });
            }
        } else {
            mySoldiersLost.setText(R.string.attack_none);
        }

        // Same threshold as above. The && short-circuit means units and maxUnits are read only
        // after being refreshed from accountStore in the branch above. When true, the wall button
        // is hidden and the marketplace button becomes the red oracle button.
        if (result.unitsLost != null && (units / (double)maxUnits <= 0.2)) {
            postWallButton.setVisibility(View.GONE);
            ((ImageButton) marketplaceButton).setImageResource(R.drawable.fight_result_visit_the_oracle_label);
            marketplaceButton.setBackgroundResource(R.drawable.red_button);
        }

        if (result.defenderUnitsLost != null) {
            enemySoldiersLost.setText(TunaUtility.formatDecimal(result.defenderUnitsLost));
            // Only the enemy loss count gets the blink animation loaded earlier.
            enemySoldiersLost.setAnimation(animation);
        } else {
            enemySoldiersLost.setText(R.string.attack_none);
        }
        
        // A non-null defenderUnitsKilled marks an assassination result. An empty list gives a
        // fixed message; otherwise the text is a comma-separated list such as "3x A, 5x B." after
        // the attack_soldiers_killed prefix.
        if (result.defenderUnitsKilled != null) {
            if (result.defenderUnitsKilled.size() > 0){
                StringBuilder descBuilder = new StringBuilder(ActivityUtils.tr(R.string.attack_soldiers_killed));
                boolean first = true;
                for (FightResult.AssassinateUnitKilled unitKilled : result.defenderUnitsKilled) {
                    if (!first) {
                        descBuilder.append(", ");
                    } else {
                        first = false;
                    }
                    // Each unit's name comes from the tech-tree building's stats, indexed by the
                    // killed unit's level. Its count is added to totalUnitsKilled, so entries of 3
                    // and 5 add 8 to whatever value the field already held.
                    descBuilder.append(unitKilled.unitsKilled + "x " + core.techTree.getBuilding(unitKilled.id).stats.get(unitKilled.level).name);
                    totalUnitsKilled = (int) (totalUnitsKilled + unitKilled.unitsKilled);
                }
                descBuilder.append(".");
                unitsKilled.setText(descBuilder.toString());
            } else {
                unitsKilled.setText("No soldiers assassinated.");
            }
            // This sets soldiersLost rather than mySoldiersLost, so the player's soldier loss
            // reads none for every assassination result.
            soldiersLost.setText(R.string.attack_none);
        } else {
            unitsKilled.setVisibility(View.GONE);
        }
        
        // Overwrites the soldier-side enemy loss label with the assassinated total. It also shows
        // the soldiers view even when the spy branch hid it, so both views appear.
        if (result.defenderUnitsKilled != null) {
            this.enemySoldiersLost.setText(TunaUtility.formatDecimal(totalUnitsKilled));
            this.soldiersView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Returns to the home activity first, then opens the marketplace grid activity.
     */
    public void visitMarketplace(View v) {
        startHomeActivity();
        startActivity(ActivityUtils.appIntent(MarketplaceGridCommonActivity.class));
    }
}
