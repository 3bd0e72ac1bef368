/*
 * Base for the fight result screen. onLogin sets the fight_result layout and title, reads the
 * result and the action from the intent, and fills in the winnings. The unit and kill fields and
 * the other injected views are left for subclasses to fill after super.onLogin().
 */
package ata.squid.common.fight;

import android.widget.ImageView;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.fight.FightResult;

/**
 * The result of an action against another player (extras fight_result, action_id): the story, the
 * gold won and the losses on both sides. Subclasses fill in the rest after super.onLogin().
 */
public abstract class AttackCommonActivity extends BaseActivity {

    protected FightResult result;
    protected int actionId;
    protected long units;
    protected long maxUnits;
    protected int totalUnitsKilled;

    @Injector.InjectView(R.id.fight_result_image)
    protected ImageView resultImage;

    @Injector.InjectView(R.id.fight_result_story)
    protected TextView story;

    @Injector.InjectView(R.id.fight_result_winnings)
    protected TextView winnings;

    @Injector.InjectView(R.id.fight_result_soldiers_lost)
    protected TextView soldiersLost;

    @Injector.InjectView(R.id.fight_result_spies_lost)
    protected TextView spiesLost;

    @Injector.InjectView(R.id.fight_result_enemy_soldiers_lost)
    protected TextView enemySoldiersLost;

    @Injector.InjectView(R.id.fight_result_enemy_spies_lost)
    protected TextView enemySpiesLost;

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.fight_result);
        setTitle(R.string.lt_fight_result_label);

        // The result extra is required: without it, result is null and the winnings check below
        // throws.
        result = getIntent().getParcelableExtra("fight_result");
        // A missing action_id is treated as an attack.
        actionId = getIntent().getIntExtra("action_id", FightDelegate.ATTACK);

        // No winnings shows the attack_none text instead of a number.
        if (result.winnings != null) {
            winnings.setText(TunaUtility.formatDecimal(result.winnings));
        } else {
            winnings.setText(R.string.attack_none);
        }
    }
}
