/*
 * Lets the user choose which household member owns a list. setListId stores the owner id and
 * rebuilds three member views: the owner in the display layout, the owner in the edit layout, and
 * the full member list with the owner marked. Entries in that list call back into onClick, which
 * reads the member id from the view's tag. onShow snapshots the owner id so closeEdit can roll it
 * back on cancel, and the snapshot is kept across instance-state save and restore.
 */
package com.cyrazo.androidtmobile.widget;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.HouseholdProvider;
import com.cyrazo.androidtmobile.model.Household;
import com.cyrazo.androidtmobile.model.HouseholdMember;
import com.cyrazo.androidtmobile.model.Model;
import com.cyrazo.androidtmobile.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

public class EditListOwnerDialog extends EditDialog implements View.OnClickListener {
    private static final String STATE_ORIG_OWNER = "origOwner";

    private LinearLayout mOwnerWrapper;
    private String mOwnerId;
    /**
     * Owner when the dialog was shown; while it is null, cancel leaves the current owner as is.
     */
    private String mOriginalOwnerId;

    private Household mHousehold;

    public EditListOwnerDialog (Activity activity, int id, ScrollView scrollView, RelativeLayout detailsView, Model model) {
        super(activity, id, R.layout.edit_list_owner, scrollView, detailsView, model);
    }

    @Override
    protected void onShow(View anchor) {
        mOriginalOwnerId = mOwnerId;
    }

    @Override
    protected void setupViews(int layoutId) {
        super.setupViews(layoutId);

        mOwnerWrapper = (LinearLayout)findViewById(R.id.owner_wrapper);

        HouseholdProvider hp = HouseholdProvider.getInstance(getContext());
        // displayOwner reads this household, so setupViews must run before setListId.
        mHousehold =  hp.getHousehold(getResources().getString(R.string.label_shared_list));
    }

    public void setListId(String newId) {
        mOwnerId = newId;
        displayOwner();
    }

    public String getListId() {
        return mOwnerId;
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle ret = super.onSaveInstanceState();

        ret.putString(STATE_ORIG_OWNER, mOriginalOwnerId);

        return ret;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mOriginalOwnerId = savedInstanceState.getString(STATE_ORIG_OWNER);
    }

    private void displayOwner() {
        // Same id in two layouts: one view is looked up in the display layout, the other in the
        // edit layout.
        PredicateLayout owner = (PredicateLayout)findDisplayViewById(R.id.owner);
        PredicateLayout ownerEdit = (PredicateLayout)findViewById(R.id.owner);
        Activity activity = getActivity();
        Resources r = activity.getResources();

        // clear out all layouts, just in case
        owner.removeAllViews();
        // Clearing first stops repeated calls from stacking duplicate entries.
        ownerEdit.removeAllViews();
        mOwnerWrapper.removeAllViews();

        List<HouseholdMember> currentOwner = new ArrayList<HouseholdMember>();
        // The list holds exactly one entry, whatever getMember returns for the id.
        currentOwner.add(mHousehold.getMember(mOwnerId));

        ActivityUtils.addAttendeeDisplay(activity, currentOwner, r.getColor(R.color.text_default),
                owner, R.layout.member_large, null);
        ActivityUtils.addAttendeeDisplay(activity, currentOwner, r.getColor(R.color.text_default),
                ownerEdit, R.layout.member_large, null);
        // Passing this as the listener routes clicks on each member entry to onClick below.
        ActivityUtils.addAttendeeDisplay(activity, mHousehold.getMembers(true), mOwnerId,
                r.getColor(R.color.text_default), mOwnerWrapper, R.layout.member_owner, this, true);
    }

    @Override
    protected void closeEdit(boolean save) {
        // On save nothing is copied here; the owner chosen by clicks stays and is read through
        // getListId.
        if (!save && mOriginalOwnerId != null) {
            mOwnerId = mOriginalOwnerId;
            displayOwner();
        }

        super.closeEdit(save);
    }

    @Override
    public void onClick(View v) {
        // Each member entry must carry its member id as a String tag.
        setListId((String)v.getTag());
    }
}
