// Stand-in for the Facebook SDK (login): sign-in shows no Facebook screen; it ends, as that screen would, with the
// account a test or the start has set as current (AccessToken.setCurrentAccessToken), or with cancel when none is set.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {

    public static final int LOGIN_REQUEST_CODE = 64206;

    private static LoginManager instance;

    private CallbackManager.Impl callbackManager;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        // A manager not made by CallbackManager.Factory fails here with ClassCastException; the
        // real SDK throws FacebookException.
        this.callbackManager = (CallbackManager.Impl) callbackManager;
        this.callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                AccessToken token = AccessToken.getCurrentAccessToken();
                if (resultCode == Activity.RESULT_OK && token != null) {
                    callback.onSuccess(new LoginResult(token));
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    /**
     * The sign-in screen's result arrives on the main thread after this returns.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The result goes straight to the manager saved by registerCallback, never through the
        // activity's onActivityResult; without that earlier call it is dropped.
        final CallbackManager.Impl manager = callbackManager;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int resultCode = AccessToken.getCurrentAccessToken() != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
                if (manager != null) {
                    manager.onActivityResult(LOGIN_REQUEST_CODE, resultCode, null);
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
