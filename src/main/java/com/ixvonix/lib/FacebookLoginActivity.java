/*
 * Adds a login flow to an activity: a uid held by DeviceInfo means logged in; otherwise an open
 * uid and login type saved in preferences are sent to the server, and if those are missing a
 * Facebook login with the public_profile permission runs first to create them. A server status of
 * 1 leads to taking the Facebook profile name and picture, downloading the picture and registering
 * the social account. Each path reports to the LoginCallback, and a loading indicator is shown
 * while server or download work runs. onActivityResult must pass results to the CallbackManager so
 * the Facebook login can complete.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.torberio.liveemoji.R;

import java.io.File;
import java.util.Arrays;

public class FacebookLoginActivity extends BaseActivity {

    /**
     * Stored as the open type after a Facebook login and sent as the login type to both server
     * requests.
     */
    private static final int LOGIN_TYPE_FACEBOOK = 5;
    private static final String TAG = FacebookLoginActivity.class.getSimpleName();
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate and before any LoginManager call this activity makes.
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    /**
     * True when either preference is unset: an empty open uid or an open type still at its -1
     * default; unlike ensureLoggedIn it ignores DeviceInfo's uid.
     */
    protected boolean isLoginRequired() {
        Context context = getApplicationContext();
        String openUid = PreferenceHelper.getString(context, PreferenceHelper.OPEN_UID_KEY);
        int type = PreferenceHelper.getInt(context, PreferenceHelper.OPEN_TYPE_KEY, -1);
        return TextUtils.isEmpty(openUid) || type == -1;
    }

    /**
     * A non-null uid reports success at once, with no network call. Otherwise stored
     * credentials go straight to the server, and without them Facebook login runs first.
     */
    protected void ensureLoggedIn(LoginCallback callback) {
        Context context = getApplicationContext();
        String uid = DeviceInfo.getUid();
        if (uid == null) {
            String openUid = PreferenceHelper.getString(context, PreferenceHelper.OPEN_UID_KEY);
            int type = PreferenceHelper.getInt(context, PreferenceHelper.OPEN_TYPE_KEY, -1);
            // Same test as isLoginRequired, applied only when DeviceInfo holds no uid.
            if (TextUtils.isEmpty(openUid) || type == -1) {
                // Login to facebook first, then login to server.
                if (callback != null) {
                    // Facebook login is skipped entirely when the callback is null, so a null
                    // callback with no stored credentials does nothing.
                    loginWithFacebook(callback);
                }
            } else {
                // loginToServer accepts a null callback: it then shows no indicator and reports
                // nothing, but still stores the uid, nickname and avatar on success.
                loginToServer(type, openUid, callback);
            }
        } else {
            if (callback != null) {
                callback.onLoginSuccess();
            }
        }

    }

    private void loginWithFacebook(final LoginCallback callback) {
        // Created once and reused; onActivityResult forwards results only once it exists.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        // A new callback is registered on each call, each capturing that call's LoginCallback.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                onLoginResult(loginResult);
            }

            public void onLoginResult(LoginResult loginResult) {
                // Reads the SDK's current token rather than one taken from loginResult; when it is
                // null nothing is stored and the callback gets no call.
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken != null) {
                    // The open uid comes from AppUtils.sha1Pair over the token's user id and
                    // DeviceInfo's uid secret; it is saved with the Facebook type before the
                    // server call, so a later ensureLoggedIn can go straight to the server.
                    String openUid = AppUtils.sha1Pair(accessToken.getUserId(), DeviceInfo.getUidSecret());
                    PreferenceHelper.putString(FacebookLoginActivity.this, PreferenceHelper.OPEN_UID_KEY, openUid);
                    PreferenceHelper.putInt(FacebookLoginActivity.this, PreferenceHelper.OPEN_TYPE_KEY,
                            LOGIN_TYPE_FACEBOOK);
                    loginToServer(LOGIN_TYPE_FACEBOOK, openUid, callback);
                }
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onLoginCancel();
                }
            }

            @Override
            public void onError(FacebookException exception) {
                if (callback != null) {
                    callback.onFacebookError(exception);
                }
            }
        });
        // Starts the Facebook login UI; its result returns through onActivityResult into
        // callbackManager, which then calls the callback registered above.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
    }

    /**
     * Outcomes: a non-zero response code goes to onLoginError with code and message; status 0
     * stores uid, nickname and avatar and reports success; status 1 moves to registration; any
     * other status goes to onLoginError with status and reason.
     */
    private void loginToServer(final int loginType, final String openUid, final LoginCallback callback) {

        if (callback != null) {
            // The indicator is shown only when there is a callback, but it is hidden on every
            // response.
            LoadingIndicator.show(this);
        }

        SocialLoginRequest request = new SocialLoginRequest(loginType, openUid);
        request.execute(new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                LoadingIndicator.hide();
                LoginResponse loginResponse = (LoginResponse) response;
                if (response.code == 0) {
                    if (loginResponse.status == 0) {
                        // Setting the uid makes later ensureLoggedIn calls succeed without
                        // contacting the server.
                        DeviceInfo.setUid(loginResponse.uid);
                        DeviceInfo.setNickname(loginResponse.nickname);
                        DeviceInfo.setAvatarUrl(loginResponse.avatarUrl);
                        if (callback != null) {
                            callback.onLoginSuccess();
                        }
                    } else if (loginResponse.status == 1) {
                        // Need to register to social account.
                        fetchProfileAvatar(loginType, openUid, callback);
                    } else {
                        if (callback != null) {
                            callback.onLoginError(loginResponse.status, loginResponse.reason);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onLoginError(response.code, response.message);
                    }
                }
            }

        });
    }

    /**
     * Uses the profile the Facebook SDK currently holds; its 200x200 picture is downloaded to the
     * file social_avatar in StoragePaths' data directory.
     */
    private void fetchProfileAvatar(final int loginType, final String openUid, final LoginCallback callback) {
        if (callback != null) {
            LoadingIndicator.show(this);
        }
        Profile profile = Profile.getCurrentProfile();
        if (profile != null) {
            final String nickName = profile.getName();
            Uri imageUri = profile.getProfilePictureUri(200, 200);
            final String avatarPath = StoragePaths.getDataDir() + File.separator + "social_avatar";
            DownloadManager downloadManager = new DownloadManager();
            downloadManager.download(imageUri.toString(), avatarPath, new DownloadManager.DownloadListener() {
                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onComplete(int status, int statusCode) {
                    LoadingIndicator.hide();
                    // A download status of 0 binds with the saved picture path; any other status
                    // still binds, with a null avatar path, so a failed download does not stop
                    // registration.
                    if (status == 0) {
                        bindSocialAccount(loginType, openUid, nickName, avatarPath, callback);
                    } else {
                        bindSocialAccount(loginType, openUid, nickName, null, callback);
                    }
                }
            });
        } else {
            // Something's wrong.
            LoadingIndicator.hide();
            // With no current profile the bind fails at once with code -20 and the
            // error_fetching_social_info string.
            if (callback != null) {
                callback.onBindError(-20, getString(R.string.error_fetching_social_info));
            }
        }
    }

    /**
     * Registers the social account with the name and optional avatar path; status 0 stores the
     * same fields as a login and reports success, while any other status or response code goes to
     * onBindError rather than onLoginError.
     */
    private void bindSocialAccount(int loginType, String openUid, String nickName, String avatarPath, final LoginCallback callback) {
        if (callback != null) {
            LoadingIndicator.show(this);
        }
        SocialRegisterRequest request = new SocialRegisterRequest(loginType, openUid, nickName, avatarPath);
        request.execute(new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                LoadingIndicator.hide();
                if (response.code == 0) {
                    RegisterResponse registerResponse = (RegisterResponse) response;
                    if (registerResponse.status == 0) {
                        DeviceInfo.setUid(registerResponse.uid);
                        DeviceInfo.setNickname(registerResponse.nickname);
                        DeviceInfo.setAvatarUrl(registerResponse.avatarUrl);
                        if (callback != null) {
                            callback.onLoginSuccess();
                        }
                    } else {
                        if (callback != null) {
                            callback.onBindError(registerResponse.status, registerResponse.reason);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onBindError(response.code, response.message);
                    }
                }
            }
        });
    }

    /**
     * This resets the stored values to the defaults isLoginRequired checks. Clearing the uid
     * stops ensureLoggedIn from succeeding at once.
     */
    protected void logout() {
        LoginManager.getInstance().logOut();
        PreferenceHelper.putString(this, PreferenceHelper.OPEN_UID_KEY, "");
        PreferenceHelper.putInt(this, PreferenceHelper.OPEN_TYPE_KEY, -1);
        // With the uid null and both preferences back at their defaults, the next ensureLoggedIn
        // goes through loginWithFacebook again.
        DeviceInfo.setUid(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            // Forwarding is required for the Facebook login started in loginWithFacebook to
            // deliver onSuccess, onCancel or onError.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * onLoginError carries a server status or response code, onBindError the same for registration
     * or -20 when no profile is available, and onFacebookError and onLoginCancel come from the
     * Facebook step.
     */
    public interface LoginCallback {
        void onLoginSuccess();

        void onLoginError(int status, String statusMessage);

        void onFacebookError(FacebookException exception);

        void onLoginCancel();

        void onBindError(int status, String statusMessage);
    }
}
