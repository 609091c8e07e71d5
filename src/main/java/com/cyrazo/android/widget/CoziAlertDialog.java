package com.cyrazo.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.data.CobrandProvider;

/**
 * Dialog with an OK button and an optional cancel button. The content layout is picked by
 * CobrandProvider.useGrayNavIcons().
 */
public class CoziAlertDialog extends Dialog {

	AlertButtonHandler mOnOkHandler = null;
	AlertButtonHandler mOnCancelHandler = null;
		
	/**
	 *  Base level alert dialog constructor
	 *  Hides the title bar icon if requested
	 *  Subclasses supply a layout so we can add variations here
	 */
	protected CoziAlertDialog(Context context, boolean includeCancel, boolean hideIcon, int regularLayout, int grayLayout) {
		super(context, R.style.CoziDialogTheme);
		
		// Handle branded skinning
		if (CobrandProvider.getInstance(context).useGrayNavIcons()) {
			// The content view must be set before the findViewById calls below. Both layouts must
			// contain dialog_title, alert_ok and alert_cancel, or those lookups return null and
			// throw.
			setContentView(grayLayout);
		} else {
			setContentView(regularLayout);
		}
		
		if (hideIcon) {
			TextView tv = (TextView)findViewById(R.id.dialog_title);
			tv.setCompoundDrawables(null, null, null, null);
		}
		
		// If the ok button is tapped, dismiss the dialog
		findViewById(R.id.alert_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismissOk();
			}
		});
		
		// Without a cancel button the dialog can't be cancelled by the back key. A back-key cancel
		// does not run mOnCancelHandler; only the cancel button does.
		setCancelable(includeCancel);
		if (includeCancel) {
			// allow the dialog to be canceled with the back key
			// and if cancel is tapped, set that button
			View cancelButton = findViewById(R.id.alert_cancel);
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismissCancel();
				}
			});
		}
	}
	
	/**
	 *  Constructs a basic alert dialog (OK to dismiss)
	 */
	public CoziAlertDialog(Context context) {
		this(context, false);
	}

	/**
	 *  Constructs an alert dialog, optionally with a cancel button
	 */
	public CoziAlertDialog(Context context, boolean includeCancel) {
		this(context, includeCancel, false);
	}

	/**
	 *  Constructs an alert dialog with the default layouts
	 */
	public CoziAlertDialog(Context context, boolean includeCancel, boolean hideIcon) {
		this(context, includeCancel, hideIcon, R.layout.alert_dialog, R.layout.alert_dialog_gray);
	}

	/** Sets a handler that will be called when the user taps ok */
	public void setOkHandler(AlertButtonHandler onOkHandler) {
		mOnOkHandler = onOkHandler;
	}
	
	/** Sets a handler that will be called when the user taps cancel */
	public void setCancelHandler(AlertButtonHandler onCancelHandler) {
		mOnCancelHandler = onCancelHandler;
	}
	
	/*
	 * Run the handler and dismiss the dialog when the ok button is tapped
	 */
	private void dismissOk() {
		// The handler runs before dismiss(), while the dialog's views still exist.
		if (mOnOkHandler != null) {
			mOnOkHandler.onButtonClick();
		}
		dismiss();
	}
	
	/*
	 * Run the handler and dismiss the dialog when the cancel button is tapped
	 */
	private void dismissCancel() {
		if (mOnCancelHandler != null) {
			mOnCancelHandler.onButtonClick();
		}
		dismiss();
	}
	
	/**
	 *  Sets the title from a string resource
	 */
	@Override
	public void setTitle(int resId) {
		// This goes through the CharSequence overload so the text lands in the layout's
		// dialog_title view.
		this.setTitle(getContext().getString(resId));
	}

	/**
	 *  Sets the title text directly
	 */
	@Override
	public void setTitle(CharSequence title) {
		TextView tv = (TextView)findViewById(R.id.dialog_title);
		tv.setText(title);
	}

	/**
	 *  Sets the message from a string resource
	 */
	public void setMessage(int resId) {
		this.setMessage(getContext().getString(resId));
	}

	/**
	 *  Sets the message text directly
	 */
	public void setMessage(String message) {
		TextView tv = (TextView)findViewById(R.id.dialog_message);
		tv.setText(message);
	}

	/** Called outside of the dialog to set text on the ok button */
	public void setOkButtonText(int resId) {
		Button okButton = (Button)findViewById(R.id.alert_ok);
		okButton.setText(getContext().getString(resId));
	}

	/** Called outside of the dialog to set text on the cancel button */
	public void setCancelButtonText(int resId) {
		Button cancelButton = (Button)findViewById(R.id.alert_cancel);
		cancelButton.setText(getContext().getString(resId));
	}

	/** Classes can implement this to get a notification when a button was tapped */
	public interface AlertButtonHandler {
		public void onButtonClick();
	}
}
