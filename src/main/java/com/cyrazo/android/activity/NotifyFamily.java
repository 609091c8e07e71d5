/*
 * Builds and sends a message about one calendar item to household members. onCreate reads the item
 * id and date from the intent extras, loads the item, household and phone settings, then sets up
 * two edit dialogs: one for the message text, given the model's setText found by reflection, and
 * one for recipients. The text starts as a default sentence naming the item's attendees. On share,
 * the shared message model gets a fallback text, a feature tag and a random id, is handed to the
 * message provider, and a confirmation dialog lists the delivery methods. The shown text and the
 * edited flag are kept across recreation in the saved-instance bundle.
 */
package com.cyrazo.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.data.CalendarProvider;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.data.FamilyMessageProvider;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.data.PhoneSettingsProvider;
import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.model.FamilyMessage;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.HouseholdMember;
import com.cyrazo.android.model.PhoneSettings;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.AnalyticsUtils;
import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.StringUtils;
import com.cyrazo.android.widget.CoziAlertDialog;
import com.cyrazo.android.widget.EditDialog;
import com.cyrazo.android.widget.EditRecipientsDialog;
import com.cyrazo.android.widget.EditTextDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class sends a notification message about a calendar item to household members.
 * The message is prepopulated with a standard default message, which the user can edit
 * before sending. 
 *
 */
public class NotifyFamily extends CoziBaseActivity implements EditDialog.OnCloseEditListener {

    private static final String LOG = "activity";
    private static final String SPACE = " ";
    /**
     * Bundle key for mMessageEdited; it is read back in onCreate, not in onRestoreInstanceState.
     */
    private static final String KEY_SAVED_MESSAGE_EDITED = "messageEdited";
    /**
     * Bundle key for the text currently shown in the view_message text view.
     */
    private static final String MESSAGE_KEY = "messageKey";

    /**
     * Date from the launching intent, passed along with the item id when the calendar item is
     * looked up.
     */
    private Date mSelectedDate;
    private CalendarItem mCalendarItem;
    private Household mHousehold;
    private PhoneSettings mPhoneSettings;
    /**
     * Single message model: it is given to the text dialog, read when the confirmation dialog is
     * prepared, and sent as is on share.
     */
    private FamilyMessage mFamilyMessage;
    private EditRecipientsDialog mRecipientsDialog;
    private ScrollView mScrollView;
    /**
     * Becomes true once any edit dialog closes; it is reported in analytics on share and kept
     * across recreation.
     */
    private boolean mMessageEdited;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the edited flag is read here. The message text is restored in
        // onRestoreInstanceState, which runs after onCreate, so the saved text replaces the
        // default set up by setupDialogs.
        if (savedInstanceState != null) {
            mMessageEdited = savedInstanceState.getBoolean(KEY_SAVED_MESSAGE_EDITED, false);
        }

        // The extras come from startNotifyFamilyActivity, which keys them by the class names of
        // CalendarItem and Date.
        final Bundle extras = getIntent().getExtras();
        final String calendarId = extras.getString(CalendarItem.class.getName());
        mSelectedDate = (Date) extras.get(Date.class.getName());

        mCalendarItem = CalendarProvider.getInstance(this).getCalendarItem(calendarId,
                mSelectedDate, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
        mHousehold = HouseholdProvider.getInstance(this).getHousehold();
        mPhoneSettings = PhoneSettingsProvider.getInstance(this).getPhoneSettings();
        // A new model on each creation; its text is set from the default in setupTextFields or
        // from the bundle on restore.
        mFamilyMessage = new FamilyMessage();

        // Views must exist before the dialogs are built, since the dialogs take mScrollView and
        // look up their wrapper layouts.
        setupViews();

        setupDialogs();

        AnalyticsUtils.trackEvent(this, "Cal Notify Pageview");
    }

