/*
 * Shows and edits household settings in one of two modes chosen by an intent extra. The full mode
 * has name, postal code, time zone, photo, subscription status and legal links. The trimmed setup
 * mode shows only the adult and family member lists. The household is loaded from
 * HouseholdProvider or rebuilt from the saved JSON. Inline edit dialogs, the photo uploader and
 * the member editor activity change it in place, and it is written back only when Confirm is
 * pressed. After each change updateConfirmState decides whether Confirm is enabled, and change
 * flags kept in the saved state bundle feed an analytics event on save.
 */
package com.cyrazo.androidtmobile.activity;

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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidtmobile.CoziActivity;
import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.data.HouseholdProvider;
import com.cyrazo.androidtmobile.data.SubscriptionProvider;
import com.cyrazo.androidtmobile.model.Household;
import com.cyrazo.androidtmobile.model.HouseholdMember;
import com.cyrazo.androidtmobile.model.Model;
import com.cyrazo.androidtmobile.model.Photo;
import com.cyrazo.androidtmobile.model.Subscription;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.AlertUtils;
import com.cyrazo.androidtmobile.util.AnalyticsUtils;
import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.util.StringUtils;
import com.cyrazo.androidtmobile.widget.CoziAlertDialog;
import com.cyrazo.androidtmobile.widget.EditDialog;
import com.cyrazo.androidtmobile.widget.EditTextDialog;
import com.cyrazo.androidtmobile.widget.EditTimezoneDialog;
import com.cyrazo.androidtmobile.widget.PhotoUploader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The SettingsMain activity supports the settings for updating household settings, it also supports
 * a trimmed version used for the setup activity when a household is first setup.
 */
