/*
 * Shows a confirmation popup centered over an anchor view, with a message and one or two buttons
 * whose clicks and dismissal go to a DialogCallback. DialogBuilder collects the text, callback and
 * single-button flag, and build applies them to a fresh dialog through the private setters. The
 * constructor inflates the layout, routes both buttons to onClick and makes the popup focusable.
 * show displays the popup, and dismiss closes it only while it is showing.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torberio.liveemoji.R;

public class DeleteAlertDialog implements View.OnClickListener{

	public PopupWindow popupWindow;
	private TextView positiveButton, negativeButton;
	private View contentView;
	private boolean isSingle;
	private View anchorView;
	private DialogCallback callback;

	public DeleteAlertDialog(Context context, View anchorView) {
		this.anchorView = anchorView;
		this.contentView = LayoutInflater.from(context).inflate(R.layout.layout_delete_alert, null);
		positiveButton = (TextView) contentView.findViewById(R.id.tv_positive);
		negativeButton = (TextView) contentView.findViewById(R.id.tv_negative);
		positiveButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);
		popupWindow = new PopupWindow(context);
		popupWindow.setContentView(contentView);
		// Both dimensions fill the parent, so the popup covers the whole window rather than
		// wrapping its layout.
		popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Runs on every dismissal, including those after a button click. Callers therefore get
		// onPositive or onNegative first, then onDismiss.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				if(callback != null){
					callback.onDismiss();
				}
			}
		});
		// Replaces the transparent ColorDrawable set above, so the popup ends up with this empty
		// BitmapDrawable as its background.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setFocusable(true);

		// Replaces any key listener the anchor view already had, since a View holds only one.
		this.anchorView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK){
					if(!popupWindow.isShowing()) return false;
					dismiss();
				}
				// Every key other than back is reported as handled too, while back is passed on
				// only when the popup is hidden.
				return true;
			}
		});
	}

	private void setContent(String content){
		((TextView)contentView.findViewById(R.id.tv_content)).setText(content);
	}

	private void setCallback(DialogCallback callback) {
		this.callback = callback;
	}

	/**
	 * Passing false leaves the views as inflated. The width change is made on the existing layout
	 * params object, and the positive button's parent must be a LinearLayout or the cast fails.
	 */
	private void setSingleButton(boolean isSingle){
		this.isSingle = isSingle;
		if(this.isSingle){
			negativeButton.setVisibility(View.GONE);
			ViewGroup.LayoutParams lp = positiveButton.getLayoutParams();
			lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
			LinearLayout layout = (LinearLayout) positiveButton.getParent();
			layout.setGravity(Gravity.CENTER);
		}
	}

	/**
	 * A null text keeps whatever the inflated layout gives that button.
	 */
	private void setButtonTexts(String positiveText, String negativeText){
		if(positiveText != null){
			positiveButton.setText(positiveText);
		}
		if(negativeText != null){
			negativeButton.setText(negativeText);
		}
	}

	public void show() {
		// Gravity CENTER with zero offsets places the popup in the middle of the anchor view's
		// window.
		popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
	}

	@Override
	public void onClick(View v) {
		// Each button notifies the callback before dismissing, so onDismiss always comes last.
		// The negative button does nothing in single mode.
		switch (v.getId()) {
		case R.id.tv_positive:
			if(callback != null){
				callback.onPositive();
			}
			dismiss();
			break;
		case R.id.tv_negative:
			if(!isSingle){
				if(callback != null){
					callback.onNegative();
				}
				dismiss();
			}
		default:
			break;
		}
	}
	
	/**
	 * Does nothing when the popup is already closed, so a repeated call raises no second
	 * onDismiss.
	 */
	public void dismiss() {
		if(popupWindow != null && popupWindow.isShowing()){
			popupWindow.dismiss();
		}
	}

	public interface DialogCallback{
		void onPositive();
		void onNegative();
		void onDismiss();
	}
	
	public static class DialogBuilder{
		
		private String content, positiveText, negativeText;
		private View view;
		private Context context;
		private boolean singleButton;
		/**
		 * Each builder has its own; without setCallback the dialog gets none.
		 */
		private DialogCallback callback;

		public DialogBuilder(Context context, View view) {
			this.context = context;
			this.view = view; 
		}
		
		public DialogBuilder content(String content){
			this.content = content;
			return this;
		}
		
		public DialogBuilder singleButton(boolean singleButton){
			this.singleButton = singleButton;
			return this;
		}
		
		public DialogBuilder setCallback(DialogCallback callback){
			this.callback = callback;
			return this;
		}
		
		public DialogBuilder buttonTexts(String positiveText, String negativeText){
			this.positiveText = positiveText;
			this.negativeText = negativeText;
			return this;
		}
		
		/**
		 * Each call creates a new dialog and popup from the builder's current values. The setters
		 * run only after the constructor has inflated the views they touch.
		 */
		public DeleteAlertDialog build(){
			DeleteAlertDialog dialog = new DeleteAlertDialog(context, view);
			dialog.setContent(content);
			dialog.setCallback(callback);
			dialog.setSingleButton(singleButton);
			dialog.setButtonTexts(positiveText, negativeText);
			return dialog;
		}
	}
}
