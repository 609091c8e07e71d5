/*
 * Builds a dialog with an OK button and an optional cancel button from a custom layout. The
 * constructor picks one of two layouts based on the cobrand gray-icon setting and wires each
 * button to a private method. That method runs the optional handler and then dismisses the dialog.
 * The handler setters can be called any time before a click. The title, message and button-text
 * setters write into the layout's own views.
 */
package com.cyrazo.androidsony.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.CobrandProvider;

public class CoziAlertDialog extends Dialog
{
    public interface AlertButtonHandler
    {
        public void onButtonClick();
    }

    /**
     * Left null, a button just dismisses the dialog.
     */
    AlertButtonHandler mOnOkHandler = null;
    AlertButtonHandler mOnCancelHandler = null;

    public CoziAlertDialog(Context context)
    {
        this(context, false);
    }

    public CoziAlertDialog(Context context, boolean includeCancel)
    {
        this(context, includeCancel, false);
    }

    public CoziAlertDialog(Context context, boolean includeCancel, boolean hideIcon)
    {
        this(context, includeCancel, hideIcon, R.layout.alert_dialog, R.layout.alert_dialog_gray);
    }

    /**
     * Lets subclasses supply their own layout pair. Each layout must contain dialog_title,
     * alert_ok and alert_cancel, because they are looked up without null checks.
     */
    protected CoziAlertDialog(Context context, boolean includeCancel, boolean hideIcon, int regularLayout, int grayLayout)
    {
        super(context, R.style.CoziDialogTheme);

        CobrandProvider cp = CobrandProvider.getInstance(context);
        if (cp.useGrayNavIcons())
        {
            this.setContentView(grayLayout);
        }
        else
        {
            this.setContentView(regularLayout);
        }

        if (hideIcon)
        {
            TextView tv = (TextView) findViewById(R.id.dialog_title);
            tv.setCompoundDrawables(null, null, null, null);
        }

        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                dismissOk();
            }
        };
        findViewById(R.id.alert_ok).setOnClickListener(listener);
        // Without a cancel button the dialog is not cancelable, so the back key cannot close it.
        // The only way out is OK.
        this.setCancelable(includeCancel);
        if (includeCancel)
        {
            listener = new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    dismissCancel();
                }
            };
            View tv = findViewById(R.id.alert_cancel);
            // The cancel button is made visible only here, when includeCancel is set.
            tv.setVisibility(View.VISIBLE);
            tv.setOnClickListener(listener);
        }
    }

    public void setOkHandler(AlertButtonHandler onOkHandler)
    {
        mOnOkHandler = onOkHandler;
    }

    public void setCancelHandler(AlertButtonHandler onCancelHandler)
    {
        mOnCancelHandler = onCancelHandler;
    }

    /**
     * The handler runs before dismiss, so it still sees the dialog open.
     */
    private void dismissOk()
    {
        if (mOnOkHandler != null)
        {
            mOnOkHandler.onButtonClick();
        }
        this.dismiss();
    }

    private void dismissCancel()
    {
        if (mOnCancelHandler != null)
        {
            mOnCancelHandler.onButtonClick();
        }
        this.dismiss();
    }

    @Override
    public void setTitle(int resId)
    {
        this.setTitle(this.getContext().getString(resId));
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // Writes into the layout's dialog_title view instead of the window title that
        // Dialog.setTitle normally uses.
        TextView tv = (TextView) findViewById(R.id.dialog_title);
        tv.setText(title);
    }

    public void setMessage(int resId)
    {
        this.setMessage(this.getContext().getString(resId));
    }

    public void setMessage(String message)
    {
        TextView tv = (TextView) findViewById(R.id.dialog_message);
        tv.setText(message);
    }

    public void setOkButtonText(int resId)
    {
        Button okButton = (Button) findViewById(R.id.alert_ok);
        okButton.setText(this.getContext().getString(resId));
    }

    public void setCancelButtonText(int resId)
    {
        Button cancelButton = (Button) findViewById(R.id.alert_cancel);
        cancelButton.setText(this.getContext().getString(resId));
    }
}
