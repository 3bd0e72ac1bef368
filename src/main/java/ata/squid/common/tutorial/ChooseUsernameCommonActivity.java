/*
 * Tutorial screen where a new player picks a username. As they type, each candidate is checked
 * against two local lists or sent to the registration manager, and the reply sets the field's
 * border, an available or unavailable label and, for taken names, the autocomplete drop-down of
 * suggestions. All UI setup happens in onLogin, which fills the fields shared by the text watcher,
 * the network callback and the setup helpers. Accepting a name, by button or by the keyboard's
 * done action, asks the server to create the game user and moves on when the progress dialog is
 * dismissed. A separate dialog lets players with an existing account leave with a result naming
 * the login to use.
 */
package ata.squid.common.tutorial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.CustomAutoCompleteTextView;
import ata.core.clients.RemoteClient;
import ata.squid.common.LoginCommonActivity;
import ata.squid.common.R;
import ata.squid.common.widget.SkinnedAlertDialog;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.UserNameSuggestionResult;
import ata.squid.util.UsernameInputFilter;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseUsernameCommonActivity extends TutorialActivity {

	/**
	 * Set to true on each onLogin and cleared once the text reaches a length from 1 to 25.
	 */
	public boolean notValidatedOnce = true;

	/**
	 * Every suggestion the server has returned, so acceptUsername can tell whether the chosen name
	 * came from a suggestion.
	 */
	public List<String> suggestedUserNameList;
	/**
	 * Names judged available, checked before any request so retyping a known good name needs no
	 * round trip; setupForValidUserName keeps it free of duplicates.
	 */
	public List<String> availableUserNameList;
	/**
	 * The field's right padding from the layout, saved before onLogin sets it to 0, so
	 * setupUserNameInvalidAction can give that space back to the suggestion button.
	 */
	public int userNamePaddingRight;

	// View for userName
	public CustomAutoCompleteTextView usernameView;

	// View for name validation indication
	public TextView userNameAvailabilityText;

	// View for name suggestion
	public TextView nameValidSuggest;

	// Progress indicator
	public ProgressBar userNameSuggestProgress;

	/**
	 * Maps a taken name, as typed, to the suggestions returned for it; a hit skips the server and
	 * reuses them.
	 */
	public Map<String, ImmutableList<String>> userNameSuggestionCache;

	/**
	 * Disabled while a create request is in flight and enabled again only on failure.
	 */
	public View chooseUsernameButton;

	/**
	 * Subclasses may override this to send the player elsewhere after the account is created;
	 * gotoNextScreen is its only caller.
	 */
	protected Class<? extends Activity> getNextActivity() {
		return ChooseBannerCommonActivity.class;
	}

	@Override
	protected void onLogin() throws RemoteClient.FriendlyException {
		// Must run first because it sets metricsManager, which the ping below uses.
		super.onLogin();
		notValidatedOnce = true;
		metricsManager.pingTutorial(getResources().getString(R.string.tutorial_choose_username_screen));

		setContentView(R.layout.tutorial_choose_username);
		final SquidApplication core = (SquidApplication) getApplication();
		final TextView charsLeftView = (TextView) findViewById(R.id.tutorial_choose_username_characters_left);

		usernameView = (CustomAutoCompleteTextView) findViewById(R.id.tutorial_choose_username_username);
		nameValidSuggest = (TextView) findViewById(R.id.tutorial_choose_username_suggest_text);
		userNameAvailabilityText = (TextView) findViewById(R.id.tutorial_choose_username_availability);
		userNameSuggestProgress = (ProgressBar) findViewById(R.id.tutorial_choose_username_suggestion_progressbar);
		userNameSuggestProgress.setVisibility(View.GONE);
		// The caches and lists are rebuilt on each onLogin, so cached suggestions and available
		// names start empty.
		userNameSuggestionCache = Maps.newHashMap();
		suggestedUserNameList = new ArrayList<String>();
		availableUserNameList = new ArrayList<String>();

		// Captured here, before the right padding is set to 0 further down, so the layout value is
		// what gets restored.
		userNamePaddingRight = usernameView.getPaddingRight();

		// Init UI settings
		userNameAvailabilityText.setVisibility(View.INVISIBLE);
		nameValidSuggest.setVisibility(View.GONE);

		chooseUsernameButton = findViewById(R.id.tutorial_choose_username_choose);

		TextView existingView = (TextView) findViewById(R.id.tutorial_choose_username_existing);

		String linkStr = getIntent().getStringExtra(LoginCommonActivity.LINK_INFO);
		JSONObject linkInfo = null;
		// A missing or unparsable link extra leaves linkInfo null, which shows the
		// existing-account option instead of the link row.
		if (linkStr != null) {
			try {
				linkInfo = new JSONObject(linkStr);
			} catch (JSONException e) {}
		}

		View linkView = findViewById(R.id.tutorial_choose_username_link);

		// If they are linking, don't show options to login
		if (linkInfo != null) {
			existingView.setVisibility(View.GONE);
			ImageView linkImage = (ImageView) findViewById(R.id.tutorial_choose_username_link_image);
			TextView linkText = (TextView) findViewById(R.id.tutorial_choose_username_link_text);
			// If neither key is present, or a JSONException is thrown, the badge and text keep
			// their layout defaults but the link row is still shown.
			try {
				// keys are account type ids: 20 for ATA, 14 for Facebook
				if (linkInfo.has(String.valueOf(20))) {
					linkImage.setImageResource(R.drawable.ata_badge);
					linkText.setText(linkInfo.getString(String.valueOf(20)));
				} else if (linkInfo.has(String.valueOf(14))) {
					linkImage.setImageResource(R.drawable.facebook_badge);
					linkText.setText(linkInfo.getString(String.valueOf(14)));
				}
			} catch (JSONException e) {
			}
			linkView.setVisibility(View.VISIBLE);
		} else {
			linkView.setVisibility(View.GONE);
			existingView.setVisibility(View.VISIBLE);
		}
		existingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The order must match the switch below: position 0 gives FB_LOGIN, position 1
				// gives ATA_LOGIN.
				Item[] items = new Item[] {

				new Item("Login with Facebook", R.drawable.facebook_badge), new Item("Login with ATA", R.drawable.ata_badge)
				};

				ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(ChooseUsernameCommonActivity.this, android.R.layout.select_dialog_item,
						android.R.id.text1, items) {
					@Override
					public View getView(int pos, View convertView, ViewGroup parent) {
						View view = super.getView(pos, convertView, parent);
						TextView textView = (TextView) view.findViewById(android.R.id.text1);
						textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
						// The icon comes from items by position, and ArrayAdapter takes the row
						// text from Item.toString.
						textView.setCompoundDrawablesWithIntrinsicBounds(items[pos].resIcon, 0, 0, 0);
						// Converts 5 dp to pixels with rounding: at density 2.0 that is 5 * 2.0 +
						// 0.5 = 10.5, truncated to 10.
						textView.setCompoundDrawablePadding((int) (5 * getResources().getDisplayMetrics().density + 0.5f));
						return view;
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(ChooseUsernameCommonActivity.this);
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
						// restart runs before the result is set and the activity finishes, so the
						// caller receives the chosen login constant; any other position finishes
						// with no result set.
						core.restart();
						switch (item) {
						case (0):
							setResult(LoginCommonActivity.FB_LOGIN);
							break;
						case (1):
							setResult(LoginCommonActivity.ATA_LOGIN);
							break;
						}
						finish();
					}
				});

				AlertDialog a = builder.create();
				a.show();
			}
		});

		// for the suggestion icon
		usernameView.setPadding(usernameView.getPaddingLeft(), usernameView.getPaddingTop(), 0, usernameView.getPaddingBottom());

		usernameView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence charSequence, int start, int before, int count) {
				int maxLength = getResources().getInteger(R.integer.username_max_length);
				// This goes below zero only when the text is longer than the configured maximum,
				// and then the label takes the no-characters-remaining colour.
				int remainingLength = maxLength - charSequence.length();

				charsLeftView.setText(remainingLength + " characters left");
				if (remainingLength < 0) {
					charsLeftView.setTextColor(getResources().getColor(R.color.choose_username_no_characters_remaining));
				} else {
					charsLeftView.setTextColor(getResources().getColor(R.color.choose_username_characters_remaining));
				}

				// dismiss previous suggestion if user is still typing
				usernameView.dismissDropDown();

				// Only lengths from 1 to 25 are checked; empty or longer text just restyles the
				// field and sends no request.
				if (charSequence.length() > 0 && charSequence.length() <= 25) {
					notValidatedOnce = false;

					// Quick validation with local map and then server request if not found
					if (userNameSuggestionCache.containsKey(charSequence.toString())) {
						setupForInvalidUserName(charSequence.length(), true, true);
						setupUserNameInvalidAction(charSequence.toString(), charSequence.toString(),
								userNameSuggestionCache.get(charSequence.toString()), userNamePaddingRight);
					} else if (availableUserNameList.contains(charSequence.toString())) {
						setupForValidUserName(charSequence.toString(), true);
					} else {
						usernameView.setBorder(true);
						// Pending state while the reply is awaited: the progress bar stands in for
						// the availability label and the suggestion link.
						usernameView.setBorderColor(0xffffff00);
						userNameAvailabilityText.setVisibility(View.INVISIBLE);
						nameValidSuggest.setVisibility(View.GONE);
						userNameSuggestProgress.setVisibility(View.VISIBLE);

						core.registrationManager.getUserNameRecommendation(charSequence.toString(), 2,
								7, new NameSuggestionResultCallback<UserNameSuggestionResult>() {
									@Override
									protected void onResult(UserNameSuggestionResult result) {
										// Only update the views if the result is for the current input
										if (charSequence.toString().equals(result.userNameGiven)) {
											// A valid name goes into availableUserNameList through
											// setupForValidUserName, so typing it again is
											// answered locally.
											if (result.userNameValid) {
												setupForValidUserName(charSequence.toString(), true);

											} else if (result.userNameSuggestions != null) {
												// Taken names that come with suggestions are cached,
												// so typing the same text later takes the cache
												// branch above.
												suggestedUserNameList.addAll(result.userNameSuggestions.asList());
												userNameSuggestionCache.put(result.userNameGiven, result.userNameSuggestions);
												setupUserNameInvalidAction(charSequence.toString(), result.userNameGiven,
														result.userNameSuggestions, userNamePaddingRight);
												// Running after setupUserNameInvalidAction lets the
												// length check hide the suggestion link again for
												// names of 3 characters or fewer.
												setupForInvalidUserName(charSequence.length(), true, true);
											} else {
												// A taken name with no suggestions gets the
												// unavailable styling without the suggestion link.
												setupForInvalidUserName(charSequence.length(), false, true);
											}
										} else {
											// A reply for an earlier input still fills the cache
											// and the suggestion list so retyping that name is
											// answered locally; a valid earlier name is not
											// recorded.
											if (result.userNameValid) {

											} else if (result.userNameSuggestions != null) {
												userNameSuggestionCache.put(result.userNameGiven, result.userNameSuggestions);
												suggestedUserNameList.addAll(result.userNameSuggestions.asList());
											}
										}
									}

									@Override
									protected void onComplete() {
									}
								});
					}

				} else {
					// Any progress bar left from a request for a shorter text is hidden here.
					userNameSuggestProgress.setVisibility(View.GONE);
					// Above 30 characters the border takes the unavailable colour, and from 26 to
					// 30 the pending colour; for example 28 characters take the second branch.
					if (charSequence.length() > 30) {
						usernameView.setBorderColor(0xffff0000);
						usernameView.setBorder(true);
						userNameAvailabilityText.setVisibility(View.INVISIBLE);
					} else if (charSequence.length() > 25) {
						usernameView.setBorderColor(0xffffff00);
						usernameView.setBorder(true);
						userNameAvailabilityText.setVisibility(View.INVISIBLE);
						usernameView.setPadding(usernameView.getPaddingLeft(), usernameView.getPaddingTop(), 0,
								usernameView.getPaddingBottom());
					} else if (charSequence.length() == 0) {
						usernameView.setBorder(false);
						userNameAvailabilityText.setVisibility(View.INVISIBLE);
						nameValidSuggest.setVisibility(View.GONE);
						userNameSuggestProgress.setVisibility(View.GONE);
						usernameView.setPadding(usernameView.getPaddingLeft(), usernameView.getPaddingTop(), 0,
								usernameView.getPaddingBottom());
					}
				}
				// Applied after every branch, so text under 3 characters never shows the
				// suggestion link.
				if (charSequence.length() < 3) {
					nameValidSuggest.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		// The length filter and the remaining-characters label read the same resource.
		usernameView.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(getResources().getInteger(R.integer.username_max_length)), new UsernameInputFilter() });
		usernameView.setOnEditorActionListener(new DoneOnEditorActionListener());

		chooseUsernameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				acceptUsername();
			}
		});

	}

	/**
	 * Handles only the done action, hiding the keyboard and then accepting the name; returning
	 * false leaves other actions to the default handling.
	 */
	class DoneOnEditorActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				acceptUsername();
				return true;
			}
			return false;

		}
	}

	/**
	 * Counts showSuggestion calls; its parity decides whether the next call opens or closes the
	 * drop-down.
	 */
	public int clickCounter = 0;

	/**
	 * Toggles the drop-down: the first call (count 1) pings and shows it, the second (count 2)
	 * dismisses it, and so on.
	 */
	public void showSuggestion(View sue) {
		clickCounter++;
		if (clickCounter % 2 == 1) {
			metricsManager.pingTutorial(getResources().getString(R.string.tutorial_suggest_name_click));
			usernameView.showDropDown();
		} else {
			usernameView.dismissDropDown();
		}
	}

	private void acceptUsername() {
		// Blocks a second create request while one is pending; only onFailure enables the button
		// again.
		chooseUsernameButton.setEnabled(false);
		// Pings only when the submitted text exactly matches a name the server suggested.
		if (suggestedUserNameList.contains(usernameView.getText().toString())) {
			metricsManager.pingTutorial(getResources().getString(R.string.tutorial_suggest_name_click));
		}
		final SquidApplication core = (SquidApplication) getApplication();
		final SkinnedProgressDialog progressDialog = ActivityUtils.showProgressDialog(ChooseUsernameCommonActivity.this, "Creating account...");
		// Dismissing the dialog is the only route to the next screen, and onSuccess triggers it.
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				gotoNextScreen();
			}
		});
		// This ping is sent on every accept attempt, not only the first.
		metricsManager.pingTutorial(getResources().getString(R.string.tutorial_first_attempt_create));
		RemoteClient.Callback<JSONObject> listener = new RemoteClient.Callback<JSONObject>() {
			@Override
			public void onFailure(RemoteClient.Failure error) {
				if (!isFinishing()) {
					// hide rather than dismiss keeps the dismiss listener from firing, so a failed
					// request stays on this screen; nothing is shown once the activity is
					// finishing.
					progressDialog.hide();
					chooseUsernameButton.setEnabled(true);
					final SkinnedAlertDialog dialog = new SkinnedAlertDialog(ChooseUsernameCommonActivity.this);
					dialog.setMessage(error.friendlyMessage);
					dialog.setIcon(android.R.drawable.ic_dialog_alert);
					dialog.addButton("OK", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}

			@Override
			public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
				ChooseUsernameCommonActivity.this.metricsManager.pingTutorial(ChooseUsernameCommonActivity.this.getResources().getString(
						R.string.tutorial_name_chosen_success));

				// user name successfully chosen, go ahead with creation and transition to tutorial
				// Dismissing fires the listener above, which moves on; if the dialog was already
				// closed, the next screen has already been started.
				ActivityUtils.dismissDialog(progressDialog);
			}
		};

		// Sends the refresh token and the current text; the JSON reply is not read, it only leads
		// to the dialog being dismissed.
		core.registrationManager.createGameUser(core.getRefreshToken(), usernameView.getText().toString(), listener);
	}

	/**
	 * Forwards the incoming extras to the next screen, then finishes so back navigation does not
	 * return here.
	 */
	private void gotoNextScreen() {
		Intent intent = ActivityUtils.appIntent(getNextActivity());
		// forward the incoming extras

		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}

		startActivity(intent);
		finish();
	}

	/**
	 * Backs the drop-down that showSuggestion opens and closes.
	 */
	private void setUserNameRecommendationAdapter(CustomAutoCompleteTextView textView, ImmutableList<String> strings) {
		ArrayAdapter<String> nameSuggestAdapter = new ArrayAdapter<String>(this, R.layout.tutorial_choose_username_item, strings);
		textView.setAdapter(nameSuggestAdapter);
	}

	/**
	 * Marks the name available and records it; showViews false leaves the label and border
	 * visibility unchanged, though both callers pass true.
	 */
	private void setupForValidUserName(String validUserName, boolean showViews) {
		userNameSuggestProgress.setVisibility(View.GONE);
		userNameAvailabilityText.setText(ActivityUtils.tr(R.string.tutorial_choose_username_available));
		userNameAvailabilityText.setTextColor(getResources().getColor(R.color.green));
		nameValidSuggest.setVisibility(View.GONE);
		usernameView.setBorderColor(0xff00ff00);
		userNameSuggestProgress.setVisibility(View.GONE);

		if (!availableUserNameList.contains(validUserName)) {
			availableUserNameList.add(validUserName);
		}

		if (showViews) {
			userNameAvailabilityText.setVisibility(View.VISIBLE);
			usernameView.setBorder(true);
		}
	}

	// Show the button for suggestion if applicable
	private void setupForInvalidUserName(int length, boolean showSuggestions, boolean showViews) {
		userNameSuggestProgress.setVisibility(View.GONE);
		usernameView.setBorderColor(0xffff0000);
		userNameAvailabilityText.setText(ActivityUtils.tr(R.string.tutorial_choose_username_unavailable));
		userNameAvailabilityText.setTextColor(getResources().getColor(R.color.red));
		if (showViews) {
			userNameAvailabilityText.setVisibility(View.VISIBLE);
			usernameView.setBorder(true);
		}
		nameValidSuggest.setVisibility(showSuggestions && length > 3 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Points the drop-down at these suggestions, gives back the saved right padding for the
	 * button, and shows the suggestion link regardless of length.
	 */
	private void setupUserNameInvalidAction(String inputUserName, String validatedUserName, ImmutableList<String> suggestions,
			int userNamePaddingRight) {
		setUserNameRecommendationAdapter(usernameView, suggestions);

		// Shrink the view to push the suggestion button to the right
		usernameView.setPadding(usernameView.getPaddingLeft(), usernameView.getPaddingTop(), userNamePaddingRight, usernameView.getPaddingBottom());

		// show suggestions
		nameValidSuggest.setVisibility(View.VISIBLE);
	}

	/**
	 * A row of the login choice dialog: its label and the icon drawn before it.
	 */
	static class Item {
		final String label;
		final int resIcon;

		Item(String label, int resIcon) {
			this.label = label;
			this.resIcon = resIcon;
		}

		/**
		 * ArrayAdapter shows this text in each dialog row.
		 */
		@Override
		public String toString() {
			return label;
		}
	}
}
