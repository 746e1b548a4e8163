/*
 * Menu screen showing the signed-in user's avatar and nickname, plus sign-in, logout, feedback, a
 * rating popup, CleanWindow settings, about, terms and privacy links. onCreate binds every view
 * with this activity as the one click listener, then builds the rating popup and applies the login
 * state. onClick dispatches on the clicked view id and covers both the menu and the popup's
 * buttons. Each onResume asks the feedback service for the unread count to show or hide a red
 * badge.
 */
package com.torberio.liveemoji.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alibaba.sdk.android.feedback.util.IWxCallback;
import com.facebook.FacebookException;
import com.ixvonix.lib.DeviceInfo;
import com.ixvonix.lib.FacebookLoginActivity;
import com.squareup.picasso.Picasso;
import com.torberio.liveemoji.R;

public class MenuActivity extends FacebookLoginActivity implements View.OnClickListener {

    private static final String TAG = MenuActivity.class.getSimpleName();

    private View menuLayout;

    //widget
    private View feedbackButton;
    private View rateButton;
    private View aboutButton;
    @Nullable
    private View cleanWindowButton;
    private View signInButton;
    private View logoutButton;
    private ImageView avatarView;
    private TextView nickNameText;
    private View menuDivider;
    private TextView termsText;
    private TextView policyText;

