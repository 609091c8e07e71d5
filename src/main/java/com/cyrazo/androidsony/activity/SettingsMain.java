/*
 * Drives the household settings screen. It loads a Household from the provider, or from JSON saved
 * in the instance state, and shows its members, name, postal code, time zone, photo, subscription
 * status and legal links. It tracks edits until the user confirms or cancels. When the
 * fullSettings extra is false, only the household-setup section and the member lists appear, and
 * the photo uploader, inline editors and time zone tables are never created. Edits arrive through
 * inline editors (onCloseEdit), child activities (onActivityResult) and photo uploads
 * (photoUploadComplete), and each path ends in updateConfirmState. Confirm hands the working
 * Household to HouseholdProvider, while cancel prompts first when Household.fieldChanged reports
 * edits.
 */
package com.cyrazo.androidsony.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidsony.CoziActivity;
import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.data.HouseholdProvider;
import com.cyrazo.androidsony.data.SubscriptionProvider;
import com.cyrazo.androidsony.model.Household;
import com.cyrazo.androidsony.model.HouseholdMember;
import com.cyrazo.androidsony.model.Model;
import com.cyrazo.androidsony.model.Photo;
import com.cyrazo.androidsony.model.Subscription;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.AlertUtils;
import com.cyrazo.androidsony.util.AnalyticsUtils;
import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.util.StringUtils;
import com.cyrazo.androidsony.widget.CoziAlertDialog;
import com.cyrazo.androidsony.widget.EditDialog;
import com.cyrazo.androidsony.widget.EditTextDialog;
import com.cyrazo.androidsony.widget.EditTimezoneDialog;
import com.cyrazo.androidsony.widget.PhotoUploader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SettingsMain extends CoziBaseActivity implements EditDialog.OnCloseEditListener,
          View.OnClickListener, PhotoUploader.PhotoUploadComplete {
	   // context menu items
    private static final int GALLERY_PHOTO = Menu.FIRST;
    /**
     * Item ids count up from Menu.FIRST so onContextItemSelected can switch on them; ids it does
     * not recognise are passed to the superclass.
     */
    private static final int CAMERA_PHOTO = Menu.FIRST + 1;
    private static final int REMOVE_PHOTO = Menu.FIRST + 2;


    /**
     * Bundle keys written in onSaveInstanceState and read back in setupData, so the working
     * household and the change flags survive recreation of the activity.
     */
    private static final String KEY_HOUSEHOLD_DATA = "household";
    private static final String KEY_DEVICE_SETTINGS_UPDATED = "deviceSettingsUpdated";
    private static final String KEY_TIME_ZONE_UPDATED = "timeZoneUpdated";
    private static final String KEY_POSTAL_CODE_UPDATED = "postalCodeUpdated";
    private static final String KEY_HOUSEHOLD_MEMBERS_ADDED = "householdMembersAdded";
    
	/**
	 * Intent extra that selects the layout mode: absent or true gives full settings, and false
	 * shows only the household setup section.
	 */
	static final String EXTRA_FULL_SETTINGS = "fullSettings";

	// dialogs
    private static final int DIALOG_PHOTO_UPLOAD_FAILED = 201;
	/**
	 * Dialog ids passed to doDialogShow and built in onCreateDialog; any other id falls through to
	 * the superclass's onCreateDialog.
	 */
	private static final int DIALOG_CONFIRM_CANCEL = 202;
    private static final int DIALOG_LEARN_MORE = 203;
    private static final int DIALOG_ENTER_POSTAL_CODE = 204;
 
	private static final String LOG = "activity";
	
	/**
	 * Tags set on the add-member row buttons; onClick forwards the tag as the memberId extra, so
	 * SettingsEditMember receives one of these strings for a new member.
	 */
	static final String KEY_NEW_OTHER = "newOther";
	static final String KEY_NEW_ADULT = "newAdult";

	// data
	private Household mHousehold;
	// views
	private ScrollView mScrollView;
	/**
	 * Inline editors created only in full mode by setupTextFields; onCloseEdit compares against
	 * them by identity to decide which flag to set.
	 */
	private EditPostalCodeDialog mNamePostal;
	private EditTimezoneDialog mTimezoneDialog;
	// time zone stuff
	private String[] mTimezoneIds;
	private String[] mTimezoneLabels;
	/**
	 * Position in the parallel id and label arrays whose id matches the household's time zone; it
	 * stays 0 when nothing matches, so the first label is shown.
	 */
	private int mTimezoneIndex = 0;
	// photo stuff
	private PhotoUploader mPhotoUploader;
	/**
	 * Defaults to true so that an intent without the extra opens the full settings.
	 */
	private boolean mIsFullSettings = true;
    /**
     * Change flags persisted across recreation. The postal, time-zone and member-count values feed
     * only the analytics event in buttonConfirm, while mDeviceSettingsUpdated also enables confirm
     * by itself.
     */
    private boolean mDeviceSettingsUpdated = false;
    private boolean mTimeZoneUpdated = false;
    private boolean mPostalCodeUpdated = false;
    /**
     * Running total of members added over all trips to the member editor; it only grows and is not
     * reduced when members are removed.
     */
    private int mHouseholdMembersAdded = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		// The extra is read only when present; otherwise mIsFullSettings keeps its default of
		// true.
		if ((getIntent().getExtras() != null) && (getIntent().hasExtra(EXTRA_FULL_SETTINGS))) {
		    mIsFullSettings = getIntent().getBooleanExtra(EXTRA_FULL_SETTINGS, true);		    
		}
        // Views must exist before setupData toggles their visibility and fills them, and confirm
        // state is computed last, once mHousehold is loaded.
        setupViews();
        setupData(savedInstanceState);
        updateConfirmState();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Requests the offering and the current subscription on each resume and discards the
		// return values; setupSubscriptionStatus reads the subscription again below in full mode.
		SubscriptionProvider subProvider = SubscriptionProvider.getInstance(this);
		subProvider.getSubscriptionOffering();
		subProvider.getSubscription();
		// The uploader exists only in full mode. It listens for the two upload broadcast actions
		// while the screen is resumed, then checks for an upload that has already completed.
		if (mPhotoUploader != null) {
	        IntentFilter filter = new IntentFilter();
	        filter.addAction("com.cyrazo.androidsony.actions.PHOTO_UPLOADED");
	        filter.addAction("com.cyrazo.androidsony.actions.PHOTO_UPLOAD_ERROR");
	        registerReceiver(mPhotoUploader,  filter);
	        mPhotoUploader.checkForUploadComplete();
		}
        // Member rows are rebuilt on every resume, so member lists merged in onActivityResult,
        // which runs before onResume, are shown.
        setUpMembers();
        if (mIsFullSettings) {
            setupSubscriptionStatus();
        }
	}
	
	@Override
	public void onPause() {
	    // Uses the same null check as the registration in onResume, so register and unregister
	    // stay paired.
	    if (mPhotoUploader != null) {
	        unregisterReceiver(mPhotoUploader);	            
	    }
	    super.onPause();
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    // The household is stored as JSON and rebuilt by setupData with new Household(json), so
	    // unsaved edits survive rotation.
	    if (mHousehold != null) {
	    	outState.putString(KEY_HOUSEHOLD_DATA, mHousehold.getJSONString());	    	
	    }
	    if (mPhotoUploader != null) {
	        mPhotoUploader.onSaveInstanceState(outState);
	    }
        outState.putBoolean(KEY_DEVICE_SETTINGS_UPDATED, mDeviceSettingsUpdated);
        outState.putBoolean(KEY_TIME_ZONE_UPDATED, mTimeZoneUpdated);
        outState.putBoolean(KEY_POSTAL_CODE_UPDATED, mPostalCodeUpdated);
        outState.putInt(KEY_HOUSEHOLD_MEMBERS_ADDED, mHouseholdMembersAdded);
	}
	
	private void setupViews() {
		// set the content view
		setContentView(R.layout.settings_main, R.layout.settings_main_content, R.layout.save_cancel_toolbar);
        ((Button)findViewById(R.id.confirm)).setText(R.string.button_confirm);
		mScrollView = (ScrollView)findViewById(R.id.scroll_view);
        // Large-screen layouts get a separate header view that carries the settings title.
        if (mPageLayout.isLargeScreenDevice()) {
	        View header = mPageLayout.setWhitePaneHeaderView(R.layout.edit_header, true);
	        TextView tv = (TextView)header.findViewById(R.id.edit_header);
	        if (tv != null) {
	            tv.setText(R.string.header_settings);   
	        }        	
        }
        TextView tv = (TextView) findViewById(R.id.version_code);
        // Fallback shown when the package info lookup throws.
        String versionName = "X.X";
        try{
           PackageInfo pInfo = getPackageManager().getPackageInfo("com.cyrazo.androidsony",0);
           versionName = pInfo.versionName; 
        }
        catch(Exception e)
        {
            LogUtils.e(this, LOG, "problem retrieving package info", e);
        }
        // The text reads as the version label, the version name, and then the service description
        // in parentheses.
        tv.setText(getResources().getString(R.string.label_version) + " " + versionName + " (" + getResources().getString(R.string.service_description) + ")");
        setupTitleBar();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
		        ContextMenu.ContextMenuInfo menuInfo) {
		    super.onCreateContextMenu(menu, v, menuInfo);
		    menu.add(0, GALLERY_PHOTO, 0, R.string.menu_gallery_photo);
		    // The camera item is offered only on devices that report a camera feature.
		    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
		        menu.add(0, CAMERA_PHOTO, 0, R.string.menu_camera_photo);
		    }
		    // The remove item is added only when the household already has a photo.
		    if (mHousehold != null && mHousehold.getPhoto() != null) {
		        menu.add(0, REMOVE_PHOTO, 0, R.string.menu_remove_photo);
		    }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem mi) {
	    boolean handled = true;
	    switch (mi.getItemId()) {
	    case GALLERY_PHOTO:
	        mPhotoUploader.doGalleryAction();
	        break;
	    case CAMERA_PHOTO:
	        mPhotoUploader.doCameraAction();
	        break;
	    // Besides telling the uploader, the photo is cleared on the working household and confirm
	    // state is recomputed, because the household itself changed.
	    case REMOVE_PHOTO:
	        mPhotoUploader.doRemovePhoto();
	        mHousehold.setPhoto(null);
	        updateConfirmState();
	        break;
	    default:
	    	handled = super.onContextItemSelected(mi);
	    }
	    return handled;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	        Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored entirely, including the confirm refresh.
		if (resultCode == Activity.RESULT_OK) {
			// Maps the request code back to the CoziActivity constant whose getId() was passed to
			// startActivityForResult.
			CoziActivity coziActivity = CoziActivity.getCoziActivity(requestCode);
			switch (coziActivity) {
			case ACTIVITY_CAPTURE_IMAGE:
			case ACTIVITY_PHOTO_PICKED_WITH_DATA:
                mPhotoUploader.doOnActivityResult(requestCode, data);
                break;
			case ACTIVITY_EDIT_MEMBER:
			    // refresh data
                Household newHousehold = HouseholdProvider.getInstance(this).getHousehold();
                int newCount = newHousehold.getHouseholdMemberCount();
                int oldCount = mHousehold.getHouseholdMemberCount();
                // Example: 3 members before and 4 after adds 1 to the total; a drop from 4 to 3
                // adds nothing.
                if (newCount > oldCount) {
                    mHouseholdMembersAdded += (newCount - oldCount);
                }
                // replace all of the adult members
                mHousehold.clearAdults();
                List<HouseholdMember> adults = newHousehold.getAdults();
                for (HouseholdMember adult : adults) {
                    mHousehold.addAdult(adult);
                }

			    // replace all of the other members
                mHousehold.clearOthers();
                List<HouseholdMember> others = newHousehold.getOthers();
                for (HouseholdMember other : others) {
                    mHousehold.addOther(other);
                }
				break;
			case ACTIVITY_UPDATE_DEVICE_SETTINGS:
			    // Device notification settings are not stored on Household, so this flag alone is
			    // what lets confirm turn on after that screen returns.
			    mDeviceSettingsUpdated = true;
			    break;
			default:
			    break;
			}
			// turn on confirm button if any of the fields changed
			updateConfirmState();
		}
	}
	
	public void buttonConfirm(View v) {
        // Records, as strings, whether the name/postal and time zone editors were closed and how
        // many members were added, before the save.
        AnalyticsUtils.trackEvent(this, "Settings Saved", new String[] { "Change Postal Code", "Change Time Zone", "Members Added" },
                new String[] { String.valueOf(mPostalCodeUpdated), String.valueOf(mTimeZoneUpdated), String.valueOf(mHouseholdMembersAdded) });
		// The whole working household goes to the provider, and RESULT_OK tells the caller that a
		// save happened.
		HouseholdProvider.getInstance(this).updateHousehold(mHousehold);
		this.setResult(Activity.RESULT_OK);
		this.finish();
	}
	
	public void buttonCancel(View v) {
		// Prompts only when the household has edits and no photo upload is running; with no edits,
		// or during an upload, it cancels at once.
		if (fieldChanged() &&
		    (mPhotoUploader == null ||  (!mPhotoUploader.isPhotoUploading()))) {
		    doDialogShow(DIALOG_CONFIRM_CANCEL);
		} else {
			this.setResult(RESULT_CANCELED);
			this.finish();
		}
	}
	
	public void onLearnMoreClick(View v) {
	    doDialogShow(DIALOG_LEARN_MORE);
	    AnalyticsUtils.trackEvent(this, "Time Zone Learn More Click");
	}
	
	@Override
    public void onBackPressed() {
        // Back behaves like Cancel, so the discard prompt also guards the system back key.
        buttonCancel(null);
    }	
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        CoziAlertDialog cad;
        switch (id) {
        case DIALOG_PHOTO_UPLOAD_FAILED:
            // Yes restarts the upload through the uploader, and Cancel reports the failure back to
            // it.
            CoziAlertDialog uploadFailedDialog = new CoziAlertDialog(this, true, false);
            uploadFailedDialog.setTitle(R.string.message_error_photo_upload);
            uploadFailedDialog.setMessage(R.string.message_try_again);
            uploadFailedDialog.setOkButtonText(R.string.button_yes);
            uploadFailedDialog.setCancelButtonText(R.string.button_cancel);
            uploadFailedDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                @Override
                public void onButtonClick() {
                    mPhotoUploader.doPhotoUpload();
                }                
            });
            uploadFailedDialog.setCancelHandler(new CoziAlertDialog.AlertButtonHandler() {
                @Override
                public void onButtonClick() {
                    mPhotoUploader.photoUploadFailed();
                }                
            });        
            dialog = uploadFailedDialog;
            break;
        case DIALOG_CONFIRM_CANCEL:
            // Only Yes has a handler, and it discards the edits by finishing with RESULT_CANCELED.
            CoziAlertDialog cancelDialog = new CoziAlertDialog(this, true);
            cancelDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {

                @Override
                public void onButtonClick() {
                	setResult(RESULT_CANCELED);
                    finish();                    
                }
            });
            cancelDialog.setTitle(R.string.message_confirm_cancel_settings_main);
            cancelDialog.setOkButtonText(R.string.button_yes);
            cancelDialog.setCancelButtonText(R.string.button_no);
            dialog = cancelDialog;
            break;
        case DIALOG_LEARN_MORE:
            cad = new CoziAlertDialog(this, false);
            cad.setTitle(R.string.message_time_zone_learn_more_title);
            cad.setMessage(R.string.message_time_zone_learn_more_message);
            cad.setOkButtonText(R.string.button_ok);
            dialog = cad;
            break;
        // Shown by EditPostalCodeDialog.validate when ActivityUtils.validPostalCode rejects the
        // entered code.
        case DIALOG_ENTER_POSTAL_CODE:
            cad = new CoziAlertDialog(this, false);
            cad.setTitle(R.string.message_incorrect_postal_code);
            cad.setOkButtonText(R.string.button_ok);
            dialog = cad;
            break;            
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
       
    private void setUpMembers() {
        // Both containers are emptied first because this runs on every resume; otherwise rows
        // would be appended again each time.
        List<HouseholdMember> adults = mHousehold.getAdults();
        ViewGroup adultsContainer = (ViewGroup)findViewById(R.id.household_adults);
        adultsContainer.removeAllViews();
        if ((adults != null) && (adults.size() > 0)) {
            ActivityUtils.addAttendeeDisplay(this, adults, null, getResources().getColor(R.color.text_default), adultsContainer,
       	         R.layout.settings_member, this, true);
            if (!mIsFullSettings) {
                adultsContainer.getChildAt(1).requestFocus();
            }
                            
        }
        // An add-adult row follows the list only while there are fewer than two adults, so with 2
        // adults none is offered; its button is tagged KEY_NEW_ADULT for onClick.
        if ((adults == null) || (adults.size() < 2)) {
            getLayoutInflater().inflate(R.layout.form_separator, adultsContainer);
            // Inflated without attaching and added after the separator so it sits below it; the
            // icon frame is hidden because no member photo exists yet.
            View layout = getLayoutInflater().inflate(R.layout.settings_member, adultsContainer, false);
            FrameLayout fl = (FrameLayout)layout.findViewById(R.id.icon);
            fl.setVisibility(View.GONE);
            TextView tv = (TextView)layout.findViewById(R.id.name);
            tv.setText(R.string.label_add_adult);
            adultsContainer.addView(layout);
            View button = layout.findViewById(R.id.member_button);
            button.setOnClickListener(this);
            button.setTag(KEY_NEW_ADULT);
        }
        List<HouseholdMember> others = mHousehold.getOthers();
        ViewGroup othersContainer = (ViewGroup)findViewById(R.id.household_others);
        othersContainer.removeAllViews();
        if ((others != null) && (others.size() > 0)) {
            ActivityUtils.addAttendeeDisplay(this, others, null, getResources().getColor(R.color.text_default), othersContainer,
       	         R.layout.settings_member, this, true);   
        }
        // Same pattern for other members with a cap of ten: with 9 others the add row appears, and
        // with 10 it does not.
        if ((others == null) || (others.size() < 10)) {
            getLayoutInflater().inflate(R.layout.form_separator, othersContainer);
            View layout = getLayoutInflater().inflate(R.layout.settings_member, othersContainer, false);
            FrameLayout fl = (FrameLayout)layout.findViewById(R.id.icon);
            fl.setVisibility(View.GONE);
            TextView tv = (TextView)layout.findViewById(R.id.name);
            tv.setText(R.string.label_add_family_member);
            othersContainer.addView(layout);
            View button = layout.findViewById(R.id.member_button);
            button.setOnClickListener(this);
            button.setTag(KEY_NEW_OTHER);
        }
    }

    private void setUpFullSettings(Bundle savedInstanceState) {
        // The uploader starts from the household's current photo and restores its own state from
        // the bundle.
        mPhotoUploader = new PhotoUploader(this, savedInstanceState, mHousehold.getPhoto());
        
        final Resources resources = getResources();
        mTimezoneIds = resources.getStringArray(R.array.time_zone_ids);
        mTimezoneLabels = resources.getStringArray(R.array.time_zone_labels);
        String timeZoneId = mHousehold.getTimeZone();
        // Linear search for the stored id; if it matches the third entry the index becomes 2, and
        // an unknown or null id leaves the index at 0.
        for (int i = 0 ; i < mTimezoneIds.length; i++) {
            if (mTimezoneIds[i].equals(timeZoneId)) {
                mTimezoneIndex = i;
                break;
            }                               
        }
        TextView nameText = (TextView) findViewById(R.id.view_name);
        nameText.setText(mHousehold.getHouseholdName());
        TextView postalText = (TextView) findViewById(R.id.view_postal);
        postalText.setText(mHousehold.getPostalCode());
        TextView timeZoneText = (TextView) findViewById(R.id.view_time_zone);
        timeZoneText.setText(mTimezoneLabels[mTimezoneIndex]);
        
        mPageLayout.setTitle(resources.getString(R.string.header_settings));
        // mDialogs comes from the base class and is created here if needed, because
        // setupTextFields uses its size as each editor's index.
        if (mDialogs == null) {
            mDialogs = new ArrayList<>();
        }

        setupTextFields();
        // set up terms
        TextView terms = (TextView) findViewById(R.id.view_terms);
        // LinkMovementMethod is what routes taps on the TextView to the ClickableSpans below.
        terms.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
        
        // The privacy and terms labels become one line holding two clickable spans separated by "
        // | ", and each span opens CoziWebView with its page and header title.
        ClickableSpan privacyPolicyClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                CoziWebView.showWebView(SettingsMain.this, "http://www.family-app.example/privacy-Policy.htm", resources.getString(R.string.header_privacy));
            }
        };
        SpannableString privacySpan = new SpannableString(resources.getString(R.string.header_privacy));
        privacySpan.setSpan(privacyPolicyClick, 0, privacySpan.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBuilder.append(privacySpan);
        spanBuilder.append(" | ");
        ClickableSpan termsOfUseClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                CoziWebView.showWebView(SettingsMain.this, "http://www.family-app.example/Terms-Of-Use.htm", resources.getString(R.string.header_terms));
            }
        };
        
        SpannableString termsSpan = new SpannableString(resources.getString(R.string.header_terms));
        termsSpan.setSpan(termsOfUseClick, 0, termsSpan.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBuilder.append(termsSpan);
        terms.setText(spanBuilder);
        
        // give focus to photo
        findViewById(R.id.photo_wrapper).requestFocus();                
    }	
    
    private void setupSubscriptionStatus() {
        // Shows the premium status text that CobrandProvider derives from the current
        // subscription.
        Subscription sub = SubscriptionProvider.getInstance(this).getSubscription();
        ActivityUtils.setupSubscriptionInformationBlock(this, R.id.subscription_status, R.id.label_subscription_status, R.id.view_subscription_status,
                CobrandProvider.getInstance(this).getPremiumStatusText(sub), null);
    }
    
	private void setupData(Bundle savedInstanceState) {
		// Restored state takes precedence over the provider, so unsaved edits and change flags
		// come back after recreation.
		if (savedInstanceState != null) {
            String json = savedInstanceState.getString(KEY_HOUSEHOLD_DATA);
            mHousehold = new Household(json);
            mDeviceSettingsUpdated = savedInstanceState.getBoolean(KEY_DEVICE_SETTINGS_UPDATED);
            mTimeZoneUpdated = savedInstanceState.getBoolean(KEY_TIME_ZONE_UPDATED);
            mPostalCodeUpdated = savedInstanceState.getBoolean(KEY_POSTAL_CODE_UPDATED);
            mHouseholdMembersAdded = savedInstanceState.getInt(KEY_HOUSEHOLD_MEMBERS_ADDED);
        }
        else {
            mHousehold = HouseholdProvider.getInstance(this).getHousehold();
    	}
        // Full mode shows both full_settings sections and hides setup_household, and setup mode
        // swaps the two.
        int fullSettingsVisibility = View.VISIBLE;
        int setupHouseholdVisibility = View.GONE;
        if (!mIsFullSettings) {
            // swap visibility
            fullSettingsVisibility = View.GONE;
            setupHouseholdVisibility = View.VISIBLE;
        }
        View v = findViewById(R.id.full_settings);
        v.setVisibility(fullSettingsVisibility);
        View v2 = findViewById(R.id.full_settings_2);
        v2.setVisibility(fullSettingsVisibility);
        View v3 = findViewById(R.id.setup_household);
        v3.setVisibility(setupHouseholdVisibility);
        if (mIsFullSettings) {
            setUpFullSettings(savedInstanceState);
        }
        else {
            mPageLayout.setTitle(getResources().getString(R.string.header_setup_household));
        }
	}
	
    private void setupTextFields() {
        // set up name, time zone and postal code
        Class householdClass = mHousehold.getClass();
        try {
            List<Method> namePostalMethods = new ArrayList<Method>();
            namePostalMethods.add(householdClass.getDeclaredMethod("setHouseholdName", String.class));
            namePostalMethods.add(householdClass.getDeclaredMethod("setPostalCode", String.class));
            // Each editor's index is the size of mDialogs just before it is added, which makes it
            // that editor's position in the list.
            mNamePostal = new EditPostalCodeDialog(this, mDialogs.size(), R.layout.settings_name_postal, mScrollView,
                    (RelativeLayout)findViewById(R.id.name_postal_time), mHousehold, namePostalMethods);
            mNamePostal.setText(0, mHousehold.getHouseholdName());
            mNamePostal.setText(1, mHousehold.getPostalCode());
            mDialogs.add(mNamePostal);
            mTimezoneDialog = new EditTimezoneDialog(this, mDialogs.size(), mScrollView,
                    (RelativeLayout)findViewById(R.id.name_time_zone), mHousehold);
         
            mDialogs.add(mTimezoneDialog);
        }
        catch (SecurityException se) {
            LogUtils.log(LOG, "problem retrieving method", se);
        }
        catch (NoSuchMethodException nsme) {
            LogUtils.log(LOG, "problem retrieving method", nsme);
        }
    }
		

	@Override
    public void photoUploadComplete(Photo photo) {
        // A null photo means the upload failed, and the user is then offered a retry through
        // DIALOG_PHOTO_UPLOAD_FAILED.
        if (photo != null) {
            mHousehold.setPhoto(photo);
            updateConfirmState();
        } else {
            doDialogShow(DIALOG_PHOTO_UPLOAD_FAILED);
        }
    }

	@Override
	public void onClick(View v) {
		// edit member
		String memberId = (String)v.getTag();
	    Intent intent = new Intent(this, SettingsEditMember.class);
        intent.putExtra("memberId", memberId);
        // This request code returns control to the ACTIVITY_EDIT_MEMBER case of onActivityResult.
        startActivityForResult(intent, CoziActivity.ACTIVITY_EDIT_MEMBER.getId());
        Log.d("CLICKED: ", memberId);
	}

	public void onClose() {
	    // Scrolls back to the top of the form after an inline editor closes.
	    mScrollView.smoothScrollTo(0, 0);		
	}

	@Override
	public ResourceState.CoziDataType[] getDataTypes() {
		// Household is the only data type this screen reports to the base class.
		return new ResourceState.CoziDataType[] { ResourceState.CoziDataType.HOUSEHOLD };
	}

	@Override
	public void dataUpdated() {
	}
	
    @Override
    public void checkForErrors() {
        // Only the first failed household update is shown. A title equal to the duplicate-email
        // message picks dialog 108, and any other title picks 101; neither id is handled in
        // onCreateDialog here, so the superclass builds them.
        HouseholdProvider provider = HouseholdProvider.getInstance(getApplicationContext());
        mUpdateErrors = provider.getFailedHouseholdUpdates();
        if ((mUpdateErrors != null) && (mUpdateErrors.size() > 0)) {
            AlertUtils.updateUpdateErrorMessaging(this, mUpdateErrors.get(0), mHousehold);
            if (getString(R.string.message_email_duplicate_title).equals(mUpdateErrors.get(0).getDialogTitle())) {
            	doDialogShow(108);
            } else {
            	doDialogShow(101);   
            }
        }
    }
	
	@Override
	protected void updateErrorDialogDismissed() {
	    // Clearing the provider's failed list once the error dialog is dismissed keeps
	    // checkForErrors from showing the same failure again.
	    HouseholdProvider provider = HouseholdProvider.getInstance(getApplicationContext());
	    provider.clearFailedHouseholdUpdates();
	}
	
	@Override
    public void onCloseEdit(EditDialog dialog) {
        // The postal flag is set whenever the name/postal editor closes, whether or not the postal
        // code itself changed.
        if (dialog == mNamePostal) {
        	mPostalCodeUpdated = true;
        }
        else if (dialog == mTimezoneDialog) {
        	mTimeZoneUpdated = true;
        }        
        updateConfirmState();
    }
	
	@Override
	public void updateConfirmState() {
	    View confirm = findViewById(R.id.confirm);
	    if (confirm != null) {
	    	// Enabled when the household reports edits or notification settings were changed, and
	    	// never while a photo is uploading; in setup mode the uploader is null, so only the
	    	// first condition counts.
	    	confirm.setEnabled((fieldChanged() || mDeviceSettingsUpdated) && 
                    (mPhotoUploader == null || (!mPhotoUploader.isPhotoUploading())));	            
	    }
	}

	private boolean fieldChanged() {
	    return mHousehold.fieldChanged();
	}
	
	@Override
	protected int[] getButtonsToCobrand() {
	   return new int[]{ R.id.confirm, R.id.cancel, R.id.sign_out};
	}
	
	@Override
	public void setupCobrand() {
		super.setupCobrand();
		CobrandProvider cp = CobrandProvider.getInstance(this);
		String trademark = cp.getCobrandTrademarkLegal();
		// The trademark line stays hidden unless the provider returns non-empty text and the
		// layout contains that view.
		if (!StringUtils.isNullOrEmpty(trademark)) {
			TextView tv = (TextView)findViewById(R.id.cobrand_tradmark);
			if (tv != null) {
				tv.setText(trademark);
				tv.setVisibility(View.VISIBLE);
			}
		}
	}	
	
	@Override
	public boolean isEditActivity() {		
		return true;
	}
	
	public void buttonSetNotifications(View v) {
	    //send out to set notifications!
	    setNotifications();		    
	}
	
    private void setNotifications() {
        // The result comes back to the ACTIVITY_UPDATE_DEVICE_SETTINGS case, which sets
        // mDeviceSettingsUpdated.
        Intent intent = new Intent(this, SettingsEditDeviceNotifications.class);
        AnalyticsUtils.trackEventWithCreationContext(this, "ODN View", "Settings");
        startActivityForResult(intent, CoziActivity.ACTIVITY_UPDATE_DEVICE_SETTINGS.getId());
    }	
    
    /**
     * Name and postal code editor whose validation checks only the postal code field.
     */
    private static class EditPostalCodeDialog extends EditTextDialog {

        public EditPostalCodeDialog(Activity activity, int index, int editLayoutId,
                ScrollView scrollView, ViewGroup displayViews, Model model, List<Method> setters) {
            super(activity, index, editLayoutId, scrollView, displayViews, model, setters);
        }
        
        @Override
        protected boolean validate() {
            // Index 1 is the postal code field, matching the setter order in setupTextFields; an
            // invalid code shows DIALOG_ENTER_POSTAL_CODE and returns false.
            String postalCode = mEdits.get(1).getText().toString();
            boolean validPostalCode = ActivityUtils.validPostalCode(postalCode);
            if (!validPostalCode) {
                getActivity().doDialogShow(DIALOG_ENTER_POSTAL_CODE);
            }
            return validPostalCode;
        }    	
    }
}
