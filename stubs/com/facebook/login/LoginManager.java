// Stand-in for the Facebook SDK's login: answers at once with an access token it makes for the Facebook user ("user:random").
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    // A test may set one of these; the next login then reports it instead of a token, or signs in that Facebook user.
    public static boolean cancelNextLogin;
    public static FacebookException nextLoginError;
    public static String nextUser;

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Answers synchronously within this call and ignores the permissions, the activity and the
     * CallbackManager, unlike the SDK, which opens a login screen and answers later through that
     * CallbackManager.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        FacebookException error = nextLoginError;
        boolean cancel = cancelNextLogin;
        String user = nextUser != null ? nextUser : "fb-device"; // the Facebook user of this device
        nextLoginError = null;
        cancelNextLogin = false;
        nextUser = null;
        if (cancel) {
            callback.onCancel();
        } else if (error != null) {
            callback.onError(error);
        } else {
            AccessToken accessToken = new AccessToken(user + ":" + UUID.randomUUID());
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        }
    }
}
