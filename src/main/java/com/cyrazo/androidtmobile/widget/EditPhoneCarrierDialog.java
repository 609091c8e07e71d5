/*
 * Lets the user pick a phone number's carrier from an accordion list built from the carrier models
 * passed in. The constructor wraps each carrier in a CarrierOption, whose toString gives the name
 * shown. It starts the selection at the carrier whose id matches the number's. Picks update
 * mSelectedOption and the edit view's text. Save writes the chosen id to the number and the
 * display view, while cancel re-derives the selection from the number. The selected index is kept
 * across instance-state save and restore.
 */
package com.cyrazo.androidtmobile.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.model.AccountPhoneNumber;
import com.cyrazo.androidtmobile.model.CarrierInformation;

import java.util.ArrayList;
import java.util.List;

public class EditPhoneCarrierDialog extends EditDialog {
    private static final String STATE_SELECTED_OPTION = "selectedOption";

    AccountPhoneNumber mNumber;

    List<CarrierInformation.Carrier> mCarriers;
    private int mSelectedOption;
    private List<CarrierOption> mOptions;

    private TextView mCarrierDisplay;
    private TextView mCarrierDialogDisplay;

    public EditPhoneCarrierDialog(Activity activity, int id, ScrollView scrollView,
            RelativeLayout detailsView, AccountPhoneNumber numberModel, List<CarrierInformation.Carrier> carrierModels) {
        // No model goes to the base; this dialog writes through mNumber instead.
        super(activity, id, R.layout.edit_carrier, scrollView, detailsView, null);

        mNumber = numberModel;
        mCarriers = carrierModels;
        mOptions = new ArrayList<EditPhoneCarrierDialog.CarrierOption>();

        // i counts alongside the for-each; with no match the selection stays 0, with several the
        // last wins; e.g. ids X, Y, Z and a number on Y give 1.
        int i = 0;
        mSelectedOption = 0;
        for (CarrierInformation.Carrier carrier : mCarriers) {
            mOptions.add(new CarrierOption(carrier));

            // equals is called on each carrier's id, so those must be non-null; a null carrier id
            // on the number simply matches nothing.
            if (carrier.getCarrierId().equals(mNumber.getCarrierId())) {
                mSelectedOption = i;
            }

            i++;
        }

        setupListeners();
    }

    @Override
    protected void setupViews(int layoutId) {
        super.setupViews(layoutId);

        mCarrierDisplay = (TextView)findDisplayViewById(R.id.view_carrier);
        mCarrierDialogDisplay = (TextView)findViewById(R.id.view_carrier);
    }

    @Override
    protected void onShow(View anchor) {
        // The list opens on the current selection.
        showAccordionOptions(mOptions, mSelectedOption, false, new OnOptionSelectedListener() {

            @Override
            public boolean onOptionSelected(int which) {
                mSelectedOption = which;
                updateTimezoneDisplay();
                return false;
            }

        });

        // Sets the edit view's text before any pick is made.
        updateTimezoneDisplay();
    }

    private void updateTimezoneDisplay() {
        String displayText = mOptions.get(mSelectedOption).toString();
        mCarrierDialogDisplay.setText(displayText);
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

        // The index points into mOptions as built in the constructor, so it is only meaningful for
        // the same carrier list in the same order.
        mSelectedOption = savedInstanceState.getInt(STATE_SELECTED_OPTION);

        // Reattaches the listeners and refreshes the edit text after a restore.
        setupListeners();
        updateTimezoneDisplay();
    }

    @Override
    protected void closeEdit(boolean save) {
        if (save) {
            // The number is changed in place, and the display view is only updated on save.
            CarrierOption opt = mOptions.get(mSelectedOption);
            mNumber.setCarrierId(opt.getId());

            String displayText = opt.toString();
            mCarrierDisplay.setText(displayText);
        } else {
            // A cancelled choice goes back to the number's current carrier.
            mSelectedOption = 0;
            // Same matching as the constructor; the edit text is not refreshed here, but onShow
            // refreshes it before the next display.
            for (int i = 0; i < mCarriers.size(); i++) {
                if (mCarriers.get(i).getCarrierId().equals(mNumber.getCarrierId())) {
                    mSelectedOption = i;
                }
            }
        }

        super.closeEdit(save);
    }

    /**
     * Wraps a carrier so the accordion shows its name through toString.
     */
    private class CarrierOption {
        private CarrierInformation.Carrier mCarrier;

        private CarrierOption(CarrierInformation.Carrier carrier) {
            mCarrier = carrier;
        }

        @Override
        public String toString() {
            return mCarrier.getName();
        }

        private String getId() {
            return mCarrier.getCarrierId();
        }
    }
}
