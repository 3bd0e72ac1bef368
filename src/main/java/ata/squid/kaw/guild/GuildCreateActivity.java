/*
 * Lets the player create a guild, paying either with points or with gold through a two-button
 * radio group. The field keeps only the choice restored from saved state. The live choice is
 * always read from the radio group when creating or saving. Once the cost arrives, the saved
 * choice is pushed back into the buttons, and the button labels show the loaded prices.
 */
package ata.squid.kaw.guild;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.squid.common.guild.GuildCreateCommonActivity;
import ata.squid.core.models.guild.GuildCost;
import ata.squid.kaw.R;

public class GuildCreateActivity extends GuildCreateCommonActivity {

  @Injector.InjectView(R.id.guild_create_cost)
  public RadioGroup guildCost;
  @Injector.InjectView(R.id.guild_create_cost_points)
  public RadioButton guildCostPoints;
  @Injector.InjectView(R.id.guild_create_cost_gold)
  public RadioButton guildCostGold;

  /**
   * Defaults to points, so a fresh screen, or saved state without the key, preselects the points
   * button.
   */
  private boolean payingWithPoints = true;

  /**
   * Any checked id other than the points button, including none checked, yields false and so pays
   * with gold.
   */
  private boolean payingWithPoints() {
    return guildCost.getCheckedRadioButtonId() == R.id.guild_create_cost_points;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null) {
      // Only the field is restored here; the buttons are set from it later, in onLoadedCost.
      payingWithPoints = savedInstanceState.getBoolean("payingWithPoints", true);
    }
  }

  public void onGuildCreate(View button) {
    this.createGuild(this.payingWithPoints());
  }

  @Override
  public void onLoadedCost(GuildCost cost) {
    super.onLoadedCost(cost);

    /* Reapply the saved payment choice. */
    guildCostPoints.setChecked(payingWithPoints);
    guildCostGold.setChecked(!payingWithPoints);
  }

  @Override
  protected void onSaveInstanceState(Bundle outstate) {
    super.onSaveInstanceState(outstate);

    // Saves the live radio state, not the field, so a choice changed since the last restore is the
    // one kept.
    outstate.putBoolean("payingWithPoints", this.payingWithPoints());
  }

  @Override
  public void updateGuildCostInfo(GuildCost cost) {
    // Each label is formatted from the loaded cost: points for one button, gold balance for the
    // other.
    guildCostPoints.setText(ActivityUtils.tr(R.string.guild_cost_points, cost.points));
    guildCostGold.setText(ActivityUtils.tr(R.string.guild_cost_gold, cost.balance));
  }
}
