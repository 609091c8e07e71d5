/*
 * Common base for screens that create or edit a named list. Subclasses must fill in the provider,
 * layouts and header in setupVars, which onCreate calls before setupViews, because setupViews uses
 * those layouts. setupData then loads the list from saved state or from a list id in the extras.
 * setupTitleBar runs last because its header depends on that list. Confirm saves through
 * updateList and returns the list id to the caller; cancel returns RESULT_CANCELED.
 */
package com.cyrazo.androidfree.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.data.ListProvider;
import com.cyrazo.androidfree.model.ListItem;
import com.cyrazo.androidfree.model.ListModel;
import com.cyrazo.androidfree.util.AnalyticsUtils;
import com.cyrazo.androidfree.util.StringUtils;
import com.cyrazo.androidfree.widget.EditTextDialog;

import java.util.ArrayList;

public abstract class EditList<T extends ListModel<S>, S extends ListItem> extends CoziBaseActivity
{
   /**
    * Null while creating a list; set when a list id comes from the extras or from saved state.
    */
   protected T mList;
   /**
    * Owner passed to the provider. It stays null in this class unless a subclass sets it.
    */
   protected String mOwnerId = null;
   /**
    * Read from the launch extras only when they carry no list id, and kept across recreation.
    */
   protected int mPosition;

   private static final String KEY_TITLE = "title";

   protected TextView mTitleText;

   protected String mNewListDefaultName;

   protected ListProvider<T, S> mDataProvider;

   protected int mViewLayout;
   protected int mViewContentLayout;
   protected int mHeaderNewText;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Fallback title that updateList uses when the name field is blank.
      mNewListDefaultName = getResources().getString(R.string.label_new_list_default);

      setupVars();
      setupViews();
      setupData(savedInstanceState);
      setupTitleBar();
   }

   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // The current title text is saved so that unsaved name edits survive recreation; the list id
      // lets setupData reload the list.
      outState.putString(KEY_TITLE, mTitleText.getText().toString());
      outState.putInt("position", mPosition);

      if (mList != null)
      {
         outState.putString("listId", mList.getId());
      }
   }

   protected void setupViews()
   {
      setContentView(mViewLayout, mViewContentLayout, R.layout.save_cancel_toolbar);

      mTitleText = (TextView) findViewById(R.id.view_name);

      View focusMe = findViewById(R.id.name_group);
      focusMe.requestFocus();
   }

   @Override
   protected void setupTitleBar()
   {
      super.setupTitleBar();

      String headerText;

      // Uses a header that includes the list's title when the list has a non-empty title, and the
      // new-list header otherwise.
      if (mList != null && !StringUtils.isNullOrEmpty(mList.getTitle()))
      {
         headerText = getResources().getString(R.string.header_edit_list_details, mList.getTitle());
      }
      else
      {
         headerText = getResources().getString(R.string.header_edit_list_details_new_list);
      }

      mPageLayout.setTitle(headerText);

      if (mPageLayout.isLargeScreenDevice())
      {
         View headerLayout = mPageLayout.setWhitePaneHeaderView(R.layout.edit_header, true);

         TextView title = (TextView) headerLayout.findViewById(R.id.edit_header);

         if (title != null)
         {
            title.setText(headerText);
         }
      }
   }

   public void buttonConfirm(View v)
   {
      // The id of the created or updated list goes back to the caller under "listId".
      String listId = updateList();

      Intent returnIntent = new Intent();
      returnIntent.putExtra("listId", listId);

      setResult(RESULT_OK, returnIntent);
      finish();
   }

   public void buttonCancel(View v)
   {
      setResult(RESULT_CANCELED);
      finish();
   }

   /**
    * Trims the title and falls back to the default name when it is empty. Without mList a new list
    * is created. Otherwise an analytics event is sent only if the title or owner changed, and a
    * null mOwnerId never counts as an owner change. Example: "  Groceries " becomes "Groceries";
    * on a list already named that, with the owner unchanged, no event is sent, yet updateList
    * still runs.
    */
   protected String updateList()
   {
      String title = mTitleText.getText().toString().trim();

      if (StringUtils.isNullOrEmpty(title))
      {
         title = mNewListDefaultName;
      }

      if (mList == null)
      {
         mList = mDataProvider.createNewList(title, mOwnerId);
      }
      else
      {
         boolean titleChanged = !title.equals(mList.getTitle());

         boolean personChanged = false;
         if (mOwnerId != null)
         {
            personChanged = !mOwnerId.equals(mList.getOwnerId());
         }

         if (titleChanged || personChanged)
         {
            AnalyticsUtils.trackEvent(this, getAnalyticsBase() + " Save Edit List",
                     new String[] { "Change List Name", "Change List Owner" },
                     new String[] { String.valueOf(titleChanged), String.valueOf(personChanged) });
         }
         mDataProvider.updateList(mList.getId(), title, mOwnerId);
      }

      return mList.getId();
   }

   protected void setupData(Bundle savedInstanceState)
   {
      // Created only when absent, so dialogs that are already registered are kept.
      if (mDialogs == null)
      {
         mDialogs = new ArrayList<>();
      }

      // The name dialog is given no model or setter methods; updateList reads the title from
      // mTitleText instead.
      EditTextDialog nt = new EditTextDialog(this, mDialogs.size(), R.layout.edit_list_name,
               (ScrollView) findViewById(R.id.edit_scroll), (RelativeLayout) findViewById(R.id.name_group), null, null);
      mDialogs.add(nt);

      // Saved state wins over extras, and its title keeps in-progress edits rather than the stored
      // list title.
      if (savedInstanceState != null)
      {
         String title = savedInstanceState.getString(KEY_TITLE);
         String listId = savedInstanceState.getString("listId");
         if (listId != null)
         {
            mList = mDataProvider.getList(listId);
         }
         mTitleText.setText(title);
         nt.setText(title);
         mPosition = savedInstanceState.getInt("position");
      }
      else
      {
         Bundle b = getIntent().getExtras();

         if (b != null)
         {
            String listId = b.getString("listId");

            if (listId != null)
            {
               mList = mDataProvider.getList(listId);
               mTitleText.setText(mList.getTitle());
               nt.setText(mList.getTitle());
            }
            else
            {
               mPosition = b.getInt("position");
            }
         }
      }
   }

   protected abstract String getAnalyticsBase();

   /**
    * Must set mDataProvider, the layouts and the header text; it runs before any view or data
    * setup.
    */
   public abstract void setupVars();

   @Override
   public ResourceState.CoziDataType[] getDataTypes()
   {
      return new ResourceState.CoziDataType[] { mDataProvider.getListType() };
   }

   public void dataUpdated()
   {
   }

   public void checkForErrors()
   {
   }

   @Override
   protected void updateErrorDialogDismissed()
   {
   }

   @Override
   protected int[] getButtonsToCobrand()
   {
      return new int[] { R.id.confirm, R.id.cancel, R.id.delete };
   }

   @Override
   public boolean isEditActivity()
   {
      return true;
   }
}
