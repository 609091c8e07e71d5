/*
 * Shows the user's lists so one can be picked as the target for items fetched from the details URL
 * in the launching intent. onCreate starts a GetAddToCoziDetails task at once. Both buttonDone and
 * the task's callback lead to completeActivity, which runs once the user has pressed Done and the
 * fetch has finished, whichever comes last. completeActivity reads the "items" array from the
 * result and adds each string to the chosen list through mProvider. It then opens mViewItemsClass
 * on that list or shows a failure dialog. Subclasses set the provider, layouts, target class and
 * header text.
 */
package com.cyrazo.androidsony.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.rest.GetAddToCoziDetails;
import com.cyrazo.androidsony.model.ListInfo;
import com.cyrazo.androidsony.model.ListItem;
import com.cyrazo.androidsony.model.ListModel;
import com.cyrazo.androidsony.util.StringUtils;
import com.cyrazo.androidsony.widget.CoziAlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SelectList<T extends ListModel<S>, S extends ListItem> extends CoziListActivity<T, S> {

    protected static final String DETAILS_LIST_ITEMS = "items";
    public static final String EXTRA_DETAILS_URL = "extra_details_url";

    /**
     * Set by buttonDone; tells the fetch callback to go on to completeActivity as soon as the data
     * arrives.
     */
    protected boolean mSaved = false;
    protected String mDetailsUrl = null;
    protected GetAddToCoziDetails mDetails;
    /**
     * Set by subclasses; opened on success with the chosen list's id under "listId".
     */
    protected Class<? extends ViewListItems<T, S>> mViewItemsClass;
    /**
     * String resource for the title and large-screen header; a subclass must set it before
     * setupData reads it.
     */
    protected int mHeaderTextId = 0;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Bundle extras = getIntent().getExtras();
        // With no extras or an empty URL there is nothing to fetch, so the activity closes without
        // starting a task.
        if (extras == null) {
            finish();
        } else {
            mDetailsUrl = extras.getString(EXTRA_DETAILS_URL);
            if (StringUtils.isNullOrEmpty(mDetailsUrl)) {
                finish();
            } else {
                // The reloading indicator stays on until the callback below clears it.
                mPageLayout.setReloading(true);
                mDetails = new GetAddToCoziDetails(this, mDetailsUrl, new Runnable() {

                    public void run() {
                        mPageLayout.setReloading(false);
                        // If Done was pressed while the fetch was still running, buttonDone
                        // skipped completion, so it happens here instead.
                        if (mSaved) {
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
        findViewById(R.id.select_list_instructions).setVisibility(View.VISIBLE);
    }

    @Override
    public void setupData() {
        super.setupData();
        String defaultList = mProvider.getDefaultListId();
        // Falls back to the first row when there is no default id or none matches. For rows [x, y,
        // z], default y gives index 1, and no default gives 0.
        int defaultIndex = 0;
        if (!StringUtils.isNullOrEmpty(defaultList)) {
            for (int ii = 0; ii < mAdapter.getCount(); ii++) {
                if (mAdapter.getItem(ii).getListInfo().getId().equals(defaultList)) {
                    defaultIndex = ii;
                    break;
                }
            }
        }
        // Guards the empty adapter: with 0 rows, index 0 is not below the count, so nothing is
        // selected.
        if (defaultIndex < mAdapter.getCount()) {
            mAdapter.getItem(defaultIndex).setSelected(true);
        }
        mPageLayout.setTitle(getResources().getString(mHeaderTextId));
        if (mPageLayout.isLargeScreenDevice()) {
            View view = mPageLayout.setWhitePaneHeaderView(R.layout.select_list_header, true);
            TextView headerText = (TextView) view.findViewById(R.id.edit_header);
            if (headerText != null) {
                headerText.setText(mHeaderTextId);
            }
        }
    }

    /**
     * Returns the list of the first selected row in adapter order, or null when no row is
     * selected.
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

    protected void completeActivity() {
        ListInfo listInfo = getSelectedList();
        boolean added = false;
        T list = null;
        if (listInfo != null) {
            list = mProvider.getList(listInfo.getId());
        }
        // added becomes true only once an item is written. A null selection, an unknown list, an
        // empty items array or an exception before the first add all lead to the failure dialog.
        if (list != null) {
            JSONObject details = mDetails.getResult();
            try {
                JSONArray items = details.getJSONArray(DETAILS_LIST_ITEMS);
                for (int ii = 0; ii < items.length(); ii++) {
                    // If reading fails partway, items already added stay in the list and added
                    // remains true.
                    mProvider.addListItem(list, items.getString(ii), -1);
                    added = true;
                }
            } catch (Exception ex) {}
        }
        if (added) {
            Intent intent = new Intent(getApplication(), mViewItemsClass);
            intent.putExtra("listId", listInfo.getId());
            intent.putExtra("ExtraCreationContext", "Add to Cozi");
            startActivity(intent);
            finish();
        } else {
            CoziAlertDialog alert = new CoziAlertDialog(SelectList.this, false);
            alert.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {

                public void onButtonClick() {
                    finish();
                }
            });
            alert.setTitle(R.string.message_title_failed_add_to_cozi);
            alert.setMessage(R.string.message_failed_add_to_cozi);
            alert.setOkButtonText(R.string.button_ok);
            alert.show();
        }

    }

    public void buttonDone(View target) {
        mSaved = true;
        // While the fetch is pending, completion is left to the task's callback, which checks
        // mSaved.
        if (mDetails.getStatus() == AsyncTask.Status.FINISHED) {
            completeActivity();
        }
    }

    public void buttonCancel(View target) {
        finish();
    }

    @Override
    public boolean isEditActivity() {
        return true;
    }

}
