/*
 * Form for founding a new guild, shown only once its price is known. onLogin takes the GuildCost
 * from the intent's "guildCost" extra, or else fetches it behind a cancellable progress dialog and
 * stores it in that extra so later logins skip the request. onLoadedCost then sets the layout,
 * lets the subclass show the cost and restores the text that onPause saved. createGuild sends the
 * name and description to the purchase manager, with forPoints choosing how to pay. On success it
 * stores the returned profile and closes the screen.
 */
package ata.squid.common.guild;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.SearchCommonActivity;
import ata.squid.core.models.guild.GuildCost;
import ata.squid.core.models.guild.GuildProfile;

public abstract class GuildCreateCommonActivity extends BaseActivity {

  public abstract void updateGuildCostInfo(GuildCost cost);

  @Injector.InjectView(R.id.guild_create_name) public EditText guildName;
  @Injector.InjectView(R.id.guild_create_description) public EditText guildDescription;

  public void onLoadedCost(GuildCost cost) {
    // The layout is set before the cost is shown and the text restored, since those views come
    // from it.
    setContentView(R.layout.guild_create);

    updateGuildCostInfo(cost);

    loadEditTextState(guildName, "guildName");
    loadEditTextState(guildDescription, "guildDescription");
  }

  public void createGuild(boolean forPoints) {
    // The progress title includes the typed guild name.
    CharSequence title = ActivityUtils.tr(R.string.guild_creating, guildName.getText().toString());
    core.purchaseManager.buyGuild(
        guildName.getText().toString(), guildDescription.getText().toString(), forPoints,
        new ProgressCallbackPointsStoreFailure<GuildProfile>(title) {
      @Override protected void onResult(GuildProfile result) throws RemoteClient.FriendlyException {
        GuildProfile.updateGuild(result);
        finish();
      }
    });
  }

  @Override
  protected void onLogin() {
    if (getIntent().hasExtra("guildCost")) {
      onLoadedCost((GuildCost)getIntent().getExtras().getParcelable("guildCost"));
      return;
    }

    core.purchaseManager.getGuildCost(new ProgressCallback<GuildCost>(
        ActivityUtils.tr(R.string.guild_getting_cost), true, new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface dialog) {
        finish();
      }
    }) {
      @Override public void onFailure(RemoteClient.Failure failure) {
        // The base failure handling runs first; dismissing the alert then closes the screen.
        super.onFailure(failure);
        ActivityUtils.showAlertDialog(GuildCreateCommonActivity.this,
          getString(R.string.guild_create_cost_load_fail), new View.OnClickListener() {
            @Override public void onClick(View v) {
              finish();
            }
        });
      }

      @Override
      protected void onResult(GuildCost result) {
        // Caching the cost in the intent lets a later onLogin render the form without another
        // request.
        getIntent().putExtra("guildCost", result);
        onLoadedCost(result);
      }
    });
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saving the fields on every pause lets onLoadedCost restore what the user typed when the form
    // is rebuilt.
    saveEditTextState(guildName, "guildName");
    saveEditTextState(guildDescription, "guildDescription");
  }

  @Override
  public boolean onSearchRequested() {
    Intent intent = ActivityUtils.appIntent(SearchCommonActivity.class);
    intent.putExtra("context", 1);
    startActivity(intent);
    return false;
  }
}
