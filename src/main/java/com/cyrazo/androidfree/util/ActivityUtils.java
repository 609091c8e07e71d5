/*
 * Static helpers shared by the app's activities. They build household-member rows with colored
 * icons, checkboxes and owner radios, and set up the subscription or upsell info block. They turn
 * calendar items, household data and phone settings into duration and reminder text, and build the
 * delete dialog that sends the chosen extent to CalendarProvider. They also detect the soft
 * keyboard and style views while keeping their padding. The only shared state is the static
 * mAccountFacade used for credential checks; provider singletons are fetched through getInstance
 * on each call.
 */
package com.cyrazo.androidfree.util;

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

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.activity.Authenticate;
import com.cyrazo.androidfree.activity.CoziBaseActivity;
import com.cyrazo.androidfree.activity.CoziWebView;
import com.cyrazo.androidfree.activity.SettingsMain;
import com.cyrazo.androidfree.activity.UpsellWebView;
import com.cyrazo.androidfree.appwidget.CoziAppWidgetProvider;
import com.cyrazo.androidfree.data.AccountFacade;
import com.cyrazo.androidfree.data.CalendarProvider;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.data.HouseholdProvider;
import com.cyrazo.androidfree.data.PhoneSettingsProvider;
import com.cyrazo.androidfree.data.SubscriptionProvider;
import com.cyrazo.androidfree.model.AccountPhoneNumber;
import com.cyrazo.androidfree.model.CalendarItem;
import com.cyrazo.androidfree.model.Household;
import com.cyrazo.androidfree.model.HouseholdMember;
import com.cyrazo.androidfree.model.PhoneSettings;
import com.cyrazo.androidfree.model.Subscription;
import com.cyrazo.androidfree.model.SubscriptionOffering;
import com.cyrazo.androidfree.widget.CoziAlertDialog;
import com.cyrazo.androidfree.widget.DownArrowSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Common helper methods for activities
 */
public class ActivityUtils {

    /**
     * Request code that verifyAuthentication passes to startActivityForResult; the calling
     * activity matches it in onActivityResult to see that authentication has finished.
     */
    public static final int ACTIVITY_AUTHENTICATE = 77;

    public static final String ITEM_ID_KEY = "itemId";
    public static final String LIST_ID_KEY = "listId";
    public static final String LIST_TYPE_KEY = "listType";
    public static final String POSITION_KEY = "position";

    /**
     * Minute counts used by getDurationDisplay: 60 per hour, 1440 per day, 10080 per week.
     */
    private static final int MINUTES_HOUR = 60;
    private static final int MINUTES_DAY = 24 * MINUTES_HOUR;
    private static final int MINUTES_WEEK = 7 * MINUTES_DAY;

    /**
     * Appended after every number and every unit word, so getDurationDisplay and the reminder text
     * keep words apart; duration strings end with a trailing space.
     */
    private static final String SPACE = " ";

    /**
     * Public, mutable static facade shared by verifyAuthentication and isAuthenticated; assigning
     * a different instance changes how every credential check in this class behaves.
     */
    public static AccountFacade mAccountFacade = new AccountFacade();

