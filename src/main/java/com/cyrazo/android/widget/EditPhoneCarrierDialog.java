/*
 * Chooses the carrier for an account phone number from a given carrier list. Each carrier is
 * wrapped in a CarrierOption whose toString returns the carrier name, and mSelectedOption indexes
 * both that option list and the carrier list. The accordion listener moves only mSelectedOption
 * and the dialog's own label. closeEdit either writes the chosen carrier id to the number and to
 * the summary view, or recomputes the index from the number's carrier. The index is kept across
 * recreation through saved instance state.
 */
package com.cyrazo.android.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.model.AccountPhoneNumber;
import com.cyrazo.android.model.CarrierInformation;

import java.util.ArrayList;
import java.util.List;

public class EditPhoneCarrierDialog extends EditDialog {
    private static final String STATE_SELECTED_OPTION = "selectedOption";

    AccountPhoneNumber mNumber;
    List<CarrierInformation.Carrier> mCarriers;

    private TextView mCarrierDisplay;
    private TextView mCarrierDialogDisplay;

    private List<CarrierOption> mOptions;
    private int mSelectedOption;

    public EditPhoneCarrierDialog(Activity parent, int dialogId, ScrollView container, RelativeLayout displayViews, AccountPhoneNumber number, List<CarrierInformation.Carrier> carriers) {
        // The base gets a null model; the number is kept here instead and changed directly on
        // save.
        super(parent, dialogId, R.layout.edit_carrier, container, displayViews, null);
        mNumber = number;
        mCarriers = carriers;
        mOptions = new ArrayList<CarrierOption>();
        mSelectedOption = 0;
        // Starts at 0 and takes the index of the carrier whose id equals the number's. If several
        // match, the last one wins; if none match, the first carrier stays selected.
        int i = 0;
        for (CarrierInformation.Carrier carrier : mCarriers) {
            mOptions.add(new CarrierOption(carrier));
            if (carrier.getCarrierId().equals(mNumber.getCarrierId())) {
                mSelectedOption = i;
            }
            i++;
        }
        setupListeners();
    }

    protected void setupViews(int layout) {
        super.setupViews(layout);
        mCarrierDisplay = (TextView) findDisplayViewById(R.id.view_carrier);
        mCarrierDialogDisplay = (TextView) findViewById(R.id.view_carrier);
    }

    protected void onShow(View dropDown) {
        showAccordionOptions(mOptions, mSelectedOption, false, new EditDialog.OnOptionSelectedListener() {
            public boolean onOptionSelected(int position) {
                mSelectedOption = position;
                updateTimezoneDisplay();
                return false;
            }
        });
        updateTimezoneDisplay();
    }

    /**
     * Shows the selected carrier's name in the dialog label only; the summary view changes only in
     * closeEdit.
     */
    private void updateTimezoneDisplay() {
        String s = mOptions.get(mSelectedOption).toString();
        mCarrierDialogDisplay.setText(s);
    }

    public Bundle onSaveInstanceState() {
        Bundle ret = super.onSaveInstanceState();
        ret.putInt(STATE_SELECTED_OPTION, mSelectedOption);
        return ret;
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mSelectedOption = savedInstanceState.getInt(STATE_SELECTED_OPTION);
        // After the saved index is restored, the listeners are set up again and the dialog label
        // is redrawn from that index.
        setupListeners();
        updateTimezoneDisplay();
    }

    protected void closeEdit(boolean save) {
        if (save) {
            // Writes the chosen carrier id to the number and puts the same name in the summary
            // view.
            CarrierOption opt = mOptions.get(mSelectedOption);
            mNumber.setCarrierId(opt.getId());
            String s = opt.toString();
            mCarrierDisplay.setText(s);
        } else {
            // A cancelled choice goes back to the number's current carrier.
            mSelectedOption = 0;
            // Same search as the constructor: the last match wins, and the index stays 0 when
            // nothing matches.
            for (int i = 0; i < mCarriers.size(); i++) {
                if (mCarriers.get(i).getCarrierId().equals(mNumber.getCarrierId())) {
                    mSelectedOption = i;
                }
            }
        }
        super.closeEdit(save);
    }

    private class CarrierOption {
        private CarrierInformation.Carrier mCarrier;

        private CarrierOption(CarrierInformation.Carrier carrier) {
            mCarrier = carrier;
        }

        public String toString() {
            return mCarrier.getName();
        }

        private String getId() {
            return mCarrier.getCarrierId();
        }
    }
}
