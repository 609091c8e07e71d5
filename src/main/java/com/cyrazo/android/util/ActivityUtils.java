/*
 * Static helpers shared by the app's activities and dialogs. They cover building household-member
 * rows with coloured attendee dots or birthday icons, wiring the subscription or upsell block,
 * formatting durations and reminder explanations, gating screens on login, building
 * delete-confirmation dialogs for calendar items, finding the view behind the soft keyboard, and
 * small styling tweaks that keep a view's padding. Reminder text builds up in layers:
 * getDefaultDeliveryDescription decides who can be reached, getReminderRecipients gathers their
 * names, and getReminderExplanation and remindersSupported read that result. The attendee wrappers
 * all feed into addPeopleDisplay. The static mAccountFacade is the one piece of state, read by
 * both authentication checks.
 */
package com.cyrazo.android.util;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.activity.Authenticate;
import com.cyrazo.android.activity.CoziBaseActivity;
import com.cyrazo.android.activity.CoziWebView;
import com.cyrazo.android.activity.SettingsMain;
import com.cyrazo.android.activity.UpsellWebView;
import com.cyrazo.android.appwidget.CoziAppWidgetProvider;
import com.cyrazo.android.data.AccountFacade;
import com.cyrazo.android.data.CalendarProvider;
import com.cyrazo.android.data.CalendarProvider.SelectedCalendarAPI;
import com.cyrazo.android.data.CalendarProvider.UpdateExtent;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.data.PhoneSettingsProvider;
import com.cyrazo.android.data.SubscriptionProvider;
import com.cyrazo.android.model.AccountPhoneNumber;
import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.HouseholdMember;
import com.cyrazo.android.model.PhoneSettings;
import com.cyrazo.android.model.Subscription;
import com.cyrazo.android.model.SubscriptionOffering;
import com.cyrazo.android.widget.CoziAlertDialog;
import com.cyrazo.android.widget.DownArrowSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds only static members and nested types; the private constructor below keeps it from being
 * instantiated.
 */
public class ActivityUtils 
{
    /**
     * Groups text views into a plain list and a styled list so one call can update them all.
     * Styled views can take underlined text and have their own colour and typeface setters. Views
     * are cast to TextView when added, so passing any other view throws ClassCastException at that
     * point rather than on a later update.
     */
    public static class TextViewList {
        /**
         * Views that always receive raw text and are coloured by setTextColor.
         */
        private List<TextView> mTextViews = new ArrayList<TextView>();
        /**
         * Views that may receive underlined text and are coloured and styled by setStyledTextColor
         * and setStyledTypeface.
         */
        private List<TextView> mStyledTextViews = new ArrayList<TextView>();
        
        public void addTextView(View view) {
            mTextViews.add((TextView) view);
        }
        
        public void addStyledTextView(View view) {
            mStyledTextViews.add((TextView) view);
        }

        /**
         * Plain views always get the raw string. Styled views get an underline span over the whole
         * string only when underlineStyled is true.
         */
        public void setText(String text, boolean underlineStyled) {
            for (TextView tv : mTextViews) { tv.setText(text); }
            for (TextView tv : mStyledTextViews) {
                if (underlineStyled) {
                    ActivityUtils.setUnderlinedText(tv, text);
                } else {
                    tv.setText(text);
                }
            }
        }
        
        /**
         * Defaults to underlining the styled views.
         */
        public void setText(String text) {
            setText(text, true);
        }
        
        public void setVisibility(int visibility) {
            for (TextView tv : mTextViews) { tv.setVisibility(visibility); }
            for (TextView tv : mStyledTextViews) { tv.setVisibility(visibility); }
        }
        
        /**
         * Touches only the styled list. To colour every view, call this and setTextColor.
         */
        public void setStyledTextColor(int color) {
            for (TextView tv : mStyledTextViews) { tv.setTextColor(color); }
        }

        /**
         * Touches only the plain list; styled views keep their colour.
         */
        public void setTextColor(int color) {
            for (TextView tv : mTextViews) { tv.setTextColor(color); }
        }
        /**
         * Only styled views change typeface; plain views are left as they are.
         */
        public void setStyledTypeface(Typeface tf) {
            for (TextView tv : mStyledTextViews) { tv.setTypeface(tf); }
        }

        public void setGravity(int gravity) {
            for (TextView tv : mTextViews) { tv.setGravity(gravity); }
            for (TextView tv : mStyledTextViews) { tv.setGravity(gravity); }
        }
    }

    /**
     * Draws a filled circle in a member's attendee colour. The colour is looked up once in the
     * constructor from the colour index, so showing a different member needs a new instance.
     */
    public static class AttendeeDot extends View {
        private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int mColor;
        private ViewGroup.LayoutParams mParams;
        
