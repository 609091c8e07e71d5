/*
 * Lets the user pick whose birthday an item is: either a household member, tracked by id in
 * mNewBratId, or a free-typed name when that id is null. The id at show time is kept in
 * mOriginalBratId and carried through saved instance state, so cancelling restores it.
 * displayBirthdayBrat switches the views between the member picker and the name box. Picking a
 * member, toggling the member check box or calling setBirthdayBratId changes the id and redraws.
 * On save, closeEdit writes either the member or the typed name into the BirthdayDetails before
 * the base class finishes.
 */
package com.cyrazo.androidsony.widget;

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

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.HouseholdProvider;
import com.cyrazo.androidsony.model.BirthdayDetails;
import com.cyrazo.androidsony.model.Household;
import com.cyrazo.androidsony.model.HouseholdMember;
import com.cyrazo.androidsony.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * An edit dialog box specifically for choosing the guest of honor
 * 
 * 
 */
public class EditBirthdayBratDialog extends EditDialog implements View.OnClickListener
{
    // private members for birthday brat support
    private Household mHousehold;
    private CheckBox mIsMemberBox;

    private BirthdayDetails mBirthDetails;

    private String mNewBratId;
    private String mOriginalBratId;

    // non-member name edit box
    private TextView mNonMemberDialog;
    private static final String STATE_ORIG_BRAT = "origBrat";

    public EditBirthdayBratDialog(Activity dlgParent, int pushButtonId, ScrollView pageRoot, RelativeLayout displayContainer, BirthdayDetails birthDetails)
    {
        super(dlgParent, pushButtonId, R.layout.edit_birthday_brat, pageRoot, displayContainer, birthDetails);
        mBirthDetails = birthDetails;
    }

    @Override
    protected void onShow(View source)
    {
        super.onShow(source);
        // Records the id current when the dialog opens; closeEdit(false) goes back to it.
        mOriginalBratId = mNewBratId;
    }

    @Override
    public void show()
    {
        // Populate the dialog AFTER the dialog is shown
        super.show();

        final Runnable r = new Runnable()
        {
            public void run()
            {
                displayBirthdayBrat();
            }
        };
        Handler h = new Handler();
        // The views are filled 300 ms after showing, on a Handler tied to the calling thread's
        // Looper.
        h.postDelayed(r, 300);
    }

