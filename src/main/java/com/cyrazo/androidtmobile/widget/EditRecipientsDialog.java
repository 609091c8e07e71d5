/*
 * Lets the user choose which household members receive the family message being composed in the
 * NotifyFamily activity. The selection lives in that activity's FamilyMessage, not in this dialog.
 * setupViews builds one checkbox per member returned by the household's default message recipients
 * and preselects every adult. Each checkbox change calls updateMembers, and displayMembers turns
 * the chosen recipients and their default delivery methods into a one-line summary. onShow
 * snapshots the selection as the original members, and saved state carries the recipient ids plus
 * whether the dialog has been shown.
 */
package com.cyrazo.androidtmobile.widget;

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

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.activity.NotifyFamily;
import com.cyrazo.androidtmobile.data.HouseholdProvider;
import com.cyrazo.androidtmobile.data.PhoneSettingsProvider;
import com.cyrazo.androidtmobile.model.CalendarItem;
import com.cyrazo.androidtmobile.model.FamilyMessage;
import com.cyrazo.androidtmobile.model.Household;
import com.cyrazo.androidtmobile.model.HouseholdMember;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class EditRecipientsDialog extends EditMembersDialog {

    private Household mHousehold;
    private List<CheckBox> mCheckBoxes;
    private LinearLayout mRecipientsWrapper;
    private List<TextView> mLabels;
    private List<HouseholdMember> mOriginalMembers;
    private boolean mDialogShown = false;
    private List<HouseholdMember> mHouseholdMembersWithDeliveryOptions;

    private static final String DIALOG_SHOWN_KEY = "dialogShownKey";
    private static final String SELECTED_HOUSEHOLD_MEMBER_IDS_KEY = "selectedHouseholdMembersKey";

    public EditRecipientsDialog(Activity activity, int editButtonId, ScrollView scrollView, RelativeLayout displayViews, CalendarItem calendarItem) {
        super(activity, editButtonId, R.layout.notify_family_recipients, scrollView, displayViews, calendarItem);
        // Renders the recipient summary as soon as construction finishes.
        displayMembers();
    }

    @Override
    protected void setupViews(int layoutId) {
        super.setupViews(layoutId);
        mRecipientsWrapper = (LinearLayout) findViewById(R.id.recipients_wrapper);
        mHousehold = HouseholdProvider.getInstance(getContext()).getHousehold();
        mCheckBoxes = new ArrayList<CheckBox>();
        mLabels = new ArrayList<TextView>();
        // Must be assigned before the next line, because getAllMembersInSpotlightDialog returns
        // this field and would otherwise hand a null list to addMemberCheckBoxes.
        mHouseholdMembersWithDeliveryOptions = mHousehold.getDefaultMessageRecipients(getActivity());
        ActivityUtils.addMemberCheckBoxes(getActivity(), getAllMembersInSpotlightDialog(), mRecipientsWrapper, mLabels, mCheckBoxes, true, true);
        selectDefaultValues();
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle ret = super.onSaveInstanceState();
        // Ids are read from the FamilyMessage, so the saved selection reflects the model rather
        // than the checkbox states.
        ret.putStringArray(SELECTED_HOUSEHOLD_MEMBER_IDS_KEY, getFamilyMessage().getRecipientIds());
        ret.putBoolean(DIALOG_SHOWN_KEY, mDialogShown);
        return ret;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            String[] checkedHouseholdMemberIds = savedInstanceState.getStringArray(SELECTED_HOUSEHOLD_MEMBER_IDS_KEY);

            // Rebuilds the model from scratch. A saved id is restored only if it matches a member
            // in the delivery-options list, and ids matching no such member are dropped.
            clearModelMembers();
            for (HouseholdMember member : mHouseholdMembersWithDeliveryOptions) {
                for (String recipientId : checkedHouseholdMemberIds) {
                    if (member.getId().equals(recipientId)) {
                        addMemberToModel(member);
                    }
                }
            }
            mDialogShown = savedInstanceState.getBoolean(DIALOG_SHOWN_KEY);
        }
        // Runs even without saved state so the checkboxes and the summary always mirror the
        // current model.
        updateCheckBoxes();
        displayMembers();
    }

    @Override
    protected void onShow(View source) {
        updateCheckBoxes();
        // Copies the list so later edits to the model do not change the snapshot that
        // getOriginalMembers returns. Until the first show, that snapshot is null.
        mOriginalMembers = new ArrayList<HouseholdMember>(getSelectedMembersFromModel());
        mDialogShown = true;
    }
    
    public boolean isDialogShown() {
        return mDialogShown;
    }

    @Override
    protected void displayMembers() {
        List<HouseholdMember> recipients = getSelectedMembersFromModel();
        TextView displayLayout = (TextView) findDisplayViewById(R.id.recipients);
        Resources resources = getResources();
        List<String> defaultDeliveryMethods = ActivityUtils.getDefaultDeliveryMethods(recipients, mHousehold, PhoneSettingsProvider.getInstance(getActivity()).getPhoneSettings(), resources);
        String joinedRecipients = StringUtils.join(resources, defaultDeliveryMethods);
        // With no recipients the join is empty and only the intro text is shown. With two
        // recipients the text becomes the intro, one space, then both entries joined.
        if (StringUtils.isNullOrEmpty(joinedRecipients)) {
            displayLayout.setText(resources.getString(R.string.message_notify_family_share_with_intro_only));
        }
        else {
            displayLayout.setText(resources.getString(R.string.message_notify_family_share_with_intro) + " " + joinedRecipients);
        }
    }

    @Override
    protected List<HouseholdMember> getSelectedMembersFromModel() {
        // Recipients are resolved against this dialog's household, so members it does not contain
        // cannot appear in the result.
        return getFamilyMessage().getRecipientSet(mHousehold);
    }

    @Override
    protected boolean modelHasMember(HouseholdMember householdMember) {
        return getFamilyMessage().hasRecipient(householdMember);
    }

    @Override
    protected void clearModelMembers() {
        getFamilyMessage().clearRecipientSet();
    }

    @Override
    protected void addMemberToModel(HouseholdMember householdMember) {
        getFamilyMessage().addRecipient(householdMember);
    }

    @Override
    protected void setupCheckBoxListeners() {
        CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateMembers();
            }
        };

        // Assumes checkbox i belongs to member i. addMemberCheckBoxes built the checkboxes from
        // this same list in this order.
        for (int i = 0; i < getAllMembersInSpotlightDialog().size(); i++) {
            getCheckBoxAt(i).setOnCheckedChangeListener(checkedListener);
        }
    }

    /**
     * Adds every adult from the household to the message's recipients. This is not limited to the
     * delivery-options list that backs the checkboxes.
     */
    private void selectDefaultValues() {
        List<HouseholdMember> adults = mHousehold.getAdults();
        for (HouseholdMember adult: adults) {
            addMemberToModel(adult);
        }
    }

    @Override
    protected List<HouseholdMember> getAllMembersInSpotlightDialog() {
        return mHouseholdMembersWithDeliveryOptions;
    }

    protected FamilyMessage getFamilyMessage() {
        // The cast throws ClassCastException if the dialog is hosted by any activity other than
        // NotifyFamily.
        return ((NotifyFamily) getActivity()).getFamilyMessage();
    }

    @Override
    protected List<CheckBox> getCheckBoxes() {
        return mCheckBoxes;
    }

    @Override
    protected Household getHousehold() {
        return mHousehold;
    }

    @Override
    protected List<TextView> getLabels() {
        return mLabels;
    }

    @Override
    protected List<HouseholdMember> getOriginalMembers() {
        return mOriginalMembers;
    }
}
