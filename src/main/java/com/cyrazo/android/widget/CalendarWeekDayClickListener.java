package com.cyrazo.android.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.activity.ViewCalendarItemList;
import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.model.Day;

import java.util.List;

/**
 * Taps on the day cells of the month view. A tap makes the day the active date and, if it has
 * items, lists them in a popup beside the cell; tapping a row there opens the item. A long press
 * zooms the seven-day grid into the two-day view at that day, and in the two-day view creates an
 * appointment on that day.
 */
public class CalendarWeekDayClickListener implements View.OnClickListener, View.OnLongClickListener {
	private final ViewCalendarItemList mActivity;

	public CalendarWeekDayClickListener(ViewCalendarItemList activity) {
		mActivity = activity;
	}

	public void onClick(View v) {
		CalendarWeekDayInMonthView cell = (CalendarWeekDayInMonthView) v;
		Day day = cell.getDay();
		mActivity.hidePopupDay();
		if (day == null) {
			return;
		}
		mActivity.setActiveDate(day.getDate(), false);

		// null while the day is still loading
		List<CalendarItem> items = day.getCalendarItems();
		if (items != null && !items.isEmpty()) {
			showPopupDay(cell, day, items);
		}
	}

	public boolean onLongClick(View v) {
		CalendarWeekDayInMonthView cell = (CalendarWeekDayInMonthView) v;
		Day day = cell.getDay();
		if (day == null) {
			return false;
		}
		mActivity.hidePopupDay();
		if (mActivity.getDaysInWeek() == 7) {
			// zoomIn takes a point in the month list; the middle of the cell keeps its day at the
			// top left of the two-day view.
			View week = (View) cell.getParent();
			mActivity.getMonthListView().zoomIn(week.getLeft() + cell.getLeft() + cell.getWidth() / 2f,
					week.getTop() + cell.getTop() + cell.getHeight() / 2f);
		} else {
			mActivity.createAppointment(day.getDate(), mActivity.getSelectedCalView().getCreationContext(mActivity),
					CalendarItem.CalendarItemType.CALENDAR_TYPE_APPOINTMENT);
		}
		return true;
	}

	/**
	 * The popup goes below the cell, or above it for cells in the lower half of the window. It
	 * takes no focus, so Back reaches the activity, which closes it through hidePopupDay.
	 */
	private void showPopupDay(View cell, final Day day, List<CalendarItem> items) {
		LayoutInflater inflater = mActivity.getLayoutInflater();
		View content = inflater.inflate(R.layout.dialog_appointment_day, null);
		((TextView) content.findViewById(R.id.dialog_title)).setText(day.getDateDisplay(mActivity));

		ViewGroup rows = (ViewGroup) content.findViewById(R.id.appointments);
		boolean use24HourTime = DateFormat.is24HourFormat(mActivity);
		for (final CalendarItem item : items) {
			View row = inflater.inflate(R.layout.dialog_appointment_row, rows, false);
			((TextView) row.findViewById(R.id.start_time)).setText(
					item.getStartTimeDisplay(mActivity.getResources(), day.getDate(), use24HourTime, true));
			((TextView) row.findViewById(R.id.subject)).setText(item.getDescription());
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mActivity.hidePopupDay();
					mActivity.viewAppointment(item, day);
				}
			});
			rows.addView(row);
		}

		int[] xy = new int[2];
		cell.getLocationInWindow(xy);
		boolean dropUp = xy[1] + cell.getHeight() / 2 > cell.getRootView().getHeight() / 2;
		final AndroidPopupWindow popup = new AndroidPopupWindow(mActivity, dropUp);
		popup.setContentView(content);
		popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background lets a tap outside close the popup; transparent keeps the content's own.
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(true);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				// closed by a tap outside: forget it unless another popup has replaced it
				if (mActivity.getPopupDay() == popup) {
					mActivity.setPopupDay(null);
				}
			}
		});
		popup.showAsDropDown(cell, 0, 0);
		mActivity.setPopupDay(popup);
	}
}
