/*
 * Edits a calendar item's recurrence start day and optional until day. The edits are held in
 * mStartDay and mUntilDay until closeEdit either writes them back to the item or reloads them.
 * Each date button opens a MiniCalendar in the shared picker container. Picks go through
 * setStartDay or setEndDay, which update the working copy and call displayRecurrenceDates to
 * refresh the dialog text and the matching display text together. Start-change listeners are
 * notified only on save, after the item has been updated. The class also receives repeat-toggle
 * and start-change callbacks from other editors.
 */
package com.cyrazo.androidsony.widget;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.activity.CoziBaseActivity;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.model.CalendarItem;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EditStartsEndsDialog extends EditCalendarItemDialog implements EditRecurrenceDialog.OnRepeatsCheckedListener, StartDateTimeChangedListener
{
    /**
     * Bundle keys for the working days. The until-day key is written only when an end day exists,
     * so its absence on restore means no end day.
     */
    private static final String STATE_START_DAY = "startDay";
    private static final String STATE_UNTIL_DAY = "untilDay";

    private TextView mRecurrenceStartDateButton;
    private TextView mRecurrenceEndDateButton;
    /**
     * Each TextViewList pairs the dialog's button with the view of the same id in the display
     * area, so one setText or setTextColor call updates both.
     */
    private ActivityUtils.TextViewList mRecurrenceStartDate;
    private ActivityUtils.TextViewList mRecurrenceEndDate;
    private ActivityUtils.TextViewList mStartDateLabel;
    private ViewGroup mPickerContainer;
    private ImageView mClearEndDate;

    /**
     * Each calendar is created on the first click of its button and is null until then, which is
     * why setStartDay and setEndDay check for null.
     */
    private MiniCalendar mStartDayCal = null;
    private MiniCalendar mEndDayCal = null;
    private List<StartDateTimeChangedListener> mStartChangedListeners = new ArrayList<StartDateTimeChangedListener>();

    /**
     * Working copies of the item's days; a null mUntilDay means the recurrence has no end.
     */
    private Date mStartDay;
    private Date mUntilDay;

    public EditStartsEndsDialog(Activity activity, int dialogId, ScrollView dialogWrap, RelativeLayout dialogView, CalendarItem model)
    {
        super(activity, dialogId, R.layout.edit_calendaritem_starts_ends, dialogWrap, dialogView, model);

        // Reads the item into the working copies and shows them; this uses the view fields
        // assigned in setupViews.
        initializeData();
    }

    @Override
    protected void setupViews(int layoutResId)
    {
        super.setupViews(layoutResId);

        mRecurrenceStartDateButton = (TextView) findViewById(R.id.recurrence_start_date_button);
        mRecurrenceEndDateButton = (TextView) findViewById(R.id.recurrence_end_date_button);

        mRecurrenceStartDate = new ActivityUtils.TextViewList();
        mRecurrenceStartDate.addStyledTextView(mRecurrenceStartDateButton);
        mRecurrenceStartDate.addTextView(findDisplayViewById(R.id.recurrence_start_date_button));

        mRecurrenceEndDate = new ActivityUtils.TextViewList();
        mRecurrenceEndDate.addStyledTextView(mRecurrenceEndDateButton);
        mRecurrenceEndDate.addTextView(findDisplayViewById(R.id.recurrence_end_date_button));

        mPickerContainer = (ViewGroup) findViewById( R.id.picker );
        mStartDateLabel = new ActivityUtils.TextViewList();
        mStartDateLabel.addTextView(findViewById(R.id.starts_label));
        mStartDateLabel.addTextView(findDisplayViewById(R.id.starts_label));

        mClearEndDate = ( ImageView ) findViewById( R.id.clear_end_date );
    }

    @Override
    public Bundle onSaveInstanceState()
    {
        Bundle ret = super.onSaveInstanceState();
        // Days are stored as epoch milliseconds and rebuilt with new Date on restore.
        ret.putLong(STATE_START_DAY, mStartDay.getTime());
        if (mUntilDay != null)
        {
            ret.putLong(STATE_UNTIL_DAY, mUntilDay.getTime());
        }
        return ret;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // A bundle from onSaveInstanceState always holds the start-day key.
        mStartDay = new Date(savedInstanceState.getLong(STATE_START_DAY));
        // A missing key means no end day, so mUntilDay is then cleared.
        if (savedInstanceState.containsKey(STATE_UNTIL_DAY))
        {
            mUntilDay = new Date(savedInstanceState.getLong(STATE_UNTIL_DAY));
        }
        else
        {
            mUntilDay = null;
        }
        // Shows the restored days in both the dialog and the display views.
        displayRecurrenceDates();
    }

    protected void onShow() {
        clearPicker();
    }

    /**
     * Returns both buttons to the link color and normal weight and empties the picker, so at most
     * one calendar is shown and no button stays highlighted.
     */
    private void clearPicker() {
        mPickerContainer.setBackgroundResource( 0 );
        int color = getResources().getColor(R.color.cozi_link_text);
        mRecurrenceStartDateButton.setTextColor(color);
        mRecurrenceStartDateButton.setTypeface(Typeface.DEFAULT);
        mRecurrenceEndDateButton.setTextColor(color);
        mRecurrenceEndDateButton.setTypeface(Typeface.DEFAULT);
        // This removes the old calendar's views, but mStartDayCal and mEndDayCal keep their
        // references, so later setStartDay or setEndDay calls still reach them.
        mPickerContainer.removeAllViews();
    }

    @Override
    protected void setupListeners()
    {
        super.setupListeners();

        CobrandProvider cobrandProvider = CobrandProvider.getInstance(mActivity);
        // The cobrand's today color marks whichever date button currently owns the picker.
        final int todayColor = cobrandProvider.getTodayTextColor();

        mRecurrenceStartDateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                clearPicker();

                MiniCalendar.MiniCalDatePicker mcdp = new MiniCalendar.MiniCalDatePicker()
                {
                    @Override
                    public void setActiveDate(Date date)
                    {
                        // Every day picked in this calendar goes through setStartDay, which also
                        // moves the calendar's active day and refreshes the text.
                        setStartDay(date);
                    }
                    
                    @Override
                    public CoziBaseActivity getActivity()
                    {
                        return EditStartsEndsDialog.this.getActivity();
                    }
                };

                mPickerContainer.setBackgroundResource( R.drawable.cozi_btn_normal );
                mStartDayCal = new MiniCalendar( mcdp, mPickerContainer, null, mStartDay );
                mStartDayCal.setNextPrevNavigatesActivity( false );
                mStartDayCal.setActiveDay( mStartDay, true );
                mRecurrenceStartDateButton.setTextColor(todayColor);
                mRecurrenceStartDateButton.setTypeface(Typeface.DEFAULT_BOLD);
            }
        });
        mRecurrenceEndDateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                clearPicker();

                MiniCalendar.MiniCalDatePicker mcdp = new MiniCalendar.MiniCalDatePicker()
                {
                    @Override
                    public void setActiveDate(Date date)
                    {
                        // Picks go through setEndDay, so days before the start day are dropped.
                        setEndDay(date);
                    }
                    
                    @Override
                    public CoziBaseActivity getActivity()
                    {
                        return EditStartsEndsDialog.this.getActivity();
                    }
                };

                mPickerContainer.setBackgroundResource( R.drawable.cozi_btn_normal );
                // With no end day yet, the picker opens on the item's default until day. It goes
                // through setEndDay's start-day check like a picked day.
                Date untilDay = mUntilDay;
                if(untilDay == null){
                    untilDay = getCalendarItem().getAppointmentDetails().getDefaultRecurrenceUntilDay();
                }
                mEndDayCal = new MiniCalendar( mcdp, mPickerContainer, null, untilDay );
                mEndDayCal.setNextPrevNavigatesActivity( false );
                mEndDayCal.setActiveDay( untilDay, true );
                // This sets mUntilDay at once, so opening the end picker gives the item an end day
                // even before the user picks one.
                setEndDay( untilDay );
                mRecurrenceEndDateButton.setTextColor(todayColor);
                mRecurrenceEndDateButton.setTypeface(Typeface.DEFAULT_BOLD);
            }
        });

        mClearEndDate.setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View v )
            {
                // Clearing writes no change to the item until closeEdit saves; the null until day
                // is then stored on the item.
                mUntilDay = null;
                displayRecurrenceDates();
            }
        } );
    }

    /**
     * With an until day set, the clear icon is shown and the date appears in the default text
     * color. With none, the icon is hidden and the optional label appears in gray.
     */
    private void displayRecurrenceDates()
    {
        mRecurrenceStartDate.setText(DateUtils.formatDateBrief(mActivity, mStartDay));
        if( mUntilDay != null )
        {
            mClearEndDate.setVisibility( View.VISIBLE );
            mRecurrenceEndDate.setText(DateUtils.formatDateBrief(mActivity, mUntilDay));
            mRecurrenceEndDate.setTextColor(getContext().getResources().getColor(R.color.text_default));
        }
        else
        {
            mClearEndDate.setVisibility( View.GONE );
            mRecurrenceEndDate.setText(getResources().getString(R.string.label_optional));
            mRecurrenceEndDate.setTextColor(getContext().getResources().getColor(R.color.cozi_gray_text));
        }
    }

    private void initializeData()
    {
        // The display rows are shown only for items that already recur.
        setDisplayViewsVisibility(getCalendarItem().isRecurring() ? View.VISIBLE : View.GONE);

        mStartDay = getCalendarItem().getStartDay();
        mUntilDay = getCalendarItem().getAppointmentDetails().getRecurrenceUntilDay();

        displayRecurrenceDates();
    }

    @Override
    protected void closeEdit(boolean shouldSaveChanges)
    {
        // The item is updated before the listeners run, so a listener that reads the item sees the
        // new start day.
        if (shouldSaveChanges)
        {
            getCalendarItem().setStartDay(mStartDay);
            getCalendarItem().getAppointmentDetails().setRecurrenceUntilDay(mUntilDay);
            
            for (StartDateTimeChangedListener listener : mStartChangedListeners)
            {
                listener.onStartDateTimeChanged();
            }
        }
        else
        {
            // Cancelling reloads both days from the item, discarding picks made since the dialog
            // opened.
            initializeData(); // refresh UI in case user edited before canceling
        }
        super.closeEdit(shouldSaveChanges);
    }

    @Override
    public void onRepeatsChecked(boolean repeats)
    {
        // Follows the repeat checkbox of the recurrence dialog, so the start and end rows appear
        // only while the item repeats.
        setDisplayViewsVisibility(repeats ? View.VISIBLE : View.GONE);
    }

    /**
     * When true, this hides every start-date control and widens the bottom margin of the display
     * views. When false, it does nothing, so it does not undo an earlier true call.
     */
    public void setEditing(boolean isRecurring)
    {
        if (isRecurring)
        {
            ViewGroup startsEnds = getDisplayViews();
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) startsEnds.getLayoutParams();
            // The value is applied as raw pixels, with no density scaling.
            lp.bottomMargin = 8;
            startsEnds.setLayoutParams(lp); // increase bottom margin
            startsEnds.requestLayout();

            mStartDateLabel.setVisibility(View.GONE);
            mRecurrenceStartDateButton.setVisibility(View.GONE);
            mRecurrenceStartDate.setVisibility(View.GONE);
        }
    }

    public void onStartDateTimeChanged()
    {
        // Takes the start day from the item after another editor has saved it, replacing any
        // unsaved start pick here.
        mStartDay = getCalendarItem().getStartDay(); 
        displayRecurrenceDates();
    }

    public void addStartChangedListener(StartDateTimeChangedListener listener)
    {
        mStartChangedListeners.add(listener);
    }

    /**
     * No check against mUntilDay is made here, so the start day can be moved past the current end
     * day.
     */
    private void setStartDay( Date date )
    {
        if (mStartDayCal != null)
        {
            mStartDayCal.setActiveDay(date, true);
        }
        mStartDay = date;
        displayRecurrenceDates();
    }

    private void setEndDay( Date date )
    {
        // Only days on or after the start day are accepted. With a start on the 5th, picking the
        // 4th leaves mUntilDay and the text unchanged, while picking the 5th or later is stored.
        if (date.after( mStartDay ) || date.equals( mStartDay ) )
        {
            if (mEndDayCal != null)
            {
                mEndDayCal.setActiveDay(date, true);
            }
            mUntilDay = date;
            displayRecurrenceDates();
        }
    }
}
