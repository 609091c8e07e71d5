/*
 * Abstract editor for the title of a list, shared by list types through a ListModel and ListItem
 * pair. A subclass fills in its layouts, header text, start position and ListProvider in
 * setupVars, and onCreate needs the order setupVars, setupViews, setupData, setupTitleBar because
 * each step reads what the earlier one set. setupData loads the list from saved state or from a
 * "listId" extra and adds an inline name dialog to mDialogs. Confirm saves through updateList,
 * creating or updating the list, and returns its id to the caller in the result intent.
 */
package com.cyrazo.androidtmobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.data.ListProvider;
import com.cyrazo.androidtmobile.model.ListItem;
import com.cyrazo.androidtmobile.model.ListModel;
import com.cyrazo.androidtmobile.util.AnalyticsUtils;
import com.cyrazo.androidtmobile.util.StringUtils;
import com.cyrazo.androidtmobile.widget.EditDialog;
import com.cyrazo.androidtmobile.widget.EditTextDialog;

import java.util.ArrayList;

/**
 * The list editing activity.  Used to edit the title of the list.
 */
public abstract class EditList<T extends ListModel<S>, S extends ListItem> 
extends CoziBaseActivity {
    
    /**
     * Bundle key for the title text being edited; "position" and "listId" are also used as plain
     * string keys, the same ones read from the intent extras.
     */
    private static final String KEY_TITLE = "title";
    /**
     * Must set mDataProvider, mViewLayout and mViewContentLayout, since onCreate uses them right
     * after this call.
     */
    public abstract void setupVars();
    
    // Members
    protected String mNewListDefaultName;
    /**
     * Stays null in this class, in which case updateList never reports an owner change.
     */
    protected String mOwnerId = null;
    /**
     * Null while creating a new list; set when one is loaded by id or created by updateList.
     */
    protected T mList;

    // These fields are provided by the class extending EditList
    protected int mViewLayout;
    protected int mViewContentLayout;
    protected int mHeaderNewText;
    protected TextView mTitleText;
    /**
     * Taken from the extras only for a new list, and carried through saved state.
     */
    protected int mPosition;
    protected ListProvider<T, S> mDataProvider;
    
    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.activity.CoziBaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fallback title used by updateList when the entered title is blank.
        mNewListDefaultName = getResources().getString(R.string.label_new_list_default);
        setupVars();
        setupViews();
        setupData(savedInstanceState);
        setupTitleBar();
    }
    
    /**
     * Saves the current title, position and list id.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The unsaved title text is stored so a recreated activity shows what the user typed
        // instead of the stored title.
        outState.putString(KEY_TITLE, mTitleText.getText().toString());
        outState.putInt("position", mPosition);
        if (mList != null) {
            outState.putString("listId", mList.getId());
        }
    }
    
    /**
     * Set up views.
     */
    protected void setupViews() {
        setContentView(mViewLayout, mViewContentLayout, R.layout.save_cancel_toolbar);
        mTitleText = (TextView) findViewById(R.id.view_name);
        final View v1 = findViewById(R.id.name_group);
        // Gives focus to the name group on open.
        v1.requestFocus();
    }
     
    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.activity.CoziBaseActivity#setupTitleBar()
     */
    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        
        String newDate = null;
        // newDate holds the header text: with an existing list titled "Groceries" it is the
        // edit-header string formatted with that title, otherwise the new-list header.
        if (mList != null && !StringUtils.isNullOrEmpty(mList.getTitle())) {
        	// editing an existing list
        	newDate = getResources().getString(R.string.header_edit_list_details, mList.getTitle());
        } else {
        	// adding a new list
        	newDate = getResources().getString(R.string.header_edit_list_details_new_list);
        }
        mPageLayout.setTitle(newDate);
     
        if(mPageLayout.isLargeScreenDevice()) {
            final View v = mPageLayout.setWhitePaneHeaderView(R.layout.edit_header, true);
            final TextView headerText = (TextView) v.findViewById(R.id.edit_header);
            // On large screens the same text also goes into the white pane header.
            if(headerText != null)
                headerText.setText(newDate);
        }
    }

    /**
     * For the button click.
     * @param view
     */
    public void buttonConfirm(View view) {
        // The id returned covers both cases, so the caller learns the id of a list that was just
        // created.
        final String listId = updateList();
        final Intent intent = new Intent();
        intent.putExtra("listId", listId);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    
    /**
     * For the button click.
     * @param view
     */
    public void buttonCancel(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
    
    /**
     * Prefix for analytics event names, e.g. "Shopping" gives "Shopping Save Edit List".
     */
    protected abstract String getAnalyticsBase();
    
    /**
     * Update a list in the cache with info from this activities fields.
     * @return ID of the list that was added or updated
     */
    protected String updateList() {
        // Surrounding spaces are dropped, so a title of only spaces becomes "" and then the
        // default name.
        final String title = mTitleText.getText().toString().trim();
        String finalTitle = title;
        if (StringUtils.isNullOrEmpty(title)) {
            finalTitle = mNewListDefaultName;
        }
        if (mList == null) {
            // Passes mOwnerId as set by the subclass, or null when none is set.
            mList = mDataProvider.createNewList(finalTitle, mOwnerId);
        }
        else {
            boolean titleHasChanged = !finalTitle.equals(mList.getTitle());
            // A null mOwnerId counts as no owner change, whatever the list currently holds.
            boolean ownerHasChanged = mOwnerId != null && !mOwnerId.equals(mList.getOwnerId()); 
            // The event records which of the two fields changed; the list is updated either way.
            if (titleHasChanged || ownerHasChanged) {
	        	 AnalyticsUtils.trackEvent(this,
		                    	getAnalyticsBase() + " Save Edit List", 
		                    	new String[] { "Change List Name", "Change List Owner" }, 
		                    	new String[] { String.valueOf(titleHasChanged), String.valueOf(ownerHasChanged) });
            }
            // Sent even when nothing changed.
            mDataProvider.updateList(mList.getId(), finalTitle, mOwnerId);
        }
        return mList.getId();
    }

    /**
     * Extract data from the intent.
     */
    protected void setupData(Bundle savedInstanceState) {
        // The list may already exist, so dialogs added elsewhere keep their places and the name
        // dialog gets the next index.
        if (mDialogs == null) {
            mDialogs = new ArrayList<EditDialog>();
        }
        // No model object or setters are given, so this dialog does not write the title into a
        // list; updateList reads the text from mTitleText instead.
        EditDialog dialog = new EditTextDialog(this, mDialogs.size(), 
                R.layout.edit_list_name, 
                (ScrollView) findViewById(R.id.edit_scroll),
                (RelativeLayout) findViewById(R.id.name_group), 
                null, null);
        mDialogs.add(dialog);
        if (savedInstanceState != null) {
            final String titleText = savedInstanceState.getString(KEY_TITLE);
            final String listId = savedInstanceState.getString("listId");
            if(listId != null) {
                // The list is reloaded from the provider, while the title shown comes from the
                // saved text so unsaved edits survive.
                mList = mDataProvider.getList(listId);
            }
            mTitleText.setText(titleText);
            ((EditTextDialog) dialog).setText(titleText);
            mPosition = savedInstanceState.getInt("position");
        }
        else {
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // An extra with a list id means editing; without one, a new list is created at the
                // given position.
                final String listId = extras.getString("listId");
                if(listId != null) {
                    mList = mDataProvider.getList(listId);
                	mTitleText.setText(mList.getTitle());
                	((EditTextDialog)dialog).setText(mList.getTitle());
                } else {
                    mPosition = extras.getInt("position");
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.activity.CoziBaseActivity#checkForErrors()
     */
    @Override
    public void checkForErrors() {
        // do nothing here as data for this activity is passed in through intent
    }

    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.activity.CoziBaseActivity#dataUpdated()
     */
    @Override
    public void dataUpdated() {
        // do nothing here as data for this activity is passed in through intent
    }

    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.activity.CoziBaseActivity#updateErrorDialogDismissed()
     */
    @Override
    protected void updateErrorDialogDismissed() {
    }

    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.activity.CoziBaseActivity#getDataTypes()
     */
    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
        // Reports the list type of whichever provider the subclass chose.
        return new ResourceState.CoziDataType[] { mDataProvider.getListType() };
    }

    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.activity.CoziBaseActivity#isEditActivity()
     */
    @Override
    public boolean isEditActivity() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.activity.CoziBaseActivity#getButtonsToCobrand()
     */
    @Override
    protected int[] getButtonsToCobrand() {
        return new int[] {
                R.id.confirm,
                R.id.cancel,
                R.id.delete
        };
    }

}
