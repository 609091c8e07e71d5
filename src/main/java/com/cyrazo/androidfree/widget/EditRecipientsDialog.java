/*
 * Dialog that lets the user pick which household members receive a family message, writing each
 * choice straight into the FamilyMessage held by the hosting NotifyFamily activity. setupViews
 * builds one checkbox per member from the household's default recipient list and pre-selects the
 * adults. onShow syncs the checkboxes with the message and records a copy of the current
 * selection. displayMembers turns the selection into a summary line on the main screen. The
 * selected recipient IDs and the shown flag are saved to a Bundle and restored from it.
 */
package com.cyrazo.androidfree.widget;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.activity.NotifyFamily;
import com.cyrazo.androidfree.data.HouseholdProvider;
import com.cyrazo.androidfree.data.PhoneSettingsProvider;
import com.cyrazo.androidfree.model.CalendarItem;
import com.cyrazo.androidfree.model.FamilyMessage;
import com.cyrazo.androidfree.model.Household;
import com.cyrazo.androidfree.model.HouseholdMember;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class EditRecipientsDialog extends EditMembersDialog
{
    private static final String SELECTED_HOUSEHOLD_MEMBER_IDS_KEY = "selectedHouseholdMembersKey";
    private static final String DIALOG_SHOWN_KEY = "dialogShownKey";

    /**
     * Container that receives the generated member checkboxes and labels.
     */
    private LinearLayout mRecipientsWrapper;
    /**
     * Filled by ActivityUtils.addMemberCheckBoxes in setupViews and read back through
     * getCheckBoxes.
     */
    private List<CheckBox> mCheckBoxes;
    private List<TextView> mLabels;
    private Household mHousehold;
    /**
     * Members offered as recipients; the restore step matches saved IDs only against this list.
     */
    private List<HouseholdMember> mHouseholdMembersWithDeliveryOptions;
    /**
     * Copy of the selection taken in onShow and returned by getOriginalMembers.
     */
    private List<HouseholdMember> mOriginalMembers;
    /**
     * Set in onShow and carried across state save and restore, so callers can tell whether the
     * user has opened the dialog.
     */
    private boolean mDialogShown = false;

    public EditRecipientsDialog(final Activity activity, final int dialogId, final ScrollView mainScrollView, final RelativeLayout fillFromView,
            final CalendarItem calendarItem)
    {
        super(activity, dialogId, R.layout.notify_family_recipients, mainScrollView, fillFromView, calendarItem);

        // Fills the summary text from the model so it is correct before the dialog is ever opened.
        displayMembers();
    }

    @Override
    protected void setupViews(final int checkBoxLayoutId)
    {
        super.setupViews(checkBoxLayoutId);
        mRecipientsWrapper = (LinearLayout) findViewById(R.id.recipients_wrapper);
        mHousehold = HouseholdProvider.getInstance(getContext()).getHousehold();
        mCheckBoxes = new ArrayList<CheckBox>();
        mLabels = new ArrayList<TextView>();
        // This list must be assigned before the checkboxes are built, because
        // getAllMembersInSpotlightDialog returns it.
        mHouseholdMembersWithDeliveryOptions = mHousehold.getDefaultMessageRecipients(getActivity());
        ActivityUtils.addMemberCheckBoxes(getActivity(), getAllMembersInSpotlightDialog(), mRecipientsWrapper, mLabels, mCheckBoxes, true, true);
        // Adds the adults to the message on top of whatever recipients it already holds.
        selectDefaultValues();
    }

    @Override
    public Bundle onSaveInstanceState()
    {
        final Bundle ret = super.onSaveInstanceState();
        // Stores recipients as ID strings, so they can be matched back to member objects on
        // restore.
        ret.putStringArray(SELECTED_HOUSEHOLD_MEMBER_IDS_KEY, getFamilyMessage().getRecipientIds());
        ret.putBoolean(DIALOG_SHOWN_KEY, mDialogShown);
        return ret;
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            final String[] checkedHouseholdMemberIds = savedInstanceState.getStringArray(SELECTED_HOUSEHOLD_MEMBER_IDS_KEY);
            // Empties the recipient set first so the restored IDs replace the defaults added in
            // setupViews rather than merging with them.
            clearModelMembers();
            // Saved IDs that match no member in this list are dropped; an ID that matches a member
            // adds that member.
            for (HouseholdMember member : mHouseholdMembersWithDeliveryOptions)
            {
                for (String recipientId : checkedHouseholdMemberIds)
                {
                    if (member.getId().equals(recipientId))
                    {
                        addMemberToModel(member);
                    }
                }
            }
            mDialogShown = savedInstanceState.getBoolean(DIALOG_SHOWN_KEY);
        }
        // Runs even when the bundle is null, so the checkboxes and summary text always match the
        // current model.
        updateCheckBoxes();
        displayMembers();
    }

    @Override
    protected void onShow(final View view)
    {
        updateCheckBoxes();
        // Copies the list, so later changes to the model do not alter this snapshot.
        mOriginalMembers = new ArrayList<HouseholdMember>(getSelectedMembersFromModel());
        mDialogShown = true;
    }

    public boolean isDialogShown()
    {
        return mDialogShown;
    }

    @Override
    protected void displayMembers()
    {
        final List<HouseholdMember> recipients = getSelectedMembersFromModel();

        final TextView displayTextView = (TextView) findDisplayViewById(R.id.recipients);
        final Resources res = getResources();
        // Produces one entry per recipient, built from the household and the phone settings, and
        // these entries are joined for display.
        final List<String> names = ActivityUtils.getDefaultDeliveryMethods(recipients, mHousehold,
                PhoneSettingsProvider.getInstance(getActivity()).getPhoneSettings(), res);
        final String delimitedNames = StringUtils.join(res, names);
        // With no recipients, the text shows only the intro string; otherwise it shows the intro,
        // a space, then the joined entries.
        if (StringUtils.isNullOrEmpty(delimitedNames))
        {
            displayTextView.setText(res.getString(R.string.message_notify_family_share_with_intro_only));
        }
        else
        {
            displayTextView.setText(res.getString(R.string.message_notify_family_share_with_intro) + " " + delimitedNames);
        }
    }

    @Override
    protected List<HouseholdMember> getSelectedMembersFromModel()
    {
        return getFamilyMessage().getRecipientSet(mHousehold);
    }

    @Override
    protected boolean modelHasMember(final HouseholdMember householdMember)
    {
        return getFamilyMessage().hasRecipient(householdMember);
    }

    @Override
    protected void clearModelMembers()
    {
        getFamilyMessage().clearRecipientSet();
    }

    @Override
    protected void addMemberToModel(final HouseholdMember householdMember)
    {
        getFamilyMessage().addRecipient(householdMember);
    }

    @Override
    protected void setupCheckBoxListeners()
    {
        // One listener is shared by every checkbox, and any toggle makes updateMembers re-read the
        // whole set.
        final CompoundButton.OnCheckedChangeListener oocl = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked)
            {
                updateMembers();
            }
        };

        // Expects a checkbox at each index of the member list, so both lists must stay the same
        // length.
        for (int i = 0; i < getAllMembersInSpotlightDialog().size(); i++)
        {
            getCheckBoxAt(i).setOnCheckedChangeListener(oocl);
        }
    }

    private void selectDefaultValues()
    {
        // Adults are added whether or not they appear in the delivery-options list.
        final List<HouseholdMember> adultHouseholdMembers = mHousehold.getAdults();
        for (HouseholdMember member : adultHouseholdMembers)
        {
            addMemberToModel(member);
        }
    }

    @Override
    protected List<HouseholdMember> getAllMembersInSpotlightDialog()
    {
        return mHouseholdMembersWithDeliveryOptions;
    }

    /**
     * The dialog must be hosted by NotifyFamily or this cast throws ClassCastException; every
     * model read and write goes through it.
     */
    protected FamilyMessage getFamilyMessage()
    {
        return ((NotifyFamily) getActivity()).getFamilyMessage();
    }

    @Override
    protected List<CheckBox> getCheckBoxes()
    {
        return mCheckBoxes;
    }

    @Override
    protected Household getHousehold()
    {
        return mHousehold;
    }

    @Override
    protected List<TextView> getLabels()
    {
        return mLabels;
    }

    @Override
    protected List<HouseholdMember> getOriginalMembers()
    {
        // Null until onShow has run at least once.
        return mOriginalMembers; 
    }
}
