/*
 * Shows one calendar item as a row with a subject, location, notes, start and end text, and
 * attendee icons. Each text setter hides its field when given null or blank text, and shows it
 * again when given real text, so a recycled row can be filled again without being reset first. The
 * background is set either by doCobrand or by highlight drawables, depending on the active state.
 * The past state changes the text colour. Both states change only when the value changes.
 */
package com.cyrazo.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.activity.ViewCalendarItemList;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.model.HouseholdMember;
import com.cyrazo.android.util.ActivityUtils;

import java.util.List;

public class CalendarItemRow extends LinearLayout 
{
	// mNotes displays the note of a birthday calendar item
	private TextView mSubject, mLocation, mNotes, mStartTime, mEndTime;
	private LinearLayout mAttendees = null, mBirthdayHouseholdIcon = null;
	/**
	 * Both flags start false. So setActive(false) and setIsPast(false) on a new row leave the
	 * inflated background and text colours as they are.
	 */
	private boolean mIsActive, mIsPast = false;
	private int mPastCalendarItemColor;
	private int mDefaultColor;
	
	private ViewCalendarItemList mActivity;
	
	public CalendarItemRow(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		mActivity = (ViewCalendarItemList)context;
		mPastCalendarItemColor = getResources().getColor(R.color.cozi_gray_text);
		mDefaultColor = getResources().getColor(R.color.text_default);
	}
	
	/**
	 * Returns true when the provider's useGrayNavIcons is set. In that case it has put in a
	 * background that setActive must not replace. The base colour is the provider's current-day
	 * colour when the row is active, and white otherwise.
	 */
	private boolean doCobrand()
	{
		CobrandProvider cp = CobrandProvider.getInstance(getContext());
		if(cp.useGrayNavIcons())
		{
			int baseColor = mIsActive ? cp.getCurrentDayBackground() : getContext().getResources().getColor(R.color.white);
			
			// Highlighted state.
			StateListDrawable sld = new StateListDrawable();
			sld.addState(new int[] {android.R.attr.state_empty},
					    new ColorDrawable(baseColor));
			sld.addState(new int[] {android.R.attr.state_pressed},
					     new ColorDrawable(cp.getHighlightColor()));
			sld.addState(new int[] {android.R.attr.state_selected},
				     new ColorDrawable(cp.getHighlightColor()));
			sld.addState(new int[] {android.R.attr.state_focused},
				     new ColorDrawable(cp.getHighlightColor()));
			// The empty state set matches every state, so it must stay last. Any state added after
			// it would never be chosen.
			sld.addState(new int[] {},
					    new ColorDrawable(baseColor));
			
			this.setBackgroundDrawable(sld);

			return true;
		}

		return false;
	}
	
	/**
	 * doCobrand runs here so the branded background is set before any setter is called.
	 */
	protected void onFinishInflate()
	{
		mAttendees = (LinearLayout)findViewById(R.id.attendees);
		mBirthdayHouseholdIcon = (LinearLayout)findViewById(R.id.birthday_attendee_icon);
		mSubject = (TextView) findViewById(R.id.subject);
		mLocation = (TextView) findViewById(R.id.location);
		mNotes = (TextView) findViewById(R.id.notes);
		mStartTime = (TextView) findViewById(R.id.start_time);
		mEndTime = (TextView) findViewById(R.id.end_time);		
		doCobrand();
	}

	public void setActive(boolean active)
	{
		if(mIsActive != active)
		{
			mIsActive = active;
			if(!doCobrand())
				setBackgroundResource(active ? R.drawable.appointment_highlighting_active :
																 R.drawable.appointment_highlighting);
		}
	}
	
	/**
	 * Routine items get the normal typeface, and all others get bold.
	 */
	public void setSubject(String str, boolean isRoutine)
	{
		if(str != null && str.trim().length() > 0)
		{
			mSubject.setText(str);
			mSubject.setTypeface(isRoutine ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
			mSubject.setVisibility(View.VISIBLE);
		}
		else
		{
			mSubject.setVisibility(View.GONE);
		}
	}
	
	public void setLocation(String str)
	{
		if(str != null && str.trim().length() > 0)
		{
			// The location is wrapped in parentheses, so "turns 5" shows as "(turns 5)".
			mLocation.setText("(" + str + ")");
			mLocation.setVisibility(View.VISIBLE);
		}
		else
		{
			mLocation.setVisibility(View.GONE);
		}
	}
	
	public void setNotes(String str)
	{
		if(str != null && str.trim().length() > 0)
		{
			mNotes.setText(str);
			mNotes.setVisibility(View.VISIBLE);
		}
		else
		{
			mNotes.setVisibility(View.GONE);
		}
	}
	
	public void setStartTime(String str, boolean isRoutine)
	{
		if(str != null && str.trim().length() > 0)
		{
			mStartTime.setText(str);
			mStartTime.setTypeface(isRoutine ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
			mStartTime.setVisibility(View.VISIBLE);
		}
		else
		{
			mStartTime.setVisibility(View.GONE);
		}
	}
	
	public void setEndTime(String str)
	{
		if(str != null && str.trim().length() > 0)
		{
			mEndTime.setText(str);
			mEndTime.setVisibility(View.VISIBLE);
		}
		else
		{
			mEndTime.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only the subject, start and end text change colour. Location and notes keep their colour.
	 */
	public void setIsPast(boolean isPast)
	{
		if(mIsPast != isPast)
		{
			int color = isPast ? mPastCalendarItemColor : mDefaultColor;
			mSubject.setTextColor(color);
			mStartTime.setTextColor(color);
			mEndTime.setTextColor(color);
			mIsPast = isPast;
		}
	}
	
	/**
	 * Both attendee containers are cleared in either case. Only the chosen one is filled again, so
	 * a recycled row never shows both. Birthday icons always use the default colour, while
	 * ordinary attendees use the past colour when the row is past.
	 */
	public void setAttendees(List<HouseholdMember> attendees, boolean birthdayAttendee)
	{
		if(birthdayAttendee)
		{
			mBirthdayHouseholdIcon.removeAllViews();
			mAttendees.removeAllViews();
			ActivityUtils.addBirthdayAttendeeDisplay(mActivity, attendees, mDefaultColor, mBirthdayHouseholdIcon);
		}
		else
		{
			mAttendees.removeAllViews();
			mBirthdayHouseholdIcon.removeAllViews();
			ActivityUtils.addAttendeeDisplay(mActivity, attendees, mIsPast ? mPastCalendarItemColor : mDefaultColor, mAttendees);
		}
	}
}
