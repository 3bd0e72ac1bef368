/*
 * Drives the startup login screen. On creation it logs in with a stored refresh token or, lacking
 * one, a temporary grant, and passes each grant type and parameter bundle to core.setupApplication
 * with one shared callback. That callback sends the server's reply to a verification screen, to a
 * tutorial screen for a new or unfinished account, or to success, where an optional startup notice
 * appears as a dialog or a separate screen. Screens started for results return through
 * onActivityResult, which turns their extras into a password or verification login, or into a
 * Facebook or account-login attempt. prevGrantType and prevParams hold the latest attempt so retry
 * and the result handlers can replay or inspect it.
 */
package ata.squid.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.dialogs.WebDialog;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.squid.common.debug.RealmSwitcherActivity;
import ata.squid.common.link.connect.LoginAccountCommonActivity;
import ata.squid.common.link.verification.LoginVerificationCommonActivity;
import ata.squid.common.tutorial.ChooseBannerCommonActivity;
import ata.squid.common.tutorial.ChooseUsernameCommonActivity;
import ata.squid.common.widget.SquidWebDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.StartupNotice;
import ata.squid.core.models.user.UserSplitTest;
import ata.squid.core.models.video_reward.VideoRewardData;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginCommonActivity extends Activity implements WebDialog.WebDialogListener {
    /**
     * LOGGED_IN_SUCCESSFULLY and BACK_PRESSED are set as this activity's own result.
     * ATTEMPT_LOGIN, ATA_LOGIN_REQUEST and ATA_ID_VERIFICATION are request codes for screens it
     * starts. FB_LOGIN and ATA_LOGIN are result codes that tutorial screens return to choose the
     * next login path.
     */
    public static int LOGGED_IN_SUCCESSFULLY = 2;
    public static int BACK_PRESSED = -2;
    public static int ATTEMPT_LOGIN = 191;
    public static int FB_LOGIN = 192;
    public static int ATA_LOGIN = 193;
    public static int GUEST_LOGIN = 194;
    public static int ATA_ID_VERIFICATION = 195;
    public static int ATA_LOGIN_REQUEST = 190;

    /**
     * Intent extra keys for tutorial screens: HAS_USERNAME marks a resumed tutorial, and LINK_INFO
     * carries the link_display_info JSON as a string.
     */
    public static String HAS_USERNAME = "ata.squid.common.HAS_USERNAME";
    public static String LINK_INFO = "ata.squid.common.LINK_INFO";

    /**
     * Private preferences file in which every login call sets the store promo and notification
     * prompt flags back to true.
     */
    public static final String HOME_PREFS = "home_screen_prefs";

    /**
     * Grant type and parameters of the latest login call. The reload button resends them and the
     * callbacks branch on the grant type, so login sets them before calling core.setupApplication.
     */
    protected String prevGrantType;
    protected Bundle prevParams;
    /**
     * Expiry last returned by the verification screen, sent back to it when a verification login
     * has to be redone; it is 0 if the extra was missing.
     */
    private long previousVerificationCodeExpiration;

    // Login background; set in onStart and released in onStop.
    private ImageView backgroundImageView;

    protected SquidApplication core;
    protected View reloadButton;
    protected ProgressBar spinner;
    protected View loginAsGuest;
    protected View realmSwitchButton;

    /**
     * The Facebook SDK only receives login results because onActivityResult forwards every result
     * to this manager.
     */
    protected CallbackManager callbackManager;

    public static final String LOGIN_USERNAME_KEY = "username";
    public static final String LOGIN_PASSWORD_KEY = "password";
    public static final String LOGIN_DEVICE_ID_KEY = "device_id";

    public static final String VERIFICATION_LOGIN_REQUEST_AUTH_TOKEN_KEY = "request_auth_token";
    public static final String VERIFICATION_LOGIN_PREVIOUS_EXPIRATION_KEY = "code_expiration_time";
    public static final String VERIFICATION_LOGIN_CODE_KEY = "verification_code";

    /**
     * Values compared with StartupNotice.type: a blocking notice gets no Close button and cannot
     * be cancelled.
     */
    public static final int STARTUP_NOTICE_BLOCKING = 1;
    public static final int STARTUP_NOTICE_GENERAL = 2;

    /**
     * Static, so all instances share it; tryLogin reads it to gate the first-view metric.
     */
    private static boolean seenLogin = false;
    /**
     * Set when the notice's link button was pressed with closeDialog true; onResume then finishes
     * this activity when the user comes back.
     */
    private boolean showingLink;
    protected StartupNotice startupNotice;

    /**
     * isDestroyed and isResumed track the lifecycle so the login callback shows a notice dialog
     * only on a live activity in the foreground and otherwise finishes.
     */
    protected boolean isDestroyed = false;

    protected boolean isResumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.d(getClass().getName(), "onCreate");
        super.onCreate(savedInstanceState);
        // Created before any login so that attemptFbLogin can register with it and
        // onActivityResult can forward to it.
        callbackManager = CallbackManager.Factory.create();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        core = SquidApplication.sharedApplication;

        // The views looked up below come from this layout, so it must be set first.
        setContentView(R.layout.login);

        TextView privacyPolicyText = (TextView) findViewById(R.id.login_privacy_policy_link);
        // Lets links inside the policy text respond to taps.
        privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());

        loginAsGuest = findViewById(R.id.login_guest);
        spinner = (ProgressBar) findViewById(android.R.id.progress);
        spinner.setIndeterminate(true);

        loginAsGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guest button re-runs the automatic login, which uses the temporary grant
                // when no refresh token is stored.
                tryLogin();
            }
        });

        reloadButton = findViewById(R.id.reload_button);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries the last attempt exactly, with the same parameters.
                login(prevGrantType, prevParams);
            }
        });

        realmSwitchButton = findViewById(R.id.home_realm_switch_btn);
        setRealmSwitchButtonVisibility(false);

        backgroundImageView = (ImageView)findViewById(R.id.login_background);

        // Login starts at once; it depends on the views found above.
        tryLogin();
    }
    private void openRealmSwitcher(View clicked) {
        startActivity(ActivityUtils.appIntent(RealmSwitcherActivity.class));
    }

    @Override
    protected void onDestroy() {
        DebugLog.d(getClass().getName(), "onDestroy");
        isDestroyed = true;
        super.onDestroy();
    }

    private void setRealmSwitchButtonVisibility(boolean show) {
        realmSwitchButton.setVisibility(View.GONE);
    }

    /**
     * Chooses the grant. With no stored refresh token, or with Utility.UUID_OVERRIDE set, it sends
     * a temporary grant with an empty bundle. Otherwise it sends a refresh_token grant carrying
     * the stored token. Example: token null gives the temporary grant, and the first-view metric
     * is pinged once.
     */
    private void tryLogin() {
        String refreshToken = core.getRefreshToken();
        if (refreshToken == null || Utility.UUID_OVERRIDE != null) {
            if (!seenLogin) core.metricsManager.pingEventOnce("login-oauth_first_view");
            login("urn:athinkingape:temporary:v1", Bundle.EMPTY);
        } else {
            Bundle params = new Bundle();
            params.putString("refresh_token", refreshToken);
            login("refresh_token", params);
        }
    }

    /**
     * Opens the verification screen again if the last attempt was a verification login, and
     * otherwise opens the account login screen. The extras are read from prevParams, so this must
     * follow a password or verification login that recorded them.
     */
    protected void attemptAtaLogin() {

        if ("verification".equals(prevGrantType)) {
            Intent loginIntent = ActivityUtils.appIntent(LoginVerificationCommonActivity.class);
            loginIntent.putExtra("ATA_VERIFICATION_REQUEST_AUTH_TOKEN",
                    prevParams.getCharSequence(LoginCommonActivity.VERIFICATION_LOGIN_REQUEST_AUTH_TOKEN_KEY).toString());
            loginIntent.putExtra("ATA_VERIFICATION_CODE_EXPIRATION", previousVerificationCodeExpiration);
            startActivityForResult(loginIntent, ATA_ID_VERIFICATION);
        } else {
            Intent loginIntent = ActivityUtils.appIntent(LoginAccountCommonActivity.class);
            //Login screen pre-fills username
            if ("password".equals(prevGrantType)) {
                loginIntent.putExtra("ATA_INITIAL_USERNAME",
                        prevParams.getCharSequence(LoginCommonActivity.LOGIN_USERNAME_KEY).toString());
            }

            startActivityForResult(loginIntent, ATA_LOGIN_REQUEST);
        }
    }

    protected void attemptFbLogin() {
        core.metricsManager.pingEvent("login-oauth_FB");

        // Registered on each call. On success the Facebook token is sent as a new login with the
        // Facebook grant. Cancel does nothing, and an error shows an alert.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Bundle params = new Bundle();
                        params.putString(
                                "facebook_access_token",
                                loginResult.getAccessToken().getToken());
                        login("urn:athinkingape:facebook:v1", params);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException e) {
                        ActivityUtils.showAlertDialog(LoginCommonActivity.this, e.getLocalizedMessage());
                    }
                }
        );

        // The SDK reports back through onActivityResult, which forwards to callbackManager and so
        // reaches the callback above.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(getResources().getStringArray(R.array.fb_read_permissions)));
    }

    /**
     * Shared by every login call. It handles the result of core.setupApplication and hides the
     * spinner before branching.
     */
    private final RemoteClient.Callback<JSONObject> loginCallback = new RemoteClient.Callback<JSONObject>() {
        // Parses startup_notice into a StartupNotice extra. Parse errors are swallowed, so the
        // tutorial still starts without the notice.
        private void attachStartupNotice(Intent intent, JSONObject response) {
            if (!response.isNull("startup_notice")) {
                StartupNotice notice;
                try {
                    notice = Model.create(StartupNotice.class, response.getJSONObject("startup_notice"));
                    intent.putExtra("startup_notice", notice);
                } catch (ModelException e) {
                } catch (JSONException e) {
                }
            }
        }

        // Builds and shows the notice dialog. cancellable decides whether it can be dismissed, and
        // the button texts are passed in left, right, bottom order.
        private void showWebDialog(final Context context, WebDialog.WebDialogListener listener, boolean cancellable, String title, String message, String leftButtonText, String rightButtonText, String bottomButtonText) {
            SquidWebDialog dialog = new SquidWebDialog(context, listener, message, true, cancellable, leftButtonText, rightButtonText, bottomButtonText);
            dialog.show();
        }

        @Override
        public void onFailure(RemoteClient.Failure e) {
            spinner.setVisibility(View.INVISIBLE);
            // A failed password or verification login shows the reload and guest buttons after a
            // one-second delay and offers a retry in the alert. Any other failure shows the reload
            // button at once with a plain alert.
            if ("password".equals(prevGrantType) || "verification".equals(prevGrantType)) {
                reloadButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadButton.setVisibility(View.VISIBLE);
                        loginAsGuest.setVisibility(View.VISIBLE);
                        setRealmSwitchButtonVisibility(true);
                    }
                }, 1000);
                ActivityUtils.showAlertDialog(LoginCommonActivity.this, e.friendlyMessage, new LoginCommonActivityRetryLoginClickListener(LoginCommonActivity.this));
            } else {
                reloadButton.setVisibility(View.VISIBLE);
                setRealmSwitchButtonVisibility(true);
                ActivityUtils.showAlertDialog(LoginCommonActivity.this, e.friendlyMessage);
            }
        }

        @Override
        public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
            spinner.setVisibility(View.INVISIBLE);
            // A reply with both keys means a verification code is required, so the verification
            // screen opens and nothing else is handled. A parse error returns silently with the
            // spinner hidden.
            if (response.has("request_auth_token") && response.has("code_expiration_time")) {
                try {
                    String requestAuthToken = response.getString("request_auth_token");
                    long verificationCodeExpiry = response.getLong("code_expiration_time");
                    startVerificationActivity(requestAuthToken, verificationCodeExpiry);
                    return;
                } catch (JSONException e) {
                    return;
                }
            }

            // Matches a reply whose keys are refresh_token plus, at most, link_display_info and
            // starter_avatar_variation. For example, {refresh_token, link_display_info} has length
            // 2 and passes. Any other extra key fails all three length cases and falls through to
            // the branches below.
            if (response.has("refresh_token") &&
                    (response.length() == 1 ||
                            (response.length() == 2 && (response.has("link_display_info") || response.has("starter_avatar_variation"))) ||
                            (response.length() == 3 && response.has("link_display_info") && response.has("starter_avatar_variation")))) {
                // then this is the first (empty) login with a uuid
                Intent tutorialIntent = ActivityUtils.appIntent(getFirstTutorialScreen());

                //attach link_display data
                try{
                    // getJSONObject throws when the key is absent; the catch means the extra is
                    // simply left out.
                    tutorialIntent.putExtra(LINK_INFO, response.getJSONObject("link_display_info").toString());
                } catch(JSONException e) {}

                // save starter avatar variation
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The variation is stored only the first time; an existing preference is kept.
                if (response.has("starter_avatar_variation") && !prefs.contains(UserSplitTest.FEATURE_STARTER_AVATAR_SELECTION)) {
                    try {
                        final int avatarVariation = response.getInt("starter_avatar_variation");
                        SharedPreferences.Editor prefEditor = prefs.edit();
                        prefEditor.putInt(UserSplitTest.FEATURE_STARTER_AVATAR_SELECTION, avatarVariation);
                        prefEditor.commit();
                    } catch (JSONException e) {}
                }

                //check for startup notice
                attachStartupNotice(tutorialIntent, response);

                // ATTEMPT_LOGIN lets the tutorial's FB_LOGIN or ATA_LOGIN result start the
                // matching login path in onActivityResultHelper.
                startActivityForResult(tutorialIntent, ATTEMPT_LOGIN);
            } else if (response.optBoolean("tutorial", false)) {
                // they dropped off on some part of the tutorial
                try {
                    // Split tests are updated before the tutorial screen opens.
                    if (!response.isNull("user_split_tests")) {
                        core.accountStore.updateUserSplitTests(response.getJSONObject("user_split_tests"));
                    }
                } catch (JSONException e) {}

                Intent tutorialIntent = ActivityUtils.appIntent(getContinueTutorialScreen());
                // A resumed tutorial already has a username, so it is flagged and opens
                // getContinueTutorialScreen instead of the first screen.
                tutorialIntent.putExtra(HAS_USERNAME, true);

                //check for startup notice
                attachStartupNotice(tutorialIntent, response);

                startActivityForResult(tutorialIntent, ATTEMPT_LOGIN);
            } else {
                // Set before any finish, so the caller sees success whether the notice path
                // finishes now or later.
                setResult(LOGGED_IN_SUCCESSFULLY);
                try {
                    // prevGrantType is non-null here because login sets it from a literal before
                    // setupApplication runs.
                    if(prevGrantType.equals("urn:athinkingape:facebook:v1")) {
                        pingLoginSuccessFBOnce();
                    } else if (prevGrantType.equals("password")) {
                        pingLoginSuccessATAOnce();
                    }

                    if (!response.isNull("startup_notice")) {
                        startupNotice = Model.create(StartupNotice.class, response.getJSONObject("startup_notice"));
                        // The right button text is the notice's own action text, or View if none,
                        // and is replaced for surveys.
                        String actionText = startupNotice.actionText != null ? startupNotice.actionText : "View";
                        if (startupNotice.isSurvey) actionText = "Take the survey";
    
                        String bottomButtonText = null;
                        if (startupNotice.dontShowAgainButton) {
                            bottomButtonText = "Don't show again";
                        }

                        WebDialog.WebDialogListener listener = LoginCommonActivity.this;
                        // A notice without a url loses its right button, and a blocking notice
                        // without a url also gets a null listener.
                        if(startupNotice.url == null || startupNotice.url.equals("")) {
                            // a blocking notice without a link gets no listener
                            if (startupNotice.type == STARTUP_NOTICE_BLOCKING) {
                                listener = null;
                            }
                            actionText = null;
                        }
    
                        String content = startupNotice.text;
                        // Only non-blocking notices get a Close button.
                        String leftButton = startupNotice.type != STARTUP_NOTICE_BLOCKING ? "Close" : null;
    
                        // the content URL takes precedence over the text
                        if (startupNotice.contentUrl != null) {
                            content = startupNotice.contentUrl;
                        } else if (!startupNotice.isSurvey && !startupNotice.dontShowAgainButton) {
                            // plain notice - launch the activity
                            finish();
    
                            // The notice is handed to its own screen as an extra. This activity
                            // finishes first, so nothing below runs.
                            final Intent intent = ActivityUtils.appIntent(StartupNoticeCommonActivity.class);
                            intent.putExtra("startup_notice", startupNotice);
    
                            startActivity(intent);
                            return;
                        }

                        boolean showingDialog = false;
                        // The dialog appears only while this activity is resumed and not finishing
                        // or destroyed. Otherwise the activity finishes and the notice is not
                        // shown. Once shown, the dialog's buttons end the activity through the
                        // listener methods.
                        if (!isFinishing() && !isDestroyed && isResumed) {
                            // we want to show in-app dialog
                            showWebDialog(LoginCommonActivity.this,
                                    listener,
                                    startupNotice.type != STARTUP_NOTICE_BLOCKING,
                                    ActivityUtils.tr(R.string.startup_notice_title).toString(),
                                    content,
                                    leftButton,
                                    actionText,
                                    bottomButtonText);
                            showingDialog = true;
                        }
                        if (!showingDialog) {
                            finish();
                        }
                    } else {
                        finish();
                    }
                } catch (JSONException e) {
                } catch (ModelException e) {
                }
            }
        }
    };

    /**
     * Subclasses can override which screen a resumed or a new tutorial opens.
     */
    protected Class<? extends Activity> getContinueTutorialScreen() {
        return ChooseBannerCommonActivity.class;
    }

    protected Class<? extends Activity> getFirstTutorialScreen() {
        return ChooseUsernameCommonActivity.class;
    }

    // Custom dialog methods
    public void onLeftButton(boolean closeDialog) {
        onCancel(closeDialog);
    }

    /**
     * Without a notice url, it closes only when closeDialog is true. With a url, it opens the url,
     * shows a toast if no app handles it, and records closeDialog so onResume finishes on return.
     */
    public void onRightButton(boolean closeDialog) {
        if (startupNotice == null || startupNotice.url == null) {
            if (closeDialog) {
                onCancel(false);
            }
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(startupNotice.url));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            ActivityUtils.makeToast(LoginCommonActivity.this, R.string.error_no_activity_handler, Toast.LENGTH_LONG).show();
        }
        showingLink = closeDialog;
    }

    public void onBottomButton(boolean closeDialog) {
        // Marks the notice's promotion as not to be shown again, then finishes.
        core.promotionManager.dontShowAgainPromotion(startupNotice.promotionId);
        finish();
    }

    /**
     * Every dismissal path ends the login screen.
     */
    public void onCancel(boolean closeDialog) {
        finish();
    }

    /**
     * Records the attempt, sets the two home-screen prompt flags, hides the retry controls and
     * shows the spinner, then hands off to core.setupApplication with the shared callback.
     */
    protected void login(String grantType, Bundle params) {
        prevGrantType = grantType;
        prevParams = params;

        SharedPreferences prefs = getSharedPreferences(HOME_PREFS, MODE_PRIVATE);
        prefs.edit().putBoolean("shouldShowStorePromoDlg", true).commit();
        prefs.edit().putBoolean("shouldAskNotificationPermissions", true).commit();

        reloadButton.setVisibility(View.GONE);
        loginAsGuest.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);

        core.setupApplication(grantType, params, loginCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded so the Facebook SDK can pick out its own request code.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // Reload is shown again on any return; the next login hides it.
        reloadButton.setVisibility(View.VISIBLE);

        onActivityResultHelper(requestCode, resultCode, data);
    }

    protected void onActivityResultHelper(int requestCode, int resultCode, Intent data) {
        // An OK from the account screen becomes a password grant with username, password and the
        // app set id as device_id.
        if (requestCode == ATA_LOGIN_REQUEST && resultCode == RESULT_OK) {
            Bundle params = new Bundle();
            params.putString("username", data.getStringExtra("username"));
            params.putString("password", data.getStringExtra("password"));
            params.putString("device_id", ATAApplication.sharedApplication.appSetId);

            prevParams = params;

            login("password", params);
        } else if (requestCode == ATA_ID_VERIFICATION && resultCode == RESULT_OK) {
            Bundle params = new Bundle();

            params.putString("verification_code", data.getStringExtra("verification_code"));
            params.putString("request_auth_token", data.getStringExtra("request_auth_token"));
            params.putString("device_id", ATAApplication.sharedApplication.appSetId);

            // The expiry defaults to 0 when the extra is missing.
            previousVerificationCodeExpiration = data.getLongExtra("code_expiration_time", 0);

            login("verification", params);
        } else if (requestCode == ATTEMPT_LOGIN && resultCode == ATA_LOGIN) {
            attemptAtaLogin();
        } else if  (requestCode == ATTEMPT_LOGIN && resultCode == FB_LOGIN) {
            attemptFbLogin();
        }
    }


    /**
     * Uses the same extras as the verification branch of attemptAtaLogin, filled from the server
     * reply.
     */
    protected void startVerificationActivity(String requestAuthToken, long verificationCodeExpiry) {
        Intent loginIntent = ActivityUtils.appIntent(LoginVerificationCommonActivity.class);
        loginIntent.putExtra("ATA_VERIFICATION_REQUEST_AUTH_TOKEN", requestAuthToken);
        loginIntent.putExtra("ATA_VERIFICATION_CODE_EXPIRATION", verificationCodeExpiry);
        startActivityForResult(loginIntent, ATA_ID_VERIFICATION);
    }

    @Override
    protected void onResume() {
        DebugLog.d(getClass().getName(), "onResume");
        isDestroyed = false;
        isResumed = true;
        super.onResume();
        SquidApplication sharedApplication = SquidApplication.sharedApplication;
        if (sharedApplication != null) {
            VideoRewardData visData = sharedApplication.videoRewardData;
        }
        // Coming back from a link opened by the notice's right button ends the login screen.
        if (showingLink) {
            onCancel(false);
        }
    }

    /**
     * Hooks for subclasses, called on each successful password or Facebook login respectively.
     */
    protected void pingLoginSuccessATAOnce(){}

    protected void pingLoginSuccessFBOnce(){}

    @Override
    protected void onPause () {
        DebugLog.d(getClass().getName(), "onPause");
        super.onPause();
        // Cleared so that a login reply arriving while paused finishes instead of showing a
        // dialog.
        isResumed = false;
    }

    protected void onStart() {
        super.onStart();

        backgroundImageView.setImageResource(R.drawable.login_background);
    }

    protected void onStop() {
        DebugLog.d(getClass().getName(), "onStop");
        super.onStop();

        backgroundImageView.setImageDrawable(null);
    }

    @Override
    public void onBackPressed() {
        spinner.setVisibility(View.INVISIBLE);
        // The caller receives BACK_PRESSED instead of LOGGED_IN_SUCCESSFULLY.
        setResult(BACK_PRESSED);
        super.onBackPressed();
    }
}