    @Override
    protected void setupViews(int layoutId)
    {
        super.setupViews(layoutId);

        mHousehold = HouseholdProvider.getInstance(getContext()).getHousehold();
        mIsMemberBox = (CheckBox) findViewById(R.id.brat_is_household_member);
        mNonMemberDialog = (TextView) findViewById(R.id.view_whose_birthday);

        mIsMemberBox.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Stays null when a member is already chosen, so clicking then switches to
                // non-member name mode.
                String memID = null;
                // The user actively TOGGLED the check mark - so we want a useful default, if a name was entered
                if (mNewBratId == null)
                {
                    // From name mode, the typed name is matched to the closest member. If no
                    // member is returned, the id stays null and the redraw leaves the box
                    // unchecked.
                    HouseholdMember mate = mHousehold.getClosestMemberForName(mNonMemberDialog.getText().toString().trim());
                    if (mate != null)
                    {
                        memID = mate.getId();
                    }
                }
                setBirthdayBratId(memID);
            }// end onClick
        });
    }// end setupViews

    public void setBirthdayBratId(final String bratId)
    {
        mNewBratId = bratId;
        displayBirthdayBrat();
    }

    public String getBirthdayBratId()
    {
        return mNewBratId;
    }

    public Bundle onSaveInstanceState()
    {
        Bundle ret = super.onSaveInstanceState();
        // Only the show-time id is added here, under STATE_ORIG_BRAT, so a recreated dialog can
        // still cancel back to it.
        ret.putString(STATE_ORIG_BRAT, mOriginalBratId);
        return ret;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        mOriginalBratId = savedInstanceState.getString(STATE_ORIG_BRAT);
    }

    // ####################
    // Soft Keyboard - for Opening and Closing.
    // ####################

    protected void closeKeyboard(View keyboardView)
    {

        Log.d("CoziBaseAcitivity", "Closed soft keyboard");
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the given view's window token; flag 0 adds no extra hide conditions.
        imm.hideSoftInputFromWindow(keyboardView.getWindowToken(), 0);

    }// end closeKeyboard

    protected void openKeyboard(View keyboardView)
    {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT makes this an implicit request rather than one the user forced.
        imm.showSoftInput(keyboardView, InputMethodManager.SHOW_IMPLICIT);

    }// end openKeyboard

    // Create the Birthday brat checkbox that allows the user to change the birthday brat.
    // Update text labels according to it's state.
    private void displayBirthdayBrat()
    {
        // Is the birthday brat a household member?
        boolean isMember = mNewBratId != null;
        // Toggle the label description for this.
        mIsMemberBox.setChecked(isMember);

        PredicateLayout displayLayout = (PredicateLayout) findDisplayViewById(R.id.birthday_brat_household_member);
        RelativeLayout dialogLayout = (RelativeLayout) findViewById(R.id.birthday_brat_household_wrapper);
        TextView nonMemberDisplay = (TextView) findDisplayViewById(R.id.view_birthday_brat);
        TextView nonMemberDialogLabel = (TextView) findViewById(R.id.label_name);

        ViewGroup views = (ViewGroup) findViewById(R.id.birthday_brat_wrapper);

        // find out what to do with the brat
        if (isMember)
        {
            Activity activity = getActivity();
            Resources res = activity.getResources();
            displayLayout.removeAllViews();
            views.removeAllViews();

            List<HouseholdMember> list1 = new ArrayList<HouseholdMember>();
            // The top display shows just the chosen member. Below it, the dialog lists the members
            // from getMembers(false), passing the chosen id and this dialog as the click handler,
            // whose onClick reads the member id from the view tag.
            list1.add(mHousehold.getMember(mNewBratId));

            ActivityUtils.addBirthdayDisplay(activity, list1, res.getColor(R.color.text_default), displayLayout, R.layout.birthday_member_large, null);
            ActivityUtils.addBirthdayDisplay(activity, mHousehold.getMembers(false), mNewBratId, res.getColor(R.color.text_default), views, R.layout.member_birthday_brat,
                    this, true, true);

            displayLayout.setVisibility(PredicateLayout.VISIBLE);
            dialogLayout.setVisibility(RelativeLayout.VISIBLE);

            // Make the non-member views GONE.
            nonMemberDisplay.setVisibility(View.GONE);
            mNonMemberDialog.setVisibility(View.GONE);
            nonMemberDialogLabel.setVisibility(View.GONE);

            // In member mode the name box is hidden, so its keyboard is closed.
            closeKeyboard(mNonMemberDialog);
        }
        else
        {
            displayLayout.setVisibility(PredicateLayout.GONE);
            dialogLayout.setVisibility(RelativeLayout.GONE);
            // Both the edit box and the display text are reset to the name stored in the details,
            // replacing anything typed since, and the keyboard is then opened on the box.
            mNonMemberDialog.setText(mBirthDetails.getBirthdayName());
            nonMemberDisplay.setText(mBirthDetails.getBirthdayName());

            nonMemberDisplay.setVisibility(View.VISIBLE);
            mNonMemberDialog.setVisibility(View.VISIBLE);
            nonMemberDialogLabel.setVisibility(View.VISIBLE);
            openKeyboard(mNonMemberDialog);
        }
    }// end displayBirthdayBrat

    @Override
    protected void closeEdit(boolean save)
    {
        // When cancelled, the id captured at show time is restored and the details are
        // left unchanged.
        if (!save)
        {
            mNewBratId = mOriginalBratId;
        }
        else
        {
            String newID = getBirthdayBratId();
            HouseholdMember newMember = mHousehold.getMember(newID);
            String possessive = mActivity.getResources().getString(R.string.birthday_possessive);

            // If the id resolves to a member, the details store the id with that member's name;
            // otherwise the trimmed text from the name box is saved as a non-member name. Both
            // receive the localized possessive string.
            if (newMember != null)
            {
                String newName = newMember.getName();
                mBirthDetails.setBirthdayHouseholdMemberID(newID, newName, possessive);
            }
            else
            {
                mBirthDetails.setBirthdayName(mNonMemberDialog.getText().toString().trim(), possessive);
            }
        }
        // Now call the parent guy:
        super.closeEdit(save);
    }

    /**
     * We know that this is a new guest of honor
     * 
     * 
     */
    public void onClick(View v)
    {
        // The tag of a picker entry is read as the member id; an entry whose tag isn't a String
        // fails this cast.
        String tag = (String) v.getTag();

        setBirthdayBratId(tag);

    } // end onClick()
} // end class EditBirthdayBratDialog
