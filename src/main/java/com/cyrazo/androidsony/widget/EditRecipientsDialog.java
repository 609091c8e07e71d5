/*
 * Shows a dialog for choosing which household members get a family message about a calendar item.
 * The chosen recipients are stored in the FamilyMessage of the hosting NotifyFamily activity, not
 * in the dialog. setupViews loads the household, builds check boxes for the members with delivery
 * options, and seeds the message with the adults. The overridden model hooks give the base class
 * read and write access to that message. onShow snapshots the current recipients, and the save and
 * restore methods carry the recipient ids and a shown flag through a Bundle.
 */
package com.cyrazo.androidsony.widget;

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

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.activity.NotifyFamily;
import com.cyrazo.androidsony.data.HouseholdProvider;
import com.cyrazo.androidsony.data.PhoneSettingsProvider;
import com.cyrazo.androidsony.model.CalendarItem;
import com.cyrazo.androidsony.model.FamilyMessage;
import com.cyrazo.androidsony.model.Household;
import com.cyrazo.androidsony.model.HouseholdMember;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This dialog is launched from the Notify family screen. It allows the user to
 * edit who they would like to notify about a calendar item.
 */
public class EditRecipientsDialog extends EditMembersDialog
{
	/**
	 * Bundle key for the array of recipient ids returned by getRecipientIds.
	 */
	private static final String SELECTED_HOUSEHOLD_MEMBER_IDS_KEY = "selectedHouseholdMembersKey";

	private List<CheckBox> mCheckBoxes;

	private List<TextView> mLabels;

	private Household mHousehold;

	/**
	 * setupCheckBoxListeners reads check boxes by index up to this list's size, so it expects at
	 * least one check box per entry.
	 */
	private List<HouseholdMember> mHouseholdMembersWithDeliveryOptions;


	private LinearLayout mRecipientsWrapper;

	/** Persist whether the dialog has been shown or not. */
	private static final String DIALOG_SHOWN_KEY = "dialogShownKey";

	/**
	 * Holds a snapshot of the recipients, taken on each show. It stays null until onShow first
	 * runs.
	 */
	private List<HouseholdMember> mOriginalMembers;

	/**
	 * Saved and restored with the instance state, so isDialogShown still reports true after the
	 * activity is recreated.
	 */
	private boolean mDialogShown = false;

	@Override
	protected void setupViews(int contentViewId)
	{
		super.setupViews(contentViewId);

		mRecipientsWrapper = (LinearLayout)findViewById(R.id.recipients_wrapper);

		// The household must be loaded before the recipient list and selectDefaultValues read it.
		mHousehold = HouseholdProvider.getInstance(getContext()).getHousehold();

		mCheckBoxes = new ArrayList<CheckBox>();
		mLabels = new ArrayList<TextView>();

		mHouseholdMembersWithDeliveryOptions = mHousehold.getDefaultMessageRecipients(getActivity());
		ActivityUtils.addMemberCheckBoxes(getActivity(), getAllMembersInSpotlightDialog(), mRecipientsWrapper, mLabels,
			mCheckBoxes, true, true);


		selectDefaultValues();
	}

	/**
	 * For the notify family screen, we will automatically select all adults in a household as default
	 * notification recipients.
	 */
	private void selectDefaultValues()
	{
		// Adults are added to the message whether or not they appear in the delivery-option list.
		List<HouseholdMember> adults = mHousehold.getAdults();
		for (HouseholdMember householdMember : adults)
		{
			addMemberToModel(householdMember);
		}
	}

	protected FamilyMessage getFamilyMessage()
	{
		// The cast means the host activity must be a NotifyFamily, or a ClassCastException is
		// thrown.
		return ((NotifyFamily)getActivity()).getFamilyMessage();
	}

