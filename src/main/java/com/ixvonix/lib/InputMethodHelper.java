/*
 * Shows and hides the soft keyboard through InputMethodManager, and after init checks on every
 * global layout of the decor view how far the visible frame's bottom sits above the window's
 * bottom. The helper remembers the last state and calls the listener only when it flips.
 */
package com.ixvonix.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard, and tells a listener when it appears or goes away: the
 * keyboard is taken as shown while it covers more than a quarter of the window.
 */
public class InputMethodHelper {

    public interface OnKeyboardVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Starts false, so the first layout reports only if the keyboard is already up.
     */
    private boolean keyboardVisible;

    public void init(Activity activity, final OnKeyboardVisibilityListener listener) {
        final View root = activity.getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                // Example: window height 2000 and visible bottom 1200 leave 800 hidden, above 500,
                // so shown; a visible bottom of 1900 leaves 100, so not shown.
                boolean shown = root.getHeight() - visible.bottom > root.getHeight() / 4;
                if (shown != keyboardVisible) {
                    keyboardVisible = shown;
                    listener.onVisibilityChanged(shown);
                }
            }
        });
    }

    public void showKeyboard(EditText view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard as an implicit request rather than a forced one.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view's window token names the window, so the decor view's is used; flags 0 hides it
        // unconditionally.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }
}
