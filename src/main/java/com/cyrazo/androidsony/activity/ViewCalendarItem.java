/*
 * Shows one calendar item (an appointment, a birthday or a meal) as a details screen with edit,
 * delete, notify, refresh and home actions. onCreate reads the launching intent's extras and looks
 * the item up through CalendarProvider, using the birthdays API when opened from the birthdays
 * view and the all-items API otherwise. It then picks a layout from the item's kind, and setupData
 * fills the fields and shows or hides rows by item kind, read-only state and recurrence, calling
 * setupReminders for the reminder rows. Edit is started for a result whose RESULT_OK is passed on
 * to this screen's caller, and dataUpdated fetches the item again and refills the same layout.
 */
package com.cyrazo.androidsony.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyrazo.androidsony.CoziAndroid;
import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.data.CalendarProvider;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.data.HouseholdProvider;
import com.cyrazo.androidsony.data.PhoneSettingsProvider;
import com.cyrazo.androidsony.model.AppointmentDetails;
import com.cyrazo.androidsony.model.BirthdayDetails;
import com.cyrazo.androidsony.model.CalendarItem;
import com.cyrazo.androidsony.model.Day;
import com.cyrazo.androidsony.model.Household;
import com.cyrazo.androidsony.model.PhoneSettings;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.AnalyticsUtils;
import com.cyrazo.androidsony.util.DateUtils;
import com.cyrazo.androidsony.widget.PredicateLayout;

import java.net.URLEncoder;
import java.util.Date;

/**
 * Implements the delete-confirmation listener so that the dialog built in deleteCalendarItem,
 * which gets this activity as its listener, can call deleteConfirmed.
 */
public class ViewCalendarItem extends CoziBaseActivity implements ActivityUtils.DeleteConfirmationListener {
    /**
     * Request code for EditCalendarItem; onActivityResult acts only on results carrying this code.
     */
    private static final int ACTIVITY_EDIT = 1;
    
    private CalendarItem mCalendarItem;
    private Date mSelectedDay;
    /**
     * Copied from the item's start day in setupData and shown as the "happens on" date of
     * recurring non-birthday items.
     */
    private Date mOccurrenceStartDay;
    /**
     * Overwritten in retrieveCalendarItem from the "mSelectedCalView" extra; it decides between
     * the birthdays API and the all-items API for lookup, refresh and delete.
     */
    private ViewCalendarItemList.SelectedCalViewEnum mFromView = ViewCalendarItemList.SelectedCalViewEnum.WEEK_CAL_VIEW;
    /**
     * Only read from the extras and passed unchanged to EditCalendarItem.
     */
    private String mFilterMemberId = null;
        
    /**
     * Indexed by the count of reminders already shown, so the first one shown lands in reminder_1;
     * its three entries match rowCount in setupReminders.
     */
    static private final int[] sViewReminderArray = new int[]{R.id.reminder_1, R.id.reminder_2, R.id.reminder_3};
    /**
     * Parallel to sViewReminderArray: entry n is the row holding reminder text view n, hidden when
     * that slot stays unused.
     */
    static private final int[] sReminderRowArray = new int[]{R.id.reminder_row_1, R.id.reminder_row_2, R.id.reminder_row_3};
    /**
     * Equals the number of entries in each of the two arrays above.
     */
    public static final int MAXIMUM_UI_SUPPORTED_REMINDERS = 3;
    
    /**
     * Consecutive ids from Menu.FIRST; onMenuItemSelected switches on them.
     */
    private static final int MENU_NOTIFY = Menu.FIRST;
    private static final int MENU_EDIT = Menu.FIRST + 1;
    private static final int MENU_DELETE = Menu.FIRST + 2;
    private static final int MENU_REFRESH = Menu.FIRST + 3;
    private static final int MENU_HOME = Menu.FIRST + 4;
    
