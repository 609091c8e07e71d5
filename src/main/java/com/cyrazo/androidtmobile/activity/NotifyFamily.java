/*
 * Screen that composes and sends a family message about one calendar item. onCreate loads the
 * item, household and phone settings from their providers using the extras that
 * startNotifyFamilyActivity puts in the intent. It then builds the views before the edit dialogs,
 * because the dialogs need the scroll view. The message text starts as a default built from the
 * item's attendees, and edits go into the shared mFamilyMessage model. Sending passes that model
 * to the message provider, shows dialog 111, whose text onPrepareDialog fills with the recipients'
 * delivery methods, and logs whether the message or the recipients were edited.
 */
package com.cyrazo.androidtmobile.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.data.CalendarProvider;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.data.FamilyMessageProvider;
import com.cyrazo.androidtmobile.data.HouseholdProvider;
import com.cyrazo.androidtmobile.data.PhoneSettingsProvider;
import com.cyrazo.androidtmobile.model.CalendarItem;
import com.cyrazo.androidtmobile.model.FamilyMessage;
import com.cyrazo.androidtmobile.model.Household;
import com.cyrazo.androidtmobile.model.HouseholdMember;
import com.cyrazo.androidtmobile.model.PhoneSettings;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.AnalyticsUtils;
import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.util.StringUtils;
import com.cyrazo.androidtmobile.widget.CoziAlertDialog;
import com.cyrazo.androidtmobile.widget.EditDialog;
import com.cyrazo.androidtmobile.widget.EditRecipientsDialog;
import com.cyrazo.androidtmobile.widget.EditTextDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotifyFamily extends CoziBaseActivity implements EditDialog.OnCloseEditListener
{
    private static final String LOG = "activity";
    private static final String MESSAGE_KEY = "messageKey";
    private static final String KEY_SAVED_MESSAGE_EDITED = "messageEdited";
    private static final String SPACE = " ";
    private CalendarItem mCalendarItem;
    private Household mHousehold;
    private Date mSelectedDate;
    private ScrollView mScrollView;
    private FamilyMessage mFamilyMessage;
    private EditRecipientsDialog mRecipientsDialog;
    /**
     * Set by onCloseEdit and kept across recreation through the saved state, so the analytics on
     * send still report an edit made before the activity was recreated.
     */
    private boolean mMessageEdited;
    private PhoneSettings mPhoneSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
        if(savedInstanceState != null)
        {
            // Only the edited flag is read here; the message text is put back later in
            // onRestoreInstanceState, which runs after onCreate.
            mMessageEdited = savedInstanceState.getBoolean(KEY_SAVED_MESSAGE_EDITED, false); 
        }
        
    	// The extras are required here: both keys are the class names that
    	// startNotifyFamilyActivity uses, and the date comes back as the Serializable it was
    	// stored as.
    	Bundle extras = getIntent().getExtras();
        String calendarItemId = extras.getString(CalendarItem.class.getName());
        mSelectedDate = (Date) extras.get(Date.class.getName());
        
    	mCalendarItem = CalendarProvider.getInstance(this).getCalendarItem(calendarItemId, mSelectedDate, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
        mHousehold = HouseholdProvider.getInstance(this).getHousehold();
        mPhoneSettings = PhoneSettingsProvider.getInstance(this).getPhoneSettings();
        mFamilyMessage = new FamilyMessage();
        // The views must exist before setupDialogs, which passes mScrollView and the wrapper
        // layouts to each dialog.
        setupViews();
        setupDialogs();
        AnalyticsUtils.trackEvent(this, "Cal Notify Pageview");
    }
    
    private void setupDialogs()
    {
    	mDialogs = new ArrayList<EditDialog>();
        // The message dialog is added first, so it gets index 0 and the recipients dialog gets the
        // next index, since each dialog's index is the list size at the moment it is created.
        setupTextFields();
        mRecipientsDialog = new EditRecipientsDialog(this, mDialogs.size(), mScrollView, (RelativeLayout) findViewById(R.id.recipients_wrapper), mCalendarItem);
        mDialogs.add(mRecipientsDialog);
    }

    /**
     * Setup each of the editable text fields.
     */
    private void setupTextFields()
    {
    	try {
    		List<Method> setMessageTextOnModelMethods;
    		EditTextDialog messageDialog;
    		
    		setMessageTextOnModelMethods = new ArrayList<Method>();
    		// The dialog is handed the model's setText(String) method, looked up by reflection,
    		// together with the model itself.
    		setMessageTextOnModelMethods.add(mFamilyMessage.getClass().getDeclaredMethod("setText", String.class));
    		messageDialog = new EditTextDialog(this, mDialogs.size(), R.layout.edit_calendaritem_notes, mScrollView, (RelativeLayout) findViewById(R.id.message), mFamilyMessage, setMessageTextOnModelMethods);
    		mDialogs.add(messageDialog);
    		String defaultNotifyFamilyMessageText = createDefaultNotifyFamilyMessageText();
    		// The dialog's field and the model get the same default text, so sending without any
    		// edit uses it.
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
        // Saves the text shown in the message view rather than the model's text, and
        // onRestoreInstanceState copies it back into both.
        String message = ((TextView) findViewById(R.id.view_message)).getText().toString();
        outState.putString(MESSAGE_KEY, message);
        outState.putBoolean(KEY_SAVED_MESSAGE_EDITED, mMessageEdited);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        TextView textView = (TextView) findViewById(R.id.view_message);
        String message = savedInstanceState.getString(MESSAGE_KEY);
        textView.setText(message);
        // Keeps the model in step with the restored view, replacing the default text that onCreate
        // set.
        mFamilyMessage.setText(message);
    }
    
    private void setupViews() 
    {
    	setContentView(R.layout.notify_family, R.layout.notify_family_content, R.layout.share_toolbar);
        mScrollView = (ScrollView)findViewById(R.id.scroll_view);
    }
    
    public void buttonShare(View view)
    {
        sendNotifyFamilyMessage();
    }
    
    public void buttonCancel(View v)
    {
    	finish();
    }

    @Override
    protected int[] getButtonsToCobrand()
    {
        return new int[] { R.id.send };
    }

    @Override
    public boolean isEditActivity()
    {
        return true;
    }

    @Override
    public ResourceState.CoziDataType[] getDataTypes()
    {
        return new ResourceState.CoziDataType[0];
    }

    @Override
    public void dataUpdated()
    {
    }

    @Override
    public void checkForErrors()
    {
    }

    @Override
    protected void updateErrorDialogDismissed()
    {
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
    	// Only dialog 111, the one shown after sending, has its message rebuilt; every other id
    	// goes straight to the base class.
    	if(111 == id)
	    {
	    	CoziAlertDialog d = (CoziAlertDialog)dialog;
	        
	        // The message is the fixed opening, then optionally a space and the "also" sentence
	        // naming delivery methods, then the closing string. When the join is empty, the middle
	        // part is left out.
	        StringBuilder dialogMessage = new StringBuilder(getString(R.string.dialog_notify_family_body));
	        
	        List<HouseholdMember> recipients = getFamilyMessage().getRecipientSet(mHousehold);
    		// Recipients are resolved against the household, mapped to their default delivery
    		// methods using the phone settings, and joined into one string.
    		String joinedRecipients = StringUtils.join(getResources(), ActivityUtils.getDefaultDeliveryMethods(recipients, mHousehold, mPhoneSettings, getResources()));
	        if (!StringUtils.isNullOrEmpty(joinedRecipients))
	        {
	        	dialogMessage.append( SPACE );
	        	dialogMessage.append(getString(R.string.dialog_notify_family_body_also, joinedRecipients));
	        }
	        
	        dialogMessage.append(getString(R.string.dialog_notify_family_body_end));
	        d.setMessage(dialogMessage.toString());
	    }
    	
    	super.onPrepareDialog(id, dialog);
    }
    
    private void sendNotifyFamilyMessage()
    {
    	FamilyMessageProvider provider = FamilyMessageProvider.getInstance(this);
		provider.sendMessage(createNotifyFamilyMessage());
		// onPrepareDialog fills this dialog's text from the current recipients each time it is
		// shown.
		showDialog(111);
		// Records two flags: whether any edit dialog has closed, and whether the recipients dialog
		// has been shown.
		AnalyticsUtils.trackEvent(this, "Cal Notify Share", new String[]{ "Edit Message", "Edit Recipients" }, new String[]{ String.valueOf(mMessageEdited), String.valueOf(mRecipientsDialog.isDialogShown()) });
    }
    
    private FamilyMessage createNotifyFamilyMessage()
    {
    	String messageText = mFamilyMessage.getText();
    	// A null or empty text, for example after the user clears the field, is replaced by the
    	// default, so the text sent is never empty.
    	if (StringUtils.isNullOrEmpty(messageText))
    	{
    		mFamilyMessage.setText(createDefaultNotifyFamilyMessageText());
    	}
    	// The same model instance is stamped and returned, so each send reuses it and gives it a
    	// fresh random id.
    	mFamilyMessage.setOriginatingFeature("AppointmentArrival");
    	mFamilyMessage.setRandomId();
    	
		return mFamilyMessage;
    } 
    
    private String createDefaultNotifyFamilyMessageText()
    {
    	String message;
    	
        List<HouseholdMember> attendees = mCalendarItem.getAttendeeSet(mHousehold, true);
        List<String> attendeeNames = new ArrayList<String>();

        // A single attendee that stands for the whole household, or no attendees at all, both use
        // the "everyone" wording, filled with only the item's description.
        if((attendees.size() == 1 && attendees.get(0).isAllMember()) ||
           (attendees.size() == 0)) {
            // Whole family or nobody specific: use the "everyone" message
            message = getString(R.string.message_notify_family_default_all, mCalendarItem.getDescription());
        } else {
            for (HouseholdMember member : attendees)
            {
                attendeeNames.add(member.getName());
            }

            // The attendee count picks the plural form; for example, two attendees select the form
            // for 2, filled with their joined names and the item's description.
            message = getResources().getQuantityString(R.plurals.message_notify_family_default, 
                    attendees.size(),
                    StringUtils.join(getResources(), attendeeNames), 
                    mCalendarItem.getDescription());
        }
		return message;
    }
    
    public static void startNotifyFamilyActivity(CoziBaseActivity context, CalendarItem calendarItem, Date selectedDate)
    {
    	// The activity is started only when this check returns true; otherwise nothing is launched
    	// here.
    	if (context.checkIsConnectedAndShowDialogIfNot()) 
    	{
    		Intent intent = new Intent(context, NotifyFamily.class);
    		// Only the item's id is passed, and onCreate looks the item up again for the given
    		// date.
    		intent.putExtra(CalendarItem.class.getName(), calendarItem.getId());
    		intent.putExtra(Date.class.getName(), selectedDate);
    		context.startActivity(intent);
        }
    }
    
    public FamilyMessage getFamilyMessage() 
    {
    	return mFamilyMessage;
    }
    
    public void onLearnMoreClick(View v)
    {
    	showNotifyFamilyLearnMore(CobrandProvider.getInstance(this));
    }
    
	/***
	 * Indicate the model has been changed
	 */
	@Override
	public void onCloseEdit(EditDialog dialog) {
		// The flag is set whichever dialog is passed in.
		mMessageEdited = true;
	}
}
