/*
 * Abstract base for screens that create or rename a list, parameterised by the list model T and
 * its item type S. Subclasses set the layout ids, the ListProvider and the analytics prefix in
 * setupVars, which onCreate runs before setupViews, setupData and setupTitleBar, in that order.
 * setupData adds a name EditTextDialog and, when a list id comes from saved state or the intent,
 * loads that list into mList. buttonConfirm calls updateList, which creates or updates the list
 * through the provider and returns its id to the caller under "listId".
 */
package com.cyrazo.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.data.ListProvider;
import com.cyrazo.android.model.ListItem;
import com.cyrazo.android.model.ListModel;
import com.cyrazo.android.util.AnalyticsUtils;
import com.cyrazo.android.util.StringUtils;
import com.cyrazo.android.widget.EditDialog;
import com.cyrazo.android.widget.EditTextDialog;

import java.util.ArrayList;

public abstract class EditList<T extends ListModel<S>, S extends ListItem> extends CoziBaseActivity {
	/**
	 * Bundle key for the name as currently typed.
	 */
	private static final String KEY_TITLE = "title";

	protected int mViewLayout;
	protected int mViewContentLayout;
	protected int mHeaderNewText;
	protected ListProvider<T, S> mDataProvider;
	/**
	 * Null here means no owner change is reported; only subclasses assign it.
	 */
	protected String mOwnerId = null;
	protected TextView mTitleText;
	protected String mNewListDefaultName;
	protected T mList;
	/**
	 * Position from the intent when no list id is given, carried through saved state.
	 */
	protected int mPosition;

	/**
	 * Must set mDataProvider and the layout ids, because setupViews and setupData use them right
	 * afterwards.
	 */
	public abstract void setupVars();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mNewListDefaultName = getResources().getString(R.string.label_new_list_default);
		setupVars();
    	setupViews();
    	setupData(savedInstanceState);
    	setupTitleBar();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The typed text is saved, not the list's stored title, so an unsaved rename survives
		// re-creation.
		outState.putString(KEY_TITLE, mTitleText.getText().toString());
		outState.putInt("position", mPosition);
		
		if (mList != null) {
			// Only the id is saved; setupData reloads the list from the provider on restore.
			outState.putString("listId", mList.getId());
		}
	}
	
    protected void setupViews() {

    	setContentView(mViewLayout, mViewContentLayout, R.layout.save_cancel_toolbar);
    	mTitleText = (TextView) findViewById(R.id.view_name);
    	
    	// set the focus as the wrapper so keypad doesn't show by default.
    	View wrapper = findViewById(R.id.name_group);
    	wrapper.requestFocus();
    }
    
    /* (non-Javadoc)
     * @see com.cyrazo.android.activity.CoziBaseActivity#setupTitleBar()
     */
    @Override
	protected void setupTitleBar() {
    	super.setupTitleBar();
    	
    	String titleText;
		// Runs after setupData, so an existing list with a title gets a header naming it; new or
		// untitled lists get the generic header.
		if ((mList != null) && (!StringUtils.isNullOrEmpty(mList.getTitle()))) {
			titleText =  getResources().getString(R.string.header_edit_list_details, mList.getTitle());
		} else {
			titleText =  getResources().getString(R.string.header_edit_list_details_new_list);
		}
		
		mPageLayout.setTitle(titleText);
		
		// Setup the header
		if (mPageLayout.isLargeScreenDevice()) {
			View header = mPageLayout.setWhitePaneHeaderView(R.layout.edit_header, true);
			TextView headerText = (TextView) header.findViewById(R.id.edit_header);
			if (headerText != null) {
				headerText.setText(titleText);
			}
		}
    }
	
    /**
     * Called when the "Done" button is pressed. Handles
     * updating fields and data models.
     */
	public void buttonConfirm(View view) {
		String listId = updateList();

		Intent intent = new Intent();
		// Callers read the created or updated list's id from this extra.
		intent.putExtra("listId", listId);
		setResult(RESULT_OK, intent);
	
		finish();
	}
	
	abstract protected String getAnalyticsBase();

	/**
	 * Updates the list and returns the id of the modified list.
	 * @return id of the list.
	 */
	protected String updateList() {
		
		// The name is trimmed, and a blank name falls back to the default; for example, "   "
		// becomes the label_new_list_default string.
		String title = mTitleText.getText().toString().trim();
		
		if (StringUtils.isNullOrEmpty(title)) {
			title = mNewListDefaultName;
		}
		
		// we either create a new list, or update the existing.
		if (mList == null) {
			// Assigning mList here lets the final getId return the new list's id.
			mList = mDataProvider.createNewList(title, mOwnerId);
		} else {
			boolean nameChanged  = !(title.equals(mList.getTitle()));
			// An owner change counts only when an owner was supplied; a null mOwnerId is never
			// reported as a change.
			boolean ownerChanged = (mOwnerId != null) && !(mOwnerId.equals(mList.getOwnerId()));
			
			if (nameChanged || ownerChanged) {
				// The analytics event is sent only when something changed, with each flag given as
				// "true" or "false".
				AnalyticsUtils.trackEvent(this, getAnalyticsBase() + " Save Edit List", 
					new String[] { "Change List Name", "Change List Owner" },
					new String[] { String.valueOf(nameChanged), String.valueOf(ownerChanged)});
			}

			// The update is sent even when neither the name nor the owner changed.
			mDataProvider.updateList(mList.getId(), title, mOwnerId);
		}
		
		return mList.getId();
	}
	
	/**
	 * Called when the "Cancel" button is pressed. Handles
	 * closing the activity.
	 */
	public void buttonCancel(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Sets up the name dialog and loads the list data.
	 */
	protected void setupData(Bundle savedInstanceState) {
		
		// add edit dialogs.
		if (mDialogs == null) {
			mDialogs = new ArrayList<EditDialog>();
		}
		
			// No model or setter is given to this dialog; updateList reads the name back from
			// mTitleText instead.
			EditTextDialog textDialog = new EditTextDialog(this, mDialogs.size(), R.layout.edit_list_name, (ScrollView) findViewById(R.id.edit_scroll), (RelativeLayout) findViewById(R.id.name_group), null, null);
			mDialogs.add(textDialog);

		// if we saved, get the data.
		if (savedInstanceState != null) {
			String title = savedInstanceState.getString(KEY_TITLE);
			String listId = savedInstanceState.getString("listId");
			if (listId != null) {
				mList = mDataProvider.getList(listId);
			}
			mTitleText.setText(title);
			textDialog.setText(title);
			mPosition = savedInstanceState.getInt("position");

		} else {

			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {

				String listId = bundle.getString("listId");
				if (listId != null) {
					mList = mDataProvider.getList(listId);

					// An existing list fills both the title view and the dialog; with no list id,
					// only the position is read from the intent.
					mTitleText.setText(mList.getTitle());	
					textDialog.setText(mList.getTitle());
				} else {
					mPosition = bundle.getInt("position");
				}

			}
		}
	}
	
	@Override
	public ResourceState.CoziDataType[] getDataTypes() {
		return new ResourceState.CoziDataType[] { mDataProvider.getListType() };
	}
	@Override
	
	public void dataUpdated() {
		// do nothing.
	}

	public void checkForErrors() {

	}
	@Override
	protected void updateErrorDialogDismissed() {

		
	}

	@Override
	protected int[] getButtonsToCobrand() {
		return new int[] {R.id.confirm, R.id.cancel, R.id.delete};
	}

	@Override
	public boolean isEditActivity() {
		return true;
	}

}
