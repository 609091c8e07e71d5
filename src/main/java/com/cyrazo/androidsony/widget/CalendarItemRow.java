/*
 * Shows one calendar entry as a row with subject, location, notes, start and end text, and two
 * icon containers, all looked up in onFinishInflate, so the setters must run after inflation. Each
 * text setter shows its field only when the string has non-whitespace content and otherwise sets
 * it GONE, so passing null hides the field. The background follows the active flag: when the
 * cobrand provider uses gray nav icons it is a state-list of colors, otherwise a drawable
 * resource. The context must be a ViewCalendarItemList.
 */
package com.cyrazo.androidsony.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.activity.ViewCalendarItemList;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.model.HouseholdMember;
import com.cyrazo.androidsony.util.ActivityUtils;

import java.util.List;

public class CalendarItemRow extends LinearLayout {
    private TextView mSubject;
    private TextView mLocation;
    private TextView mNotes;
    private TextView mStartTime;
    private TextView mEndTime;
    private LinearLayout mAttendees = null;
    private LinearLayout mBirthdayHouseholdIcon = null;
    private ViewCalendarItemList mActivity;
    /**
     * Starts false, so setIsPast(false) on a new row changes no color and leaves the layout's text
     * colors.
     */
    private boolean mIsPast = false;

    private boolean mIsActive;

    /**
     * Both colors are read once, when the row is constructed.
     */
    private int mPastCalendarItemColor = getResources().getColor(R.color.cozi_gray_text);
    private int mDefaultColor = getResources().getColor(R.color.text_default);

    public CalendarItemRow(Context context, AttributeSet attrs) {
        super(context, attrs);

        mActivity = (ViewCalendarItemList)context;
    }

    // Applies the cobranded background; returns false if the cobrand doesn't use gray nav icons.
    private boolean doCobrand() {
        CobrandProvider cp = CobrandProvider.getInstance(getContext());
        boolean doCobrand = true;
        if (cp.useGrayNavIcons()) {
            // Active rows use the cobrand current-day color, and inactive rows use white.
            int grayDayNumber = mIsActive ? cp.getCurrentDayBackground() : getContext()
                    .getResources().getColor(R.color.white);

            // A StateListDrawable uses the first state set that matches, so the empty set goes
            // last as the catch-all.
            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[] { android.R.attr.state_empty }, new ColorDrawable(grayDayNumber));
            sld.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(cp.getHighlightColor()));
            sld.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(cp.getHighlightColor()));
            sld.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(cp.getHighlightColor()));
            sld.addState(new int[0], new ColorDrawable(grayDayNumber));
            setBackgroundDrawable(sld);
        } else {
            doCobrand = false;
        }
        return doCobrand;
    }

    @Override
    protected void onFinishInflate() {
        mAttendees = (LinearLayout)findViewById(R.id.attendees);
        mBirthdayHouseholdIcon = (LinearLayout)findViewById(R.id.birthday_attendee_icon);
        mSubject = (TextView)findViewById(R.id.subject);
        mLocation = (TextView)findViewById(R.id.location);
        mNotes = (TextView)findViewById(R.id.notes);
        mStartTime = (TextView)findViewById(R.id.start_time);
        mEndTime = (TextView)findViewById(R.id.end_time);

        // Applies the cobranded background once at inflation, before any setActive call.
        doCobrand();
    }

    /**
     * Acts only on a change; because the flag starts false, setActive(false) on a new row without
     * cobranding keeps the layout's background.
     */
    public void setActive(boolean isActive) {
        if (mIsActive != isActive) {
            mIsActive = isActive;
            boolean cobrand = doCobrand();

            if (!cobrand) {
                int resId = isActive ? R.drawable.appointment_highlighting_active
                        : R.drawable.appointment_highlighting;
                setBackgroundResource(resId);
            }
        }
    }

    public void setSubject(String subjectStr, boolean isRoutine) {
        if (subjectStr != null && subjectStr.trim().length() > 0) {
            mSubject.setText(subjectStr);
            // Routine items use the regular weight, and all other items use bold.
            mSubject.setTypeface(isRoutine ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
            mSubject.setVisibility(View.VISIBLE);
        } else {
            mSubject.setVisibility(View.GONE);
        }
    }

    public void setLocation(String locationStr) {
        if (locationStr != null && locationStr.trim().length() > 0) {
            // For example, "abc" is shown as "(abc)".
            mLocation.setText("(" + locationStr + ")");
            mLocation.setVisibility(View.VISIBLE);
        } else {
            mLocation.setVisibility(View.GONE);
        }
    }

    public void setNotes(String notesStr) {
        if (notesStr != null && notesStr.trim().length() > 0) {
            mNotes.setText(notesStr);
            mNotes.setVisibility(View.VISIBLE);
        } else {
            mNotes.setVisibility(View.GONE);
        }
    }

    public void setStartTime(String startTimeStr, boolean isRoutine) {
        if (startTimeStr != null && startTimeStr.trim().length() > 0) {
            mStartTime.setText(startTimeStr);
            mStartTime.setTypeface(isRoutine ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);

            mStartTime.setVisibility(View.VISIBLE);
        } else {
            mStartTime.setVisibility(View.GONE);
        }

    }

    public void setEndTime(String endTimeStr) {
        if (endTimeStr != null && endTimeStr.trim().length() > 0) {
            mEndTime.setText(endTimeStr);
            mEndTime.setVisibility(View.VISIBLE);
        } else {
            mEndTime.setVisibility(View.GONE);
        }

    }

    /**
     * Recolors the subject, start and end text only when the flag changes.
     */
    public void setIsPast(boolean isPast) {
        if (mIsPast != isPast) {
            int color = isPast ? mPastCalendarItemColor : mDefaultColor;

            mSubject.setTextColor(color);
            mStartTime.setTextColor(color);
            mEndTime.setTextColor(color);

            mIsPast = isPast;
        }
    }

    /**
     * Both containers are emptied, and only the chosen one is refilled. Regular
     * attendees turn gray for past items, while the birthday icon always uses the default color.
     */
    public void setAttendees(List<HouseholdMember> householdMembers, boolean isBirthdayMember) {
        if (isBirthdayMember) {
            mBirthdayHouseholdIcon.removeAllViews();
            mAttendees.removeAllViews();
            ActivityUtils.addBirthdayAttendeeDisplay(mActivity, householdMembers, mDefaultColor,
                    mBirthdayHouseholdIcon);

        } else {
            mAttendees.removeAllViews();
            mBirthdayHouseholdIcon.removeAllViews();
            // The color comes from mIsPast at the time of the call, so setIsPast should run first
            // if the attendee color is to match.
            ActivityUtils.addAttendeeDisplay(mActivity, householdMembers, mIsPast ? mPastCalendarItemColor
                    : mDefaultColor, mAttendees);
        }
    }

}
