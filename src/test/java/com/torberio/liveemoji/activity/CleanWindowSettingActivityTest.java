/*
 * Opens CleanWindowSettingActivity twice and flips its switch each time, checking through CWConfig
 * that each change is stored and that the reopened screen shows the saved value.
 */
package com.torberio.liveemoji.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SwitchCompat;

import com.obtetix.lib.cw.CWConfig;
import com.torberio.liveemoji.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CleanWindowSettingActivityTest {

    /**
     * Each call builds a new activity, so the switch's state comes from the stored setting.
     */
    private SwitchCompat startSwitch() {
        CleanWindowSettingActivity activity = Robolectric.buildActivity(CleanWindowSettingActivity.class).setup().get();
        return (SwitchCompat) activity.findViewById(R.id.btn_clean_window_switch);
    }

    @Test
    public void switchSavesTheSettingBothWays() {
        SwitchCompat cwSwitch = startSwitch();
        // With nothing saved, the switch starts on.
        assertTrue(cwSwitch.isChecked());
        cwSwitch.performClick();
        // Read with a default of true, so false can only come from a saved value.
        assertFalse(CWConfig.getShowCleanWindow(RuntimeEnvironment.getApplication(), true));

        // Opened again with the setting off, the switch shows it and turning it on is saved.
        cwSwitch = startSwitch();
        assertFalse(cwSwitch.isChecked());
        cwSwitch.performClick();
        // Read with a default of false, so true proves the click saved the setting.
        assertTrue(CWConfig.getShowCleanWindow(RuntimeEnvironment.getApplication(), false));
    }
}
