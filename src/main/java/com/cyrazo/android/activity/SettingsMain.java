/*
 * Activity for editing household settings: adult and other members, the household photo, name and
 * postal code, time zone, device notifications and subscription status. onCreate reads
 * EXTRA_FULL_SETTINGS, builds the layout, then loads the household from saved state or
 * HouseholdProvider, and in full mode also sets up the photo uploader, time zone data, edit
 * dialogs and legal links. Every edit changes mHousehold in place, and updateConfirmState enables
 * Confirm only when something changed and no photo upload is running. Confirm hands mHousehold to
 * HouseholdProvider.updateHousehold and finishes with RESULT_OK, while cancel or back asks first
 * if fields changed. Analytics flags build up across edits and survive recreation through
 * onSaveInstanceState.
 */
package com.cyrazo.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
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

import com.cyrazo.android.CoziActivity;
import com.cyrazo.android.R;
import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.data.SubscriptionProvider;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.HouseholdMember;
import com.cyrazo.android.model.Model;
import com.cyrazo.android.model.Photo;
import com.cyrazo.android.model.Subscription;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.AlertUtils;
import com.cyrazo.android.util.AnalyticsUtils;
import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.StringUtils;
import com.cyrazo.android.widget.CoziAlertDialog;
import com.cyrazo.android.widget.EditDialog;
import com.cyrazo.android.widget.EditTextDialog;
import com.cyrazo.android.widget.EditTimezoneDialog;
import com.cyrazo.android.widget.PhotoUploader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SettingsMain extends CoziBaseActivity implements EditDialog.OnCloseEditListener, View.OnClickListener, PhotoUploader.PhotoUploadComplete {

	/**
	 * Item ids for the photo context menu, matched again in onContextItemSelected; only their
	 * distinctness matters.
	 */
	private static final int CAMERA_PHOTO = 2;
    private static final int GALLERY_PHOTO = 1;
    private static final int REMOVE_PHOTO = 3;
	private static final String LOG = "activity";
	/**
	 * Dialog ids passed to doDialogShow and built in onCreateDialog; any other id is handed to the
	 * superclass there.
	 */
	private static final int DIALOG_PHOTO_UPLOAD_FAILED = 201;
	private static final int DIALOG_CONFIRM_CANCEL = 202;
	private static final int DIALOG_LEARN_MORE = 203;
	private static final int DIALOG_ENTER_POSTAL_CODE = 204;
	
	/**
	 * Tags set on the add rows in setUpMembers; onClick sends the tag as the memberId extra, so
	 * these values go in place of an existing member id.
	 */
	static final String KEY_NEW_ADULT = "newAdult";
	static final String KEY_NEW_OTHER = "newOther";
	/**
	 * Intent extra: false shows only the setup-household section and skips the full-settings
	 * setup; if the extra is absent the activity stays in full mode.
	 */
	static final String EXTRA_FULL_SETTINGS = "fullSettings";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in setupData.
	 */
	private static final String KEY_HOUSEHOLD_DATA = "household";
	private static final String KEY_DEVICE_SETTINGS_UPDATED = "deviceSettingsUpdated";
	private static final String KEY_TIME_ZONE_UPDATED = "timeZoneUpdated";
	private static final String KEY_POSTAL_CODE_UPDATED = "postalCodeUpdated";
	private static final String KEY_HOUSEHOLD_MEMBERS_ADDED = "householdMembersAdded";
	
	/**
	 * Working copy of the household; edits change it in place and buttonConfirm sends it to the
	 * provider.
	 */
	private Household mHousehold;
	
	/**
	 * Created only in full settings mode, so it stays null in setup-household mode; onResume,
	 * onPause, buttonCancel and updateConfirmState test for null before using it.
	 */
	private PhotoUploader mPhotoUploader;
	/**
	 * Parallel arrays from resources: the label at index i belongs to the id at index i.
	 */
	private String[] mTimezoneIds;
	private String[] mTimezoneLabels;
	/**
	 * Stays 0 when the household time zone matches no id, so the first label is shown.
	 */
	private int mTimezoneIndex = 0;
	
	private EditPostalCodeDialog mNamePostal;
	private EditTimezoneDialog mTimezoneDialog;
	private boolean mIsFullSettings = true;

	// analytics tracking items
	private boolean mDeviceSettingsUpdated = false;
	/**
	 * Analytics flags set in onCloseEdit and reported by buttonConfirm.
	 */
	private boolean mTimeZoneUpdated = false;
	private boolean mPostalCodeUpdated = false;
	/**
	 * Only ever grows; removing members in the edit screen never lowers it.
	 */
	private int mHouseholdMembersAdded = 0;
	private ScrollView mScrollView;

	//=== Standard Overrides ===========================================================
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getIntent().getExtras() != null && getIntent().hasExtra(EXTRA_FULL_SETTINGS)) {
			mIsFullSettings = getIntent().getBooleanExtra(EXTRA_FULL_SETTINGS, true);
		}
		// Order matters: the views must exist before setupData finds them, and updateConfirmState
		// needs mHousehold, which setupData loads.
		setupViews();
		setupData(savedInstanceState);
		updateConfirmState();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		SubscriptionProvider subProvider = SubscriptionProvider.getInstance(this);
		subProvider.getSubscriptionOffering();
		subProvider.getSubscription();

		// The receiver is registered here and unregistered in onPause under the same null check,
		// so the two calls stay paired. After registering, the uploader is asked to check whether
		// its upload has completed.
		if (mPhotoUploader != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.cyrazo.android.actions.PHOTO_UPLOADED");
			filter.addAction("com.cyrazo.android.actions.PHOTO_UPLOAD_ERROR");
			registerReceiver(mPhotoUploader, filter);
			mPhotoUploader.checkForUploadComplete();
		}
		// Member rows are rebuilt on every resume so the list shows the current mHousehold
		// members.
		setUpMembers();
        if (mIsFullSettings) {
            setupSubscriptionStatus();
        }
      }

	@Override
	public void onPause() {
		if (mPhotoUploader != null) {
			unregisterReceiver(mPhotoUploader);
		}
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		// The household is saved as JSON; setupData rebuilds it with new Household(json).
		if (mHousehold != null) {
			outState.putString(KEY_HOUSEHOLD_DATA, mHousehold.getJSONString());
		}
		if (mPhotoUploader != null) {
			// The uploader writes its own state here and gets the same bundle back through its
			// constructor in setUpFullSettings.
			mPhotoUploader.onSaveInstanceState(outState);
		}
		
		outState.putBoolean(KEY_DEVICE_SETTINGS_UPDATED, mDeviceSettingsUpdated);
		outState.putBoolean(KEY_TIME_ZONE_UPDATED, mTimeZoneUpdated);
		outState.putBoolean(KEY_POSTAL_CODE_UPDATED, mPostalCodeUpdated);
		outState.putInt(KEY_HOUSEHOLD_MEMBERS_ADDED, mHouseholdMembersAdded);
	}

	/** 
	 * Configure the views on the page
	 */
	private void setupViews() {
		setContentView(R.layout.settings_main, R.layout.settings_main_content, R.layout.save_cancel_toolbar);
		((Button)findViewById(R.id.confirm)).setText(R.string.button_confirm);
		
		mScrollView = (ScrollView) findViewById(R.id.scroll_view);
		
		if (mPageLayout.isLargeScreenDevice()) {
			// add the header on tablets
			View v = mPageLayout.setWhitePaneHeaderView(R.layout.edit_header, true);
			TextView name = (TextView)v.findViewById(R.id.edit_header);
			if (name != null) {
				name.setText(R.string.header_settings);
			}
		}
		
		// get the version code/number
		TextView tv = (TextView)findViewById(R.id.version_code);
		// Shown if the package lookup throws; the error is only logged.
		String versionName = "X.X";
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo("com.cyrazo.android", 0);
			versionName = pInfo.versionName;
		} catch(Exception e) {
			LogUtils.e(this, LOG, "problem retrieving package info", e);
		}
		// Text takes the form "<version label> <versionName> (<service description>)".
		tv.setText(getResources().getString(R.string.label_version) + " " + versionName + " ("+ getResources().getString(R.string.service_description) + ")");
		
		setupTitleBar();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.add(Menu.NONE, GALLERY_PHOTO, Menu.NONE, R.string.menu_gallery_photo);
		// The camera item is offered only when the device reports a camera feature.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			menu.add(Menu.NONE, CAMERA_PHOTO, Menu.NONE, R.string.menu_camera_photo);
		}
		// The remove item is added only when the household already has a photo.
		if (mHousehold != null && mHousehold.getPhoto() != null) {
			// Item ids become the menu item ids that onContextItemSelected switches on.
			menu.add(Menu.NONE, REMOVE_PHOTO, Menu.NONE, R.string.menu_remove_photo);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem mi) {

		boolean result = true;
		
		switch(mi.getItemId()) {
		case GALLERY_PHOTO:
			mPhotoUploader.doGalleryAction();
			break;

		case CAMERA_PHOTO:
			mPhotoUploader.doCameraAction();
			break;

		// Clears the photo in both the uploader and the household, then rechecks Confirm, since
		// the household may now report a change.
		case REMOVE_PHOTO:
			mPhotoUploader.doRemovePhoto();
			mHousehold.setPhoto(null);
			updateConfirmState();
			break;

		default:
			result = super.onContextItemSelected(mi);
			break;
		}
		
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK) {
			// Maps the request code back to its enum; request codes come from getId() values
			// passed to startActivityForResult.
			CoziActivity coziActivity = CoziActivity.getCoziActivity(requestCode);
			
			switch (coziActivity) {
				case ACTIVITY_EDIT_MEMBER:
					//Refresh data
					HouseholdProvider provider = HouseholdProvider.getInstance(this);
					Household h = provider.getHousehold();
					int newCount = h.getHouseholdMemberCount();
					int oldCount = mHousehold.getHouseholdMemberCount();
					// Example: 3 members before and 5 after adds 2 to the counter; a drop from 5
					// to 4 adds nothing.
					if (newCount > oldCount) {
						mHouseholdMembersAdded += newCount - oldCount;
					}
					//Clear existing adults and others
					mHousehold.clearAdults();
					List<HouseholdMember> adults = h.getAdults();
					for (HouseholdMember adult : adults) {
						mHousehold.addAdult(adult);
					}
					mHousehold.clearOthers();
					List<HouseholdMember> others = h.getOthers();
					for (HouseholdMember other : others) {
						mHousehold.addOther(other);
					}
					break;
				case ACTIVITY_CAPTURE_IMAGE:
				case ACTIVITY_PHOTO_PICKED_WITH_DATA:
					mPhotoUploader.doOnActivityResult(requestCode, data);
					break;
				case ACTIVITY_UPDATE_DEVICE_SETTINGS:
					mDeviceSettingsUpdated = true;
					break;
				default:
					break;
			
			}
			// Runs only for RESULT_OK results, after any of the cases above.
			updateConfirmState();
		}
	}
	
	//=== Event Handlers ===========================================================
	
	public void buttonConfirm(View v) {
		
		//-- Analytics : Settings Saved --
		AnalyticsUtils.trackEvent(this, "Settings Saved", 
				new String[]{"Change Postal Code", "Change Time Zone", "Members Added"}, 
				new String[]{String.valueOf(mPostalCodeUpdated), String.valueOf(mTimeZoneUpdated), String.valueOf(mHouseholdMembersAdded)});	 

		// The analytics event is sent first, then the household is handed to the provider and the
		// activity finishes.
		HouseholdProvider provider = HouseholdProvider.getInstance(this);
		provider.updateHousehold(mHousehold);
		
		setResult(RESULT_OK);
		finish();
	}

	public void buttonCancel(View v) {
		// check for changed data, don't save if hit home/back button
		if (fieldChanged() && (mPhotoUploader == null || !mPhotoUploader.isPhotoUploading())) {
			//-- Analytics : not included in any event
			doDialogShow(DIALOG_CONFIRM_CANCEL);
			
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	public void onLearnMoreClick(View v) {
		doDialogShow(DIALOG_LEARN_MORE);
    	
    	//-- Analytics : tap on Learn more dialog
    	AnalyticsUtils.trackEvent(this, "Time Zone Learn More Click");
	}
	
	@Override
	public void onBackPressed() {
		// cancel is the same as hitting the back button
		buttonCancel(null);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog;
		
		switch(id) {
		case DIALOG_PHOTO_UPLOAD_FAILED:
			// Retry dialog: Yes starts the upload again, Cancel tells the uploader the upload
			// failed.
			CoziAlertDialog retryDialog = new CoziAlertDialog(this, true, false);
			retryDialog.setTitle(R.string.message_error_photo_upload);
			retryDialog.setMessage(R.string.message_try_again);
			retryDialog.setOkButtonText(R.string.button_yes);
			retryDialog.setCancelButtonText(R.string.button_cancel);
			retryDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
			
				@Override
				public void onButtonClick() {
					mPhotoUploader.doPhotoUpload();
				}
			});
			retryDialog.setCancelHandler(new CoziAlertDialog.AlertButtonHandler() {
			
				@Override
				public void onButtonClick() {
					mPhotoUploader.photoUploadFailed();
				}
			});
			dialog = retryDialog;
			break;
			
		case DIALOG_CONFIRM_CANCEL:
			// Yes means discard: it finishes with RESULT_CANCELED. No only closes the dialog and
			// leaves the edits in place.
			CoziAlertDialog cncl = new CoziAlertDialog(this, true);
			cncl.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
			
				@Override
				public void onButtonClick() {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			cncl.setTitle(R.string.message_confirm_cancel_settings_main);
			cncl.setOkButtonText(R.string.button_yes);
			cncl.setCancelButtonText(R.string.button_no);
			dialog = cncl;
			break;
			
		case DIALOG_LEARN_MORE:
			CoziAlertDialog alertDialog = new CoziAlertDialog(this, false);
			alertDialog.setTitle(R.string.message_time_zone_learn_more_title);
			alertDialog.setMessage(R.string.message_time_zone_learn_more_message);
			alertDialog.setOkButtonText(R.string.button_ok);
			dialog = alertDialog;
			break;

		// Shown by EditPostalCodeDialog.validate when the postal code fails validation.
		case DIALOG_ENTER_POSTAL_CODE:
			alertDialog = new CoziAlertDialog(this, false);
			alertDialog.setTitle(R.string.message_incorrect_postal_code);
			alertDialog.setOkButtonText(R.string.button_ok);
			dialog = alertDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Each container is emptied with removeAllViews before rows are added, so repeated calls on
	 * resume don't duplicate rows.
	 */
	private void setUpMembers() {
		List<HouseholdMember> adults = mHousehold.getAdults();
		ViewGroup adultsContainer = (ViewGroup) findViewById(R.id.household_adults);
		adultsContainer.removeAllViews();
		if (adults != null && adults.size() > 0) {
			ActivityUtils.addAttendeeDisplay(this, adults, null, this.getResources().getColor(R.color.text_default), adultsContainer, R.layout.settings_member, this, true);
			//In household setup mode, move focus into the member list
			if (!mIsFullSettings) adultsContainer.getChildAt(1).requestFocus();
		}
		// The add-adult row appears while there are fewer than 2 adults, for example 0 or 1, and
		// is hidden at 2; others use a limit of 10 below.
		if (adults == null || adults.size() < 2) {
			getLayoutInflater().inflate(R.layout.form_separator, adultsContainer);
			// Inflated without attaching so the row can be set up first and then added explicitly;
			// the separator above is attached straight away.
			View layout = getLayoutInflater().inflate(R.layout.settings_member, adultsContainer, false /* NO attaching! */);
			FrameLayout icon = (FrameLayout)layout.findViewById(R.id.icon);
			icon.setVisibility(View.GONE);
			TextView text = (TextView)layout.findViewById(R.id.name);
			text.setText(R.string.label_add_adult);
			adultsContainer.addView(layout);	
			View button = layout.findViewById(R.id.member_button);
			button.setOnClickListener(this);
			// The tag is read back in onClick to open the editor for a new adult.
			button.setTag(KEY_NEW_ADULT);
		}

		List<HouseholdMember> others = mHousehold.getOthers();
		ViewGroup othersContainer = (ViewGroup) findViewById(R.id.household_others);
		othersContainer.removeAllViews();
		if (others != null && others.size() > 0) {
			ActivityUtils.addAttendeeDisplay(this, others, null, this.getResources().getColor(R.color.text_default), othersContainer, R.layout.settings_member, this, true);
		}
		if (others == null || others.size() < 10) {
			getLayoutInflater().inflate(R.layout.form_separator, othersContainer);
			View layout = getLayoutInflater().inflate(R.layout.settings_member, othersContainer, false /* NO attaching! */);
			FrameLayout icon = (FrameLayout)layout.findViewById(R.id.icon);
			icon.setVisibility(View.GONE);
			TextView text = (TextView)layout.findViewById(R.id.name);
			text.setText(R.string.label_add_family_member);
			othersContainer.addView(layout);	
			View button = layout.findViewById(R.id.member_button);
			button.setOnClickListener(this);
			// Same row pattern for others, tagged so onClick opens the editor for a new other
			// member.
			button.setTag(KEY_NEW_OTHER);
		}
	}
	
	/** 
	 * Setup photo upload, timezone dropdown and call setup for text fields 
	 */
	private void setUpFullSettings(Bundle savedInstanceState) {
		
		// add the photo handler
		mPhotoUploader = new PhotoUploader(this, savedInstanceState, mHousehold.getPhoto());
		
		// Tzdata
		Resources r = getResources();
		mTimezoneIds = r.getStringArray(R.array.time_zone_ids);
		mTimezoneLabels = r.getStringArray(R.array.time_zone_labels);
		
		// adjust the timezone index to match the household timezone
        String timeZoneId = mHousehold.getTimeZone();
        // Linear search for the household time zone id; the first match wins.
        for (int i = 0 ; i < mTimezoneIds.length ; i++) {
        	if (mTimezoneIds[i].equals(timeZoneId)) {
        		mTimezoneIndex = i;
        		break;
        	}
        }
		
		// setup the non-editable non-spinner (aka text views:
		TextView nameText = (TextView)findViewById(R.id.view_name);
		nameText.setText(mHousehold.getHouseholdName());
		TextView postalText = (TextView)findViewById(R.id.view_postal);
		postalText.setText(mHousehold.getPostalCode());
		TextView timeZoneText = (TextView)findViewById(R.id.view_time_zone);
		timeZoneText.setText(mTimezoneLabels[mTimezoneIndex]);
		
		mPageLayout.setTitle(r.getString(R.string.header_settings));
		
		// The dialog list is created lazily; each dialog's id is the list size when it is added.
		if (mDialogs == null) {
			mDialogs = new ArrayList<EditDialog>();
		}
		
		// setup textfields (peusdo spinners)
		setupTextFields();
		
		// setup terms of service/privacy language
		TextView terms = (TextView)findViewById(R.id.view_terms);
		// Without LinkMovementMethod the clickable spans below would not get taps.
		terms.setMovementMethod(LinkMovementMethod.getInstance());

		SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
		
		// Builds "<privacy> | <terms>", with each label as a span that opens its page in a web
		// view.
		ClickableSpan privacyPolicyClick = new ClickableSpan() {
			@Override
			public void onClick(View arg0) {
				CoziWebView.showWebView(SettingsMain.this, "http://www.app.example/privacy-Policy.htm", getResources().getString(R.string.header_privacy));
			}
		};

		SpannableString span2 = new SpannableString(r.getString(R.string.header_privacy));
		span2.setSpan(privacyPolicyClick, 0, span2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		spanBuilder.append(span2);
		spanBuilder.append(" | ");
		
		ClickableSpan termsOfUseClick = new ClickableSpan() {
			@Override
			public void onClick(View arg0) {
				CoziWebView.showWebView(SettingsMain.this, "http://www.app.example/Terms-Of-Use.htm", getResources().getString(R.string.header_terms));
			}
		};
		
		SpannableString span1 = new SpannableString(r.getString(R.string.header_terms));
		span1.setSpan(termsOfUseClick, 0, span1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanBuilder.append(span1);

		terms.setText(spanBuilder);
		
		// give the photo wrapper focus
		findViewById(R.id.photo_wrapper).requestFocus();
	}
	
	private void setupSubscriptionStatus() {
		// Uses the subscription held by the provider to fill the status block with the cobrand
		// premium text.
		Subscription sub = SubscriptionProvider.getInstance(this).getSubscription();
		
		ActivityUtils.setupSubscriptionInformationBlock(this, R.id.subscription_status, R.id.label_subscription_status, R.id.view_subscription_status, CobrandProvider.getInstance(this).getPremiumStatusText(sub), null);
	}
	
	/**
	 * Restore our internal data and setup the page accordingly
	 * @param savedInstanceState
	 */
	private void setupData(Bundle savedInstanceState) {
		// On recreation both the household and the analytics flags come from the bundle; on first
		// launch the household comes from the provider.
		if (savedInstanceState != null) {
			String json = savedInstanceState.getString(KEY_HOUSEHOLD_DATA);
			mHousehold = new Household(json);
			mDeviceSettingsUpdated = savedInstanceState.getBoolean(KEY_DEVICE_SETTINGS_UPDATED);
			mTimeZoneUpdated = savedInstanceState.getBoolean(KEY_TIME_ZONE_UPDATED);
			mPostalCodeUpdated = savedInstanceState.getBoolean(KEY_POSTAL_CODE_UPDATED);
			mHouseholdMembersAdded = savedInstanceState.getInt(KEY_HOUSEHOLD_MEMBERS_ADDED);
			
		} else {
			mHousehold = HouseholdProvider.getInstance(this).getHousehold();			
		}
		
		//Look to see which layout to display - full settings or setup household
		int fullSettingsVisibility = View.VISIBLE;
		int setupHouseholdVisibility = View.GONE;
		if (!mIsFullSettings) {
			fullSettingsVisibility = View.GONE;
			setupHouseholdVisibility = View.VISIBLE;
		}

		// Full mode shows both full-settings sections and hides setup-household; setup mode does
		// the reverse.
		View v = findViewById(R.id.full_settings);
		v.setVisibility(fullSettingsVisibility);
		v = findViewById(R.id.full_settings_2);
		v.setVisibility(fullSettingsVisibility);
		v = findViewById(R.id.setup_household);
		v.setVisibility(setupHouseholdVisibility);
		
		if (mIsFullSettings) {
			setUpFullSettings(savedInstanceState);
		} else {
			mPageLayout.setTitle(getResources().getString(R.string.header_setup_household));
		}
	}

	private void setupTextFields() {
		// Setter methods are looked up by reflection and given to the dialog; their order sets the
		// field index, 0 for name and 1 for postal code, which setText and validate rely on. If a
		// lookup throws, the error is logged and neither dialog is created.
		Class<?> householdClass = mHousehold.getClass();
    	try {
        	List<Method> namePostalMethods = new ArrayList<Method>();
        	namePostalMethods.add(householdClass.getDeclaredMethod("setHouseholdName", String.class));
        	namePostalMethods.add(householdClass.getDeclaredMethod("setPostalCode", String.class));
        	mNamePostal = new EditPostalCodeDialog(this, mDialogs.size(), R.layout.settings_name_postal, mScrollView, (RelativeLayout) findViewById(R.id.name_postal_time), mHousehold, namePostalMethods);
        	mNamePostal.setText(0, mHousehold.getHouseholdName());
        	mNamePostal.setText(1, mHousehold.getPostalCode());
        	mDialogs.add(mNamePostal);
        	
        	// With an empty list before, the name/postal dialog gets id 0 and this one id 1.
        	mTimezoneDialog = new EditTimezoneDialog(this, mDialogs.size(), mScrollView, (RelativeLayout) findViewById(R.id.name_time_zone), mHousehold);
    		mDialogs.add(mTimezoneDialog);
    	} catch(SecurityException e) {
    		LogUtils.log(LOG, "problem retrieving method", e);
    	} catch(NoSuchMethodException e) {
    		LogUtils.log(LOG, "problem retrieving method", e);
    	}
	}
	
	//=== Photo upload handling ===========================================================
	
	public void photoUploadComplete(Photo photo) {
		// A null photo means the upload failed, which brings up the retry dialog.
		if (photo != null) {
			mHousehold.setPhoto(photo);
			updateConfirmState();
		} else {
			doDialogShow(DIALOG_PHOTO_UPLOAD_FAILED);
		}
	}

	//=== Pseudo-Spinner handling ===========================================================
	
	@Override
	public void onClick(View v) {
		// The tag is either a member id or KEY_NEW_ADULT or KEY_NEW_OTHER.
		String memberId = (String)v.getTag();
		//Navigate from anywhere a tag is set - call activity to handle edits
		Intent i = new Intent(this, SettingsEditMember.class);
		i.putExtra("memberId", memberId);
		// The result comes back to onActivityResult as ACTIVITY_EDIT_MEMBER.
		startActivityForResult(i, CoziActivity.ACTIVITY_EDIT_MEMBER.getId());
		Log.d("CLICKED: ", memberId);
	}
	
	public void onClose() {
		// just scroll the scrollview to the top
		mScrollView.smoothScrollTo(0, 0);
	}
	
	//=== Entity Update HTTP Utils ===========================================================
	
	/** 
	 * Data types this activity listens for
	 */
	@Override
	public ResourceState.CoziDataType[] getDataTypes() {
		// Only household data is listened for.
		return new ResourceState.CoziDataType[] {ResourceState.CoziDataType.HOUSEHOLD};
	}

	@Override
	public void dataUpdated() {
		// nothing to actually do here			
	}

	@Override
	public void checkForErrors() {
		// Only the first failed update is shown; a dialog title equal to the duplicate-email
		// string picks the duplicate-email dialog, and any other title picks the general error
		// dialog.
		HouseholdProvider provider = HouseholdProvider.getInstance(getApplicationContext());
		mUpdateErrors = provider.getFailedHouseholdUpdates();
		if (mUpdateErrors != null && mUpdateErrors.size() > 0) {
			// show the first update error
			AlertUtils.updateUpdateErrorMessaging(this, mUpdateErrors.get(0), mHousehold);
			if (getString(R.string.message_email_duplicate_title).equals(mUpdateErrors.get(0).getDialogTitle())) {
				doDialogShow(DIALOG_DUP_EMAIL);
			} else {
				doDialogShow(DIALOG_UPDATE_ERROR_ID);
			}
		}
	}

	@Override
	protected void updateErrorDialogDismissed() {
		// clear the errors
		HouseholdProvider provider = HouseholdProvider.getInstance(getApplicationContext());
		// Clears all failed household updates once the error dialog is dismissed.
		provider.clearFailedHouseholdUpdates();
	}
	
	//=== Utility Methods ===========================================================
	
	@Override
	public void onCloseEdit(EditDialog dialog) {
		// Dialogs are compared by identity. Any close of the name/postal dialog sets the postal
		// flag, whether or not the postal code changed.
		if (dialog == mNamePostal) {
			mPostalCodeUpdated = true;
		} else if (dialog == mTimezoneDialog) {
			mTimeZoneUpdated = true;
		}
		updateConfirmState();
	}
	
	public void updateConfirmState() {
		View confirm = findViewById(R.id.confirm);
		if (confirm != null) {
			// Example: a changed household with a photo still uploading keeps Confirm disabled;
			// once the upload ends, the next call enables it.
			confirm.setEnabled((fieldChanged() || mDeviceSettingsUpdated) && (mPhotoUploader == null || !mPhotoUploader.isPhotoUploading()));
		}
	}

	private boolean fieldChanged() {
		return mHousehold.fieldChanged();
	}

	@Override
	protected int[] getButtonsToCobrand() {
		// The ids whose buttons the superclass restyles for the cobrand.
		return new int[] {R.id.confirm, R.id.cancel, R.id.sign_out};
	}

	@Override
	public void setupCobrand() {
		super.setupCobrand();
		CobrandProvider cp = CobrandProvider.getInstance(this);
		
		//See if we need to add cobrand trademark
		String t = cp.getCobrandTrademarkLegal();
		// The trademark line is shown only for non-empty text; otherwise the view keeps its layout
		// visibility.
		if (!StringUtils.isNullOrEmpty(t)) {
			TextView tv = (TextView) findViewById(R.id.cobrand_tradmark);
			if (tv != null) {
				tv.setText(t);
				tv.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean isEditActivity() {
		return true;
	}
	
	public void buttonSetNotifications(View view) {
		setNotifications();
	}
	
	private void setNotifications() {
		Intent intent = new Intent(this, SettingsEditDeviceNotifications.class);

		//Analytics : ODN View
		AnalyticsUtils.trackEventWithCreationContext(this, "ODN View", "Settings");

		// A RESULT_OK result sets mDeviceSettingsUpdated in onActivityResult, which alone can
		// enable Confirm.
		startActivityForResult(intent, CoziActivity.ACTIVITY_UPDATE_DEVICE_SETTINGS.getId());
	}

	/**
	 * Postal code dialog so that a particular postal code can be validated.
	 */
	private static class EditPostalCodeDialog extends EditTextDialog {
		/**
		 * Same arguments as EditTextDialog; only validation differs.
		 */
		public EditPostalCodeDialog(Activity activity, int dialogId, int layoutId, ScrollView scrollView, ViewGroup displayViews, Model model, List<Method> setters) {
			super(activity, dialogId, layoutId, scrollView, displayViews, model, setters);
		}
		@Override
		protected boolean validate() {
			// Index 1 is the postal code field, matching the order of the setter list built in
			// setupTextFields.
			String postalCode = mEdits.get(1).getText().toString();
			boolean validPostalCode = ActivityUtils.validPostalCode(postalCode);
			if (!validPostalCode) {
				// On an invalid code the error dialog is shown on the activity, and false is
				// returned so the caller sees the result.
				getActivity().doDialogShow(DIALOG_ENTER_POSTAL_CODE);
			}
			return validPostalCode;
		}
	}
}
