/*
 * Base screen for naming a new list or renaming an existing one, generic over the list model and
 * item types. onCreate runs in a fixed order: the subclass's setupVars must fill in the provider,
 * layouts and default position first, because setupViews inflates mViewLayout and setupData asks
 * mDataProvider for the list. setupData loads the list from saved state or from a list id in the
 * extras, and setupTitleBar runs last so it can show that list's title. Save goes through
 * updateList, which creates or updates the list and returns its id to the caller.
 */
package com.cyrazo.androidsony.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.data.ListProvider;
import com.cyrazo.androidsony.model.ListItem;
import com.cyrazo.androidsony.model.ListModel;
import com.cyrazo.androidsony.util.AnalyticsUtils;
import com.cyrazo.androidsony.util.StringUtils;
import com.cyrazo.androidsony.widget.EditDialog;
import com.cyrazo.androidsony.widget.EditTextDialog;

import java.util.ArrayList;

public abstract class EditList<T extends ListModel<S>, S extends ListItem>
  extends CoziBaseActivity
{
  private static final String KEY_TITLE = "title";

  /**
   * Subclasses set mDataProvider, mViewLayout, mViewContentLayout, mHeaderNewText and mPosition
   * here.
   */
  public abstract void setupVars();

  protected abstract String getAnalyticsBase();

  protected T mList;
  protected TextView mTitleText;
  protected ListProvider<T, S> mDataProvider;

  protected int mViewLayout;
  protected int mViewContentLayout;
  protected int mHeaderNewText;

  protected int mPosition;
  protected String mNewListDefaultName;

  /**
   * Null means no owner is set; updateList then sends null as the owner and never counts it as an
   * owner change.
   */
  protected String mOwnerId = null;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mNewListDefaultName = this.getResources().getString(
      R.string.label_new_list_default);
    setupVars();
    setupViews();
    setupData(savedInstanceState);
    setupTitleBar();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The typed title is saved instead of the list's stored title, so unsaved edits survive a
    // restart.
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
    mTitleText = (TextView)findViewById(R.id.view_name);
    findViewById(R.id.name_group).requestFocus();
  }

  @Override
  protected void setupTitleBar()
  {
    super.setupTitleBar();
    String title;

    // An existing list with a non-empty title shows it in the header; a new or untitled list gets
    // the new-list header.
    if (mList != null && !StringUtils.isNullOrEmpty(mList.getTitle()))
    {
      title = this.getResources().getString(R.string.header_edit_list_details,
        mList.getTitle());
    }
    else
    {
      title = this.getResources().getString(
        R.string.header_edit_list_details_new_list);
    }

    mPageLayout.setTitle(title);

    if (mPageLayout.isLargeScreenDevice())
    {
      View header = mPageLayout.setWhitePaneHeaderView(
        R.layout.edit_header, true);
      TextView titleText = (TextView)header.findViewById(R.id.edit_header);
      if (titleText != null)
      {
        titleText.setText(title);
      }
    }
  }

  public void buttonConfirm(View v)
  {
    String listId = updateList();
    Intent data = new Intent();
    data.putExtra("listId", listId);
    setResult(RESULT_OK, data);
    finish();
  }

  public void buttonCancel(View v)
  {
    setResult(RESULT_CANCELED);
    finish();
  }

  protected String updateList()
  {
    // Whitespace is trimmed first, so a title of only spaces falls back to the default name.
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
      // Example: stored title "Groceries", typed "Groceries " and mOwnerId null: after trimming
      // neither flag is set, so no analytics event is sent, but updateList is still called.
      boolean changeTitle = !title.equals(mList.getTitle());
      boolean changeOwner = (mOwnerId != null && !mOwnerId.equals(mList.getOwnerId()));
      if (changeTitle || changeOwner)
      {
        AnalyticsUtils.trackEvent(this, getAnalyticsBase() + " Save Edit List",
          new String[] { "Change List Name", "Change List Owner" },
          new String[] { String.valueOf(changeTitle),
            String.valueOf(changeOwner) });
      }
      mDataProvider.updateList(mList.getId(), title, mOwnerId);
    }
    return mList.getId();
  }

  protected void setupData(Bundle savedInstanceState)
  {
    if (mDialogs == null)
    {
      mDialogs = new ArrayList<EditDialog>();
    }
    // The name dialog gets a null model and null setter list; the title is read from mTitleText in
    // updateList.
    EditTextDialog dialog = new EditTextDialog(this, mDialogs.size(),
      R.layout.edit_list_name, (ScrollView)findViewById(R.id.edit_scroll),
      (RelativeLayout)findViewById(R.id.name_group), null, null);
    mDialogs.add(dialog);

    if (savedInstanceState != null)
    {
      String title = savedInstanceState.getString(KEY_TITLE);
      String listId = savedInstanceState.getString("listId");
      // A saved list id means an existing list was being edited; without one the screen stays in
      // new-list mode.
      if (listId != null)
      {
        mList = mDataProvider.getList(listId);
      }
      mTitleText.setText(title);
      dialog.setText(title);

      mPosition = savedInstanceState.getInt("position");
    }
    else
    {
      Bundle extras = getIntent().getExtras();
      if (extras != null)
      {
        String listId = extras.getString("listId");
        if (listId != null)
        {
          mList = mDataProvider.getList(listId);
          mTitleText.setText(mList.getTitle());
          dialog.setText(mList.getTitle());
        }
        else
        {
          // Position is read only for new lists; when editing, mPosition keeps the value from
          // setupVars.
          mPosition = extras.getInt("position");
        }
      }
    }
  }

  @Override
  protected int[] getButtonsToCobrand()
  {
    return new int[] { R.id.confirm, R.id.cancel, R.id.delete };
  }

  @Override
  public ResourceState.CoziDataType[] getDataTypes()
  {
    // The data type is the provider's own list type, so each subclass reacts to its own kind of
    // list.
    return new ResourceState.CoziDataType[] { mDataProvider.getListType() };
  }

  @Override
  public void dataUpdated()
  {
  }

  @Override
  public void checkForErrors()
  {
  }

  @Override
  protected void updateErrorDialogDismissed()
  {
  }

  @Override
  public boolean isEditActivity()
  {
    return true;
  }
}
