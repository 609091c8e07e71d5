/*
 * To-do form of SelectList, set up in setupVars with the to-do provider, row layout, header text
 * and ViewListItemsToDo as the screen opened after items are added. Each row also gets a colored
 * dot.
 */
package com.cyrazo.androidtmobile.activity;

import android.view.View;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.ListProvider;
import com.cyrazo.androidtmobile.model.ToDoList;
import com.cyrazo.androidtmobile.model.ToDoListItem;
import com.cyrazo.androidtmobile.util.ActivityUtils;

/** Activity that selects a list and goes to the ViewListItems screen for that list. */
public class SelectToDoList extends SelectList<ToDoList, ToDoListItem> {
   @Override
   protected void setupVars() {
      mRowLayoutId = R.layout.select_todo_row;
      mProvider = ListProvider.getToDoListProvider(this);
      mViewItemsClass = ViewListItemsToDo.class;
      mToolbarLayoutId = R.layout.done_cancel_toolbar;
      mHeaderTextId = R.string.header_add_to_todo_list;
   }

   @Override
   protected String getAnalyticsBase() {
      return "To Do";
   }

   @Override
   public void populateRow(View row, SelectedListInfo list, int position) {
      super.populateRow(row, list, position);

      // After the base class fills the row, the list's color index, resolved with this activity as
      // context, is drawn as a dot inside that row.
      ActivityUtils.fillAttendeeDot(this, list.getListInfo().getColorIndex(this), row);
   }
}
