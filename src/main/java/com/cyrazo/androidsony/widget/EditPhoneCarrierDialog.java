/*
 * Lets the user choose the mobile carrier for an account phone number from a given carrier list. A
 * list of options is built that matches that carrier list index for index. The chosen index is
 * tracked in mSelectedOption and shown in the dialog as it changes. It is written to the number
 * only on save. A cancel recomputes the index from the number's stored carrier, and the index is
 * kept across instance-state save and restore.
 */
package com.cyrazo.androidsony.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.model.AccountPhoneNumber;
import com.cyrazo.androidsony.model.CarrierInformation;

import java.util.ArrayList;
import java.util.List;

public class EditPhoneCarrierDialog extends EditDialog{
	private final static String STATE_SELECTED_OPTION = "selectedOption";

	private int mSelectedOption;

	private List<CarrierOption> mOptions;

	List<CarrierInformation.Carrier>mCarriers;
	AccountPhoneNumber mNumber;
	private TextView mCarrierDisplay, mCarrierDialogDisplay;


	public EditPhoneCarrierDialog(Activity activity, int layout, ScrollView scroller,
			RelativeLayout displayViews, AccountPhoneNumber number, List<CarrierInformation.Carrier> carriers){
		// A null model is passed; the value being edited is mNumber, which is changed directly in
		// closeEdit.
		super(activity, layout, R.layout.edit_carrier, scroller, displayViews, null);

		mNumber = number;
		mCarriers = carriers;

		mOptions = new ArrayList<CarrierOption>();
		// Defaults to the first carrier. When several carriers match, the later one wins. For
		// example, with carriers A, B and C and the number on B, the index ends at 1.
		mSelectedOption = 0;
		int i =0;
		for(CarrierInformation.Carrier carrier:mCarriers){
			mOptions.add(new CarrierOption(carrier));
			if(carrier.getCarrierId().equals(mNumber.getCarrierId())){
				mSelectedOption=i;
			}
			i=i+1;
		}
		setupListeners();
	}

	protected void setupViews(int layout){
		super.setupViews(layout);

		mCarrierDisplay = (TextView)findDisplayViewById(R.id.view_carrier);
		mCarrierDialogDisplay = (TextView)findViewById(R.id.view_carrier);
	}

	@Override
	protected void onShow(View selected) {
		showAccordionOptions(mOptions, mSelectedOption, false, new OnOptionSelectedListener() {
			@Override
			public boolean onOptionSelected(int position){
				mSelectedOption = position;
				updateTimezoneDisplay();
				return false;
			}
		});	
		updateTimezoneDisplay();
	}

	/**
	 * Shows the selected carrier's name in the dialog; it does not touch the display view.
	 */
	private void updateTimezoneDisplay(){
		String option = mOptions.get(mSelectedOption).toString();
		mCarrierDialogDisplay.setText(option);
	}

	public Bundle onSaveInstanceState(){
		Bundle ret = super.onSaveInstanceState();
		ret.putInt(STATE_SELECTED_OPTION, mSelectedOption);
		return ret;
	}

	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		// The restored index is shown again in the dialog, and the listeners are set up again.
		mSelectedOption = savedInstanceState.getInt(STATE_SELECTED_OPTION);

		setupListeners();
		updateTimezoneDisplay();
	}

	protected void closeEdit(boolean saveData){
		if(saveData){
			// The index into mOptions is also the index into mCarriers, because the constructor
			// builds one from the other in order.
			CarrierOption selectedOption =mOptions.get(mSelectedOption);
			mNumber.setCarrierId(selectedOption.getId());
			String display = selectedOption.toString();
			mCarrierDisplay.setText(display);
		} else {
			// A cancelled choice goes back to the number's current carrier.
			mSelectedOption = 0;
			for (int i = 0; i < mCarriers.size(); i++) {
				if (mCarriers.get(i).getCarrierId().equals(mNumber.getCarrierId())) {
					mSelectedOption = i;
				}
			}
		}
		super.closeEdit(saveData);
	}

	/**
	 * Wraps a carrier so the option list can show it through toString, the carrier's name, and
	 * closeEdit can read its id.
	 */
	private class CarrierOption {
		private CarrierInformation.Carrier mCarrier;

		private CarrierOption(CarrierInformation.Carrier carrier){
			mCarrier = carrier;
		}

		public String toString(){
			return mCarrier.getName();
		}

		private String getId(){
			return mCarrier.getCarrierId();
		}
	}
}
