/*
 * Adds a third, neutral button to CoziAlertDialog, using the layouts without minimum widths. The
 * button is wired the same way as OK and cancel: an optional handler runs, then the dialog
 * dismisses.
 */
package com.cyrazo.androidsony.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.cyrazo.androidsony.R;

public class CoziAlertWithNeutral extends CoziAlertDialog
{
    AlertButtonHandler mOnNeutralHandler = null;

    public CoziAlertWithNeutral(Context context, boolean includeCancel, boolean hideIcon)
    {
        super(context, includeCancel, hideIcon, R.layout.alert_dialog_no_min_widths, R.layout.alert_dialog_gray_no_min_widths);

        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismissNeutral();
            }
        };
        // This lookup works because the super constructor has already set the content view, and
        // both layouts must contain alert_neutral.
        View tv = findViewById(R.id.alert_neutral);
        tv.setVisibility(View.VISIBLE);
        tv.setOnClickListener(listener);
    }

    /**
     * With no handler set, the neutral button only dismisses the dialog.
     */
    private void dismissNeutral()
    {
        if (mOnNeutralHandler != null)
        {
            mOnNeutralHandler.onButtonClick();
        }
        this.dismiss();
    }

    public void setNeutralHandler(AlertButtonHandler onNeutralHandler)
    {
        mOnNeutralHandler = onNeutralHandler;
    }

    public void setNeutralButtonText(int resId)
    {
        Button neutralButton = (Button) findViewById(R.id.alert_neutral);
        neutralButton.setText(this.getContext().getString(resId));
    }
}
