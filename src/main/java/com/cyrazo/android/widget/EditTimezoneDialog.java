/*
 * Lets the user pick the household's time zone from a fixed list held in two parallel resource
 * arrays, one of ids and one of labels. The index mSelectedOption is the only working state. The
 * constructor wraps each index in a TimezoneOption and selects the household's current zone;
 * onShow lists the options as an accordion and updates the dialog's label as the selection moves.
 * closeEdit saves the chosen id to the household and its label to the outer display, or selects
 * the household's zone again on cancel.
 */
package com.cyrazo.android.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.model.Household;

import java.util.ArrayList;
import java.util.List;

public class EditTimezoneDialog extends EditDialog {

	private static final String STATE_SELECTED_OPTION = "selectedOption";
	/**
	 * The two arrays are indexed together, so they must match in length and order; mOptions is
	 * sized from the id array.
	 */
	private String[] mTimezoneIds = getResources().getStringArray(R.array.time_zone_ids);
	private String[] mTimezoneLabels = getResources().getStringArray(R.array.time_zone_labels);
	private List<TimezoneOption> mOptions = new ArrayList<EditTimezoneDialog.TimezoneOption>();
	private TextView mTimezoneDisplay;
	private TextView mTimezoneDialogDisplay;
	private int mSelectedOption;

	public EditTimezoneDialog(Activity context, int dialogId,
			ScrollView scrollView, RelativeLayout displayViews, Household household) {
		super(context, dialogId, R.layout.edit_timezone, scrollView, displayViews, household);

		for (int i = 0; i < mTimezoneIds.length; i++) {
			mOptions.add(new TimezoneOption(i));
		}
		
		selectHouseholdTimeZone();
		
		setupListeners();
	}

	private void selectHouseholdTimeZone() {
		String timeZoneId = getHousehold().getTimeZone();
		// An unmatched or missing zone id leaves the first entry selected.
		mSelectedOption = 0;
		
		for (int i = 0; i < mTimezoneIds.length; i++) {
			if (mTimezoneIds[i].equals(timeZoneId)) {
				mSelectedOption = i;
				break;
			}
		}
	}

	private Household getHousehold() {
		return (Household) getModel();
	}

	@Override
	protected void setupViews(int viewLayoutId) {
		super.setupViews(viewLayoutId);
		mTimezoneDisplay = (TextView) findDisplayViewById(R.id.view_time_zone);
		mTimezoneDialogDisplay = (TextView) findViewById(R.id.view_time_zone);
	}

	@Override
	protected void onShow(View source) {
		showAccordionOptions(mOptions, mSelectedOption, false, new EditDialog.OnOptionSelectedListener() {
			@Override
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
		
		mSelectedOption = savedInstanceState.getInt(STATE_SELECTED_OPTION);
		
		// onShow(null) rebuilds the accordion, so the restored selection shows again.
		setupListeners();
		onShow(null);
	}

	@Override
	protected void closeEdit(boolean save) {
		if (save) {
			// Only a save writes to the household. A cancel goes back to the household's zone.
			TimezoneOption opt = mOptions.get(mSelectedOption);
			getHousehold().setTimeZone(opt.getId());
			String displayText = mTimezoneLabels[mSelectedOption];
			mTimezoneDisplay.setText(displayText);
		} else {
			selectHouseholdTimeZone();
		}
		super.closeEdit(save);
	}

	/**
	 * Holds only an index into the two arrays: toString supplies the label that the accordion
	 * lists, and getId supplies the stored id.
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
