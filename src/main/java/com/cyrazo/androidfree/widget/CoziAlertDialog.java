/*
 * A dialog on the app's dialog theme. A cobrand setting picks between a gray layout and the
 * standard one. The OK button is always wired, and the cancel button is shown and wired only when
 * requested. Each button runs its optional handler and then dismisses the dialog. Titles, messages
 * and button labels are written into the custom layout's own views.
 */
package com.cyrazo.androidfree.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.data.CobrandProvider;

public class CoziAlertDialog extends Dialog {
    public interface AlertButtonHandler {
        public void onButtonClick();
    }

    AlertButtonHandler mOnOkHandler = null;
    AlertButtonHandler mOnCancelHandler = null;

    /**
     * Subclasses can pass their own layouts, which must contain dialog_title, alert_ok and, with
     * includeCancel, alert_cancel. Otherwise findViewById returns null and a NullPointerException
     * follows.
     */
    protected CoziAlertDialog(
            Context context, 
            boolean includeCancel, 
            boolean hideIcon, 
            int layoutId,
            int grayLayoutId) {
        super(context, R.style.CoziDialogTheme);

        if (CobrandProvider.getInstance(context).useGrayNavIcons()) {
            setContentView(grayLayoutId);
        } else {
            setContentView(layoutId);
        }
        if (hideIcon) {
            TextView title = (TextView)findViewById(R.id.dialog_title);
            // Clearing the title's compound drawables removes its icon.
            title.setCompoundDrawables(null, null, null, null);
        }
        findViewById(R.id.alert_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissOk();
            }
        });

        // When this is false the back key cannot dismiss the dialog either, so OK is the only way
        // to close it.
        setCancelable(includeCancel);

        // Without includeCancel the cancel button keeps whatever visibility its layout gives it
        // and has no listener.
        if (includeCancel) {
            View cancelButton = findViewById(R.id.alert_cancel);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissCancel();
                }
            });
        }

    }

    public CoziAlertDialog(Context context) {
        this(context, false);
    }

    public CoziAlertDialog(Context context, boolean includeCancel) {
        this(context, includeCancel, false);
    }

    public CoziAlertDialog(Context context, boolean includeCancel, boolean hideIcon) {
        this(context, includeCancel, hideIcon, R.layout.alert_dialog, R.layout.alert_dialog_gray);
    }

    public void setOkHandler(AlertButtonHandler onOkHandler) {
        mOnOkHandler = onOkHandler;
    }

    public void setCancelHandler(AlertButtonHandler onCancelHandler) {
        mOnCancelHandler = onCancelHandler;
    }

    /**
     * The handler runs before dismiss, so it can still read the dialog's views. With no handler,
     * the button only dismisses the dialog.
     */
    private void dismissOk() {
        if (mOnOkHandler != null) {
            mOnOkHandler.onButtonClick();
        }
        dismiss();
    }

    private void dismissCancel() {
        if (mOnCancelHandler != null) {
            mOnCancelHandler.onButtonClick();
        }
        dismiss();
    }

    /**
     * Overridden so both setTitle forms write into the layout's dialog_title view rather than the
     * window title.
     */
    @Override 
    public void setTitle(int resId) {
        setTitle(getContext().getString(resId));
    }

    @Override 
    public void setTitle(CharSequence title) {
        TextView tv =(TextView)findViewById(R.id.dialog_title);
        tv.setText(title);
    }

    /**
     * The resource id is resolved to a string through the dialog's context and shown in
     * dialog_message.
     */
    public void setMessage(int resId) {
        setMessage(getContext().getString(resId));
    }

    public void setMessage(String message) {
        TextView tv =(TextView)findViewById(R.id.dialog_message);
        tv.setText(message);
    }

    public void setOkButtonText(int resId) {
        Button okButton = (Button)findViewById(R.id.alert_ok);
        okButton.setText(getContext().getString(resId));
    }

    public void setCancelButtonText(int resId) {
        Button cancelButton = (Button)findViewById(R.id.alert_cancel);
        cancelButton.setText(getContext().getString(resId));
    }
}