    /**
     * The geo URI is tried first; the web maps address below is used only when no installed app
     * handles it.
     */
    private static final String MAPS_URI_APP = "geo:0,0?q=";
    private static final String MAPS_URI_WEB = "http://maps.google.com/?q=";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	    	
        retrieveCalendarItem();
        setupViews();
        setupData();
        AnalyticsUtils.trackEvent(this, "Cal Appointment View");
    }
    
    @Override
	protected boolean useSponsorshipBar() {
		return true;
	}
    
    /**
     * The same "calendar" area is returned for every item kind, birthdays and meals included.
     */
    @Override
    public String getAdvertisingProductArea(){
    	return "calendar";
    }
    
    /**
     * The launching intent must carry extras; getExtras returning null would fail on the next
     * line. The keys match the ones editCalendarItem writes, so the edit screen receives the same
     * id, day, view and filter.
     */
    private void retrieveCalendarItem() {
        Bundle extras = getIntent().getExtras();
        String calendarItemId = extras.getString(CalendarItem.class.getName());
        mSelectedDay = (Date)extras.get(Day.class.getName());
        // getInt gives 0 when the extra is absent, so the view is then whatever getFromOrdinal
        // maps ordinal 0 to.
        mFromView = ViewCalendarItemList.SelectedCalViewEnum.getFromOrdinal(extras.getInt("mSelectedCalView"));
        mFilterMemberId = extras.getString("filterMemberId");  
        
        // The same birthdays-versus-all-items choice is repeated for refresh and delete, so all
        // three use one data set.
        if (ViewCalendarItemList.SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mFromView)){
            mCalendarItem = CalendarProvider.getInstance(this).getCalendarItem(calendarItemId, mSelectedDay, CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
        }
        else {
            mCalendarItem = CalendarProvider.getInstance(this).getCalendarItem(calendarItemId, mSelectedDay, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);        	
        }        	
    }
    
    private void setupViews(){
    	// A null item falls to the normal layout; setupData then finishes the activity before any
    	// field is filled.
    	if ( mCalendarItem != null && mCalendarItem.isBirthday() ){
            setContentView(R.layout.calendaritem_view, R.layout.calendaritem_view_birthday_content, R.layout.calendaritem_view_toolbar);
    	} else {
            setContentView(R.layout.calendaritem_view, R.layout.calendaritem_view_content, R.layout.calendaritem_view_toolbar);    
    	}
    	// The separator is optional in the layouts and is tinted with the cobrand rule colour only
    	// when it is present.
    	View separator = this.findViewById(R.id.primary_separator);
    	if (separator != null){
    		CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
    		separator.setBackgroundColor(cobrandProvider.getRuleColor());
    	}
    	
    	setLargeScreenTitle(R.string.header_view_appointment);
    }
    
    private void setLargeScreenTitle(int id){
    	// On devices that are not large screens no header view is added and the title string id is
    	// not used.
    	if ( mPageLayout.isLargeScreenDevice() ){
    		View headerView = mPageLayout.setWhitePaneHeaderView(R.layout.edit_header, true);
            TextView name = (TextView)headerView.findViewById(R.id.edit_header);
            if ( name != null ){
            	name.setText(id);
            }
    	}       	
    }
    
    private void setupData(){    	
    	Household household = HouseholdProvider.getInstance(this).getHousehold();    	
		// A lookup that found nothing closes the screen at once with RESULT_OK rather than showing
		// empty fields.
		if ( mCalendarItem == null ){
    		this.setResult(RESULT_OK);
    		this.finish();
    	}
    	else {
    		Resources resources = getResources();
    		AppointmentDetails apptDetails = mCalendarItem.getAppointmentDetails();
    	
    		BirthdayDetails birthDetails = null;
    		boolean isReadOnly = mCalendarItem.isReadOnly();
    		boolean isRecurring = mCalendarItem.isRecurring();
    		boolean isBDay = mCalendarItem.isBirthday();
    		boolean isAppt = mCalendarItem.isAppointment();
    		boolean isMeal = mCalendarItem.isMeal();
    		boolean fromBirthdaysView = ViewCalendarItemList.SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mFromView);
    		// With isAppt cleared, a birthday that also carries appointment flags gets no
    		// location, map link or start and end times on this screen.
    		if ( isBDay && isAppt ){
    			// a birthday is not shown as an appointment
    			isAppt = false;
    		}
    		
    		mOccurrenceStartDay = mCalendarItem.getStartDay();
    		    			
    		TextView tempTextView = (TextView)findViewById(R.id.subject);
    		tempTextView.setText(mCalendarItem.getDescription());
    		
    		if ( isBDay ){
    			birthDetails = mCalendarItem.getBirthdayDetails();
    		}
    		    		
    		// A birthday whose details are null skips the icon, title, notify hiding and turns row
    		// entirely.
    		if ( isBDay && birthDetails != null ){  				
    			FrameLayout frame = (FrameLayout) findViewById(R.id.icon);
    			if ( frame != null ){
    				ActivityUtils.setupMemberBirthdayIcon(frame, household, this, birthDetails.getBirthdayHouseholdMemberID());
    			}

    			this.mPageLayout.setTitle(this.getString(R.string.header_view_birthday));
    			// hide the notify button
    			findViewById(R.id.notify).setVisibility(View.GONE);
    				
    			// display turns  
    			String turnString = birthDetails.getTurnString(resources, fromBirthdaysView, false);
    			// A null turn string hides the whole turns row; otherwise both the text view and
    			// its row are made visible.
    			if ( turnString == null ){
    				findViewById(R.id.birthday_turns_row).setVisibility(View.GONE);
    			}
    			else {    				     				
    				tempTextView = (TextView)findViewById(R.id.turns);
    				tempTextView.setText(turnString);
    				tempTextView.setVisibility(View.VISIBLE);    				
    				findViewById(R.id.birthday_turns_row).setVisibility(View.VISIBLE);
    			}
    		}
    		
    		if ( isAppt && apptDetails != null ){
    			final String location = apptDetails.getLocation();
                // A blank or whitespace-only location leaves the location and map views in their
                // layout state.
                if ( location != null && location.trim().length() > 0 ){
                    tempTextView = (TextView)findViewById(R.id.location);
                    tempTextView.setText(location);
                    tempTextView.setVisibility(View.VISIBLE);
                    
                    findViewById(R.id.view_map).setVisibility(View.VISIBLE);
                    
                    tempTextView = (TextView)findViewById(R.id.view_map);
                    tempTextView.setText(R.string.message_view_map);
                    // The listener reads the location again at click time and URL-encodes it, so
                    // "12 Main St" is sent as "12+Main+St" after the geo query prefix.
                    View.OnClickListener listener = new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            Uri uri = Uri.parse(MAPS_URI_APP + URLEncoder.encode(apptDetails.getLocation()));
                            Intent mapsIntent = new Intent(Intent.ACTION_VIEW, uri);
                            // ActivityNotFoundException means no app handles the geo URI; the same
                            // encoded location is then opened as a web maps address.
                            try { 
                                ViewCalendarItem.this.startActivity(mapsIntent);
                            }
                            catch ( ActivityNotFoundException e ){
                                // do the web version
                                uri = Uri.parse(MAPS_URI_WEB + URLEncoder.encode(apptDetails.getLocation()));
                                Intent webMapsIntent = new Intent(Intent.ACTION_VIEW, uri);
                                ViewCalendarItem.this.startActivity(webMapsIntent);
                            }
                        }
                    };
                    tempTextView.setOnClickListener(listener);
                }                
    		}
    		
    		// Read-only items lose edit and delete, show done with focus on it, and show the
    		// read-only message whose text is set below.
    		if ( isReadOnly ){
    			findViewById(R.id.edit).setVisibility(View.GONE);    	            
    			findViewById(R.id.delete).setVisibility(View.GONE);
    			findViewById(R.id.done).setVisibility(View.VISIBLE);
    			findViewById(R.id.done).requestFocus();
    			
                tempTextView = (TextView)findViewById(R.id.read_only);
                tempTextView.setVisibility(View.VISIBLE);
                
                // The notify button stays only for appointments, so a read-only birthday or meal
                // hides it.
                if ( isAppt ){
                	findViewById(R.id.notify).setVisibility(View.VISIBLE);
                }
                else {
                	findViewById(R.id.notify).setVisibility(View.GONE);
                }
    		
                // Meals reuse the read-only message for a dinner note, relabel the start as
                // "happens" and hide end, duration and every reminder row.
                if ( isMeal ){
                	this.mPageLayout.setTitle(this.getString(R.string.header_view_dinner));
                	// reconfigure the read-only message                	
    				tempTextView.setText(getString(R.string.message_dinner_calendar_item));
                    // set start label to 'Happens'
                    tempTextView = (TextView)findViewById(R.id.label_start);
                    tempTextView.setText(getString(R.string.label_happens));
                    // remove end, duration and reminders
                    findViewById(R.id.end_row).setVisibility(View.GONE);
                    findViewById(R.id.duration_row).setVisibility(View.GONE);
                    findViewById(R.id.reminder_row_1).setVisibility(View.GONE);
                    findViewById(R.id.reminder_row_2).setVisibility(View.GONE);
                    findViewById(R.id.reminder_row_3).setVisibility(View.GONE);
                    findViewById(R.id.reminder_explanation_row).setVisibility(View.GONE);
                    findViewById(R.id.reminder_separator).setVisibility(View.GONE);
    			}
    			else {
	                // A missing or empty source gives the "a shared" wording; otherwise "the" and
	                // the source name are joined, and the message is prefix, source and suffix
	                // separated by single spaces.
	                String source = mCalendarItem.getSource();
	                if ( source == null || source.length() == 0 ){
	                	source = this.getString(R.string.read_only_a_shared);
	            	}
	            	else {
	            		source = this.getString(R.string.read_only_the) + " " + source;
	            	}
	            
                    tempTextView.setText(this.getString(R.string.read_only_prefix)+ " " + source + " " + this.getString(R.string.read_only_suffix));
    			}
            }
            else{
            	// Editable items put initial focus on the edit button instead.
            	findViewById(R.id.edit).requestFocus();
            }	
    		
    		String notes = null;
    		if ( apptDetails != null ){   			
    			
    			// Recurrence is shown for recurring items that are not birthdays; an empty or
    			// blank recurrence text is replaced by the message asking the user to connect.
    			if ( isRecurring && ! isBDay ){
    				tempTextView = (TextView)findViewById(R.id.recurrence);
    				String recurrenceText = apptDetails.getRecurrenceText(getResources());
    				if ( recurrenceText == null || recurrenceText.trim().length() <= 0 ){
    					tempTextView.setText(resources.getString(R.string.message_connect_to_see_recurrance));
    				}
    				else {
    					tempTextView.setText(recurrenceText);
    				}
		
                    findViewById(R.id.recurrence_row).setVisibility(View.VISIBLE);
                    findViewById(R.id.recurrence_separator).setVisibility(View.VISIBLE);
    			}
    			
    			notes = apptDetails.getNotes();
		
                // Linkify.ALL makes web addresses, email addresses, phone numbers and map
                // addresses in the notes clickable.
                if ( notes != null && notes.trim().length() > 0){
                	TextView tv = ((TextView)findViewById(R.id.notes));
                    tv.setAutoLinkMask(Linkify.ALL);
                    tv.setText(notes);
                    findViewById(R.id.notes_row).setVisibility(View.VISIBLE);
                    findViewById(R.id.notes_separator).setVisibility(View.VISIBLE);
                }
    		}
    		
            if ( notes != null && notes.trim().length() > 0){
                tempTextView = (TextView)findViewById(R.id.notes);
                tempTextView.setAutoLinkMask(Linkify.ALL);
                tempTextView.setText(notes);
                findViewById(R.id.notes_row).setVisibility(View.VISIBLE);
                findViewById(R.id.notes_separator).setVisibility(View.VISIBLE);
            }
            
            // setupReminders runs only when appointment details exist, so items without them keep
            // the reminder rows as the layout defines them.
            if ( apptDetails != null ){
            	setupReminders(household);
            }
            
            // Each time and duration is written to both the normal and the "repeats" views, so
            // whichever set of rows ends up visible shows the same values.
            if ( isAppt ){
        		// display start time
        		boolean is24HourFormat = DateFormat.is24HourFormat(this);
        		String startTimeString = mCalendarItem.getStartTimeDisplay(resources, is24HourFormat);
        		TextView tempTextView2 = (TextView)findViewById(R.id.start_time);
                tempTextView2.setText(startTimeString);
                TextView tempTextView3 = (TextView)findViewById(R.id.repeats_start_time);
                tempTextView3.setText(startTimeString);
                
                String endTimeDisplay = mCalendarItem.getEndTimeDisplay(is24HourFormat);
                TextView tempTextView4 = (TextView)findViewById(R.id.end_time);
                tempTextView4.setText(endTimeDisplay);
                TextView tempTextView5 = (TextView)findViewById(R.id.repeats_end_time);
                tempTextView5.setText(endTimeDisplay);
                String displayText = ActivityUtils.getDurationDisplay(resources, mCalendarItem.getDurationMinutes(), false);
                TextView tempTextView6 = (TextView)findViewById(R.id.duration);
                tempTextView6.setText(displayText);
                TextView tempTextView7 = (TextView)findViewById(R.id.repeats_duration);
                tempTextView7.setText(displayText);
        		
        		// display start date
        		TextView tempTextView8 = (TextView)findViewById(R.id.start_date);
                tempTextView8.setText(DateUtils.formatDate(mCalendarItem.getStartDay()));
        		        		                
                // get end date and format it
                if ( mCalendarItem.getDateSpan() > 0 ){
                    TextView tempTextView9 = (TextView)findViewById(R.id.end_date);
                    tempTextView9.setText(DateUtils.formatDate(mCalendarItem.getEndDay()));
                }                
            } 
            // Recurring non-birthday items show the occurrence date in the happens row and swap
            // the start, end and duration rows for the repeats rows.
            if ( isRecurring || isBDay ){
    			if ( isBDay ){
    				// show birth date info
    				if ( birthDetails != null ){
    				TextView tempTextView2 = (TextView)findViewById(R.id.birthdate);
                    String displayDate = birthDetails.getDisplayDate();
                	tempTextView2.setText(displayDate);
                	TextView tempTextView3 = (TextView)findViewById(R.id.current_age);
                	String displayAge = birthDetails.getDisplayAge(resources);
                	tempTextView3.setText(displayAge);
    				}
    			}
    			else {
    				// show happens date
    				TextView tempTextView2 = (TextView)findViewById(R.id.happens_date);
                    tempTextView2.setText(DateUtils.formatDate(mOccurrenceStartDay));
                    // show the 'happens on' section
                    findViewById(R.id.happens_row).setVisibility(View.VISIBLE);
                    findViewById(R.id.happens_separator).setVisibility(View.VISIBLE);
                    
                    findViewById(R.id.repeats_start_row).setVisibility(View.VISIBLE);
                    findViewById(R.id.repeats_end_row).setVisibility(View.VISIBLE);
                    
                    // hide the start/end
                    findViewById(R.id.start_row).setVisibility(View.GONE);
                    findViewById(R.id.end_row).setVisibility(View.GONE);
                    
                    findViewById(R.id.duration_row).setVisibility(View.GONE);
    			}
    		}
        
    		// The attendees row is always made visible, and removeAllViews clears earlier entries
    		// so a refill from dataUpdated does not add the attendees twice.
    		int color = resources.getColor(R.color.text_default);
    		PredicateLayout layout = (PredicateLayout) findViewById(R.id.attendees);
                 	
    		findViewById(R.id.attendees_row).setVisibility(View.VISIBLE);    		    		
                		
    		layout.removeAllViews();
                		
    		ActivityUtils.addAttendeeDisplay(this, mCalendarItem.getAttendeeSet(household, true), color, layout, R.layout.member_large, null);                		
    	}
    }
    
    /**
     * Past non-birthday items show the past-reminder explanation and fill no slots, so the final
     * loop hides all three rows. Otherwise up to three slots are filled, future reminders first
     * and then sent ones.
     */
    private void setupReminders(Household household){
        PhoneSettings phoneSettings = PhoneSettingsProvider.getInstance(this).getPhoneSettings();        
        
        int numberOfRemindersDisplayed = 0;
        boolean futureReminderDisplayed = false;
        final int rowCount = 3;
        if ( ActivityUtils.isCalendarItemInThePast(this.mCalendarItem) && ! mCalendarItem.isBirthday() ){
        	findViewById(R.id.reminder_explanation_row).setVisibility(View.GONE);
            findViewById(R.id.past_appointment_reminder_explanation_row).setVisibility(View.VISIBLE);
        }
        else {
            int[] futureReminders = mCalendarItem.getRemindersMinutesBeforeNotSent();
            int[] pastReminders = mCalendarItem.getRemindersMinutesBeforeSent();
    
            Resources resources = getResources();
            
            // display future reminders
            for ( int i = 0; i < futureReminders.length && numberOfRemindersDisplayed < rowCount; i++){
              
            	// When remindersSupported is false no future reminder is shown, though sent
            	// reminders can still fill the slots below.
            	if ( ActivityUtils.remindersSupported(this.mCalendarItem, household, phoneSettings, resources, this)){
            		// Reminder time is start minus minutes times 60000 ms: a 10:00 start with a
            		// 15-minute reminder gives 9:45, shown only if that is still ahead of now,
            		// while birthdays always show theirs.
            		long reminderStartMilliseconds = mCalendarItem.getStartDateTime().getTime() - futureReminders[i] * 60 * 1000;
            		if ( (reminderStartMilliseconds > System.currentTimeMillis()) || mCalendarItem.isBirthday() ){
            			// the reminder is still to come, or it's a birthday
            			if ( numberOfRemindersDisplayed < rowCount ){
            		
            				TextView tempReminderTextView = (TextView)findViewById(ViewCalendarItem.sViewReminderArray[numberOfRemindersDisplayed]);            	            
            				String displayText = ActivityUtils.getDurationDisplay(resources, futureReminders[i],true);
            				tempReminderTextView.setText(displayText);
            				futureReminderDisplayed = true;
            				numberOfRemindersDisplayed++;
            			}
            		}
            	}
            }
            
            // display past reminders
            for ( int j = 0; j < pastReminders.length && numberOfRemindersDisplayed < rowCount; numberOfRemindersDisplayed++, j++){
                TextView tempReminderTextView = (TextView)findViewById(ViewCalendarItem.sViewReminderArray[numberOfRemindersDisplayed]);            	            
                String durationText = ActivityUtils.getDurationDisplay(resources, pastReminders[j],true);
                String sentText = resources.getString(R.string.reminder_sent);
                tempReminderTextView.setText(durationText + sentText);
            	tempReminderTextView.setTextColor(resources.getColor(R.color.day_header_separator));
            }
            
            // display the No reminders message
            if ( numberOfRemindersDisplayed == 0 ){            
            	TextView tempReminderTextView = (TextView)findViewById(ViewCalendarItem.sViewReminderArray[numberOfRemindersDisplayed]);
            	tempReminderTextView.setText(resources.getString(R.string.no_reminder));
            	numberOfRemindersDisplayed++;
            }
            
            String reminderExplanation = ActivityUtils.getReminderRecipients(mCalendarItem, household, phoneSettings, resources, this);
            // The explanation row is hidden only when no future reminder was shown and the
            // recipients string is non-empty; in every other case it is filled with the reminder
            // explanation.
            if (!futureReminderDisplayed && reminderExplanation.length() != 0 ){
            	findViewById(R.id.reminder_explanation_row).setVisibility(View.GONE);
            }
            else {
            	// display explanation
            	TextView tempReminderTextView = (TextView)findViewById(R.id.reminder_explanation);
            	tempReminderTextView.setText(ActivityUtils.getReminderExplanation(mCalendarItem, household, phoneSettings, resources, this));
            }
        }
        
        // hide unused rows
        for (; numberOfRemindersDisplayed < rowCount; numberOfRemindersDisplayed++) {
            findViewById(ViewCalendarItem.sReminderRowArray[numberOfRemindersDisplayed]).setVisibility(View.GONE);
        }
    }
    
    /* Creates the menu items */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
            		
        if ( mCalendarItem.isAppointment() ){
            menu.add(0, MENU_NOTIFY, 0, R.string.menu_notify_family);
        }        
        
        if ( ! mCalendarItem.isReadOnly() ){        		
    		menu.add(Menu.NONE, MENU_EDIT, 0, R.string.menu_edit_appointment);
            menu.add(Menu.NONE, MENU_DELETE, 0, R.string.menu_delete_appointment);            
        }
        menu.add(0, MENU_REFRESH, 0, R.string.menu_refresh);        
        menu.add(0, MENU_HOME, 0, R.string.menu_home);
        
        return true;
    }

	/* Handles item selections */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case MENU_NOTIFY:
        	startNotifyFamilyActivity();
            return true;
        case MENU_EDIT:
        	editCalendarItem();
            return true;
        case MENU_DELETE:
        	deleteCalendarItem();        	
            return true;
        case MENU_REFRESH:
            // Refresh uses the same birthdays-versus-all-items choice as the lookup, for the day
            // this screen was opened with.
            CalendarProvider cp = CalendarProvider.getInstance(this.getApplicationContext());
        	if (ViewCalendarItemList.SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mFromView)){        		
        		cp.refresh(this.mSelectedDay, CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
        	}
        	else {
        		cp.refresh(this.mSelectedDay, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
        	}        	
        	return true;
        case MENU_HOME:
            // Opens the main activity without finishing this screen.
            startActivity(new Intent(getApplication(), CoziAndroid.class));
            return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    // Edit current item
    public void editAppointment(View view){
    	editCalendarItem();
    }
    
    public void notifyFamily(View view){
		startNotifyFamilyActivity();
    }
    
    private void startNotifyFamilyActivity(){
    	// The selected day is passed along with the item so the notification concerns the
    	// occurrence being viewed.
    	NotifyFamily.startNotifyFamilyActivity(this, mCalendarItem, this.mSelectedDay);
    }
    
    public void deleteAppointment(View view){
    	deleteCalendarItem();
    }
    
    public void done(View view){
        this.setResult(RESULT_OK);
        this.finish();
    }    
    
    /**
     * The dialog gets this activity as its listener; deletion goes through deleteConfirmed only
     * after the user confirms.
     */
    private void deleteCalendarItem(){
    	Dialog deleteDialog;
    	switch ( this.mFromView ){
    	case BIRTHDAYS_CAL_VIEW:
    		deleteDialog = ActivityUtils.getDeleteCalendarItemDialog(this, mCalendarItem, this, CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
    		break;
    	default:
    		deleteDialog = ActivityUtils.getDeleteCalendarItemDialog(this, mCalendarItem, this, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
    		break;
    	}
    	
        deleteDialog.show();
    }
    
    /**
     * Records the deletion with this screen as its creation context, then returns RESULT_OK to the
     * caller and closes.
     */
    public void deleteConfirmed(){
		AnalyticsUtils.trackEventWithCreationContext(this, "Cal Delete Appt", "View Appointment");
    	
        this.setResult(RESULT_OK);
        this.finish();
	}
    
    /**
     * Writes the same extra keys that retrieveCalendarItem reads, plus a creation context, and
     * starts the edit screen under ACTIVITY_EDIT.
     */
    private void editCalendarItem(){
		if ( mCalendarItem != null ){
			
 	        Intent i = new Intent(this, EditCalendarItem.class);
            i.putExtra(CalendarItem.class.getName(), mCalendarItem.getId());
            i.putExtra(Day.class.getName(), mSelectedDay);
            i.putExtra("mSelectedCalView", mFromView.ordinal());
            i.putExtra("filterMemberId", this.mFilterMemberId);
            i.putExtra("ExtraCreationContext", "View Appointment");
            this.startActivityForResult(i, ACTIVITY_EDIT);
 		}    	
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
                
        // Only a successful edit closes this screen, forwarding the edit screen's result intent; a
        // cancelled edit leaves it open.
        if (requestCode == ACTIVITY_EDIT && resultCode == RESULT_OK) {
            // edit returns RESULT_OK so we want to return RESULT_OK too,
            // passing its intent on
            setResult(resultCode, intent);
            finish();            
        }
    }

    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
	    // Calendar items are the only data type this screen declares.
	    return new ResourceState.CoziDataType[] {ResourceState.CoziDataType.CALENDAR_ITEM};
    }

    @Override
    public void dataUpdated() {
        retrieveCalendarItem();
        setupData();
    }
    
    @Override
    public void checkForErrors() {
        // Failed item updates are stored in the inherited mUpdateErrors, and dialog 101 is shown
        // when there is at least one.
        CalendarProvider calendarProvider = CalendarProvider.getInstance(getApplicationContext());
        mUpdateErrors = calendarProvider.getFailedCalendarItemUpdates();
        if ( mUpdateErrors != null && mUpdateErrors.size() > 0 ){
            doDialogShow(101);
        }
    }
    
    @Override
    protected void updateErrorDialogDismissed(){
        // Clearing the failed updates on dismissal keeps the same errors from opening the dialog
        // again on the next check.
        CalendarProvider.getInstance(getApplicationContext()).clearFailedCalendarItemUpdates();
    }
    
	@Override
	protected int[] getButtonsToCobrand(){
		// Edit, done, delete and notify are the buttons that get cobrand styling.
		return new int[]{R.id.edit, R.id.done, R.id.delete, R.id.notify};
	}
	
	@Override
	public boolean isEditActivity() {
		// Returns false because this screen only views the item; changes go through
		// EditCalendarItem.
		return false;
	}  
}
