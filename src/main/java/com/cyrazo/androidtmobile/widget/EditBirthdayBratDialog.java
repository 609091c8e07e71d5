/*
 * Edits whose birthday an item marks: either a household member, held as an id, or a free-text
 * name when the id is null. The checkbox, the member list built by displayBirthdayBrat and
 * setBirthdayBratId all change the pending id and redraw. closeEdit either writes the pending id
 * to the birthday details or reverts to the id captured in onShow. Both ids are carried through
 * instance state.
 */
package com.cyrazo.androidtmobile.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.HouseholdProvider;
import com.cyrazo.androidtmobile.model.BirthdayDetails;
import com.cyrazo.androidtmobile.model.Household;
import com.cyrazo.androidtmobile.model.HouseholdMember;
import com.cyrazo.androidtmobile.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

public class EditBirthdayBratDialog extends EditDialog implements View.OnClickListener {

    private TextView mNonMemberDialog;
    private CheckBox mIsMemberBox;
    private Household mHousehold;
    private BirthdayDetails mBirthDetails;

    /**
     * This is the pending selection. Null means the birthday belongs to a non-member whose name is
     * typed into mNonMemberDialog.
     */
    private String mNewBratId;
    /**
     * Holds the id captured when the dialog was shown, restored by a cancel.
     */
    private String mOriginalBratId;

    private static final String STATE_ORIG_BRAT = "origBrat";
    private static final String STATE_NEW_BRAT = "newBrat";

    public EditBirthdayBratDialog(Activity activity,
                                  int dialogId,
                                  ScrollView view,
                                  RelativeLayout viewWrapper,
                                  BirthdayDetails birthDetails) {
        super(activity, dialogId, R.layout.edit_birthday_brat, view, viewWrapper, birthDetails);
        mBirthDetails = birthDetails;
    }


    @Override
    protected void onShow(View activator) {
        super.onShow(activator);
        mOriginalBratId = mNewBratId;
    }

    @Override
    public void show() {
        super.show();
                // The redraw is posted 300 ms after showing rather than run at once. The Handler
                // binds to the calling thread's looper.
                Runnable r = new Runnable() {
                    public void run() {
                        displayBirthdayBrat();
                    }
                };

                Handler h = new Handler();
                h.postDelayed(r, 300);
    }

