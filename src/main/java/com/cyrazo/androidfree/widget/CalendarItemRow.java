/*
 * Displays one calendar item inside a reusable row. Each text setter hides its TextView when given
 * null or blank text, so rows recycled between items carry no stale text. The background comes
 * from the cobrand provider's state-list colours when it applies, and otherwise from an active or
 * inactive drawable resource. The past state recolours the subject and time texts. The child views
 * are bound in onFinishInflate, so every setter depends on inflation having finished.
 */
package com.cyrazo.androidfree.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.activity.ViewCalendarItemList;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.model.HouseholdMember;
import com.cyrazo.androidfree.util.ActivityUtils;

import java.util.List;

/**
 * A LinearLayout that encapsulates viewing a CalendarItem
 */
public class CalendarItemRow extends LinearLayout
{

	private LinearLayout mAttendees = null;
	private LinearLayout mBirthdayHouseholdIcon = null;
	private TextView mSubject;
	private TextView mLocation;
	private TextView mNotes;
	private TextView mStartTime;
	private TextView mEndTime;
	private ViewCalendarItemList mActivity;
	private boolean mIsActive;
	/**
	 * Starts false, so a first setIsPast(false) leaves the text colours as inflated.
	 */
	private boolean mIsPast = false;
	private int mPastCalendarItemColor;
	private int mDefaultColor;

	public CalendarItemRow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mPastCalendarItemColor =  getResources().getColor(R.color.cozi_gray_text);
		mDefaultColor = getResources().getColor(R.color.text_default);
		mActivity = (ViewCalendarItemList) context;
	}

	/**
	 * When the provider asks for gray nav icons, it builds a state-list background: pressed,
	 * selected and focused use the highlight colour, and any other state uses the current-day
	 * background when active or white otherwise. A true return tells setActive to skip the
	 * resource background.
	 */
	private boolean doCobrand()
	{
		boolean doCobrand = false;
		CobrandProvider cob = CobrandProvider.getInstance(getContext());
		
		if(cob.useGrayNavIcons()){
			int bg;
			if(mIsActive)
			{
				bg = cob.getCurrentDayBackground();
			}
			else
			{
				bg= getContext().getResources().getColor(R.color.white);
			}
			
		    StateListDrawable drawable = new StateListDrawable();
		    // A StateListDrawable uses the first entry whose states match, so the empty state set
		    // last is the fallback for any unmatched state.
		    drawable.addState(new int[] { android.R.attr.state_empty }, new ColorDrawable(bg));
		    drawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(cob.getHighlightColor()));
		    drawable.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(cob.getHighlightColor()));
		    drawable.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(cob.getHighlightColor()));
		    drawable.addState(new int[] {  }, new ColorDrawable(bg));	   
		    setBackgroundDrawable(drawable);
		    
		    doCobrand = true;
		}
		return doCobrand;
	}

	@Override
	protected void onFinishInflate()
	{
		mAttendees = (LinearLayout) this.findViewById(R.id.attendees);
		mBirthdayHouseholdIcon = (LinearLayout) this.findViewById(R.id.birthday_attendee_icon);

		mSubject = (TextView) this.findViewById(R.id.subject);
		mLocation = (TextView) this.findViewById(R.id.location);
		mNotes = (TextView) this.findViewById(R.id.notes);
		mStartTime = (TextView) this.findViewById(R.id.start_time);
		mEndTime = (TextView) this.findViewById(R.id.end_time);

		// Applies the cobrand background at inflation, before any setActive call.
		doCobrand();
	}

	public void setActive(boolean active)
	{
		// Same as mIsActive != active, so repeated calls with the same value do nothing.
		if (!mIsActive == active)
		{
			mIsActive = active;
			
			if(!doCobrand()){
				setBackgroundResource(active ? R.drawable.appointment_highlighting_active : R.drawable.appointment_highlighting);
			}
				
		}
	}

	public void setSubject(String subject, boolean routineMode)
	{
		// Blank text such as "  " hides the subject rather than showing an empty line.
		if (subject == null || subject.trim().length() <= 0)
		{
			mSubject.setVisibility(View.GONE);
		}
		else
		{
			mSubject.setText(subject);
			mSubject.setTypeface(routineMode ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
			mSubject.setVisibility(View.VISIBLE);
		}
	}

	public void setLocation(String location)
	{
		if (location == null || location.trim().length() <= 0)
		{
			mLocation.setVisibility(View.GONE);
		}
		else
		{
			// A location "x" is shown as "(x)".
			mLocation.setText("(" + location + ")");
			mLocation.setVisibility(View.VISIBLE);
		}
	}

	public void setNotes(String notes)
	{
		if (notes == null || notes.trim().length() <= 0)
		{
			mNotes.setVisibility(View.GONE);
		}
		else
		{
			mNotes.setText(notes);
			mNotes.setVisibility(View.VISIBLE);
		}
	}

	public void setStartTime(String startTime, boolean routineMode)
	{
		if (startTime == null || startTime.trim().length() <= 0)
		{
			mStartTime.setVisibility(View.GONE);
		}
		else
		{
			mStartTime.setText(startTime);
			mStartTime.setTypeface(routineMode ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
			mStartTime.setVisibility(View.VISIBLE);
		}
	}

	public void setEndTime(String endTime)
	{
		if (endTime == null || endTime.trim().length() <= 0)
		{
			mEndTime.setVisibility(View.GONE);
		}
		else
		{
			mEndTime.setText(endTime);
			mEndTime.setVisibility(View.VISIBLE);
		}
	}

	public void setIsPast(boolean isPast)
	{
		if (mIsPast != isPast)
		{
			// Only the subject and time texts are recoloured; location and notes keep their
			// colours.
			int color = isPast ? mPastCalendarItemColor : mDefaultColor;
			mSubject.setTextColor(color);
			mStartTime.setTextColor(color);
			mEndTime.setTextColor(color);

			mIsPast = isPast;
		}
	}

	public void setAttendees(List<HouseholdMember> members, boolean birthdayAttendee)
	{
		// add in attendee icons
		if(birthdayAttendee){
			// Both containers are cleared in either mode, so switching a recycled row between
			// birthday and normal attendees leaves no old icons; birthday icons always use the
			// default colour.
			mBirthdayHouseholdIcon.removeAllViews();
			mAttendees.removeAllViews();
			ActivityUtils.addBirthdayAttendeeDisplay(mActivity, members, mDefaultColor, mBirthdayHouseholdIcon);
		}else{
			mAttendees.removeAllViews();
			mBirthdayHouseholdIcon.removeAllViews();
			// Normal attendees take the past colour when the row is marked past, so setIsPast
			// should come before this call.
			ActivityUtils.addAttendeeDisplay(mActivity, members, mIsPast ? mPastCalendarItemColor: mDefaultColor, mAttendees);
		}
	}
}
