/*
 * Shows and edits the household's settings. It loads a Household, either from the saved state
 * bundle or from HouseholdProvider, and lists its adults and other members as rows that can be
 * tapped. In full mode it also offers name/postal-code and time-zone editors, a photo uploader,
 * subscription status and legal links. Every edit goes to the local mHousehold copy:
 * onActivityResult, onCloseEdit and photoUploadComplete merge results into it and then call
 * updateConfirmState. Confirm hands the copy to HouseholdProvider.updateHousehold and finishes,
 * while Cancel and Back ask before discarding changes. setupViews must run before setupData,
 * because setupData looks up views in the inflated layout.
 */
package com.cyrazo.androidfree.activity;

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
import android.text.Spanned;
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

import com.cyrazo.androidfree.CoziActivity;
import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.data.HouseholdProvider;
import com.cyrazo.androidfree.data.SubscriptionProvider;
import com.cyrazo.androidfree.model.Household;
import com.cyrazo.androidfree.model.HouseholdMember;
import com.cyrazo.androidfree.model.Model;
import com.cyrazo.androidfree.model.Photo;
import com.cyrazo.androidfree.model.Subscription;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.AlertUtils;
import com.cyrazo.androidfree.util.AnalyticsUtils;
import com.cyrazo.androidfree.util.LogUtils;
import com.cyrazo.androidfree.util.StringUtils;
import com.cyrazo.androidfree.widget.CoziAlertDialog;
import com.cyrazo.androidfree.widget.EditDialog;
import com.cyrazo.androidfree.widget.EditTextDialog;
import com.cyrazo.androidfree.widget.EditTimezoneDialog;
import com.cyrazo.androidfree.widget.PhotoUploader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * This activity represents the household settings
 *
 */