    @Override
    protected void setupViews(int layoutResourceID) {
        super.setupViews(layoutResourceID);
        mHousehold = HouseholdProvider.getInstance(getContext()).getHousehold();
        mIsMemberBox = (CheckBox) findViewById(R.id.brat_is_household_member);
        mNonMemberDialog = (TextView) findViewById(R.id.view_whose_birthday);
        // Clicking the box toggles the mode. With no member selected, it picks the member whose
        // name is closest to the trimmed typed text, and stays null if none is found. With a
        // member selected, id stays null, which switches back to a typed name.
        mIsMemberBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = null;
                if (mNewBratId == null) {
                    // Set it to the closest name
                    HouseholdMember nearestMember = mHousehold.getClosestMemberForName(mNonMemberDialog.getText().toString().trim());
                    if (nearestMember != null) {
                        id = nearestMember.getId();
                    }
                }
                setBirthdayBratId(id);
            }
        });
    }

    public void setBirthdayBratId(String id) {
        mNewBratId = id;
        displayBirthdayBrat();
    }

    public String getBirthdayBratId() {
        return mNewBratId;
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle ret = super.onSaveInstanceState();
        // Both the original id and the current selection are saved here.
        ret.putString(STATE_ORIG_BRAT, mOriginalBratId);
        ret.putString(STATE_NEW_BRAT, mNewBratId);
        return ret;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        // The new id is restored before the super call and the original after it. onShow copies
        // mNewBratId into mOriginalBratId, so if the super call reaches onShow, the saved original
        // still wins.
        mNewBratId = savedState.getString(STATE_NEW_BRAT);
        super.onRestoreInstanceState(savedState);
        mOriginalBratId = savedState.getString(STATE_ORIG_BRAT);
    }

    /**
     * Hides the keyboard using the given view's window token.
     */
    protected void closeKeyboard(View keyboardQuestionView) {
        Log.d("CoziBaseAcitivity", "Closed soft keyboard");
        InputMethodManager im = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(keyboardQuestionView.getWindowToken(), 0);
    }

    /**
     * SHOW_IMPLICIT is a request that the input method may ignore.
     */
    protected void openKeyboard(View keyboardQuestionView) {
        InputMethodManager im
                = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        im.showSoftInput(keyboardQuestionView, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Redraws from mNewBratId alone and forces the checkbox to match it. A member gets a one-item
     * display, plus an editable list of all members that receives the current id and uses this
     * dialog as click handler; the text entry is hidden and the keyboard closed. A non-member gets
     * the text entry refilled with the stored birthday name, which replaces anything typed, and
     * the keyboard opened.
     */
    private void displayBirthdayBrat() {
        boolean isMember = mNewBratId != null;
        mIsMemberBox.setChecked(isMember);
        PredicateLayout view = (PredicateLayout) findDisplayViewById(R.id.birthday_brat_household_member);
        RelativeLayout viewWrapper = (RelativeLayout) findViewById(R.id.birthday_brat_household_wrapper);
        TextView view_non_member = (TextView) findDisplayViewById(R.id.view_birthday_brat);
        TextView textLabel = (TextView) findViewById(R.id.label_name);
        ViewGroup view_edit_wrapper = (ViewGroup) findViewById(R.id.birthday_brat_wrapper);

        if (isMember) {
            Activity activity = getActivity();
            Resources res = activity.getResources();
            // Both containers are emptied before filling, since this runs on every selection
            // change.
            view.removeAllViews();
            view_edit_wrapper.removeAllViews();

            //birthday-brat display
            List<HouseholdMember> members = new ArrayList<HouseholdMember>();
            members.add(mHousehold.getMember(mNewBratId));
            ActivityUtils.addBirthdayDisplay(activity,
                    members,
                    res.getColor(R.color.text_default),
                    view,
                    R.layout.birthday_member_large,
                    null);

            //birthday-brat edit view
            ActivityUtils.addBirthdayDisplay(activity,
                    mHousehold.getMembers(false),
                    mNewBratId,
                    res.getColor(R.color.text_default),
                    view_edit_wrapper,
                    R.layout.member_birthday_brat,
                    this,
                    true,
                    true);

            view.setVisibility(View.VISIBLE);
            viewWrapper.setVisibility(View.VISIBLE);
            view_non_member.setVisibility(View.GONE);
            mNonMemberDialog.setVisibility(View.GONE);
            textLabel.setVisibility(View.GONE);
            closeKeyboard(mNonMemberDialog);
        } else {
            view.setVisibility(View.GONE);
            viewWrapper.setVisibility(View.GONE);
            mNonMemberDialog.setText(mBirthDetails.getBirthdayName());
            view_non_member.setText(mBirthDetails.getBirthdayName());
            view_non_member.setVisibility(View.VISIBLE);
            mNonMemberDialog.setVisibility(View.VISIBLE);
            textLabel.setVisibility(View.VISIBLE);
            openKeyboard(mNonMemberDialog);
        }
    }

    protected void closeEdit(boolean doSave) {
        // A cancel restores the original id, possibly null. A save writes to the details: a found
        // member stores its id and name, otherwise the trimmed typed text is stored.
        if (!doSave) {
            mNewBratId = mOriginalBratId;
        } else {
            String id = getBirthdayBratId();
            HouseholdMember member = mHousehold.getMember(id);
            // The possessive string from resources is passed along with the name in both branches.
            String posessive = mActivity.getResources().getString(R.string.birthday_possessive);
            String name;
            if (member != null) {
                name = member.getName();
                mBirthDetails.setBirthdayHouseholdMemberID(id,name, posessive);
            } else {
                name = mNonMemberDialog.getText().toString().trim();
                mBirthDetails.setBirthdayName(name, posessive);
            }
        }

        super.closeEdit(doSave);
    }

    /**
     * Rows in the member list carry the member id as their tag, so a tap selects that member and
     * redraws.
     */
    @Override
    public void onClick(View v) {
        String memberId = (String) v.getTag();
        setBirthdayBratId(memberId);
    }
}
