/*
 * Base screen that lets the user pick one existing list and append to it the item strings fetched
 * from a URL passed in the intent. onCreate starts the fetch and setupData preselects the default
 * list. completeActivity runs only once both the Done button has been pressed (mSaved) and the
 * fetch has finished, whichever comes last. Subclasses supply the provider, layouts, header text
 * and the item-view activity opened on success.
 */
package com.cyrazo.androidfree.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.data.rest.GetAddToCoziDetails;
import com.cyrazo.androidfree.model.ListInfo;
import com.cyrazo.androidfree.model.ListItem;
import com.cyrazo.androidfree.model.ListModel;
import com.cyrazo.androidfree.util.StringUtils;
import com.cyrazo.androidfree.widget.CoziAlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SelectList <T extends ListModel<S>, S extends ListItem> 
		extends CoziListActivity<T, S> {
	
	/**
	 * Intent extra holding the URL the details are fetched from; if it is missing or empty the
	 * activity finishes at once.
	 */
	public static final String EXTRA_DETAILS_URL = "extra_details_url";
	
	/**
	 * Key of the JSON array in the fetched result whose string entries become new list items.
	 */
	protected static final String DETAILS_LIST_ITEMS = "items";
	
	protected GetAddToCoziDetails mDetails;
	/**
	 * Set by buttonDone so the fetch callback knows the user already confirmed and can complete
	 * the activity itself.
	 */
	protected boolean mSaved = false;
	protected String mDetailsUrl = null;
	/**
	 * String resource id for the title and header; subclasses set it in setupVars.
	 */
	protected int mHeaderTextId = 0;
	
	/**
	 * Activity started with the chosen list's id after items are added.
	 */
	protected Class<? extends ViewListItems<T, S>> mViewItemsClass;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		Bundle extras = this.getIntent().getExtras();
		
		if(extras == null) {
			this.finish();
		} else {
			mDetailsUrl = extras.getString(EXTRA_DETAILS_URL);
			if(StringUtils.isNullOrEmpty(mDetailsUrl)) {
				this.finish();
			} else {
				// The reloading state stays on until the fetch callback clears it.
				mPageLayout.setReloading(true);
				mDetails = new GetAddToCoziDetails(this, mDetailsUrl, new Runnable() {
					// Runs when the fetch ends; if Done was already pressed, the work finishes now
					// instead of waiting for another tap.
					public void run() {
						mPageLayout.setReloading(false);
						if(mSaved) {
							completeActivity();
						}
					}
				});
				mDetails.execute();
			}
		}
	}
	
	@Override
	protected void setupViews() {
		super.setupViews();
		
		findViewById(R.id.select_list_instructions).setVisibility(View.VISIBLE);
	}
	
	@Override
	public void setupData() {
		super.setupData();

        String defaultId = mProvider.getDefaultListId();

        // Falls back to the first row when there is no default id or no row matches it; e.g. with
        // three lists and the default at index 2, row 2 is selected, otherwise row 0.
        int indexToSelect = 0;
        if(!StringUtils.isNullOrEmpty(defaultId)) {
            for(int ii = 0; ii < mAdapter.getCount(); ii++) {
                if(mAdapter.getItem(ii).getListInfo().getId().equals(defaultId)) {
                    indexToSelect = ii;
                    break;
                }
            }
        }

		// Guards an empty adapter, where index 0 would be out of range; then nothing is selected.
		if(indexToSelect < mAdapter.getCount()) {
		    mAdapter.getItem(indexToSelect).setSelected(true);
	    }
		
		mPageLayout.setTitle(getResources().getString(mHeaderTextId));

		// Large screens also show the title in the white pane header
		if (mPageLayout.isLargeScreenDevice()) {
			View headerView = mPageLayout.setWhitePaneHeaderView(R.layout.select_list_header, true);
			
			TextView text = (TextView)headerView.findViewById(R.id.edit_header);
			if (text != null) {
				text.setText(mHeaderTextId);
			}
		}
	}
	
	/**
	 * Returns the first selected row's list info, or null when no row is selected.
	 */
	protected ListInfo getSelectedList() {
		ListInfo rval = null;
		for(int ii = 0; ii < mAdapter.getCount(); ii++) {
			if(mAdapter.getItem(ii).getSelected()) {
				rval =  mAdapter.getItem(ii).getListInfo();
				break;
			}
		}
		return rval;
	}

	@Override
	public boolean isEditActivity() {
		return true;
	}

    @Override
    protected int [] getButtonsToCobrand() {
        return new int [] {
        		R.id.confirm,
        		R.id.cancel
        };
    }
	
	/**
	 * Looks up the selected list and appends each string in the result's items array through the
	 * provider at position -1, then opens the item view for that list. A missing selection,
	 * unknown list, absent or malformed result, or an empty items array all leave success false.
	 * In those cases a failure dialog is shown, and it finishes the activity on OK.
	 */
	protected void completeActivity() {
		ListInfo listInfo = getSelectedList();
		T listToChange = null;
		if(listInfo != null) {
			listToChange = mProvider.getList(listInfo.getId());
		}

		boolean success = false;
		if(listToChange != null) {
			JSONObject result = mDetails.getResult();
			try {
				JSONArray items = result.getJSONArray(DETAILS_LIST_ITEMS);

				for(int ii = 0; ii < items.length(); ii++) {
					String itemContent = items.getString(ii);
					mProvider.addListItem(listToChange, itemContent, -1);
					success = true;
				}
			} catch (Exception e) {
				// if the result is missing or malformed, report a failure
			}
		}
		
		if(success) {
			// listInfo cannot be null here, since success is only set after listToChange was found
			// from it.
			Intent intent = new Intent(getApplication(), mViewItemsClass);
			intent.putExtra("listId", listInfo.getId());
			intent.putExtra("ExtraCreationContext", "Add to Cozi");
			startActivity(intent);
			finish();
		}
		else {
			CoziAlertDialog dialog = new CoziAlertDialog(this, false);
			dialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
				public void onButtonClick() {
					finish();
				}
			});
			dialog.setTitle(R.string.message_title_failed_add_to_cozi);
			dialog.setMessage(R.string.message_failed_add_to_cozi);
			dialog.setOkButtonText(R.string.button_ok);
			dialog.show();
		}
	}
	
	public void buttonDone(View view) {
		// Recorded before the status check so a still-running fetch completes the activity from
		// its callback.
		mSaved = true;
		
		//Only complete if async call is done, otherwise the details callback completes once it finishes
		if (mDetails.getStatus() == AsyncTask.Status.FINISHED) {
		    completeActivity();
		}
	}
	
	public void buttonCancel(View view) {
		this.finish();
	}
}