    /**
     * Each dialog gets the list size at the moment it is built as its index. Normally the message
     * dialog is 0 and the recipients dialog is 1; if the setter lookup fails, the recipients
     * dialog gets 0.
     */
    private void setupDialogs() {
        mDialogs = new ArrayList<EditDialog>();

        setupTextFields();

        final RelativeLayout recipientsWrapper = (RelativeLayout)findViewById(R.id.recipients_wrapper);
        mRecipientsDialog = new EditRecipientsDialog(this, mDialogs.size(), mScrollView,
                recipientsWrapper, mCalendarItem);
        mDialogs.add(mRecipientsDialog);
    }

    private void setupTextFields() {
        try {
            // Setter list handed to the text dialog along with mFamilyMessage; it holds only
            // FamilyMessage.setText(String).
            final List<Method> setMessageTextOnModelMethods = new ArrayList<Method>();
            setMessageTextOnModelMethods.add(
                    mFamilyMessage.getClass().getDeclaredMethod("setText", new Class[] { String.class }));

            final RelativeLayout itemDescriptionLayout = (RelativeLayout)findViewById(R.id.message);
            final EditTextDialog messageDialog = new EditTextDialog(this, mDialogs.size(),
                    R.layout.edit_calendaritem_notes, mScrollView, itemDescriptionLayout, mFamilyMessage,
                    setMessageTextOnModelMethods);
            mDialogs.add(messageDialog);

            // The default text is both shown in the dialog's field 0 and stored on the model, so
            // sending with no edit still carries text.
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

        // Saves what the view shows rather than what the model holds.
        final TextView textView = (TextView)findViewById(R.id.view_message);
        final String message = textView.getText().toString();
        outState.putString(MESSAGE_KEY, message);

        outState.putBoolean(KEY_SAVED_MESSAGE_EDITED, mMessageEdited);
    }

    /***
     * Restore the message text shown and stored in the message model.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        final TextView textView = (TextView)findViewById(R.id.view_message);
        // The model is updated as well, so the restored text is what gets sent.
        final String message = savedInstanceState.getString(MESSAGE_KEY);
        textView.setText(message);
        mFamilyMessage.setText(message);
    }

    private void setupViews() {
        // Inflates the page from its main, content and toolbar layouts; scroll_view can only be
        // found after this call.
        setContentView(R.layout.notify_family, R.layout.notify_family_content,
                R.layout.share_toolbar);
        mScrollView = (ScrollView)findViewById(R.id.scroll_view);
    }

    /**
     * Sends the current message at once; the confirmation dialog appears after sending.
     */
    public void buttonShare(View view) {
        sendNotifyFamilyMessage();
    }

    /**
     * Leaves without sending anything.
     */
    public void buttonCancel(View v) {
        finish();
    }

    @Override
    protected int[] getButtonsToCobrand() {
        // Only the send button is listed for cobranding.
        return new int[] { R.id.send };
    }

    @Override
    public boolean isEditActivity() {
        return true;
    }

    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
        // No data to return
        return new ResourceState.CoziDataType[] { };
    }

    @Override
    public void dataUpdated() {
        // No data to update
    }

    @Override
    public void checkForErrors() {
        // Nothing to check
    }

    @Override
    protected void updateErrorDialogDismissed() {
        // No-op since we don't show error dialogs in this class 
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Only the dialog with id 111 has its body rebuilt, each time it is prepared, so the
        // current recipients are used; other ids go straight to the superclass.
        if (111 == id) {
            CoziAlertDialog alertDialog = (CoziAlertDialog)dialog;

            StringBuilder dialogMessage = new StringBuilder(getString(R.string.dialog_notify_family_body));

            // Recipients come from the current message model, and their default delivery methods
            // are joined into one phrase.
            List<HouseholdMember> recipients = getFamilyMessage().getRecipientSet(mHousehold);
            String joinedRecipients = StringUtils.join(getResources(),
                    ActivityUtils.getDefaultDeliveryMethods(recipients, mHousehold, mPhoneSettings,
                            getResources()));
            // With no delivery methods the join is empty and the body is followed directly by the
            // end string; otherwise a space and the 'also' sentence carrying the joined phrase are
            // placed between them.
            if (!StringUtils.isNullOrEmpty(joinedRecipients)) {
                dialogMessage.append(SPACE);
                dialogMessage.append(getString(R.string.dialog_notify_family_body_also, joinedRecipients));
            }

            dialogMessage.append(getString(R.string.dialog_notify_family_body_end));

            alertDialog.setMessage(dialogMessage.toString());

        }

        super.onPrepareDialog(id, dialog);
    }