	public EditRecipientsDialog(Activity act, int dialogId, ScrollView scrollView, RelativeLayout displayViews, CalendarItem calendarItem)
	{
		super(act, dialogId, R.layout.notify_family_recipients, scrollView, displayViews, calendarItem);
		// Fills the summary text from the recipients already in the message, so the display is
		// current before the dialog is opened.
		displayMembers();
	}

	@Override
	public Bundle onSaveInstanceState()
	{
		Bundle ret = super.onSaveInstanceState();
		ret.putStringArray(SELECTED_HOUSEHOLD_MEMBER_IDS_KEY, getFamilyMessage().getRecipientIds());
		ret.putBoolean(DIALOG_SHOWN_KEY, mDialogShown);
		return ret;
	}

	@Override
	public void onRestoreInstanceState(android.os.Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null)
		{
			String[] checkedHouseholdMemberIds = savedInstanceState.getStringArray(SELECTED_HOUSEHOLD_MEMBER_IDS_KEY);
			// Clearing first removes the adults seeded by setupViews, so only the saved recipients
			// remain.
			clearModelMembers();
			// Regenerate the list of checked items
			for (HouseholdMember householdMember : mHouseholdMembersWithDeliveryOptions)
			{
				// Only saved ids that match a member in the delivery-option list are re-added, in
				// that list's order. For example, saved ids {b, a} with the list [a, b, c] re-add
				// a and then b. Ids for any other member are dropped.
				for (String checkedMemberId : checkedHouseholdMemberIds)
				{
					if (householdMember.getId().equals(checkedMemberId))
					{
						addMemberToModel(householdMember);
					}
				}
			}

			mDialogShown = savedInstanceState.getBoolean(DIALOG_SHOWN_KEY);
		}

		// Runs even when the bundle is null, so the check boxes and summary still match the
		// message.
		updateCheckBoxes();
		displayMembers();
	}

	@Override
	protected void onShow(View source)
	{
		updateCheckBoxes();
		// Copied into a new list so the snapshot is separate from the list the model returns.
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
		List<HouseholdMember> recipients = getSelectedMembersFromModel();
		TextView displayLayout = (TextView) findDisplayViewById(R.id.recipients);

		Resources resources = getResources();
		List<String> defaultDeliveryMethods = ActivityUtils.getDefaultDeliveryMethods(recipients, mHousehold,
				PhoneSettingsProvider.getInstance(getActivity()).getPhoneSettings(), resources);

		String joinedRecipients = StringUtils.join(resources, defaultDeliveryMethods);

		// When nothing joins into text, only the intro string is shown. Otherwise the intro, a
		// space and the joined delivery methods are shown.
		if (StringUtils.isNullOrEmpty(joinedRecipients))
		{
			displayLayout.setText(resources.getString(R.string.message_notify_family_share_with_intro_only));
		}
		else
		{
			displayLayout.setText(resources.getString(R.string.message_notify_family_share_with_intro) + " " + joinedRecipients);
		}
	}

	@Override
	protected List<HouseholdMember> getSelectedMembersFromModel()
	{
		return getFamilyMessage().getRecipientSet(mHousehold);
	}

	@Override
	protected boolean modelHasMember(HouseholdMember householdMember)
	{
		return getFamilyMessage().hasRecipient(householdMember);
	}

	@Override
	protected void clearModelMembers()
	{
		getFamilyMessage().clearRecipientSet();
	}

	@Override
	protected void addMemberToModel(HouseholdMember householdMember)
	{
		getFamilyMessage().addRecipient(householdMember);
	}

	@Override
	protected void setupCheckBoxListeners()
	{
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				updateMembers();
			}
		};

		for (int i = 0; i < getAllMembersInSpotlightDialog().size(); i++)
		{
			getCheckBoxAt(i).setOnCheckedChangeListener(listener);
		}
	}

	@Override
	protected List<HouseholdMember> getAllMembersInSpotlightDialog()
	{
		return mHouseholdMembersWithDeliveryOptions;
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
		return mOriginalMembers;
	}
}