    //rate pop
    private PopupWindow ratePopup;
    private View ratePopupView;
    private View laterButton;
    private View likeButton;
    private View dislikeButton;
    /**
     * Badge set by refreshFeedbackBadge from the unread feedback count.
     */
    private View feedbackRedDot;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        bindViews();
        setupContent();

    }

    private void bindViews() {
        menuLayout = findViewById(R.id.layout_menu);
        feedbackButton = findViewById(R.id.btn_feedback);
        rateButton = findViewById(R.id.btn_rate);
        cleanWindowButton = findViewById(R.id.btn_clean_window_setting);
        aboutButton = findViewById(R.id.btn_about);
        feedbackRedDot = findViewById(R.id.iv_red_dot_feedback);
        // All clickable views share this listener and onClick tells them apart by id, so a new
        // button needs both a listener here and a case in onClick.
        feedbackButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);
        cleanWindowButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);

        findViewById(R.id.ib_back).setOnClickListener(this);

        signInButton = findViewById(R.id.btn_sign_in);
        logoutButton = findViewById(R.id.btn_logout);
        avatarView = (ImageView) findViewById(R.id.iv_avatar);
        nickNameText = (TextView) findViewById(R.id.tv_nick_name);
        menuDivider = findViewById(R.id.menu_line);
        signInButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        termsText = (TextView) findViewById(R.id.tv_terms);
        termsText.setOnClickListener(this);
        policyText = (TextView) findViewById(R.id.tv_policy);
        policyText.setOnClickListener(this);

    }

    private void initRatePopup() {
        // Inflated with no parent because the popup, not the activity layout, holds this view.
        ratePopupView = LayoutInflater.from(this).inflate(R.layout.layout_rate_pop, null);
        laterButton = ratePopupView.findViewById(R.id.tv_later);
        likeButton = ratePopupView.findViewById(R.id.tv_like);
        dislikeButton = ratePopupView.findViewById(R.id.tv_dislike);
        laterButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        dislikeButton.setOnClickListener(this);

        ratePopup = new PopupWindow(this);
        ratePopup.setContentView(ratePopupView);
        // Match-parent size in both directions makes the popup cover the whole window, and the
        // transparent drawable leaves the look to the inflated layout.
        ratePopup.setWindowLayoutMode(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        ratePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void setupContent() {
        // The popup must exist before any click reaches btn_rate, since onClick calls
        // ratePopup.isShowing without a null check.
        initRatePopup();
        updateLoginState();

    }

    private void updateLoginState() {
        // A non-null uid counts as signed in.
        String uid = DeviceInfo.getUid();
        if (uid != null) {
            signInButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
            nickNameText.setVisibility(View.VISIBLE);
            menuDivider.setVisibility(View.VISIBLE);
            // Picasso loads the avatar into the image view in the background.
            Picasso.with(this).load(Uri.parse(DeviceInfo.getAvatarUrl())).into(avatarView);
            nickNameText.setText(DeviceInfo.getNickname());
        } else {
            signInButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
            nickNameText.setVisibility(View.GONE);
            menuDivider.setVisibility(View.GONE);
            // Clearing the bitmap removes the previous user's avatar after logout.
            avatarView.setImageBitmap(null);
        }

    }

    private void signIn() {
        // Only success refreshes the view; every error shows its message as a short toast, and a
        // cancel does nothing.
        ensureLoggedIn(new FacebookLoginActivity.LoginCallback() {

            @Override
            public void onLoginSuccess() {
                MenuActivity.this.updateLoginState();
            }

            @Override
            public void onLoginCancel() {

            }

            @Override
            public void onLoginError(int where, String message) {
                Toast.makeText(MenuActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onBindError(final int status, String message) {
                Toast.makeText(MenuActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFacebookError(FacebookException e) {
                Toast.makeText(MenuActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_sign_in:
                signIn();
                break;
            case R.id.btn_feedback:
                openFeedback();
                break;
            case R.id.btn_rate:
                // The guard keeps a second tap from showing a popup that is already visible.
                if (!ratePopup.isShowing()) {
                    ratePopup.showAtLocation(menuLayout, Gravity.CENTER, 0, 0);
                }
                break;
            case R.id.btn_clean_window_setting:
                startActivity(new Intent(this, CleanWindowSettingActivity.class));
                break;
            case R.id.btn_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.btn_logout:
                // Logs out through the base class, then switches the view to its signed-out state.
                logout();
                updateLoginState();
                break;
            case R.id.tv_terms:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Terms and privacy open in whatever app handles ACTION_VIEW for the URL.
                intent.setData(Uri.parse("http://www.apps.example/terms"));
                startActivity(intent);
                break;
            case R.id.tv_policy:
                Intent policyIntent = new Intent(Intent.ACTION_VIEW);
                policyIntent.setData(Uri.parse("http://www.apps.example/privacy"));
                startActivity(policyIntent);
                break;
            case R.id.ib_back:
                finish();
                break;
            case R.id.tv_later:
                dismissRatePopup();
                break;
            case R.id.tv_dislike:
                // Dislike sends the user to the feedback screen instead of the store.
                openFeedback();
                dismissRatePopup();
                break;
            case R.id.tv_like:
                Intent intentRate = new Intent(Intent.ACTION_VIEW);
                // Like opens the Play Store page built from this app's own package name.
                intentRate.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(intentRate);
                dismissRatePopup();
                break;
        }
    }

    private void dismissRatePopup() {
        if (ratePopup != null && ratePopup.isShowing()) {
            ratePopup.dismiss();
        }
    }

    private void openFeedback() {
        FeedbackAPI.openFeedbackActivity(this);
    }

    @Override
    public void onBackPressed() {
        // Back closes the rate popup first; only a second press leaves the activity.
        if (ratePopup != null && ratePopup.isShowing()) {
            ratePopup.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshFeedbackBadge();
    }

    private void refreshFeedbackBadge() {
        // The result is applied through runOnUiThread because view changes must happen on the main
        // thread.
        FeedbackAPI.getFeedbackUnreadCount(this, null, new IWxCallback() {
            @Override
            public void onSuccess(Object... result) {
                // The first result element is taken as the unread count; zero hides the dot with
                // INVISIBLE, so it keeps its layout space.
                final Integer unreadCount = (Integer)result[0];

                MenuActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        feedbackRedDot.setVisibility(unreadCount != 0 ? View.VISIBLE : View.INVISIBLE);
                    }
                });
            }

            @Override
            public void onError(int code, String message) {

            }

            @Override
            public void onProgress(int progress) {

            }
        });
    }


}
