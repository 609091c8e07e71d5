package com.cyrazo.androidsony.widget;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.ListProvider;
import com.cyrazo.androidsony.model.ListInfo;
import com.cyrazo.androidsony.model.Model;
import com.cyrazo.androidsony.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

 /**
  * Picks one to-do list. The summary and dialog headers show only the selected list, and the owner
  * wrapper lists all lists as clickable rows.
  */
 public class EditSelectedListDialog extends EditDialog implements View.OnClickListener {
	
	 private static final String STATE_ORIG_LIST = "origList";

	 private List<ListInfo>     mLists;
	 private String             mListId;
	 private LinearLayout       mOwnerWrapper;
	 private String             mOriginalListId;

	 public EditSelectedListDialog(Activity activity, int id,
			 ScrollView scrollView, RelativeLayout containerContent, Model item)
	 {
		 super(activity, id, R.layout.edit_selected_list, scrollView, containerContent, item);
	 }

	 @Override
	 protected void onShow(View view) {
		 // Remembers the list in effect when the dialog opens, so a cancel can restore it.
		 mOriginalListId = mListId;
	 }

	 @Override
	 protected void setupViews(int id)
	 {
		 super.setupViews(id);

		 mOwnerWrapper = (LinearLayout) findViewById(R.id.owner_wrapper);
		 mLists = ListProvider.getToDoListProvider(getContext()).getLists();

	 }

	 public void setListId(String listId) 
	 {
		 // A null id falls back to the first list when lists were loaded and mLists is not empty.
		 if (listId == null && mLists != null && !mLists.isEmpty()) {
			 mListId = mLists.get(0).getId();
		 } else {
			 mListId = listId;
		 }
		 displayOwner();
	 }

	 public String getListId() 
	 {
		 return mListId;
	 }

	 /**
	  * Returns the selected list info, or null if not found.
	  */
	 private ListInfo getListInfo()
	 {
		 if (mLists != null && mListId != null)
		 {
			 for (ListInfo member : mLists)
			 {
				 if (mListId.equals(member.getId()))
				 {
					 return member;
				 }
			 }
		 }
		 return null;
	 }


	 /**
	  * Save the edit state.
	  */
	 @Override
	 public Bundle onSaveInstanceState() {
		 Bundle ret = super.onSaveInstanceState();

		 // The original id is saved so a cancel after a restore still reverts.
		 ret.putString(STATE_ORIG_LIST, mOriginalListId);

		 return ret;
	 }

	 /**
	  * Restore the edit state.
	  */
	 @Override
	 public void onRestoreInstanceState(Bundle savedInstanceState) {
		 super.onRestoreInstanceState(savedInstanceState);

		 mOriginalListId = savedInstanceState.getString(STATE_ORIG_LIST);

	 }

	 /**
	  * Displays the selected list.
	  */
	 private void displayOwner() {

		 PredicateLayout currentLayout = (PredicateLayout) findDisplayViewById(R.id.owner);
		 PredicateLayout currentDialogLayout = (PredicateLayout) findViewById(R.id.owner);
		 Activity activity = getActivity();
		 Resources resources = activity.getResources();
		 int colorDefault = resources.getColor(R.color.text_default);

		 // All three containers are emptied first because addListDisplay only appends.
		 currentLayout.removeAllViews();
		 currentDialogLayout.removeAllViews();
		 mOwnerWrapper.removeAllViews();

		 // display the selected list
		 List<ListInfo> currentList = new ArrayList<>();
		 if (getListInfo() != null)
		 {
			 currentList.add(getListInfo());
		 }
		 // Header views get only the selected list, with no click handling and no separators. An
		 // id not found in mLists leaves them empty.
		 addListDisplay(activity, currentList, null, colorDefault, currentLayout, R.layout.member_large, null, false);
		 addListDisplay(activity, currentList, null, colorDefault, currentDialogLayout, R.layout.member_large, null, false);
		 // The picker shows every list, bolds the selected id and sends clicks to onClick.
		 addListDisplay(activity, mLists, mListId, colorDefault, mOwnerWrapper, R.layout.member_owner, this, true);

	 }	

	 /**
	  * Adds list display.
	  * 
	  * @param context the context to be used.
	  * @param lists the lists.
	  * @param selectedOwner the id of the selected list.
	  * @param colorTextDefault the default text color.
	  * @param view the view wrapper.
	  * @param layout the layout to use.
	  * @param onClickListener the click listener.
	  * @param addSeparator if adding a separator before each list.
	  */
	 public static void addListDisplay(Activity context, List<ListInfo> lists, String selectedOwner, int colorTextDefault,
			 ViewGroup view, int layout, View.OnClickListener onClickListener, boolean addSeparator) {
		 if (lists != null) {
			 for (ListInfo member : lists) {
				 if (addSeparator) {
					 context.getLayoutInflater().inflate(R.layout.form_separator, view);
				 }

				 // The row is inflated unattached so it takes the parent's layout params, then
				 // added after its optional separator.
				 View child =  context.getLayoutInflater().inflate(layout, view, false);
				 FrameLayout icon = (FrameLayout)child.findViewById(R.id.icon);
				 // Only lists with an owner get a colored dot.
				 if (member.getOwnerId() != null) {
					 ActivityUtils.setupMemberAttendeeDot(icon, context, member.getColorIndex(context));
				 }

				 TextView name = (TextView) child.findViewById(R.id.name);
				 name.setText(member.getTitle());
				 name.setTextColor(colorTextDefault);
				 name.setTypeface(selectedOwner != null && selectedOwner.equals(member.getId()) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

				 view.addView(child);

				 if (onClickListener != null) {
					 View button = child.findViewById(R.id.member_button);
					 button.setOnClickListener(onClickListener);
					 // The tag carries the list id that onClick passes to setListId.
					 button.setTag(member.getId());
				 }
			 }
		 }
	 }

	 /**
	  * Overrides the base so that we reset the list's value if the user rejected the changes.
	  */
	 @Override
	 protected void closeEdit(boolean saving)
	 {
		 // reset to original list if we are rejecting the change
		 if (!saving && mOriginalListId != null) {
			 // Only a cancel with a recorded original restores it and redraws.
			 mListId = mOriginalListId;
			 displayOwner();
		 }
		 super.closeEdit(saving);
	 }


	 /**
	  * When a list is selected, make it the current list.
	  */
	 public void onClick(View view) {
		 // The selection is redrawn immediately. closeEdit reverts it if the edit is cancelled.
		 setListId((String) view.getTag());
	 }

 }
