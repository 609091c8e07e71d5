/*
 * Shared Android UI helpers for the app's activities: they fill member rows with colored icons,
 * names, radio buttons or checkboxes, wire up the premium subscription block, build
 * delete-confirmation dialogs for calendar items, and format durations and reminder explanations.
 * Most helpers read state from singleton providers obtained with getInstance(context), such as
 * subscription, household, cobrand and phone settings, and write results straight into views the
 * caller passes in. The member display overloads all funnel into addPeopleDisplay, which draws
 * each member's color with the attendee-dot or birthday-icon setup. The reminder helpers chain
 * together: getReminderExplanation and remindersSupported both call isCalendarItemInThePast and
 * getReminderRecipients, and getReminderRecipients calls getDefaultDeliveryDescription for each
 * member.
 */
package com.cyrazo.androidtmobile.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.activity.Authenticate;
import com.cyrazo.androidtmobile.activity.CoziBaseActivity;
import com.cyrazo.androidtmobile.activity.CoziWebView;
import com.cyrazo.androidtmobile.activity.SettingsMain;
import com.cyrazo.androidtmobile.activity.UpsellWebView;
import com.cyrazo.androidtmobile.appwidget.CoziAppWidgetProvider;
import com.cyrazo.androidtmobile.data.AccountFacade;
import com.cyrazo.androidtmobile.data.CalendarProvider;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.data.HouseholdProvider;
import com.cyrazo.androidtmobile.data.PhoneSettingsProvider;
import com.cyrazo.androidtmobile.data.SubscriptionProvider;
import com.cyrazo.androidtmobile.model.AccountPhoneNumber;
import com.cyrazo.androidtmobile.model.CalendarItem;
import com.cyrazo.androidtmobile.model.Household;
import com.cyrazo.androidtmobile.model.HouseholdMember;
import com.cyrazo.androidtmobile.model.PhoneSettings;
import com.cyrazo.androidtmobile.model.Subscription;
import com.cyrazo.androidtmobile.model.SubscriptionOffering;
import com.cyrazo.androidtmobile.widget.CoziAlertDialog;
import com.cyrazo.androidtmobile.widget.DownArrowSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Static-only holder whose private constructor blocks instances; only the nested AttendeeDot,
 * TextViewList and DeleteDialogListener types carry per-instance state.
 */
public class ActivityUtils
{
	/**
	 * Matches any string containing at least one character other than a hyphen, digit, ASCII
	 * letter or space; validPostalCode rejects a code when this matches.
	 */
	private static final String POSTAL_CODE_VALIDATION= ".*[^\\-0-9a-zA-Z ].*";
	/**
	 * Upper bound on the trimmed postal code length in validPostalCode; "98101-1234" is exactly 10
	 * characters and passes.
	 */
	private static final int MAX_POSTAL_CODE_LENGTH = 10;
	public static final String LIST_TYPE_KEY = "listType";
   public static final String LIST_ID_KEY = "listId";
   public static final String ITEM_ID_KEY = "itemId";
   public static final String POSITION_KEY = "position";
   private static final String SPACE = " ";
   /**
    * Request code that verifyAuthentication passes to startActivityForResult, so the calling
    * activity can recognize the login result when it comes back.
    */
   public static final int ACTIVITY_AUTHENTICATE = 77;
   /**
    * Minute counts that getDurationDisplay uses to split its input: 7 × 1440 = 10080 per week and
    * 24 × 60 = 1440 per day.
    */
   private static final int MINUTES_WEEK = 10080;
   private static final int MINUTES_DAY = 1440;
   private static final int MINUTES_HOUR = 60;
   /**
    * Single static instance shared by verifyAuthentication and isAuthenticated; it is public and
    * not final, so any code can replace it.
    */
   public static AccountFacade mAccountFacade = new AccountFacade();
   
   
   /**
    * Uses the android widget manager to broadcast APPWIDGET_UPDATE messages to CoziAppWidgetProvider
    * appWidgets when they are configured.    
    */
   public static void notifyWidgets(Context context)
   {
      AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
      List<AppWidgetProviderInfo> providerList = widgetManager.getInstalledProviders();   
      for (AppWidgetProviderInfo provider : providerList) {
         try {         
            // Loads each installed provider's class by name and keeps only subclasses of
            // CoziAppWidgetProvider; a provider whose class cannot be loaded in this process
            // throws ClassNotFoundException.
            if (CoziAppWidgetProvider.class.isAssignableFrom(Class.forName(provider.provider.getClassName()))) {
               Intent intent = new Intent();
               intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
               // Setting the provider's component makes the broadcast explicit, so only that
               // receiver gets the update.
               intent.setComponent(provider.provider);
               // Get all ids
               int [] allWidgetIds = widgetManager.getAppWidgetIds(
                                       provider.provider);            
               // All instance ids for this provider go in one broadcast, so every placed widget of
               // that type refreshes together.
               intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
                  
               context.sendBroadcast(intent);
            }
         } catch (ClassNotFoundException ex) {
            // The catch sits inside the loop, so one unloadable class is logged and the remaining
            // providers are still checked.
            LogUtils.e(context, "AuthenticateTask", ex.getLocalizedMessage(), ex);
         }
      }         
   }

   private ActivityUtils()
   {
   }

