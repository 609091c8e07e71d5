/*
 * Lets the user choose which to-do list an item belongs to. setupViews loads the lists from
 * ListProvider, and displayOwner renders the chosen list in both the display form and the dialog.
 * It also renders every list as a tappable row, with the chosen one in bold. A tapped row's tag
 * carries its list id back through onClick to setListId. The id captured in onShow is restored
 * when the dialog closes without saving.
 */
package com.cyrazo.android.widget;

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

import com.cyrazo.android.R;
import com.cyrazo.android.data.ListProvider;
import com.cyrazo.android.model.ListInfo;
import com.cyrazo.android.model.Model;
import com.cyrazo.android.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

public class EditSelectedListDialog extends EditDialog implements View.OnClickListener {
	private static final String STATE_ORIG_LIST = "origList";
	private String mListId;
	private String mOriginalListId;
	private List<ListInfo> mLists;
	private LinearLayout mOwnerWrapper;

	public EditSelectedListDialog(Activity parent, int dialogId, ScrollView displayDialogContainer, RelativeLayout displayLayout, Model model) {
		super(parent, dialogId, R.layout.edit_selected_list, displayDialogContainer, displayLayout, model);
	}

	protected void onShow(View anchor) {
		// This captures the id in effect when the dialog opens, so a cancel can undo taps made
		// since then.
		mOriginalListId = mListId;
	}

	protected void setupViews(int dialogId) {
		super.setupViews(dialogId);
		mOwnerWrapper = (LinearLayout)findViewById(R.id.owner_wrapper);
		mLists = ListProvider.getToDoListProvider(getContext()).getLists();
	}

	public void setListId(String listId) {
		// A null id falls back to the first loaded list when one exists. Otherwise the given id is
		// kept, even if it is null.
		mListId = listId != null || mLists == null || mLists.isEmpty() ? listId : mLists.get(0).getId();
		displayOwner();
	}

	public String getListId() {
		return mListId;
	}

	/**
	 * This does a linear search by id. It returns null when lists are not loaded, the id is null,
	 * or no list matches.
	 */
	private ListInfo getListInfo() {
		ListInfo listInfo = null;
		if (mLists != null && mListId != null) {
			for (ListInfo member : mLists) {
				if (mListId.equals(member.getId())) {
					listInfo = member;
					break;
				}
			}
		}
		return listInfo;
	}


	@Override
	public Bundle onSaveInstanceState() {
		Bundle ret = super.onSaveInstanceState();
		ret.putString(STATE_ORIG_LIST, mOriginalListId);
		return ret;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mOriginalListId = savedInstanceState.getString(STATE_ORIG_LIST);
	}

	private void displayOwner() {
		PredicateLayout owner = (PredicateLayout) findDisplayViewById(R.id.owner);
		PredicateLayout ownerDialog = (PredicateLayout) findViewById(R.id.owner);
		Activity parent = this.getActivity();
		Resources res = parent.getResources();
		// All three containers are emptied first, so repeated calls do not duplicate rows.
		owner.removeAllViews();
		ownerDialog.removeAllViews();
		mOwnerWrapper.removeAllViews();
		List<ListInfo> selectedListWrapper = new ArrayList<ListInfo>();
		if (getListInfo() != null)
			selectedListWrapper.add(getListInfo());
		EditSelectedListDialog.addListDisplay(parent, selectedListWrapper, null, res.getColor(R.color.text_default), owner, R.layout.member_large, null, false);
		EditSelectedListDialog.addListDisplay(parent, selectedListWrapper, null, res.getColor(R.color.text_default), ownerDialog, R.layout.member_large, null, false);
		EditSelectedListDialog.addListDisplay(parent, mLists, mListId, res.getColor(R.color.text_default), mOwnerWrapper, R.layout.member_owner, this, true);
	}

	/**
	 * This inflates one row per list into parent. A dot is shown only for lists with an owner id,
	 * and the row whose id equals selectedId is bold. With a listener, each row's button is tagged
	 * with its list id for onClick.
	 */
	public static void addListDisplay(Activity activity, List<ListInfo> lists, String selectedId, int color, ViewGroup parent, int resource, View.OnClickListener onClickListener, boolean addSeparator) {
		if (lists != null) {
			for (ListInfo member : lists) {
				if(addSeparator) {
					activity.getLayoutInflater().inflate(R.layout.form_separator, parent);
				}
				// Passing false to inflate leaves attaching to addView, after the row is filled
				// in.
				View memberView = activity.getLayoutInflater().inflate(resource, parent, false);
				FrameLayout icon = (FrameLayout) memberView.findViewById(R.id.icon);
				if(member.getOwnerId() != null) {
					ActivityUtils.setupMemberAttendeeDot(icon, activity, member.getColorIndex(activity));
				}
				TextView name = (TextView) memberView.findViewById(R.id.name);
				name.setText(member.getTitle());
				name.setTextColor(color);
				name.setTypeface(selectedId != null && selectedId.equals(member.getId()) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
				parent.addView(memberView);
				if (onClickListener != null) {
					View button = memberView.findViewById(R.id.member_button);
					button.setOnClickListener(onClickListener);
					button.setTag(member.getId());
				}
			}
		}
	}

	@Override
	protected void closeEdit(boolean save) {
		// A null original, from an unopened dialog or an unset id, leaves the current id in place.
		if(!save && mOriginalListId != null) {
			mListId = mOriginalListId;
			displayOwner(); //restore original list
		}
		super.closeEdit(save);
	}

	// called when member in selector is clicked
	public void onClick(View v) {
		// The tag was set to the list id by addListDisplay.
		String id = (String)v.getTag();
		setListId(id);
	}

}
