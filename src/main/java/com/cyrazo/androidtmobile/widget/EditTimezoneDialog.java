/*
 * Lets the user choose a household time zone from two string-array resources: ids and the labels
 * shown for them, matched by position. Each TimezoneOption wraps one index, so the option list can
 * show a label while saving uses the id. mSelectedOption is the working choice: accordion picks
 * update it and the dialog text. Saving writes the id to the household and updates the display
 * view. Cancelling recomputes the index from the household's current zone.
 */
package com.cyrazo.androidtmobile.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.model.Household;

import java.util.ArrayList;
import java.util.List;

public class EditTimezoneDialog extends EditDialog {

    private TextView mTimezoneDisplay;
    private TextView mTimezoneDialogDisplay;

    /**
     * Both arrays must have the same length and order, because one index reads both.
     */
    private String[] mTimezoneIds;
    private String[] mTimezoneLabels;

    /**
     * One option per index, in array order, so an option's list position equals its index.
     */
    private List<TimezoneOption> mOptions = new ArrayList<TimezoneOption>();

    private static final String STATE_SELECTED_OPTION = "selectedOption";
    /**
     * Index into both arrays for the working choice.
     */
    private int mSelectedOption;

    private class TimezoneOption {
        private int mIndex;

        private TimezoneOption(int index) {
            mIndex = index;
        }

        /**
         * Gives the label, so a list built from the options shows labels, while getId returns the
         * id at the same index.
         */
        public String toString() {
            return mTimezoneLabels[mIndex];
        }

        private String getId() {
            return mTimezoneIds[mIndex];
        }
    }

    public EditTimezoneDialog(Activity activity, int id, ScrollView editMode, RelativeLayout displayMode, Household h) {
        super(activity, id, R.layout.edit_timezone, editMode, displayMode, h);
        mTimezoneIds = getResources().getStringArray(R.array.time_zone_ids);
        mTimezoneLabels = getResources().getStringArray(R.array.time_zone_labels);
        for (int i = 0; i < mTimezoneIds.length; i++) {
            mOptions.add(new TimezoneOption(i));
        }

        String tz = getHousehold().getTimeZone();
        // Falls back to index 0 when the household's zone matches no id, including when it is
        // null, because String.equals(null) is false.
        mSelectedOption = 0;
        for (int i = 0; i < mTimezoneIds.length; i++) {
            if (mTimezoneIds[i].equals(tz)) {
                mSelectedOption = i;
                break;
            }
        }

        setupListeners();
    }

    private Household getHousehold() {
        return (Household)getModel();
    }

    @Override
    protected void setupViews(int layout) {
        super.setupViews(layout);
        mTimezoneDisplay = (TextView)findDisplayViewById(R.id.view_time_zone);
        mTimezoneDialogDisplay = (TextView)findViewById(R.id.view_time_zone);
    }

    @Override
    protected void onShow(View target) {
        // Opens the option list at the current choice. Each pick replaces the working index and
        // refreshes the dialog text without touching the household.
        showAccordionOptions(mOptions, mSelectedOption, false, new OnOptionSelectedListener() {
            @Override
            public boolean onOptionSelected(int selectedOption) {
                mSelectedOption = selectedOption;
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
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // A missing key reads as 0, the first zone. Re-showing then rebuilds the option list at
        // the restored choice.
        mSelectedOption = state.getInt(STATE_SELECTED_OPTION);
        setupListeners();
        onShow(null);
    }

    @Override
    protected void closeEdit(boolean restore) {
        if (restore) {
            // A true restore means save: the chosen id goes to the household and its label to the
            // display view.
            TimezoneOption option = mOptions.get(mSelectedOption);
            getHousehold().setTimeZone(option.getId());
            String displayText = mTimezoneLabels[mSelectedOption];
            mTimezoneDisplay.setText(displayText);
        } else {
            // A cancelled choice goes back to the household's current zone.
            mSelectedOption = 0;
            for (int i = 0; i < mTimezoneIds.length; i++) {
                if (mTimezoneIds[i].equals(getHousehold().getTimeZone())) {
                    mSelectedOption = i;
                    break;
                }
            }
        }
        super.closeEdit(restore);
    }
}
