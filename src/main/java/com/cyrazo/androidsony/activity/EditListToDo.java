/*
 * To-do list edit screen that extends the base name editing with a household member chosen as
 * owner. setupData resolves the owner id, and the owner dialog then holds the current choice.
 * updateList copies that choice into mOwnerId before the base class saves. The title bar is tinted
 * with the owner's colours.
 */
package com.cyrazo.androidsony.activity;

import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.HouseholdProvider;
import com.cyrazo.androidsony.data.ListProvider;
import com.cyrazo.androidsony.model.Household;
import com.cyrazo.androidsony.model.ToDoList;
import com.cyrazo.androidsony.model.ToDoListItem;
import com.cyrazo.androidsony.widget.EditDialog;
import com.cyrazo.androidsony.widget.EditListOwnerDialog;

import java.util.ArrayList;

public class EditListToDo extends EditList<ToDoList, ToDoListItem>
{
  private static final String KEY_OWNER = "owner";

  private Household mHousehold;
  private EditListOwnerDialog mOwnerDialog;

  @Override
  public void setupVars()
  {
    mDataProvider = ListProvider.getToDoListProvider(this);
    mViewLayout = R.layout.edit_to_do_list;
    mViewContentLayout = R.layout.edit_to_do_list_content;
    mHeaderNewText = R.string.header_new_to_do_list;
    mPosition = -1;
  }

  @Override
  protected String getAnalyticsBase()
  {
    return "To Do";
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Stores the dialog's current selection, which may differ from mOwnerId until the list is
    // saved.
    outState.putString(KEY_OWNER, mOwnerDialog.getListId());
  }

  @Override
  protected void setupTitleBar()
  {
    super.setupTitleBar();
    // Colouring needs mHousehold and mOwnerId, which setupData sets before onCreate calls
    // setupTitleBar.
    updateTitleBarColor();
  }

  private void updateTitleBarColor()
  {
    mPageLayout.setBackgroundColorGradient(
      mHousehold.getColorForMember(mOwnerId, getActivity()),
      mHousehold.getColorForMember(mOwnerId, getActivity(), true));
  }

  @Override
  protected void setupData(Bundle savedInstanceState)
  {
    // Runs first so mList is loaded before the owner is taken from it.
    super.setupData(savedInstanceState);
    mHousehold = HouseholdProvider.getInstance(this).getHousehold();

    // Owner comes from saved state, then the existing list, then the first entry of
    // getMembers(true).
    if (savedInstanceState != null)
    {
      mOwnerId = savedInstanceState.getString(KEY_OWNER);
    }
    else if (mList != null)
    {
      mOwnerId = mList.getOwnerId();
    }
    else
    {
      mOwnerId = mHousehold.getMembers(true).get(0).getId();
    }
    // An owner id that is not a current household member falls back to that same first member.
    if (mHousehold.getMember(mOwnerId) == null)
    {
      mOwnerId = mHousehold.getMembers(true).get(0).getId();
    }

    if (mDialogs == null)
    {
      mDialogs = new ArrayList<EditDialog>();
    }
    mOwnerDialog = new EditListOwnerDialog(this, mDialogs.size(),
      (ScrollView)findViewById(R.id.edit_scroll),
      (RelativeLayout)findViewById(R.id.owner_wrapper), null);
    mOwnerDialog.setListId(mOwnerId);
    mDialogs.add(mOwnerDialog);
  }

  @Override
  protected String updateList()
  {
    // Must run before super.updateList, which compares and saves mOwnerId.
    mOwnerId = mOwnerDialog.getListId();
    return super.updateList();
  }

  private EditListToDo getActivity()
  {
    return this;
  }
}
