/*
 * Shows the tutorial's fight-result screen after login and makes six result labels blink. When
 * Continue is pressed, it disables the button, shows a progress dialog and makes sure the upsell
 * preference exists. It then asks the registration manager to complete the tutorial, using
 * building and item ids taken from the launching intent. If that fails, the button comes back and
 * an alert is shown. If it succeeds, the login packet is processed and the user is sent to a
 * startup-notice screen or to the home screen.
 */
package ata.squid.kaw.tutorial;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.common.HomeCommonActivity;
import ata.squid.common.StartupNoticeCommonActivity;
import ata.squid.common.tutorial.TutorialActivity;
import ata.squid.common.widget.SkinnedAlertDialog;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.models.StartupNotice;
import ata.squid.kaw.HomeActivity;
import ata.squid.kaw.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultActivity extends TutorialActivity {
	@Override
	protected void onLogin() throws RemoteClient.FriendlyException {
		super.onLogin();
		
		setContentView(R.layout.tutorial_result);
		
		// A single Animation instance is loaded once and attached to all six labels, so they blink
		// in step.
		Animation blinkText = AnimationUtils.loadAnimation(this, R.anim.blink_text);
		int blinkTextIds [] = { R.id.fight_result_label, R.id.fight_result_total_gold, R.id.fight_result_plunder, R.id.fight_result_allies_bonus, R.id.fight_result_soldiers_lost, R.id.fight_result_enemy_soldiers_lost };
		for (int i = 0; i < blinkTextIds.length; i++) {
			findViewById(blinkTextIds[i]).setAnimation(blinkText);
		}
	}
	
	/**
	 * Click handler for Continue. Disabling the button stops a second completion request while one
	 * is pending, and only the failure path enables it again.
	 */
	public void handleContinue(View view) {
		final SkinnedProgressDialog dialog = new SkinnedProgressDialog(this);
		findViewById(R.id.tutorial_result_continue).setEnabled(false);
		dialog.setMessage("Creating kingdom...");
		ActivityUtils.showDialog(this, dialog);
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		
		// The flag is written only when the key is absent, so any value already stored is kept;
		// new users get false.
		if (!prefs.contains("upsell_prompt_disable")) {
			edit.putBoolean("upsell_prompt_disable", false);
		}
		
		edit.commit();
		
		// The ids come from the launching intent, with 2, 5 and 2 used when an extra is missing;
		// for example, with no "building_id2" extra the call sends 5.
		core.registrationManager
				.completeTutorial(
						core.getRefreshToken(),
						8192,
						getIntent().getIntExtra("building_id1", 2),
						2048,
						getIntent().getIntExtra("building_id2", 5),
						getIntent().getIntExtra("item_id1", 2),
						new RemoteClient.Callback<JSONObject>() {
							@Override
							public void onFailure(RemoteClient.Failure e) {
								ActivityUtils.dismissDialog(dialog);
								View continueButton = findViewById(R.id.tutorial_result_continue);
								// findViewById can return null, so the button is enabled again
								// only if it is still found.
								if (continueButton != null) {
									continueButton.setEnabled(true);
								}
								// The button is restored first, then the method stops here so no
								// alert is shown on an activity that is finishing.
								if (isFinishing()) {
									return;
								}
								// This alert shadows the outer progress dialog; the OK button
								// dismisses only the alert.
								final SkinnedAlertDialog dialog = new SkinnedAlertDialog(ResultActivity.this);
								dialog.setMessage(e.friendlyMessage);
								dialog.setIcon(android.R.drawable.ic_dialog_alert);
								dialog.addButton("OK", new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
								dialog.show();
							}

							@Override
							public void onSuccess(JSONObject returned)
									throws RemoteClient.FriendlyException {
								metricsManager.pingTutorial(getResources().getString(R.string.tutorial_complete));
								// The returned packet is processed before the next screen is
								// chosen.
								core.processLoginPacket(returned);
								StartupNotice startupNotice = null;
								// A notice in the response wins. If parsing it throws,
								// startupNotice stays null and the home screen opens without
								// checking the intent.
								if (!returned.isNull("startup_notice")) {
									try {
										startupNotice = Model.create(StartupNotice.class, returned.getJSONObject("startup_notice"));
									} catch (ModelException e) {
									} catch (JSONException e) {
									}
								}
								else if (getIntent().getExtras().containsKey("startup_notice")) {
									// The notice passed in the launching intent is used only when
									// the response has no startup_notice.
									startupNotice = (StartupNotice) getIntent().getExtras().get("startup_notice");
								}
								
								if (startupNotice != null) {
									Intent intent = ActivityUtils.appIntent(StartupNoticeCommonActivity.class);
									intent.putExtra("startup_notice", startupNotice);
									// The notice screen is told to go on to HomeCommonActivity
									// afterwards.
									intent.putExtra("next_activity", HomeCommonActivity.class);
									// CLEAR_TOP with NEW_TASK starts the next screen as a task
									// root and removes any activities above an existing instance
									// of it.
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								}
								else {
									Intent i = new Intent(ResultActivity.this, HomeActivity.class);
									i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(i);
									ActivityUtils.dismissDialog(dialog);																		
								}
							}
						});
	}
}
