/*
 * Screen that composes a family message about one calendar item and sends it. onCreate reads the
 * item id and selected date from the launching intent, loads the item, household and phone
 * settings, builds the layout, then builds two edit dialogs that both work on the shared
 * mFamilyMessage: the message text and the recipients. The text starts as a default sentence built
 * from the item's attendees and description. The mMessageEdited flag is kept across recreation
 * through the saved state. Sending passes the message to the family message provider, shows
 * confirmation dialog 111, whose text is built from the chosen recipients, and records analytics
 * about what was edited.
 */
package com.cyrazo.androidsony.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.data.CalendarProvider;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.data.FamilyMessageProvider;
import com.cyrazo.androidsony.data.HouseholdProvider;
import com.cyrazo.androidsony.data.PhoneSettingsProvider;
import com.cyrazo.androidsony.model.CalendarItem;
import com.cyrazo.androidsony.model.FamilyMessage;
import com.cyrazo.androidsony.model.Household;
import com.cyrazo.androidsony.model.HouseholdMember;
import com.cyrazo.androidsony.model.PhoneSettings;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.AnalyticsUtils;
import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.util.StringUtils;
import com.cyrazo.androidsony.widget.CoziAlertDialog;
import com.cyrazo.androidsony.widget.EditDialog;
import com.cyrazo.androidsony.widget.EditRecipientsDialog;
import com.cyrazo.androidsony.widget.EditTextDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotifyFamily extends CoziBaseActivity implements EditDialog.OnCloseEditListener {
    /**
     * Bundle key for the message text shown on screen, written in onSaveInstanceState and read
     * back in onRestoreInstanceState.
     */
    private static final String MESSAGE_KEY = "messageKey";
    private static final String KEY_SAVED_MESSAGE_EDITED = "messageEdited";
    private static final String LOG = "activity";
    private static final String SPACE = " ";
    private Household mHousehold;
    private PhoneSettings mPhoneSettings;
    private CalendarItem mCalendarItem;
    /**
     * Passed along with the item id to look up the calendar item.
     */
    private Date mSelectedDate;
    /**
     * Single message model shared by the text dialog (through its reflected setText), the
     * recipients lookup in onPrepareDialog and the send path; it is sent as is, not copied.
     */
    private FamilyMessage mFamilyMessage;
    private ScrollView mScrollView;
    /**
     * Set by onCloseEdit when any edit dialog closes; sent as the "Edit Message" analytics value.
     */
    private boolean mMessageEdited;
    private EditRecipientsDialog mRecipientsDialog;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the edited flag is restored here; the message text is restored later in
        // onRestoreInstanceState, which runs after onCreate.
        if (savedInstanceState != null) {
            mMessageEdited = savedInstanceState.getBoolean(KEY_SAVED_MESSAGE_EDITED, false);
        }

        // Expects the extras that startNotifyFamilyActivity puts in: the item id under
        // CalendarItem's class name and the Date under Date's class name.
        Bundle extras = getIntent().getExtras();
        String name = CalendarItem.class.getName();
        String id = extras.getString(name);
        mSelectedDate = (Date) extras.get(Date.class.getName());

        this.mCalendarItem = CalendarProvider.getInstance(this).getCalendarItem(id, mSelectedDate,
                CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
        this.mHousehold = HouseholdProvider.getInstance(this).getHousehold();
        this.mPhoneSettings = PhoneSettingsProvider.getInstance(this).getPhoneSettings();

        // Created before setupDialogs, because the text dialog is bound to this object and the
        // default text is written into it there.
        mFamilyMessage = new FamilyMessage();

        // Must come before setupDialogs, which needs mScrollView and the views that the inflated
        // layout provides.
        setupViews();
        setupDialogs();

        AnalyticsUtils.trackEvent(this, "Cal Notify Pageview");
    }

    private void setupDialogs() {
        // Each dialog receives mDialogs.size() as its index before it is added, so the text dialog
        // gets 0 and the recipients dialog gets 1. If the setter lookup failed, the recipients
        // dialog gets 0.
        mDialogs = new ArrayList<EditDialog>();

        setupTextFields();


        mRecipientsDialog = new EditRecipientsDialog(this, mDialogs.size(), mScrollView,
                (RelativeLayout) findViewById(R.id.recipients_wrapper),
                mCalendarItem);

        mDialogs.add(mRecipientsDialog);
    }

    /**
     * The text dialog gets the model and the reflected FamilyMessage.setText(String) so that it
     * can write edited text back into the model. The default text is then put into both the dialog
     * and the model, so they start out equal. If reflection fails, the exception is logged and no
     * text dialog is added.
     */
    private void setupTextFields() {

        try {
            List<Method> setMessageTextOnModelMethods = new ArrayList<Method>();

            setMessageTextOnModelMethods.add(mFamilyMessage.getClass().getDeclaredMethod(
                    "setText", new Class[] {String.class}));

            EditTextDialog messageDialog = new EditTextDialog(this, mDialogs.size(),
                    R.layout.edit_calendaritem_notes, mScrollView,
                    (RelativeLayout) findViewById(R.id.message), mFamilyMessage,
                    setMessageTextOnModelMethods);

            mDialogs.add(messageDialog);


            String defaultNotifyFamilyMessageText = createDefaultNotifyFamilyMessageText();
            messageDialog.setText(0, defaultNotifyFamilyMessageText);

            mFamilyMessage.setText(defaultNotifyFamilyMessageText);
        } catch (SecurityException e) {
            LogUtils.log(LOG, "problem retrieving method", e);
        } catch (NoSuchMethodException e) {
            LogUtils.log(LOG, "problem retrieving method", e);
        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        String key = MESSAGE_KEY;
        // Saves the text currently shown in view_message, not the model's text.
        String message = ((TextView) findViewById(R.id.view_message)).getText().toString();
        outState.putString(key, message);
        outState.putBoolean(KEY_SAVED_MESSAGE_EDITED, mMessageEdited);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        TextView textView = ((TextView) findViewById(R.id.view_message));
        // If the key is absent this is null and the model text becomes null;
        // createNotifyFamilyMessage then falls back to the default text before sending.
        String message = savedInstanceState.getString(MESSAGE_KEY);
        textView.setText(message);
        mFamilyMessage.setText(message);
    }

    private void setupViews() {
        setContentView(R.layout.notify_family, R.layout.notify_family_content, R.layout.share_toolbar);

        mScrollView = ((ScrollView) findViewById(R.id.scroll_view));

    }



    public void buttonShare(View v) {
        sendNotifyFamilyMessage();
    }

    public void buttonCancel(View v) {
        finish();
    }

    /**
     * Only the send button is cobranded.
     */
    @Override
    protected int[] getButtonsToCobrand() {
        return new int[] { R.id.send} ;
    }

    @Override
    public boolean isEditActivity() {
        return true;
    }

    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
        // An empty array, so this screen depends on no cached data types.
        return new ResourceState.CoziDataType[] {};
    }

    @Override
    public void dataUpdated() {
    }


    @Override
    public void checkForErrors() {
    }

    @Override
    protected void updateErrorDialogDismissed() {
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        // 111: notify family confirmation dialog
        if (111 == id) {
            // The body is the base sentence, then, only if delivery methods exist, a space and the
            // "also" sentence listing them, then the closing sentence. With no delivery methods,
            // the result is just the base text followed by the end text.
            CoziAlertDialog dialog = (CoziAlertDialog) d;

            StringBuilder dialogMessage = new StringBuilder(
                    getString(R.string.dialog_notify_family_body));

            // Recipients are resolved against the household loaded in onCreate, so they reflect
            // the current selection when the dialog is shown.
            List<HouseholdMember> recipients = getFamilyMessage().getRecipientSet(mHousehold);

            List<String> deliveryMethods = ActivityUtils.getDefaultDeliveryMethods(recipients,
                    mHousehold, mPhoneSettings, this.getResources());

            String joinedRecipients = StringUtils.join(this.getResources(), deliveryMethods);


            if (!StringUtils.isNullOrEmpty(joinedRecipients)) {
                dialogMessage.append(SPACE);
                dialogMessage.append(getString(
                        R.string.dialog_notify_family_body_also, joinedRecipients));
            }

            dialogMessage.append(getString(R.string.dialog_notify_family_body_end));

            dialog.setMessage(dialogMessage.toString());
        }
        // Called for every id so that other dialogs are prepared as usual.
        super.onPrepareDialog(id, d);
    }

    private void sendNotifyFamilyMessage() {

        FamilyMessageProvider provider = FamilyMessageProvider.getInstance(this);

        // The message is sent before the confirmation is shown. The dialog only reports the result
        // and does not ask for consent.
        provider.sendMessage(this.createNotifyFamilyMessage());

        showDialog(111);

        // Reports whether an edit dialog was closed and whether the recipients dialog was opened.
        AnalyticsUtils.trackEvent(this, "Cal Notify Share", new String[] { 
                "Edit Message", "Edit Recipients", }, new String[] { 
                String.valueOf(mMessageEdited),
                String.valueOf(mRecipientsDialog.isDialogShown()),});
    }



    /**
     * Changes and returns the shared mFamilyMessage itself. Empty or null text is replaced by the
     * default, the originating feature is set to a fixed value, and setRandomId runs on every
     * call.
     */
    private FamilyMessage createNotifyFamilyMessage() {

        String messageText = mFamilyMessage.getText();

        if (StringUtils.isNullOrEmpty(messageText)) {

            mFamilyMessage.setText(createDefaultNotifyFamilyMessageText());
        }

        mFamilyMessage.setOriginatingFeature("AppointmentArrival");

        mFamilyMessage.setRandomId();

        return mFamilyMessage;
    }



    /**
     * With no attendees, or a single member for whom isAllMember() is true, the "all" sentence
     * with the item description is used. Otherwise the attendee names are joined and the plural
     * form is chosen by count. For example, two attendees select the quantity-2 form, with the
     * joined names and the description as arguments.
     */
    private String createDefaultNotifyFamilyMessageText() {
        String text;
        List<HouseholdMember> attendees = mCalendarItem.getAttendeeSet(mHousehold, true);


        List<String> attendeeNames = new ArrayList<String>();

        if ((attendees.size() == 1 && attendees.get(0).isAllMember()) || attendees.size() == 0) {
            text = getString(R.string.message_notify_family_default_all, mCalendarItem.getDescription());
        } else {
            for (HouseholdMember attendee : attendees) {
                String name = attendee.getName();
                attendeeNames.add(name);
            }

            text = getResources().getQuantityString(R.plurals.message_notify_family_default,
                    attendees.size(),
                    StringUtils.join(this.getResources(), attendeeNames),
                    mCalendarItem.getDescription());
        }

        return text;

    }

    /**
     * Does nothing if there is no connection; the check shows its own dialog. Only the item id is
     * passed, and the screen reloads the item from CalendarProvider.
     */
    public static void startNotifyFamilyActivity(CoziBaseActivity activity, CalendarItem calendarItem, Date selectedDate) {
        if (!activity.checkIsConnectedAndShowDialogIfNot()) {
            return;
        }

        Intent intent = new Intent(activity, NotifyFamily.class);
        intent.putExtra(CalendarItem.class.getName(), calendarItem.getId());
        intent.putExtra(Date.class.getName(), selectedDate);
        activity.startActivity(intent);
    }

    public FamilyMessage getFamilyMessage() {
        return mFamilyMessage;
    }

    public void onLearnMoreClick(View clicked) {
        showNotifyFamilyLearnMore(CobrandProvider.getInstance(this));
    }


    /**
     * Fires for both the text dialog and the recipients dialog, so editing only the recipients
     * also marks the message as edited.
     */
    @Override
    public void onCloseEdit(EditDialog editDialog) {

        mMessageEdited = true;

    }
}
