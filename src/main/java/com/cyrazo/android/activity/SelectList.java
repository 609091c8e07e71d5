/*
 * Lets the user pick one of their lists and add to it a batch of items fetched from the details
 * URL passed in the launching intent. onCreate starts the download at once. The download's
 * completion callback and buttonDone both lead to completeActivity, so the items are added after
 * the user confirms and the data has arrived, whichever comes last. completeActivity adds the
 * items to the selected list, then opens that list's item view, or shows an error dialog and
 * finishes.
 */
package com.cyrazo.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.data.rest.GetAddToCoziDetails;
import com.cyrazo.android.model.ListInfo;
import com.cyrazo.android.model.ListItem;
import com.cyrazo.android.model.ListModel;
import com.cyrazo.android.util.StringUtils;
import com.cyrazo.android.widget.CoziAlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SelectList<T extends ListModel<S>, S extends ListItem> extends CoziListActivity<T, S> {
    
    protected static final String DETAILS_LIST_ITEMS = "items";
    public static final String EXTRA_DETAILS_URL = "extra_details_url";
    
    /**
     * Activity opened on the added-to list after success; each subclass sets it in setupVars.
     */
    protected Class<? extends ViewListItems<T, S>> mViewItemsClass;
    protected GetAddToCoziDetails mDetails;
    /**
     * Set once the user presses done, so the download callback knows it must finish the work
     * itself.
     */
    protected boolean mSaved = false;
    protected String mDetailsUrl = null;
    /**
     * Stays 0 until a subclass sets it, and setupData resolves it as a string resource for the
     * title.
     */
    protected int mHeaderTextId = 0;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        Bundle extras = getIntent().getExtras();
        // Without extras or a non-empty URL the activity closes before any download starts.
        if(extras == null) {
            finish();
        } else {
            mDetailsUrl = extras.getString(EXTRA_DETAILS_URL);
            if(StringUtils.isNullOrEmpty(mDetailsUrl)) {
                finish();
            } else {
                mPageLayout.setReloading(true);
                // If done was pressed while the download still ran, buttonDone did nothing, so
                // completion happens here instead.
                mDetails = new GetAddToCoziDetails(this, mDetailsUrl, new Runnable() {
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
    
    protected void setupViews() {
        super.setupViews();
        View instructionView = findViewById(R.id.select_list_instructions);
        instructionView.setVisibility(View.VISIBLE);
    }
    
    public void setupData() {
        super.setupData();
        // Selects the provider's default list, or the first row when there is no default or no
        // match. For example, with three lists and a default id matching the third, index 2 is
        // selected.
        String defaultId = this.mProvider.getDefaultListId();
        
        int indexToSelect = 0;
        
        if (!StringUtils.isNullOrEmpty(defaultId)) {
            for (int ii = 0; ii < this.mAdapter.getCount(); ii++) {
                if (this.mAdapter.getItem(ii).getListInfo().getId().equals(defaultId)) {
                    indexToSelect = ii;
                    break;
                }
            }
        }
        
        // Guards an empty adapter, where index 0 does not exist, and keeps a list already chosen.
        if (indexToSelect < this.mAdapter.getCount() && getSelectedList() == null) {
            this.mAdapter.getItem(indexToSelect).setSelected(true);
        }

        mPageLayout.setTitle(getResources().getString(mHeaderTextId));
        if(mPageLayout.isLargeScreenDevice()) {
            View headerView = mPageLayout.setWhitePaneHeaderView(R.layout.select_list_header, true);
            TextView headerText = (TextView) headerView.findViewById(R.id.edit_header);
            if(headerText != null) {
                headerText.setText(mHeaderTextId);
            }
        }
    }
    
    /**
     * Returns the first selected row's list info, or null when no row is selected.
     */
    protected ListInfo getSelectedList() {
        for (int ii = 0; ii < mAdapter.getCount(); ii++) {
            if (mAdapter.getItem(ii).getSelected()) {
                return mAdapter.getItem(ii).getListInfo();
            }
        }
        return null;
    }

    @Override
    protected int[] getButtonsToCobrand() {
        return new int[] { R.id.confirm, R.id.cancel };
    }
    
    /**
     * With no selected list, or a list id the provider no longer has, nothing is added and the
     * error dialog is shown.
     */
    protected void completeActivity() {
        ListInfo listInfo = getSelectedList();
        T list = null;
        if(listInfo != null) {
            list = mProvider.getList(listInfo.getId());
        }

        boolean added = false;
        if(list != null) {
            JSONObject result = mDetails.getResult();
            JSONArray items;
            // A missing result or a missing "items" array throws, which is caught below and leaves
            // added false. An empty array also leaves it false.
            try {
                items = result.getJSONArray(DETAILS_LIST_ITEMS);
                for(int ii = 0; ii < items.length(); ii++) {
                    mProvider.addListItem(list, items.getString(ii), -1);
                    added = true;
                }
            } catch(Exception e) {
                // do nothing
            }
        }
        
        // added is true once at least one item went in, even if a later item threw.
        if(added) {
            Intent intent = new Intent(getApplication(), mViewItemsClass);
            intent.putExtra("listId", listInfo.getId());
            intent.putExtra("ExtraCreationContext", "Add to Cozi");
            startActivity(intent);
            finish();
        } else {
            CoziAlertDialog errorDialog = new CoziAlertDialog(this, false);
            errorDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {

                public void onButtonClick() {
                    finish();
                }
                
            });
            errorDialog.setTitle(R.string.message_title_failed_add_to_cozi);
            errorDialog.setMessage(R.string.message_failed_add_to_cozi);
            errorDialog.setOkButtonText(R.string.button_ok);
            errorDialog.show();
        }
    }
    
    /**
     * If the download has not finished yet, only the flag is set and the download callback
     * completes later.
     */
    public void buttonDone(View view) {
        mSaved = true;
        if(mDetails.getStatus() == AsyncTask.Status.FINISHED) {
            completeActivity();
        }
    }
    
    public void buttonCancel(View view) {
        finish();
    }

    @Override
    public boolean isEditActivity() {
        return true;
    }

}
