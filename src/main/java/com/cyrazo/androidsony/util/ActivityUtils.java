/*
 * Shared static helpers for the app's activities, grouped in one class that cannot be
 * instantiated. They build household-member rows with coloured icons, fill the subscription or
 * upsell block, format durations and reminder explanations, build the calendar-item delete dialog,
 * and find the focused text field when the soft keyboard seems open. Most helpers read the current
 * household, subscription, phone settings and cobrand values through their providers'
 * getInstance(context) singletons at call time, and some wire click listeners that act later.
 * Authentication checks go through the one static AccountFacade that every caller shares.
 */
package com.cyrazo.androidsony.util;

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

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.activity.Authenticate;
import com.cyrazo.androidsony.activity.CoziBaseActivity;
import com.cyrazo.androidsony.activity.CoziWebView;
import com.cyrazo.androidsony.activity.SettingsMain;
import com.cyrazo.androidsony.activity.UpsellWebView;
import com.cyrazo.androidsony.appwidget.CoziAppWidgetProvider;
import com.cyrazo.androidsony.data.AccountFacade;
import com.cyrazo.androidsony.data.CalendarProvider;
import com.cyrazo.androidsony.data.CalendarProvider.SelectedCalendarAPI;
import com.cyrazo.androidsony.data.CalendarProvider.UpdateExtent;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.data.HouseholdProvider;
import com.cyrazo.androidsony.data.PhoneSettingsProvider;
import com.cyrazo.androidsony.data.SubscriptionProvider;
import com.cyrazo.androidsony.model.AccountPhoneNumber;
import com.cyrazo.androidsony.model.CalendarItem;
import com.cyrazo.androidsony.model.Household;
import com.cyrazo.androidsony.model.HouseholdMember;
import com.cyrazo.androidsony.model.PhoneSettings;
import com.cyrazo.androidsony.model.Subscription;
import com.cyrazo.androidsony.model.SubscriptionOffering;
import com.cyrazo.androidsony.widget.CoziAlertDialog;
import com.cyrazo.androidsony.widget.DownArrowSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ActivityUtils {

    public static final String ITEM_ID_KEY = "itemId";

    public static final String LIST_ID_KEY = "listId";

    public static final String POSITION_KEY = "position";

    public static final String LIST_TYPE_KEY = "listType";

    /**
     * Request code that verifyAuthentication passes to startActivityForResult, so the calling
     * activity can recognise the Authenticate result in onActivityResult.
     */
    public static final int ACTIVITY_AUTHENTICATE = 77;

    /**
     * One static instance shared by verifyAuthentication and isAuthenticated, so both use the same
     * credential check.
     */
    public static AccountFacade mAccountFacade = new AccountFacade();

    private static final int MINUTES_HOUR = 60;

    /**
     * 60 * 24 = 1440 minutes in a day.
     */
    private static final int MINUTES_DAY = MINUTES_HOUR * 24;

    private static final String SPACE = " ";

    /**
     * Chooses which icon addPeopleDisplay draws in each member row: a coloured attendee dot or a
     * birthday mask.
     */
    public enum IconType{ATTENDEE, BIRTHDAY}

    /**
     * A match means the string holds at least one character other than a hyphen, a digit, an ASCII
     * letter or a space, so validPostalCode rejects any string that matches.
     */
    private static final String POSTAL_CODE_VALIDATION = ".*[^\\-0-9a-zA-Z ].*";

    private static final int MAX_POSTAL_CODE_LENGTH = 10;

    /**
     * 1440 * 7 = 10080 minutes in a week.
     */
    private static final int MINUTES_WEEK = MINUTES_DAY * 7;

    /**
     * Plain view that paints one filled, anti-aliased circle in a member's attendee colour; the
     * mask image added over it by setupMemberAttendeeDot gives the final icon look.
     */
    public static class AttendeeDot extends View {

        private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private int mColor;

        private ViewGroup.LayoutParams mParams;

        public AttendeeDot(Context context, int colorIndex, ViewGroup.LayoutParams params) {
            super(context);
            // The colour is resolved once, when the view is created, so later cobrand colour
            // changes reach only dots created after them.
            mColor = CobrandProvider.getInstance(context).getAttendeeColor(colorIndex, false);
            mParams = params;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            mPaint.setColor(mColor);
            // The radius comes from the layout params' height, not from the measured size, so the
            // params must hold a fixed pixel height. The division is integer division, so a height
            // of 25 gives a radius of 12.0, not 12.5.
            float radius = mParams.height / 2;
            // The centre sits at (radius, radius), so the circle touches the view's top and left
            // edges.
            canvas.drawCircle(radius, radius, radius, mPaint);
        }
    }

    private ActivityUtils() {
        // No instances
    }

    /**
     * Shows the block for viewId only when there is an active subscription or the household is
     * marked upsell, and hides it otherwise. With an active subscription, a tap opens the
     * subscription information page. Without one, a tap opens the upsell offering. The household
     * must not be null, because isUpsell is called on it without a check.
     */
    public static void setupSubscriptionInformationBlock(final CoziBaseActivity activity, int viewId, int labelResId, int textResId, String text, final String analyticsEvent) {
        Subscription sub = SubscriptionProvider.getInstance(activity).getSubscription();
        final CobrandProvider cobrandProvider = CobrandProvider.getInstance(activity);
        final Household household = HouseholdProvider.getInstance(activity).getHousehold();
        if ((sub != null && sub.isActive()) || household.isUpsell()) {
            // A labelResId of 0 means the block has no label view, so only the value text is set.
            if (labelResId != 0) {
                TextView subscriptionStatusLabel = (TextView)activity.findViewById(labelResId);
                subscriptionStatusLabel.setText(cobrandProvider.getPremiumStatusLabel(household));
            }
            TextView subscriptionStatusValue = (TextView)activity.findViewById(textResId);
            subscriptionStatusValue.setText(text);
            if (sub != null && sub.isActive()) {
                // These values are read now and captured by the listener, so a tap shows the
                // subscription as it was when the block was set up.
                final String subInfoUrl = sub.getInformationUrl();
                final String prodNameShort = cobrandProvider.getProductNameShort(sub.getProduct());
                final String subInfoTitle = activity.getString(R.string.header_about_subscription, prodNameShort);
                activity.findViewById(viewId).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Analytics is sent only when an event name is given; null and "" both
                        // skip it.
                        if (!StringUtils.isNullOrEmpty(analyticsEvent)) {
                            AnalyticsUtils.trackEvent(activity, analyticsEvent);
                        }
                        // Without an information URL the activity's managed dialog 112 is shown in
                        // place of the web page.
                        if (subInfoUrl != null) {
                            CoziWebView.showWebView(activity, subInfoUrl, subInfoTitle, null, null);
                        } else {
                            activity.showDialog(112);
                        }
                    }
                });

			} else {
				// The offering is fetched once here and captured, so its URL and product list are
				// those current at setup time.
				final SubscriptionOffering subscriptionOffering = SubscriptionProvider
						.getInstance(activity).getSubscriptionOffering();
				final String upsellTitle = cobrandProvider.getUpsellPageTitle(household);
				activity.findViewById(viewId).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								String context = null;
								// The analytics creation context is "Settings" when the host
								// activity is SettingsMain, and "Main Menu" for any other
								// activity.
								if (activity instanceof SettingsMain) {
									context = "Settings";
								} else {
									context = "Main Menu";
								}
								AnalyticsUtils.trackEventWithCreationContext(activity, "Premium Ad-Free Upsell View",
										context);

								// The web view is opened only when IOUtils reports a connection;
								// offline, the user gets an alert built from the two offline
								// strings.
								if (IOUtils.isConnected(activity)) {
									HashMap<String, String> contextData = new HashMap<String, String>();
									contextData.put("extraAnalyticsContext", context);
									// UpsellWebView is passed as the web view class only when the
									// offering has products; with an empty product list null is
									// passed.
									CoziWebView.showWebView(activity,
											subscriptionOffering.getOfferingUrl(), upsellTitle,
											contextData,
											subscriptionOffering.getProducts().isEmpty() ? null
													: UpsellWebView.class);
								} else {
									CoziAlertDialog dialog = new CoziAlertDialog(
											activity);
									dialog.setTitle(activity.getString(R.string.label_offline_1));
									dialog.setMessage(activity.getString(R.string.label_offline_2));
									dialog.show();
								}
							}
						});
			}
			// Setting visibility last means the block appears only after its texts and click
			// listener are in place.
			activity.findViewById(viewId).setVisibility(View.VISIBLE);
		} else {
			activity.findViewById(viewId).setVisibility(View.GONE);
		}
	}

    /**
     * Appends one inflated row per member to display, in list order. A null list adds nothing.
     * ownerId marks one member: that name is bold and that radio button is checked, and a null
     * ownerId marks no one. The name view and radio button are optional in memberLayout, because
     * each is null-checked. When a listener is given, the layout must contain R.id.member_button.
     */
    public static void addPeopleDisplay(Activity activity, List<HouseholdMember> people, String ownerId, int textColor, ViewGroup display, int memberLayout, OnClickListener listener, boolean addSeparator, IconType iconType, boolean hideNames, boolean displayButtons) {
        if (people != null) {
            for(HouseholdMember member : people) {
                LayoutInflater inflater = activity.getLayoutInflater();
                if (addSeparator) {
                    // The separator is inflated straight into display, attached, so it sits before
                    // the member row added below.
                    inflater.inflate(R.layout.form_separator, display);
                }
                // The row is inflated against display but not attached (attachToRoot false), so
                // the XML layout params are kept while the row is configured before addView.
                View layout = inflater.inflate(memberLayout, display, false);
                FrameLayout frame = (FrameLayout)layout.findViewById(R.id.icon);
                // With a null iconType no icon is set up and the icon frame is left as inflated.
                if (iconType == IconType.ATTENDEE) {
                    setupMemberAttendeeDot(frame, activity, member.getColorIndex());
                } else if (iconType == IconType.BIRTHDAY) {
                    setupMemberBirthdayIcon(frame, activity, member.getColorIndex());
                }

                String memberId = member.getId();
                boolean owner = false;
                if (ownerId != null && ownerId.equals(memberId)) {
                    owner = true;
                }
                TextView text = (TextView)layout.findViewById(R.id.name);
                if (text != null) {
                    if (!hideNames) {
                        text.setText(member.getName());
                        text.setTextColor(textColor);
                        text.setTypeface(owner ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                        text.setVisibility(View.VISIBLE);
                    } else {
                        text.setVisibility(View.GONE);
                    }
                }
                RadioButton button = (RadioButton)layout.findViewById(R.id.radio);
                if (button != null) {
                    if (displayButtons) {
                        CobrandProvider cp = CobrandProvider.getInstance(activity);
                        // The gray checkbox drawable is applied to the RadioButton only for
                        // cobrands that use gray nav icons.
                        if (cp.useGrayNavIcons()) { button.setButtonDrawable(R.drawable.list_checkbox_gray); }
                        button.setChecked(owner);
                        button.setVisibility(View.VISIBLE);
                    } else {
                        button.setVisibility(View.GONE);
                    }
                }
                display.addView(layout);
                if (listener != null) {
                    View memberButton = layout.findViewById(R.id.member_button);
                    memberButton.setOnClickListener(listener);
                    // The member id is stored as the view tag so one shared listener can tell
                    // which member was tapped.
                    memberButton.setTag(memberId);
                }
            }
        }
    }

    public static void addAttendeeDisplay(Activity activity, List<HouseholdMember> people, String ownerId, int textColor, ViewGroup display, int memberLayout, OnClickListener listener, boolean addSeparator) {
        // Attendee rows with visible names and no radio buttons; the remaining choices pass
        // through.
        ActivityUtils.addPeopleDisplay(activity, people, ownerId, textColor, display, memberLayout, listener, addSeparator, IconType.ATTENDEE, false, false);
    }

    public static void addAttendeeDisplay(Activity activity, List<HouseholdMember> people, int textColor, ViewGroup display, int memberLayout, OnClickListener listener) {
        // Same as above with no owner highlight and no separators.
        addPeopleDisplay(activity, people, null, textColor, display, memberLayout, listener, false, IconType.ATTENDEE, false, false);
    }

    public static void addAttendeeDisplay(Activity activity, List<HouseholdMember> people, int textColor, ViewGroup display) {
        // Uses the default member layout with no click handling.
        addPeopleDisplay(activity, people, null, textColor, display, R.layout.member, null, false, IconType.ATTENDEE, false, false);
    }

    public static void addBirthdayAttendeeDisplay(Activity activity, List<HouseholdMember> people, int textColor, ViewGroup display) {
        // Uses the large member layout with attendee dots, names hidden and no radio buttons.
        ActivityUtils.addPeopleDisplay(activity, people, null, textColor, display, R.layout.member_large, null, false, IconType.ATTENDEE, true, false);
    }
    
    public static void addBirthdayDisplay(Activity activity, List<HouseholdMember> people, String ownerId, int textColor, ViewGroup display, int memberLayout, OnClickListener listener, boolean addSeparator, boolean displayButtons) {
        // Birthday-icon rows, where displayButtons decides whether the owner's radio button shows.
        ActivityUtils.addPeopleDisplay(activity, people, ownerId, textColor, display, memberLayout, listener, addSeparator, IconType.BIRTHDAY, false, displayButtons);        
    }

    public static void addBirthdayDisplay(Activity activity, List<HouseholdMember> people, int textColor, ViewGroup display, int memberLayout, OnClickListener listener) {
        ActivityUtils.addPeopleDisplay(activity, people, null, textColor, display, memberLayout, listener, false, IconType.BIRTHDAY, false, false);        
    }

    /**
     * Adds a checkbox row per member and appends each row's name TextView and CheckBox to texts
     * and buttons. Entry i of both lists therefore matches people.get(i), plus whatever the lists
     * already held. A separator goes before every row but the first, and before the first too when
     * addSeparatorForFirst is set. people must not be null.
     */
    public static void addMemberCheckBoxes(final CoziBaseActivity activity, List<HouseholdMember> people, ViewGroup display, List<TextView> texts, List<CheckBox> buttons, boolean addSeparatorForFirst, boolean showDeliveryInfo) {
        boolean useGrayButtons = CobrandProvider.getInstance(activity).useGrayNavIcons();
        Household household = HouseholdProvider.getInstance(activity).getHousehold();
        PhoneSettings phoneSettings = PhoneSettingsProvider.getInstance(activity).getPhoneSettings();
        boolean first = true;
        for(HouseholdMember member : people) {
            if (!first || addSeparatorForFirst) {
                activity.getLayoutInflater().inflate(R.layout.form_separator, display);
            }
            // Inflated with a null parent, so the row's root XML layout params are not applied and
            // display's defaults are used when it is added.
            View layout = activity.getLayoutInflater().inflate(R.layout.member_checkbox, null);
            FrameLayout frame = (FrameLayout)layout.findViewById(R.id.icon);
            setupMemberAttendeeDot(frame, activity, member.getColorIndex());
            TextView text = (TextView)layout.findViewById(R.id.name);
            
            if (showDeliveryInfo) {
                // With delivery info the text is the member's default delivery description, which
                // is null for a member with neither an OK phone nor an email.
                text.setText(getDefaultDeliveryDescription(member, household, phoneSettings, activity.getResources()));
            } else {
                text.setText(member.getName());
            }
            
            display.addView(layout);
            final CheckBox cb = (CheckBox)layout.findViewById(R.id.attendee);
            if (useGrayButtons) { cb.setButtonDrawable(R.drawable.list_checkbox_gray); }
            // Only the first checkbox asks for focus.
            if (first) {
                cb.requestFocus();
                first = false;
            }
            // A tap anywhere on the row toggles the checkbox, not only a tap on the box itself.
            layout.setOnClickListener(new OnClickListener() { public void onClick(View v) { cb.toggle(); } });
            
            texts.add(text);
            buttons.add(cb);
        }
    }

    /**
     * Inflates a member_icon ImageView, sets the mask drawable on it and adds it to frame with the
     * frame's own params, so it draws over children added earlier. Returns the same frame it was
     * given.
     */
    private static FrameLayout setupMaskedIcon(FrameLayout frame, Activity activity, int colorIndex, int maskResource, ViewGroup.LayoutParams params) {
        ImageView image = (ImageView)activity.getLayoutInflater().inflate(R.layout.member_icon, null);
        image.setImageResource(maskResource);
        frame.addView(image, params);
        frame.setVisibility(View.VISIBLE);

        return frame;
    }

    /**
     * Clears the frame, fills its background with the member's attendee colour and overlays the
     * birthday mask, so calling it again on one frame does not stack icons. A null frame or
     * activity leaves everything unchanged and returns the frame as passed.
     */
    public static FrameLayout setupMemberBirthdayIcon(FrameLayout frame, Activity activity, int colorIndex) {
        if (frame != null && activity != null) {
            ViewGroup.LayoutParams params = frame.getLayoutParams();
            frame.removeAllViews();
            frame.setBackgroundColor(CobrandProvider.getInstance(activity).getAttendeeColor(colorIndex, false));            
            setupMaskedIcon(frame, activity, colorIndex, R.drawable.birthday_dot_mask, params);
        }
        return frame;
    }

    /**
     * Looks up the member's colour index in the household, falls back to index 0 when household is
     * null, and then draws the birthday icon.
     */
    public static FrameLayout setupMemberBirthdayIcon(FrameLayout iconFrame, Household household,
            Activity activity, String memberId) {
        int colorIndex = 0;
        if (household != null) { colorIndex = household.getColorIndexForMember(memberId); }
        return ActivityUtils.setupMemberBirthdayIcon(iconFrame, activity, colorIndex);
    }
    
    /**
     * Adds an AttendeeDot and then the attendee mask on top, both using the frame's layout params.
     * The frame is not cleared first, so a frame being reused must be emptied by the caller, as
     * fillAttendeeDot does. A null frame or activity is a no-op.
     */
    public static FrameLayout setupMemberAttendeeDot(FrameLayout frame, Activity activity, int colorIndex) {
        if (frame != null && activity != null) {
            ViewGroup.LayoutParams params = frame.getLayoutParams();
            frame.addView(new AttendeeDot(activity, colorIndex, params), params);
            frame = setupMaskedIcon(frame, activity, colorIndex, R.drawable.attendee_dot_mask, params);
        }
        return frame;
    }

    /**
     * Resets a recycled row's icon frame, so the dot always matches colorIndex. The row must
     * contain R.id.icon.
     */
    public static void fillAttendeeDot(Activity context, int colorIndex, View row) {
        FrameLayout frame = (FrameLayout)row.findViewById(R.id.icon);
        frame.removeAllViews();
        setupMemberAttendeeDot(frame, context, colorIndex);
    }

    /**
     * Splits minutes into weeks, days, hours and minutes, and includes each nonzero part with its
     * singular or plural word and a trailing space. For 1565: 0 weeks, 1565 / 1440 = 1 day, 125 /
     * 60 = 2 hours, 5 minutes, giving "1 day 2 hours 5 minutes ". For 0 the result is "" unless
     * alwaysShowMinutes is set, which gives "0 minutes ".
     */
    public static String getDurationDisplay(Resources resources, int minutes, boolean alwaysShowMinutes) {
        StringBuilder ret = new StringBuilder();

        int weeks = minutes / MINUTES_WEEK;
        if (weeks > 0) {
            ret.append(weeks);
            ret.append(SPACE);
            if (weeks == 1) {
                ret.append(resources.getString(R.string.message_week));
            } else {
                ret.append(resources.getString(R.string.message_weeks));
            }
            ret.append(SPACE);
        }
        
        // Each part takes the remainder of the larger unit before dividing, so parts never
        // overlap: 10140 gives 1 week and 1 hour, not 7 days.
        int days = (minutes % MINUTES_WEEK) / MINUTES_DAY;
        if (days > 0) {
            ret.append(days);
            ret.append(SPACE);
            if (days == 1) {
                ret.append(resources.getString(R.string.message_day));
            } else {
                ret.append(resources.getString(R.string.message_days));
            }
            ret.append(SPACE);
        }
        
        int hours = (minutes % MINUTES_DAY) / MINUTES_HOUR;
        if (hours > 0) {
            ret.append(hours);
            ret.append(SPACE);
            if (hours == 1) {
                ret.append(resources.getString(R.string.message_hour));
            } else {
                ret.append(resources.getString(R.string.message_hours));
            }
            ret.append(SPACE);
        }
    
        int minutesRemainder = minutes % MINUTES_HOUR;
        // The minutes part shows when nonzero, or as a fallback when nothing else was written and
        // alwaysShowMinutes is set. So 60 gives "1 hour " with no "0 minutes".
        if (minutesRemainder > 0 || (alwaysShowMinutes && ret.length() == 0)) {
            ret.append(minutesRemainder);
            ret.append(SPACE);
            if (minutesRemainder == 1) {
                ret.append(resources.getString(R.string.message_minute));
            } else {
                ret.append(resources.getString(R.string.message_minutes));
            }
            ret.append(SPACE);
        }

        return ret.toString();
    }

    /**
     * Returns true when credentials exist. Otherwise it starts Authenticate for a result and
     * returns false, so the caller should stop its own setup and wait for onActivityResult with
     * ACTIVITY_AUTHENTICATE.
     */
    public static boolean verifyAuthentication(Activity activity, boolean startMainActivity) {
        boolean ret = true;
        if (mAccountFacade.checkCredentials(activity) == null) {
            // We are not logged in, go to authentication
            Intent intentAuthenticate = new Intent(activity, Authenticate.class);
            if (startMainActivity) {
                // The "start_main" extra is added only when asked for; Authenticate reads it to
                // decide what follows sign-in.
                intentAuthenticate.putExtra("start_main", true);
            }
            activity.startActivityForResult(intentAuthenticate, ACTIVITY_AUTHENTICATE);
            ret = false;
        }
        return ret;
    }

    /**
     * Same credential check as verifyAuthentication, but it never starts the login screen.
     */
    public static boolean isAuthenticated(Activity activity) {
        return (mAccountFacade.checkCredentials(activity) != null);
    }

    /**
     * Returns a loading dialog that is not yet shown. Because it is not cancelable, the back key
     * cannot close it, so the caller must dismiss it.
     */
    public static ProgressDialog getLoadingDialog(Context context) {
        ProgressDialog ret = new ProgressDialog(context);
        ret.setProgressStyle(0);
        ret.setMessage(context.getResources().getString(R.string.message_loading));
        ret.setCancelable(false);
        return ret;
    }

    /**
     * Underlines the whole text with one span from 0 to its length. Null is passed through
     * unchanged, so the view's text is cleared.
     */
    public static void setUnderlinedText(TextView view, String text) {
        if (text != null) {
            SpannableString content = new SpannableString(text);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            view.setText(content);
        } else {
            view.setText(text);
        }
    }
    
    /**
     * Describes how a member would receive a reminder. The phone wins when the member's account
     * phone number has status "OK", then email when the member has one, and otherwise the result
     * is null. The description is name + possessive string + space + phone or email string.
     * phoneSettings may be null, and then only email is considered.
     */
    public static String getDefaultDeliveryDescription(HouseholdMember member, Household household, PhoneSettings phoneSettings, Resources resources) {
        boolean defaultPhone = false;
        if (phoneSettings != null) {
            AccountPhoneNumber aspn = phoneSettings.getAccountPhoneNumber(member.getId());
            defaultPhone = aspn != null && "OK".equals(aspn.getStatus());
        }

        return defaultPhone ? member.getName()+resources.getString(R.string.message_member_possessive)+" "+resources.getString(R.string.message_phone) : (member.hasEmail() ? member.getName()+resources.getString(R.string.message_member_possessive)+" "+resources.getString(R.string.message_email) : null);
    }

    /**
     * Keeps the order of selectedMembers and leaves out members with no delivery method, so the
     * result may be shorter than the input or empty.
     */
    public static List<String> getDefaultDeliveryMethods(List<HouseholdMember> selectedMembers, Household household, PhoneSettings phoneSettings, Resources resources) {
        List<String> ret = new ArrayList<String>();
        for (HouseholdMember member : selectedMembers) {
            String description = getDefaultDeliveryDescription(member, household, phoneSettings, resources);
            if (description != null) {
                ret.add(description);
            }
        }
        return ret;
    }
    
    /**
     * Joins the names of the members who would get this item's reminders. An item with no
     * attendees counts as covering every household member. A member counts if they have a default
     * delivery method, or if device notifications are on and their id equals the stored
     * device-notification member id. When nobody qualifies the result has length 0, which callers
     * read as "no recipients".
     */
    public static String getReminderRecipients(CalendarItem calendarItem, Household household, PhoneSettings phoneSettings, Resources resources, Context context) {
        List<HouseholdMember> attendees = calendarItem.getAttendeeSet(household, false);
        if (attendees.isEmpty()) {
            attendees = household.getMembers(false);
        }
        List<String> reminderRecipients = new ArrayList<String>();
        for (HouseholdMember attendee : attendees) {
            String deliveryDescription = getDefaultDeliveryDescription(attendee, household, phoneSettings, resources);
            if (deliveryDescription != null) {
                reminderRecipients.add(attendee.getName());
            } else {
                // The preferences are read only for members without phone or email; unset values
                // mean notifications off and no member id.
                boolean deviceNotifications = PreferencesUtils.getBoolean(context, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false);
                if (deviceNotifications && attendee.getId().equals(PreferencesUtils.getString(context, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID, null))) {
                    reminderRecipients.add(attendee.getName());
                }
            }
        }
        return StringUtils.join(resources, reminderRecipients);
    }
    
    /**
     * Builds an HTML-parsed sentence explaining reminders. Past non-birthday items get the past
     * message. Items with no recipients get the message asking to add contact details. Otherwise
     * the sentence names the recipients, and its wording depends on whether exactly one unsent
     * reminder exists. Birthdays skip the past check.
     */
    public static Spanned getReminderExplanation(CalendarItem calendarItem, Household household, PhoneSettings phoneSettings, Resources resources, Context context) {
        StringBuilder explanation = new StringBuilder();
        if (isCalendarItemInThePast(calendarItem) && !calendarItem.isBirthday()) {
            explanation.append(resources.getString(R.string.message_reminder_explanation_past));
        } else {
            String recipientInfo = getReminderRecipients(calendarItem, household, phoneSettings, resources, context);
            if (recipientInfo.length() == 0) {
                explanation.append(resources.getString(R.string.message_reminder_explanation_contact));
            } else {
                int[] reminders = calendarItem.getRemindersMinutesBeforeNotSent();
                // A null reminder array counts as "multiple", like any count other than one.
                if (reminders != null && reminders.length == 1) {
                    explanation.append(resources.getString(R.string.message_reminder_explanation_0_single));
                } else {
                    explanation.append(resources.getString(R.string.message_reminder_explanation_0_multiple));
                }
                explanation.append(" ").append(recipientInfo).append(" ");
                explanation.append(resources.getString(R.string.message_reminder_explanation_1));
            }
        }
        // Html.fromHtml lets the resource strings carry markup such as bold text.
        return Html.fromHtml(explanation.toString());
    }
    
    /**
     * Compares the start time with the device clock; an item starting exactly now is not counted
     * as past.
     */
    public static boolean isCalendarItemInThePast(CalendarItem calendarItem) {
        return calendarItem.getStartDateTime().getTime() < System.currentTimeMillis();
    }
    
    /**
     * Uses the same two conditions as getReminderExplanation, so this returns true exactly when
     * that explanation would name recipients.
     */
    public static boolean remindersSupported(CalendarItem calendarItem, Household household, PhoneSettings phoneSettings, Resources resources, Context context) {
        boolean calendarItemInPast = isCalendarItemInThePast(calendarItem);
        if (calendarItemInPast && !calendarItem.isBirthday()) {
            return false;
        }
        String recipientInfo = getReminderRecipients(calendarItem, household, phoneSettings, resources, context);
        return recipientInfo.length() != 0;
    }

    /**
     * Builds, but does not show, a delete confirmation dialog. Birthdays and appointments use
     * different layouts. A recurring birthday's single delete button removes ALL occurrences. A
     * recurring appointment hides that button and offers DAY and FORWARD buttons. A non-recurring
     * item deletes with a null extent. Both layouts must contain the delete, cancel, day and
     * forward buttons used below.
     */
    public static Dialog getDeleteCalendarItemDialog(Context context, CalendarItem calendarItem, DeleteConfirmationListener listener, CalendarProvider.SelectedCalendarAPI api) {
        CalendarProvider provider = CalendarProvider.getInstance(context);
        final Dialog deleteDialog = new Dialog(context, R.style.CoziDialogTheme);
        boolean isBday = calendarItem.isBirthday();
        if (isBday) {
            deleteDialog.setContentView(R.layout.alert_delete_birthday);   
        } else {
            deleteDialog.setContentView(R.layout.alert_delete_appointment);
        }

        View deleteButton = deleteDialog.findViewById(R.id.button_delete);
        if (calendarItem.isRecurring()) {
            if (isBday) {
                deleteButton.setOnClickListener(new DeleteDialogListener(deleteDialog, provider, calendarItem, CalendarProvider.UpdateExtent.ALL, listener, api));
            } else {
                View dayDeleteButton = deleteDialog.findViewById(R.id.button_delete_day);
                dayDeleteButton.setVisibility(View.VISIBLE);
                dayDeleteButton.setOnClickListener(new DeleteDialogListener(deleteDialog, provider, calendarItem, CalendarProvider.UpdateExtent.DAY, listener, api));
                View deleteAllButton = deleteDialog.findViewById(R.id.button_delete_forward);
                deleteAllButton.setVisibility(View.VISIBLE);
                deleteAllButton.setOnClickListener(new DeleteDialogListener(deleteDialog, provider, calendarItem, CalendarProvider.UpdateExtent.FORWARD, listener, api));
                // For recurring appointments only the day and forward choices stay visible.
                deleteButton.setVisibility(View.GONE);
            }
        } else {
            deleteButton.setOnClickListener(new DeleteDialogListener(deleteDialog, provider, calendarItem, null, listener, api));
        }
        // Cancel closes the dialog without calling the listener.
        deleteDialog.findViewById(R.id.button_cancel).setOnClickListener(new OnClickListener() { public void onClick(View cancel) { deleteDialog.cancel(); } });
        return deleteDialog;
    }
    
    /**
     * Callback run after a confirmed delete, so the caller can refresh or close its screen.
     */
    public interface DeleteConfirmationListener {
        void deleteConfirmed();
    }
    
    /**
     * Click handler for each delete button, carrying the extent that button stands for.
     */
    private static class DeleteDialogListener implements OnClickListener {

        private Dialog mDialog;
        private CalendarProvider mProvider;
        private CalendarItem mCalendarItem;
        private UpdateExtent mExtent;
        private DeleteConfirmationListener mListener;
        private SelectedCalendarAPI mAPI;

        private DeleteDialogListener(Dialog dialog, CalendarProvider provider, CalendarItem calendarItem, UpdateExtent extent, DeleteConfirmationListener listener, SelectedCalendarAPI api) {
            mDialog = dialog;
            mProvider = provider;
            mCalendarItem = calendarItem;
            mExtent = extent;
            mListener = listener;
            mAPI = api;
        }

        @Override
        public void onClick(View deleteAll) {
            // The provider delete runs first, then the listener, then dismissal, so the listener
            // sees the item already handed to the provider. The listener must not be null.
            mProvider.deleteCalendarItem(mCalendarItem, mExtent, mAPI);
            mListener.deleteConfirmed();
            mDialog.dismiss();
        }
    }

    /**
     * Treats the keyboard as showing when rootView is shorter than 80% of the display height. For
     * a 1000 px display the threshold is 800, so a 700 px root counts as showing. rootView must
     * already be laid out, because an unmeasured view reports height 0 and would count as showing.
     */
    public static boolean isSoftkeyboardShowing(Context context, View rootView) {
        boolean ret = false;
        WindowManager winMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int originalHeight = rootView.getHeight();
        int defaultHeight = winMgr.getDefaultDisplay().getHeight();

        ret = originalHeight < (defaultHeight - (0.2 * defaultHeight));

        return ret;
    }

    /* Helper function for getSoftkeyboardView(...) below. */
    private static boolean isViewControllingSoftkeyboard(View view) {
        boolean ret = false;
        if (view instanceof EditText) {
            EditText edit = (EditText)view;
            // Only a focused EditText counts; other focused views are ignored.
            ret = edit.hasFocus();
        }
        return ret;
    }

    /**
     * Walks the view tree breadth-first from rootView and returns the first focused EditText. It
     * returns null when the keyboard is not judged to be showing or when no such view is found.
     */
    public static View getSoftkeyboardView(Context context, View rootView) {
        View ret = null;
        if (isSoftkeyboardShowing(context, rootView)) {
            LinkedList<View> viewsToCheck = new LinkedList<View>();
            viewsToCheck.add(rootView);
            while(!viewsToCheck.isEmpty()) {
                View currentView = viewsToCheck.remove(0);
                if (isViewControllingSoftkeyboard(currentView)) {
                    ret = currentView;
                    break;
                }
                if (currentView instanceof ViewGroup) {
                    ViewGroup parentView = (ViewGroup)currentView;
                    for (int ii=0; ii < parentView.getChildCount(); ii++) {
                        // Null children are skipped, so the queue holds only real views.
                        if (parentView.getChildAt(ii) != null) {
                            viewsToCheck.add(parentView.getChildAt(ii));
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Sets prefix plus the down-arrow string and applies DownArrowSpan to the last character only,
     * at scale 0.3 on tablets and 0.6 otherwise. Casting getText() to Spannable needs the TextView
     * to hold its text in a spannable buffer.
     */
    public static void setTextWithArrow(Context context, TextView tv, String prefix, boolean isTablet) {
        tv.setText(prefix + context.getString(R.string.down_arrow));
        Spannable str = (Spannable) tv.getText();
        str.setSpan(new DownArrowSpan(isTablet ? 0.3f : 0.6f), str.length() - 1,
                    str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Puts the text in tv. The arrow goes in a separate view, tvArrow, which shows an arrow only
     * when upgradable and is hidden (GONE) otherwise.
     */
    public static void setTextBesideArrow(Context context, TextView tv, TextView tvArrow, String prefix, boolean isTablet, boolean upgradable) {
        tv.setText(prefix);
        if (upgradable) {
            setTextWithArrow(context, tvArrow, "", isTablet);
            tvArrow.setVisibility(View.VISIBLE);
        } else {
            tvArrow.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the same text or style to two groups of TextViews. Plain views always get the raw
     * text and take setTextColor. Styled views get underlined text when style is allowed, and take
     * setStyledTextColor and setStyledTypeface. Visibility and gravity apply to both groups.
     */
    public static class TextViewList {
        private List<TextView> mTextViews = new ArrayList<TextView>();
        private List<TextView> mStyledTextViews = new ArrayList<TextView>();
        /**
         * The view must be a TextView, or the cast throws ClassCastException.
         */
        public void addTextView(View view) {
            mTextViews.add((TextView)view);
        }
        public void addStyledTextView(View view) {
            mStyledTextViews.add((TextView)view);
        }
        public void setText(String text, boolean allowStyle) {
            for (final TextView view : mTextViews) {
                view.setText(text);
            }
            for (final TextView view : mStyledTextViews) {
                if (allowStyle) {
                    ActivityUtils.setUnderlinedText(view, text);
                } else {
                    view.setText(text);
                }
            }
        }
        /**
         * Defaults to allowing style, so styled views are underlined.
         */
        public void setText(String text) {
            setText(text, true);
        }
        public void setVisibility(int visibility) {
            for (final TextView view : mTextViews) {
                view.setVisibility(visibility);
            }
            for (final TextView view : mStyledTextViews) {
                view.setVisibility(visibility);
            }
        }
        public void setStyledTextColor(int color) {
            for (final TextView view : mStyledTextViews) {
                view.setTextColor(color);
            }
        }
        public void setTextColor(int color) {
            for (final TextView view : mTextViews) {
                view.setTextColor(color);
            }
        }
        public void setStyledTypeface(Typeface typeface) {
            for (final TextView view : mStyledTextViews) {
                view.setTypeface(typeface);
            }
        }
        public void setGravity(int gravity) {
            for (final TextView view : mTextViews) {
                view.setGravity(gravity);
            }
            for (final TextView view : mStyledTextViews) {
                view.setGravity(gravity);
            }
        }
    }

    /**
     * Records the padding, swaps the image and sets the recorded padding back, so the view keeps
     * the padding it had before. A null view is ignored.
     */
    public static void setImageResource(ImageView view, int resourceId) {
        if (view != null) {
            int paddingLeft = view.getPaddingLeft();
            int paddingTop = view.getPaddingTop();
            int paddingRight = view.getPaddingRight();
            int paddingBottom = view.getPaddingBottom();
            view.setImageResource(resourceId);
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    public static void makeButtonGray(View button) {
        if (button != null) {
            int paddingLeft = button.getPaddingLeft();
            int paddingTop = button.getPaddingTop();
            int paddingRight = button.getPaddingRight();
            int paddingBottom = button.getPaddingBottom();
            // A background resource can bring its own padding, so the saved padding is restored
            // right after it.
            button.setBackgroundResource(R.drawable.cozi_btn_gray);
            button.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    public static void makeCheckGray(CheckBox button) {
        if (button != null) {
            int paddingLeft = button.getPaddingLeft();
            int paddingTop = button.getPaddingTop();
            int paddingRight = button.getPaddingRight();
            int paddingBottom = button.getPaddingBottom();
            // Restored for the same reason as above, after the checkbox drawable changes.
            button.setButtonDrawable(R.drawable.list_checkbox_gray);
            button.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }
    
    /**
     * Only for gray-nav cobrands: pressed, selected and focused states all draw the cobrand
     * highlight colour. The list has no default state, so other states draw no background. For
     * other cobrands the view is left unchanged.
     */
    public static void setBackgroundHighlight(CobrandProvider cp, View v) {
        if (v != null) {
            if (cp.useGrayNavIcons()) {
                StateListDrawable sld = new StateListDrawable();
                sld.addState(new int [] { android.R.attr.state_pressed }, new ColorDrawable(cp.getHighlightColor()));
                sld.addState(new int [] { android.R.attr.state_selected }, new ColorDrawable(cp.getHighlightColor()));
                sld.addState(new int [] { android.R.attr.state_focused }, new ColorDrawable(cp.getHighlightColor()));
                v.setBackgroundDrawable(sld);
            }
        }
    }
    
    /**
     * Returns the cobrand stored at signup when there is one. Otherwise it records the build's
     * cobrand string through PreferencesUtils and returns it, so the first value seen is kept for
     * later calls.
     */
    public static String getSignupCobrand(final Context context) {
        String cobrand = context.getString(R.string.cobrand);
        SharedPreferences sharedPreferences = context.getSharedPreferences(PreferencesUtils.CoziPreferenceFile.SIGNUP_COBRAND.getFileName(), 0);
        if (sharedPreferences.contains(PreferencesUtils.CoziPreference.SIGNUP_COBRAND_COBRAND.getPreferenceKey())) {
            cobrand = sharedPreferences.getString(PreferencesUtils.CoziPreference.SIGNUP_COBRAND_COBRAND.getPreferenceKey(), cobrand);
        } else {
            PreferencesUtils.putString(context, PreferencesUtils.CoziPreference.SIGNUP_COBRAND_COBRAND, cobrand);
        }
        return cobrand;
    }    

    /**
     * After trimming, the code must be 1 to 10 characters of letters, digits, hyphens or spaces.
     * "98101-1234" passes, "12#34" and an all-space string fail, and a null argument throws on
     * trim.
     */
    public static boolean validPostalCode(String postalCode) {
        postalCode = postalCode.trim();
        return (!(postalCode.matches(POSTAL_CODE_VALIDATION)) && postalCode.length() <= MAX_POSTAL_CODE_LENGTH && postalCode.length() >= 1);
    }

	/**
	 * Sends an update broadcast to each installed widget provider whose class is
	 * CoziAppWidgetProvider or a subclass, with all of that provider's widget ids.
	 */
	public static void notifyWidgets(final Context activity) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity);
        for (AppWidgetProviderInfo info : appWidgetManager.getInstalledProviders()) {
            try {
                // Every provider on the device is tried, and its class is loaded by name to test
                // the subclass relation.
                if (CoziAppWidgetProvider.class.isAssignableFrom(Class.forName(info.provider.getClassName()))) {
                    Intent intent = new Intent();
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    intent.setComponent(info.provider);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetManager.getAppWidgetIds(info.provider));
                    activity.sendBroadcast(intent);
                }
            } catch (ClassNotFoundException e) {
                // A provider whose class cannot be loaded is logged and skipped, and the loop goes
                // on to the next provider.
                LogUtils.e(activity, "AuthenticateTask",e.getLocalizedMessage(), e);
            }
        }
    }
}
