/*
 * Lets the user choose the household's time zone from two resource arrays, zone ids and display
 * labels, which mSelectedOption indexes in step. The constructor selects the entry whose id
 * matches the household's zone. onShow lists one TimezoneOption per entry, and each selection
 * updates the index and the dialog text. closeEdit either saves the chosen id and shows its label
 * outside the dialog, or resets the index from the household.
 */
package com.cyrazo.androidsony.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.model.Household;

import java.util.ArrayList;
import java.util.List;

public class EditTimezoneDialog extends EditDialog {

    private static final String STATE_SELECTED_OPTION = "selectedOption";
    private TextView mTimezoneDisplay;
    private TextView mTimezoneDialogDisplay;

    /**
     * Both arrays must have the same length and order: entry i of each describes one zone.
     */
    private String[] mTimezoneIds = getResources().getStringArray(R.array.time_zone_ids);
    private String[] mTimezoneLabels = getResources().getStringArray(R.array.time_zone_labels);

    /**
     * One option per zone id, each holding only its index.
     */
    private List<TimezoneOption> mOptions = new ArrayList<EditTimezoneDialog.TimezoneOption>();
    private int mSelectedOption;

    public EditTimezoneDialog(Activity activity, int dialogId, ScrollView dialogWrap, RelativeLayout dialogView, Household model) {
        super(activity, dialogId, R.layout.edit_timezone, dialogWrap, dialogView, model);

        for (int i = 0; i < mTimezoneIds.length; i++) {
            mOptions.add(new TimezoneOption(i));
        }

        String timeZoneId = getHousehold().getTimeZone();
        // If the household's zone matches no id, for example when it is null or unknown, the first
        // entry is selected.
        mSelectedOption = 0;
        for (int i = 0; i < mTimezoneIds.length; i++) {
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
    protected void setupViews(int layoutResId)
    {
        super.setupViews(layoutResId);
        mTimezoneDisplay = (TextView) findDisplayViewById(R.id.view_time_zone);
        mTimezoneDialogDisplay = (TextView) findViewById( R.id.view_time_zone );
    }

    @Override
    protected void onShow(View source) {
        showAccordionOptions( mOptions, mSelectedOption, false, new EditDialog.OnOptionSelectedListener()
        {
            @Override
            public boolean onOptionSelected(int item)
            {
                // The selection is only recorded here; the household is changed in closeEdit.
                mSelectedOption = item;
                updateTimezoneDisplay();
                return false;
            }
        });
        updateTimezoneDisplay();
    }

    private void updateTimezoneDisplay() {
        // Only the text inside the dialog changes while choosing; the outside display is updated
        // on save.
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

        // The restored index is applied, and onShow then rebuilds the option list around it; its
        // source argument is unused.
        mSelectedOption = savedInstanceState.getInt(STATE_SELECTED_OPTION);

        setupListeners();
        onShow(null);
    }

    @Override
    protected void closeEdit(boolean shouldSaveChanges)
    {
        if (shouldSaveChanges)
        {
            TimezoneOption opt = mOptions.get(mSelectedOption);
            // The chosen id goes to the household, and the matching label goes to the display view
            // outside the dialog.
            getHousehold().setTimeZone(opt.getId());
            String displayText = mTimezoneLabels[mSelectedOption];
            mTimezoneDisplay.setText(displayText);
        }
        else
        {
            // A cancelled choice goes back to the household's current zone.
            String timeZoneId = getHousehold().getTimeZone();
            mSelectedOption = 0;
            for (int i = 0; i < mTimezoneIds.length; i++) {
                if (mTimezoneIds[i].equals(timeZoneId)) {
                    mSelectedOption = i;
                    break;
                }
            }
        }
        super.closeEdit(shouldSaveChanges);
    }

    /**
     * Wraps one array index: toString supplies the label shown in the option list, and getId
     * supplies the id to save.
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
