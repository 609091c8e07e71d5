package com.cyrazo.androidtmobile.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.CobrandProvider;

/**
 * An implementation of a Dialog shared throughout this app.
 * 
 */

public class CoziAlertDialog extends Dialog {

    /**
     * Called when its button is pressed, before the dialog dismisses.
     */
    public interface AlertButtonHandler {
        public void onButtonClick();
    };

    AlertButtonHandler mOnOkHandler = null;
    AlertButtonHandler mOnCancelHandler = null;
    
    
    public CoziAlertDialog(Context context) {
        this(context, false);
    }
    
    public CoziAlertDialog(Context context, boolean includeCancel) {
        this(context, includeCancel, false);
    }
    
    public CoziAlertDialog(Context context, boolean includeCancel, boolean hideIcon) {
        // Uses the default colour and gray layouts; subclasses pass their own pair.
        this(context, includeCancel, hideIcon, R.layout.alert_dialog, R.layout.alert_dialog_gray);
    }
    
    
    /**
     * Both layouts must contain dialog_title, dialog_message, alert_ok and alert_cancel. Those
     * views are cast and used below without null checks.
     */
    protected CoziAlertDialog(Context context, boolean includeCancel, boolean hideIcon, int dialogLayout, int dialogLayoutGray) {
        super(context, R.style.CoziDialogTheme);
        // The gray layout is used when the cobrand uses gray nav icons.
        if (CobrandProvider.getInstance(context).useGrayNavIcons()) {
            setContentView(dialogLayoutGray);
        } else {
            setContentView(dialogLayout);
        }
        
        if (hideIcon) {
            TextView title = (TextView) findViewById(R.id.dialog_title);
            // This clears every compound drawable on the title, not only the icon.
            title.setCompoundDrawables(null, null, null, null);
        }

        View button = findViewById(R.id.alert_ok);
        button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
               dismissOk();
            }
        });
        
        // Back-key cancel is allowed only when a Cancel button is shown. That route dismisses
        // without running mOnCancelHandler.
        setCancelable(includeCancel);
        
        if (includeCancel) { 
            button = findViewById(R.id.alert_cancel);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissCancel();
                }
            });
        }
    }
    
    /**
     * Set what method to call when the Ok button is clicked
     * 
     * @param onOkHandler
     *            The method to call on click
     */
    public void setOkHandler(AlertButtonHandler onOkHandler) {
        mOnOkHandler = onOkHandler;
    }
    
    /**
     * Set the handler for when the user hits cancel.
     * @param onCancelHandler The method to call if cancel is clicked
     */
    public void setCancelHandler(AlertButtonHandler onCancelHandler) {
    	mOnCancelHandler = onCancelHandler;
    }

    /**
     * The handler for dismissing the dialog.
     */
    private void dismissOk() {
        // The handler runs before dismiss, so it can still read the dialog's views.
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
     * Set the title of this dialog.
     * 
     * @param resId
     *            The string resource Id
     */
    @Override
    public void setTitle(int resId) {
        // Routed through the CharSequence overload so the text lands in the layout's title view
        // rather than the window title.
        setTitle(getContext().getString(resId));
    }

    /**
     * Set the title of this dialog.
     * 
     * @param title
     *            The display string
     */
    @Override
    public void setTitle(CharSequence title) {
        TextView tv = (TextView) findViewById(R.id.dialog_title);
        tv.setText(title);
    }

    /**
     * Set the main message of this dialog.
     * 
     * @param resId
     *            The string resource Id
     */
    public void setMessage(int resId) {
        setMessage(getContext().getString(resId));
    }

    /**
     * Set the main message of this dialog.
     * 
     * @param message
     *            The main message
     */
    public void setMessage(String message) {
        TextView tv = (TextView) findViewById(R.id.dialog_message);
        tv.setText(message);
    }
    
    /**
     * Set the text of the OK button to a different string
     * @param resId the string resource Id
     */
    public void setOkButtonText(int resId) {
        Button button = (Button) findViewById(R.id.alert_ok);
        button.setText(getContext().getString(resId));
    }
    
    /**
     * Set the text of the Cancel button to a different string
     * @param resId the string resource Id
     */
    public void setCancelButtonText(int resId) {
        Button button = (Button) findViewById(R.id.alert_cancel);
        button.setText(getContext().getString(resId));
    }
}