   /**
    * Shows the premium block when the subscription is active or the household is an upsell
    * household, and hides it otherwise. With an active subscription a tap opens the subscription's
    * information page; otherwise a tap logs an upsell view and opens the offering page when
    * online, or an offline alert when not. A statusLabelId of 0 skips the label, while statusValue
    * is the id of the view that receives the status text.
    */
   public static void setupSubscriptionInformationBlock(final CoziBaseActivity activity,
                                                         int containerId,
                                                         int statusLabelId,
                                                         int statusValue,
                                                         String status,
                                                         final String analyticsEvent)
   {
      final Subscription sub = SubscriptionProvider.getInstance(activity).getSubscription();
      CobrandProvider cobrandProvider = CobrandProvider.getInstance(activity);
      // The household must be non-null, because isUpsell is called on it whenever the subscription
      // is missing or inactive.
      Household household = HouseholdProvider.getInstance(activity).getHousehold(); 

      if (((sub != null && sub.isActive()) || household.isUpsell()))
      {
         // Zero means the caller's layout has no label view, so the cobrand label lookup is
         // skipped.
         if (statusLabelId != 0)
         {
            TextView subscriptionStatusLabel = (TextView) activity.findViewById(statusLabelId);
            subscriptionStatusLabel.setText(cobrandProvider.getPremiumStatusLabel(household));
         }
         TextView subscriptionStatusValue = (TextView) activity.findViewById(statusValue);

         subscriptionStatusValue.setText(status);

         if (sub != null && sub.isActive())
         {
            // Captured as final strings, so the click listener uses the URL and title computed at
            // setup time.
            final String subInfoUrl = sub.getInformationUrl();
            final String subInfoTitle = activity.getString(R.string.header_about_subscription, cobrandProvider.getProductNameShort(sub.getProduct()));

            activity.findViewById(containerId).setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  if (!StringUtils.isNullOrEmpty(analyticsEvent))
                  {
                     AnalyticsUtils.trackEvent(activity, analyticsEvent);
                  }
                  // With no information URL, the tap falls back to the activity's managed dialog
                  // 112 instead of a web page.
                  if (subInfoUrl != null) {
                     CoziWebView.showWebView(activity, subInfoUrl, subInfoTitle, null, null);
                  }
                  else
                     activity.showDialog(112);
               }
            });
         }
         else
         {
            // Fetched once at setup; the listener reads the offering's URL and product list when
            // it is clicked.
            final SubscriptionOffering subscriptionOffering =
               SubscriptionProvider.getInstance(activity).getSubscriptionOffering();
            final String upsellTitle = cobrandProvider.getUpsellPageTitle(household);

            activity.findViewById(containerId).setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View view) {
                  String creationContext;
                  // The analytics context separates taps on the settings screen from every other
                  // host activity, all of which are reported as "Main Menu".
                  if (activity instanceof SettingsMain) {
                     creationContext = "Settings";
                  }
                  else {
                     creationContext = "Main Menu";
                  }
                  AnalyticsUtils.trackEventWithCreationContext(activity, "Premium Ad-Free Upsell View", creationContext);

                  // Connectivity is checked at click time rather than at setup, so the same
                  // listener responds correctly after the device goes offline or comes back
                  // online.
                  if (IOUtils.isConnected(activity))
                  {
                     HashMap<String,String> extras = new HashMap<String, String>();
                     extras.put("extraAnalyticsContext", creationContext);
                     
                     // An empty product list passes null as the web view class, so UpsellWebView
                     // is used only when the offering has products.
                     CoziWebView.showWebView(activity, subscriptionOffering.getOfferingUrl(),
                                             upsellTitle, extras,
                                             subscriptionOffering.getProducts().isEmpty() ? null : UpsellWebView.class);
                  }
                  else
                  {
                     CoziAlertDialog dialog = new CoziAlertDialog(activity);
                     dialog.setTitle(activity.getString(R.string.label_offline_1));
                     dialog.setMessage(activity.getString(R.string.label_offline_2));
                     dialog.show();
                  }
               }
            });
         }
         activity.findViewById(containerId).setVisibility(View.VISIBLE);
      }
      else
      {
         // Neither an active subscription nor an upsell household: the block is hidden and no
         // click listener is attached.
         activity.findViewById(containerId).setVisibility(View.GONE);
      }
   }

   /**
    * Appends one row per member to parentView: an optional separator, an icon chosen by iconType,
    * the name in textColor (bold for primaryMemberId), an optional radio button checked for that
    * same member, and an optional click listener. A null members list adds nothing. A null
    * primaryMemberId leaves every row unselected.
    */
   public static void addPeopleDisplay(Activity activity, List<HouseholdMember> members, String primaryMemberId, int textColor, ViewGroup parentView, int resource, View.OnClickListener listener, boolean separator, IconType iconType, boolean hideDisplayText, boolean showRadioButtons)
	{		
      if (members != null)
      {
         for (HouseholdMember attendee : members)
         {         	
            LayoutInflater inflater = activity.getLayoutInflater();
            
            // Inflating with parentView as root attaches the separator at once, placing it before
            // its row; when separator is true, even the first row gets one.
            if (separator)
            {
               inflater.inflate(R.layout.form_separator, parentView);
            }
            // attachToRoot false gives the row layout params from parentView while it is still
            // unattached; the addView call below attaches it.
            View memberRow = inflater.inflate(resource, parentView, false);
            FrameLayout memberIcon = (FrameLayout) memberRow.findViewById(R.id.icon);

            // TODO: Consolidate icon management
            if (iconType == IconType.ATTENDEE) {
               setupMemberAttendeeDot(memberIcon, activity, attendee.getColorIndex());
            }
            else if (iconType == IconType.BIRTHDAY) {
               setupMemberBirthdayIcon(memberIcon, activity, attendee.getColorIndex());
            }
            
            String memberId = attendee.getId();            
            boolean selected;
            if (primaryMemberId != null && primaryMemberId.equals(memberId)) {
               selected = true;
            }
            else {
               selected = false;
            }
            TextView memberName = (TextView) memberRow.findViewById(R.id.name);
            // The null checks let a layout leave out the name or radio view; hideDisplayText hides
            // the name view instead of filling it.
            if (memberName != null)
            {
               if (!hideDisplayText)
               {
            	   memberName.setText(attendee.getName());
                  memberName.setTextColor(textColor);
                  memberName.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                  memberName.setVisibility(View.VISIBLE);
               }
               else
               {
                  memberName.setVisibility(View.GONE);
               }
            }
            RadioButton memberRadio = (RadioButton) memberRow.findViewById(R.id.radio);
            if (memberRadio != null)
            {
               if (showRadioButtons)
               {
                  // The cobrand provider is queried for every row; gray cobrands swap the radio's
                  // button image for the gray checkbox drawable.
                  if(CobrandProvider.getInstance(activity).useGrayNavIcons()) {
                     memberRadio.setButtonDrawable(R.drawable.list_checkbox_gray);
                  }
                  memberRadio.setChecked(selected);
                  memberRadio.setVisibility(View.VISIBLE);
               }
               else {
                  memberRadio.setVisibility(View.GONE);
               }
            }
            
            parentView.addView(memberRow);
            
            // One listener can serve every row, because the member id stored in the button's tag
            // tells it which member was tapped. Any layout used with a listener needs a view with
            // id member_button.
            if (listener != null)
            {
               View button = memberRow.findViewById(R.id.member_button);
               button.setOnClickListener(listener);
               button.setTag(memberId);
            }
         }
      }
	}

   /**
    * Attendee rows with separators and a chosen primary member, but no radio buttons.
    */
   public static void addAttendeeDisplay(Activity activity,
                                         List<HouseholdMember> attendees,
                                         String primaryMemberId,
                                         int textColor,
                                         ViewGroup parentView,
                                         int attendeeLayout,
                                         View.OnClickListener onClickListener,
                                         boolean listSeparator)
   {
      addPeopleDisplay(activity, attendees, primaryMemberId, textColor, parentView,
                  attendeeLayout, onClickListener, listSeparator, IconType.ATTENDEE, false, false);
   }
   
   /**
    * Attendee rows with a custom layout and listener, with no separators and no primary member.
    */
   public static void addAttendeeDisplay(Activity activity, List<HouseholdMember> attendees, int textColor, ViewGroup parentView, int attendeeLayout, View.OnClickListener onClickListener)
	{
		addPeopleDisplay(activity, attendees, null, textColor, parentView, attendeeLayout, onClickListener, false, IconType.ATTENDEE, false, false);
	}

	/**
	 * Read-only attendee rows in the default member layout, without a listener.
	 */
	public static void addAttendeeDisplay(Activity activity, List<HouseholdMember> attendees, int textColor, ViewGroup parentView)
	{
		addPeopleDisplay(activity, attendees, null, textColor, parentView, R.layout.member, null, false, IconType.ATTENDEE, false, false);
	}
	
	/**
	 * Large-layout attendee-dot rows with names hidden, so only the colored icons show.
	 */
	public static void addBirthdayAttendeeDisplay(Activity activity, List<HouseholdMember> attendees, int textColor, ViewGroup parentView)
   {
      addPeopleDisplay(activity, attendees, null, textColor, parentView, R.layout.member_large, null, false, IconType.ATTENDEE, true, false);
   }   

	/**
	 * Birthday-icon rows where the caller chooses separators, the primary member and whether radio
	 * buttons show.
	 */
	public static void addBirthdayDisplay(Activity activity,
                                         List<HouseholdMember> attendees,
                                         String primaryMemberId,
                                         int textColor,
                                         ViewGroup parentView,
                                         int attendeeLayout,
                                         View.OnClickListener onClickListener,
                                         boolean listSeparator,
                                         boolean showRadioButtons)
   {
      addPeopleDisplay(activity, attendees, primaryMemberId, textColor, parentView,
                  attendeeLayout, onClickListener, listSeparator,
                  IconType.BIRTHDAY, false, showRadioButtons);
   }
   
	/**
	 * Birthday-icon rows with a custom layout and listener, with no separator, primary member or
	 * radio buttons.
	 */
	public static void addBirthdayDisplay(Activity activity, List<HouseholdMember> attendees, int textColor, ViewGroup parentView, int attendeeLayout, View.OnClickListener onClickListener)
	{
		addPeopleDisplay(activity, attendees, null, textColor, parentView, attendeeLayout, onClickListener, false, IconType.BIRTHDAY, false, false);
	}
   
	/**
	 * Adds a checkbox row per member and appends each row's name view and checkbox to the two
	 * caller-owned lists, so index i in both lists belongs to members.get(i). showEmail replaces
	 * the name with the member's default delivery description, which is null for a member with
	 * neither a verified phone nor an email. members must not be null.
	 */
	public static void addMemberCheckBoxes(final CoziBaseActivity activity, 
                                           List<HouseholdMember> members, 
                                           ViewGroup memberGroup, 
                                           List<TextView> memberNameTextViewList,
                                           List<CheckBox> memberCheckBoxList, 
                                           boolean separator,
                                           boolean showEmail)
	{
	   // Providers are read once before the loop because every row uses the same cobrand,
	   // household and phone settings.
	   boolean useGrayNavIcons = CobrandProvider.getInstance(activity).useGrayNavIcons();
      Household household = HouseholdProvider.getInstance(activity).getHousehold();
      PhoneSettings phoneSettings = PhoneSettingsProvider.getInstance(activity).getPhoneSettings();
	      
	   boolean first = true;
	   for (HouseholdMember member : members)
	   {
	      // Adds a separator before every row except the first; passing separator as true adds one
	      // before the first row as well.
	      if (!first || separator)
         {
            activity.getLayoutInflater().inflate(R.layout.form_separator, memberGroup);
         }
         // Inflated without a root, so the row receives default layout params when it is added to
         // memberGroup.
         View memberRow = activity.getLayoutInflater().inflate(R.layout.member_checkbox, null);
         
         FrameLayout memberIcon = (FrameLayout) memberRow.findViewById(R.id.icon);
         setupMemberAttendeeDot(memberIcon, activity, member.getColorIndex());
         
         TextView memberName = (TextView) memberRow.findViewById(R.id.name);         
         if (showEmail)
         {
            memberName.setText(getDefaultDeliveryDescription(member, household, phoneSettings, activity.getResources()));
         }
         else
         {
            memberName.setText(member.getName());
         }

	      memberGroup.addView(memberRow);

         final CheckBox cb = (CheckBox) memberRow.findViewById(R.id.attendee);
         if(useGrayNavIcons) {
            cb.setButtonDrawable(R.drawable.list_checkbox_gray);
         }
         // Only the first checkbox requests focus, and clearing the flag here turns on separators
         // for the rows that follow.
         if (first)
         {
            cb.requestFocus();
            first = false;
         }
         
         // Tapping anywhere on the row toggles the checkbox, not only the box itself.
         memberRow.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            cb.toggle();
          }
        });

         memberNameTextViewList.add(memberName);
         memberCheckBoxList.add(cb);
	   }
	}

   /**
    * Inflates the mask image, sets it to maskId and adds it on top of whatever the frame already
    * holds, then makes the frame visible, returning the same frame it received. A FrameLayout
    * draws later children over earlier ones, so the mask covers the color beneath it.
    */
   private static FrameLayout setupMaskedIcon(FrameLayout memberIcon, Activity activity, int colorIndex, int maskId, ViewGroup.LayoutParams params)
   {
      ImageView dot = (ImageView) activity.getLayoutInflater().inflate(R.layout.member_icon, null);
      dot.setImageResource(maskId);
      memberIcon.addView(dot, params);
      // Turn the dot on
      memberIcon.setVisibility(View.VISIBLE);
      return memberIcon;
   }
	
	/**
	 * Clears the frame, paints its background in the member's attendee color and lays the birthday
	 * mask over it. If the frame or the activity is null, the input is returned untouched.
	 */
	public static FrameLayout setupMemberBirthdayIcon(FrameLayout memberIcon, Activity activity, int colorIndex)
	{
		if ((memberIcon != null) && (activity != null))
		{
		   // The params are read before the frame is cleared, so the mask is sized to the frame
		   // itself.
		   ViewGroup.LayoutParams params = memberIcon.getLayoutParams();
		   memberIcon.removeAllViews();
		   memberIcon.setBackgroundColor(CobrandProvider.getInstance(activity).getAttendeeColor(colorIndex, false));
		   setupMaskedIcon(memberIcon, activity, colorIndex, R.drawable.birthday_dot_mask, params);	      
		}

		return memberIcon;
	}
	
   /**
    * Looks up the color index from the household by member id, falling back to index 0 when
    * household is null.
    */
   public static FrameLayout setupMemberBirthdayIcon(FrameLayout memberIcon, Household household, Activity activity, String memberId)
   {
      int colorIdx = 0;
      if (household != null)
      {
         colorIdx = household.getColorIndexForMember(memberId);
      }
      
      return setupMemberBirthdayIcon(memberIcon, activity, colorIdx);
   }

   /**
    * Draws a filled circle in a member's attendee color; the color is resolved once in the
    * constructor, so an existing dot does not pick up a later cobrand change.
    */
   public static class AttendeeDot extends View
   {
      private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      private int mColor;
      private ViewGroup.LayoutParams mParams;
      
      public AttendeeDot(Context context, int colorIndex, ViewGroup.LayoutParams params)
      {
         super(context);
         mColor = CobrandProvider.getInstance(context).getAttendeeColor(colorIndex, false);
         mParams = params;
      }
      
      @Override
      protected void onDraw(Canvas canvas)
      {
         super.onDraw(canvas);
         mPaint.setColor(mColor);
         // The radius is half the layout height and the center is (radius, radius), so the circle
         // fills a square of that height anchored at the top-left; a height of 40 gives radius 20
         // centered at (20, 20).
         float radius = mParams.height / 2;
         canvas.drawCircle(radius, radius, radius, mPaint);      
      }
   }
   
	/**
	 * Adds a colored AttendeeDot, then the attendee mask on top of it, both at the frame's size.
	 * Existing children are not removed, so callers that refill a frame must clear it first, as
	 * fillAttendeeDot does. A null frame or activity returns the input unchanged.
	 */
	public static FrameLayout setupMemberAttendeeDot(FrameLayout frameLayout, Activity activity, int colorIndex)
	{
	   if ((frameLayout != null) && (activity != null))
	   {
	      ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
	      frameLayout.addView(new AttendeeDot(activity, colorIndex, params), params);	      
           frameLayout = setupMaskedIcon(frameLayout, activity, colorIndex, R.drawable.attendee_dot_mask, params);	      	      
	   }
	   
	   return frameLayout;
	}

   /**
    * Replaces whatever icon the row shows with a fresh attendee dot; the row must contain a
    * FrameLayout with id icon.
    */
   public static void fillAttendeeDot(Activity context, int colorIdx, View row)
   {
      FrameLayout iconLayout = (FrameLayout) row.findViewById(R.id.icon);
      iconLayout.removeAllViews();
      setupMemberAttendeeDot(iconLayout, context, colorIdx);
   }
   
   /**
    * Builds text such as "1 day 1 hour " by splitting the count with the minute constants: weeks
    * first, then days, hours and minutes from the remainders. Each part appears only if positive,
    * uses the singular form for 1, and ends with a space. Example: 1500 gives 1500/1440 = 1 day,
    * (1500 % 1440)/60 = 1 hour and 1500 % 60 = 0 minutes. Without allowZeroMinutes, an input of 0
    * yields an empty string.
    */
   public static String getDurationDisplay(Resources resources, int durationSec, boolean allowZeroMinutes)
   {
      StringBuilder ret = new StringBuilder();

      int weeks = durationSec / (MINUTES_WEEK);
      if (weeks > 0)
      {
         ret.append(weeks);
         ret.append(" ");
         if (weeks == 1)
         {
            ret.append(resources.getString(R.string.message_week));
         }         
         else
            ret.append(resources.getString(R.string.message_weeks));
         ret.append(" ");
      }      
      
      int days = (durationSec % (MINUTES_WEEK)) / (MINUTES_DAY);
      if (days > 0)
      {
         ret.append(days);
         ret.append(" ");
         if (days == 1)
         {
            ret.append(resources.getString(R.string.message_day));
         }
         else
            ret.append(resources.getString(R.string.message_days));
         ret.append(" ");
      }

      int hours = (durationSec % (MINUTES_DAY)) / (MINUTES_HOUR);      
      if (hours > 0)
      {
         ret.append(hours);
         ret.append(" ");
         if (hours == 1)
         {
            ret.append(resources.getString(R.string.message_hour));
         }             
         else
            ret.append(resources.getString(R.string.message_hours));
         ret.append(" ");
      }

      int minutes = (durationSec % (MINUTES_HOUR));
      // The zero-minute case fires only when nothing was appended earlier, so 0 with
      // allowZeroMinutes gives "0 minutes ", while 60 gives "1 hour " rather than adding "0
      // minutes".
      if (minutes > 0 || (allowZeroMinutes && ret.length() == 0))
      {
         ret.append(minutes);
         ret.append(" ");
         if (minutes == 1)
         {
            ret.append(resources.getString(R.string.message_minute));
         }
         else
            ret.append(resources.getString(R.string.message_minutes));
         
         ret.append(" ");
      }
      
      return ret.toString();
   }

   /**
    * Returns true when stored credentials exist. Otherwise it starts Authenticate for a result and
    * returns false at once, so the caller learns the outcome later through its result callback
    * with ACTIVITY_AUTHENTICATE. startMainActivity adds the start_main extra to the login intent.
    */
   public static boolean verifyAuthentication(Activity activity, boolean startMainActivity)
   {
      boolean authenticated = false;
      if (mAccountFacade.checkCredentials(activity) != null)
      {
         authenticated = true;
      }
      else
      {
         Intent intent = new Intent(activity, Authenticate.class);
         if (startMainActivity)
        	 intent.putExtra("start_main", true);
         activity.startActivityForResult(intent, ACTIVITY_AUTHENTICATE);                  
      }
      
      return authenticated;
   }

   /**
    * Performs the same credential check as verifyAuthentication but never starts the login screen.
    */
   public static boolean isAuthenticated(Activity activity)
   {
    boolean authenticated = false;
    if (mAccountFacade.checkCredentials(activity) != null)
    {
       authenticated = true;
    }
    return authenticated;
   }

   /**
    * Returns an unshown spinner dialog with the loading message; it cannot be cancelled with back,
    * so the caller must dismiss it.
    */
   public static ProgressDialog getLoadingDialog(Context context)
   {
      ProgressDialog pd = new ProgressDialog(context);
      pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      pd.setMessage(context.getResources().getString(R.string.message_loading));
      pd.setCancelable(false);
      
      return pd;
   }
   
   /**
    * Underlines the entire string; a null text skips the span and is passed straight to setText.
    */
   public static void setUnderlinedText(TextView textView, String text)
   {
      if (text != null)
      {
         SpannableString content = new SpannableString(text);
         content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
         textView.setText(content);
      }
      else
      {
         textView.setText(text);
      }
   }
   
   /**
    * Prefers a phone whose status is "OK" in phoneSettings, then email, and returns the member's
    * name followed by the possessive and the medium word. It returns null when the member has
    * neither. A null phoneSettings skips the phone check entirely, leaving email as the only
    * option.
    */
   public static String getDefaultDeliveryDescription(
      HouseholdMember member, Household household,
      PhoneSettings phoneSettings, Resources resources)
   {      
      boolean verifiedPhone = false;
      if (phoneSettings != null)
      {
         AccountPhoneNumber accountPhoneNumber = phoneSettings.getAccountPhoneNumber(member.getId());
         if (accountPhoneNumber != null && "OK".equals(accountPhoneNumber.getStatus()))
         {
            verifiedPhone = true;
         }
      }

      String defaultDelivery = null;
      if (verifiedPhone)
      {
         defaultDelivery = member.getName() + resources.getString(R.string.message_member_possessive) + " " + resources.getString(R.string.message_phone);
      }
      else if (member.hasEmail())
      {
         defaultDelivery = member.getName() + resources.getString(R.string.message_member_possessive) + " " + resources.getString(R.string.message_email);
      }
      
      return defaultDelivery;
   }
   
   /**
    * Collects the non-null descriptions in member order; members with no delivery method are
    * dropped, so the list can be shorter than members.
    */
   public static List<String> getDefaultDeliveryMethods(
      List<HouseholdMember> members, Household household,
      PhoneSettings phoneSettings, Resources resources)
   {      
      List<String> deliveryMethods = new ArrayList<String>();
      
      for (HouseholdMember member : members)
      {
         String deliveryDescription = ActivityUtils.getDefaultDeliveryDescription(member, household, phoneSettings, resources);
         if (deliveryDescription != null)
         {
            deliveryMethods.add(deliveryDescription);
         }
      }
      
      return deliveryMethods;
   }
   
   /**
    * Collects the name of each attendee who would receive the reminder: anyone with a default
    * delivery method, plus the member recorded as this device's owner when device notifications
    * are on. The names are joined by StringUtils.join, and callers treat a zero-length result as
    * meaning nobody.
    */
   public static String getReminderRecipients(CalendarItem calendarItem, Household household, PhoneSettings phoneSettings, Resources resources, Context context)
   {
      List<HouseholdMember> attendees = calendarItem.getAttendeeSet(household, false);
      // If no attendees are selected, default to all
      if (attendees.isEmpty()) attendees = household.getMembers(false);

      List<String> reminderRecipients = new ArrayList<String>();
      for (HouseholdMember member : attendees)
      {
         String deliveryDescription = ActivityUtils.getDefaultDeliveryDescription(member, household, phoneSettings, resources);
         if (deliveryDescription != null)
         {
            reminderRecipients.add(member.getName());
         }
         else
         {
            // include this member if device notifications are on and this member has the device
            if (PreferencesUtils.getBoolean(context, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false))
            {
               String androidDeviceOwnerId =
                  PreferencesUtils.getString(context, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID, null);
               // The member id is on the left of equals, so a stored owner id that is null simply
               // fails to match.
               if (member.getId().equals(androidDeviceOwnerId))
               {
                  reminderRecipients.add(member.getName());
               }
            }   
         }
         
      }
      
      return StringUtils.join(resources, reminderRecipients);
   }
   
   /**
    * Picks one message. Past items that are not birthdays get the past text. Otherwise, if nobody
    * would receive the reminder, it uses the contact text. If someone would, it builds a single or
    * multiple intro, then the recipient names, then a closing part. The assembled string is parsed
    * with Html.fromHtml, so markup inside the string resources becomes styling.
    */
   public static Spanned getReminderExplanation(CalendarItem calendarItem, Household household, PhoneSettings phoneSettings, Resources resources, Context context)
   {
      StringBuilder sb = new StringBuilder();
      
      // Is the item in the past?
      boolean inPast = isCalendarItemInThePast(calendarItem);
      if (inPast && !calendarItem.isBirthday())
      {
         sb.append(resources.getString(R.string.message_reminder_explanation_past));
      }
      else
      {
         // Is there someone who will get the reminder?         
         String recipientInfo = getReminderRecipients(calendarItem, household, phoneSettings, resources, context);
         if (recipientInfo.length() == 0)
         {
            sb.append(resources.getString(R.string.message_reminder_explanation_contact));
         }
         else
         {
            // Are there multiple beforeMinutes?
            int[] beforeMinutes = calendarItem.getRemindersMinutesBeforeNotSent();
            // A null reminder array falls through to the multiple-reminder wording, as does an
            // empty one.
            if (beforeMinutes != null && beforeMinutes.length == 1)
            {
               sb.append(resources.getString(R.string.message_reminder_explanation_0_single));
            }
            else
            {
               sb.append(resources.getString(R.string.message_reminder_explanation_0_multiple));
            }
            sb.append(" ");
            sb.append(recipientInfo);
            sb.append(" ");
            sb.append(resources.getString(R.string.message_reminder_explanation_1));
         }
      }
      
      return Html.fromHtml(sb.toString());
   }
   
   /**
    * Compares the start time with the device clock; a start exactly equal to the current time does
    * not count as past.
    */
   public static boolean isCalendarItemInThePast(CalendarItem calendarItem)
   {
      long startTime = calendarItem.getStartDateTime().getTime();
      long currentTime = System.currentTimeMillis();
      boolean inPast = startTime < currentTime;
      
      return inPast;
   }

   /**
    * Uses the same conditions as getReminderExplanation: it returns true exactly when that method
    * would list recipients, meaning the item is upcoming or a birthday and at least one recipient
    * exists.
    */
   public static boolean remindersSupported(CalendarItem calendarItem, Household household, PhoneSettings phoneSettings, Resources resources, Context context)
   {
      boolean remindersSupported = false;
      if (!isCalendarItemInThePast(calendarItem) || calendarItem.isBirthday())
      {
         String recipientInfo = getReminderRecipients(calendarItem, household, phoneSettings, resources, context);
         if (recipientInfo.length() > 0) {
            remindersSupported = true;
         }
      }
      
      return remindersSupported;
   }
   
   /**
    * Return the dialog and send to the caller so the caller can keep track of when the dialog is cleared.  Typically used with
    * a listener.
    */
   public static interface DeleteConfirmationListener
   {
      /**
       * Called after the provider's delete call and before the dialog is dismissed.
       */
      public void deleteConfirmed();
   }
   
   /**
    * Builds, but does not show, a themed dialog whose layout depends on whether the item is a
    * birthday. Non-recurring items delete with a null extent. Recurring birthdays always delete
    * with ALL. Other recurring items get separate day and forward buttons while the plain delete
    * button is hidden. Cancel only cancels the dialog and never calls the callback.
    */
   public static Dialog getDeleteCalendarItemDialog(Context context,
         final CalendarItem calendarItem, final DeleteConfirmationListener callback, CalendarProvider.SelectedCalendarAPI api)
   {
   	
      final CalendarProvider provider = CalendarProvider.getInstance(context);
      final Dialog dialog = new Dialog(context, R.style.CoziDialogTheme);
      boolean isBday = calendarItem.isBirthday();
      if (isBday)
      {
         dialog.setContentView(R.layout.alert_delete_birthday);
      }
      else
      {
         dialog.setContentView(R.layout.alert_delete_appointment);
      }
      // set up the delete buttons
      View deleteButton = dialog.findViewById(R.id.button_delete);
      if (calendarItem.isRecurring())
      {
         if (isBday)
         {
            deleteButton.setOnClickListener(new DeleteDialogListener(dialog, provider, calendarItem, CalendarProvider.UpdateExtent.ALL, callback, api));
         }
         else
         {
            View deleteButtonDay = dialog.findViewById(R.id.button_delete_day);
            deleteButtonDay.setVisibility(View.VISIBLE);
            deleteButtonDay.setOnClickListener(new DeleteDialogListener(dialog, provider, calendarItem, CalendarProvider.UpdateExtent.DAY, callback, api));
            
            View deleteButtonForward = dialog.findViewById(R.id.button_delete_forward);
            deleteButtonForward.setVisibility(View.VISIBLE);
            deleteButtonForward.setOnClickListener(new DeleteDialogListener(dialog, provider, calendarItem, CalendarProvider.UpdateExtent.FORWARD, callback, api));

            deleteButton.setVisibility(View.GONE);
         }
      }
      else
      {
         deleteButton.setOnClickListener(new DeleteDialogListener(dialog, provider, calendarItem, null, callback, api));         
      }
      
      View cancelButton = dialog.findViewById(R.id.button_cancel);
      cancelButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            dialog.cancel();
         }
      });

      return dialog;
   }
   
   /**
    * One instance per delete button, holding the extent that button stands for; a click deletes
    * through the provider, notifies the listener, then dismisses the dialog.
    */
   private static class DeleteDialogListener implements View.OnClickListener
   {
      private Dialog mDialog;
      private CalendarProvider mProvider;
      private CalendarItem mCalendarItem;
      private CalendarProvider.UpdateExtent mExtent;
      private DeleteConfirmationListener mListener;
      private CalendarProvider.SelectedCalendarAPI mAPI;

      private DeleteDialogListener(Dialog dialog, CalendarProvider provider, CalendarItem calendarItem, CalendarProvider.UpdateExtent extent,
            DeleteConfirmationListener callback, CalendarProvider.SelectedCalendarAPI api)
      {
         mDialog = dialog;
         mProvider = provider;
         mCalendarItem = calendarItem;
         mExtent = extent;
         mListener = callback;
         mAPI = api;
      }

      @Override
      public void onClick(View v)
      {
         // The delete call runs before the listener, so a listener that reloads data does so after
         // the provider has been asked to delete. mListener must be non-null, or the click throws
         // before the dialog is dismissed.
         mProvider.deleteCalendarItem(mCalendarItem, mExtent, mAPI);
         mListener.deleteConfirmed();
         mDialog.dismiss();
      }
   }
   
   /**
    * Return true if the software keyboard is showing
    */
   public static boolean isSoftkeyboardShowing(Context context, View layoutRoot)
   {
      // Treats the keyboard as showing when the root view is shorter than 80% of the display
      // height; on a 1280-pixel display the threshold is 1024, so a 700-pixel root counts as
      // showing.
      WindowManager winMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      int rootHeight = layoutRoot.getHeight();
      int defaultHeight = winMgr.getDefaultDisplay().getHeight();
      return (rootHeight < (defaultHeight - (0.2 * defaultHeight)));
   }

   
   /**
    * Only a focused EditText counts as the view the keyboard is serving; no other view type ever
    * matches.
    */
   private static boolean isViewControllingSoftkeyboard(View view)
   {
      boolean isControlling = false;
      if (view instanceof EditText) // TODO: Not sure of a more generic way to determine this
      {
         final EditText edit = (EditText) view;
         isControlling = edit.hasFocus();
      }
      return isControlling;
   }
   
   /**
    * Find the best view to resize when the keyboard pops up.
    * 
    * Right now all we care about is the view that should hold focus when the keyboard pops up.
    */
   public static View getSoftkeyboardView(Context context, View layoutRoot)
   {
      // Stays null unless the keyboard appears to be showing; it then searches from layoutRoot and
      // returns the first focused EditText, or null if none is found.
      View best = null;
      if (isSoftkeyboardShowing(context, layoutRoot))
      {
         LinkedList<View> viewsToCheck = new LinkedList<View>();
         viewsToCheck.add(layoutRoot);
         while (!viewsToCheck.isEmpty())
         {
            // Removing from the front while appending children at the back makes this a queue, so
            // shallower views are checked before deeper ones.
            View current = viewsToCheck.remove(0);
            if (isViewControllingSoftkeyboard(current))
            {
               best = current;
               break;
            } 
            else if (current instanceof ViewGroup)
            {
               ViewGroup group = (ViewGroup) current;
               for (int i=0; i<group.getChildCount(); i++)
               {
                  // Null children are skipped, so they never reach the instanceof checks.
                  if (group.getChildAt(i) != null)
                  {
                     viewsToCheck.add(group.getChildAt(i));
                  }
               }
            }
         }
      }
      return best;
   }

   /**
    * Set the text of the view and the show the down arrow for editable fields.
    */
   public static void setTextWithArrow(Context context, TextView tv, String text, boolean isLargeScreen)
   {
      // Appends the down_arrow string and scales only the final character with DownArrowSpan, by
      // 0.3 on large screens and 0.6 otherwise.
      tv.setText(text + context.getString(R.string.down_arrow));
      
      Spannable s = (Spannable) tv.getText();
      DownArrowSpan arrowSpan = new DownArrowSpan(isLargeScreen ? .3f : .6f);
      s.setSpan(arrowSpan, s.length()-1, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
   }

   /**
    * Set the text to be at beginning of textview and the down arrow positioned at the end.
    */
   public static void setTextBesideArrow(Context context, TextView tv, TextView tvArrow, String text, boolean isLargeText, boolean showArrow)
   {
      // When showArrow is true, the second view shows only the arrow, because an empty string is
      // passed to setTextWithArrow; otherwise the arrow view is removed from layout with GONE.
      tv.setText(text);
      if (showArrow) 
      {
         setTextWithArrow(context, tvArrow, "", isLargeText);
         tvArrow.setVisibility(View.VISIBLE);
      }
      else
      {
         tvArrow.setVisibility(View.GONE);
      }
   }
   
   /**
    * Returns the cobrand recorded at signup. The first call stores the strings.xml value, and
    * later calls return that stored value, so the resource value matters only until something has
    * been saved.
    */
   public static String getSignupCobrand(Context context)
   {
      // Read the current cobrand from strings.xml
      String cobrand = context.getString(R.string.cobrand);
         
      // If first time, we should have the cobrand stored already, but just in case, return default value from strings.xml
      SharedPreferences sp = context.getSharedPreferences(PreferencesUtils.CoziPreferenceFile.SIGNUP_COBRAND.getFileName(), Context.MODE_PRIVATE);
      if (sp.contains(PreferencesUtils.CoziPreference.SIGNUP_COBRAND_COBRAND.getPreferenceKey()))
      {
         cobrand = sp.getString(PreferencesUtils.CoziPreference.SIGNUP_COBRAND_COBRAND.getPreferenceKey(), cobrand);
      }
      else
      {
         PreferencesUtils.putString(context, PreferencesUtils.CoziPreference.SIGNUP_COBRAND_COBRAND, cobrand);
      }
      
      return cobrand;
   }
   
   /**
    * This ensures that when the image is set, the existing padding on the previous image is preserved.
    */
   public static void setImageResource(ImageView v, int resourceId)
   {      
      // Padding is read before the image changes and written back afterwards, so the view keeps
      // its spacing whatever the new image is.
      if (v != null)
      {
         int previousLeft = v.getPaddingLeft();
         int previousTop= v.getPaddingTop();
         int previousRight= v.getPaddingRight();
         int previousBottom= v.getPaddingBottom();
         
         v.setImageResource(resourceId);
         
         // Reset the padding to be what was previously set
         v.setPadding(previousLeft, previousTop, previousRight, previousBottom);
      }
   }   

   /**
    * Uses the same padding save-and-restore as setImageResource; a background drawable with its
    * own padding, such as a nine-patch, replaces the view's padding when it is set.
    */
   public static void makeButtonGray(View v)
   {      
      if (v != null)
      {
         int previousLeft = v.getPaddingLeft();
         int previousTop= v.getPaddingTop();
         int previousRight= v.getPaddingRight();
         int previousBottom= v.getPaddingBottom();
         
         v.setBackgroundResource(R.drawable.cozi_btn_gray);
         
         // Reset the padding to be what was previously set
         v.setPadding(previousLeft, previousTop, previousRight, previousBottom);
      }
   }   

   /**
    * Swaps the checkbox's button image for the gray one while keeping its current padding, as
    * makeButtonGray does for backgrounds.
    */
   public static void makeCheckGray(CheckBox v)
   {      
      if (v != null)
      {
         int previousLeft = v.getPaddingLeft();
         int previousTop= v.getPaddingTop();
         int previousRight= v.getPaddingRight();
         int previousBottom= v.getPaddingBottom();
         
         v.setButtonDrawable(R.drawable.list_checkbox_gray);
         
         // Reset the padding to be what was previously set
         v.setPadding(previousLeft, previousTop, previousRight, previousBottom);
      }
   }   

   /**
    * Only gray-icon cobrands change the background: the pressed, selected and focused states get
    * the cobrand highlight color. A state matching none of these has no entry, so the view then
    * draws no background; other cobrands keep their existing one.
    */
   public static void setBackgroundHighlight(CobrandProvider cp, View v) {
      if(v != null) {
         if(cp.useGrayNavIcons()) {
            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[] {android.R.attr.state_pressed},new ColorDrawable(cp.getHighlightColor()));
            sld.addState(new int[] {android.R.attr.state_selected},new ColorDrawable(cp.getHighlightColor()));
            sld.addState(new int[] {android.R.attr.state_focused},new ColorDrawable(cp.getHighlightColor()));
            v.setBackgroundDrawable(sld);
         }
      }
   }

   /**
    * Groups text views so one call updates them all: plain views always get plain text, and styled
    * views get underlined text by default. The color and typeface setters touch only one group
    * each, while visibility and gravity apply to both.
    */
   public static class TextViewList
   {
      private List<TextView> mTextViews = new ArrayList<TextView>();
      private List<TextView> mStyledTextViews = new ArrayList<TextView>();
      
      public void addTextView(View v)
      {
         // The view must be a TextView, or the cast throws ClassCastException; the same holds for
         // addStyledTextView.
         mTextViews.add((TextView) v);
      }
      public void addStyledTextView(View v)
      {
         mStyledTextViews.add((TextView) v);
      }
      
      /**
       * With underlineStyled false, the styled views also get plain text; a null text is set as is
       * in both groups.
       */
      public void setText(String text, boolean underlineStyled)
      {
         for (TextView textView : mTextViews)
         {
            textView.setText(text);
         }
         for (TextView textView : mStyledTextViews)
         {
            if (underlineStyled)
            {
               ActivityUtils.setUnderlinedText(textView, text);
            }
            else
            {
               textView.setText(text);
            }
         }
      }

      public void setText(String text)
      {
         // The single-argument form underlines the styled group.
         setText(text, true);
      }
      
      
      public void setVisibility(int visibility)
      {
         for (TextView textView : mTextViews)
         {
            textView.setVisibility(visibility);
         }
         for (TextView textView : mStyledTextViews)
         {
            textView.setVisibility(visibility);
         }
      }
      
      
      public void setStyledTextColor(int color)
      {
         for (TextView textView : mStyledTextViews)
         {
            textView.setTextColor(color);
         }
      }
      public void setTextColor(int color)
      {
         for (TextView textView : mTextViews)
         {
            textView.setTextColor(color);
         }
      }
      
      public void setStyledTypeface(Typeface tf)
      {
         for (TextView textView : mStyledTextViews)
         {
            textView.setTypeface(tf);
         }
      }
      
      public void setGravity(int gravity)
      {
         for (TextView textView : mTextViews)
         {
            textView.setGravity(gravity);
         }
         for (TextView textView : mStyledTextViews)
         {
            textView.setGravity(gravity);
         }
      }
   }
   
   public static boolean validPostalCode(String postalCode)
   {
      // Trims first, then accepts 1 to 10 characters made only of letters, digits, hyphens and
      // spaces. Example: " 98101-1234 " trims to 10 characters and passes; "98101 12345" has 11
      // and fails; an empty or all-space input fails. postalCode must not be null.
      postalCode = postalCode.trim();
      return !postalCode.matches(POSTAL_CODE_VALIDATION) && postalCode.length() <= MAX_POSTAL_CODE_LENGTH && postalCode.length() >= 1;
   }

   /**
    * Chooses the icon addPeopleDisplay draws: ATTENDEE gives the colored dot under its mask, and
    * BIRTHDAY gives the birthday mask over the member's color.
    */
   public enum IconType
   {
      ATTENDEE,
      BIRTHDAY;
   }
}
