/*
 * Lets the user pick which to-do list an item belongs to. setupViews loads the lists from the
 * to-do list provider, and setListId stores the chosen id and redraws three places through
 * displayOwner: the read-only display row, the matching row inside the dialog, and a clickable row
 * for every list. A click on a row passes that row's tagged id back into setListId. onShow
 * snapshots the current id, and closeEdit without save puts that snapshot back.
 */
package com.cyrazo.androidfree.widget;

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

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.data.ListProvider;
import com.cyrazo.androidfree.model.ListInfo;
import com.cyrazo.androidfree.model.Model;
import com.cyrazo.androidfree.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for choosing the to-do list an item belongs to
 */
public class EditSelectedListDialog extends EditDialog
        implements View.OnClickListener
{
    /**
     * Current selection, or null when setListId received null and there were no lists to fall back
     * on.
     */
    private String mListId;
    private LinearLayout mOwnerWrapper;
    private List<ListInfo> mLists;
    /**
     * Snapshot taken in onShow so that a cancel can revert. It stays null until the dialog is
     * first shown.
     */
    private String mOriginalListId;

    private static final String STATE_ORIG_LIST = "origList";

    public EditSelectedListDialog(Activity activity, int viewId,
            ScrollView scroll, RelativeLayout layout,
            Model configObject)
    {
        super(activity, viewId, R.layout.edit_selected_list,
         scroll, layout, configObject);
    }

    @Override
    protected void onShow(View source) {
        mOriginalListId = mListId;
    }

    @Override
    protected void setupViews(int layoutId) {
        super.setupViews(layoutId);

        mOwnerWrapper = (LinearLayout) findViewById(R.id.owner_wrapper);
        // Loaded once at setup. setListId's fallback to the first list and getListInfo's lookup
        // both read this list, so setListId must run after setupViews.
        mLists = ListProvider.getToDoListProvider(getContext()).getLists();
    }

    public void setListId(String listId) {
        // Fall back to the first list when no list is given
        if (listId == null && mLists != null && !mLists.isEmpty()) {
            listId = mLists.get(0).getId();
        }
        mListId = listId;
        displayOwner();
    }

    public String getListId() {
        return mListId;
    }

    /**
     * Linear search by id. Returns null when no list is selected or the id matches no loaded list,
     * and the display rows then show nothing.
     */
    private ListInfo getListInfo() {
        if (mLists != null && mListId != null) {
            for (ListInfo l : mLists) {
                if (mListId.equals(l.getId())) {
                    return l;
                }
            }
        }
        return null;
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
        // Restores only the snapshot, so a cancel after the dialog is recreated still reverts to
        // the id it held when opened.
        mOriginalListId = savedInstanceState.getString(STATE_ORIG_LIST);
    }

    private void displayOwner() {
        PredicateLayout l = (PredicateLayout) findDisplayViewById(R.id.owner);
        PredicateLayout dialogL = (PredicateLayout) findViewById(R.id.owner);
        Activity act = getActivity();
        Resources r = act.getResources();
        // All three containers are emptied first, so repeated calls replace the rows rather than
        // adding more.
        l.removeAllViews();
        dialogL.removeAllViews();
        mOwnerWrapper.removeAllViews();

        List<ListInfo> lists = new ArrayList<ListInfo>();
        // The display rows get at most one entry, the selected list.
        if (getListInfo() != null) {
            lists.add(getListInfo());
        }
        addListDisplay(act, lists, null, r.getColor(R.color.text_default),
            l, R.layout.member_large, null, false);
        addListDisplay(act, lists, null, r.getColor(R.color.text_default),
            dialogL, R.layout.member_large, null, false);
        // Each list is shown here, with the selected one in bold and its button wired to this
        // dialog's onClick.
        addListDisplay(act, mLists, mListId, r.getColor(R.color.text_default),
            mOwnerWrapper, R.layout.member_owner, this, true);
    }

    public static void addListDisplay(Activity act, List<ListInfo> lists, String listId, int nameColor,
        ViewGroup parent, int layout,
        View.OnClickListener listener, boolean addSeparator) {
        if (lists != null) {
            for (ListInfo list : lists) {
                if (addSeparator) {
                    // The separator is inflated straight into the parent. The row is inflated
                    // detached and only added after it is filled in.
                    act.getLayoutInflater().inflate(R.layout.form_separator, parent);
                }
                View v = act.getLayoutInflater().inflate(layout, parent, false);
                FrameLayout membercolor = (FrameLayout) v.findViewById(R.id.icon);
                // The colour dot is set up only for lists that have an owner.
                if (list.getOwnerId() != null) {
                    ActivityUtils.setupMemberAttendeeDot(membercolor, act, list.getColorIndex(act));
                }
                TextView name = (TextView) v.findViewById(R.id.name);
                name.setText(list.getTitle());
                name.setTextColor(nameColor);
                // Passing a null listId, as the display rows do, leaves every name in the default
                // typeface.
                name.setTypeface(listId != null && listId.equals(list.getId()) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                parent.addView(v);
                if (listener != null) {
                    View btn = v.findViewById(R.id.member_button);
                    btn.setOnClickListener(listener);
                    // The tag carries the list id that onClick reads back.
                    btn.setTag(list.getId());
                }
            }
        }
    }

    protected void closeEdit(boolean save)
    {
        // On cancel the snapshot is restored. With no snapshot, the current selection is left as
        // it is.
        if (!save && mOriginalListId != null) {
            mListId = mOriginalListId;
            displayOwner();
        }
        super.closeEdit(save);
    }

    public void onClick(View v) {
        // The selection and display change at once. closeEdit later decides whether the change is
        // kept.
        setListId((String) v.getTag());
    }
}
