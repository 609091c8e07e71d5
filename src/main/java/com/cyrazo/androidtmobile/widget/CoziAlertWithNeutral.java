package com.cyrazo.androidtmobile.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.cyrazo.androidtmobile.R;

/**
 * A dialog which contains an OK button, an optional Cancel button
 * and a Neutral button.
 *
 */
public class CoziAlertWithNeutral extends CoziAlertDialog {

    /**
     * Optional. The neutral button dismisses the dialog even when no handler is set.
     */
    AlertButtonHandler mOnNeutralHandler = null;
    
    public CoziAlertWithNeutral(Context context, boolean includeCancel, boolean hideIcon) {
        // The no_min_widths layouts must also contain an alert_neutral view in addition to the
        // views the parent requires.
        super(context, includeCancel, hideIcon, R.layout.alert_dialog_no_min_widths, R.layout.alert_dialog_gray_no_min_widths);

        // Shown and wired here because the parent only wires OK and Cancel.
        View b = findViewById(R.id.alert_neutral);
        b.setVisibility(View.VISIBLE);
        b.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
               dismissNeutral();
            }
        });
    }

    /**
     * The handler for dismissing the dialog.
     */
    private void dismissNeutral() {
        if (mOnNeutralHandler != null) {
        	mOnNeutralHandler.onButtonClick();
        }
        dismiss();
    }
    
    public void setNeutralHandler(AlertButtonHandler onNeutralHandler) {
        mOnNeutralHandler = onNeutralHandler;
    }
    
    /**
     * Set the text of the neutral button to a different string
     * @param resId - the string resource Id
     */
    public void setNeutralButtonText(int resId) {
        Button button = (Button) findViewById(R.id.alert_neutral);
        button.setText(getContext().getString(resId));
    }
}
