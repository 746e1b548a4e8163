/*
 * Checks DeleteAlertDialog's builder and buttons on an AboutActivity host. The test callback
 * appends each event name to calls, so the order of callback and dismissal is compared as one
 * string. show builds and shows the dialog, idles the main looper and asserts the popup is
 * visible, and click idles the same way after a press. calls is cleared between cases.
 */
package com.ixvonix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torberio.liveemoji.R;
import com.torberio.liveemoji.activity.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeleteAlertDialogTest {

    /**
     * Shared log of callback names, each followed by a space, and reset with setLength(0).
     */
    private final StringBuilder calls = new StringBuilder();

    private DeleteAlertDialog show(Activity activity, boolean single) {
        // The builder takes the activity and its content view. The content text, single-button
        // flag, button texts and callback are all chained before build.
        DeleteAlertDialog dialog = new DeleteAlertDialog.DialogBuilder(activity, activity.findViewById(android.R.id.content))
                .content("Delete it?")
                .singleButton(single)
                .buttonTexts("YES", null)
                .setCallback(new DeleteAlertDialog.DialogCallback() {
                    @Override public void onPositive() { calls.append("positive "); }
                    @Override public void onNegative() { calls.append("negative "); }
                    @Override public void onDismiss() { calls.append("dismiss "); }
                }).build();
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.popupWindow.isShowing());
        return dialog;
    }

    private void click(DeleteAlertDialog dialog, int id) {
        dialog.popupWindow.getContentView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buttonsReachTheCallbackThenDismiss() {
        Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        DeleteAlertDialog dialog = show(activity, false);
        View content = dialog.popupWindow.getContentView();
        assertEquals("Delete it?", ((TextView) content.findViewById(R.id.tv_content)).getText().toString());
        assertEquals("YES", ((TextView) content.findViewById(R.id.tv_positive)).getText().toString());
        // A button runs its own callback first and onDismiss after it, and then the popup is
        // hidden.
        click(dialog, R.id.tv_positive);
        assertEquals("positive dismiss ", calls.toString());
        assertFalse(dialog.popupWindow.isShowing());

        calls.setLength(0);
        dialog = show(activity, false);
        click(dialog, R.id.tv_negative);
        assertEquals("negative dismiss ", calls.toString());
        assertFalse(dialog.popupWindow.isShowing());

        // With one button the hidden negative one does nothing.
        calls.setLength(0);
        // performClick still reaches a view that is GONE. The empty log and the popup that stays
        // open therefore show that the dialog itself ignores the hidden negative button.
        dialog = show(activity, true);
        assertEquals(View.GONE, dialog.popupWindow.getContentView().findViewById(R.id.tv_negative).getVisibility());
        click(dialog, R.id.tv_negative);
        assertEquals("", calls.toString());
        assertTrue(dialog.popupWindow.isShowing());
    }

    @Test
    public void aDialogBuiltWithoutACallbackCallsNoOtherOne() {
        Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // A dialog with a callback is shown and dismissed first, so any callback carried over to
        // the next dialog would show up in calls. Its own dismiss entry is cleared before the
        // plain dialog is built.
        show(activity, false).dismiss();
        calls.setLength(0);
        DeleteAlertDialog plain = new DeleteAlertDialog.DialogBuilder(activity, activity.findViewById(android.R.id.content))
                .content("Delete it?").build();
        plain.show();
        shadowOf(Looper.getMainLooper()).idle();
        // Without a callback the positive button still dismisses the popup.
        click(plain, R.id.tv_positive);
        assertEquals("", calls.toString());
        assertFalse(plain.popupWindow.isShowing());
    }
}
