/*
 * Runs a screen that builds a message to the family about one calendar item, lets the user edit
 * its text and recipients, sends it, and then shows a confirmation dialog.
 * startNotifyFamilyActivity passes the item id and selected date as extras, and onCreate uses them
 * to load the item, household and phone settings. onCreate then creates an empty FamilyMessage and
 * builds the views before the edit dialogs. The message text is kept in two places, the text
 * dialog and mFamilyMessage, and both get the default text. mMessageEdited survives recreation
 * through the saved state and is reported when the message is shared.
 */
package com.cyrazo.androidfree.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.data.CalendarProvider;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.data.FamilyMessageProvider;
import com.cyrazo.androidfree.data.HouseholdProvider;
import com.cyrazo.androidfree.data.PhoneSettingsProvider;
import com.cyrazo.androidfree.model.CalendarItem;
import com.cyrazo.androidfree.model.FamilyMessage;
import com.cyrazo.androidfree.model.Household;
import com.cyrazo.androidfree.model.HouseholdMember;
import com.cyrazo.androidfree.model.PhoneSettings;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.AnalyticsUtils;
import com.cyrazo.androidfree.util.LogUtils;
import com.cyrazo.androidfree.util.StringUtils;
import com.cyrazo.androidfree.widget.CoziAlertDialog;
import com.cyrazo.androidfree.widget.EditDialog;
import com.cyrazo.androidfree.widget.EditRecipientsDialog;
import com.cyrazo.androidfree.widget.EditTextDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activity class for the notify family screen
 */
public class NotifyFamily extends CoziBaseActivity implements EditDialog.OnCloseEditListener {

	/**
	 * Separates the base confirmation text from the optional "also" clause in onPrepareDialog.
	 */
	private static final String SPACE = " ";
    private static final String LOG = "activity";

    private CalendarItem mCalendarItem;
    private FamilyMessage mFamilyMessage;
    private Household mHousehold;
    private PhoneSettings mPhoneSettings;
    private EditRecipientsDialog mRecipientsDialog;
    private ScrollView mScrollView;

    /**
     * Bundle keys shared by onSaveInstanceState, onCreate and onRestoreInstanceState.
     */
    private static final String MESSAGE_KEY = "messageKey";
    private static final String KEY_SAVED_MESSAGE_EDITED = "messageEdited";
    private Date mSelectedDate;
    /**
     * Becomes true the first time onCloseEdit fires and never goes back to false; it is reported
     * as "Edit Message" in the share analytics event.
     */
    private boolean mMessageEdited;
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is null on a first launch, so the flag then keeps its default of false; the
        // message text itself is restored later, in onRestoreInstanceState.
        if (savedInstanceState != null) {
        	mMessageEdited = savedInstanceState.getBoolean(KEY_SAVED_MESSAGE_EDITED, false);	
        }

        Bundle extras = getIntent().getExtras();
        // Both extras are keyed by class name to match startNotifyFamilyActivity; launching
        // without extras leaves extras null and this line throws.
        String calendarItemId = extras.getString(CalendarItem.class.getName());
        mSelectedDate = (Date)extras.get(Date.class.getName());
        
        mCalendarItem = CalendarProvider.getInstance(this).getCalendarItem(calendarItemId, mSelectedDate, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);

        mHousehold = HouseholdProvider.getInstance(this).getHousehold();
        mPhoneSettings = PhoneSettingsProvider.getInstance(this).getPhoneSettings();
        
        // Each screen instance starts with a fresh message; its text is filled in by
        // setupTextFields.
        mFamilyMessage = new FamilyMessage();
        
        // setupViews must run first, because setupDialogs reads mScrollView and looks up views in
        // the inflated layout.
        setupViews();
        setupDialogs();
        