public class SettingsMain extends CoziBaseActivity
      implements EditDialog.OnCloseEditListener, View.OnClickListener, PhotoUploader.PhotoUploadComplete {

   /**
    * Tag passed to LogUtils for this screen's log output.
    */
   private static final String LOG = "activity";

   /**
    * Bundle keys shared by onSaveInstanceState and setupData, so the working copy and the
    * analytics flags survive recreation of the activity.
    */
   private static final String KEY_HOUSEHOLD_DATA = "household";
   private static final String KEY_DEVICE_SETTINGS_UPDATED = "deviceSettingsUpdated";
   private static final String KEY_TIME_ZONE_UPDATED = "timeZoneUpdated";
   private static final String KEY_POSTAL_CODE_UPDATED = "postalCodeUpdated";
   private static final String KEY_HOUSEHOLD_MEMBERS_ADDED = "householdMembersAdded";

   /**
    * Context menu item ids dispatched by onContextItemSelected; onCreateContextMenu adds gallery
    * always and camera only when the device reports a camera feature.
    */
   private static final int REMOVE_PHOTO = 3;
   private static final int CAMERA_PHOTO = 2;
   private static final int GALLERY_PHOTO = 1;

   /**
    * Ids passed to doDialogShow and built in onCreateDialog; any other id falls through to the
    * superclass.
    */
   private static final int DIALOG_CONFIRM_CANCEL = 202;
   private static final int DIALOG_ENTER_POSTAL_CODE = 204;
   private static final int DIALOG_LEARN_MORE = 203;
   private static final int DIALOG_PHOTO_UPLOAD_FAILED = 201;

   /**
    * Intent extra; false switches to the reduced setup mode that shows only the member lists.
    */
   static final String EXTRA_FULL_SETTINGS = "fullSettings";
   /**
    * Tags on the "add" rows; onClick sends them as the memberId extra, so SettingsEditMember
    * receives one of these strings instead of a member row's tag.
    */
   static final String KEY_NEW_ADULT = "newAdult";
   static final String KEY_NEW_OTHER = "newOther";

   /**
    * Created only in setUpFullSettings, so it stays null in setup mode; the lifecycle and
    * confirm-state code checks for null before using it.
    */
   private PhotoUploader mPhotoUploader;

   /**
    * Working copy that collects every edit; nothing reaches HouseholdProvider until buttonConfirm.
    */
   private Household mHousehold;
   /**
    * Index shared by mTimezoneIds and mTimezoneLabels; stays 0 when the household's zone id is not
    * in the array, so the first label is shown.
    */
   private int mTimezoneIndex = 0;
   private String[] mTimezoneIds;
   private String[] mTimezoneLabels;

   private EditPostalCodeDialog mNamePostal;
   private EditTimezoneDialog mTimezoneDialog;

   private ScrollView mScrollView;

   /**
    * Defaults to full mode unless the intent extra says otherwise.
    */
   private boolean mIsFullSettings = true;
   /**
    * Flags reported in the "Settings Saved" event; mDeviceSettingsUpdated also enables Confirm on
    * its own, even when no household field changed.
    */
   private boolean mDeviceSettingsUpdated = false;
   private boolean mTimeZoneUpdated = false;
   private boolean mPostalCodeUpdated = false;
   private int mHouseholdMembersAdded = 0;

   @Override
   protected void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);

      // The extra is read only when present, so a missing extra keeps full mode.
      if (getIntent().getExtras() != null) {
         if (getIntent().hasExtra(EXTRA_FULL_SETTINGS)) {
            mIsFullSettings = getIntent().getBooleanExtra(EXTRA_FULL_SETTINGS, true);
         }
      }

      // load the view

      setupViews();
      // Views must exist first; updateConfirmState runs afterwards because fieldChanged reads the
      // household that setupData loads.
      setupData(savedInstanceState);

      updateConfirmState();
   }

   @Override
   public void onResume() {
      super.onResume();

      // get the subscription offering and current subscription
      SubscriptionProvider subProvider = SubscriptionProvider.getInstance(this);
      // Both calls are made for their side effects only; their return values are discarded here.
      subProvider.getSubscriptionOffering();
      subProvider.getSubscription();

      // The receiver listens for the two photo broadcast actions only while the screen is in the
      // foreground and is unregistered again in onPause.
      if (mPhotoUploader != null) {
         IntentFilter filter = new IntentFilter();
         filter.addAction("com.cyrazo.androidfree.actions.PHOTO_UPLOADED");
         filter.addAction("com.cyrazo.androidfree.actions.PHOTO_UPLOAD_ERROR");

         registerReceiver(mPhotoUploader, filter);
         mPhotoUploader.checkForUploadComplete();
      }

      // Member rows are rebuilt on every resume; Android calls onActivityResult before onResume,
      // so rows added or removed in SettingsEditMember appear here.
      setUpMembers();
      
      if (mIsFullSettings) {
         setupSubscriptionStatus();
      }
   }

   @Override
   public void onPause() {

      //unregister photo receiver
      if (mPhotoUploader != null) {
         // Uses the same null check as the registration in onResume, since unregistering a
         // receiver that was never registered throws IllegalArgumentException.
         unregisterReceiver(mPhotoUploader);
      }

      super.onPause();
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (mHousehold != null) {
         // Stored as JSON; setupData rebuilds it with new Household(json), so unsaved edits
         // survive rotation.
         outState.putString(KEY_HOUSEHOLD_DATA, mHousehold.getJSONString());
      }
      if (mPhotoUploader != null) {
         mPhotoUploader.onSaveInstanceState(outState);
      }

      // Kept so the analytics values are not reset when the activity is recreated.
      outState.putBoolean(KEY_DEVICE_SETTINGS_UPDATED, this.mDeviceSettingsUpdated);
      outState.putBoolean(KEY_TIME_ZONE_UPDATED, this.mTimeZoneUpdated);
      outState.putBoolean(KEY_POSTAL_CODE_UPDATED, this.mPostalCodeUpdated);
      outState.putInt(KEY_HOUSEHOLD_MEMBERS_ADDED, this.mHouseholdMembersAdded);
   }

   private void setupViews() {

      setContentView(R.layout.settings_main, R.layout.settings_main_content, R.layout.save_cancel_toolbar);

      Button btnSave = (Button) findViewById(R.id.confirm);
      btnSave.setText(R.string.button_confirm);

      mScrollView = (ScrollView) findViewById(R.id.scroll_view);

      // The white header pane with the settings title is added only on large-screen layouts.
      if (mPageLayout.isLargeScreenDevice()) {
         // Show the white pane header
         View whiteHeader = mPageLayout.setWhitePaneHeaderView(R.layout.edit_header, true);
         TextView headerTextView = (TextView) whiteHeader.findViewById(R.id.edit_header);
         if (headerTextView != null) {
            headerTextView.setText(R.string.header_settings);
         }
      }

      TextView tv = (TextView) findViewById(R.id.version_code);

      // Fallback shown when the package lookup throws, e.g. "<label_version> X.X
      // (<service_description>)".
      String versionName = "X.X";
      try {
         PackageInfo info = getPackageManager().getPackageInfo("com.cyrazo.androidfree", 0);
         versionName = info.versionName;
      } catch (Exception e) {
         LogUtils.e(this, LOG, "problem retrieving package info", e);
      }

      // Builds "<version label> <versionName> (<service description>)".
      tv.setText(getResources().getString(R.string.label_version) + " " + versionName + " (" + getResources().getString(R.string.service_description) + ")");

      setupTitleBar();
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);

      // Item ids must match the constants handled in onContextItemSelected.
      menu.add(Menu.NONE, GALLERY_PHOTO, Menu.NONE, R.string.menu_gallery_photo);
      if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
         menu.add(Menu.NONE, CAMERA_PHOTO, Menu.NONE, R.string.menu_camera_photo);
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean result = true;
      switch (item.getItemId()) {
         case GALLERY_PHOTO:
            mPhotoUploader.doGalleryAction();
            break;
         case CAMERA_PHOTO:
            mPhotoUploader.doCameraAction();
            break;
         case REMOVE_PHOTO:

            // Clearing the photo on the household as well lets fieldChanged notice the removal, so
            // Confirm can become enabled.
            mPhotoUploader.doRemovePhoto();

            // explicitly mark photo for deletion
            mHousehold.setPhoto(null);

            updateConfirmState();

            break;
         default:
            result = super.onContextItemSelected(item);
            break;
      }

      return result;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Only successful results are applied; a cancelled child activity leaves the working copy
      // and the button state untouched.
      if (resultCode == RESULT_OK) {
         // Maps the request code back to the CoziActivity constant whose getId() started the child
         // activity.
         CoziActivity coziActivity = CoziActivity.getCoziActivity(requestCode);
         switch (coziActivity) {
            case ACTIVITY_EDIT_MEMBER:
               // copy the members from the stored household into our copy
               Household h = HouseholdProvider.getInstance(this).getHousehold();

               // check and see if we added members
               int newCount = h.getHouseholdMemberCount();
               // Only growth is counted: old 2, new 4 adds 2 to the counter, while a drop from 4
               // to 3 leaves it unchanged.
               int oldCount = mHousehold.getHouseholdMemberCount();
               if (newCount > oldCount) {
                  mHouseholdMembersAdded += newCount - oldCount;
               }

               // replace the members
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
               // if we tried to update the device settings, assume we're going to save the household
               mDeviceSettingsUpdated = true;
               break;
         }

         // Runs after any successful result so Confirm reflects the new state.
         updateConfirmState();
      }
   }

   public void buttonConfirm(View v) {
      // Track settings changed
      AnalyticsUtils.trackEvent(this, "Settings Saved", new String[]{"Change Postal Code", "Change Time Zone", "Members Added"}, 
            new String[]{String.valueOf(mPostalCodeUpdated), String.valueOf(mTimeZoneUpdated), String.valueOf(mHouseholdMembersAdded)});

      // Saves the working copy and reports RESULT_OK to the caller before closing.
      HouseholdProvider.getInstance(this).updateHousehold(mHousehold);
      setResult(RESULT_OK);
      finish();
   }

   public void buttonCancel(View v) {
      // ask before discarding unsaved changes
      if (fieldChanged() && (this.mPhotoUploader == null || !mPhotoUploader.isPhotoUploading())) {
         doDialogShow(DIALOG_CONFIRM_CANCEL);
      } else {
         setResult(RESULT_CANCELED);
         finish();
      }
   }

   public void onLearnMoreClick(View v) {
      doDialogShow(DIALOG_LEARN_MORE);
      AnalyticsUtils.trackEvent(this, "Time Zone Learn More Click");
   }

   @Override
   public void onBackPressed() {
      // Back takes the same path as Cancel, so it also asks before discarding edits.
      buttonCancel(null);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      CoziAlertDialog alertDialog;

      switch (id) {
         case DIALOG_CONFIRM_CANCEL:
            alertDialog = new CoziAlertDialog(this, true);
            // Yes discards the edits by finishing with RESULT_CANCELED; No only dismisses the
            // dialog.
            alertDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
               @Override
               public void onButtonClick() {
                  setResult(RESULT_CANCELED);
                  finish();
               }
            });

            alertDialog.setTitle(R.string.message_confirm_cancel_settings_main);
            alertDialog.setOkButtonText(R.string.button_yes);
            alertDialog.setCancelButtonText(R.string.button_no);

            dialog = alertDialog;
            break;
         case DIALOG_PHOTO_UPLOAD_FAILED:
            alertDialog = new CoziAlertDialog(this, true, false);
            alertDialog.setTitle(R.string.message_error_photo_upload);
            alertDialog.setMessage(R.string.message_try_again);
            alertDialog.setOkButtonText(R.string.button_yes);
            alertDialog.setCancelButtonText(R.string.button_cancel);
            // Yes asks the uploader to retry; Cancel tells the uploader that the upload failed.
            alertDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
               @Override
               public void onButtonClick() {
                  mPhotoUploader.doPhotoUpload();

               }
            });

            alertDialog.setCancelHandler(new CoziAlertDialog.AlertButtonHandler() {
               @Override
               public void onButtonClick() {
                  mPhotoUploader.photoUploadFailed();
               }
            });

            dialog = alertDialog;
            break;
         case DIALOG_ENTER_POSTAL_CODE:
            // Informational only; shown by EditPostalCodeDialog.validate when the code is
            // rejected.
            alertDialog = new CoziAlertDialog(this, false);
            alertDialog.setTitle(R.string.message_incorrect_postal_code);
            alertDialog.setOkButtonText(R.string.button_ok);
            dialog = alertDialog;
            break;
         case DIALOG_LEARN_MORE:
            alertDialog = new CoziAlertDialog(this, false);
            alertDialog.setTitle(R.string.message_time_zone_learn_more_title);
            alertDialog.setMessage(R.string.message_time_zone_learn_more_message);
            alertDialog.setOkButtonText(R.string.button_ok);
            dialog = alertDialog;
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   private void setUpMembers() {
      // Both containers are cleared before filling, so the rebuild on every resume does not
      // duplicate rows.
      List<HouseholdMember> adults = mHousehold.getAdults();

      ViewGroup adultsContainer = (ViewGroup) findViewById(R.id.household_adults);
      adultsContainer.removeAllViews();
      if (adults != null && adults.size() > 0) {
         ActivityUtils.addAttendeeDisplay(this, adults, null, getResources().getColor(R.color.text_default), adultsContainer, R.layout.settings_member, this, true);

         if (!mIsFullSettings) {
            adultsContainer.getChildAt(1).requestFocus();
         }
      }

      // The add-adult row appears only with fewer than 2 adults: with 1 adult it is shown, with 2
      // it is not. The separator is inflated straight into the container.
      if ((adults == null || adults.size() < 2)) {
         // add the add adult form
         getLayoutInflater().inflate(R.layout.form_separator, adultsContainer);
         // Inflated without attaching so the row itself is returned and can be configured before
         // addView.
         View layout = getLayoutInflater().inflate(R.layout.settings_member, adultsContainer, false);
         ((FrameLayout) layout.findViewById(R.id.icon)).setVisibility(View.GONE);
         TextView text = (TextView) layout.findViewById(R.id.name);
         text.setText(R.string.label_add_adult);
         adultsContainer.addView(layout);

         View button = layout.findViewById(R.id.member_button);
         button.setOnClickListener(this);
         button.setTag(KEY_NEW_ADULT);
      }

      List<HouseholdMember> others = mHousehold.getOthers();

      ViewGroup othersContainer = (ViewGroup) findViewById(R.id.household_others);
      othersContainer.removeAllViews();
      if (others != null && others.size() > 0) {
         ActivityUtils.addAttendeeDisplay(this, others, null, getResources().getColor(R.color.text_default), othersContainer, R.layout.settings_member, this, true);
      }

      // Same pattern for other members, capped at 10: with 9 others the add row shows, with 10 it
      // does not.
      if ((others == null || others.size() < 10)) {
         // add the add other form
         getLayoutInflater().inflate(R.layout.form_separator, othersContainer);
         View layout = getLayoutInflater().inflate(R.layout.settings_member, othersContainer, false);
         ((FrameLayout) layout.findViewById(R.id.icon)).setVisibility(View.GONE);
         TextView text = (TextView) layout.findViewById(R.id.name);
         text.setText(R.string.label_add_family_member);
         othersContainer.addView(layout);

         View button = layout.findViewById(R.id.member_button);
         button.setOnClickListener(this);
         button.setTag(KEY_NEW_OTHER);
      }
   }

   private void setUpFullSettings(Bundle savedInstanceState) {

      // The uploader receives the saved bundle, matching its onSaveInstanceState call, and the
      // household's current photo.
      mPhotoUploader = new PhotoUploader(this, savedInstanceState,
            mHousehold.getPhoto());

      Resources resources = getResources();

      // Parallel arrays: the label at index i describes the zone id at index i.
      mTimezoneIds = resources.getStringArray(R.array.time_zone_ids);
      mTimezoneLabels = resources.getStringArray(R.array.time_zone_labels);

      // find the right timezone
      String timeZoneId = mHousehold.getTimeZone();
      // Linear search; the first matching id wins.
      for (int i = 0; i < mTimezoneIds.length; i++) {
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

      // mDialogs is created here when null because setupTextFields uses its size as each editor's
      // id.
      if (mDialogs == null) {
         mDialogs = new ArrayList<>();
      }

      setupTextFields();

      // The LinkMovementMethod is needed for the ClickableSpans below to receive taps.
      TextView terms = (TextView) findViewById(R.id.view_terms);
      terms.setMovementMethod(LinkMovementMethod.getInstance());
      SpannableStringBuilder spanBuilder = new SpannableStringBuilder();

      ClickableSpan privacyPolicyClick = new ClickableSpan() {
         @Override
         public void onClick(View widget) {
            CoziWebView.showWebView(SettingsMain.this, "http://www.company.example/privacy-Policy.htm", getResources().getString(R.string.header_privacy));
         }
      };

      SpannableString privacySpan = new SpannableString(resources.getString(R.string.header_privacy));
      // Each span covers its whole label, joined by " | ".
      privacySpan.setSpan(privacyPolicyClick, 0, privacySpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      spanBuilder.append(privacySpan);
      spanBuilder.append(" | ");

      ClickableSpan termsOfUseClick = new ClickableSpan() {
         @Override
         public void onClick(View widget) {
            CoziWebView.showWebView(SettingsMain.this, "http://www.company.example/Terms-Of-Use.htm", getResources().getString(R.string.header_terms));
         }
      };

      SpannableString termsSpan = new SpannableString(resources.getString(R.string.header_terms));
      termsSpan.setSpan(termsOfUseClick, 0, termsSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      spanBuilder.append(termsSpan);

      terms.setText(spanBuilder);

      findViewById(R.id.photo_wrapper).requestFocus();
   }

   private void setupSubscriptionStatus() {
      SubscriptionProvider subProvider = SubscriptionProvider.getInstance(this);
      Subscription sub = subProvider.getSubscription();

      CobrandProvider cbp = CobrandProvider.getInstance(this);
      // CobrandProvider turns the current subscription into the premium status text shown in the
      // block.
      String subText = cbp.getPremiumStatusText(sub);
      ActivityUtils.setupSubscriptionInformationBlock(this, R.id.subscription_status, R.id.label_subscription_status, R.id.view_subscription_status, subText, null);
   }

   private void setupData(Bundle savedInstanceState) {

      // A saved bundle wins over the provider, so unsaved edits and flags are restored; a fresh
      // start reads the stored household.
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

      // Full mode shows both full_settings sections and hides setup_household; setup mode does the
      // reverse.
      int fullSettings = View.VISIBLE;
      int setupHousehold = View.GONE;

      if (!mIsFullSettings) {
         fullSettings = View.GONE;
         setupHousehold = View.VISIBLE;
      }

      View v = findViewById(R.id.full_settings);
      v.setVisibility(fullSettings);

      v = findViewById(R.id.full_settings_2);
      v.setVisibility(fullSettings);

      v = findViewById(R.id.setup_household);
      v.setVisibility(setupHousehold);

      // Full setup reads mHousehold, so it must come after the household is loaded above.
      if (mIsFullSettings) {
         setUpFullSettings(savedInstanceState);
      } else {
         mPageLayout.setTitle(getResources().getString(R.string.header_setup_household));
      }
   }

   private void setupTextFields() {
      // Setters are looked up by name with getDeclaredMethod, which finds only methods declared on
      // the runtime class itself. Their order must match the text indexes 0 (name) and 1 (postal
      // code) used below and in validate.
      @SuppressWarnings("rawtypes")
      Class householdClass = mHousehold.getClass();

      try {
         List<Method> namePostalMethods = new ArrayList<Method>();
         namePostalMethods.add(householdClass.getDeclaredMethod("setHouseholdName", String.class));
         namePostalMethods.add(householdClass.getDeclaredMethod("setPostalCode", String.class));

         // Each editor's id is the size of mDialogs just before it is added, which equals its
         // position in the list.
         mNamePostal = new EditPostalCodeDialog(this, mDialogs.size(), R.layout.settings_name_postal, mScrollView, (RelativeLayout) findViewById(R.id.name_postal_time), mHousehold, namePostalMethods);
         mNamePostal.setText(0, mHousehold.getHouseholdName());
         mNamePostal.setText(1, mHousehold.getPostalCode());

         mDialogs.add(mNamePostal);

         mTimezoneDialog = new EditTimezoneDialog(this, mDialogs.size(), mScrollView, (RelativeLayout) findViewById(R.id.name_time_zone), mHousehold);
         mDialogs.add(mTimezoneDialog);

      } catch (SecurityException e) {
         LogUtils.log(LOG, "problem retrieving method", e);
      } catch (NoSuchMethodException e) {
         LogUtils.log(LOG, "problem retrieving method", e);
      }
   }

   /**
    * Name and postal code editor that adds a postal code check to EditTextDialog.
    */
   private static class EditPostalCodeDialog extends EditTextDialog {

      public EditPostalCodeDialog(Activity activity, int id, int layoutId, ScrollView scrollView, ViewGroup displayViews, Model model, List<Method> setters) {
         super(activity, id, layoutId, scrollView, displayViews, model, setters);
      }

      @Override
      protected boolean validate() {
         // Edit 1 is the postal code, following the setter order built in setupTextFields.
         String postalCode = mEdits.get(1).getText().toString();
         boolean validPostalCode = ActivityUtils.validPostalCode(postalCode);

         // A rejected code shows the information dialog, and validate returns false.
         if (!validPostalCode) {
            getActivity().doDialogShow(DIALOG_ENTER_POSTAL_CODE);
         }

         return validPostalCode;
      }
   }

   @Override
   public void photoUploadComplete(Photo photo) {
      // A null photo signals a failed upload and opens the retry dialog; a real photo is stored
      // and may enable Confirm.
      if (photo != null) {
         mHousehold.setPhoto(photo);
         updateConfirmState();
      } else {
         //show dialog with option to retry
         doDialogShow(DIALOG_PHOTO_UPLOAD_FAILED);
      }
   }

   @Override
   public void onClick(View v) {
      // The tag is either a member row's tag or KEY_NEW_ADULT/KEY_NEW_OTHER; the result returns as
      // ACTIVITY_EDIT_MEMBER to onActivityResult.
      String memberId = (String) v.getTag();
      Intent i = new Intent(this, SettingsEditMember.class);
      i.putExtra("memberId", memberId);
      startActivityForResult(i, CoziActivity.ACTIVITY_EDIT_MEMBER.getId());
      Log.d("CLICKED: ", memberId);
   }

   public void onClose() {
      // After an editor closes, the scroll view returns smoothly to the top.
      mScrollView.smoothScrollTo(0, 0);
   }

   @Override
   public ResourceState.CoziDataType[] getDataTypes() {
      // Declares HOUSEHOLD as the only data type this screen depends on.
      return new ResourceState.CoziDataType[]{ResourceState.CoziDataType.HOUSEHOLD};
   }

   @Override
   public void dataUpdated() {

   }

   @Override
   public void checkForErrors() {

      HouseholdProvider provider = HouseholdProvider.getInstance(getApplicationContext());
      // Only the first failed update is shown; comparing its title with the duplicate-email string
      // decides which of two error dialogs opens.
      mUpdateErrors = provider.getFailedHouseholdUpdates();
      if ((mUpdateErrors != null) && (mUpdateErrors.size() > 0)) {
         AlertUtils.updateUpdateErrorMessaging(this, mUpdateErrors.get(0), mHousehold);

         if (this.getString(R.string.message_email_duplicate_title).equals(mUpdateErrors.get(0).getDialogTitle())) {
            doDialogShow(108);
         } else {
            doDialogShow(101);
         }
      }
   }

   @Override
   protected void updateErrorDialogDismissed() {
      // if dismissed just clear the update errors
      HouseholdProvider provider = HouseholdProvider.getInstance(getApplicationContext());
      // Clears the provider's failed updates so checkForErrors does not report them again.
      provider.clearFailedHouseholdUpdates();
   }

   @Override
   public void onCloseEdit(EditDialog dialog) {
      // this method will be called if anything gets edited
      if (dialog == mNamePostal) {
         mPostalCodeUpdated = true;
      } else if (dialog == mTimezoneDialog) {
         mTimeZoneUpdated = true;
      }

      updateConfirmState();
   }

   @Override
   public void updateConfirmState() {
      View confirm = findViewById(R.id.confirm);
      if (confirm != null) {
         // Enabled only when something changed or device settings were touched, and no photo is
         // uploading: edits made during an upload leave Confirm disabled until the upload ends.
         confirm.setEnabled((fieldChanged() || mDeviceSettingsUpdated) && (this.mPhotoUploader == null || !mPhotoUploader.isPhotoUploading()));
      }
   }

   private boolean fieldChanged() {
      // Relies on Household's own change tracking rather than comparing fields here.
      return this.mHousehold.fieldChanged();
   }

   @Override
   protected int[] getButtonsToCobrand() {
      // Ids of the buttons that the base class cobrands.
      return new int[]{R.id.confirm, R.id.cancel, R.id.sign_out};
   }

   @Override
   public void setupCobrand() {
      super.setupCobrand();

      CobrandProvider cp = CobrandProvider.getInstance(this);

      String trademark = cp.getCobrandTrademarkLegal();
      // The trademark line is made visible only when the cobrand supplies non-empty text and the
      // view exists.
      if (!StringUtils.isNullOrEmpty(trademark)) {
         TextView tv = (TextView) findViewById(R.id.cobrand_tradmark);
         if (tv != null) {
            tv.setText(trademark);
            tv.setVisibility(View.VISIBLE);
         }
      }
   }

   @Override
   public boolean isEditActivity() {
      // this is technically an editing activity so return true
      return true;
   }
   
   /**
    * Click handler that forwards to setNotifications.
    */
   public void buttonSetNotifications(View v) {
      setNotifications();
   }
   
   private void setNotifications() {
      Intent intent = new Intent(this, SettingsEditDeviceNotifications.class);
      // Logs the view event first; on RESULT_OK, onActivityResult sets mDeviceSettingsUpdated for
      // ACTIVITY_UPDATE_DEVICE_SETTINGS.
      AnalyticsUtils.trackEventWithCreationContext(this, "ODN View", "Settings");
      startActivityForResult(intent, CoziActivity.ACTIVITY_UPDATE_DEVICE_SETTINGS.getId());
   }
}