public class SettingsMain extends CoziBaseActivity implements EditDialog.OnCloseEditListener, View.OnClickListener,
        PhotoUploader.PhotoUploadComplete {

    /**
     * Tag passed to LogUtils for every log line this activity writes.
     */
    private static final String LOG = "activity";

    /**
     * Boolean intent extra: true, or absent, selects full settings; false selects the trimmed
     * household setup layout.
     */
    static final String EXTRA_FULL_SETTINGS = "fullSettings";
    
    /**
     * Tags set on the add-adult and add-family-member rows; onClick forwards whichever tag the
     * tapped row carries as the memberId extra to the member editor.
     */
    static final String KEY_NEW_ADULT = "newAdult";
    static final String KEY_NEW_OTHER = "newOther";

    /**
     * Bundle keys written in onSaveInstanceState and read back in setupData; the two methods must
     * use the same keys for state to survive recreation.
     */
    private static final String KEY_HOUSEHOLD_DATA = "household";
    private static final String KEY_DEVICE_SETTINGS_UPDATED = "deviceSettingsUpdated";
    private static final String KEY_TIME_ZONE_UPDATED = "timeZoneUpdated";
    private static final String KEY_POSTAL_CODE_UPDATED = "postalCodeUpdated";
    private static final String KEY_HOUSEHOLD_MEMBERS_ADDED = "householdMembersAdded";

    // photo menu constants
    private static final int GALLERY_PHOTO = 1;
    private static final int CAMERA_PHOTO = 2;
    private static final int REMOVE_PHOTO = 3;

    /**
     * Ids passed to doDialogShow and built in onCreateDialog; ids not listed here fall through to
     * super.onCreateDialog, so a value matching a dialog the base class builds would shadow that
     * dialog.
     */
    private static final int DIALOG_PHOTO_UPLOAD_FAILED = 201;
    private static final int DIALOG_CONFIRM_CANCEL = 202;
    private static final int DIALOG_LEARN_MORE = 203;
    private static final int DIALOG_ENTER_POSTAL_CODE = 204;

    /**
     * Working copy that every edit on this screen mutates; HouseholdProvider only receives it in
     * buttonConfirm.
     */
    private Household mHousehold;
    private EditPostalCodeDialog mNamePostal;
    private EditTimezoneDialog mTimezoneDialog;

    /**
     * Parallel resource arrays where index i of the ids pairs with index i of the labels;
     * mTimezoneIndex points into both and stays 0 when the household's zone matches no id.
     */
    private String[] mTimezoneIds;
    private String[] mTimezoneLabels;
    private int mTimezoneIndex = 0;

    private PhotoUploader mPhotoUploader;

    private ScrollView mScrollView;
    
    /**
     * Defaults to true, so the full screen is shown unless the intent explicitly passes false.
     */
    private boolean mIsFullSettings = true;
    
    /**
     * mDeviceSettingsUpdated also counts toward enabling Confirm; the time zone, postal code and
     * member-count values are only reported to analytics on save.
     */
    private boolean mDeviceSettingsUpdated = false;
    private boolean mTimeZoneUpdated = false;
    /**
     * Set on any close of the name and postal code dialog, which also edits the household name.
     */
    private boolean mPostalCodeUpdated = false;
    private int mHouseholdMembersAdded = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup views and data
        if(getIntent().getExtras() != null && getIntent().hasExtra(EXTRA_FULL_SETTINGS)) {
            // The default of true keeps full mode if the extra is present but not a boolean.
            mIsFullSettings = getIntent().getBooleanExtra(EXTRA_FULL_SETTINGS, true);
        }
        // Views must exist before setupData runs, because it toggles sections by id and the edit
        // dialogs need mScrollView.
        setupViews();
        setupData(savedInstanceState);

        // confirm initially disabled
        updateConfirmState();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The returned values are discarded here; setupSubscriptionStatus below reads the
        // subscription again when the full screen is shown.
        SubscriptionProvider subProvider = SubscriptionProvider.getInstance(this);
        subProvider.getSubscriptionOffering();
        subProvider.getSubscription();

        // mPhotoUploader is created only in full mode, so setup mode registers no receiver; the
        // registration is undone in onPause.
        if (mPhotoUploader != null) {
            // register the broadcast receiver to listen for events
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.cyrazo.androidtmobile.actions.PHOTO_UPLOADED");
            filter.addAction("com.cyrazo.androidtmobile.actions.PHOTO_UPLOAD_ERROR");
            registerReceiver(mPhotoUploader, filter);

            // see if any photos have completed uploading
            mPhotoUploader.checkForUploadComplete();
        }

        // Member rows are rebuilt on every resume, so the list shown after returning from the
        // member editor reflects the household copied in onActivityResult.
        setUpMembers();
        if (mIsFullSettings) {
            setupSubscriptionStatus();
        }
    }

    @Override
    public void onPause() {
        // Mirrors the registration in onResume; the same null check keeps setup mode from
        // unregistering a receiver it never registered.
        if (mPhotoUploader != null) {
            unregisterReceiver(mPhotoUploader);
        }

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the household
        if (mHousehold != null) {
            // Stored as JSON so setupData can rebuild an equal Household with new
            // Household(String), keeping unsaved edits across recreation.
            outState.putString(KEY_HOUSEHOLD_DATA, mHousehold.getJSONString());
        }
        // photo uploader state
        if (mPhotoUploader != null) {
            mPhotoUploader.onSaveInstanceState(outState);
        }
        // The change flags are saved too; otherwise a rotation would reset them and could disable
        // Confirm or under-report analytics.
        outState.putBoolean(KEY_DEVICE_SETTINGS_UPDATED, mDeviceSettingsUpdated);
        outState.putBoolean(KEY_TIME_ZONE_UPDATED, mTimeZoneUpdated);
        outState.putBoolean(KEY_POSTAL_CODE_UPDATED, mPostalCodeUpdated);
        outState.putInt(KEY_HOUSEHOLD_MEMBERS_ADDED, mHouseholdMembersAdded);
    }

    private void setupViews() {
        // inflate content and buttons
        setContentView(R.layout.settings_main, R.layout.settings_main_content, R.layout.save_cancel_toolbar);

        // setup confirm button
        Button confirm = (Button) findViewById(R.id.confirm);
        confirm.setText(R.string.button_confirm);

        // scroll view needed for dialogs
        mScrollView = (ScrollView) findViewById(R.id.scroll_view);

        // Only large-screen layouts get the white pane header with the settings title.
        if (mPageLayout.isLargeScreenDevice()) {
            View header = mPageLayout.setWhitePaneHeaderView(R.layout.edit_header, true);
            TextView headerText = (TextView) header.findViewById(R.id.edit_header);
            if (headerText != null) {
                headerText.setText(R.string.header_settings);
            }
        }

        // add the app version
        TextView tv = (TextView) findViewById(R.id.version_code);

        // Shown as the version if the package lookup throws, so the version line is always filled.
        String versionName = "X.X";
        try {
        	// Looks up this literal package name rather than getPackageName(), so the version
        	// shown is the one installed under that name.
        	PackageInfo pi = this.getPackageManager().getPackageInfo("com.cyrazo.androidtmobile", 0);
        	versionName = pi.versionName;
        } catch (Exception ex) {
        	LogUtils.e(this, LOG, "problem retrieving package info", ex);
        }
        // Produces text of the form "<version label> <versionName> (<service description>)".
        tv.setText(getResources().getString(R.string.label_version) + " " + versionName + " (" + getResources().getString(R.string.service_description) + ")");

        // setup title bar
        setupTitleBar();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The gallery choice is always offered; the camera choice is added only when the package
        // manager reports a camera feature.
        menu.add(0, GALLERY_PHOTO, 0, R.string.menu_gallery_photo);

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            menu.add(0, CAMERA_PHOTO, 0, R.string.menu_camera_photo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem mi) {
        // Each photo action is delegated to mPhotoUploader, which reports back through
        // photoUploadComplete.
        switch (mi.getItemId()) {
            case GALLERY_PHOTO:
                mPhotoUploader.doGalleryAction();
                return true;

            case CAMERA_PHOTO:
                mPhotoUploader.doCameraAction();
                return true;

            case REMOVE_PHOTO:
                mPhotoUploader.doRemovePhoto();
                mHousehold.setPhoto(null);
                updateConfirmState();
                return true;
        }

        return super.onContextItemSelected(mi);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored entirely, so the Confirm state is only refreshed after a
        // successful child activity.
        if (resultCode == RESULT_OK) {
            // update the activity
            CoziActivity activity = CoziActivity.getCoziActivity(requestCode);
            switch (activity) {
                // The household is re-read from the provider, but only its adult and other lists
                // are copied into mHousehold, so unsaved name, postal, time zone and photo edits
                // survive.
                case ACTIVITY_EDIT_MEMBER:
                    // clear out member for refreshed values
                    HouseholdProvider provider = HouseholdProvider.getInstance(this);
                    Household updatedHousehold = provider.getHousehold();
                    
                    // Track number of members added when editing member
                    int updatedMemberCount = updatedHousehold.getHouseholdMemberCount();
                    int existingMemberCount = mHousehold.getHouseholdMemberCount();
                    // Only growth is counted: going from 3 to 5 members adds 2, while going from 5
                    // to 4 adds nothing.
                    if (updatedMemberCount > existingMemberCount) {
                    	mHouseholdMembersAdded += (updatedMemberCount - existingMemberCount);
                    }
                    
                    mHousehold.clearAdults();
                    for (HouseholdMember member : updatedHousehold.getAdults()) {
                        mHousehold.addAdult(member);
                    }
                    mHousehold.clearOthers();
                    for (HouseholdMember member : updatedHousehold.getOthers()) {
                        mHousehold.addOther(member);
                    }
                    break;
                case ACTIVITY_CAPTURE_IMAGE:
                case ACTIVITY_PHOTO_PICKED_WITH_DATA:
                    mPhotoUploader.doOnActivityResult(requestCode, data);
                    break;
                case ACTIVITY_UPDATE_DEVICE_SETTINGS:
                	// Sets the flag and falls through to the empty default; this flag alone can
                	// enable Confirm even when no household field changed.
                	mDeviceSettingsUpdated = true;
                default:
                    break;
            }

            // check confirm state again for possible changes
            updateConfirmState();
        }
    }

    /**
     * OnClick handler which saves the values to the household. The caller is redirected
     * back to the main page.
     * 
     * @param v
     */
    public void buttonConfirm(View v) {
    	// Values are sent as strings: for example "true", "false" and "2" for a postal change, no
    	// time zone change and two new members.
    	AnalyticsUtils.trackEvent(this, "Settings Saved", new String[]{"Change Postal Code", "Change Time Zone", "Members Added"}, 
    			new String[]{String.valueOf(mPostalCodeUpdated), String.valueOf(mTimeZoneUpdated), String.valueOf(mHouseholdMembersAdded)});
        // save the household settings
        HouseholdProvider.getInstance(this).updateHousehold(mHousehold);

        // set result and return
        setResult(RESULT_OK);
        finish();
    }

    /**
     * OnClick handler which first confirms cancellation with a dialog if there are changes. The
     * caller is then redirected back to the main page.
     * 
     * @param v
     */
    public void buttonCancel(View v) {
        // set result
        // photo uploads can not be canceled, if the photo uploader is in a photo upload state when fieldChanged is still
        // true only because the photo has not been returned from the upload server yet
        if (fieldChanged() && (mPhotoUploader == null || !mPhotoUploader.isPhotoUploading())) {
            doDialogShow(DIALOG_CONFIRM_CANCEL);
            return;
        }

        // Reached when nothing changed or an upload is still running, so the screen closes without
        // asking.
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onLearnMoreClick(View v) {
        // Shows the time zone explanation dialog and records the click as an analytics event.
        doDialogShow(DIALOG_LEARN_MORE);
        AnalyticsUtils.trackEvent(this, "Time Zone Learn More Click");
    }

    @Override
    public void onBackPressed() {
        // handle back button like cancel button
        buttonCancel(null);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        CoziAlertDialog dialog = null;

        switch (id) {
            case DIALOG_PHOTO_UPLOAD_FAILED:
                // Retry dialog for a failed photo upload: Yes starts the upload again and Cancel
                // tells the uploader the upload failed.
                dialog = new CoziAlertDialog(this, true, false);
                dialog.setTitle(R.string.message_error_photo_upload);
                dialog.setMessage(R.string.message_try_again);
                dialog.setOkButtonText(R.string.button_yes);
                dialog.setCancelButtonText(R.string.button_cancel);

                // setup the yes button to try the upload again
                dialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    public void onButtonClick() {
                        mPhotoUploader.doPhotoUpload();
                    }
                });

                // setup the cancel button to cancel
                dialog.setCancelHandler(new CoziAlertDialog.AlertButtonHandler() {
                    public void onButtonClick() {
                        mPhotoUploader.photoUploadFailed();
                    }
                });
                break;

            case DIALOG_CONFIRM_CANCEL:
                dialog = new CoziAlertDialog(this, true);
                // Yes discards every unsaved edit by finishing with RESULT_CANCELED; nothing is
                // written to HouseholdProvider.
                dialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                    public void onButtonClick() {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                dialog.setTitle(R.string.message_confirm_cancel_settings_main);
                dialog.setOkButtonText(R.string.button_yes);
                dialog.setCancelButtonText(R.string.button_no);
                break;

            case DIALOG_LEARN_MORE:
                dialog = new CoziAlertDialog(this, false);
                dialog.setTitle(R.string.message_time_zone_learn_more_title);
                dialog.setMessage(R.string.message_time_zone_learn_more_message);
                dialog.setOkButtonText(R.string.button_ok);
                break;
                
            // Shown by EditPostalCodeDialog.validate when the entered postal code is rejected.
            case DIALOG_ENTER_POSTAL_CODE:
                dialog = new CoziAlertDialog(this, false);
                dialog.setTitle(R.string.message_incorrect_postal_code);
                dialog.setOkButtonText(R.string.button_ok);
                break;

            default:
                return super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Rebuilds both member groups from mHousehold, clearing the old rows first so repeated calls
     * do not duplicate them. An add row is appended only below the limits: with 1 adult the
     * add-adult row appears, and with 2 adults it does not. The add-family-member row stops
     * appearing once there are 10 others.
     */
    private void setUpMembers() {
        final int color = getResources().getColor(R.color.text_default);

        List<HouseholdMember> adults = mHousehold.getAdults();
        ViewGroup adultsView = (ViewGroup) findViewById(R.id.household_adults);
        adultsView.removeAllViews();
        if (adults != null && adults.size() > 0) {
            // Existing members are drawn with this activity as the click listener, so tapping them
            // also goes through onClick.
            ActivityUtils.addAttendeeDisplay(this, adults, null, color, adultsView, R.layout.settings_member, this, true);
            if (!mIsFullSettings) {
                adultsView.getChildAt(1).requestFocus();
            }
        }

        if (adults == null || adults.size() < 2) {
            // Inflating with a root attaches the separator directly, whereas the member row below
            // is inflated detached so it can be configured before addView.
            getLayoutInflater().inflate(R.layout.form_separator, adultsView);

            View newMember1 = getLayoutInflater().inflate(R.layout.settings_member, adultsView, false);
            FrameLayout icon1 = (FrameLayout) newMember1.findViewById(R.id.icon);
            // The add rows hide the avatar icon and show a label in place of a name.
            icon1.setVisibility(View.GONE);
            TextView name1 = (TextView) newMember1.findViewById(R.id.name);
            name1.setText(R.string.label_add_adult);
            adultsView.addView(newMember1);

            View button1 = newMember1.findViewById(R.id.member_button);
            button1.setOnClickListener(this);
            button1.setTag(KEY_NEW_ADULT);
        }

        List<HouseholdMember> others = mHousehold.getOthers();
        ViewGroup othersView = (ViewGroup) findViewById(R.id.household_others);
        othersView.removeAllViews();
        if (others != null && others.size() > 0) {
            ActivityUtils.addAttendeeDisplay(this, others, null, color, othersView, R.layout.settings_member, this, true);
        }

        if (others == null || others.size() < 10) {
            getLayoutInflater().inflate(R.layout.form_separator, othersView);

            View newMember2 = getLayoutInflater().inflate(R.layout.settings_member, othersView, false);
            FrameLayout icon2 = (FrameLayout) newMember2.findViewById(R.id.icon);
            icon2.setVisibility(View.GONE);
            TextView name2 = (TextView) newMember2.findViewById(R.id.name);
            name2.setText(R.string.label_add_family_member);
            othersView.addView(newMember2);

            View button2 = newMember2.findViewById(R.id.member_button);
            button2.setOnClickListener(this);
            button2.setTag(KEY_NEW_OTHER);
        }
    }

    private void setUpFullSettings(Bundle savedInstanceState) {
        // The uploader gets the saved state so an upload in progress before recreation can be
        // resumed, and it starts from the household's current photo.
        mPhotoUploader = new PhotoUploader(this, savedInstanceState, mHousehold.getPhoto());

        // get the timezone data
        Resources r = getResources();
        mTimezoneIds = r.getStringArray(R.array.time_zone_ids);
        mTimezoneLabels = r.getStringArray(R.array.time_zone_labels);

        // match timezone
        String tz = mHousehold.getTimeZone();
        // Linear search for the household's zone: if it equals ids[3], index 3 is used and
        // labels[3] is displayed.
        for (int i = 0; i < mTimezoneIds.length; i++) {
            if (mTimezoneIds[i].equals(tz)) {
                mTimezoneIndex = i;
                break;
            }
        }

        // Fill in readonly values
        TextView name = (TextView) findViewById(R.id.view_name);
        name.setText(mHousehold.getHouseholdName());

        TextView postal = (TextView) findViewById(R.id.view_postal);
        postal.setText(mHousehold.getPostalCode());

        TextView timezone = (TextView) findViewById(R.id.view_time_zone);
        timezone.setText(mTimezoneLabels[mTimezoneIndex]);

        mPageLayout.setTitle(r.getString(R.string.header_settings));

        // The base class list collects edit dialogs, and each dialog's index is its position in
        // this list.
        if (mDialogs == null) {
            mDialogs = new ArrayList<EditDialog>();
        }

        setupTextFields();
        
        // setup privacy policy and terms links
        TextView terms = (TextView) findViewById(R.id.view_terms);
        // Without LinkMovementMethod the clickable spans below would not receive taps.
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        // Builds one line of text, "<privacy> | <terms>", where each title opens its page in the
        // in-app web view.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ClickableSpan privacyPolicyClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                CoziWebView.showWebView(SettingsMain.this, "http://www.company.example/privacy-Policy.htm", getResources().getString(R.string.header_privacy));
            }
        };
        SpannableString privacySpan = new SpannableString(r.getString(R.string.header_privacy));
        // The span covers the whole title, so any tap on it opens the page; exclusive bounds keep
        // it from growing if text is appended next to it.
        privacySpan.setSpan(privacyPolicyClick, 0, privacySpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(privacySpan);
        
        ssb.append(" | ");
        
        ClickableSpan termsOfUseClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                CoziWebView.showWebView(SettingsMain.this, "http://www.company.example/Terms-Of-Use.htm", getResources().getString(R.string.header_terms));
            }
        };
        
        SpannableString termsSpan = new SpannableString(r.getString(R.string.header_terms));
        termsSpan.setSpan(termsOfUseClick, 0, termsSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(termsSpan);
        terms.setText(ssb);

        // make sure we don't have initial focus on the name field
        View av = findViewById(R.id.photo_wrapper);
        // Gives focus to the photo area so the first edit field does not grab focus and raise the
        // keyboard.
        av.requestFocus();
    }
    
    private void setupSubscriptionStatus() {
        Subscription sub = SubscriptionProvider.getInstance(this).getSubscription();
        // Fills the subscription block with the premium status text computed for the current
        // subscription.
        ActivityUtils.setupSubscriptionInformationBlock(this, R.id.subscription_status, R.id.label_subscription_status,
                R.id.view_subscription_status, CobrandProvider.getInstance(this).getPremiumStatusText(sub), null);
    }

    private void setupData(Bundle savedInstanceState) {

        // A saved bundle takes precedence over the provider, so unsaved edits and flags are
        // restored after recreation.
        if (savedInstanceState != null) {
            // restore the previous household
            String household = savedInstanceState.getString(KEY_HOUSEHOLD_DATA);
            mHousehold = new Household(household);

            mDeviceSettingsUpdated = savedInstanceState.getBoolean(KEY_DEVICE_SETTINGS_UPDATED);
            mTimeZoneUpdated = savedInstanceState.getBoolean(KEY_TIME_ZONE_UPDATED);
            mPostalCodeUpdated = savedInstanceState.getBoolean(KEY_POSTAL_CODE_UPDATED);
            mHouseholdMembersAdded = savedInstanceState.getInt(KEY_HOUSEHOLD_MEMBERS_ADDED);
        } else {
            // get the household
            mHousehold = HouseholdProvider.getInstance(this).getHousehold();
        }

        int fullSettingsVisibility = View.VISIBLE;
        int setupVisibility = View.GONE;
        // The two full-settings sections and the setup section are exclusive: exactly one group is
        // visible.
        if(!mIsFullSettings) {
            fullSettingsVisibility = View.GONE;
            setupVisibility = View.VISIBLE;
        }
        View v = findViewById(R.id.full_settings);
        v.setVisibility(fullSettingsVisibility);
        View v2 = findViewById(R.id.full_settings_2);
        v2.setVisibility(fullSettingsVisibility);
        v = findViewById(R.id.setup_household);
        v.setVisibility(setupVisibility);

        // Photo, time zone, text field and legal link setup happen only in full mode; setup mode
        // only gets its title.
        if(mIsFullSettings) {
            setUpFullSettings(savedInstanceState);
        }
        else {
            mPageLayout.setTitle(getResources().getString(R.string.header_setup_household));
        }
    }

    // Get initial values of text before editing
    private void setupTextFields() {

        // Setters are looked up by reflection on the runtime class with getDeclaredMethod, which
        // finds only methods declared on that class itself.
        Class<?> cls = mHousehold.getClass();

        try {
            List<Method> setMethods;
            setMethods = new ArrayList<Method>();
            // Order matters: name is edit 0 and postal code is edit 1, matching the setText calls
            // below and mEdits.get(1) in EditPostalCodeDialog.validate.
            setMethods.add(cls.getDeclaredMethod("setHouseholdName", String.class));
            setMethods.add(cls.getDeclaredMethod("setPostalCode", String.class));
            // Each dialog's index is mDialogs.size() at creation, so it matches its position in
            // the list.
            mNamePostal = new EditPostalCodeDialog(this, mDialogs.size(), R.layout.settings_name_postal, mScrollView,
                    (RelativeLayout) findViewById(R.id.name_postal_time), mHousehold, setMethods);
            mNamePostal.setText(0, mHousehold.getHouseholdName());
            mNamePostal.setText(1, mHousehold.getPostalCode());
            mDialogs.add(mNamePostal);

            mTimezoneDialog = new EditTimezoneDialog(this, mDialogs.size(), mScrollView, (RelativeLayout) findViewById(R.id.name_time_zone), mHousehold);
            mDialogs.add(mTimezoneDialog);
        } catch (SecurityException ex) {
            LogUtils.log(LOG, "problem retrieving method", ex);
        } catch (NoSuchMethodException ex) {
            LogUtils.log(LOG, "problem retrieving method", ex);
        }
    }

    @Override
    public void photoUploadComplete(Photo photo) {
        // A null photo means the upload failed, so the retry dialog is shown instead of updating
        // the household.
        if (photo != null) {
            // set the photo and refresh
            mHousehold.setPhoto(photo);
            updateConfirmState();
        } else {
            // photo failed to upload, display retry dialog
            doDialogShow(DIALOG_PHOTO_UPLOAD_FAILED);
        }
    }

    @Override
    public void onClick(View v) {
        // The row's tag is sent as memberId, and the editor's result returns through
        // onActivityResult as ACTIVITY_EDIT_MEMBER.
        String memberId = (String)v.getTag();
        Intent intent = new Intent(this, SettingsEditMember.class);
        intent.putExtra("memberId", memberId);
        startActivityForResult(intent, CoziActivity.ACTIVITY_EDIT_MEMBER.getId());
        Log.d("CLICKED: ", memberId);
    }

    public void onClose() {
        // scroll back to the top
        mScrollView.smoothScrollTo(0, 0);
    }
    
    @Override
    public void checkForErrors() {
        HouseholdProvider provider = HouseholdProvider.getInstance(getApplicationContext());
        mUpdateErrors = provider.getFailedHouseholdUpdates();
        // Only the first failed update drives the message and dialog; the rest remain in the
        // provider until cleared.
        if (mUpdateErrors != null && mUpdateErrors.size() > 0) {
            AlertUtils.updateUpdateErrorMessaging(this, mUpdateErrors.get(0), mHousehold);
            // a duplicate email gets its own dialog, other failures the general error dialog
            if (getString(R.string.message_email_duplicate_title).equals(mUpdateErrors.get(0).getDialogTitle())) {            	
            	doDialogShow(108);
            } else {
            	doDialogShow(101);
            }
        }
    }
    

    @Override 
    protected void updateErrorDialogDismissed() {
        // remove current errors
        HouseholdProvider provider = HouseholdProvider.getInstance(getApplicationContext());
        // Clears every stored failure, so checkForErrors will not show the same errors again.
        provider.clearFailedHouseholdUpdates();
    }
    
    @Override
    public void onCloseEdit(EditDialog info) {
        // Matched by reference against the two dialogs created in setupTextFields.
        if (info == mNamePostal) {
        	mPostalCodeUpdated = true;
        } else if (info == mTimezoneDialog) {        	
        	mTimeZoneUpdated = true;
        }

        updateConfirmState();
    }

    @Override
    public void updateConfirmState() {
        View confirm = findViewById(R.id.confirm);
        // Skipped quietly when the layout has no confirm view.
        if (confirm != null) {
            // photo uploads can not be canceled, if the photo uploader is in a photo upload state when fieldChanged is still
            // true only because the photo has not been returned from the upload server yet
            confirm.setEnabled((fieldChanged() || mDeviceSettingsUpdated)
                    && (mPhotoUploader == null || !mPhotoUploader.isPhotoUploading()));
        }
    }

    private boolean fieldChanged() {
        // Change detection is delegated entirely to the household model.
        return mHousehold.fieldChanged();
    }

    @Override
    protected int[] getButtonsToCobrand() {
        // Confirm, Cancel and Sign Out are the buttons restyled by the base cobrand setup.
        return new int[] { R.id.confirm, R.id.cancel, R.id.sign_out };
    }

    @Override
    public void setupCobrand() {
        super.setupCobrand();

        CobrandProvider cp = CobrandProvider.getInstance(this);
        String t = cp.getCobrandTrademarkLegal();
        // The trademark line is shown only when the cobrand text is non-empty and the layout
        // contains the view.
        if (!StringUtils.isNullOrEmpty(t)) {
            TextView tv = (TextView) findViewById(R.id.cobrand_tradmark);
            if (tv != null) {
                tv.setText(t);
                tv.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Name and postal code editor that blocks closing when the postal code fails validation.
     */
    static private class EditPostalCodeDialog extends EditTextDialog {
        public EditPostalCodeDialog(Activity activity, int index, int layoutId, ScrollView scrollView, ViewGroup compareViews, Model model,
                List<Method> setMethods) {
            super(activity, index, layoutId, scrollView, compareViews, model, setMethods);
        }

        @Override
        protected boolean validate() {            
            // Reads edit 1, which is the postal code because of the setter order in
            // setupTextFields.
            String postalCode = mEdits.get(1).getText().toString();
            boolean result = ActivityUtils.validPostalCode(postalCode);
            if (!result) {            	
            	// Shows the incorrect postal code dialog and returns false, keeping the edit open.
            	getActivity().doDialogShow(DIALOG_ENTER_POSTAL_CODE);
            }
            return result;
        }
    }

	@Override
	public ResourceState.CoziDataType[] getDataTypes() {
		// Household is the only data type this screen declares.
		return new ResourceState.CoziDataType[] { ResourceState.CoziDataType.HOUSEHOLD };
	}

	/**
	 * Leaves mHousehold and the views untouched when household data is reported updated.
	 */
	@Override
	public void dataUpdated() {
		// Do nothing
	}

	@Override
	public boolean isEditActivity() {		
		return true;
	}

	public void buttonSetNotifications(View v) {
		// Opens the device notification settings screen; its result is handled in
		// onActivityResult.
		setNotifications();
	}
	
	private void setNotifications() {
        // setup edit notifications
        Intent intent = new Intent(this, SettingsEditDeviceNotifications.class);
        // The analytics view event is recorded before the screen is launched.
        AnalyticsUtils.trackEventWithCreationContext(this, "ODN View", "Settings");
        // A RESULT_OK from this request sets mDeviceSettingsUpdated in onActivityResult, which can
        // enable Confirm.
        startActivityForResult(intent, CoziActivity.ACTIVITY_UPDATE_DEVICE_SETTINGS.getId());
	}
	
}
