package com.cyrazo.androidsony.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import java.text.DateFormatSymbols;

/**
 * 
 *         This class implements an AM/PM button that is used to set the AM/PM
 *         portion of the time for API < 16, Jelly Bean. The click handler for
 *         the am/pm button performs the 12 hour increments.
 * 
 */
public class CoziTimePicker extends TimePicker
{
    public static final int JELLY_BEAN_VERSION_CODE = 16;

    public CoziTimePicker(Context context)
    {
        super(context);

        // The custom AM/PM handling is only installed below API 16.
        if (Build.VERSION.SDK_INT < JELLY_BEAN_VERSION_CODE)
        {
            setAmPm();
        }
    }

    public CoziTimePicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        if (Build.VERSION.SDK_INT < JELLY_BEAN_VERSION_CODE)
        {
            setAmPm();
        }
    }

    public CoziTimePicker(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        if (Build.VERSION.SDK_INT < JELLY_BEAN_VERSION_CODE)
        {
            setAmPm();
        }
    }

    private void setAmPm()
    {
        // This relies on TimePicker's internal layout: the first child is a ViewGroup whose third
        // child is the AM/PM button. If that child is not a Button, nothing is changed.
        View child = ((ViewGroup) CoziTimePicker.this.getChildAt(0)).getChildAt(2);

        if (child instanceof Button)
        {
            child.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    v.requestFocus();

                    Button button = (Button) v;
                    String[] amPm = new DateFormatSymbols().getAmPmStrings();

                    // The current hour decides AM or PM; labels come from the device locale.
                    if (getCurrentHour() < 12)
                    {
                        button.setText(amPm[1]);

                        // Switching to PM adds 12 to a morning hour, for example 9 becomes 21.
                        // Switching to AM subtracts 12, for example 15 becomes 3.
                        if (getCurrentHour() < 12)
                        {
                            setCurrentHour(getCurrentHour() + 12);
                        } // end if
                    } // end if
                    else
                    {
                        button.setText(amPm[0]);

                        if (getCurrentHour() >= 12)
                        {
                            setCurrentHour(getCurrentHour() - 12);
                        } // end if
                    } // end else
                } // end onClick(View v)
            }); // end OnClickListener()
        } // end if
    } // end setAmPm()
} // end class CoziTimePicker
