package com.cyrazo.androidtmobile.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.activity.ViewCalendarItemList;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.model.HouseholdMember;
import com.cyrazo.androidtmobile.util.ActivityUtils;

import java.util.List;

/**
 * Row which represents a single calendaritem on a day in the list. Has a:
 * Subject
 * Start date
 * End date
 * Location (optional)
 * Notes (optional)
 *
 * Optionally, if in the past, will appear grey instead of a darker color.
 */
public class CalendarItemRow extends LinearLayout
{
    private TextView    mSubject;
    private TextView    mLocation;
    private TextView    mNotes;
    private TextView    mStartTime;
    private TextView    mEndTime;
    private LinearLayout    mAttendees = null;
    private LinearLayout    mBirthdayHouseholdIcon = null;
    private boolean         mIsActive;
    private boolean         mIsPast = false;

    // Store the Colors for subject and time elements. We'll need these at some point.
    private int mPastCalendarItemColor = getResources().getColor(R.color.cozi_gray_text);
    /**
     * Field initializers run after the LinearLayout constructor, so getResources() is usable here.
     */
    private int mDefaultColor = getResources().getColor(R.color.text_default);
    private ViewCalendarItemList mActivity;

    public CalendarItemRow(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mActivity = (ViewCalendarItemList)context;
    }

    /**
     * Handles the cobranding aspect.
     * @return true if we did cobrand, false otherwise.
     */
    private boolean doCobrand()
    {
        // Used only when useGrayNavIcons is set. The normal background is the current-day color
        // when active and white otherwise; pressed, selected and focused states use the highlight
        // color.
        boolean doCobranding = true;
        CobrandProvider cp = CobrandProvider.getInstance(getContext());
        if(cp.useGrayNavIcons())
        {
            int dayBackground = 0x0;

            if(mIsActive)
            {
                dayBackground = cp.getCurrentDayBackground();
            }
            else
            {
                dayBackground = getContext().getResources().getColor(R.color.white);
            }

            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[] { android.R.attr.state_empty }, new ColorDrawable(dayBackground));
            sld.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(cp.getHighlightColor()));
            sld.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable( cp.getHighlightColor()));
            sld.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(cp.getHighlightColor()));
            // An empty state set matches any state. StateListDrawable takes the first entry that
            // matches, so this fallback must stay last.
            sld.addState(new int[] { }, new ColorDrawable(dayBackground));
            setBackgroundDrawable(sld);
        }
        else
        {
            doCobranding = false;
        }

        return doCobranding;
    }

    @Override
    protected void onFinishInflate()
    {
        mAttendees        = (LinearLayout) findViewById(R.id.attendees);
        mBirthdayHouseholdIcon = (LinearLayout)findViewById(R.id.birthday_attendee_icon);
        mSubject          = (TextView) findViewById(R.id.subject);
        mLocation         = (TextView) findViewById(R.id.location);
        mNotes            = (TextView) findViewById(R.id.notes);
        mStartTime        = (TextView) findViewById(R.id.start_time);
        mEndTime          = (TextView) findViewById(R.id.end_time);

        // mIsActive is still false here, so an inflated row starts on the inactive background.
        doCobrand();
    }

    /**
     * Sets if the item is active or not
     */
    public void setActive(boolean isActive)
    {
        // Acts only on a change. A fresh row given false keeps the background set in
        // onFinishInflate.
        if(mIsActive != isActive)
        {
            mIsActive = isActive;

            boolean handledCobranding = doCobrand();

            // Set the regular color if need be
            if(!handledCobranding)
            {
                // Without cobranding, the active state is shown by the highlight drawables
                // instead.
                setBackgroundResource(isActive ?
                        R.drawable.appointment_highlighting_active :
                        R.drawable.appointment_highlighting);
            }
        }
    }

    /**
     * Sets the subject for this row.
     */
    public void setSubject(String val, boolean isRoutine)
    {
        // Blank or whitespace-only text hides the view, the same as null.
        if(val != null && val.trim().length() > 0)
        {
            mSubject.setText(val);
            mSubject.setTypeface(isRoutine?Typeface.DEFAULT:Typeface.DEFAULT_BOLD);
            mSubject.setVisibility(View.VISIBLE);
        }
        else
        {
            mSubject.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the location for this row. If null, will hide the view.
     */
    public void setLocation(String val)
    {
        if(val != null && val.trim().length() > 0)
        {
            // A value "abc" is shown as "(abc)".
            mLocation.setText("(" + val + ")");
            mLocation.setVisibility(View.VISIBLE);
        }
        else
        {
            mLocation.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the notes for this row. If null, will hide the view.
     */
    public void setNotes(String val)
    {
        if(val != null && val.trim().length() > 0)
        {
            mNotes.setText(val);
            mNotes.setVisibility(View.VISIBLE);
        }
        else
        {
            mNotes.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the starttime for this row.
     */
    public void setStartTime(String val, boolean isRoutine)
    {
        if(val != null && val.trim().length() > 0)
        {
            mStartTime.setText(val);
            mStartTime.setTypeface(isRoutine?Typeface.DEFAULT:Typeface.DEFAULT_BOLD);
            mStartTime.setVisibility(View.VISIBLE);
        }
        else
        {
            mStartTime.setVisibility(View.GONE);
        }
    }

   /**
     * Sets the endtime for this row.
     */
    public void setEndTime(String val)
    {
        if(val != null && val.trim().length() > 0)
        {
            mEndTime.setText(val);
            mEndTime.setVisibility(View.VISIBLE);
        }
        else
        {
            mEndTime.setVisibility(View.GONE);
        }
    }

    /**
     * Sets whether the item should be colored in the 'past' or not.
     */
    public void setIsPast(boolean isPast)
    {
        // mIsPast starts false, so setIsPast(false) on a fresh row keeps the text colors from the
        // layout.
        if(mIsPast != isPast)
        {
            // Set the appropriate color on the 3 text items in this row.
            int color = (isPast) ? mPastCalendarItemColor : mDefaultColor;
            mSubject.setTextColor(color);
            mStartTime.setTextColor(color);
            mEndTime.setTextColor(color);

            mIsPast = isPast;
        }
    }

    /**
     * Sets household members who are attendees of the item (so household member icons will show up)
     */
    public void setAttendees(List<HouseholdMember> hmList, boolean setBirthdayMember)
    {
        // Birthday icons always use the default color. Other attendees take their color from
        // mIsPast, so setIsPast must run before this call.
        if(setBirthdayMember)
        {
            // Old icons are removed first, so a reused row never shows a previous item's members.
            mBirthdayHouseholdIcon.removeAllViews();
            mAttendees.removeAllViews();
            ActivityUtils.addBirthdayAttendeeDisplay( mActivity, hmList, mDefaultColor, mBirthdayHouseholdIcon);
        }
        else
        {
            mAttendees.removeAllViews();
            mBirthdayHouseholdIcon.removeAllViews();
            ActivityUtils.addAttendeeDisplay(mActivity, hmList, (mIsPast) ? mPastCalendarItemColor : mDefaultColor, mAttendees);
        }
    }
}