        public AttendeeDot(Context context, int colorIndex, ViewGroup.LayoutParams params) {
            super(context);
            // The second argument is passed as false here and in every other colour lookup in this
            // class.
            mColor = CobrandProvider.getInstance(context).getAttendeeColor(colorIndex, false);
            mParams = params;
        }
        
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            mPaint.setColor(mColor);
            // The radius is half the layout-param height, computed in integer arithmetic before
            // widening. A height of 25 gives 12, and the circle at (12,12) fits the top-left
            // square; the width is never read. The height must be a fixed pixel size: the negative
            // constants for match-parent and wrap-content would give 0 and -1.
            float radius = mParams.height / 2;
            canvas.drawCircle(radius, radius, radius, mPaint);
        }
        
    }
    
    /**
     * Selects which icon addPeopleDisplay puts in each row's icon frame.
     */
    public enum IconType {ATTENDEE, BIRTHDAY}
    
    /**
     * Request code that verifyAuthentication passes to startActivityForResult. The login result
     * comes back to the calling activity's onActivityResult tagged with this value.
     */
    public static final int ACTIVITY_AUTHENTICATE = 77;
    public static final String ITEM_ID_KEY = "itemId";
    public static final String LIST_ID_KEY = "listId";
    public static final String LIST_TYPE_KEY = "listType";
    public static final String POSITION_KEY = "position";

    /**
     * Minute counts used by getDurationDisplay: 1440 per day and 10080 per week.
     */
    private static final int MINUTES_DAY = 24*60;
    private static final int MINUTES_HOUR = 60;
    private static final int MINUTES_WEEK = 7*MINUTES_DAY;
    /**
     * Matches any string containing a character other than a hyphen, digit, ASCII letter or space.
     * A match marks the postal code invalid.
     */
    private static final String POSTAL_CODE_VALIDATION = ".*[^\\-0-9a-zA-Z ].*";
    /**
     * Applies to the trimmed string, so surrounding spaces do not count toward it.
     */
    private static final int MAX_POSTAL_CODE_LENGTH = 10;
    private static final String SPACE = " "; 
    
    /**
     * Shared by verifyAuthentication and isAuthenticated. It is public and non-final, so
     * reassigning it changes what both checks consult.
     */
    public static AccountFacade mAccountFacade = new AccountFacade();
    
    /**
     * Asks this app's widgets to refresh. Each provider installed on the device is loaded by class
     * name. Class.forName only finds classes visible to this app's class loader, so other apps'
     * providers throw ClassNotFoundException. Providers assignable to CoziAppWidgetProvider get an
     * explicit update broadcast addressed to that component.
     */
    public static void notifyWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        List<AppWidgetProviderInfo> widgets = appWidgetManager.getInstalledProviders();
        for (AppWidgetProviderInfo widget : widgets) {
            try {
                if (CoziAppWidgetProvider.class.isAssignableFrom(Class.forName(widget.provider.getClassName()))) {
                    Intent intent = new Intent();
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    intent.setComponent(widget.provider);
                    // Sends every current widget id for that provider, since an update broadcast
                    // handler reads the ids to refresh from EXTRA_APPWIDGET_IDS.
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetManager.getAppWidgetIds(widget.provider));
                    context.sendBroadcast(intent);
                }
            } catch (ClassNotFoundException e) {
                // The catch sits inside the loop, so a provider whose class cannot be loaded is
                // logged and the rest are still checked.
                LogUtils.e(context, "AuthenticateTask", e.getLocalizedMessage(), e);
            }
        }
    }
    
    private ActivityUtils() {
        
    }
    
    /**
     * Sets up a subscription information block (e.g. "Premium status" and link)
     * @param _this The activity in which the block should live
     * @param layoutID The ID of the clickable view for the block
     * @param labelID The ID of the text view to use for the label (optional, 0 for none)
     * @param linkID The ID of the text view where the link value should be set
     * @param linkText The text to show in the link view
     * @param analyticsEvent The event to track when user views subscription information web page
     */
    public static void setupSubscriptionInformationBlock(final CoziBaseActivity _this, int layoutID, int labelID, int linkID,
            String linkText, final String analyticsEvent) {
        Subscription subscription = SubscriptionProvider.getInstance(_this).getSubscription();
        CobrandProvider cp = CobrandProvider.getInstance(_this);
        Household household = HouseholdProvider.getInstance(_this).getHousehold();
        // The block appears only with an active subscription or an upsell household; otherwise the
        // whole layout is hidden. getHousehold's result is dereferenced without a null check, so a
        // household must already be loaded.
        if ((subscription != null && subscription.isActive()) || household.isUpsell()) {
            // A labelID of 0 means the block has no label view.
            if (labelID != 0) {
                TextView label = (TextView) _this.findViewById(labelID);
                label.setText(cp.getPremiumStatusLabel(household));
            }
            TextView link = (TextView) _this.findViewById(linkID);
            link.setText(linkText);
            // An active subscription takes precedence over the upsell path even if the household
            // is also flagged for upsell.
            if (subscription != null && subscription.isActive()) {
                // These values are computed now and captured by the listener. Later subscription
                // changes are not seen until this method runs again.
                final String subInfoUrl = subscription.getInformationUrl();
                final String prodNameShort = cp.getProductNameShort(subscription.getProduct());
                final String subInfoTitle = _this.getString(R.string.header_about_subscription, prodNameShort);
                _this.findViewById(layoutID).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (!StringUtils.isNullOrEmpty(analyticsEvent)) {
                            AnalyticsUtils.trackEvent(_this, analyticsEvent);
                        }
                        // Opens the information page when the subscription has a URL; with no URL
                        // it shows the activity's dialog with id 112 instead.
                        if (subInfoUrl != null) {
                            CoziWebView.showWebView(_this, subInfoUrl,  subInfoTitle, null, null);
                        } else {
                            _this.showDialog(112);
                        }
                    }
                });
            } else {
                // The offering is captured at setup and dereferenced on click without a null
                // check, so the provider must have one whenever a household is flagged for upsell.
                final SubscriptionOffering subscriptionOffering = SubscriptionProvider.getInstance(_this).getSubscriptionOffering(); 
                final String upsellTitle = cp.getUpsellPageTitle(household);
                _this.findViewById(layoutID).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        String creationContext;
                        // Only SettingsMain reports "Settings"; every other host activity reports
                        // "Main Menu".
                        if (_this instanceof SettingsMain) {
                            creationContext = "Settings";
                        } else {
                            creationContext = "Main Menu";
                        }
                        AnalyticsUtils.trackEventWithCreationContext(_this, "Premium Ad-Free Upsell View", creationContext);
                        // Connectivity is checked when the user clicks, not when the block is set
                        // up, so the same block can go online or offline.
                        if (IOUtils.isConnected(_this)) {
                            HashMap<String, String> extraParams = new HashMap<String, String>();
                            extraParams.put("extraAnalyticsContext", creationContext);
                            // Passes the UpsellWebView class only when the offering lists
                            // products; with an empty product list, null is passed.
                            CoziWebView.showWebView(_this, subscriptionOffering.getOfferingUrl(), upsellTitle, extraParams, 
                                            subscriptionOffering.getProducts().isEmpty() ? null : UpsellWebView.class);
                        } else {
                            // Not connected: display offline message
                            CoziAlertDialog dlg = new CoziAlertDialog(_this);
                            dlg.setTitle(_this.getString(R.string.label_offline_1));
                            dlg.setMessage(_this.getString(R.string.label_offline_2));
                            dlg.show();
                        }
                        
                    }
                });
            }
            // Shown only after its click listener is attached, so a visible block always has a
            // handler.
            _this.findViewById(layoutID).setVisibility(View.VISIBLE);
        } else {
            _this.findViewById(layoutID).setVisibility(View.GONE);
        }
    }

    /**
     * Core row builder behind every attendee and birthday display wrapper. For each member it may
     * add a separator, inflates a row, fills in the icon, name and radio button, then adds the row
     * to the container. A null list adds nothing. The member whose id equals ownerId gets a bold
     * name and a checked radio button; a null ownerId marks nobody. When a listener is given, the
     * row must contain member_button, which is tagged with the member id.
     */
    public static void addPeopleDisplay(Activity activity, List<HouseholdMember> householdMembers, String ownerId, final int textColor, 
            ViewGroup container, int layoutID, OnClickListener listener, boolean addSeparator, IconType iconType, boolean hideNames, boolean showButtons) {
        if (householdMembers != null) 
        {
            for (HouseholdMember member : householdMembers)
            {
                // The inflater is fetched each time through the loop; it comes from the same
                // activity every time.
                LayoutInflater inflater = activity.getLayoutInflater();
                if (addSeparator) 
                {
                    // Inflating with a root attaches the separator to the container at once, so it
                    // lands just before the row added below. Because this runs on every pass, the
                    // first row gets a separator too.
                    inflater.inflate(R.layout.form_separator, container);
                }
                // attachToRoot is false so the row takes layout params from the container but is
                // added only after it has been filled in.
                View v = inflater.inflate(layoutID, container, false);
                // The icon frame may be absent from the layout; the icon setup methods do nothing
                // when it is null.
                FrameLayout iconHolder = (FrameLayout) v.findViewById(R.id.icon);
                if (iconType == IconType.ATTENDEE) 
                {
                    setupMemberAttendeeDot(iconHolder, activity, member.getColorIndex());
                } 
                else if (iconType == IconType.BIRTHDAY)
                {
                    setupMemberBirthdayIcon(iconHolder, activity, member.getColorIndex());
                }
                
                String memberId = member.getId();
                boolean isOwner = (ownerId != null && ownerId.equals(memberId));
                TextView label = (TextView) v.findViewById(R.id.name);
                // The name view is optional in the row layout; rows without one skip the name
                // handling.
                if (label != null)
                {
                    if (!hideNames)
                    {
                    	label.setText(member.getName());
                    	label.setTextColor(textColor);
                    	label.setTypeface(isOwner ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                    	label.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                    	label.setVisibility(View.GONE);
                    }
                }
                RadioButton selectRadioButton = (RadioButton) v.findViewById(R.id.radio);
                if (selectRadioButton != null)
                {
                    if (showButtons)
                    {
                    	// The gray checkbox drawable is swapped in only for cobrands that use gray
                    	// navigation icons.
                    	if (CobrandProvider.getInstance(activity).useGrayNavIcons()) 
                    	{
                            selectRadioButton.setButtonDrawable(R.drawable.list_checkbox_gray);
                        }
                        selectRadioButton.setChecked(isOwner);
                        selectRadioButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        selectRadioButton.setVisibility(View.GONE);
                    }
                }
                container.addView(v);
                if (listener != null) 
                {
                    View memberButton= v.findViewById(R.id.member_button);
                    // The listener is shared by all rows, so it reads the tag to tell which member
                    // was clicked.
                    memberButton.setOnClickListener(listener);
                    // The tag holds the member id, not a list index, so the listener works even if
                    // the rows are reordered.
                    memberButton.setTag(memberId);
                }
            }
        }
    }

    public static void addAttendeeDisplay(Activity activity, List<HouseholdMember> householdMembers, String ownerId, int textColor, 
            ViewGroup container, int layoutID, OnClickListener listener, boolean addSeparator) 
    {
        // Attendee rows with owner highlighting and optional separators; names are shown and radio
        // buttons hidden.
        addPeopleDisplay(activity, householdMembers, ownerId, textColor, container, layoutID, listener, addSeparator, IconType.ATTENDEE, false, false);
    }

    public static void addAttendeeDisplay(Activity activity, List<HouseholdMember> householdMembers, int textColor, 
            ViewGroup container, int layoutID, OnClickListener listener) 
    {
        // Attendee rows with no owner highlight and no separators in the caller's layout.
        addPeopleDisplay(activity, householdMembers, null, textColor, container, layoutID, listener, false, IconType.ATTENDEE, false, false);
    }
    
    public static void addAttendeeDisplay(Activity activity, List<HouseholdMember> householdMembers, int textColor, 
            ViewGroup container) 
    {
        // Attendee rows in the standard member layout with no click handling.
        addPeopleDisplay(activity, householdMembers, null, textColor, container, R.layout.member, null, false, IconType.ATTENDEE, false, false);
    }
    
    public static void addBirthdayAttendeeDisplay(Activity activity, List<HouseholdMember> householdMembers, int textColor, 
            ViewGroup container) 
    {
        // Large member layout with the name hidden, leaving only the attendee dot icon in each
        // row.
        addPeopleDisplay(activity, householdMembers, null, textColor, container, R.layout.member_large, null, false, IconType.ATTENDEE, true, false);
    }
    
    public static void addBirthdayDisplay(Activity activity, List<HouseholdMember> householdMembers, String ownerId, int textColor, 
            ViewGroup container, int layoutID, OnClickListener listener, boolean addSeparator, boolean showRadioButtons) 
    {
        // Birthday-icon rows where the caller decides about radio buttons; the owner's button
        // starts checked.
        addPeopleDisplay(activity, householdMembers, ownerId, textColor, container, layoutID, listener, addSeparator, IconType.BIRTHDAY, false, showRadioButtons);
    }
    
    public static void addBirthdayDisplay(Activity activity, List<HouseholdMember> householdMembers, int textColor, 
            ViewGroup container, int layoutID, OnClickListener listener) 
    {
        // Birthday-icon rows with no owner, no separators and no radio buttons.
        addPeopleDisplay(activity, householdMembers, null, textColor, container, layoutID, listener, false, IconType.BIRTHDAY, false, false);
    }
    
    /**
     * Builds one checkbox row per member and appends each row's label and checkbox to memberViews
     * and attendees, in member order. So index i in both lists matches index i in
     * householdMembers, as long as the lists start empty. A separator goes before every row except
     * the first, unless showFirstSeparator is true. Tapping anywhere on a row toggles its
     * checkbox.
     */
    public static void addMemberCheckBoxes(final CoziBaseActivity activity, List<HouseholdMember> householdMembers, 
            ViewGroup memberContainer, List<TextView> memberViews, List<CheckBox> attendees, boolean showFirstSeparator,
            boolean useDeliveryMethod)
    {
        boolean useGrayButtons = CobrandProvider.getInstance(activity).useGrayNavIcons();
        Household h = HouseholdProvider.getInstance(activity).getHousehold();
        PhoneSettings phoneSettings = PhoneSettingsProvider.getInstance(activity).getPhoneSettings();
    	//     Loop through members and add checkbox layouts to the container
  	  int itemCount = 0;
  	  for (HouseholdMember member : householdMembers) {
  	      if (itemCount != 0 || showFirstSeparator) {
  	          activity.getLayoutInflater().inflate(R.layout.form_separator, memberContainer);
  	      }
  	      // Inflating with a null root ignores the layout's root layout_ attributes; addView then
  	      // gives the row the container's default params.
  	      View itemView = activity.getLayoutInflater().inflate(R.layout.member_checkbox, null);
  	      FrameLayout iconHolder = (FrameLayout) itemView.findViewById(R.id.icon);
  	      setupMemberAttendeeDot(iconHolder, activity, member.getColorIndex());
  	      TextView tv = (TextView) itemView.findViewById(R.id.name);
  	      if (useDeliveryMethod) {
  	          // The delivery description is null for members with neither an OK phone nor an
  	          // email. TextView shows null as empty text, so those rows have a blank label.
  	          tv.setText(getDefaultDeliveryDescription(member, h, phoneSettings, activity.getResources()));
  	      } else {
  	          tv.setText(member.getName());
  	      }
  	      memberContainer.addView(itemView);
  	      // set up listener on container to toggle the attached checkbox
  	      final CheckBox cb = (CheckBox) itemView.findViewById(R.id.attendee);
  	      if (useGrayButtons) {
                cb.setButtonDrawable(R.drawable.list_checkbox_gray);
            }
  	      // Only the first row's checkbox asks for focus, giving keyboard users a starting point.
  	      if (itemCount == 0) {
  	          // set up first checkbox to take initial focus
  	          cb.requestFocus();
  	      }
  	      itemCount++;
  	      itemView.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View v) {
                // The checkbox is captured per row, so each row toggles only its own box.
                cb.toggle();
              }
            });
            memberViews.add(tv);
            attendees.add(cb);
  	  }
    }

    /**
     * Inflates a member_icon ImageView showing the mask drawable and adds it to the frame with the
     * given params. It goes after any existing children, so it is drawn above them. The frame is
     * made visible and returned for chaining.
     */
    private static FrameLayout setupMaskedIcon(FrameLayout iconFrame, Activity activity, int colorIndex, int maskID, ViewGroup.LayoutParams params) {
        ImageView sv = (ImageView)activity.getLayoutInflater().inflate(R.layout.member_icon, null);
        sv.setImageResource(maskID);
        iconFrame.addView(sv, params);
        iconFrame.setVisibility(View.VISIBLE);
        return iconFrame;
    }

    /**
     * Clears the frame, paints its background with the member's attendee colour and lays the
     * birthday mask over it. A null frame or activity leaves everything unchanged; the frame is
     * returned either way.
     */
    public static FrameLayout setupMemberBirthdayIcon(FrameLayout iconFrame, Activity activity, int colorIndex) {
        if (iconFrame!= null && activity != null) {
            ViewGroup.LayoutParams params = iconFrame.getLayoutParams();
            iconFrame.removeAllViews();
            iconFrame.setBackgroundColor(CobrandProvider.getInstance(activity).getAttendeeColor(colorIndex, false));
            setupMaskedIcon(iconFrame, activity, colorIndex, R.drawable.birthday_dot_mask, params);
        }
        return iconFrame;
    }

    /**
     * Looks up the member's colour index in the household; a null household falls back to index 0.
     */
    public static FrameLayout setupMemberBirthdayIcon(FrameLayout iconFrame, Household h, Activity activity, String memberID) {
        int colorIndex = 0;
        if (h != null) {
            colorIndex = h.getColorIndexForMember(memberID);
        }
        return setupMemberBirthdayIcon(iconFrame, activity, colorIndex);
    }
    
    /**
     * Adds an AttendeeDot and then the attendee mask on top, both using the frame's own layout
     * params, so the dot's radius follows the frame's height. Existing children are not removed,
     * so calling this twice on one frame stacks views; fillAttendeeDot clears the frame first.
     */
    public static FrameLayout setupMemberAttendeeDot(FrameLayout iconFrame, Activity activity, int
            colorIndex) {
        if (iconFrame != null && activity != null) {
            ViewGroup.LayoutParams params = iconFrame.getLayoutParams();
            iconFrame.addView(new AttendeeDot(activity, colorIndex, params), params);
            iconFrame = setupMaskedIcon(iconFrame, activity, colorIndex, R.drawable.attendee_dot_mask, params);
        }
        return iconFrame;
    }

    /**
     * The row must contain an icon FrameLayout, because it is dereferenced before any null check.
     * Clearing first lets this refresh a recycled row without stacking dots.
     */
    public static void fillAttendeeDot(Activity context, int colorIdx, View row) {
        FrameLayout iconFrame = (FrameLayout) row.findViewById(R.id.icon);
        iconFrame.removeAllViews();
        setupMemberAttendeeDot(iconFrame, context, colorIdx);
    }
    
    /**
     * Splits the total amount of time into weeks, days, hours and minutes and returns a display string
     * @param minutes total number of minutes to be displayed in weeks/days/hours/minutes
     * @return The formatted string representing the minutes in time
     */
    public static String getDurationDisplay(Resources resources, int minutes, boolean showZeroMinutes)
    {
        // Worked example: 11615 minutes splits into 1 week (10080) with 1535 left, 1 day (1440)
        // with 95 left, 1 hour with 35 left. The result is "1 <week> 1 <day> 1 <hour> 35 <minutes>
        // ", with the unit words taken from resources.
        StringBuilder durationString = new StringBuilder();
        
        // weeks
        int remainder = minutes;
        // Integer division gives the number of whole weeks; units with a count of zero are left
        // out entirely.
        int duration = remainder/MINUTES_WEEK;
        if (duration > 0)
        {
            durationString.append(duration);
            durationString.append(SPACE);
            // A count of exactly 1 takes the singular resource string; every other count takes the
            // plural.
            if (duration == 1)
            {
                durationString.append(resources.getString(R.string.message_week));
            }
            else
            {
                durationString.append(resources.getString(R.string.message_weeks));
            }
            durationString.append(SPACE);
        }
        // Each stage carries on only the remainder, so every unit is smaller than the next larger
        // one.
        remainder %= MINUTES_WEEK;
        
        // days
        duration = remainder/MINUTES_DAY;
        if (duration > 0)
        {
            durationString.append(duration);
            durationString.append(SPACE);
            if (duration == 1)
            {
                durationString.append(resources.getString(R.string.message_day));
            }
            else
            {
                durationString.append(resources.getString(R.string.message_days));
            }
            durationString.append(SPACE);
        }
        remainder %= MINUTES_DAY;

        // hours
        duration = remainder/MINUTES_HOUR;
        if (duration > 0)
        {
            durationString.append(duration);
            durationString.append(SPACE);
            if (duration == 1)
            {
                durationString.append(resources.getString(R.string.message_hour));
            }
            else
            {
                durationString.append(resources.getString(R.string.message_hours));
            }
            durationString.append(SPACE);
        }
        remainder %= MINUTES_HOUR;

        // minutes
        if (remainder > 0 || (showZeroMinutes && durationString.length() == 0))
        {
            durationString.append(remainder);
            durationString.append(SPACE);
            if (remainder == 1)
            {
                durationString.append(resources.getString(R.string.message_minute));
            }
            else
            {
                durationString.append(resources.getString(R.string.message_minutes));
            }
            durationString.append(SPACE);
        }
        
        // Any non-empty result ends with a trailing space, because each unit appends one after its
        // word.
        return durationString.toString();
    }
    
    /**
     * Checks if the user is currently authenticated and, if not, sends them to the authentication activity, optionally sending them
     * back to the main menu on successful authentication.  This should be called at the beginning of any activity that should only 
     * be accessible to authenticated users.
     * @param activity The current activity
     * @param startMainActivity If true, always send the user back to the main activity on success.  If false, they will be 
     *                          transitioned back to the current activity.
     * @return True if the current activity should allow the user to continue; false if the activity should gracefully terminate to 
     *         allow authentication to occur.  If the return value is false, the calling activity should just return without 
     *         performing any other initialization.
     */
    public static boolean verifyAuthentication(Activity activity, boolean startMainActivity) {
        boolean isAuthenticated = true; 
        // A null result from checkCredentials is the only case treated as not authenticated.
        if(mAccountFacade.checkCredentials(activity) == null) {
            Intent i = new Intent(activity, Authenticate.class);
            if(startMainActivity) {
                // The flag asks the login screen to go to the main activity after success, instead
                // of returning to this one.
                i.putExtra("start_main", true);
            }
            // Starting the activity does not block, so this returns false straight away, before
            // login has happened.
            activity.startActivityForResult(i, ActivityUtils.ACTIVITY_AUTHENTICATE);
            isAuthenticated = false;
        }
        return isAuthenticated;
    }
    
    /**
     * Checks if the user is currently authenticated
     * @param currentContext context of caller of this method
     * @return true if user is authenticated, otherwise returns false
     */
    public static boolean isAuthenticated(Activity currentContext) {
        // Same test as verifyAuthentication but without starting the login screen.
        return mAccountFacade.checkCredentials(currentContext) != null;
    }
    
    /**
     * Returns a spinner dialog that is not yet shown; the caller shows and dismisses it. It cannot
     * be cancelled, so the back key does not close it.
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
     * Puts underline styling on given text.
     * @param view The text view to set the text on
     * @param msgString The text to underline; set as is if null
     */
    public static void setUnderlinedText(TextView view, String msgString) {
        if (msgString != null) {
            SpannableString content = new SpannableString(msgString);
            // The span covers the whole string; an empty string yields a zero-length span and
            // shows nothing.
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            view.setText(content);
        } else {
            view.setText(msgString);
        }
    }
    
    /**
     * A phone is preferred over email. The phone counts only if the member's account phone number
     * exists and its status is exactly "OK". With null phoneSettings only email is considered.
     * Returns null when neither applies, and callers use that null to mean the member cannot be
     * reached. The result is the name, the possessive suffix, a space, then the phone or email
     * word.
     */
    public static String getDefaultDeliveryDescription(HouseholdMember member, Household household, PhoneSettings phoneSettings, Resources resources) {
        boolean hasPhone = false;
        if (phoneSettings != null) {
            AccountPhoneNumber apn = phoneSettings.getAccountPhoneNumber(member.getId());
            hasPhone = (apn != null && "OK".equals(apn.getStatus()));
        }
        String result = hasPhone ? 
                    (member.getName() + resources.getString(R.string.message_member_possessive) + SPACE + resources.getString(R.string.message_phone)) :
                member.hasEmail() ? (member.getName() + resources.getString(R.string.message_member_possessive) + SPACE + resources.getString(R.string.message_email)) :
                    null;
        return result;
    }
    
    /**
     * Keeps member order but drops members with no description, so the result can be shorter than
     * the input and indexes need not line up.
     */
    public static List<String> getDefaultDeliveryMethods(List<HouseholdMember> members, Household household, PhoneSettings phoneSettings, Resources resources) {
        List<String> result = new ArrayList<String>();
        for (HouseholdMember member : members) {
            String item = getDefaultDeliveryDescription(member, household, phoneSettings, resources);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }
    
    /**
     * Gets a joined list of reminder recipients for the given item. Used for displaying information about what
     * will happen when a reminder is set.
     * @param calItem The calendar item
     * @param h The household
     * @param phoneSettings The phone settings, may be null
     * @param resources Resources used for the display strings
     * @param context Context used to read the device notification preferences
     * @return The reminder recipients joined into one string, empty if there are none.
     */
    public static String getReminderRecipients(CalendarItem calItem, Household h, PhoneSettings phoneSettings, Resources resources, Context context) {
        // Get attendees
        List<HouseholdMember> attendees = calItem.getAttendeeSet(h, false);
        // An item with no attendees is treated as involving every household member. h is
        // dereferenced here and below, so it must not be null.
        if (attendees.isEmpty()) {
            attendees = h.getMembers(false);
        }

        List<String> reminderRecipients = new ArrayList<String>();
        // Names are collected, not delivery descriptions, so the joined text lists who gets
        // reminded but not how.
        for (HouseholdMember hhMember : attendees) {
            String description = getDefaultDeliveryDescription(hhMember, h, phoneSettings, resources);
            if (description != null) {
                reminderRecipients.add(hhMember.getName());
            }
            else if (PreferencesUtils.getBoolean(context, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false)
                    && hhMember.getId().equals(PreferencesUtils.getString(context, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID, null)))
            {
                reminderRecipients.add(hhMember.getName());
            }
        }
        
        // An empty list joins to an empty string, which getReminderExplanation and
        // remindersSupported both treat as having no recipients.
        return StringUtils.join(resources, reminderRecipients);
    }
    
    public static Spanned getReminderExplanation(CalendarItem calItem, Household h, PhoneSettings phoneSettings, 
            Resources resources, Context context) {
        StringBuilder sb = new StringBuilder();
        // Birthdays skip the past check, so a birthday whose first start is long past still gets
        // the recipient explanation.
        if (isCalendarItemInThePast(calItem) && !calItem.isBirthday())
        {
            // Calendar item is in the past now
            sb.append(resources.getString(R.string.message_reminder_explanation_past));
        }
        else
        {
            String recipientInfo = getReminderRecipients(calItem, h, phoneSettings, resources, context);
            
            // No one can be reminded, so the text suggests adding contact details instead of
            // listing names.
            if (recipientInfo.length() == 0) 
            {
                // No recipients to remind. Suggest adding a cell number or email address for someone
                sb.append(resources.getString(R.string.message_reminder_explanation_contact));
            } 
            else 
            {
                int[] reminders = calItem.getRemindersMinutesBeforeNotSent();
                // The singular wording is used only when exactly one unsent reminder remains.
                // Null, zero or several reminders all take the multiple wording.
                if (reminders != null && reminders.length == 1) 
                {
                    sb.append(resources.getString(R.string.message_reminder_explanation_0_single));
                } 
                else 
                {
                    sb.append(resources.getString(R.string.message_reminder_explanation_0_multiple));
                }
                sb.append(SPACE);
                sb.append(recipientInfo);
                sb.append(SPACE);
                sb.append(resources.getString(R.string.message_reminder_explanation_1));
            }
        }
        // Parsed as HTML, so the resource strings may carry markup; the recipient names are
        // inserted into that HTML source too.
        return Html.fromHtml(sb.toString());
    }
    
    public static boolean isCalendarItemInThePast(CalendarItem calItem) {
        // Compares the start time with the current wall clock, so an item that has started but is
        // still running counts as past.
        return calItem.getStartDateTime().getTime() < System.currentTimeMillis();
    }

    public static boolean remindersSupported(CalendarItem calItem, Household h, PhoneSettings phoneSettings,
            Resources resources, Context context) {
        boolean reminderSupported = false;
        // Follows the same rule as getReminderExplanation: the item must be upcoming, or be a
        // birthday, and have at least one recipient.
        if (!isCalendarItemInThePast(calItem) || calItem.isBirthday()) {
            String recipientInfo = getReminderRecipients(calItem, h, phoneSettings, resources, context);
            reminderSupported = recipientInfo.length() != 0;
        }
        return reminderSupported;
    }

    /**
     * Builds, but does not show, a confirmation dialog. A recurring birthday deletes the whole
     * series from the single delete button. A recurring appointment hides that button and shows
     * "day" and "forward" buttons instead. A non-recurring item deletes with a null extent. Cancel
     * only cancels the dialog and deletes nothing.
     */
    public static Dialog getDeleteCalendarItemDialog(Context context, final CalendarItem calendarItem,
            final DeleteConfirmationListener listener, SelectedCalendarAPI api) {
        final CalendarProvider provider = CalendarProvider.getInstance(context);
        final Dialog dialog = new Dialog(context, R.style.CoziDialogTheme);
        boolean isBday = calendarItem.isBirthday();
        if (isBday) {
            dialog.setContentView(R.layout.alert_delete_birthday);
        } else {
            dialog.setContentView(R.layout.alert_delete_appointment);
        }

        View deleteButton = dialog.findViewById(R.id.button_delete);
        if (calendarItem.isRecurring()) {
            if (isBday) {
                deleteButton.setOnClickListener(new DeleteDialogListener(dialog, provider, calendarItem, UpdateExtent.ALL, listener, api));
            } else {
                View deleteDayButton = dialog.findViewById(R.id.button_delete_day);
                deleteDayButton.setVisibility(View.VISIBLE);
                deleteDayButton.setOnClickListener(new DeleteDialogListener(dialog, provider, calendarItem, UpdateExtent.DAY, listener, api));
                View deleteForwardButton = dialog.findViewById(R.id.button_delete_forward);
                deleteForwardButton.setVisibility(View.VISIBLE);
                deleteForwardButton.setOnClickListener(new DeleteDialogListener(dialog, provider, calendarItem, UpdateExtent.FORWARD, listener, api));
                deleteButton.setVisibility(View.GONE);
            }
        } else {
            // A null extent is passed through to deleteCalendarItem unchanged for items that do
            // not repeat.
            deleteButton.setOnClickListener(new DeleteDialogListener(dialog, provider, calendarItem, null, listener, api));
        }

        dialog.findViewById(R.id.button_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        return dialog;
    }

    /**
     * Callback for the dialog's owner, run right after the provider deletes the item and before
     * the dialog is dismissed.
     */
    public interface DeleteConfirmationListener {
        /**
         * Called when deletion is confirmed via one of the delete buttons
         */
        public void deleteConfirmed();
    }

    /**
     * One instance per delete button, each bound to the extent that button stands for.
     */
    private static class DeleteDialogListener implements View.OnClickListener {
        private Dialog mDialog;
        private CalendarProvider mProvider;
        private CalendarItem mCalendarItem;
        private UpdateExtent mExtent;
        private DeleteConfirmationListener mListener;
        private SelectedCalendarAPI mAPI;

        private DeleteDialogListener(Dialog dialog, CalendarProvider provider, CalendarItem calendarItem, UpdateExtent extent,
                DeleteConfirmationListener listener, SelectedCalendarAPI api) {
            mDialog = dialog;
            mProvider = provider;
            mCalendarItem = calendarItem;
            mExtent = extent;
            mListener = listener;
            mAPI = api;
        }

        @Override
        public void onClick(View view) {
            // Order: delete through the provider, notify the listener, then dismiss. The listener
            // must be non-null, or the click throws before the dialog closes.
            mProvider.deleteCalendarItem(mCalendarItem, mExtent, mAPI);
            mListener.deleteConfirmed();
            mDialog.dismiss();
        }
    }
    
    /**
     * Determines if the soft keyboard is shown over the current layout, by comparing the
     * layout height with the display height.
     * @param context The context calling this method
     * @param layoutRoot The root of the layout we want to determine if the keyboard is covering
     */
    public static boolean isSoftkeyboardShowing(Context context, View layoutRoot) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int layoutRootHeight = layoutRoot.getHeight();
        int windowHeight = wm.getDefaultDisplay().getHeight();
        // The keyboard counts as showing when the root is shorter than 80% of the display height.
        // With a 1280-pixel display the cut-off is 1024, so a 700-pixel root means showing. Before
        // layout getHeight returns 0, which also reads as showing.
        return layoutRootHeight < windowHeight - (windowHeight * 0.2);  // Give yourself some tolerance
    }
    
    /**
     * Only a focused EditText counts as owning the keyboard; other focusable views are ignored.
     */
    private static boolean isViewControllingSoftkeyboard(View view) {
        boolean viewIsControllingSoftkeyboard = false;
        if (view instanceof EditText) {
            EditText e = (EditText)view;
            viewIsControllingSoftkeyboard = e.hasFocus();
        }
        return viewIsControllingSoftkeyboard;
    }
    
    /**
     * Gets the View that is controlling the soft keyboard.
     * Uses a breadth search to find this view.
     * @param context The context calling this method
     * @param layoutRoot The root of the layout to search
     * @return The view controlling the softkeyboard, or null.
     */
    public static View getSoftkeyboardView(Context context, View layoutRoot) {
        View softkeyBoardView = null;
        // Searches only when the keyboard appears to be up; otherwise it returns null without
        // walking the tree.
        if (isSoftkeyboardShowing(context, layoutRoot)) {
            LinkedList<View> viewList = new LinkedList<View>();
            viewList.add(layoutRoot);
            while (!viewList.isEmpty()) {
                // Taking from the head and appending children at the tail makes this
                // breadth-first, so a focused EditText nearer the root is found before a deeper
                // one.
                View view = viewList.remove(0);
                if (isViewControllingSoftkeyboard(view)) {
                    softkeyBoardView = view;
                    break;
                } else if (view instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup)view;
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        if (vg.getChildAt(i) != null)
                            viewList.add(vg.getChildAt(i));
                    }
                }
            }
        }
        return softkeyBoardView;
    }

    public static void setTextWithArrow(Context context, TextView view, String prefix, boolean nexus7Layout) {
        // The arrow comes from a string resource appended after the prefix; an empty prefix leaves
        // only the arrow.
        view.setText(prefix + context.getString(R.string.down_arrow));
        Spannable str = (Spannable) view.getText();
        // The span covers only the final character, so the arrow string is expected to be one
        // character. The cast depends on the TextView storing its text as a Spannable. The layout
        // flag picks a scale of 0.3 or 0.6.
        str.setSpan(new DownArrowSpan(nexus7Layout ? 0.3f : 0.6f), str.length() - 1, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Puts the prefix in one view and the arrow alone in a second view, which is shown only when
     * reveal is true.
     */
    public static void setTextBesideArrow(Context context, TextView view, TextView arrowView, String prefix, boolean nexus7Layout, boolean reveal) {
        view.setText(prefix);
        if (reveal) {
            setTextWithArrow(context, arrowView, "", nexus7Layout);
            arrowView.setVisibility(View.VISIBLE);
        } else {
            arrowView.setVisibility(View.GONE);
        }
    }
    
    public static String getSignupCobrand(Context context) {
        String result = context.getString(R.string.cobrand);
        SharedPreferences sp = context.getSharedPreferences(
                PreferencesUtils.CoziPreferenceFile.SIGNUP_COBRAND.getFileName(), Context.MODE_PRIVATE);
        // The first call stores the cobrand from the build's resources, and every later call
        // returns the stored value. A changed resource value is therefore ignored once one has
        // been saved.
        if (sp.contains(PreferencesUtils.CoziPreference.SIGNUP_COBRAND_COBRAND.getPreferenceKey())) {
            result = 
                sp.getString(PreferencesUtils.CoziPreference.SIGNUP_COBRAND_COBRAND.getPreferenceKey(), result);
        } else {
            // Store the default cobrand for later lookups
            PreferencesUtils.putString(context, PreferencesUtils.CoziPreference.SIGNUP_COBRAND_COBRAND, result);
        }
        return result;
    }

    /**
     * Set the image source while retaining padding
     */
    public static void setImageResource(ImageView iv, int resid) {
        // Padding is read before the image changes and restored after, so any padding change
        // caused by the call is undone. A null view does nothing.
        if (iv != null) {
            int padLeft = iv.getPaddingLeft();
            int padTop = iv.getPaddingTop();
            int padRight = iv.getPaddingRight();
            int padBottom = iv.getPaddingBottom();
            iv.setImageResource(resid);
            iv.setPadding(padLeft, padTop, padRight, padBottom);
        }
    }
    
    /**
     * Set the button background to cozi gray but keep padding
     */
    public static void makeButtonGray(View button) {
        if (button != null) {
            int padLeft = button.getPaddingLeft();
            int padTop = button.getPaddingTop();
            int padRight = button.getPaddingRight();
            int padBottom = button.getPaddingBottom();
            // A background drawable with its own padding replaces the view's padding; restoring
            // the saved values keeps the layout unchanged.
            button.setBackgroundResource(R.drawable.cozi_btn_gray);
            button.setPadding(padLeft, padTop, padRight, padBottom);
        }
    }

    /**
     * Set the check box button drawable to gray but keep padding
     */
    public static void makeCheckGray(CheckBox button) {
        if (button != null) {
            int padLeft = button.getPaddingLeft();
            int padTop = button.getPaddingTop();
            int padRight = button.getPaddingRight();
            int padBottom = button.getPaddingBottom();
            // The saved padding is put back after the drawable swap, as in makeButtonGray. A null
            // checkbox does nothing.
            button.setButtonDrawable(R.drawable.list_checkbox_gray);
            button.setPadding(padLeft, padTop, padRight, padBottom);
        }
    }

    /**
     * Applies only for cobrands using gray navigation icons, and does nothing for a null view; cp
     * itself must be non-null. Pressed, selected and focused share one highlight colour. There is
     * no default state, so the background draws nothing otherwise.
     */
    public static void setBackgroundHighlight(CobrandProvider cp, View v) {
        if (v != null && cp.useGrayNavIcons()) {
            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(cp.getHighlightColor()));
            sld.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(cp.getHighlightColor()));
            sld.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(cp.getHighlightColor()));
            v.setBackgroundDrawable(sld);
        }
    }
    
    /**
     * Verifies if a postal code is valid
     * @param postalCode Takes in a string representing a postal code
     * @return True if valid, false otherwise
     */
    public static boolean validPostalCode(String postalCode){
        // Trimming comes first, so " 98101 " passes as "98101". A null code throws. Empty or
        // all-space input fails the length check. "12345-6789" (10 characters) passes, and
        // "A1B#2C3" fails on the '#'.
        postalCode = postalCode.trim();
        
        if(postalCode.matches(POSTAL_CODE_VALIDATION) ||
                postalCode.length() > MAX_POSTAL_CODE_LENGTH || 
                        postalCode.length() < 1){
            return false;
        }else{
            return true;
        }
    }
}