    /**
     * Order: build and send the message, show the confirmation, then log whether the text was
     * edited and whether the recipients dialog was shown.
     */
    private void sendNotifyFamilyMessage() {
        final FamilyMessageProvider provider = FamilyMessageProvider.getInstance(this);
        provider.sendMessage(createNotifyFamilyMessage());
        showDialog(DIALOG_NOTIFY_FAMILY);

        AnalyticsUtils.trackEvent(this, "Cal Notify Share", new String[] { "Edit Message",
                "Edit Recipients" }, new String[] { String.valueOf(mMessageEdited),
                String.valueOf(mRecipientsDialog.isDialogShown()) });
    }

    /**
     * A null or empty text is replaced by the default, then the feature tag and a random id are
     * set. The method returns the shared model object itself.
     */
    private FamilyMessage createNotifyFamilyMessage() {
        final String messageText = mFamilyMessage.getText();
        if (StringUtils.isNullOrEmpty(messageText)) {
            mFamilyMessage.setText(createDefaultNotifyFamilyMessageText());
        }
        mFamilyMessage.setOriginatingFeature("AppointmentArrival");
        mFamilyMessage.setRandomId();
        
        return mFamilyMessage;
    }

    /**
     * With no attendees, or a single attendee that is the all-member entry, the 'all' string is
     * filled with the item's description. Otherwise the attendee names are joined, and the plural
     * string is chosen by attendee count. For example, two named attendees select the quantity for
     * 2, filled with the joined names and the description.
     */
    private String createDefaultNotifyFamilyMessageText() {
        List<HouseholdMember> attendees = mCalendarItem.getAttendeeSet(mHousehold, true);

        final String text;
        final List<String> attendeeNames = new ArrayList<String>();
        if ((attendees.size() == 1 && attendees.get(0).isAllMember()) || (attendees.size() == 0)) {
            text = getString(R.string.message_notify_family_default_all, mCalendarItem.getDescription());
        } else {
            for (HouseholdMember attendee : attendees) {
                attendeeNames.add(attendee.getName());
            }
            text = getResources().getQuantityString(R.plurals.message_notify_family_default,
                    attendees.size(), StringUtils.join(getResources(), attendeeNames),
                    mCalendarItem.getDescription());
        }
        return text;
    }

    /**
     * Starts the screen only when the calling activity's connection check passes; otherwise
     * nothing starts. The item id and date go in under the class-name keys that onCreate reads.
     */
    public static void startNotifyFamilyActivity(CoziBaseActivity activity, CalendarItem item, Date date) {
        if (activity.checkIsConnectedAndShowDialogIfNot()) {
            final Intent intent = new Intent(activity, NotifyFamily.class);
            intent.putExtra(CalendarItem.class.getName(), item.getId());
            intent.putExtra(Date.class.getName(), date);
            activity.startActivity(intent);
        }
    }

    /**
     * Returns the live model, not a copy; onPrepareDialog reads recipients through it.
     */
    public FamilyMessage getFamilyMessage() {
        return mFamilyMessage;
    }

    public void onLearnMoreClick(View v) {
        showNotifyFamilyLearnMore(CobrandProvider.getInstance(this));
    }

    @Override
    public void onCloseEdit(EditDialog dialog) {
        // Any closed edit dialog marks the message as edited.
        mMessageEdited = true;
    }
}
