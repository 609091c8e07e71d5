/*
 * Runs a GetAddToCoziDetails task on the URL passed in the launching intent. While it runs, the
 * screen shows the lists with the default list preselected. Pressing done sets mSaved. The items
 * are then added either at once, if the task has already finished, or from the task's completion
 * callback. completeActivity reads the "items" array from the task's JSON result, adds each string
 * to the selected list and opens the item screen for that list. If nothing was added, it shows an
 * error dialog that closes the screen. Subclasses fill the provider, row layout, item-screen class
 * and header text in setupVars.
 */
package com.cyrazo.androidtmobile.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.rest.GetAddToCoziDetails;
import com.cyrazo.androidtmobile.model.ListInfo;
import com.cyrazo.androidtmobile.model.ListItem;
import com.cyrazo.androidtmobile.model.ListModel;
import com.cyrazo.androidtmobile.util.StringUtils;
import com.cyrazo.androidtmobile.widget.CoziAlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/** Activity that selects a list and goes to the ViewListItems screen for that list. */
public abstract class SelectList<T extends ListModel<S>, S extends ListItem> extends CoziListActivity<T, S> {
   /**
    * Intent extra key for the details URL; if it is missing or empty, onCreate finishes the
    * activity at once.
    */
   public static final String EXTRA_DETAILS_URL = "extra_details_url";
   /**
    * Key of the JSON array in the task result whose string entries become new list items.
    */
   protected static final String DETAILS_LIST_ITEMS = "items";

   /**
    * Started in onCreate; buttonDone reads its status and completeActivity reads its result.
    */
   protected GetAddToCoziDetails mDetails;
   protected Class<? extends ViewListItems<T, S>> mViewItemsClass;
   /**
    * Set by buttonDone so that the task's completion callback knows done was already pressed,
    * letting the add run whichever of the two happens last.
    */
   protected boolean mSaved = false;
   protected String mDetailsUrl = null;
   /**
    * String resource id set by subclasses; it is used both as the page title and as the
    * large-screen header text.
    */
   protected int mHeaderTextId = 0;

   @Override
   public void onCreate(Bundle icicle) {
      super.onCreate(icicle);

      Bundle extras = getIntent().getExtras();
      if (extras == null) {
         finish();
      } else {
         mDetailsUrl = extras.getString(EXTRA_DETAILS_URL);

         if (StringUtils.isNullOrEmpty(mDetailsUrl)) {
            finish();
         } else {
            // The reloading indicator stays on until the task's callback clears it.
            mPageLayout.setReloading(true);
            mDetails = new GetAddToCoziDetails(this, mDetailsUrl, new Runnable() {
               public void run() {
                  mPageLayout.setReloading(false);
                  // Done was pressed while the task was still running, so the add is finished
                  // here.
                  if (mSaved) {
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

      // The row whose list id equals the provider's default id is preselected, else row 0. For
      // example, a default matching row 2 of 3 selects row 2, and no match selects row 0.
      String defaultId = mProvider.getDefaultListId();
      int indexToSelect = 0;
      if (!StringUtils.isNullOrEmpty(defaultId)) {
         for (int ii = 0; ii < mAdapter.getCount(); ii++) {
            if (mAdapter.getItem(ii).getListInfo().getId().equals(defaultId)) {
               indexToSelect = ii;
               break;
            }
         }
      }
      // With zero rows, index 0 is not below the count, so nothing is selected.
      if (indexToSelect < mAdapter.getCount()) {
         mAdapter.getItem(indexToSelect).setSelected(true);
      }

      mPageLayout.setTitle(getResources().getString(mHeaderTextId));

      if (mPageLayout.isLargeScreenDevice()) {
         View header = mPageLayout.setWhitePaneHeaderView(R.layout.select_list_header, true);
         TextView headerText = (TextView) header.findViewById(R.id.edit_header);
         if (headerText != null) {
            headerText.setText(mHeaderTextId);
         }
      }
   }

   /**
    * Returns the list info of the first row marked selected, or null when no row is.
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
      T list = null;
      if (listInfo != null) {
         list = mProvider.getList(listInfo.getId());
      }

      boolean itemsAdded = false;

      // list is null when no row is selected or the provider returns no list for the id; nothing
      // is then added and the error dialog follows.
      if (list != null) {
         JSONObject result = mDetails.getResult();

         try {
            JSONArray items = result.getJSONArray(DETAILS_LIST_ITEMS);

            // itemsAdded turns true only after an add returns, so an empty array also ends in the
            // error dialog.
            for (int ii = 0; ii < items.length(); ii++) {
               mProvider.addListItem(list, items.getString(ii), -1);
               itemsAdded = true;
            }
         } catch (Exception e) {
         }
      }

      // listInfo is non-null here, since itemsAdded needs a list found through it.
      if (itemsAdded) {
         Intent i = new Intent(getApplication(), mViewItemsClass);
         i.putExtra("listId", listInfo.getId());
         i.putExtra("ExtraCreationContext", "Add to Cozi");
         startActivity(i);
         finish();
      } else {
         // Its ok handler finishes the activity, so a failed add always ends the screen.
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

   public void buttonDone(View v) {
      mSaved = true;

      // If the task is still running, the callback set in onCreate sees mSaved and calls
      // completeActivity when it ends.
      if (mDetails.getStatus() == AsyncTask.Status.FINISHED) {
         completeActivity();
      }
   }

   public void buttonCancel(View v) {
      finish();
   }

   @Override
   public boolean isEditActivity() {
      return true;
   }
}
