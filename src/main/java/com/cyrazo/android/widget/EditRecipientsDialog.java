/*
 * Lets the user pick which household members receive a family message, keeping the choice in the
 * FamilyMessage owned by the NotifyFamily activity. Setup builds a checkbox per member offered for
 * delivery and preselects the household's adults. displayMembers turns the chosen recipients'
 * default delivery methods into one summary line. Selections survive recreation because recipient
 * ids and the shown flag are written to the state bundle and the model is rebuilt from them.
 */
package com.cyrazo.android.widget;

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

import com.cyrazo.android.R;
import com.cyrazo.android.activity.NotifyFamily;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.data.PhoneSettingsProvider;
import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.model.FamilyMessage;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.HouseholdMember;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class EditRecipientsDialog extends EditMembersDialog
{
    private static final String SELECTED_HOUSEHOLD_MEMBER_IDS_KEY = "selectedHouseholdMembersKey";
    private static final String DIALOG_SHOWN_KEY = "dialogShownKey";

    private LinearLayout                 mRecipientsWrapper;
    private Household                    mHousehold;
    private List<CheckBox>               mCheckBoxes;
    private List<TextView>               mLabels;
    private List<HouseholdMember>        mHouseholdMembersWithDeliveryOptions;
    private boolean                      mDialogShown = false;
    private List<HouseholdMember>        mOriginalMembers;

    public EditRecipientsDialog(Activity activity, int dialogId, ScrollView scrollView, RelativeLayout displyViews, CalendarItem currentCalendarItem)
    {
        super(activity, dialogId, R.layout.notify_family_recipients, scrollView, displyViews, currentCalendarItem);
        // Renders the summary from the model's current recipients as soon as construction
        // finishes, before the dialog is ever opened.
        displayMembers();
    }

    @Override protected void setupViews(int layoutId)
    {
        super.setupViews(layoutId);
        mRecipientsWrapper = (LinearLayout)findViewById(R.id.recipients_wrapper);
        mHousehold = HouseholdProvider.getInstance(getContext()).getHousehold();

        // Retrieve the checkboxes and labels for editing
        mCheckBoxes = new ArrayList<CheckBox>();
        mLabels = new ArrayList<TextView>();

        // setupCheckBoxListeners uses this list's size to decide how many checkboxes get
        // listeners, and getAllMembersInSpotlightDialog returns this same list.
        mHouseholdMembersWithDeliveryOptions = mHousehold.getDefaultMessageRecipients(getActivity());

        ActivityUtils.addMemberCheckBoxes(getActivity(), getAllMembersInSpotlightDialog(), mRecipientsWrapper, mLabels, mCheckBoxes, true, true);
        // Adds each adult returned by the household to the message model, so the initial selection
        // is all adults.
        selectDefaultValues();
    }

    @Override public Bundle onSaveInstanceState()
    {
        Bundle ret = super.onSaveInstanceState();
        // Stores ids rather than member objects, and onRestoreInstanceState maps them back to
        // members.
        ret.putStringArray(SELECTED_HOUSEHOLD_MEMBER_IDS_KEY, getFamilyMessage().getRecipientIds());
        ret.putBoolean(DIALOG_SHOWN_KEY, mDialogShown);
        return ret;
    }
    
    @Override public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            String[] checkedHouseholdMemberIds = savedInstanceState.getStringArray(SELECTED_HOUSEHOLD_MEMBER_IDS_KEY);
            // Clearing first drops the adults preselected during setup. For example, with saved
            // ids {a} and adults {a, b}, only a remains selected after restore.
            clearModelMembers();
            
            // Add back every member whose id was saved as selected
            for (HouseholdMember member : mHouseholdMembersWithDeliveryOptions)
            {
                // Only saved ids that match a member in the offered list are restored; any other
                // id is skipped.
                for (String recipientId : checkedHouseholdMemberIds)
                {
                    if(member.getId().equals(recipientId))
                    {
                        addMemberToModel(member);
                    }
                }
            }

            mDialogShown = savedInstanceState.getBoolean(DIALOG_SHOWN_KEY);
        }
        // Runs even when the bundle is null, so the checkboxes and the summary always match the
        // model afterwards.
        updateCheckBoxes();
        displayMembers();
    }
    
    @Override protected void onShow(View clicked)
    {
        // Refreshes the checkboxes from the model before the user starts toggling them.
        updateCheckBoxes();

        // Keep the selection as it was when the dialog opened
        mOriginalMembers = new ArrayList<HouseholdMember>(getSelectedMembersFromModel());
        
        // This flag is saved and restored with the instance state and is exposed through
        // isDialogShown.
        mDialogShown = true;
    }
    
    public boolean isDialogShown()
    {
        return mDialogShown;
    }
    
    @Override protected void displayMembers()
    {
        List<HouseholdMember> recipients = getSelectedMembersFromModel();
        
        TextView displayLayout = (TextView)findDisplayViewById(R.id.recipients);
        Resources resources = getResources();
        
        // Yields one default delivery method description per recipient. The description depends on
        // the household and on the phone settings.
        List<String> defaultDeliveryMethods = ActivityUtils.getDefaultDeliveryMethods(recipients, mHousehold, PhoneSettingsProvider.getInstance(getActivity()).getPhoneSettings(), resources);
        
        String joinedRecipients = StringUtils.join(resources, defaultDeliveryMethods);
        
        // An empty join means no recipients are selected, so the intro is shown without a list.
        if( StringUtils.isNullOrEmpty(joinedRecipients))
        {
            displayLayout.setText(resources.getString(R.string.message_notify_family_share_with_intro_only));
        }
        else
        {
            displayLayout.setText(resources.getString(R.string.message_notify_family_share_with_intro) + " " + joinedRecipients);
        }
    }

    @Override protected List<HouseholdMember> getSelectedMembersFromModel()
    {
        // Recipients are resolved against this dialog's cached household.
        return getFamilyMessage().getRecipientSet(mHousehold) ;
    }

    @Override protected boolean modelHasMember(HouseholdMember hm)
    {
        return getFamilyMessage().hasRecipient(hm);
    }

    @Override protected void clearModelMembers()
    {
        getFamilyMessage().clearRecipientSet();
    }

    @Override protected void addMemberToModel(HouseholdMember member)
    {
        getFamilyMessage().addRecipient(member);
    }

    @Override protected void setupCheckBoxListeners()
    {
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Each toggle calls updateMembers at once, so the model follows every single
                // checkbox change.
                updateMembers();
            }
        };
        
        for (int i = 0; i < getAllMembersInSpotlightDialog().size(); i++)
        {
            getCheckBoxAt(i).setOnCheckedChangeListener(onCheckedChangeListener);
        }
    }
    
    private void selectDefaultValues()
    {
        List<HouseholdMember> recipients = mHousehold.getAdults();
        for (HouseholdMember recipient : recipients)
        {
            addMemberToModel(recipient);
        }
    }

    @Override protected List<HouseholdMember> getAllMembersInSpotlightDialog()
    {
        return mHouseholdMembersWithDeliveryOptions;
    }

    protected FamilyMessage getFamilyMessage()
    {
        // Throws ClassCastException if the hosting activity is not a NotifyFamily, and every model
        // operation in this class goes through this cast.
        return ((NotifyFamily) getActivity()).getFamilyMessage();
    }

    @Override protected List<CheckBox> getCheckBoxes()
    {
        return mCheckBoxes;
    }

    @Override protected Household getHousehold()
    {
        return mHousehold;
    }

    @Override protected List<TextView> getLabels()
    {
        return mLabels;
    }

    @Override protected List<HouseholdMember> getOriginalMembers()
    {
        // Stays null until onShow first runs, because that is the only place this field is
        // assigned.
        return mOriginalMembers;
    }
}
