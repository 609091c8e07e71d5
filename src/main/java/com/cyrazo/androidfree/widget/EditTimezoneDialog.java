/*
 * Edits a household's time zone by choosing from two resource arrays, ids and labels, matched by
 * index. The choice lives only as mSelectedOption: onShow opens an accordion list, and each pick
 * updates the index and the label in the dialog. A saving close writes the chosen id to the
 * household and updates the display view. A cancel recomputes the index from the household's
 * current zone. The index is also kept across instance-state save and restore.
 */
package com.cyrazo.androidfree.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.model.Household;

import java.util.ArrayList;
import java.util.List;

public class EditTimezoneDialog extends EditDialog {
	private TextView mTimezoneDialogDisplay;
	private TextView mTimezoneDisplay;
	private String[] mTimezoneIds;
	private String[] mTimezoneLabels;
	private List<TimezoneOption> mOptions;
	private int mSelectedOption;

	private static final String STATE_SELECTED_OPTION = "selectedOption";

	public EditTimezoneDialog(Activity activity, int dialogId,
							  ScrollView mainLayout, RelativeLayout displayViews,
							  Household household) {
		super(activity, dialogId, R.layout.edit_timezone, mainLayout,
				displayViews, household);
		// The two arrays must have equal length, since a label is read at each id's index.
		mTimezoneIds = getResources().getStringArray(R.array.time_zone_ids);
		mTimezoneLabels = getResources().getStringArray(R.array.time_zone_labels);
		mOptions = new ArrayList<TimezoneOption>();

		for (int i = 0; i < mTimezoneIds.length; ++i) {
			mOptions.add(new TimezoneOption(i));
		}

		// A zone id not found in the array, including null, falls back to option 0.
		String timeZoneId = getHousehold().getTimeZone();
		mSelectedOption = 0;
		for (int i = 0; i < mTimezoneIds.length; ++i) {
			if (mTimezoneIds[i].equals(timeZoneId)) {
				mSelectedOption = i;
				break;
			}
		}

		setupListeners();
	}

	private Household getHousehold() {
		return (Household) getModel();
	}

	@Override
	protected void setupViews(int layoutId) {
		super.setupViews(layoutId);
		mTimezoneDisplay = (TextView) findDisplayViewById(R.id.view_time_zone);
		mTimezoneDialogDisplay = (TextView) findViewById(R.id.view_time_zone);
	}

	@Override
	protected void onShow(View source) {
		showAccordionOptions(mOptions, mSelectedOption, false,
				new OnOptionSelectedListener() {
					public boolean onOptionSelected(int item) {
						mSelectedOption = item;
						updateTimezoneDisplay();
						return false;
					}
				});
		updateTimezoneDisplay();
	}

	private void updateTimezoneDisplay() {
		String displayText = mTimezoneLabels[mSelectedOption];
		mTimezoneDialogDisplay.setText(displayText);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle ret = super.onSaveInstanceState();
		ret.putInt(STATE_SELECTED_OPTION, mSelectedOption);
		return ret;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The restored index is used to rebuild the listeners and reopen the option list; the null
		// source is ignored by onShow.
		mSelectedOption = savedInstanceState.getInt(STATE_SELECTED_OPTION);
		setupListeners();
		onShow(null);
	}

	@Override
	protected void closeEdit(boolean save) {
		if (save) {
			// The id is resolved through the option, the label straight from the array, both at
			// the same index.
			TimezoneOption opt = mOptions.get(mSelectedOption);
			getHousehold().setTimeZone(opt.getId());
			String displayText = mTimezoneLabels[mSelectedOption];
			mTimezoneDisplay.setText(displayText);
		} else {
			// Cancel discards the pick by looking the household's zone up again, with the same
			// fallback to 0.
			String timeZoneId = getHousehold().getTimeZone();
			mSelectedOption = 0;
			for (int i = 0; i < mTimezoneIds.length; ++i) {
				if (mTimezoneIds[i].equals(timeZoneId)) {
					mSelectedOption = i;
					break;
				}
			}
		}
		super.closeEdit(save);
	}

	/**
	 * One entry per array index; toString returns the label so the option list shows labels, and
	 * getId returns the matching zone id.
	 */
	private class TimezoneOption {
		private int mIndex;

		private TimezoneOption(int index) {
			mIndex = index;
		}

		@Override
		public String toString() {
			return mTimezoneLabels[mIndex];
		}

		private String getId() {
			return mTimezoneIds[mIndex];
		}
	}
}