    /**
     * Forces a refresh of every placed widget whose provider class is the app's widget provider
     * base class or a subclass of it, by sending each such provider an APPWIDGET_UPDATE broadcast
     * with all of its widget IDs.
     */
    public static void notifyWidgets(Context activity) {
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(activity);

        // getInstalledProviders lists providers from every installed package, so each one is
        // filtered by its class below.
        final List<AppWidgetProviderInfo> widgetInfos = widgetManager.getInstalledProviders();
        for (AppWidgetProviderInfo appWidgetInfo : widgetInfos) {

            try {
                //noinspection unchecked
                Class clazz = Class.forName(appWidgetInfo.provider.getClassName());

                // isAssignableFrom accepts the base class itself as well as any subclass of it.
                if (CoziAppWidgetProvider.class.isAssignableFrom(clazz)) {

                    Intent intent = new Intent();
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    intent.setComponent(appWidgetInfo.provider);
                    // Sends every widget ID bound to this provider, so each placed instance
                    // updates, not just one.
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetManager.getAppWidgetIds(appWidgetInfo.provider));
                    activity.sendBroadcast(intent);
                }
            } catch (ClassNotFoundException e) {
                LogUtils.e(activity, "AuthenticateTask", e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Private constructor: the class holds only static members and nested types and is never
     * instantiated.
     */
    private ActivityUtils() {
    }

    /**
     * Shows the info view when the subscription is active or the household is in upsell mode, and
     * hides it otherwise. An active subscription wins over upsell: clicking then opens the
     * subscription's information page, or showDialog(112) when it has no URL. In upsell mode the
     * click opens the offering page, or an offline alert when there is no connection. Pass
     * statusLabelId 0 to leave the label alone.
     */
    public static void setupSubscriptionInformationBlock(final CoziBaseActivity activity,
                                                         final int infoViewId,
                                                         final int statusLabelId,
                                                         final int statusValueId,
                                                         final String displayText,
                                                         final String analyticsEvent) {
        final Subscription sub = SubscriptionProvider.getInstance(activity).getSubscription();
        final CobrandProvider cobrandProvider = CobrandProvider.getInstance(activity);
        final Household household = HouseholdProvider.getInstance(activity).getHousehold();
        if ((sub != null && sub.isActive()) || household.isUpsell()) {

            // Zero means the caller has no label view to fill.
            if (statusLabelId != 0) {
                final TextView subscriptionStatusLabel = (TextView) activity.findViewById(statusLabelId);
                subscriptionStatusLabel.setText(cobrandProvider.getPremiumStatusLabel(household));
            }

            final TextView subscriptionStatusValue = (TextView) activity.findViewById(statusValueId);
            subscriptionStatusValue.setText(displayText);
            // Active subscription is checked again to choose the click behaviour; reaching the
            // else branch means only the upsell condition held.
            if (sub != null && sub.isActive()) {
                final String subInfoUrl = sub.getInformationUrl();
                final String prodNameShort = cobrandProvider.getProductNameShort(sub.getProduct());
                // URL, short product name and title are read once at setup and captured as finals
                // by the listener, so a click uses the values from setup time.
                final String subInfoTitle = activity.getString(R.string.header_about_subscription, prodNameShort);
                activity.findViewById(infoViewId).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        // The analytics event is optional: null or empty skips tracking but the
                        // page still opens.
                        if (!StringUtils.isNullOrEmpty(analyticsEvent)) {
                            AnalyticsUtils.trackEvent(activity, analyticsEvent);
                        }
                        if (subInfoUrl != null) {
                            CoziWebView.showWebView(activity, subInfoUrl, subInfoTitle, null, null);
                        } else {
                            activity.showDialog(112);
                        }
                    }
                });
            } else {
                // The offering and the page title are also fetched at setup time, not at click
                // time.
                final SubscriptionOffering subscriptionOffering = SubscriptionProvider.getInstance(activity).getSubscriptionOffering();
                final String upsellTitle = cobrandProvider.getUpsellPageTitle(household);
                activity.findViewById(infoViewId).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        final String creationContext;
                        // "Settings" when the host activity is SettingsMain, otherwise "Main
                        // Menu"; the same value goes to analytics and into the web view's extras.
                        if (activity instanceof SettingsMain) {
                            creationContext = "Settings";
                        } else {
                            creationContext = "Main Menu";
                        }
                        AnalyticsUtils.trackEventWithCreationContext(activity, "Premium Ad-Free Upsell View", creationContext);

                        // Without a connection an alert is shown and the page is not opened.
                        if (IOUtils.isConnected(activity)) {
                            final HashMap<String, String> extras = new HashMap<String, String>();
                            extras.put("extraAnalyticsContext", creationContext);
                            // The last argument is UpsellWebView's class only when the offering
                            // lists products; an empty product list passes null.
                            CoziWebView.showWebView(activity, subscriptionOffering.getOfferingUrl(), upsellTitle, extras, subscriptionOffering.getProducts().isEmpty() ? null : UpsellWebView.class);
                        } else {
                            final CoziAlertDialog dialog = new CoziAlertDialog(activity);
                            dialog.setTitle(activity.getString(R.string.label_offline_1));
                            dialog.setMessage(activity.getString(R.string.label_offline_2));
                            dialog.show();
                        }
                    }
                });
            }
            // The view is made visible only after its click listener has been attached.
            activity.findViewById(infoViewId).setVisibility(View.VISIBLE);
        } else {
            activity.findViewById(infoViewId).setVisibility(View.GONE);
        }
    }

    /**
     * Adds one row per household member to root. Each row is inflated from layoutId, given an
     * attendee dot or birthday icon, a name and a radio, and can be preceded by a separator. The
     * member whose id equals ownerId gets a bold name and a checked radio. A null list adds
     * nothing. The name and radio views are optional in the layout.
     */
    public static void addPeopleDisplay(Activity activity,
                                        List<HouseholdMember> householdMembers, String ownerId, int textColor, ViewGroup root,
                                        int layoutId,
                                        View.OnClickListener listener, boolean addSeparator,
                                        IconType iconType,
                                        boolean hideName,
                                        boolean showRadio) {
        if (householdMembers != null) {
            for (HouseholdMember householdMember : householdMembers) {
                LayoutInflater inflater = activity.getLayoutInflater();
                if (addSeparator) {
                    // Inflating with root attaches the separator at once, so it sits just before
                    // the row that is added with addView later in this pass.
                    inflater.inflate(R.layout.form_separator, root);
                }
                // attachToRoot is false: root supplies the layout params, but the row is added
                // only after it has been filled in.
                View layout = inflater.inflate(layoutId, root, false);

                FrameLayout frame = (FrameLayout) layout.findViewById(R.id.icon);
                // Only the two IconType values change the frame; a null iconType leaves the icon
                // frame as inflated.
                if (iconType == IconType.ATTENDEE) {
                    setupMemberAttendeeDot(frame, activity, householdMember.getColorIndex());
                } else if (iconType == IconType.BIRTHDAY) {
                    setupMemberBirthdayIcon(frame, activity, householdMember.getColorIndex());
                }


                String memberId = householdMember.getId();
                boolean isOwner = false;
                // A null ownerId marks nobody as owner, so every name is regular weight and every
                // radio is unchecked.
                if (ownerId != null && ownerId.equals(memberId)) {
                    isOwner = true;
                }

                TextView text = (TextView) layout.findViewById(R.id.name);
                if (text != null) {
                    if (!hideName) {
                        text.setText(householdMember.getName());
                        text.setTextColor(textColor);
                        text.setTypeface(isOwner ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                        text.setVisibility(View.VISIBLE);
                    } else {
                        text.setVisibility(View.GONE);
                    }
                }

                RadioButton radio = (RadioButton) layout.findViewById(R.id.radio);
                if (radio != null) {
                    if (showRadio) {
                        // The gray checkbox drawable replaces the layout's radio button only when
                        // the cobrand uses gray nav icons.
                        if (CobrandProvider.getInstance(activity).useGrayNavIcons()) {
                            radio.setButtonDrawable(R.drawable.list_checkbox_gray);
                        }
                        radio.setChecked(isOwner);
                        radio.setVisibility(View.VISIBLE);
                    } else {
                        radio.setVisibility(View.GONE);
                    }
                }

                root.addView(layout);

                // When a listener is given the layout must contain member_button; its tag is set
                // to the member id, so one listener shared by all rows can tell which member was
                // tapped.
                if (listener != null) {
                    View button = layout.findViewById(R.id.member_button);
                    button.setOnClickListener(listener);
                    button.setTag(memberId);
                }
            }
        }
    }

    /**
     * Attendee-dot rows with names shown and no radio.
     */
    public static void addAttendeeDisplay(Activity activity,
                                          List<HouseholdMember> householdMembers, String ownerId, int textColor,
                                          ViewGroup root, int layoutId,
                                          View.OnClickListener listener,
                                          boolean addSeparator) {
        addPeopleDisplay(activity, householdMembers, ownerId, textColor,
                root,
                layoutId,
                listener,
                addSeparator, IconType.ATTENDEE, false, false);
    }

    /**
     * Shorthand with no owner and no separators.
     */
    public static void addAttendeeDisplay(Activity activity,
                                          List<HouseholdMember> householdMembers, int textColor, ViewGroup root,
                                          int layoutId, View.OnClickListener listener) {
        addAttendeeDisplay(activity, householdMembers, null, textColor, root, layoutId, listener, false);
    }

    /**
     * Shorthand using the default member layout, with no click listener.
     */
    public static void addAttendeeDisplay(Activity activity,
                                          List<HouseholdMember> householdMembers, int textColor, ViewGroup root) {
        addAttendeeDisplay(activity, householdMembers, null, textColor, root, R.layout.member, null, false);
    }

    /**
     * Attendee dots in the large member layout with names hidden, so each row shows only the icon.
     */
    public static void addBirthdayAttendeeDisplay(Activity activity,
                                          List<HouseholdMember> householdMembers, int textColor, ViewGroup root) {
        addPeopleDisplay(activity,
                householdMembers, null, textColor,
                root,
                R.layout.member_large,
                null,
                false,
                IconType.ATTENDEE,
                true,
                false);
    }

    /**
     * Birthday-icon rows that can show a radio checked for the owner.
     */
    public static void addBirthdayDisplay(Activity activity,
                                          List<HouseholdMember> householdMembers,
                                          String ownerId, int textColor, ViewGroup root,
                                          int layoutId, View.OnClickListener listener,
                                          boolean addSeparator, boolean showRadio) {
        addPeopleDisplay(activity,
                householdMembers, ownerId, textColor,
                root,
                layoutId,
                listener,
                addSeparator,
                IconType.BIRTHDAY,
                false,
                showRadio);
    }

    /**
     * Birthday-icon rows with no owner, separators or radios.
     */
    public static void addBirthdayDisplay(Activity activity, List<HouseholdMember> householdMembers, int textColor, ViewGroup root,
                                          int layoutId, View.OnClickListener listener) {
        addPeopleDisplay(activity,
                householdMembers, null, textColor,
                root,
                layoutId,
                listener,
                false,
                IconType.BIRTHDAY,
                false,
                false);
    }

    /**
     * Appends one checkbox row per member to container and adds each row's label and checkbox to
     * labels and boxes in member order, so index i in both lists belongs to member i. Both lists
     * must accept additions. A separator is placed before every row except the first, unless
     * showFirstSeparator is set. With useDeliveryMethod the label is the member's delivery
     * description instead of the name.
     */
    public static void addMemberCheckBoxes(final CoziBaseActivity activity,
                                           List<HouseholdMember> householdMembers,
                                           ViewGroup container,
                                           List<TextView> labels,
                                           List<CheckBox> boxes,
                                           boolean showFirstSeparator,
                                           boolean useDeliveryMethod) {

        // Cobrand flag, household and phone settings are read once before the loop and reused for
        // every row.
        boolean useGrayButtons = CobrandProvider.getInstance(activity).useGrayNavIcons();

        final Household household = HouseholdProvider.getInstance(activity).getHousehold();
        final PhoneSettings phoneSettings = PhoneSettingsProvider.getInstance(activity).getPhoneSettings();

        boolean isFirst = true;
        for (HouseholdMember householdMember : householdMembers) {
            if (!isFirst || showFirstSeparator) {
                activity.getLayoutInflater().inflate(R.layout.form_separator, container);
            }

            View layout = activity.getLayoutInflater().inflate(R.layout.member_checkbox, null);

            FrameLayout frame = (FrameLayout) layout.findViewById(R.id.icon);
            setupMemberAttendeeDot(frame, activity, householdMember.getColorIndex());

            TextView text = (TextView) layout.findViewById(R.id.name);
            if (useDeliveryMethod){
                text.setText(getDefaultDeliveryDescription(householdMember, household, phoneSettings, activity.getResources()));
            }else{
                text.setText(householdMember.getName());
            }
            container.addView(layout);

            final CheckBox cb = (CheckBox) layout.findViewById(R.id.attendee);
            if (useGrayButtons) {
                cb.setButtonDrawable(R.drawable.list_checkbox_gray);
            }
            // The isFirst flag does two jobs: it skips the first separator and gives initial focus
            // to the first checkbox only.
            if (isFirst) {
                cb.requestFocus();
                isFirst = false;
            }

            // Tapping anywhere on the row toggles its checkbox, not just the box itself.
            layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cb.toggle();
                }
            });

            labels.add(text);
            boxes.add(cb);
        }
    }

    /**
     * Inflates the member_icon ImageView, sets the mask drawable on it and adds it to the frame
     * with the given params. It is layered over whatever the frame already holds, either the
     * background color or an AttendeeDot, and the frame is made visible.
     */
    private static FrameLayout setupMaskedIcon(FrameLayout frame, Activity activity, int colorIndex,
                                               int mask, ViewGroup.LayoutParams params) {
        ImageView image = (ImageView) activity.getLayoutInflater().inflate(R.layout.member_icon, null);
        image.setImageResource(mask);
        frame.addView(image, params);
        frame.setVisibility(View.VISIBLE);
        return frame;
    }

    /**
     * Clears the frame, fills its background with the member's attendee color and overlays the
     * birthday mask. A null frame or activity leaves the frame untouched, and the frame is
     * returned either way.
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

    public static FrameLayout setupMemberBirthdayIcon(FrameLayout iconFrame, Household household, Activity activity, String memberID) {
        // With no household the color index stays 0.
        int colorIndex = 0;
        if (household != null) {
            colorIndex = household.getColorIndexForMember(memberID);
        }
        return setupMemberBirthdayIcon(iconFrame, activity,  colorIndex);
    }

    /**
     * Adds an AttendeeDot and then the attendee mask on top of it. Existing children are not
     * removed, so calling this twice on one frame stacks icons; fillAttendeeDot clears the frame
     * first. Null frame or activity returns the frame unchanged.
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
     * The row must contain an icon frame; it is cleared before the dot is added, so a reused row
     * shows a single dot.
     */
    public static void fillAttendeeDot(Activity context, int colorIdx, View row) {
        FrameLayout frame = (FrameLayout) row.findViewById(R.id.icon);
        frame.removeAllViews();
        setupMemberAttendeeDot(frame, context, colorIdx);
    }

    /**
     * Chooses which icon addPeopleDisplay draws in each row's icon frame.
     */
    public enum IconType { ATTENDEE, BIRTHDAY };

    /**
     * View that draws a filled circle in a member's attendee color, sized from the layout params
     * of the frame it is placed in.
     */
    public static class AttendeeDot extends View {

        private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int mColor;
        private ViewGroup.LayoutParams mParams;

        public AttendeeDot(Context context, int colorIndex, ViewGroup.LayoutParams params) {
            super(context);

            // Color is resolved from the cobrand once, in the constructor.
            mColor = CobrandProvider.getInstance(context).getAttendeeColor(colorIndex, false);
            mParams = params;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            mPaint.setColor(mColor);

            // The radius is half the params height and the centre is (radius, radius), so the
            // circle touches the top and left edges; a height of 20 gives radius 10 centred at
            // (10, 10).
            float radius = mParams.height / 2;
            canvas.drawCircle(radius, radius, radius, mPaint);
        }
    }

    /**
     * Called after a calendar item has been deleted from the dialog, just before the dialog is
     * dismissed.
     */
    public interface DeleteConfirmationListener {
        public void deleteConfirmed();
    }

    /**
     * Click handler for one delete button, carrying the extent that button stands for (ALL, DAY,
     * FORWARD, or null for a single item).
     */
    private static class DeleteDialogListener implements View.OnClickListener {
        private Dialog mDialog;
        private CalendarProvider mProvider;
        private CalendarItem mCalendarItem;
        private CalendarProvider.UpdateExtent mExtent;
        private DeleteConfirmationListener mListener;
        private CalendarProvider.SelectedCalendarAPI mAPI;

        private DeleteDialogListener(Dialog dialog, CalendarProvider provider, CalendarItem calendarItem, CalendarProvider.UpdateExtent extent,
                                     DeleteConfirmationListener listener, CalendarProvider.SelectedCalendarAPI api) {
            mDialog = dialog;
            mProvider = provider;
            mCalendarItem = calendarItem;
            mExtent = extent;
            mListener = listener;
            mAPI = api;
        }

        /**
         * Order: the provider deletes the item, the non-null listener is told, then the dialog is
         * dismissed.
         */
        public void onClick(View view) {
            mProvider.deleteCalendarItem(mCalendarItem, mExtent, mAPI);
            mListener.deleteConfirmed();
            mDialog.dismiss();
        }
    }

    /**
     * Builds text such as "1 day 1 hour 5 minutes " by appending weeks, days, hours and minutes,
     * each only when greater than zero and in singular form for 1. Trace 1505: 0 weeks; 1505 %
     * 10080 / 1440 = 1 day; 1505 % 1440 / 60 = 1 hour; 1505 % 60 = 5 minutes. Zero gives "" unless
     * showZeroMinutes is set, which gives "0 minutes ".
     */
    public static String getDurationDisplay(Resources resources,
                                            int minutes,
                                            boolean showZeroMinutes) {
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

        // Taking the remainder by a week before dividing keeps days within 0 to 6.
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

        // Remainder by a day removes weeks and days, leaving hours within 0 to 23.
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

        int minutesRemainder = (minutes % MINUTES_HOUR);
        // A zero minute count appears only when nothing else was appended, so 60 still gives "1
        // hour " even with showZeroMinutes.
        if (minutesRemainder > 0 || (showZeroMinutes && ret.length() == 0)) {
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
     * Returns true when credentials exist. Otherwise it launches Authenticate for result with
     * ACTIVITY_AUTHENTICATE and returns false, which tells the caller that the login screen is now
     * on its way.
     */
    public static boolean verifyAuthentication(Activity activity, boolean startMainActivity) {
        boolean result = true;
        if (mAccountFacade.checkCredentials(activity) == null) {
            Intent intent = new Intent(activity, Authenticate.class);
            if (startMainActivity) {
                // The start_main extra is added only when the caller asks for it.
                intent.putExtra("start_main", true);
            }
            activity.startActivityForResult(intent, ACTIVITY_AUTHENTICATE);
            result = false;
        }
        return result;
    }

    /**
     * Same credential check as verifyAuthentication, but it never launches anything.
     */
    public static boolean isAuthenticated(Activity activity) {
        return (mAccountFacade.checkCredentials(activity) != null);
    }

    /**
     * Spinner dialog with the loading message; it is not cancelable, so the back key does not
     * close it. The caller shows it and must dismiss it.
     */
    public static ProgressDialog getLoadingDialog(Context context) {
        ProgressDialog pd = new ProgressDialog(context);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(context.getResources().getString(R.string.message_loading));
        pd.setCancelable(false);
        return pd;
    }

    /**
     * Underlines the whole string; a null text skips the span and is passed straight to setText.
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
     * Holds two groups of TextViews so one value can be pushed to all of them. Plain views get
     * plain text, and styled views get underlined text by default. Text color applies only to
     * plain views and typeface only to styled views; visibility and gravity apply to both.
     */
    public static class TextViewList {

        private List<TextView> mTextViews;
        private List<TextView> mStyledTextViews;

        public TextViewList() {
            mTextViews = new ArrayList<TextView>();
            mStyledTextViews = new ArrayList<TextView>();
        }

        /**
         * The view is cast when it is added, so a view that is not a TextView throws
         * ClassCastException here rather than later.
         */
        public void addTextView(View view) {
            mTextViews.add((TextView) view);
        }

        public void addStyledTextView(View view) {
            mStyledTextViews.add((TextView) view);
        }

        /**
         * underlineStyled affects only the styled group; plain views always get the text as given.
         */
        public void setText(String text, boolean underlineStyled) {
            for (TextView textView : mTextViews) {
                textView.setText(text);
            }
            for (TextView textView : mStyledTextViews) {
                if (underlineStyled) {
                    ActivityUtils.setUnderlinedText(textView, text);
                } else {
                    textView.setText(text);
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
            for (TextView textView : mTextViews) {
                textView.setVisibility(visibility);
            }
            for (TextView textView : mStyledTextViews) {
                textView.setVisibility(visibility);
            }
        }

        @SuppressWarnings("unused")
        public void setStyledTextColor(int color) {
            for (TextView textView : mStyledTextViews) {
                textView.setTextColor(color);
            }
        }

        /**
         * Only the plain group changes; styled views keep their color unless setStyledTextColor is
         * called.
         */
        public void setTextColor(int color) {
            for (TextView textView : mTextViews) {
                textView.setTextColor(color);
            }
        }

        public void setStyledTypeface(Typeface tf) {
            for (TextView textView : mStyledTextViews) {
                textView.setTypeface(tf);
            }
        }

        public void setGravity(int gravity) {
            for (TextView textView : mTextViews) {
                textView.setGravity(gravity);
            }
            for (TextView textView : mStyledTextViews) {
                textView.setGravity(gravity);
            }
        }

    }

    /**
     * Returns the member's name, the possessive string and the phone label when the member's
     * account phone number has status "OK". Failing that it uses the email label when the member
     * has an email, and returns null when neither applies. A null phoneSettings skips the phone
     * check, so only email is considered.
     */
    public static String getDefaultDeliveryDescription(HouseholdMember householdMember,
                                                       Household household,
                                                       PhoneSettings phoneSettings,
                                                       Resources resources) {
        boolean hasVerifiedPhone = false;
        if ( phoneSettings != null ) {
            AccountPhoneNumber accountPhoneNumber = phoneSettings.getAccountPhoneNumber(householdMember.getId());
            if(accountPhoneNumber != null && "OK".equals(accountPhoneNumber.getStatus()))  {
                hasVerifiedPhone = true;
            }
        }

        // The phone test comes first, so a member with both a verified phone and an email is
        // described by phone.
        return hasVerifiedPhone ? householdMember.getName() + resources.getString(R.string.message_member_possessive) + " " + resources.getString(R.string.message_phone) :
                householdMember.hasEmail() ? householdMember.getName() + resources.getString(R.string.message_member_possessive) + " " + resources.getString(R.string.message_email) : null;
    }

    /** Returns List<String> of formatted default delivery methods for a given list of household members
     * Phone numbers take precedence over email addresses. If neither is available, member is omitted from the list */
    public static List<String> getDefaultDeliveryMethods(List<HouseholdMember> householdMembers,
                                                     Household household,
                                                     PhoneSettings phoneSettings,
                                                     Resources resources){
        List<String> deliveryMethods = new ArrayList<String>();

        // Descriptions keep the order of the input list; members with no description are skipped
        // and leave no gap.
        for (HouseholdMember householdMember : householdMembers) {
            String deliveryDescription = getDefaultDeliveryDescription(householdMember, household, phoneSettings, resources);
            if (deliveryDescription != null) {
                deliveryMethods.add(deliveryDescription);
            }
        }
        return deliveryMethods;
    }

    /**
     * Upper bound on the trimmed length; the lower bound is 1.
     */
    private static final int MAX_POSTAL_CODE_LENGTH = 10;
    /**
     * Matches any string that contains at least one character other than a hyphen, a digit, an
     * ASCII letter or a space, so a valid code must not match it.
     */
    private static final String POSTAL_CODE_VALIDATION = ".*[^\\-0-9a-zA-Z ].*";

    /**
     * Determine if the string value entered is a valid postal code
     */
    public static boolean validPostalCode(String postalCode) {
        // Trimming first means surrounding whitespace is ignored: " 98052 " passes as "98052".
        // "SW1A 1AA" passes, "A1B#2C3" fails on '#', and "12345-67890" fails at 11 characters. An
        // empty or all-blank string fails on length.
        postalCode = postalCode.trim();
        // make sure we don't have bogus characters, and it is in range
        return (!postalCode.matches(POSTAL_CODE_VALIDATION) &&
                postalCode.length() <= MAX_POSTAL_CODE_LENGTH &&
                postalCode.length() >= 1);
    }

    /**
     * Returns a String suitable for displaying to the user that lists the household members who will
     * receive a reminder for the given calendar item. Attendees are used, or all household members if the
     * item has no attendees. A member is included if they have a default delivery method (phone or email),
     * or if device notifications are on for that member.
     */
    public static String getReminderRecipients(CalendarItem calendarItem,
                                               Household household,
                                        PhoneSettings phoneSettings,
                                        Resources resources,
                                        Context context) {
        // Falls back to every household member when the item has no attendees.
        List<HouseholdMember> attendees = calendarItem.getAttendeeSet(household, false);
        if ( attendees.isEmpty() ) {
            attendees = household.getMembers(false);
        }

        List<String> reminderRecipients = new ArrayList<String>();
        for (HouseholdMember householdMember : attendees) {
            final String deliveryDescription = getDefaultDeliveryDescription(householdMember, household, phoneSettings, resources);
            if ( deliveryDescription != null ) {
                reminderRecipients.add(householdMember.getName());
            } else {
                // A member with no delivery method is still listed when device notifications are
                // on and the stored notification member id equals this member's id. If no id is
                // stored the comparison is false.
                if (PreferencesUtils.getBoolean(context, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_ON, false) &&
                        householdMember.getId().equals(PreferencesUtils.getString(context, PreferencesUtils.CoziPreference.DEVICE_NOTIFICATIONS_MEMBER_ID, null))) {
                    reminderRecipients.add(householdMember.getName());
                }
            }
        }

        return StringUtils.join(resources, reminderRecipients);
    }

    /**
     * Returns a String representing the explanation that a reminder will be sent
     */
    public static Spanned getReminderExplanation(CalendarItem calendarItem,
            Household household,
            PhoneSettings phoneSettings,
            Resources resources,
            Context context) {

        final StringBuilder sb = new StringBuilder();
        // Birthdays skip the past check, so a birthday whose start is already past still gets the
        // recipient explanation.
        if ( isCalendarItemInThePast(calendarItem) && !calendarItem.isBirthday() ) {
            sb.append(resources.getString(R.string.message_reminder_explanation_past));
        } else {
            String recipientInfo = getReminderRecipients(calendarItem, household, phoneSettings, resources, context);
            // No recipients produces the contact message instead of a recipient list.
            if ( recipientInfo.length() == 0 ) {
                sb.append(resources.getString(R.string.message_reminder_explanation_contact));
            } else {
                int reminders[] = calendarItem.getRemindersMinutesBeforeNotSent();
                // Single wording only for exactly one unsent reminder; none, null or several use
                // the multiple wording.
                if ( reminders == null || reminders.length != 1 ) {
                    sb.append(resources.getString(R.string.message_reminder_explanation_0_multiple));
                } else {
                    sb.append(resources.getString(R.string.message_reminder_explanation_0_single));
                }
                sb.append(SPACE);
                sb.append(recipientInfo);
                sb.append(SPACE);
                sb.append(resources.getString(R.string.message_reminder_explanation_1));
            }
        }

        // Parsed as HTML, so markup in the string resources is rendered as styling.
        return Html.fromHtml(sb.toString());
    }

    public static boolean isCalendarItemInThePast(CalendarItem calendarItem) {
        // Compares the start time with the current clock in milliseconds; an item starting exactly
        // now is not treated as past.
        return ( calendarItem.getStartDateTime().getTime() < System.currentTimeMillis() );
    }

    /**
     * Whether or not reminders can be sent for this calendar item
     */
    public static boolean remindersSupported(CalendarItem calendarItem,
                                           Household household,
                                           PhoneSettings phoneSettings,
                                           Resources resources,
                                           Context context) {
        boolean result = false;

        // Same conditions as the recipient branch of getReminderExplanation: true only when the
        // item is upcoming or a birthday, and the recipient text is non-empty.
        if ( !isCalendarItemInThePast(calendarItem) || calendarItem.isBirthday() ) {
            String recipientInfo = getReminderRecipients(calendarItem, household, phoneSettings, resources, context);
            if ( recipientInfo.length() != 0 ) {
                result = true;
            }
        }

        return result;
    }


    /**
     * Builds, but does not show, a delete dialog using the birthday or appointment layout. A
     * recurring birthday deletes the whole series with ALL. A recurring appointment hides the
     * plain delete button and shows DAY and FORWARD buttons. A non-recurring item deletes with a
     * null extent.
     */
    public static Dialog getDeleteCalendarItemDialog(final Context context, final CalendarItem calendarItem,
                                          final DeleteConfirmationListener listener,
                                          CalendarProvider.SelectedCalendarAPI api) {
        final CalendarProvider provider = CalendarProvider.getInstance(context);
        final Dialog dialog = new Dialog(context, R.style.CoziDialogTheme);
        final boolean isBday = calendarItem.isBirthday();
        if (isBday) {
            dialog.setContentView(R.layout.alert_delete_birthday);
        } else {
            dialog.setContentView(R.layout.alert_delete_appointment);
        }

        View deleteButton = dialog.findViewById(R.id.button_delete);

        if (calendarItem.isRecurring()) {
            if (isBday) {
                deleteButton.setOnClickListener(new DeleteDialogListener(dialog, provider, calendarItem,
                        CalendarProvider.UpdateExtent.ALL, listener, api));
            } else {
                View deleteDay = dialog.findViewById(R.id.button_delete_day);
                deleteDay.setVisibility(View.VISIBLE);
                deleteDay.setOnClickListener(new DeleteDialogListener(dialog, provider, calendarItem,
                        CalendarProvider.UpdateExtent.DAY, listener, api));

                View deleteForward = dialog.findViewById(R.id.button_delete_forward);
                deleteForward.setVisibility(View.VISIBLE);
                deleteForward.setOnClickListener(new DeleteDialogListener(dialog, provider, calendarItem,
                        CalendarProvider.UpdateExtent.FORWARD, listener, api));

                deleteButton.setVisibility(View.GONE);
            }
        } else {
            // A null extent is passed when the item does not recur.
            deleteButton.setOnClickListener(new DeleteDialogListener(dialog, provider, calendarItem,
                    null, listener, api));
        }

        dialog.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // cancel, not dismiss, so any cancel listener fires; the delete listener is not
                // called.
                dialog.cancel();
            }
        });

        return dialog;
    }

    // The keyboard is considered showing when the layout root is shorter than the display by more than this fraction
    private static final double IS_KEYBOARD_SHOWING_THRESHOLD = 0.2;
    /**
     * Treats the keyboard as showing when the layout root is shorter than 80% of the display
     * height. With a 1000-pixel display the limit is 800, so a 600-pixel root reads as showing and
     * a 900-pixel root does not. getHeight returns 0 before layout, which also reads as showing.
     */
    public static boolean isSoftkeyboardShowing(Context context, View layoutRoot) {
        WindowManager winMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rootHeight = layoutRoot.getHeight();
        int defaultHeight = winMgr.getDefaultDisplay().getHeight();
        return (rootHeight < (defaultHeight - (IS_KEYBOARD_SHOWING_THRESHOLD * defaultHeight))) ? true : false;
    }

    /**
     * Only an EditText that currently has focus counts as the view the keyboard is typing into.
     */
    private static boolean isViewControllingSoftkeyboard(View view) {
        boolean controlling = false;
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            controlling = edit.hasFocus();
        }
        return controlling;
    }

    /**
     * When the keyboard appears to be showing, searches the tree under layoutRoot breadth-first
     * for the first focused EditText. Returns null when the keyboard is not showing or no such
     * view is found.
     */
    public static View getSoftkeyboardView(Context context, View layoutRoot) {
        View keyboardView = null;
        if (isSoftkeyboardShowing(context, layoutRoot)) {
            LinkedList<View> viewsToCheck = new LinkedList<View>();
            viewsToCheck.add(layoutRoot);
            while (!viewsToCheck.isEmpty()) {
                // The LinkedList acts as a queue: views are taken from the head and children are
                // added at the tail, so shallower views are checked first.
                View current = viewsToCheck.remove(0);
                if (isViewControllingSoftkeyboard(current)) {
                    keyboardView = current;
                    break;
                } else if (current instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) current;
                    for (int ii = 0; ii < group.getChildCount(); ii++) {
                        // Null children are skipped so they are never queued.
                        if (group.getChildAt(ii) != null) {
                            viewsToCheck.add(group.getChildAt(ii));
                        }
                    }
                }
            }
        }
        return keyboardView;
    }

    /*
      Convenience method to append a down arrow to a given string for a TextView
      We want to place text and after it a down arrow that we scale down for display to make it less visually distracting
      */
    public static void setTextWithArrow(Context context, TextView tv, String text, boolean isLargeScreen){

        // The arrow string is appended to the text, and the span below covers only the last
        // character.
        tv.setText(text + context.getString(R.string.down_arrow));
        Spannable str = (Spannable) tv.getText();
        // The arrow is drawn at 0.3 scale on large screens and 0.6 otherwise. The
        // exclusive-exclusive flags stop the span from spreading to text inserted at either end.
        str.setSpan(new DownArrowSpan(isLargeScreen ? .3f : 0.6f), str.length() - 1, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    }

    /*
    * Convenience method to format a regular text view and a down "arrow" text view immediately to the right of the text view
    * */
    public static void setTextBesideArrow(final Context context, TextView tv, TextView tvArrow, String text, boolean isLargeScreen, boolean showArrow){

        // The text goes in tv unchanged; the arrow view gets empty text plus the arrow, so it
        // holds only the arrow.
        tv.setText(text);
        if (showArrow){
            setTextWithArrow(context, tvArrow, "", isLargeScreen);
            tvArrow.setVisibility(View.VISIBLE);

        }else {
            tvArrow.setVisibility(View.GONE);
        }
    }

    //if the cobrand hasn't already been saved off, save off the default cobrand to use during signup flow:
    public static String getSignupCobrand(Context context){
        // Starts from the cobrand string resource. The first call stores it in preferences, and
        // later calls return the stored value even if the resource differs.
        String cobrand = context.getString(R.string.cobrand);
        SharedPreferences sp = context.getSharedPreferences(PreferencesUtils.CoziPreferenceFile.SIGNUP_COBRAND.getFileName(),
                        Context.MODE_PRIVATE);
        if (sp.contains(PreferencesUtils.CoziPreference.SIGNUP_COBRAND_COBRAND.getPreferenceKey())){
            cobrand = sp.getString(PreferencesUtils.CoziPreference.SIGNUP_COBRAND_COBRAND.getPreferenceKey(), cobrand);
        } else {
            PreferencesUtils.putString(context, PreferencesUtils.CoziPreference.SIGNUP_COBRAND_COBRAND, cobrand);
        }
        return cobrand;
    }

    /**
     * Captures the padding before setImageResource and restores it afterwards; a null view is a
     * no-op.
     */
    public static void setImageResource(ImageView view, int resourceId) {
        if ( view != null ) {
            int left = view.getPaddingLeft();
            int top = view.getPaddingTop();
            int right = view.getPaddingRight();
            int bottom = view.getPaddingBottom();
            view.setImageResource(resourceId);
            view.setPadding(left, top, right, bottom);
        }
    }

    /**
     * setBackgroundResource can replace the view's padding with the drawable's own padding, so the
     * earlier padding is captured and restored; a null button is a no-op.
     */
    public static void makeButtonGray(View button) {
        if ( button != null ) {
            int left = button.getPaddingLeft();
            int top = button.getPaddingTop();
            int right = button.getPaddingRight();
            int bottom = button.getPaddingBottom();
            button.setBackgroundResource(R.drawable.cozi_btn_gray);
            button.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Same padding save and restore around swapping in the gray checkbox drawable; a null box is a
     * no-op.
     */
    public static void makeCheckGray(CheckBox button) {
        if ( button != null ) {
            int left = button.getPaddingLeft();
            int top = button.getPaddingTop();
            int right = button.getPaddingRight();
            int bottom = button.getPaddingBottom();
            button.setButtonDrawable(R.drawable.list_checkbox_gray);
            button.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Only when the view is non-null and the cobrand uses gray nav icons. The pressed, selected
     * and focused states each get the highlight color, and all other states have no entry, so the
     * background is empty at rest.
     */
    public static void setBackgroundHighlight(CobrandProvider cp, View v) {
        if ( (v != null) && cp.useGrayNavIcons()) {
            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(cp.getHighlightColor()));
            sld.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(cp.getHighlightColor()));
            sld.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(cp.getHighlightColor()));
            v.setBackgroundDrawable(sld);
        }
    }
}
