/*
 * Base for the app's activities that removes the window title bar and leaves empty hooks
 * (onPrepare, onReset, onFinish) for subclasses to override; onStart and onStop only forward to
 * the superclass.
 */
package com.ixvonix.lib;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate and any setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    protected void onPrepare() {}

    protected void onReset() {}

    protected void onFinish() {

    }

    public static Dialog createDialog(Context context, boolean shouldFitScreen) {
        return null;
    }

    public abstract class ItemSelectListener {
        public abstract void onItemSelect(int position);
    }

}
