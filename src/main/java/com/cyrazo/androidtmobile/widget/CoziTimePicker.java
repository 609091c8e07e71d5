package com.cyrazo.androidtmobile.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import java.text.DateFormatSymbols;

/**
 * A subclass of TimePicker that handles the AM/PM toggle itself
 * on versions before JB.
 */
public class CoziTimePicker extends TimePicker {

    /**
     * Matches Build.VERSION_CODES.JELLY_BEAN; the AM/PM handling below runs only on lower API
     * levels.
     */
    public static final int JELLY_BEAN_VERSION_CODE = 16;

    public CoziTimePicker(Context context) {
        super(context);
        if (Build.VERSION.SDK_INT < JELLY_BEAN_VERSION_CODE){
            setAmPm();
        }
    }

    public CoziTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT < JELLY_BEAN_VERSION_CODE){
            setAmPm();
        }
    }

    public CoziTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (Build.VERSION.SDK_INT < JELLY_BEAN_VERSION_CODE){
            setAmPm();
        }
    }

    /**
     * Replaces the click handling of the AM/PM button: it takes the
     * focus, flips its label and shifts the current hour by 12.
     */
    private void setAmPm(){
        // Relies on TimePicker's internal layout: the first child must be a ViewGroup whose third
        // child is the AM/PM button. If that child is not a Button, nothing is changed.
        ViewGroup viewGroup = (ViewGroup)this.getChildAt(0);
        View v = viewGroup.getChildAt(2);
        if (v instanceof android.widget.Button){
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    v.requestFocus();

                    android.widget.Button button = (android.widget.Button) v;
                    // The current hour decides the direction; labels use the locale's AM/PM text.
                    String[] amPm = new DateFormatSymbols().getAmPmStrings();
                    if (CoziTimePicker.this.getCurrentHour() < 12){
                        button.setText(amPm[1]);
                        // Example: 9 in AM becomes 21 after switching to PM. An hour already at 12
                        // or above is left alone.
                        if (CoziTimePicker.this.getCurrentHour() < 12){
                            CoziTimePicker.this.setCurrentHour(CoziTimePicker.this.getCurrentHour()
                                    + 12);
                        }
                    } else{
                        button.setText(amPm[0]);
                        // Example: 21 becomes 9 when switching back to AM.
                        if (CoziTimePicker.this.getCurrentHour() >= 12){
                            CoziTimePicker.this.setCurrentHour(CoziTimePicker.this.getCurrentHour()
                                    - 12);
                        }
                    }
                }
            });
        }
    }
}
