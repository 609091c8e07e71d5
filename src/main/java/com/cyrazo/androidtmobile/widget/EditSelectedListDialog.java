/*
 * Lets the user pick which to-do list an item belongs to: the chosen list is shown in the display
 * wrapper and in the dialog, and each loaded list gets a tappable row in the owner wrapper, with
 * the chosen one in bold. Each row's button carries its list id as its tag, so onClick passes that
 * id back through setListId, which redraws everything. onShow remembers the id at open time,
 * closeEdit restores it on cancel, and instance state keeps it across recreation.
 */
package com.cyrazo.androidtmobile.widget;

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

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.ListProvider;
import com.cyrazo.androidtmobile.model.ListInfo;
import com.cyrazo.androidtmobile.model.Model;
import com.cyrazo.androidtmobile.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

public class EditSelectedListDialog extends EditDialog implements View.OnClickListener {
    private static final String STATE_ORIG_LIST = "origList";
    
    private List<ListInfo> mLists;
    private String mListId;
    private String mOriginalListId;
    
    private LinearLayout mOwnerWrapper;

    public EditSelectedListDialog(Activity context, int id, ScrollView scrollView,
        RelativeLayout displayWrapper, Model model) {
        super(context, id, R.layout.edit_selected_list, scrollView, displayWrapper, model);
    }

    @Override
    protected void onShow(View source) {
        // Snapshot that closeEdit uses to undo a cancelled change.
        mOriginalListId = mListId;
    }

    @Override
    protected void setupViews(int viewId) {
        super.setupViews(viewId);
        
        mOwnerWrapper = (LinearLayout)findViewById(R.id.owner_wrapper);
        // Lists are loaded once here; setListId and displayOwner work from this snapshot.
        mLists = ListProvider.getToDoListProvider(getContext()).getLists();
    }
    
    public void setListId(String id) {
        // A null id falls back to the first loaded list, if there is one.
        if (id == null && mLists != null && !mLists.isEmpty()) {
            id = mLists.get(0).getId();
        }
        // The id can still be null when no lists are loaded; displayOwner then shows no current
        // list.
        mListId = id;
        displayOwner();
    }
    
    public String getListId() {
        return mListId;
    }
    
    private ListInfo getListInfo() {
        // Linear search by id; returns null when nothing matches or nothing is loaded.
        ListInfo ret = null;
        if (mLists != null && mListId != null) {
            for (ListInfo list: mLists) {
                if (mListId.equals(list.getId())) {
                    ret = list;
                    break;
                }
            }
        }
        return ret;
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
        // Restoring the original id lets a cancel after recreation still revert.
        mOriginalListId = savedInstanceState.getString(STATE_ORIG_LIST);
    }
    
    private void displayOwner() {
        PredicateLayout displayLayout = (PredicateLayout)findDisplayViewById(R.id.owner);
        PredicateLayout dialogLayout = (PredicateLayout)findViewById(R.id.owner);
        
        Activity activity = getActivity();
        Resources res = activity.getResources();
        int defaultColor = res.getColor(R.color.text_default);
        // All three containers are emptied first, because addListDisplay only appends.
        displayLayout.removeAllViews();
        dialogLayout.removeAllViews();
        mOwnerWrapper.removeAllViews();
        int layoutId = R.layout.member_large;
        
        List<ListInfo> currentList = new ArrayList<ListInfo>();
        if (getListInfo() != null) {
            currentList.add(getListInfo());
        }
        
        // The display and the dialog show only the current list, unbolded and not clickable; the
        // owner wrapper shows every list with separators, bolds the selected one and sends clicks
        // to this dialog.
        addListDisplay(activity, currentList, null, defaultColor, displayLayout, layoutId, null, false);
        addListDisplay(activity, currentList, null, defaultColor, dialogLayout, layoutId, null, false);
        addListDisplay(activity, mLists, mListId, defaultColor, mOwnerWrapper, R.layout.member_owner, this, true);
    }

    /**
     * Adds a view for each of the given lists to the root, showing the selected list in bold.
     */
    public static void addListDisplay(Activity activity, 
            List<ListInfo> lists, String selectedList, int textColor, 
            ViewGroup root, int layoutId,
            View.OnClickListener clickListener, boolean addSeparator) {
        if (lists != null) {
            for (ListInfo member : lists) {
                if (addSeparator) {
                    activity.getLayoutInflater().inflate(R.layout.form_separator, root);
                }
                // Inflated without attaching to root; it is added further down with root.addView.
                View layout = activity.getLayoutInflater().inflate(layoutId, root, false);
                FrameLayout frame = (FrameLayout)layout.findViewById(R.id.icon);
                // The colored dot is set up only for lists that have an owner id.
                if (member.getOwnerId() != null) {
                    ActivityUtils.setupMemberAttendeeDot(frame, activity,
                        member.getColorIndex(activity));
                }

                TextView text = (TextView)layout.findViewById(R.id.name);
                text.setText(member.getTitle());

                text.setTextColor(textColor);
                // Bold only when a selected id is given and it equals this list's id.
                text.setTypeface(selectedList != null && selectedList.equals(member.getId()) 
                        ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

                root.addView(layout);
                
                if (clickListener != null) {
                    View button = layout.findViewById(R.id.member_button);
                    button.setOnClickListener(clickListener);
                    // The tag is the list id that onClick reads back.
                    button.setTag(member.getId());
                }
            }
        }
    }

    @Override
    protected void closeEdit(boolean done) {
        // On cancel, the id saved in onShow is restored and redrawn; on confirm, the new id is
        // kept.
        if (!done && mOriginalListId != null) {
            mListId = mOriginalListId;
            displayOwner();
        }
        super.closeEdit(done);
    }

    @Override
    public void onClick(View v) {
        String listId = (String)v.getTag();
        setListId(listId);
    }

}
