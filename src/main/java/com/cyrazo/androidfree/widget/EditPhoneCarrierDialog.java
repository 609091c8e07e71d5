/*
 * Lets the user choose the carrier for an AccountPhoneNumber from a list of carriers. Each carrier
 * is wrapped in a CarrierOption whose toString is the name shown in the accordion and in the text
 * views. mSelectedOption indexes both mOptions and mCarriers, which share one order. The
 * constructor and a cancel both set it from the number's current carrier id, and a save writes the
 * chosen id back to the number. The base class receives a null model, so the edited state lives on
 * mNumber.
 */
package com.cyrazo.androidfree.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.model.AccountPhoneNumber;
import com.cyrazo.androidfree.model.CarrierInformation;

import java.util.ArrayList;
import java.util.List;

public class EditPhoneCarrierDialog extends EditDialog { 

	AccountPhoneNumber mNumber;
	List<CarrierInformation.Carrier> mCarriers;
	private List<CarrierOption> mOptions;
	private int mSelectedOption;
	private TextView mCarrierDisplay;
	private TextView mCarrierDialogDisplay;

	
	private static final String STATE_SELECTED_OPTION = "selectedOption";
	
	public EditPhoneCarrierDialog(Activity activity, int title,
			ScrollView scrollView, RelativeLayout dviews, 
			AccountPhoneNumber number, List<CarrierInformation.Carrier> carriers) {
		super(activity, title, R.layout.edit_carrier, scrollView, dviews, null);
		
		mNumber = number;
		mCarriers = carriers;
		mOptions = new ArrayList<EditPhoneCarrierDialog.CarrierOption>();
		// If no carrier matches the number's id, the first carrier (index 0) is selected; if
		// several match, the last one wins.
		int i = 0;
		mSelectedOption = 0;
		for(CarrierInformation.Carrier c : mCarriers) {
			mOptions.add(new CarrierOption(c));
			if (c.getCarrierId().equals(mNumber.getCarrierId())) {
				mSelectedOption = i;
			}
			i++;
		}
		setupListeners();
	}
	
	@Override
	protected void setupViews(int layout) {
		super.setupViews(layout);
		mCarrierDisplay = (TextView)findDisplayViewById(R.id.view_carrier);
		mCarrierDialogDisplay = (TextView)findViewById(R.id.view_carrier);
	}
	
	@Override
	protected void onShow(View v) {
		// A selection only changes the index and the in-dialog text; the number and the outer
		// display are changed only by a successful closeEdit.
		showAccordionOptions(mOptions, mSelectedOption, false, new EditDialog.OnOptionSelectedListener() {
			@Override
			public boolean onOptionSelected(int index)  {
				mSelectedOption = index;
				updateTimezoneDisplay();
				return false;
			}
		});
				
		updateTimezoneDisplay();
	}

	/**
	 * Shows the selected carrier's name in the dialog's carrier view; mOptions must not be empty
	 * for the lookup to succeed.
	 */
	private void updateTimezoneDisplay() {
		CarrierOption opt = mOptions.get(mSelectedOption);
		String text = opt.toString();
		mCarrierDialogDisplay.setText(text);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle ret = super.onSaveInstanceState();		
		
		ret.putInt(STATE_SELECTED_OPTION, mSelectedOption);
		return ret;
	}
	
	/**
	 * After reading back the saved index, the listeners are attached again and the dialog text is
	 * refreshed, so the restored choice is shown.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		mSelectedOption = savedInstanceState.getInt(STATE_SELECTED_OPTION);

		setupListeners();
		updateTimezoneDisplay();
	}	
	
	/**
	 * Save stores the chosen carrier id on the number and shows its name outside the dialog.
	 * Cancel finds the index again from the number's unchanged id, using the same rule as the
	 * constructor, so the next show starts from the stored carrier.
	 */
	@Override
	protected void closeEdit(boolean success) {
		if (success) {
			CarrierOption option = mOptions.get(mSelectedOption);
			mNumber.setCarrierId(option.getId());
			
			String carrierDisplay = option.toString();
			mCarrierDisplay.setText(carrierDisplay);
		} else {
			mSelectedOption = 0;
			for (int i = 0; i < mCarriers.size(); i++) {
				if (mCarriers.get(i).getCarrierId().equals(mNumber.getCarrierId())) {
					mSelectedOption = i;
				}
			}
		}
		super.closeEdit(success);
	}


	/**
	 * Wraps a carrier so that its name becomes the text of the list entry, while getId gives the
	 * id written to the number on save.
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
