// Stand-in for the Facebook SDK's login: answers at once with an access token it makes.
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

    // A test may set one of these; the next login then reports it instead of a token.
    public static boolean cancelNextLogin;
    public static FacebookException nextLoginError;

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        FacebookException error = nextLoginError;
        boolean cancel = cancelNextLogin;
        nextLoginError = null;
        cancelNextLogin = false;
        if (cancel) {
            callback.onCancel();
        } else if (error != null) {
            callback.onError(error);
        } else {
            AccessToken accessToken = new AccessToken(UUID.randomUUID().toString());
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        }
    }
}
