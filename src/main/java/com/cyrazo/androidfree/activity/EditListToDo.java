/*
 * Adds an owner picker to the list editor for to-do lists. setupData takes the owner from saved
 * state, from the existing list, or from the household's first member. It also replaces any owner
 * who is no longer in the household with that first member, so the household needs at least one
 * member. updateList copies the picker's choice into mOwnerId before the base class saves, and the
 * title bar is tinted with the owner's color.
 */
package com.cyrazo.androidfree.activity;

import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.data.HouseholdProvider;
import com.cyrazo.androidfree.data.ListProvider;
import com.cyrazo.androidfree.model.Household;
import com.cyrazo.androidfree.model.HouseholdMember;
import com.cyrazo.androidfree.model.ToDoList;
import com.cyrazo.androidfree.model.ToDoListItem;
import com.cyrazo.androidfree.widget.EditListOwnerDialog;

import java.util.ArrayList;

public class EditListToDo extends EditList<ToDoList, ToDoListItem>
{
   private EditListOwnerDialog mOwnerDialog;

   private Household mHousehold;

   private static final String KEY_OWNER = "owner";

   /*
    * (non-Javadoc)
    * 
    * @see com.cyrazo.androidfree.activity.EditList#setupVars()
    */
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
      // Saves the picker's current choice so that a recreated screen keeps an unsaved owner
      // change.
      outState.putString(KEY_OWNER, mOwnerDialog.getListId());
   }

   @Override
   protected void setupTitleBar()
   {
      super.setupTitleBar();
      // Needs mHousehold and mOwnerId, which setupData sets before onCreate calls setupTitleBar.
      updateTitleBarColor();
   }

   private void updateTitleBarColor()
   {
      mPageLayout.setBackgroundColorGradient(mHousehold.getColorForMember(mOwnerId, getActivity()),
            mHousehold.getColorForMember(mOwnerId, getActivity(), true));
   }

   @Override
   protected void setupData(Bundle savedInstanceState)
   {
      // The base class loads mList first, and the owner choice below reads it.
      super.setupData(savedInstanceState);

      mHousehold = HouseholdProvider.getInstance(this).getHousehold();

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
         // first member in the list
         mOwnerId = ((HouseholdMember) mHousehold.getMembers(true).get(0)).getId();
      }

      // Example: a list whose owner was removed from the household is reassigned to the first
      // member.
      if (mHousehold.getMember(mOwnerId) == null)
      {
         // if this list was orphaned, reassign the first member
         mOwnerId = ((HouseholdMember) mHousehold.getMembers(true).get(0)).getId();
      }

      if (mDialogs == null)
      {
         mDialogs = new ArrayList<>();
      }

      mOwnerDialog = new EditListOwnerDialog(this, mDialogs.size(),(ScrollView) findViewById(R.id.edit_scroll),
               (RelativeLayout) findViewById(R.id.owner_wrapper), null);
      mOwnerDialog.setListId(mOwnerId);
      mDialogs.add(mOwnerDialog);
   }

   @Override
   protected String updateList()
   {
      // The picker is read before the base class compares and saves, so an owner change reaches
      // both the analytics event and the provider.
      mOwnerId = mOwnerDialog.getListId();
      return super.updateList();
   }

   private EditListToDo getActivity()
   {
      return this;
   }
}
