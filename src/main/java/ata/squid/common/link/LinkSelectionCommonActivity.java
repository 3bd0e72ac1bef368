/*
 * Lets the player choose which of two accounts to keep when linking, then submits that choice.
 * onLogin reads a "selections" map from keys to candidate players, plus a linkType, from the
 * intent. Only the players under the first key from the map's iteration are shown: the signed-in
 * player in slot one and any other player in slot two, with each keep button tagged with its
 * userId. Every other key defaults to its first candidate. A single candidate links at once;
 * otherwise a tap rebuilds the map, overrides the first key with the tapped userId and links after
 * confirmation.
 */
package ata.squid.common.link;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.HomeCommonActivity;
import ata.squid.common.R;
import ata.squid.common.link.verification.LinkVerificationCommonActivity;
import ata.squid.common.widget.UserNameTextView;
import ata.squid.core.models.link.VerificationCodeInfo;
import ata.squid.core.models.player.Player;

import com.facebook.AccessToken;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class LinkSelectionCommonActivity extends BaseActivity {

	@Injector.InjectView(R.id.link_keep_user_1)
	View userOneButton;

	@Injector.InjectView(R.id.link_user_view_1)
	View userOneView;
	
	@Injector.InjectView(R.id.link_username_1)
	UserNameTextView usernameOne;
	
	@Injector.InjectView(R.id.link_avatar_1)
	ImageView avatarOne;

	@Injector.InjectView(R.id.link_keep_user_2)
	View userTwoButton;

	@Injector.InjectView(R.id.link_user_view_2)
	View userTwoView;

	@Injector.InjectView(R.id.link_username_2)
	UserNameTextView usernameTwo;
	
	@Injector.InjectView(R.id.link_avatar_2)
	ImageView avatarTwo;

	/**
	 * 0 links through Facebook and 1 through username and password; any other value makes
	 * attemptLink send nothing.
	 */
	private int linkType;
	
	// For account linking
	protected String username;
	/**
	 * Set only when linkType is 1.
	 */
	protected String password;
	
	@Override
	protected void onLogin() throws RemoteClient.FriendlyException {
		setContentViewWithActionBarShell(R.layout.link);
		
		setTitle(R.string.link_selection_title);

		@SuppressWarnings("unchecked")
		final Map<Integer, List<Player>> selections = (Map<Integer, List<Player>>)getIntent().getSerializableExtra("selections");
		// A missing extra defaults to 0, the Facebook path.
		linkType = getIntent().getIntExtra("linkType", 0); 
		if (linkType == 1) {
			username = getIntent().getStringExtra("username");
			password = getIntent().getStringExtra("password");
		}
		
		// Both slots start hidden and are shown only when a player fills them; if several players
		// are not the signed-in one, the last of them ends up in slot two.
		userOneView.setVisibility(View.GONE);
		userTwoView.setVisibility(View.GONE);
		// The map must hold at least one key, otherwise next() throws.
		final Integer key = selections.keySet().iterator().next();
		final List<Player> players = selections.get(key);
		for(final Player player : players) {
			if(player.userId == core.accountStore.getPlayer().userId) {
				userOneView.setVisibility(View.VISIBLE);
				usernameOne.setText(player.username);
				core.mediaStore.fetchAvatarImage(player.avatarType, player.avatarId, player.superpowerExpireDate, true, avatarOne);
				userOneButton.setTag(player.userId);
			} else {
				userTwoView.setVisibility(View.VISIBLE);
				usernameTwo.setText(player.username);
				core.mediaStore.fetchAvatarImage(player.avatarType, player.avatarId, player.superpowerExpireDate, true, avatarTwo);
				userTwoButton.setTag(player.userId);
			}
		}
		
		// If there is only one candidate user for the first key, just link automatically
		if(players.size() == 1) {
			// A TreeMap keyed by the keys' string forms, so keys are ordered as text, with "10"
			// before "2"; each value is that key's first candidate userId.
			Map<String, Object> userIdSelectionMap = Maps.newTreeMap();
			for(Map.Entry<Integer, List<Player>> entry : selections.entrySet()) {
				userIdSelectionMap.put(entry.getKey().toString(), entry.getValue().get(0).userId);
			}

			attemptLink(userIdSelectionMap);
		}

		View.OnClickListener selectListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Construct the user id selection map for linking
				final Map<String, Object> userIdSelectionMap = Maps.newTreeMap();
				for(Map.Entry<Integer, List<Player>> entry : selections.entrySet()) {
					userIdSelectionMap.put(entry.getKey().toString(), entry.getValue().get(0).userId);
				}
				// Add the selection they made
				userIdSelectionMap.put(key.toString(), view.getTag());
				
				// The link is sent only if the player presses the link button in the confirmation.
				ActivityUtils.showConfirmationDialog(LinkSelectionCommonActivity.this,
					"By linking your accounts, your other account will no longer be accessible. Continue?",
							R.string._link,
							new View.OnClickListener() {
 								@Override
								public void onClick(View v) {
									attemptLink(userIdSelectionMap);
								}
							}
				);
			}
		};
		userOneButton.setOnClickListener(selectListener);
		userTwoButton.setOnClickListener(selectListener);
	}
	
	public void attemptLink(Map<String, Object> userIdSelectionMap) {
		// On success it shows a toast, unbinds the polling service if it is bound (nulling it so
		// unbind runs once), and clears the stack back to the home screen.
		ProgressCallback<Void> linkingCallback = new ProgressCallback<Void>(ActivityUtils.tr(R.string.link_selection_linking)) {
			@Override
			protected void onResult(Void result) throws RemoteClient.FriendlyException {
				ActivityUtils.makeToast(LinkSelectionCommonActivity.this, "Your account is now linked to the web.", Toast.LENGTH_LONG).show();
				if (pollingServiceConnection != null) {
					unbindService(pollingServiceConnection);
					pollingServiceConnection = null;
				}
				Intent intent = ActivityUtils.appIntent(HomeCommonActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		};
		if (linkType == 0) {  // Linking via Facebook
			// Uses the current Facebook access token as the credential for the link.
			core.linkManager.facebookLinkUsers(AccessToken.getCurrentAccessToken().getToken(), userIdSelectionMap, linkingCallback);
		} else if (linkType == 1) { // Linking via username and password
			// This path does not use linkingCallback; it passes the returned request token and
			// code expiry to the verification screen and finishes this one.
			core.ataAccountManager.initiateLinkUsers(username, password, userIdSelectionMap,
					new ProgressCallback<VerificationCodeInfo>("Loading...") {
						@Override
						protected void onResult(VerificationCodeInfo verificationCodeInfo) {
							Intent i = ActivityUtils.appIntent(LinkVerificationCommonActivity.class);
							i.putExtra("ATA_VERIFICATION_REQUEST_AUTH_TOKEN", verificationCodeInfo.requestAuthToken);
							i.putExtra("ATA_VERIFICATION_CODE_EXPIRATION", verificationCodeInfo.codeExpirationTime);
							startActivity(i);
							finish();
						}
			});
		}
	}
}
