/*
 * Picks the owner of a list from the household members. setListId stores the member id and redraws
 * three places: the summary view, the dialog header, and a row per member with the current owner
 * marked. Tapping a row sends its tag back through onClick to setListId, so each tap updates the
 * id and redraws right away. onShow records the id as it was when the dialog opened, and a
 * cancelling close restores it; that original id is also carried through saved instance state.
 */
package com.cyrazo.android.widget;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.cyrazo.android.R;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.HouseholdMember;
import com.cyrazo.android.model.Model;
import com.cyrazo.android.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

public class EditListOwnerDialog extends EditDialog implements View.OnClickListener {
    private static final String STATE_ORIG_OWNER = "origOwner";

    /**
     * Owner id at the moment the dialog opened. It stays null until onShow runs or state is
     * restored, and while it is null a cancel keeps the current id.
     */
    private String mOriginalOwnerId;
    private String mOwnerId;
    private Household mHousehold;
    private LinearLayout mOwnerWrapper;

    public EditListOwnerDialog(Activity activity, int dialogId, ScrollView container, RelativeLayout displayViews,
                               Model model) {
        super(activity, dialogId, R.layout.edit_list_owner, container, displayViews, model);
    }

    @Override
    protected void onShow(View anchor) {
        mOriginalOwnerId = mOwnerId;
    }

    @Override
    protected void setupViews(int layout) {
        super.setupViews(layout);
        mOwnerWrapper = (LinearLayout) findViewById(R.id.owner_wrapper);
        // The household is looked up by the shared-list label string; displayOwner reads members
        // from it.
        mHousehold = HouseholdProvider.getInstance(getContext()).getHousehold(
                getResources().getString(R.string.label_shared_list));
    }

    public void setListId(String id) {
        mOwnerId = id;
        displayOwner();
    }

    public String getListId() {
        return mOwnerId;
    }

    public Bundle onSaveInstanceState() {
        Bundle ret = super.onSaveInstanceState();
        ret.putString(STATE_ORIG_OWNER, mOriginalOwnerId);
        return ret;
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mOriginalOwnerId = savedInstanceState.getString(STATE_ORIG_OWNER);
    }

    /**
     * Clears all three containers before refilling them, so repeated calls do not stack duplicate
     * rows.
     */
    private void displayOwner() {
        PredicateLayout displayAttendees = (PredicateLayout) findDisplayViewById(R.id.owner);
        PredicateLayout dialogAttendees = (PredicateLayout) findViewById(R.id.owner);
        Activity activity = getActivity();
        Resources res = activity.getResources();
        displayAttendees.removeAllViews();
        dialogAttendees.removeAllViews();
        mOwnerWrapper.removeAllViews();
        List<HouseholdMember> currMember = new ArrayList<HouseholdMember>();
        // The summary and header each show a one-entry list holding just the current owner.
        currMember.add(mHousehold.getMember(mOwnerId));
        ActivityUtils.addAttendeeDisplay(activity, currMember, res.getColor(R.color.text_default), displayAttendees, R.layout.member_large, null);
        ActivityUtils.addAttendeeDisplay(activity, currMember, res.getColor(R.color.text_default), dialogAttendees, R.layout.member_large, null);
        // Each member row gets this dialog as its click listener, and onClick reads the row's tag
        // as the member id.
        ActivityUtils.addAttendeeDisplay(activity, mHousehold.getMembers(true), mOwnerId, res.getColor(R.color.text_default),
                mOwnerWrapper, R.layout.member_owner, this, true);
    }

    @Override
    protected void closeEdit(boolean commitChanges) {
        if (!commitChanges && mOriginalOwnerId != null) {
            mOwnerId = mOriginalOwnerId;
            displayOwner();
        }
        super.closeEdit(commitChanges);
    }

    public void onClick(View view) {
        setListId((String) view.getTag());
    }
}
