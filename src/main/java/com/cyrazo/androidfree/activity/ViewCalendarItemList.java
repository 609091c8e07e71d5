/*
 * Shows the household calendar in one of three views: a scrolling week list, a month pager with
 * seven-day or two-day pages, and a birthdays list. It switches between these views and sends
 * create, edit, view and delete actions to other activities. onCreate runs setupData and then
 * setupViews, which picks the starting view from saved state or the preference file and hands it
 * to setCalView. mSelectedCalView then decides which list getCurrentListView returns, and every
 * active-date read and write goes through that list. Days come from getDay, which caches them in
 * mDaysMap; dataUpdated clears that cache and re-notifies the lists. The map is carried across
 * configuration changes, and the chosen view, expansion state and two-day offset are kept in the
 * preference file or the instance state.
 */
package com.cyrazo.androidfree.activity;

import static com.cyrazo.androidfree.activity.ViewCalendarItemList.SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW;
import static com.cyrazo.androidfree.activity.ViewCalendarItemList.SelectedCalViewEnum.MONTH_CAL_VIEW;
import static com.cyrazo.androidfree.activity.ViewCalendarItemList.SelectedCalViewEnum.WEEK_CAL_VIEW;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cyrazo.androidfree.CoziAndroid;
import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.data.AccountFacade;
import com.cyrazo.androidfree.data.CalendarProvider;
import com.cyrazo.androidfree.data.CalendarProvider.SelectedCalendarAPI;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.data.HouseholdProvider;
import com.cyrazo.androidfree.data.ListProvider;
import com.cyrazo.androidfree.data.SubscriptionProvider;
import com.cyrazo.androidfree.model.CalendarItem;
import com.cyrazo.androidfree.model.CalendarItem.CalendarItemType;
import com.cyrazo.androidfree.model.Day;
import com.cyrazo.androidfree.model.Household;
import com.cyrazo.androidfree.model.HouseholdMember;
import com.cyrazo.androidfree.model.ListInfo;
import com.cyrazo.androidfree.model.ListItem;
import com.cyrazo.androidfree.model.ListModel;
import com.cyrazo.androidfree.model.Model;
import com.cyrazo.androidfree.model.ToDoDetails;
import com.cyrazo.androidfree.model.ToDoList;
import com.cyrazo.androidfree.model.ToDoListItem;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.AnalyticsUtils;
import com.cyrazo.androidfree.util.DateUtils;
import com.cyrazo.androidfree.util.IOUtils;
import com.cyrazo.androidfree.util.PreferencesUtils;
import com.cyrazo.androidfree.util.StringUtils;
import com.cyrazo.androidfree.widget.AndroidPopupWindow;
import com.cyrazo.androidfree.widget.CalendarListView;
import com.cyrazo.androidfree.widget.CalendarListViewBirthdays;
import com.cyrazo.androidfree.widget.CalendarListViewMonth;
import com.cyrazo.androidfree.widget.CalendarListViewWeek;
import com.cyrazo.androidfree.widget.CalendarWeekDayClickListener;
import com.cyrazo.androidfree.widget.CoziPopupWindow;
import com.cyrazo.androidfree.widget.ListWindow;
import com.cyrazo.androidfree.widget.ListWindowItem;
import com.cyrazo.androidfree.widget.MiniCalendar;
import com.cyrazo.androidfree.widget.MonthViewPagerAdapter;
import com.cyrazo.androidfree.widget.PageLayout;
import com.cyrazo.androidfree.widget.QuickActionWindow;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class ViewCalendarItemList extends CoziBaseActivity implements ActivityUtils.DeleteConfirmationListener, MiniCalendar.MiniCalDatePicker
{
    /**
     * Intent extra keys shared with the item editor and viewer. FROM_VIEW_KEY and
     * FILTER_MEMBER_ID_KEY are written when launching them. CLEAR_FILTER_MEMBER_KEY and
     * IGNORE_YEAR_KEY are read back from their results in onActivityResult.
     */
    public static final String EXTRA_CREATION_CONTEXT = "ExtraCreationContext";
    public static final String FILTER_MEMBER_ID_KEY = "filterMemberId";
    public static final String FROM_VIEW_KEY = "mSelectedCalView";
    public static final String CLEAR_FILTER_MEMBER_KEY = "clearFilterMember";
    public static final String IGNORE_YEAR_KEY = "ignoreYear";

    /**
     * Keys used both in the preference file and in the saved-instance Bundle. KEY_LASTVIEW_TYPE
     * holds the ordinal of the view last shown, including birthdays. KEY_PREFERRED_VIEW_TYPE is
     * only ever written for the week or month view.
     */
    private static final String KEY_PREFERRED_VIEW_TYPE = "mSelectedCalView_Preferred";
    private static final String KEY_LASTVIEW_TYPE = "mSelectedCalView_Last";
    private static final String KEY_BIRTHDAYS_EXPANDED = "mBirthdaysExpanded";
    private static final String KEY_FILTER_MEMBER_ID = "filterMemberId";
    private static final String KEY_NATURAL_TEXT = "naturalText";
    private static final String KEY_ACTIVE_DAY = "activeDay";
    private static final String KEY_DAYS_IN_WEEK = "daysInWeek";
    private static final String KEY_TWO_DAY_OFFSET = "twoDayOffset";

    /**
     * Dialog id handled by onCreateDialog and onPrepareDialog for the jump-to-date picker.
     */
    private static final int JUMP_DATE_DIALOG_ID = 3;

    /**
     * Options-menu ids, offset from Menu.FIRST so they stay distinct; the items are rebuilt on
     * every onPrepareOptionsMenu.
     */
    private static final int MENU_TODAY = Menu.FIRST;
    private static final int MENU_INSERT = Menu.FIRST + 1;
    private static final int MENU_REFRESH = Menu.FIRST + 2;
    private static final int MENU_HOME = Menu.FIRST + 3;

    /**
     * Request codes for startActivityForResult. onActivityResult needs RESULT_OK for create and
     * edit, but refreshes after ACTIVITY_VIEW whatever the result code.
     */
    private static final int ACTIVITY_EDIT = 2;
    private static final int ACTIVITY_VIEW = 3;
    public static final int ACTIVITY_CREATE_CALITEM = 1;
    /**
     * Name of the SharedPreferences file read by the static helpers and by the instance. Renaming
     * it would drop every stored view choice and expansion flag.
     */
    private static final String PREFERENCE_FILE_NAME = "com.cyrazo.androidfree.activity.ViewAppointmentList";
    /**
     * Request code for the speech recognizer launched by speechInput; its results are turned into
     * natural-language text in onActivityResult.
     */
    private static final int VOICE_RECOG = 123;
    private static final String LOG_VIEW_APPOINTMENT_LIST = "ViewAppointmentList";

    /**
     * Used as the fade length in milliseconds for the month pager and as the dismiss delay of the
     * member selector.
     */
    private static final int sAnimateDuration = 200;
    /**
     * Content width in dp above which the sidebar is shown; see showHideSidebar.
     */
    private static final float sSidebarWidthThreshold = 600.0f;

    /**
     * Default text size for the quick-action popup items; the tips popup raises it to 18 on
     * large-screen devices.
     */
    public static final int TEXT_SIZE = 14;

    public static final String LEARN_MORE_FREE_FORM_ENTRY_URL = "http://help.example/Help-Mobile-Android-Calendar.htm#Adding-appts";

    protected static final DateFormat sDf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Lookup tables for convertDates: month names and the ordinal words first through ninth, both
     * matched against lower-cased words.
     */
    private static String[] monthNames = { "january", "february", "march","april","may","june","july","august","september","october","november","december" };
    private static HashSet<String> months = new HashSet<String>(Arrays.asList(monthNames));
    private static String[] wordDays = {"first","second","third","fourth","fifth","sixth","seventh","eighth","ninth"};
    private static Map<String, Integer> days = new HashMap<String, Integer>();

    static {
        // Maps "first".."ninth" to 1..9
        for (int i = 0; i < wordDays.length; i++) {
            days.put(wordDays[i], i + 1);
        }
    }

    /**
     * The ordinals are stored in preferences, saved state and intent extras, so their order (week
     * 0, month 1, birthdays 2) must not change or stored values would select a different view.
     * Each constant carries the creation-context label used for analytics.
     */
    public enum SelectedCalViewEnum {
        WEEK_CAL_VIEW    ("Week View"),
        MONTH_CAL_VIEW   (null),
        BIRTHDAYS_CAL_VIEW("Birthdays");

        private final String mCreationContext;
        SelectedCalViewEnum(String creationContext) {
            mCreationContext = creationContext;
        }

        /**
         * Maps a stored ordinal back to a view. Only 1 and 2 are recognized; 0, negative and
         * out-of-range values all give WEEK_CAL_VIEW. For example, 2 gives BIRTHDAYS_CAL_VIEW and
         * 7 gives WEEK_CAL_VIEW.
         */
        public static SelectedCalViewEnum getFromOrdinal(int newOrdinal) {
            SelectedCalViewEnum scve = WEEK_CAL_VIEW;
            switch (newOrdinal) {
            case 1:
                scve = MONTH_CAL_VIEW;
                break;
            case 2:
                scve = BIRTHDAYS_CAL_VIEW;
                break;
            default:
                break;
            }
            return scve;
        }

        /**
         * Returns the creation context used for analytics. In the special case
         * where mCreationContext == null, it assumes this is the MONTH_CAL_VIEW
         * and returns either "Month View" or "2x2 View".
         */
        public String getCreationContext(ViewCalendarItemList activity) {
            return mCreationContext == null ? activity.getMonthViewCreationContext() : mCreationContext;
        }
    }

    /**
     * Stays null until the first setCalView that gets past its guards. getCurrentListView returns
     * null in that state, so active-date reads yield null and writes are ignored.
     */
    private SelectedCalViewEnum mSelectedCalView = null;
    /**
     * Whether the birthdays list shows its expanded form. onContractClick toggles it, and
     * setCalView and onStop persist it.
     */
    private boolean mBirthdaysExpanded = true;

    private CalendarListViewBirthdays mBirthdaysList;
    private CalendarListViewWeek mWeekList;
    private CalendarListViewMonth mMonthList;
    /**
     * Date headers for the week and birthdays lists; each gets its own gradient background in
     * setupViews.
     */
    private ViewGroup mWeekDateHeader, mBirthdaysDateHeader;
    private ViewGroup mSidebar = null;
    private EditText mNaturalInput = null;
    private ViewGroup mNaturalButtons = null;
    private View mCancelNatural = null;
    private View mEnterNatural = null;
    private View mNaturalEntryRow = null;
    private TableLayout mMinicalTable = null;
    private ViewGroup mShowButton = null;
    private ImageView mExpandButton = null;
    private ImageView mContractButton = null;
    private ViewGroup mBirthdaysContainer, mMonthNavContainer;
    private View mBirthdaysAddButton;
    private HouseholdMember mFilterMember = null;
    /**
     * Popup holding the mini calendar opened from the subtitle; it is created once and reused.
     */
    private MiniCalendarWindow mDropdownMiniCalWindow = null;
    private Date mNonBirthdaysActiveDate = null; // store date so we can toggle to/from this view
    private MiniCalendar mSidebarMinical = null;
    /**
     * Cache from date to Day, filled by getDay and cleared by notifyDataSetChanged(true).
     * onRetainNonConfigurationInstance passes it to the next instance after a configuration
     * change, and setupData picks it up there.
     */
    private HashMap<Date, Day> mDaysMap;

    /**
     * Set on the first showHideSidebar run so that later non-reload calls leave the sidebar alone.
     */
    private boolean mSidebarInitialized = false;
    private boolean mShouldShowCoolDateDiffs = false;
    private Household mHousehold;
    /**
     * Account id from the last onResume; a different id on the next resume triggers a full
     * setupData.
     */
    private String mAccountId;
    /**
     * Set by setMonthView while a month fade runs, so that updateActiveRange ignores scroll
     * changes during the animation. Both animation end listeners clear it and then recompute the
     * range.
     */
    private boolean mDisableRangeUpdates = false;
    /**
     * Subtitle text last applied, compared in updateActiveRange to avoid setting the same subtitle
     * again.
     */
    private String mCurrentMonthRangeStr;
    /**
     * The twelve month labels of the birthdays navigation, indexed 0 to 11 by month. mLastMonth is
     * the index currently shown bold, or -1 for none.
     */
    private List<View> mMonthNav = new ArrayList<View>(12);
    private int mLastMonth = -1;
    private ViewPager mMonthPager;
    /**
     * Both adapters wrap the same mMonthList. Only one is attached to mMonthPager at a time,
     * chosen by mDaysInWeek.
     */
    private MonthViewPagerAdapter[] mViewPagerAdapters = new MonthViewPagerAdapter[2]; // 0 = 7-day week; 1 = 2-day week

    /**
     * Cleared in setupViews when no activity handles speech recognition; quickOptionsSetup then
     * leaves out the microphone item.
     */
    private boolean speechIsEnabled = true;
     /* Simple help/speech input popup window */
    private QuickActionWindow quickOptions = null;
    private QuickActionWindow quickInputSuggestions = null;
    /**
     * Make sure each popup's items are added only once, lazily, the first time
     * tipsAndSpeechInputPopUps runs.
     */
    private boolean quickOptionsSetupDone = false;
    private boolean quickInputSuggestionsSetupDone = false;

    /**
     * Used to track the current week being shown (7 days across or 2 days across).
     */
    private int mDaysInWeek = 7;
    /**
     * Which pair of days the two-day page shows, kept within 0 to 5 by setTwoDayOffset and added
     * to the first-day shift in getStartDayOfWeek.
     */
    private int mTwoDayOffset = 0;

    /**
     * Day popup owned by another component through setPopupDay. hidePopupDay closes it before most
     * navigation and before the menu is shown.
     */
    private AndroidPopupWindow mPopupDay = null;
    private CalendarWeekDayClickListener mDayClickListener = null;

    public CoziBaseActivity getActivity() {
        return this;
    }

    /* Hide the popup day window. */
    public void hidePopupDay() {
        // Clearing the field as well as dismissing lets onBackPressed fall through to its other
        // branches on the next press.
        if (mPopupDay != null) {
            mPopupDay.dismiss();
            mPopupDay = null;
        }
    }

    public void setPopupDay(AndroidPopupWindow pw) {
        mPopupDay = pw;
    }
    public AndroidPopupWindow getPopupDay() {
        return mPopupDay;
    }

    public int getDaysInWeek() {
        return mDaysInWeek;
    }

    /**
     * Records the offset first so getStartDayOfWeek can compute the target page. If the pager is
     * already in two-day mode, only the page moves. Otherwise both adapters drop their views and
     * the two-day adapter is attached before paging. For example, a first-day shift of 0 and an
     * offset of 3 select page 4.
     */
    public void switchToTwoDayWeek(int twoDayOffset) {
        setTwoDayOffset(twoDayOffset);
        int selectedPage = getStartDayOfWeek();

        // Only switch if necessary; if currently in a 2-day view already
        // just set the offset from the argument;
        if (mDaysInWeek != 2) {
            mDaysInWeek = 2;
            // Recomputed after mDaysInWeek changes, because getStartDayOfWeek adds the offset only
            // in two-day mode.
            selectedPage = getStartDayOfWeek();

            int i = 0;
            for (i = 0; i < mViewPagerAdapters.length; i++) {
                mViewPagerAdapters[i].clearViews();
            }

            mViewPagerAdapters[1].ignoreNextUpdate();
            mMonthPager.setAdapter(mViewPagerAdapters[1]);

            // Records a move from the seven-day month view into the two-day view.
            AnalyticsUtils.trackEventWithOrientationAndContext(this, "Cal 2X2 View", "Month View");
        }

        mMonthPager.setCurrentItem(selectedPage, false);
    }

    /**
     * Page 1 is the default when already in seven-day mode, the same page setupViews starts on. A
     * real switch clears both adapters, attaches the seven-day adapter and uses the first-day
     * shift plus one as the page.
     */
    public void switchToSevenDayWeek() {
        int selectedPage = 1;
        if (mDaysInWeek != 7) {
            mDaysInWeek = 7;
            selectedPage = getStartDayOfWeek();

            int i = 0;
            for (i = 0; i < mViewPagerAdapters.length; i++) {
                mViewPagerAdapters[i].clearViews();
            }

            mViewPagerAdapters[0].ignoreNextUpdate();
            mMonthPager.setAdapter(mViewPagerAdapters[0]);

            // Records a move from the two-day view back to the seven-day month view.
            AnalyticsUtils.trackEventWithOrientationAndContext(this, "Cal Month View", "2x2 View");
        }
        mMonthPager.setCurrentItem(selectedPage, false);

    }
    /**
     * Page index for the pager. With no month list it returns Calendar.SUNDAY, whose value is 1.
     * In seven-day mode it is shift + 1; in two-day mode it is shift + offset + 1. For example,
     * shift 2 with offset 1 gives 4 in two-day mode and 3 in seven-day mode.
     */
    private int getStartDayOfWeek() {
        return mMonthList == null ? Calendar.SUNDAY : mDaysInWeek == 2 ?
                mMonthList.getMonthAdapter().getFirstDayShift() + mTwoDayOffset + 1 :
                mMonthList.getMonthAdapter().getFirstDayShift() + 1;
    }

    /**
     * Needs mMonthList, which setupViews inflates.
     */
    public int getFirstDayShift() {
        return mMonthList.getMonthAdapter().getFirstDayShift();
    }

    /**
     * Values outside 0 to 5 are ignored and the previous offset is kept. For example, 6 or -1
     * leave mTwoDayOffset unchanged.
     */
    public void setTwoDayOffset(int offset) {
        if ((offset >= 0) && (offset < 6)){
            mTwoDayOffset = offset;
        }
    }
    public int getTwoDayOffset() {
        return mTwoDayOffset;
    }

    /**
     * Rows per month page: 2 in two-day mode, 5 otherwise.
     */
    public int getMonthViewRows() {
        return mDaysInWeek == 2 ? 2 : 5;
    }

    /**
     * Created on first request and then shared by every caller.
     */
    public CalendarWeekDayClickListener getDayClickListener() {
        if (mDayClickListener == null) {
            mDayClickListener = new CalendarWeekDayClickListener(this);
        }
        return mDayClickListener;
    }

    @Override
    public void onBackPressed() {
        // The order matters: an open day popup is closed first, then a two-day month view zooms
        // back out, and only otherwise does back leave the activity.
        if (mPopupDay != null && mPopupDay.isShowing()) {
            hidePopupDay();
        }
        else if (MONTH_CAL_VIEW.equals(mSelectedCalView) && (mDaysInWeek == 2)) {
            getMonthListView().zoomOut();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Stores the last-view ordinal from outside the activity. onNewIntent reads it when an
     * existing instance is brought forward, and viewThatWillBeShown reads it on a fresh start.
     * commit writes synchronously, so the value is there before the activity starts.
     */
    public static void setViewLast(Context context, SelectedCalViewEnum viewToSet) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_LASTVIEW_TYPE, viewToSet.ordinal());
        editor.commit();
    }

    /**
     * Reads the preferred view, defaulting to ordinal 0, which is the week view.
     */
    public static SelectedCalViewEnum getViewPreference (final Context context) {
        final int ordinal = context.getSharedPreferences (PREFERENCE_FILE_NAME, MODE_PRIVATE).getInt(KEY_PREFERRED_VIEW_TYPE, 0);
        return SelectedCalViewEnum.getFromOrdinal(ordinal);
    }

    @Override
    protected void onNewIntent(Intent intent) {
                // On reuse, the last-view preference may have been changed with setViewLast; the
                // view switches with animation only when it differs from the one shown.
                final int ordinal = getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE).getInt(KEY_LASTVIEW_TYPE, 0);
        if (mSelectedCalView.ordinal() != ordinal) {
            setCalView(SelectedCalViewEnum.getFromOrdinal(ordinal), getActiveDate(), true);
        }
    }

    /**
     * Predicts the view onCreate will pick so analytics can be sent before any views exist. It
     * follows the same rule as the fresh-start branch of setupViews. Because
     * isBirthdaysOKToShowAutomatically returns false, the answer comes from the stored last view.
     */
    public static SelectedCalViewEnum viewThatWillBeShown(final CoziBaseActivity activity) {
        SelectedCalViewEnum scve;
        if (isBirthdaysOKToShowAutomatically(activity)) {
            scve = SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW;
        }
        else {
            final int ordinal = activity.getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE).getInt(KEY_LASTVIEW_TYPE, 0);
            scve = SelectedCalViewEnum.getFromOrdinal(ordinal);
        }
        return scve;
    }

    public static int daysOfWeekThatWillBeShown(final CoziBaseActivity activity) {
        // Defaults to 7 when the key is absent from the preference file.
        final int daysInWeek = activity.getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE).getInt(KEY_DAYS_IN_WEEK, 7);
        return daysInWeek;
    }

    /**
     * Chooses the analytics event from the target view. daysInWeek matters only for the month
     * view: MONTH_CAL_VIEW with 2 days logs the 2x2 event, with any other value the month event.
     */
    public static void trackViewCalendarItemList(final CoziBaseActivity activity, final SelectedCalViewEnum newCalView, final String creationContext, final int daysInWeek) {
        if (MONTH_CAL_VIEW.equals(newCalView)) {
            if (daysInWeek == 2) {
                AnalyticsUtils.trackEventWithOrientationAndContext(activity, "Cal 2X2 View", creationContext);
            }
            else {
                AnalyticsUtils.trackEventWithOrientationAndContext(activity, "Cal Month View", creationContext);
            }
        }
        else if (BIRTHDAYS_CAL_VIEW.equals(newCalView)) {
            AnalyticsUtils.trackEventWithOrientationAndContext(activity, "Cal Birthdays View", creationContext);
        }
        else {
            AnalyticsUtils.trackEventWithOrientationAndContext(activity, "Cal Week View", creationContext);
        }
    }

    @Override
    public void performBirthdaysClick(String creationContext) {
        // Logs the switch with the creation context of the view being left, then shows birthdays
        // with animation.
        ViewCalendarItemList.trackViewCalendarItemList(this, BIRTHDAYS_CAL_VIEW, mSelectedCalView.getCreationContext(this), ViewCalendarItemList.daysOfWeekThatWillBeShown(this));
        setCalView(BIRTHDAYS_CAL_VIEW, getActiveDate(), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        boolean clearIntent = false;

        // A caller-supplied creation context is logged with the predicted view before the views
        // are built.
        if (! StringUtils.isNullOrEmpty(getIntent().getStringExtra(EXTRA_CREATION_CONTEXT))) {
            ViewCalendarItemList.trackViewCalendarItemList(this, ViewCalendarItemList.viewThatWillBeShown(this), getIntent().getStringExtra(EXTRA_CREATION_CONTEXT), ViewCalendarItemList.daysOfWeekThatWillBeShown(this));
            clearIntent = true;
        }

        // A launch carrying initial item JSON goes straight to the editor for a new item; the
        // result returns under ACTIVITY_CREATE_CALITEM.
        final String createExtra = getIntent().getStringExtra("extraInitialJson");
        if ( ! StringUtils.isNullOrEmpty(createExtra)) {
            final Intent intent = new Intent(getApplication(),EditCalendarItem.class);
            intent.putExtra("extraInitialJson", createExtra);
            intent.putExtra(EXTRA_CREATION_CONTEXT, getIntent().getStringExtra(EXTRA_CREATION_CONTEXT));
            startActivityForResult(intent, ACTIVITY_CREATE_CALITEM);
            clearIntent = true;
        }

        if (clearIntent) {
            // Replaces the intent with a bare one, so later reads of getIntent in this instance do
            // not find the tracking or create extras again.
            setIntent(new Intent(this, ViewCalendarItemList.class));
        }

        ActivityUtils.verifyAuthentication(this, true);
        // setupData must run before setupViews, because setupViews reads mHousehold for the
        // view-switch visibility and for upsell checks.
        setupData();
        setupViews(savedInstanceState);
    }

    @Override
    protected boolean useSponsorshipBar()
    {
        return true;
    }

    @Override
    public String getAdvertisingProductArea() {
        return "calendar";
    }

    /**
     * Saves the days per week and two-day offset so that a two-day month view can be restored. The
     * preferred view is skipped for birthdays, matching onStop and setCalView. The filter member
     * is stored by id and looked up again in the household on restore, and natural-language text
     * is kept only when it is not empty.
     */
    @Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_DAYS_IN_WEEK, mDaysInWeek);
        outState.putInt(KEY_TWO_DAY_OFFSET, mTwoDayOffset);
        outState.putLong(KEY_ACTIVE_DAY, getActiveDate().getTime());
        outState.putInt(KEY_LASTVIEW_TYPE, mSelectedCalView == null ? 0 : mSelectedCalView.ordinal());
        if (mSelectedCalView != null && mSelectedCalView != BIRTHDAYS_CAL_VIEW) {
            outState.putInt(KEY_PREFERRED_VIEW_TYPE, mSelectedCalView.ordinal());
        }
        outState.putBoolean(KEY_BIRTHDAYS_EXPANDED, mBirthdaysExpanded);
        if (mFilterMember != null) {
            outState.putString(KEY_FILTER_MEMBER_ID, mFilterMember.getId());
        }
        if (mNaturalInput != null) {
            String text = mNaturalInput.getText().toString();
            if (! StringUtils.isNullOrEmpty(text)) {
                outState.putString(KEY_NATURAL_TEXT, text);
            }
        }
    }

    @Override
    protected void onStop() {
        // Writes the same view keys to the preference file so that a later fresh start, which has
        // no saved Bundle, opens the same view.
        super.onStop();
        SharedPreferences settings = getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_LASTVIEW_TYPE, mSelectedCalView != null ? mSelectedCalView.ordinal() : 0);
        if (mSelectedCalView != null && mSelectedCalView != BIRTHDAYS_CAL_VIEW) {
            editor.putInt(KEY_PREFERRED_VIEW_TYPE, mSelectedCalView.ordinal());
        }
        editor.putBoolean(KEY_BIRTHDAYS_EXPANDED, mBirthdaysExpanded);
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is refreshed when checkCredentials returns null.
        final AccountFacade.Credentials creds = new AccountFacade().checkCredentials (this);
        if (creds != null) {
            // A different account means the household and the cached days belong to someone else,
            // so everything is reloaded; otherwise only the household is re-read.
            if (mAccountId != null && (! mAccountId.equals(creds.getAccountId()))) {
                // Do a full reset
                setupData();
            }
            else {
                mHousehold = HouseholdProvider.getInstance(this).getHousehold();
            }
            mAccountId = creds.getAccountId();

            updateTitleBarBackground();

            // Rebuilds the sidebar with reload so its to-do items and mini calendar reflect the
            // latest data, then re-pulls calendar data.
            showHideSidebar(true);

            dataUpdated();
        }
    }

    public void scrollToToday(View v) {
        setActiveDateRequest(new Date());
    }

    /**
     * Closes the day popup, then forwards the request to the list currently shown; nothing happens
     * when no view is selected yet.
     */
    public void setActiveDateRequest(final Date newDate) {
        hidePopupDay();
        final CalendarListView current = getCurrentListView();
        if (current != null) {
            current.setActiveDateRequest(newDate);
        }
    }

    public void speechInput(View v) {
        // The free-form language model is used because the spoken text becomes natural-language
        // entry rather than a command.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
        startActivityForResult(intent, VOICE_RECOG);
        AnalyticsUtils.trackEventWithCreationContext(this, "Cal Speech", "Natural Language");
    }

    /**
     * Finds the layout's views, sets up the lists, headers, month pager, natural-input field and
     * popups, restores or loads the view state, and then applies the view and the filter.
     * setCalView returns early unless the natural-input views have been found, so it must come
     * after them.
     */
    private void setupViews(final Bundle savedInstanceState) {
        mCurrentPage = PageLayout.CurrentPage.Calendar;

        setContentView (R.layout.calendar, R.layout.calendar_content, R.layout.calendar_toolbar);
        final CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);

        mWeekList = (CalendarListViewWeek) findViewById(R.id.week_list);
        mBirthdaysList = (CalendarListViewBirthdays) findViewById(R.id.birthdays_list);
        mBirthdaysContainer = (ViewGroup) findViewById(R.id.birthdays_container);
        mMonthNavContainer = (ViewGroup) findViewById(R.id.month_nav);
        mWeekDateHeader = (ViewGroup) findViewById(R.id.week_date_header);
        mBirthdaysDateHeader = (ViewGroup) findViewById(R.id.birthdays_date_header);
        mMonthNav.add(findViewById(R.id.month1));
        mMonthNav.add(findViewById(R.id.month2));
        mMonthNav.add(findViewById(R.id.month3));
        mMonthNav.add(findViewById(R.id.month4));
        mMonthNav.add(findViewById(R.id.month5));
        mMonthNav.add(findViewById(R.id.month6));
        mMonthNav.add(findViewById(R.id.month7));
        mMonthNav.add(findViewById(R.id.month8));
        mMonthNav.add(findViewById(R.id.month9));
        mMonthNav.add(findViewById(R.id.month10));
        mMonthNav.add(findViewById(R.id.month11));
        mMonthNav.add(findViewById(R.id.month12));
        mBirthdaysAddButton = findViewById(R.id.add_birthday_button);

        // The same colors go into two separate drawables so each header gets its own
        // GradientDrawable instance.
        int[] colors = { cobrandProvider.getDateHeaderStart(), cobrandProvider.getDateHeaderStop() };
        final GradientDrawable g1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        final GradientDrawable g2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        mWeekDateHeader.setBackgroundDrawable(g1);
        mBirthdaysDateHeader.setBackgroundDrawable(g2);

        mWeekList.setupHeaderView(mWeekDateHeader);
        mBirthdaysList.setDividerHeight(0);
        mBirthdaysList.setupHeaderView(mBirthdaysDateHeader);

        // The view switch is hidden for non-upsell accounts without the month view feature
        if ( (! mHousehold.isUpsell()) && (! mHousehold.isMonthViewFeatureAllowed()) ) {
            findViewById(R.id.btn_view_switch).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.btn_view_switch).setVisibility(View.VISIBLE);
        }

        // Inflated with no parent and handed to both pager adapters, which place it in their
        // pages.
        mMonthList = (CalendarListViewMonth) getLayoutInflater().inflate(R.layout.calendar_month_view, null, false);
        mViewPagerAdapters[0] = new MonthViewPagerAdapter(7, mMonthList);
        mViewPagerAdapters[1] = new MonthViewPagerAdapter(2, mMonthList);

        mMonthPager = (ViewPager) findViewById(R.id.month_pager);
        // Default is to be on the 7-day pager...
        mMonthPager.setAdapter(mViewPagerAdapters[0]);
        // Page 1 is the seven-day pager's default page, the same one switchToSevenDayWeek uses
        // when no switch is needed.
        mMonthPager.setCurrentItem(1, false);

        // Null on layouts without the sidebar. Several methods take null here to mean no sidebar,
        // no month animation and no sidebar mini calendar.
        mSidebar = (ViewGroup) findViewById(R.id.sidebar_wrap);

        mNaturalButtons = (ViewGroup)findViewById(R.id.natural_buttons);
        mCancelNatural = findViewById(R.id.cancel_natural);
        mEnterNatural = findViewById(R.id.natural_button);
        mNaturalEntryRow = findViewById(R.id.natural_row);
        mShowButton = (ViewGroup) findViewById(R.id.show);
        mExpandButton = (ImageView) findViewById(R.id.btn_expand);
        mContractButton = (ImageView) findViewById(R.id.btn_contract);

        mNaturalInput = (EditText)findViewById(R.id.natural_entry);
        // Both popups are anchored to the input field and created once; their items are added
        // later by the setup methods.
        if (quickOptions == null) {
            quickOptions = new QuickActionWindow(getActivity(), mNaturalInput, true);
        }
        if (quickInputSuggestions == null) {
            quickInputSuggestions = new QuickActionWindow(getActivity(), mNaturalInput, true);
        }
        // The click and key listeners are attached only when connected; offline, the whole entry
        // row is hidden.
        if (IOUtils.isConnected(this) && mNaturalInput != null) {
            mNaturalInput.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (quickOptions != null && !quickOptions.isShowing()) {
                        showSpeechInputTips(v);
                    }
                }
            });

            mNaturalInput.setOnKeyListener(new OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only Enter on key-up submits. The trimmed text is used for navigation, the
                    // field is cleared and the keyboard closed, and returning true consumes the
                    // key. Any other key returns false so the field handles it normally.
                    if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                        String text = mNaturalInput.getText().toString().trim();
                        naturalLanguageCall(text);
                        mNaturalInput.setText("");
                        closeKeyboard(mNaturalInput);
                        return true;
                    }
                    return false;
                }
            });
        }
        else {
            mNaturalEntryRow.setVisibility(View.GONE);
        }


        HouseholdMember filterMember = null;
        Date activeDate = null;
        SelectedCalViewEnum scve = WEEK_CAL_VIEW;
        if (savedInstanceState != null) {
            // getLong returns 0 for a missing key, so a Bundle without an active day falls back to
            // today.
            long millis = savedInstanceState.getLong(KEY_ACTIVE_DAY);
            if (millis > 0) {
                activeDate = new Date(millis);
            }
            else {
                activeDate = new Date();
            }
            if (ViewCalendarItemList.isBirthdaysOKToShowAutomatically(this)) {
                scve = BIRTHDAYS_CAL_VIEW;
            }
            else {
                // The restored view comes from the saved last view, not the preferred one, so a
                // saved birthdays view comes back as birthdays.
                scve = SelectedCalViewEnum.getFromOrdinal(savedInstanceState.getInt(KEY_LASTVIEW_TYPE, 0));
            }
            mBirthdaysExpanded = savedInstanceState.getBoolean(KEY_BIRTHDAYS_EXPANDED, true);

            // A month view saved in two-day mode is put back into it before setCalView runs. A
            // missing offset reads as 0, and a missing days value keeps the current 7.
            if (MONTH_CAL_VIEW.equals(scve)) {
                final int twoDayOffset = savedInstanceState.getInt(KEY_TWO_DAY_OFFSET);
                final int daysInWeek = savedInstanceState.getInt(KEY_DAYS_IN_WEEK, mDaysInWeek);
                if (daysInWeek == 2) {
                    switchToTwoDayWeek(twoDayOffset);
                }

            }
            else {
                // Set the active date after the current message has been handled.
                if (activeDate != null) {
                    final Date date = activeDate;
                    new Handler().post(new Runnable(){

                        public void run() {
                            ViewCalendarItemList.this.setActiveDate(date);
                        }});
                }
            }

            // Text typed before the configuration change is put back into the entry field.
            String text = savedInstanceState.getString(KEY_NATURAL_TEXT);
            if ( ! StringUtils.isNullOrEmpty(text)) {
                mNaturalInput.setText(text);
            }

            String filterMemberId = savedInstanceState.getString(KEY_FILTER_MEMBER_ID);
            if (filterMemberId != null) {
                // The saved filter id is looked up in the current household.
                filterMember = getHousehold().getMember(filterMemberId);
            }
        }
        else {
            final SharedPreferences sp = getSharedPreferences (PREFERENCE_FILE_NAME, MODE_PRIVATE);
            if (ViewCalendarItemList.isBirthdaysOKToShowAutomatically(this)) {
                scve = BIRTHDAYS_CAL_VIEW;
            }
            else {
                // A fresh start opens the view last shown, as stored in the preference file.
                scve = SelectedCalViewEnum.getFromOrdinal(sp.getInt(KEY_LASTVIEW_TYPE, 0));
            }
            mBirthdaysExpanded = sp.getBoolean(KEY_BIRTHDAYS_EXPANDED, true);
        }

        // A null activeDate is replaced with today inside setCalView.
        setCalView(scve, activeDate, false);
        setFilterMember(filterMember);

        PackageManager pm = getPackageManager();
        // Speech input is turned off when no installed activity can handle the recognize-speech
        // intent; the flag is read later when quickOptionsSetup first runs.
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0) {
            speechIsEnabled = false;
        }
    }

    /**
     * The tips popup is shown on large-screen devices in any orientation, but on other devices
     * only when not in landscape.
     */
    public void showSpeechInputTips(View v) {
        if (!mPageLayout.isLargeScreenDevice() &&
                getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            tipsAndSpeechInputPopUps(v);
        }
        else if (mPageLayout.isLargeScreenDevice()) {
            tipsAndSpeechInputPopUps(v);
        }
    }

    private void tipsAndSpeechInputPopUps(View v) {

        // Skips the popups while finishing or without a window, since a popup needs a live window
        // to attach to. Both popups are set up on first use, but only the options popup is shown
        // here; the suggestions popup is opened from its first item.
        if (!isFinishing() && getWindow() != null) {
            if (!quickInputSuggestionsSetupDone) {
                quickInputSuggestionsSetup();
            }
            if (!quickOptionsSetupDone) {
                quickOptionsSetup();
            }

            final int[] offset = getOffset();
            quickOptions.showAtLocation(mNaturalInput, Gravity.NO_GRAVITY, offset[0], offset[1]);
            quickOptions.showArrow(true, 3, mNaturalInput.getHeight());
        }
    }

    /**
     * The flag is set first so setup runs once. Making the popup non-focusable leaves keyboard
     * focus in the entry field. Large-screen devices use 18 instead of TEXT_SIZE.
     */
    private void quickInputSuggestionsSetup() {
        quickInputSuggestionsSetupDone = true;
        quickInputSuggestions.setFocusable(false);
        int textSize = TEXT_SIZE;
        if (mPageLayout.isLargeScreenDevice()) {
            textSize = 18;
        }
        quickInputSuggestions.addStyledTextItemWithHyperlink(tipsText(quickInputSuggestions), true, "Learn more", textSize, new OnClickListener() {

            public void onClick(View v) {
                quickInputSuggestions.delayedDismiss(500);

            }
        });
    }

    /**
     * Adds a suggestions item that swaps this popup for the tips popup at the same offset. When
     * speech input is available, it also adds a separator and a microphone item; large screens get
     * the microphone with a text label.
     */
    private void quickOptionsSetup() {
        quickOptionsSetupDone = true;
        quickOptions.setFocusable(false);
        quickOptions.addTextItem(R.string.qa_suggestions, TEXT_SIZE, new OnClickListener() {

            public void onClick(View v) {
                quickOptions.dismiss();
                final int[] offset = getOffset();
                quickInputSuggestions.showAtLocation(mNaturalInput, Gravity.NO_GRAVITY, offset[0], offset[1]);
                quickInputSuggestions.showArrow(true, 3, mNaturalInput.getHeight());
                AnalyticsUtils.trackEvent(ViewCalendarItemList.this, "Cal Natural Lang Tips");
            }
        });

        if (speechIsEnabled) {
            quickOptions.addSeparatorItem();
            final OnClickListener l = new OnClickListener() {

                public void onClick(View v) {
                    speechInput(v);
                    quickOptions.delayedDismiss(500);
                }
            };
            if (mPageLayout.isLargeScreenDevice()) {
                quickOptions.addMicrophoneItemWithText(TEXT_SIZE, l);
            }
            else {
                quickOptions.addMicrophoneItem(l);
            }
        }
    }

    /**
     * Builds the tips text: the bold suggestions heading, then a clickable "(Learn more)" span
     * that closes the popup and keyboard and opens the help page in a web view, then the tips
     * HTML.
     */
    private SpannableStringBuilder tipsText(final QuickActionWindow quickInputSuggestions) {
        final String url = freeFormEntryLearnMoreUrl(CobrandProvider.getInstance(this));
        final Spanned intro = Html.fromHtml("<b>" + getString(R.string.qa_suggestions) +  "</b> ");

        final SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
        spanBuilder.append(intro);

        if (url != null) {
            ClickableSpan learnMoreClick = new ClickableSpan () {
                @Override
                public void onClick(View widget) {
                    quickInputSuggestions.delayedDismiss(100);
                    closeKeyboard(mNaturalInput);
                    CoziWebView.showWebView (ViewCalendarItemList.this, url, getResources().getString(R.string.header_learn_more));
                }
            };

            SpannableString learnMore = new SpannableString("(Learn more)");
            learnMore.setSpan(learnMoreClick, 0, learnMore.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanBuilder.append(learnMore);
        }

        SpannableString tips = new SpannableString(Html.fromHtml(getString(R.string.tips)));
        spanBuilder.append(tips);
        return spanBuilder;
    }

    /**
     * Uses the cobrand URL when it is set; a null or empty value falls back to
     * LEARN_MORE_FREE_FORM_ENTRY_URL.
     */
    private String freeFormEntryLearnMoreUrl(final CobrandProvider cobrandProvider) {
        String url = cobrandProvider.getLearnMoreFreeFormEntryUrl();
        if (StringUtils.isNullOrEmpty(url)) {
            url = LEARN_MORE_FREE_FORM_ENTRY_URL;
        }
        return url;
    }

    /**
     * Screen position for the popups: x is the field's left edge minus its height, y is its top
     * plus its height, and both are shifted by the sponsorship bar's height when that bar is
     * present. For example, a field at (40, 300) with height 50 and a bar 60 high gives (50, 410).
     */
    private int[] getOffset() {
        final int[] offset = new int[2];
        final int[] location = new int[2];
        mNaturalInput.getLocationOnScreen(location);
        offset[0] = location[0] - mNaturalInput.getHeight();
        offset[1] = location[1] + mNaturalInput.getHeight();

        final View sponsorshipBar = findViewById(R.id.sponsorship_bar_container);
        if (sponsorshipBar != null) {
            offset[0] += sponsorshipBar.getHeight();
            offset[1] += sponsorshipBar.getHeight();
        }
        return offset;
    }

    /**
     * Clears the entry, closes the keyboard and puts the button row back.
     */
    public void cancelNatural(View v) {
        mNaturalInput.setText(null);
        closeKeyboard(mNaturalInput);
        showButtons(false);
    }

    /**
     * When the keyboard comes up, the button row is hidden and the options popup opens if it is
     * not already showing. When the keyboard goes down, both popups are dismissed.
     */
    @Override
    public void keyboardStateChanged(boolean keyboardIsUp) {
        super.keyboardStateChanged(keyboardIsUp);
        showButtons(keyboardIsUp);

        if (keyboardIsUp && quickOptions != null && !quickOptions.isShowing()) {
            showSpeechInputTips(mNaturalInput);
        }
        else if (!keyboardIsUp) {
            if (quickOptions != null && quickOptions.isShowing()) {
                quickOptions.dismiss();
            }

            if (quickInputSuggestions != null && quickInputSuggestions.isShowing()) {
                quickInputSuggestions.dismiss();
            }
        }
    }

    /**
     * With text entered or the keyboard up, the button row is hidden and the cancel control shown;
     * otherwise the reverse. Text in the field also reopens the keyboard. For example, text
     * present with the keyboard down gives no button row, a visible cancel control and an opened
     * keyboard.
     */
    private void showButtons(final boolean keyboardIsUp) {
        boolean input = ! mNaturalInput.getText().toString().equals("");
        if (mNaturalButtons != null) {
            mNaturalButtons.setVisibility(input || keyboardIsUp ? View.GONE : View.VISIBLE);
        }
        if (mCancelNatural != null || mEnterNatural != null) {
            mCancelNatural.setVisibility(input || keyboardIsUp ? View.VISIBLE : View.GONE);
            if (input) {
                openKeyboard(mNaturalInput);
            }
        }
    }

    private AnimationSet getMonthInAnimations() {
        AnimationSet monthIn = new AnimationSet(false /* shareInterpolator */);


        // Fades the pager from half to full opacity. When the fade ends it re-enables range
        // updates that setMonthView turned off and recomputes the visible range.
        Animation fadeIn = new AlphaAnimation(0.5f, 1.0f);
        fadeIn.setDuration(sAnimateDuration);
        fadeIn.setAnimationListener(new AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {

                mDisableRangeUpdates = false;
                updateActiveRange(false);
            }
        });
        monthIn.addAnimation(fadeIn);
        return monthIn;
    }
    private AnimationSet getMonthOutAnimations() {
        AnimationSet monthOut = new AnimationSet(false /* shareInterpolator */);

        // Fades the pager out to half opacity.
        Animation fadeOut = new AlphaAnimation(1.0f, 0.5f);
        fadeOut.setDuration(sAnimateDuration);
        monthOut.addAnimation(fadeOut);

        fadeOut.setAnimationListener(new AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // The pager is hidden only when the fade ends, so the fade stays visible; range
                // updates are then turned back on and recomputed.
                mMonthPager.setVisibility(View.GONE);
                mDisableRangeUpdates = false;
                updateActiveRange(false);
            }
        });

        return monthOut;
    }



    /**
     * Switches views in stages. It first checks that the target may be shown, falling back to
     * week. Then it tears down the old view and sets up controls for the new one. Finally it
     * persists the choice, updates the sidebar, filter mark and switch label, and reloads data
     * when birthdays are entered or left.
     */
    public void setCalView(SelectedCalViewEnum newCalView, Date date, boolean useAnimations) {
        if (date == null) {
            date = new Date();
        }
        // only partially belies the name - actually about switching to or from the Birthdays view:
        boolean switchingToOrFromBirthdaysView = false;

        // Do nothing if the view is unchanged or if setCalView() was called before
        // the views have been set up.
        if (newCalView == null
                || newCalView.equals(mSelectedCalView)
                || mNaturalInput == null
                || mNaturalEntryRow == null
                || mShowButton == null
                || mExpandButton == null
                || mContractButton == null) {
            return;
            }

        // See if the view will be okay to show
        switch (newCalView) {
        // The month view needs setMonthView to succeed and the birthdays view needs
        // showBirthdaysTips to allow it; either refusal falls back to week. If week is already
        // shown, nothing further changes.
        case MONTH_CAL_VIEW:
            if (! setMonthView(true, date, useAnimations)) {
                newCalView = WEEK_CAL_VIEW;
            }
            break;
        case BIRTHDAYS_CAL_VIEW:
            if (! showBirthdaysTips()) {
                newCalView = WEEK_CAL_VIEW;
            }
            break;
        default:
            break;
        }

        if (! newCalView.equals(mSelectedCalView)) {

            // Tears down the old view. Month fades out, birthdays hides its container and brings
            // back the date saved on entry, and week hides its list and header.
            if (mSelectedCalView != null) {
                switch (mSelectedCalView) {
                case MONTH_CAL_VIEW:
                    setMonthView(false, null, true);
                    break;
                case BIRTHDAYS_CAL_VIEW:
                    switchingToOrFromBirthdaysView = true;
                    mBirthdaysContainer.setVisibility(View.GONE);
                    if (mNonBirthdaysActiveDate != null) {
                        date = mNonBirthdaysActiveDate;
                    }
                    break;
                default:
                    mWeekList.setVisibility(View.GONE);
                    mWeekDateHeader.setVisibility(View.GONE);
                    break;
                }
            }

            // From here getCurrentListView returns the new view's list, so the setActiveDate calls
            // below act on it.
            mSelectedCalView = newCalView;
            String newText;
            boolean connected = IOUtils.isConnected(this);
            boolean saveThisView = false;
            switch (mSelectedCalView) {
            case MONTH_CAL_VIEW:
                newText = getString(R.string.set_month_view);
                saveThisView = true;
                mNaturalInput.setHint(getString(R.string.label_natural));

                // The natural-language row is shown only when connected, matching
                // checkConnectivity.
                mNaturalEntryRow.setVisibility(connected ? View.VISIBLE : View.GONE);
                mShowButton.setVisibility(View.VISIBLE);
                mExpandButton.setVisibility(View.GONE);
                mContractButton.setVisibility(View.GONE);
                setActiveDate(date);
                break;
            case BIRTHDAYS_CAL_VIEW:
                // We'll do this so we know what to switch back to when
                // we exit the view:
                mNonBirthdaysActiveDate = date;

                switchingToOrFromBirthdaysView = true;
                setBirthdaysView(true, date);
                
                newText = getString(R.string.set_birthdays_view);
                mNaturalInput.setHint(getString(R.string.label_natural_birthday));
                mNaturalEntryRow.setVisibility(View.GONE);
                mShowButton.setVisibility(View.GONE);
                if (mBirthdaysExpanded) {
                    mExpandButton.setVisibility(View.GONE);
                    mContractButton.setVisibility(View.VISIBLE);
                    mMonthNavContainer.setVisibility(View.VISIBLE);
                }
                else {
                    mExpandButton.setVisibility(View.VISIBLE);
                    mContractButton.setVisibility(View.GONE);
                    mMonthNavContainer.setVisibility(View.GONE);
                }
                mFilterMember = null; // can't filter on birthdays
                mPageLayout.setSubtitle(newText, false);
                mCurrentMonthRangeStr = newText;
                mBirthdaysContainer.setVisibility(View.VISIBLE);
                // The birthdays list first becomes active on the day of its first item and then
                // asks to scroll to today.
                mBirthdaysList.setActiveDate(mBirthdaysList.getCalendarAdapter().getFirstDayForItem(0).getDate(), true);
                mBirthdaysList.requestScrollToToday();
                break;
            case WEEK_CAL_VIEW:
            default:
                newText = getString(R.string.set_week_view);
                saveThisView = true;
                mNaturalInput.setHint(getString(R.string.label_natural));

                mNaturalEntryRow.setVisibility(connected ? View.VISIBLE : View.GONE);
                mShowButton.setVisibility(View.VISIBLE);
                mExpandButton.setVisibility(View.GONE);
                mContractButton.setVisibility(View.GONE);
                mWeekList.setVisibility(View.VISIBLE);
                mWeekDateHeader.setVisibility(View.VISIBLE);
                setActiveDate(date);
                break;
            }

            // The last view is always stored; the preferred view only for week and month, as
            // marked by saveThisView.
            final SharedPreferences settings = getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
            final SharedPreferences.Editor editor = settings.edit();
            editor.putInt(KEY_LASTVIEW_TYPE, mSelectedCalView.ordinal());
            if (saveThisView) {
                editor.putInt(KEY_PREFERRED_VIEW_TYPE, mSelectedCalView.ordinal());
            }
            editor.putBoolean(KEY_BIRTHDAYS_EXPANDED, mBirthdaysExpanded);
            editor.commit();
            showHideSidebar(false);

            setFilterMember(mFilterMember); // ensures that the right filter mark is shown

            TextView viewSwitchText = (TextView) findViewById(R.id.view_switch);
            viewSwitchText.setText(newText);
            // getDay uses the birthdays API only in the birthdays view. Entering or leaving it
            // therefore calls dataUpdated, which clears cached days loaded from the other API.
            if (switchingToOrFromBirthdaysView) {
                dataUpdated();
            }

        }
    }

    @Override
    public void checkConnectivity() {
        super.checkConnectivity();

        // The entry row appears only in the week and month views when connected; in the birthdays
        // view it stays hidden.
        boolean canShowNaturalRow = false;
        if (mSelectedCalView == WEEK_CAL_VIEW || mSelectedCalView == MONTH_CAL_VIEW) {
            canShowNaturalRow = IOUtils.isConnected(this);
        }
        mNaturalEntryRow.setVisibility(canShowNaturalRow ? View.VISIBLE : View.GONE);
    }

    public SelectedCalViewEnum getSelectedCalView() {
        return mSelectedCalView;
    }
    public boolean listIsExpanded() {
        return mBirthdaysExpanded;
    }
    public boolean shouldShowCoolDateDiffs() {
        return mShouldShowCoolDateDiffs;
    }

    /**
     * Returns whether the month view may be used. An upsell account without the feature and with
     * no pending purchase gets the upsell tips and false. An account with the feature, or with a
     * purchase pending, gets the one-time tips and the pager shown or hidden, and true. Any other
     * account gets false with nothing shown.
     */
    private boolean setMonthView(boolean isMonthView, Date date, boolean useAnimations) {

        boolean shown = false;
        final SubscriptionProvider subscriptionProvider = SubscriptionProvider.getInstance (this);
        final String URLBase = CobrandProvider.getInstance(this).getUpsellURLBase() + "-monthviewtip";
        if (mHousehold.isUpsell() && ! mHousehold.isMonthViewFeatureAllowed() && !subscriptionProvider.isPurchasePending()) {
            MonthViewWizard.showMonthViewTips(this, false, URLBase);
        }
        else if (mHousehold.isMonthViewFeatureAllowed() || subscriptionProvider.isPurchasePending()) {
            // The flag is set before the tips appear, so they are shown at most once.
            final boolean showTips = PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_MONTH_VIEW_TIPS, false);
            if (! showTips) {
                PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_MONTH_VIEW_TIPS, true);
                MonthViewWizard.showMonthViewTips(this, true, URLBase);
            }
            // A null date is used by the teardown call in setCalView, where the current active
            // date stands in. Range updates are paused only when the sidebar exists, because only
            // then does an animation run whose end listener turns them back on.
            if (date == null) {
                date = getActiveDate();
            }
            if (date != null) {
                if (mSidebar != null) {
                    mDisableRangeUpdates = true;
                }
                setActiveDate(date);
            }
            // Showing the month view hides the agenda wrapper, and hiding it brings the wrapper
            // back; layouts without that wrapper skip this step.
            if (isMonthView) {
                if (mSidebar != null) {   // Animate only when the sidebar layout is present.
                    mMonthPager.startAnimation(getMonthInAnimations());
                }
                mMonthPager.setVisibility(View.VISIBLE);
                final View agendaWrap = findViewById(R.id.agenda_wrap);
                if (agendaWrap != null) {
                    agendaWrap.setVisibility(View.GONE);
                }
            }
            else {
                if (mSidebar != null) {
                    // Animate only when the sidebar layout is present.
                    mMonthPager.startAnimation(getMonthOutAnimations());
                }
                else{
                    mMonthPager.setVisibility(View.GONE);
                }
                final View agendaWrap = findViewById(R.id.agenda_wrap);
                if (agendaWrap != null) {
                    agendaWrap.setVisibility(View.VISIBLE);
                }
            }
            shown = true;
        }
        return shown;
    }
    /**
     * With a non-null date, makes it active on the current list.
     */
    public void setBirthdaysView(boolean isBdayView, Date date) {
        if (date == null) {
            getActiveDate();
        }
        else {
            setActiveDate(date);
        }
    }

    /**
     * Lets isUpsellOKToShowAutomatically test whichever feature the caller is asking about.
     */
    private static interface CheckForFeatureAllowed {
        boolean isFeatureAllowed(final Household household);
    }
    /**
     * True only when the upsell has not been shown yet and one of two cases holds. Either an
     * upsell account lacks the feature, has no pending purchase and has already been asked for a
     * rating, or the account has the feature but its tips are still unseen. For example, once the
     * upsell-shown preference is true the result is always false.
     */
    private static boolean isUpsellOKToShowAutomatically(final CoziBaseActivity activity,
            final PreferencesUtils.CoziPreference upsellShown,
            final PreferencesUtils.CoziPreference tipsShown,
            final CheckForFeatureAllowed checkFeature) {

        boolean result = false;
        final SubscriptionProvider subscriptionProvider = SubscriptionProvider.getInstance(activity);
        final Household household = HouseholdProvider.getInstance(activity).getHousehold();
        final boolean isUpsellShown = PreferencesUtils.getBoolean(activity, upsellShown, false);
        if (! isUpsellShown) {
            final boolean ratingsShown = PreferencesUtils.getBoolean(activity, PreferencesUtils.CoziPreference.RATINGS_REQUESTED, false);
            if (household.isUpsell() && ! checkFeature.isFeatureAllowed(household) && ! subscriptionProvider.isPurchasePending() && ratingsShown) {
                result = true;
            }
            else if (checkFeature.isFeatureAllowed(household)) {
                final boolean showTips = PreferencesUtils.getBoolean(activity, tipsShown, false);
                if (! showTips) {
                    result = true;
                }
            }
        }
        return result;
    }
    /**
     * The birthdays view is never shown automatically.
     */
    protected static boolean isBirthdaysOKToShowAutomatically(final CoziBaseActivity activity) {
        return false;
    }
    /**
     * Applies the upsell rule to the month view using its own shown flags and the month-view
     * feature check.
     */
    protected static boolean isMonthViewOKToShowAutomatically(final CoziBaseActivity activity) {
        return isUpsellOKToShowAutomatically(activity,
                PreferencesUtils.CoziPreference.MONTH_VIEW_UPSELL_SHOWN,
                PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_MONTH_VIEW_TIPS,
                new CheckForFeatureAllowed() {
            public boolean isFeatureAllowed(Household household) {
                return household.isMonthViewFeatureAllowed();
            }
        });
    }

    /**
     * Ignored in the birthdays view. The mini-calendar popup is built on first use. Later uses
     * re-sync its active day to the current date and its month to the first visible week before it
     * is shown.
     */
    @Override
    public void onSubtitleClick(View v) {
        if (! BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
            hidePopupDay();
            if (mDropdownMiniCalWindow == null) {
                mDropdownMiniCalWindow = new MiniCalendarWindow(this, v, mPageLayout.isLargeScreenDevice());
            }
            else {
                mDropdownMiniCalWindow.getCalendar().setActiveDay(getActiveDate(), false);
                final CalendarListView current = getCurrentListView();
                if (current != null) {
                    mDropdownMiniCalWindow.getCalendar().setMonth(current.getLastDayForFirstVisibleWeek().getDate()); 
                }
            }
            mDropdownMiniCalWindow.show();
            AnalyticsUtils.trackEvent(this, "Cal Minical");
        }
    }

    /**
     * Does nothing on layouts without a sidebar. It runs when reload is asked for or on the first
     * call. Wider than 600 dp, it rebuilds only on reload and then shows the sidebar except in the
     * birthdays view; narrower, it hides it. For example, 720 dp in the week view with reload
     * rebuilds and shows it, while 480 dp hides it.
     */
    private void showHideSidebar(final boolean reload) {
        if (mSidebar != null) {
            if (reload || !mSidebarInitialized) {
                mSidebarInitialized = true;
                if (mPageLayout.getContentViewWidthInDp() > sSidebarWidthThreshold) {
                    if (reload) {
                        initializeSidebar();
                    }
                    if (BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
                        // dynamically show/hide sidebar based on current view -- see also setCalView
                        mSidebar.setVisibility(View.GONE);
                    } else {
                        mSidebar.setVisibility(View.VISIBLE);
                    }
                } else {
                    mSidebar.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Each time the window regains focus, the sidebar's to-do items and mini calendar are
        // rebuilt.
        if (hasFocus) {
            showHideSidebar(true);
        }
    }

    public void onAddClick(View v) {
        hidePopupDay();
        // An empty entry opens the editor for a birthday or an appointment on the active date,
        // depending on the view. Typed text is instead used to navigate and is then cleared.
        String text = mNaturalInput.getText().toString().trim();
        if ((mNaturalInput == null) || (StringUtils.isNullOrEmpty(text))) {
            if (BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
                createAppointment(getActiveDate(), "Add Button", CalendarItemType.CALENDAR_TYPE_BIRTHDAY);
            }
            else {
                createAppointment(getActiveDate(), "Add Button", CalendarItemType.CALENDAR_TYPE_APPOINTMENT);
            }
        }
        else {
            mNaturalInput.setText("");
            naturalLanguageCall(text);
            showButtons(false);
        }
    }

    public void monthNavOnClick(View v)
    {
    	// The view's tag holds a 1-based month number, turned into the 0-based month
    	// DateUtils.getDate takes, the same form the date picker passes. For example, tag "3"
    	// gives month 2, and the target is the first of that month in the active date's year.
    	int monthNum = Integer.parseInt(v.getTag().toString()) -1 + 0;
    	Date activeDate = getActiveDate();
    	setActiveDateRequest( DateUtils.getDate(DateUtils.getYear(activeDate), monthNum, 1));
    	
    }
    /**
     * Empty text is ignored. The text is parsed on the device first. If that fails and a
     * connection exists, the provider parses it on the server, with a reloading indicator shown
     * meanwhile. The Handler is created on the calling thread and gets its callback there; the
     * date is applied only when the message carries one, and the indicator is cleared in every
     * case.
     */
    private void naturalLanguageCall(String text) {
        if(!"".equals(text)){
            Date date = DateUtils.naturalLanguageParse(text);
            if (date != null ) {
                setActiveDate(date);
            }
            else if (checkIsConnectedAndShowDialogIfNot()) {
                Handler.Callback callback = new Handler.Callback() {
                    public boolean handleMessage(Message msg) {
                        if ((msg.obj != null) && (msg.obj instanceof Date)) {
                            setActiveDate((Date)msg.obj);
                        }
                        setReloading(false);
                        return true;
                    }};
                Handler handler = new Handler(callback);
                setReloading(true);
                AnalyticsUtils.trackEvent(this, "Cal Natural Lang Entry");
                CalendarProvider.getInstance(getApplicationContext()).naturalLanguage(handler, text, getActiveDate());
            }
        }
    }

    /**
     * Rewrites spoken month-and-ordinal pairs into numeric ordinals. When a word is a month name
     * and the next word is first through ninth, the next word becomes the number plus its last two
     * letters. Words are rejoined with single spaces, and a one-word string comes back unchanged.
     * For example, "march third lunch" becomes "march 3rd lunch".
     */
    public static String convertDates(String text)
    {
        String[] words = text.split(" ");
        if (words.length > 1)
        {
            text = "";
            for(int i = 0; i < words.length-1; i++)
            {
                if (months.contains(words[i].toLowerCase()) && days.containsKey(words[i+1].toLowerCase()))
                {
                    String day = days.get(words[i+1].toLowerCase()).toString();
                    words[i+1] = day + words[i+1].substring( words[i+1].length()-2, words[i+1].length());
                }
                text = text + words[i] + " ";
            }
            text = text + words[words.length-1];
        }
        return text;
    }

    /**
     * selectedMonth is a 0-based index into mMonthNav. The previously bold label goes back to
     * normal and the new one turns bold; the same month twice is a no-op. For example, moving from
     * 2 to 5 unbolds the third label and bolds the sixth.
     */
    public void updateMonthNav(final int selectedMonth) {

        if (selectedMonth != mLastMonth) {
            if (mLastMonth > -1) {
                final TextView thisMonthNav = (TextView) mMonthNav.get(mLastMonth + 0);
                thisMonthNav.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
            }
            final TextView thisMonthNav = (TextView) mMonthNav.get(selectedMonth + 0);
            thisMonthNav.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            mLastMonth = selectedMonth;
        }
    }


    /**
     * Only once scrolling stops is the month label of the current list's active date made bold.
     */
    public void onScrollStateChanged(final int scrollState)
    {
        if (scrollState == CalendarListViewBirthdays.OnScrollListener.SCROLL_STATE_IDLE)
        {
            updateMonthNav( DateUtils.getMonth(getCurrentListView().getActiveDate()));
        }
    }

    /**
     * Keeps the active date, sidebar mini calendar and subtitle in line with what is visible, and
     * does nothing while paused for a month animation. The range runs from the last day of the
     * first visible week to the first day of the last visible week.
     */
    public void updateActiveRange(final boolean userInitiated) {
        if (! mDisableRangeUpdates) {
            final CalendarListView listView = getCurrentListView();
            if (listView != null) {
                final Day firstDay = listView.getLastDayForFirstVisibleWeek();
                final Day lastDay = listView.getFirstDayForLastVisbleWeek();

                if (firstDay != null && lastDay != null) {
                    final Date firstDate = firstDay.getDate();
                    final Date lastDate = lastDay.getDate();
                    final boolean isMonthView = MONTH_CAL_VIEW.equals(mSelectedCalView);
                    final boolean isBirthdaysView = BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView);

                    // In the month view the active date is pulled into the visible range: before
                    // it, it moves to the first date; after it, to the first day of the last
                    // visible week. In the other views the active date follows the first visible
                    // date.
                    if (isMonthView) {
                        final Date date = listView.getActiveDate();
                        if(date.compareTo(firstDate)<0) {
                            mMonthList.activeDateUpdatedByScrolling(firstDate, userInitiated);
                    	}
                    	else if (date.compareTo(lastDate)>0) {
    						mMonthList.activeDateUpdatedByScrolling(mMonthList.getFirstDayForLastVisbleWeek().getDate(), userInitiated);
                    	}
                    }
                    else if (isBirthdaysView) {
                        mBirthdaysList.activeDateUpdatedByScrolling(firstDate, userInitiated);
                    }
                    else {
                        mWeekList.activeDateUpdatedByScrolling(firstDate, userInitiated);
                    }

                    // Outside the month view the sidebar mini calendar moves to the month of the
                    // first visible date; its highlighted range always follows the visible range.
                    if (mSidebarMinical != null) {
                        final Date currentMonth = DateUtils.truncateToMonth(firstDate);
                        if (!isMonthView && !currentMonth.equals(mSidebarMinical.getCurrentMonthStart())) {
                            Log.d(LOG_VIEW_APPOINTMENT_LIST, "Udating minical month to: " + currentMonth);
                            mSidebarMinical.setMonthWithStartOfMonth(currentMonth);
                        }
                        mSidebarMinical.setActiveRange(firstDate, lastDate);
                    }

                    if (isBirthdaysView) {
                        onScrollStateChanged(getCurrentListView().getScrollState());
                    }
                    else {
                        // Both ends are formatted with the small-screen flag. When they differ
                        // they are joined with the spaced dash; otherwise the first day's month
                        // alone is formatted with that flag off. The subtitle is set only when the
                        // text changes.
                        String newRangeStr = firstDay.getMonthDisplay(! isLargeScreenDevice(), false);
                        String nextMonthStr = lastDay.getMonthDisplay(! isLargeScreenDevice(), true);
                        if (! newRangeStr.equals(nextMonthStr)) {
                            newRangeStr = newRangeStr + getString(R.string.m_dash_spaced) + nextMonthStr;
                        }
                        else {
                            newRangeStr = firstDay.getMonthDisplay(false, false);
                        }
                        if (mCurrentMonthRangeStr == null || (! mCurrentMonthRangeStr.equals(newRangeStr))) {
                            mPageLayout.setSubtitle(newRangeStr, true);
                            mCurrentMonthRangeStr = newRangeStr;
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-reads the household and takes the day cache from the previous instance after a
     * configuration change, or starts an empty map. The cast holds because
     * onRetainNonConfigurationInstance returns mDaysMap.
     */
    private void setupData() {
        mHousehold = HouseholdProvider.getInstance(this).getHousehold();
        mDaysMap = (HashMap<Date, Day>) getLastNonConfigurationInstance();
        if (mDaysMap == null) {
            mDaysMap = new HashMap<Date, Day>();
        }
    }
    /**
     * Rebuilds the sidebar table: a new mini calendar, then the first to-do list's title and its
     * open items, each opening the list screen.
     */
    private void initializeSidebar() {
        mMinicalTable = (TableLayout) mSidebar.findViewById(R.id.sidebar_table);
        if (mMinicalTable != null) {
            mMinicalTable.removeAllViews();
            mSidebarMinical = new MiniCalendar(this, mMinicalTable, null);

            ListProvider<ToDoList, ToDoListItem> provider = ListProvider.getToDoListProvider(this);
            List<ListInfo> lists = provider.getLists();
            if (lists != null && lists.size() > 0)
            {
                final ListModel<?> list = provider.getList(lists.get(0).getId());
                final TextView title = (TextView)getLayoutInflater().inflate(R.layout.to_do_title_sidebar, mMinicalTable, false);
                final CobrandProvider cp = CobrandProvider.getInstance(this);
                ActivityUtils.setBackgroundHighlight(cp, title);
                title.setText(list.getTitle().toUpperCase());
                title.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(ViewCalendarItemList.this.getActivity(), ViewListItemsToDo.class);
                        i.putExtra("listId", list.getId());
                        startActivity(i);
                    }
                });
                mMinicalTable.addView(title);

                List<Model> items = list.getItems();
                int i = 0;
                // Completed items are skipped without being counted. The count is checked after
                // each row is added, so at most seven open items appear: the row added at count 6
                // triggers the break. A list whose items are all completed shows only its title.
                if (items != null && items.size() >0) {
                    for (Model item : items) {
                        final ListItem listItem = (ListItem) item;
                        if (! listItem.isCompleted()) {
                            final TextView itemView = (TextView)getLayoutInflater().inflate(R.layout.to_do_item_sidebar, mMinicalTable, false);
                            ActivityUtils.setBackgroundHighlight(cp, itemView);
                            itemView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Intent i = new Intent(
                                            ViewCalendarItemList.this.getActivity(),
                                            ViewListItemsToDo.class);
                                    i.putExtra("listId", list.getId());
                                    i.putExtra("itemId", listItem.getId());
                                    startActivity(i);
                                }
                            });
                            mMinicalTable.addView(itemView);
                            itemView.setText(listItem.getText());
                            if (i > 5) {
                                break;
                            }
                            i++;
                        }
                    }
                }
                else {
                    // A list with no items at all gets a single add-new-item row that opens the
                    // list screen with adding enabled.
                    final TextView itemView = (TextView)getLayoutInflater().inflate(R.layout.to_do_add_item_sidebar, mMinicalTable, false);
                    ActivityUtils.setBackgroundHighlight(cp, itemView);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent i = new Intent(ViewCalendarItemList.this.getActivity(), ViewListItemsToDo.class);
                            i.setAction("com.cyrazo.androidfree.ENABLE_ADD");
                            i.putExtra("enableadd", true);
                            i.putExtra("listId", list.getId());
                            startActivity(i);
                        }
                    });
                    mMinicalTable.addView(itemView);
                    itemView.setText(R.string.add_new_item);
                }
            }
            // Starts the mini calendar on the month of the active date.
            mSidebarMinical.setMonth(getActiveDate());
        }

        mSidebar.setVisibility(View.VISIBLE);
    }

    @Override
    public Object onRetainNonConfigurationInstance (){
        // Hands the day cache to the next instance across a configuration change; setupData reads
        // it back.
        return mDaysMap;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt every time so the insert item's label matches the current view; the
        // day popup is closed first.
        hidePopupDay();
        menu.clear();
           menu.add(0, MENU_TODAY, 1, R.string.menu_today);
           if (BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
               menu.add(0, MENU_INSERT, 2, R.string.menu_create_birthday);
           }
           else {
               menu.add(0, MENU_INSERT, 2, R.string.menu_create_appointment);
           }
           menu.add(0, MENU_REFRESH, 3, R.string.menu_refresh);
           menu.add(0, MENU_HOME, 4, R.string.menu_home);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case MENU_TODAY:
                final CalendarListView current = getCurrentListView();
                if (current != null) {
                    current.requestScrollToToday();
                }
                break;
            case MENU_INSERT:
                if (BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
                    createAppointment(getActiveDate(), "Menu", CalendarItemType.CALENDAR_TYPE_BIRTHDAY);
                }
                else {
                    createAppointment(getActiveDate(), "Menu", CalendarItemType.CALENDAR_TYPE_APPOINTMENT);
                }
                break;
            case MENU_REFRESH:
                refreshCalendar();
                break;
            case MENU_HOME:
                startActivity(new Intent(getApplication(),CoziAndroid.class));
                break;
                default:
                    handled = super.onMenuItemSelected(featureId, item);
        }
        return handled;
    }

    /**
     * Refreshes around the active date, using the birthdays API in the birthdays view and the
     * all-items API otherwise.
     */
    private void refreshCalendar() {
        CalendarProvider provider = CalendarProvider.getInstance(getApplicationContext());
        if (BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
            provider.refresh(getActiveDate(), SelectedCalendarAPI.BIRTHDAYS_API);
        }
        else {
            provider.refresh(getActiveDate(), SelectedCalendarAPI.ALL_ITEMS_API);
        }
    }

    @Override
    protected void userWentOnline() {
        // Regaining a connection triggers the same refresh as the menu item.
        refreshCalendar();
    }

    /**
     * Returns null only before a view has been selected; week is also the fallback for any
     * unlisted value.
     */
    public CalendarListView getCurrentListView() {
        CalendarListView view;
        if (mSelectedCalView == null) {
            view = null;
        }
        else {
            switch (mSelectedCalView) {
            case MONTH_CAL_VIEW:
                view = mMonthList;
                break;
            case BIRTHDAYS_CAL_VIEW:
                view = mBirthdaysList;
                break;
            case WEEK_CAL_VIEW:
            default:
                view = mWeekList;
                break;
            }
        }
        return view;
    }

    public CalendarListViewMonth getMonthListView() {
        return mMonthList;
    }

    /**
     * Passes the date under Day's class name, the current view's ordinal, the filter member when
     * set, the creation context and the item type string. mSelectedCalView must be set. The result
     * arrives as ACTIVITY_CREATE_CALITEM.
     */
    public void createAppointment(Date date, String creationContext, CalendarItemType type) {
        Intent i = new Intent(this, EditCalendarItem.class);
        i.putExtra(Day.class.getName(), date);
        i.putExtra(FROM_VIEW_KEY, mSelectedCalView.ordinal());
        if (mFilterMember != null) {
            i.putExtra(FILTER_MEMBER_ID_KEY, mFilterMember.getId());
        }
        i.putExtra(EXTRA_CREATION_CONTEXT, creationContext);
        i.putExtra("itemType", type.getString());
        startActivityForResult(i, ACTIVITY_CREATE_CALITEM);
    }

    /**
     * Opens the editor on an existing item by id for that day, tagged with the quick-action
     * context; the result arrives as ACTIVITY_EDIT.
     */
    public void editAppointment(CalendarItem calendarItem, Day day) {
        Intent i = new Intent(this, EditCalendarItem.class);
        i.putExtra(CalendarItem.class.getName(), calendarItem.getId());
        i.putExtra(Day.class.getName(), day.getDate());
        i.putExtra(FROM_VIEW_KEY, mSelectedCalView.ordinal());
        if (mFilterMember != null) {
            i.putExtra(FILTER_MEMBER_ID_KEY, mFilterMember.getId());
        }
        i.putExtra(EXTRA_CREATION_CONTEXT, "Quick Action");
        startActivityForResult(i, ACTIVITY_EDIT);
    }

    public void viewAppointment(CalendarItem calendarItem, Day day) {
        // To-do entries open their list and item directly without waiting for a result. Other
        // items open the item viewer for a result, after which onActivityResult reloads whatever
        // the result code.
        if (calendarItem.isTodo()) {
            ToDoDetails todoItem = calendarItem.getTodoListItemDetails();
            String listId = todoItem.getListId();
            String toDoItemId = todoItem.getId();
            Intent i = new Intent(this, ViewListItemsToDo.class);
            i.putExtra("itemId", toDoItemId);
            i.putExtra("listId", listId);
            startActivity(i);
        } else {
            Intent i = new Intent(this, ViewCalendarItem.class);
            i.putExtra(CalendarItem.class.getName(), calendarItem.getId());
            i.putExtra(Day.class.getName(), day.getDate());
            i.putExtra(FROM_VIEW_KEY, mSelectedCalView.ordinal());
            if (mFilterMember != null) {
                i.putExtra(FILTER_MEMBER_ID_KEY, mFilterMember.getId());
            }
            startActivityForResult(i, ACTIVITY_VIEW);
        }
    }

    public void deleteAppointment(CalendarItem calendarItem, Day day) {
        Dialog deleteDialog;
        // The birthdays view deletes through the birthdays API and every other view, month
        // included, through the all-items API. This activity is the confirmation listener, so
        // deleteConfirmed runs after a delete.
        switch (mSelectedCalView) {
        case BIRTHDAYS_CAL_VIEW:
            deleteDialog = ActivityUtils.getDeleteCalendarItemDialog(this, calendarItem, this, SelectedCalendarAPI.BIRTHDAYS_API);
            break;
        case WEEK_CAL_VIEW:
        default:
            deleteDialog = ActivityUtils.getDeleteCalendarItemDialog(this, calendarItem, this, SelectedCalendarAPI.ALL_ITEMS_API);
        }

        deleteDialog.show();
    }
    /**
     * Logs the delete and reloads all data.
     */
    public void deleteConfirmed() {
        AnalyticsUtils.trackEventWithCreationContext(this, "Cal Delete Appt", "Quick Action");
        dataUpdated();
    }

    /**
     * Tell the views that they should be responsible for re-pulling the underlying data.
     */
    public void notifyDataSetChanged (boolean clearDaysMap) {
        // The active date is captured first and set again at the end, since re-notifying the lists
        // can move their position.
        final Date activeDate = getActiveDate();
        if (clearDaysMap) {
            mDaysMap.clear();
        }
        if (BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
            if (mBirthdaysList != null) {
                // Applies the current expansion state before notifying. The add-birthday button is
                // shown only when the list reports exactly twelve rows.
                mBirthdaysList.setExpanded(mBirthdaysExpanded);
                mBirthdaysList.notifyDataSetChanged();
                if (mBirthdaysList.getCount() == 12 && BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
                    mBirthdaysAddButton.setVisibility(View.VISIBLE);
                }
                else {
                    mBirthdaysAddButton.setVisibility(View.GONE);
                }
            }
        }
        else {
                // Both the week and month lists are notified, whichever one is visible.
                if (mWeekList != null) {
                    mWeekList.notifyDataSetChanged();
                }
                if (mMonthList != null) {
                        mMonthList.notifyDataSetChanged();
                    }
            }

        setActiveDate(activeDate);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Takes the first recognized phrase, rewrites month-and-ordinal pairs, puts it in the
        // entry field and opens the keyboard for editing.
        if (requestCode == VOICE_RECOG && resultCode == RESULT_OK) {
            ArrayList<String> speechInput = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String text = speechInput.get(0).toString();
            text = convertDates(text);
            mNaturalInput.setText(text);
            showButtons(false);
            openKeyboard(mNaturalInput);
        }
        
        // && binds tighter than ||, so create and edit need RESULT_OK while ACTIVITY_VIEW
        // qualifies whatever the result.
        if ((requestCode == ACTIVITY_CREATE_CALITEM || requestCode == ACTIVITY_EDIT) && resultCode == Activity.RESULT_OK
                || requestCode == ACTIVITY_VIEW ) {
            // We'll either fall back to whatever the current filter member is, or clear it, depending on the result:
            if (intent != null && (!intent.hasExtra(CLEAR_FILTER_MEMBER_KEY) || intent.getExtras().getBoolean(CLEAR_FILTER_MEMBER_KEY))) {
                mFilterMember = null;
            }
            setFilterMember(mFilterMember);

            if (intent != null && intent.hasExtra(Day.class.getName())) {
                Date date = (Date) intent.getExtras().get(Day.class.getName());
                // The birthdays view has the ability to ignore the year when determining the active date:
                if (intent.hasExtra(IGNORE_YEAR_KEY) && intent.getExtras().getBoolean(IGNORE_YEAR_KEY)) {
                    final int activeYear = DateUtils.getYear(getActiveDate());
                    if (DateUtils.getYear(date) < activeYear) {
                        date = DateUtils.setYear(date, activeYear);
                    }
                }
                setActiveDate(date);
            }
            // Reloads data after any qualifying result so the lists show the edit.
            dataUpdated();
        }
    }

    /**
     * Sets active date by scrolling to it.
     */
    public void setActiveDate(Date date) {
        setActiveDate(date, true);
    }

    /**
     * Sets active date, possibly scrolling to it.
     */
    public void setActiveDate(Date date, boolean doScroll) {
        // Does nothing before a view has been selected.
        final CalendarListView current = getCurrentListView();
        if (current != null) {
            current.setActiveDate(date, doScroll);
            Log.d(LOG_VIEW_APPOINTMENT_LIST, "setting active date to: " + date);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case JUMP_DATE_DIALOG_ID:
            // The picker starts on the active date, and a chosen date becomes active. DatePicker
            // months are 0-based and go straight to DateUtils.getDate.
            DatePickerDialog.OnDateSetListener startDateSetListener =
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Date selected = DateUtils.getDate(year, monthOfYear, dayOfMonth);
                        setActiveDate(selected);
                    }
                };

            final Calendar dateCal = Calendar.getInstance();
            dateCal.setTime(getActiveDate());
            dialog = new DatePickerDialog(this,
                    startDateSetListener,
                    dateCal.get(Calendar.YEAR), dateCal.get(Calendar.MONTH), dateCal.get(Calendar.DAY_OF_MONTH));
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case JUMP_DATE_DIALOG_ID:
                    // Managed dialogs are created once and reused, so the picker is reset to the
                    // current active date each time it is shown.
                    Calendar dateCal = Calendar.getInstance();
            dateCal.setTime(getActiveDate());
            ((DatePickerDialog) dialog).updateDate(
                    dateCal.get(Calendar.YEAR), dateCal.get(Calendar.MONTH),dateCal.get(Calendar.DAY_OF_MONTH));
                break;
        default:
            super.onPrepareDialog(id, dialog);
        }
    }

    public void onViewChangeClick(View v) {
        // Builds the view selector: rows in the order birthdays, month, week, matching the index
        // mapping in ViewChangeListClickHandler. The current view's row is bold, and it defaults
        // to month when no view is set. A separator goes before the month row, and the birthdays
        // and month rows get the upsell icon.
        final ListWindow viewSelector = new ListWindow(this, v, false, true, ! mPageLayout.isLargeScreenDevice());
        final CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
        final int[] labels = { R.string.set_birthdays_view, R.string.set_month_view, R.string.set_week_view };
        int currentViewIndex = 1;
        if (mSelectedCalView != null) {
            switch (mSelectedCalView) {
            case MONTH_CAL_VIEW:
                currentViewIndex = 1;
                break;
            case BIRTHDAYS_CAL_VIEW:
                currentViewIndex = 0;
                break;
            case WEEK_CAL_VIEW: default:
                currentViewIndex = 2;
                break;
            }
        }
        ViewGroup vg = viewSelector.getListItemRoot();
        LayoutInflater inflator = getLayoutInflater();
        boolean isFirst = true;
        for (int i = 0; i < labels.length; i++) {
            Typeface tf = Typeface.DEFAULT;
            if (i == currentViewIndex) {
                tf = Typeface.DEFAULT_BOLD;
            }
            if(i == 1) {
                viewSelector.addItem( inflator.inflate(R.layout.form_separator_match, vg, false) );
            }
            View view = inflator.inflate(R.layout.list_window_gold_item, vg, false);
            TextView text = (TextView) view.findViewById(R.id.list_item_label);
            if (i == 0 || i == 1) {
                final Resources resources = getResources();
                text.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.drawable.inline_gold_upsell), null);
                text.setCompoundDrawablePadding(resources.getDimensionPixelOffset(R.dimen.inline_gold_padding));
            }
            if (cobrandProvider.useGrayNavIcons()) {
                view.setBackgroundResource(R.drawable.menu_btn_gray);
            }
            text.setText(getString(labels[i]));
            text.setTypeface(tf);
            ListClickHandler lch = new ViewChangeListClickHandler(i, viewSelector, isFirst);
            view.setOnClickListener(lch);
            view.setOnKeyListener(lch);
            viewSelector.addItem(view);
            isFirst = false;
        }
        viewSelector.show();
    }

    /**
     * Same three-way rule as setMonthView, applied to the birthdays feature and its own one-time
     * tips flag. It returns true only for accounts with the feature or with a pending purchase.
     */
    boolean showBirthdaysTips() {
        final String URLBase = CobrandProvider.getInstance(this).getUpsellURLBase() + "-birthdaytip";
        final SubscriptionProvider subscriptionProvider = SubscriptionProvider.getInstance (this);
        boolean allowedToUseBirthdays = false;
            if (mHousehold.isUpsell() && ! mHousehold.isBirthdaysFeatureAllowed() && !subscriptionProvider.isPurchasePending()) {
                    BirthdaysWizard.showBirthdaysTips(this, false, URLBase);
                }
        else if (mHousehold.isBirthdaysFeatureAllowed() || subscriptionProvider.isPurchasePending()) {
            allowedToUseBirthdays = true;
            boolean showTips = PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_BIRTHDAYS_TIPS, false);
            if (! showTips) {
                PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_BIRTHDAYS_TIPS, true);
                BirthdaysWizard.showBirthdaysTips(this, true, URLBase);
            }
        }
        return allowedToUseBirthdays;
    }

    /**
     * Adds one member row with the member's color dot, name and typeface. Its handler applies that
     * member as the filter, and the first row also closes the window on DPAD_UP.
     */
    private void addItemForListWindow(ListWindow listWindow, HouseholdMember member, Typeface tf, boolean isFirst) {
        ViewGroup vg = listWindow.getListItemRoot();
        ListWindowItem view = (ListWindowItem) getLayoutInflater().inflate(R.layout.list_window_item_todo, vg, false);
        final CobrandProvider cobrandProvider = CobrandProvider.getInstance (this);
        if (cobrandProvider.useGrayNavIcons()) {
            view.setBackgroundResource(R.drawable.menu_btn_gray);
        }
        ActivityUtils.fillAttendeeDot(this, member.getColorIndex(), view);
        view.setText(member.getName());
        ListClickHandler lch = new ShowListClickHandler(member, listWindow, isFirst);
        view.setOnClickListener(lch);
        view.setOnKeyListener(lch);
        view.setTypeFace(tf);
        listWindow.addItem(view);
    }

    /**
     * Shows the list of household members to filter appointments by.
     */
    public void onShowClick(View v) {
        hidePopupDay();
        ListWindow memberSelector = new ListWindow(this, v, false, true, ! mPageLayout.isLargeScreenDevice());
        Household household = getHousehold();
        // The first row is bold when no filter is set; otherwise the row whose id matches the
        // filter member is bold.
        List<HouseholdMember> members = household.getMembers(true);

        ListIterator<HouseholdMember> iter = members.listIterator();
        boolean isFirst = true;
        while (iter.hasNext()) {
            Typeface tf = Typeface.DEFAULT;
            HouseholdMember m = iter.next();
            if (isFirst && mFilterMember == null || mFilterMember != null && mFilterMember.getId().equals(m.getId())) {
                tf = Typeface.DEFAULT_BOLD;
            }
            addItemForListWindow(memberSelector, m, tf, isFirst);
            isFirst = false;
        }
        memberSelector.show();
    }

    /**
     * Toggles whether the birthday list is expanded.
     */
    public void onExpandClick(View v) {
        onContractClick(v);
    }
    /**
     * Toggles whether the birthday list is expanded.
     */
    public void onContractClick(View v) {
        mBirthdaysExpanded = ! mBirthdaysExpanded;
        if (mBirthdaysExpanded) {
            mExpandButton.setVisibility(View.GONE);
            mContractButton.setVisibility(View.VISIBLE);
            mMonthNavContainer.setVisibility(View.VISIBLE);
        }
        else {
            mExpandButton.setVisibility(View.VISIBLE);
            mContractButton.setVisibility(View.GONE);
            mMonthNavContainer.setVisibility(View.GONE);
        }
        // Reloading applies the new expansion state through notifyDataSetChanged.
        dataUpdated();
    }
    /**
     * Analytics label for the month view, depending on whether seven-day or two-day pages are
     * shown; the enum uses it for MONTH_CAL_VIEW.
     */
    public String getMonthViewCreationContext() {
        return getDaysInWeek() == 7 ? "Month View" : "2x2 View";
    }

    /**
     * The all-household pseudo member clears the filter. A different real member is logged with
     * the current view's context and becomes the filter, while null or the same member leaves it
     * as is. The title bar colors and the show-button dot are refreshed in every case, so callers
     * pass mFilterMember just to refresh the mark.
     */
    private void setFilterMember(HouseholdMember filterMember) {
        if (filterMember instanceof HouseholdMember.AllHouseholdMember) {
            mFilterMember = null;
        } else if (filterMember != null && filterMember != mFilterMember) {
            String context;
            switch (mSelectedCalView) {
            case MONTH_CAL_VIEW:
                context = getMonthViewCreationContext();
                break;
            case BIRTHDAYS_CAL_VIEW:
                context = "Birthdays";
                break;
            case WEEK_CAL_VIEW:
            default:
                context = "Week View";
                break;
            }
            AnalyticsUtils.trackEventWithCreationContext(this, "Cal Filter Attendee",
                    AnalyticsUtils.makeCreationContext(context));
            mFilterMember = filterMember;
        }

        int colorIndex = 0;
        Household household = getHousehold();
        if (household != null) {
            colorIndex = household.getColorIndexForMember(mFilterMember);
            updateTitleBarBackground();
        }
        if (mShowButton != null) {
            FrameLayout icon = (FrameLayout) mShowButton.findViewById(R.id.icon);
            icon.removeAllViews();
            ActivityUtils.setupMemberAttendeeDot(icon, this, colorIndex);
        }
    }
    /**
     * Colors the title bar with a gradient between the two color variants the household gives for
     * the filter member.
     */
    private void updateTitleBarBackground() {
        mPageLayout.setBackgroundColorGradient(getHousehold().getColorForMember(mFilterMember, this),
                getHousehold().getColorForMember(mFilterMember, this, true));
    }

    @Override
    public void setupCobrand() {
        super.setupCobrand();
        // Done after the base class has re-colored the action bar and its buttons:
        updateTitleBarBackground();
    }

    /**
     * Returns null before a view is selected; setCalView replaces a null date with today.
     */
    private Date getActiveDate() {
        final CalendarListView current = getCurrentListView();
        Date retVal = null;
        if (current != null) {
            retVal = current.getActiveDate();
        }
        return retVal;
     }

    public Household getHousehold() {
        return mHousehold;
    }

    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
        // Declares calendar items as the only data type this screen shows.
        return new ResourceState.CoziDataType[] { ResourceState.CoziDataType.CALENDAR_ITEM };
    }

    @Override
    public void dataUpdated() {
        notifyDataSetChanged (true);
        final CalendarListView current = getCurrentListView();
        if (current != null) {
            current.updateActiveElements();
        }
    }

    @Override
    public void checkForErrors() {
        // Failed item updates are kept in mUpdateErrors, and a non-empty set opens the error
        // dialog. Dismissing it clears the failures in the provider and reloads.
        CalendarProvider provider = CalendarProvider.getInstance(getApplicationContext());
        mUpdateErrors = provider.getFailedCalendarItemUpdates();
        if (mUpdateErrors != null && mUpdateErrors.size() > 0) {
            doDialogShow(101);
        }
    }

    @Override
    protected void updateErrorDialogDismissed() {
        CalendarProvider.getInstance(getApplicationContext()).clearFailedCalendarItemUpdates();
        dataUpdated();
    }

    /**
     * Returns the day for the date, loading it from the provider for the
     * birthdays or all-items calendar if it is not cached.
     */
    public Day getDay(Date date) {
        // A cached Day whose item list is null is fetched again. The filter member goes to the
        // provider, so cached days match the current filter; changing the filter calls dataUpdated
        // to drop them.
        Day day = mDaysMap.get(date);
        if (day == null || day.getCalendarItems() == null) {
            CalendarProvider provider = CalendarProvider.getInstance(getApplicationContext());
            if (BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
                day = provider.getDay(date, mFilterMember, SelectedCalendarAPI.BIRTHDAYS_API);
            }
            else {
                day = provider.getDay(date, mFilterMember, SelectedCalendarAPI.ALL_ITEMS_API);
            }
            mDaysMap.put(date, day);
        }
        return day;
    }

    @Override
    protected int[] getButtonsToCobrand() {
        // Ids of the controls the base class recolors for the cobrand.
        return new int[] {
                        R.id.today,
                        R.id.btn_today,
                        R.id.btn_view_switch,
                        R.id.plus_button,
                        R.id.show,
                        R.id.natural_entry,
                        R.id.btn_expand,
                        R.id.btn_contract
                        };
    }

    @Override
    public boolean isEditActivity() {
        return false;
    }

    /**
     * Shared handler for list-window rows. Left and right always close the window on key-down, and
     * up closes it only on the first row. Other keys return false so focus moves normally.
     */
    protected abstract class ListClickHandler