        AnalyticsUtils.trackEvent(this, "Cal Notify Pageview");
    }

	private void setupDialogs() {

    	// Each dialog is given the current list size as its index before it is added, so the
    	// message dialog gets 0 and the recipients dialog gets 1, or 0 if the message dialog was
    	// never added.
    	mDialogs = new ArrayList<EditDialog>();

    	setupTextFields();

    	mRecipientsDialog = new EditRecipientsDialog(this, mDialogs.size(),
    			mScrollView, (RelativeLayout)findViewById(R.id.recipients_wrapper),
    			mCalendarItem);
    	mDialogs.add(mRecipientsDialog);

	}

    private void setupTextFields() {

		try {
	    	List<Method> setMessageTextOnModelMethods = new ArrayList<Method>();
	    	// The text dialog writes edited text back to the model through this reflected setter;
	    	// if the lookup fails, the exception is only logged and no message dialog or default
	    	// text is set up.
	    	setMessageTextOnModelMethods.add(mFamilyMessage
	    			.getClass().getDeclaredMethod("setText", String.class));

	    	EditTextDialog messageDialog =
	    		new EditTextDialog(this, mDialogs.size(), 
	    				R.layout.edit_calendaritem_notes, mScrollView,
	    				(RelativeLayout)findViewById(R.id.message),
	    				mFamilyMessage, setMessageTextOnModelMethods);
	    	mDialogs.add(messageDialog);

	    	String defaultNotifyFamilyMessageText = 
	    		createDefaultNotifyFamilyMessageText();
	    	
	    	// The default text goes into both the dialog's field 0 and the model, so sharing
	    	// without any edit still sends it.
	    	messageDialog.setText(0, defaultNotifyFamilyMessageText);
	    	mFamilyMessage.setText(defaultNotifyFamilyMessageText);
	    	
		} catch (SecurityException e) {
			LogUtils.log(LOG, "problem retrieving method", e);
		} catch (NoSuchMethodException e) {
			LogUtils.log(LOG, "problem retrieving method", e);
		}
	}
    
    /**
     * Save the existing text in the message view to the saved instance state bundle
     * @param outState the bundle saved to storage
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the text currently shown in view_message, so any edit made in the dialog survives
        // recreation.
        String message = ((TextView)findViewById(R.id.view_message)).
        	getText().toString();
        outState.putString(MESSAGE_KEY, message);
        outState.putBoolean(KEY_SAVED_MESSAGE_EDITED, mMessageEdited);
    }

    /**
     * Reset the state of the message view on restoring from a bundle 
     * @param savedInstanceState the saved instance state
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        TextView textView = (TextView)findViewById(R.id.view_message);
        // This runs after onCreate, so the saved text replaces the default text that
        // setupTextFields put into both the view and the model.
        String message = savedInstanceState.getString(MESSAGE_KEY);

        textView.setText(message);
        mFamilyMessage.setText(message);
    }

	private void setupViews() {
    	setContentView(R.layout.notify_family, R.layout.notify_family_content, R.layout.share_toolbar);

        mScrollView = (ScrollView)findViewById(R.id.scroll_view);
	}

	/**
	 * Click listener for the share button
	 * @param view the view for the event target
	 */
	public void buttonShare(View view) {
		sendNotifyFamilyMessage();
	}

	/**
	 * Click listener for the cancel button
	 * @param v the view for the event target
	 */
	public void buttonCancel(View v) {
		finish();
	}

	@Override
	protected int[] getButtonsToCobrand() {
		// Only the send button is cobranded.
		return new int[]{R.id.send};
	}

	@Override
	public boolean isEditActivity() {
		return true;
	}

	@Override
	public ResourceState.CoziDataType[] getDataTypes() {
		// An empty array, so this screen registers no cached data types; the empty callbacks below
		// follow from that.
		return new ResourceState.CoziDataType[]{};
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
	protected void onPrepareDialog(int id, Dialog dialog) {
    	// 111 is the notify family confirmation dialog
    	if (111 == id) {
    		CoziAlertDialog alertDialog = (CoziAlertDialog)dialog;
    		StringBuilder dialogMessage = 
    			new StringBuilder(getString(R.string.dialog_notify_family_body));
    		// The recipients come from the message's recipient set for this household, and their
    		// default delivery methods are joined into one string. When that string is null or
    		// empty, the "also" clause and its leading space are skipped, leaving body plus end.
    		List<HouseholdMember> recipients = getFamilyMessage().getRecipientSet(mHousehold);
    		String joinedRecipients = StringUtils.join(getResources(), 
    				ActivityUtils.getDefaultDeliveryMethods(recipients, mHousehold, mPhoneSettings, getResources()));
    		if (!StringUtils.isNullOrEmpty(joinedRecipients)) {
    			dialogMessage.append(SPACE);
    			dialogMessage.append(
    					getString(
    							R.string.dialog_notify_family_body_also, 
    					joinedRecipients));
    		}
    		dialogMessage.append(getString(R.string.dialog_notify_family_body_end));
    		alertDialog.setMessage(dialogMessage.toString());
    	}
    	super.onPrepareDialog(id, dialog);
    }

	/**
	 * Send the family message
	 */
	private void sendNotifyFamilyMessage() {
		FamilyMessageProvider provider = FamilyMessageProvider.getInstance(this);
		// The message is sent before dialog 111 is shown, so onPrepareDialog builds its text from
		// the same message object.
		provider.sendMessage(createNotifyFamilyMessage());
		showDialog(111);
		
        // Reports whether the message was edited and whether the recipients dialog was ever shown,
        // as two parallel name and value arrays.
        AnalyticsUtils.trackEvent(this, "Cal Notify Share",
        		new String[] { "Edit Message", "Edit Recipients" }, 
        		new String[] {String.valueOf(mMessageEdited), 
        		String.valueOf(mRecipientsDialog.isDialogShown())});
	}
	
	/**
	 * Create a notify family message object
	 * @return the message
	 */
	private FamilyMessage createNotifyFamilyMessage() {
		
		String messageText = mFamilyMessage.getText();
		// If the user cleared the text, the default text is restored so that an empty message is
		// never sent.
		if (StringUtils.isNullOrEmpty(messageText)) {
			mFamilyMessage.setText(
					createDefaultNotifyFamilyMessageText());
		}
		mFamilyMessage.setOriginatingFeature("AppointmentArrival");
		// A new random id is set on each send, even though the same message object is reused.
		mFamilyMessage.setRandomId();
		return mFamilyMessage;
	}

	private String createDefaultNotifyFamilyMessageText() {
		List<HouseholdMember> attendees = 
			mCalendarItem.getAttendeeSet(mHousehold, true);

		List<String> attendeeNames = new ArrayList<String>();

		String text;
		// Zero attendees, or a single attendee who is the all-members entry, gives the
		// whole-family text. Otherwise the plural form is chosen by the attendee count; for
		// example, two attendees named A and B pick the quantity-2 form with their names joined by
		// StringUtils.join and the item description.
		if ((attendees.size() == 1 && attendees.get(0).isAllMember())
			|| attendees.size() == 0) {
			text = getString(R.string.message_notify_family_default_all, 
					mCalendarItem.getDescription());
		} else {

			for (HouseholdMember attendee : attendees) {
				attendeeNames.add(attendee.getName());
			}

			text =  getResources().
			getQuantityString(R.plurals.message_notify_family_default, 
				attendees.size(), 
				StringUtils.join(getResources(), attendeeNames), 
				mCalendarItem.getDescription());
		}
		return text;
	}

	/**
	 * Start the activity for a given calendarItem
	 * @param context the context launching from
	 * @param calendarItem the calendarItem to notify family for
	 * @param selectedDate the selected date
	 */
	public static void startNotifyFamilyActivity(CoziBaseActivity context, 
		CalendarItem calendarItem, Date selectedDate) {
		// The screen is launched only when the connectivity check returns true.
		if (context.checkIsConnectedAndShowDialogIfNot()) {
	    	Intent intent = new Intent(context, NotifyFamily.class);
	    	// Only the item's id is passed, and onCreate loads the item again through
	    	// CalendarProvider; the Date goes in as a serializable extra.
	    	intent.putExtra(CalendarItem.class.getName(), calendarItem.getId());
	        intent.putExtra(Date.class.getName(), selectedDate);
	    	context.startActivity(intent);
		}
	}
	
	/**
	 * Get the currently created family message
	 * @return the family message object
	 */
	public FamilyMessage getFamilyMessage() {
		return mFamilyMessage;
	}
	
	/**
	 * Click listener for the Learn More link
	 */
	public void onLearnMoreClick(View v) {
		// Learn More content is shown with the current cobrand provider.
		showNotifyFamilyLearnMore(CobrandProvider.getInstance(this));
	}

	@Override
	public void onCloseEdit(EditDialog dialog) {
		// Any close reported to this listener counts as an edit, whether or not the text actually
		// changed.
		mMessageEdited = true;
	}
}
