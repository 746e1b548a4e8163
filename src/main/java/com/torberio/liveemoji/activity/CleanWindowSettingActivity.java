/*
 * Shows one switch for the CleanWindow feature, with a title and description, and saves the switch
 * state through CWSettingsManager whenever it changes. onCreate reads the stored flag from
 * CWConfig, defaulting to on, registers this activity as the switch's listener and then applies
 * the stored state. The title and setting texts go through setTextSafely, so views absent from the
 * layout are skipped.
 */
package com.torberio.liveemoji.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixvonix.lib.BaseActivity;
import com.obtetix.lib.cw.CWConfig;
import com.obtetix.lib.cw.manager.CWSettingsManager;
import com.torberio.liveemoji.R;

/**
 * List of settings for CleanWindow.
 * This Activity gathers all setting options for CleanWindow.
 */
public class CleanWindowSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clean_window_setting);

        //back button
        findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //actionbar title
        TextView tvAppBarTitle = (TextView) findViewById(R.id.tv_actionbar_title);
        //clean window switch
        SwitchCompat cwSwitch = (SwitchCompat) findViewById(R.id.btn_clean_window_switch);
        if (cwSwitch != null) {
            boolean cwOn = CWConfig.getShowCleanWindow(this, true);
            // The listener is attached before setChecked(true), so restoring a stored "on" state
            // also calls onCheckedChanged and writes true back; when the stored flag is off, the
            // switch keeps its layout default and nothing is written.
            cwSwitch.setOnCheckedChangeListener(CleanWindowSettingActivity.this);
            if (cwOn) {
                cwSwitch.setChecked(true);
            }
        }
        bindSettingViews();
        setTextSafely(tvAppBarTitle, R.string.menu_item_clean_window_setting);
    }

    private void bindSettingViews() {
        TextView tvSettingTitle = (TextView) findViewById(R.id.tv_title);
        TextView tvSettingDesc = (TextView) findViewById(R.id.tv_desc);
        setTextSafely(tvSettingTitle, R.string.cw_setting_auto_clean);
        setTextSafely(tvSettingDesc, R.string.cw_setting_auto_clean_desc);
    }

    /**
     * Leaves a missing view untouched instead of failing on a null reference.
     */
    private void setTextSafely(@Nullable TextView textView, @StringRes int textResId) {
        if (textView != null) {
            textView.setText(textResId);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every change, whether from the user or from setChecked in onCreate, is saved at once.
        CWSettingsManager.updateCleanWindowSetting(this, isChecked);
    }
}