implements View.OnClickListener, View.OnKeyListener {
        ListWindow mListWindow;
        boolean mIsFirst;

        public ListClickHandler(ListWindow listWindow, boolean isFirst) {
            mListWindow = listWindow;
            mIsFirst = isFirst;
        }

        public abstract void onClick(View v);

        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            boolean handled = false;
            if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || (keyCode == KeyEvent.KEYCODE_DPAD_UP && mIsFirst))
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                mListWindow.dismiss();
                handled = true;
            }
            return handled;
        }
    }

    /**
     * Index order matches the labels in onViewChangeClick: 0 birthdays, 1 month, and 2 or anything
     * else week.
     */
    protected class ViewChangeListClickHandler extends ListClickHandler {
        SelectedCalViewEnum mNewView;

        public ViewChangeListClickHandler(int index, ListWindow listWindow, boolean isFirst) {
            super(listWindow, isFirst);
            switch (index) {
            case 0:
                mNewView = BIRTHDAYS_CAL_VIEW;
                break;
            case 1:
                mNewView = MONTH_CAL_VIEW;
                break;
            case 2: default:
                mNewView = WEEK_CAL_VIEW;
                break;
            }
        }

        @Override
        public void onClick(View v) {
            // Logs with the context of the view being left, switches with animation, then closes
            // the window after 200 ms.
            ViewCalendarItemList.trackViewCalendarItemList(ViewCalendarItemList.this, mNewView, ViewCalendarItemList.this.mSelectedCalView.getCreationContext(ViewCalendarItemList.this), ViewCalendarItemList.daysOfWeekThatWillBeShown(ViewCalendarItemList.this));
            setCalView(mNewView, getActiveDate(), true);
            mListWindow.delayedDismiss(200);
        }
    }

    protected class ShowListClickHandler extends ListClickHandler {
        HouseholdMember mMember;

        public ShowListClickHandler(HouseholdMember member, ListWindow listWindow, boolean isFirst) {
            super(listWindow, isFirst);
            mMember = member;
        }

        @Override
        public void onClick(View v) {
            // Applies the member filter, reloads so the day cache is rebuilt for that member, then
            // closes the window after the animation duration.
            setFilterMember(mMember);
            dataUpdated();
            mListWindow.delayedDismiss(sAnimateDuration);
        }
    }

    /**
     * Popup holding a mini calendar that opens on the month of the first visible week with the
     * active date marked. Its next and previous buttons move only the mini calendar, not the
     * activity. mCal stays null when no list view is current.
     */
    private class MiniCalendarWindow extends CoziPopupWindow {
        private MiniCalendar mCal;

        private MiniCalendarWindow(Activity context, View anchor, boolean isLargeScreen) {
            super(context, anchor, !isLargeScreen, isLargeScreen, false);
            final CalendarListView current = getCurrentListView();
            if (current != null) {
                mCal = new MiniCalendar(ViewCalendarItemList.this, mContentView,
                    this, current.getLastDayForFirstVisibleWeek().getDate(), getActiveDate());
                mCal.setNextPrevNavigatesActivity(false);
            }
        }
        public MiniCalendar getCalendar() {
            return mCal;
        }
    }
}
