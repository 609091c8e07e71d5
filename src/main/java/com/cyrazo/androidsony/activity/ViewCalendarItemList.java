/*
 * Displays calendar items in one of three modes: a scrolling week list, a month grid hosted in a
 * ViewPager whose rows hold seven or two days, and a birthdays list. setCalView is the single
 * switch point: it hides the outgoing list, shows the incoming one, moves the active date across
 * and records the choice in shared preferences. Each list pulls its days through getDay, which
 * caches them in a date-keyed map that dataUpdated clears and that is handed over across
 * configuration changes. Scrolling calls back into updateActiveRange, which keeps the active date,
 * the subtitle and the sidebar mini calendar in step. A free-text entry field, which can be filled
 * by speech, jumps to a parsed date. Add, edit and view open other screens, and their results come
 * back through onActivityResult to reload the data.
 */
package com.cyrazo.androidsony.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
import android.view.animation.AnimationSet;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cyrazo.androidsony.CoziAndroid;
import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.cache.ResourceState.CoziDataType;
import com.cyrazo.androidsony.data.AccountFacade;
import com.cyrazo.androidsony.data.CalendarProvider;
import com.cyrazo.androidsony.data.CalendarProvider.SelectedCalendarAPI;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.data.HouseholdProvider;
import com.cyrazo.androidsony.data.ListProvider;
import com.cyrazo.androidsony.data.SubscriptionProvider;
import com.cyrazo.androidsony.model.CalendarItem;
import com.cyrazo.androidsony.model.CalendarItem.CalendarItemType;
import com.cyrazo.androidsony.model.Day;
import com.cyrazo.androidsony.model.Household;
import com.cyrazo.androidsony.model.HouseholdMember;
import com.cyrazo.androidsony.model.ListInfo;
import com.cyrazo.androidsony.model.ListItem;
import com.cyrazo.androidsony.model.ListModel;
import com.cyrazo.androidsony.model.Model;
import com.cyrazo.androidsony.model.ToDoDetails;
import com.cyrazo.androidsony.model.ToDoList;
import com.cyrazo.androidsony.model.ToDoListItem;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.AnalyticsUtils;
import com.cyrazo.androidsony.util.DateUtils;
import com.cyrazo.androidsony.util.IOUtils;
import com.cyrazo.androidsony.util.PreferencesUtils;
import com.cyrazo.androidsony.util.PreferencesUtils.CoziPreference;
import com.cyrazo.androidsony.util.StringUtils;
import com.cyrazo.androidsony.widget.AndroidPopupWindow;
import com.cyrazo.androidsony.widget.CalendarListView;
import com.cyrazo.androidsony.widget.CalendarListViewBirthdays;
import com.cyrazo.androidsony.widget.CalendarListViewMonth;
import com.cyrazo.androidsony.widget.CalendarListViewWeek;
import com.cyrazo.androidsony.widget.CalendarWeekDayClickListener;
import com.cyrazo.androidsony.widget.CoziPopupWindow;
import com.cyrazo.androidsony.widget.ListWindow;
import com.cyrazo.androidsony.widget.ListWindowItem;
import com.cyrazo.androidsony.widget.MiniCalendar;
import com.cyrazo.androidsony.widget.MonthViewPagerAdapter;
import com.cyrazo.androidsony.widget.PageLayout;
import com.cyrazo.androidsony.widget.QuickActionWindow;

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

/**
 * View appointment list.
 */
public class ViewCalendarItemList
        extends CoziBaseActivity
        implements ActivityUtils.DeleteConfirmationListener, MiniCalendar.MiniCalDatePicker {

    /**
     * Width in dp that the content area must exceed before showHideSidebar shows the sidebar; it
     * is compared against getContentViewWidthInDp.
     */
    private static final float sSidebarWidthThreshold = 600;

    //
    // fields
    //
    private CalendarListViewWeek mWeekList;
    /**
     * The three list views below are the three display modes; getCurrentListView picks one of them
     * from mSelectedCalView.
     */
    private CalendarListViewBirthdays mBirthdaysList;
    private ViewGroup mBirthdaysContainer;
    private ViewGroup mWeekDateHeader;
    private ViewGroup mBirthdaysDateHeader;
    /**
     * Created on the first subtitle click and reused afterwards; onSubtitleClick resynchronises it
     * before each show.
     */
    private MiniCalendarWindow mDropdownMiniCalWindow = null;
    /**
     * Stays null until initializeSidebar finds the sidebar table, so every minical update checks
     * it first.
     */
    private MiniCalendar mSidebarMinical = null;
    private String mAccountId;
    private Household mHousehold;
    /**
     * Null means no member filter. The value is passed to every day fetch in getDay and tints the
     * title bar.
     */
    private HouseholdMember mFilterMember = null;
    /**
     * Cache of fetched days keyed only by date. Entries fetched under one filter or calendar API
     * stay until the map is cleared, so any change of filter or API has to go through dataUpdated
     * to take effect.
     */
    private HashMap<Date, Day> mDaysMap;
    private EditText mNaturalInput = null;
    private View mNaturalEntryRow = null;
    private ViewGroup mNaturalButtons = null;
    private View mCancelNatural = null;
    private View mEnterNatural = null;
    private ViewGroup mSidebar = null;
    private TableLayout mMinicalTable = null;
    private ViewGroup mShowButton = null;
    private ImageView mExpandButton = null;
    private ImageView mContractButton = null;
    /**
     * Active date remembered when entering the birthdays view, so that leaving that view returns
     * to the same date.
     */
    private Date mNonBirthdaysActiveDate = null;

    /**
     * Duration in milliseconds of the month pager fade in and out.
     */
    private static final int sAnimateDuration = 200;
    /**
     * Request code for the speech recognizer; onActivityResult matches it to handle recognized
     * text.
     */
    private static final int VOICE_RECOG = 123;

    /** Month names and ordinal day words used by convertDates(). */
    private static String[] monthNames = {
    "january", "february", "march", "april", "may",
    "june", "july", "august", "september", "october",
    "november", "december"};
    /**
     * Lowercase month set tested by convertDates; input words are lowercased before lookup.
     */
    private static HashSet<String> months = new HashSet<String>(Arrays.asList(monthNames));
    /**
     * Index plus one gives the day number, so "first" maps to 1 and "ninth" maps to 9. Only these
     * nine words are recognised.
     */
    private static String[] wordDays = {"first", "second", "third", "fourth", "fifth", "sixth", "seventh", "eighth", "ninth"};
    private static Map<String, Integer> days = new HashMap<String, Integer>();
    static {
        // Fills the word-to-number map once, when the class loads.
        for (int i=0; i < wordDays.length; i++) {
            days.put(wordDays[i], i+1);
        }
    }

    @Override
    public CoziBaseActivity getActivity() {
        return this;
    }

    /**
     * Index of the month nav label that is currently bold, or -1 before updateMonthNav has run.
     */
    private int mLastMonth = -1;
    private static final String LOG_VIEW_APPOINTMENT_LIST = "ViewAppointmentList";
    /**
     * Shared preferences file that holds the last view, the preferred view and the
     * birthdays-expanded flag. The static helpers read it without an instance.
     */
    private static final String PREFERENCE_FILE_NAME = "com.cyrazo.androidsony.activity.ViewAppointmentList";

    protected static final DateFormat sDf = new SimpleDateFormat("yyyy-MM-dd");
    private static final int JUMP_DATE_DIALOG_ID = 3;
    
    /**
     * Null until the first setCalView call; getCurrentListView returns null while it is null.
     */
    private SelectedCalViewEnum mSelectedCalView = null;
    /**
     * Toggled by onContractClick and onExpandClick. It decides whether the birthdays list shows
     * its month nav and is passed to the list as its expanded state.
     */
    private boolean mBirthdaysExpanded = true;
    private boolean mSidebarInitialized = false;
    private boolean mShouldShowCoolDateDiffs = false;
    private boolean mDisableRangeUpdates = false;  // This lets us disable reflecting changes in the days shown via paging the list,
                                                   // so we can change the active date programatically
                                                   // (e.g. during the month animation).

    private List<View> mMonthNav = new ArrayList<View>();

    /**
     * Last subtitle text that was set, used to skip setSubtitle when the range text has not
     * changed.
     */
    private String mCurrentMonthRangeStr;

    /**
     * Intent extra keys shared with the edit and view screens; onActivityResult reads
     * CLEAR_FILTER_MEMBER_KEY, Day and IGNORE_YEAR_KEY from their results.
     */
    public static final String CLEAR_FILTER_MEMBER_KEY = "clearFilterMember";
    public static final String FROM_VIEW_KEY = "mSelectedCalView";
    public static final String FILTER_MEMBER_ID_KEY = "filterMemberId";
    public static final String IGNORE_YEAR_KEY = "ignoreYear";

    public static final String EXTRA_CREATION_CONTEXT = "ExtraCreationContext";
    
    private View mBirthdaysAddButton;

    /**
     * Set to false at the end of setupViews when no activity can handle speech recognition.
     * quickOptionsSetup then leaves out the microphone item.
     */
    private boolean speechIsEnabled = true;
    private QuickActionWindow quickOptions = null;
    private QuickActionWindow quickInputSuggestions = null;
    /**
     * The two popups are filled lazily on first display; these flags keep their items from being
     * added twice.
     */
    private boolean quickOptionsSetupDone = false;
    private boolean quickInputSuggestionsSetupDone = false;

    /**
     * Index 0 holds the seven-day adapter and index 1 the two-day adapter; both wrap the same
     * month list view.
     */
    private MonthViewPagerAdapter[] mViewPagerAdapters = new MonthViewPagerAdapter[2];

    private ViewPager mMonthPager;
    private CalendarListViewMonth mMonthList;
    private ViewGroup mMonthNavContainer;
    /**
     * Either 7 or 2. It selects the pager adapter, the number of month rows and the analytics
     * label.
     */
    private int mDaysInWeek = 7;
    /**
     * Column offset of the two-day view inside the week; setTwoDayOffset only accepts 0 through 5.
     */
    private int mTwoDayOffset = 0;
    

    /**
     * Request codes for the screens this activity starts; onActivityResult handles all three.
     */
    public static final int ACTIVITY_CREATE_CALITEM = 1;
    private static final int ACTIVITY_EDIT = ACTIVITY_CREATE_CALITEM + 1;
    private static final int ACTIVITY_VIEW = ACTIVITY_EDIT + 1;
    /**
     * Day detail popup. Most navigation actions dismiss it first through hidePopupDay.
     */
    private AndroidPopupWindow mPopupDay = null;
    /**
     * These keys are used both for the saved-instance Bundle and for the shared preferences file.
     */
    private static final String KEY_BIRTHDAYS_EXPANDED = "mBirthdaysExpanded";
    private static final String KEY_DAYS_IN_WEEK = "daysInWeek";
    private static final String KEY_TWO_DAY_OFFSET = "twoDayOffset";
    private static final String KEY_FILTER_MEMBER_ID = "filterMemberId";
    private static final String KEY_PREFERRED_VIEW_TYPE = "mSelectedCalView_Preferred";
    private static final String KEY_LASTVIEW_TYPE = "mSelectedCalView_Last";
    private static final String KEY_ACTIVE_DAY = "activeDay";
    private static final String KEY_NATURAL_TEXT = "naturalText";
    private CalendarWeekDayClickListener mDayClickListener = null;
    
    /**
     * Dismisses and forgets the day popup; calling it again when no popup is held does nothing.
     */
    public void hidePopupDay() {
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
     * Moves the month pager to the two-day adapter and selects the page for the offset. The target
     * page is computed again after mDaysInWeek changes because getStartDayOfWeek depends on it.
     * Both adapters drop their cached views so that pages are rebuilt with the new width.
     * ignoreNextUpdate is set before setAdapter so the adapter can skip the update that attaching
     * triggers. If the view is already two-day, only the page moves.
     */
    public void switchToTwoDayWeek(int twoDayOffset) {
        setTwoDayOffset(twoDayOffset);

        int selectedPage = getStartDayOfWeek();
        if (mDaysInWeek != 2) {
            mDaysInWeek = 2;
            selectedPage = getStartDayOfWeek();
            for (int i=0; i<mViewPagerAdapters.length; ++i) {
                mViewPagerAdapters[i].clearViews();
            }
            mViewPagerAdapters[1].ignoreNextUpdate();
            mMonthPager.setAdapter(mViewPagerAdapters[1]);
            AnalyticsUtils.trackEventWithOrientationAndContext(this, "Cal 2X2 View", "Month View");
        }
        mMonthPager.setCurrentItem(selectedPage, false);
    }
    
    /**
     * Counterpart of switchToTwoDayWeek. When already seven-day it goes back to page 1; otherwise
     * it clears both adapters, attaches adapter 0 and jumps to the page for the first-day shift.
     */
    public void switchToSevenDayWeek() {
        int selectedPage = 1;
        if (mDaysInWeek != 7) {
            mDaysInWeek = 7;
            selectedPage = getStartDayOfWeek();
            for (int i=0; i<mViewPagerAdapters.length; ++i) {
                mViewPagerAdapters[i].clearViews();
            }
            mViewPagerAdapters[0].ignoreNextUpdate();
            mMonthPager.setAdapter(mViewPagerAdapters[0]);
            AnalyticsUtils.trackEventWithOrientationAndContext(this, "Cal Month View", "2x2 View");
        }
        mMonthPager.setCurrentItem(selectedPage, false);
    }
    
    
    /**
     * Pager page for the current layout: first-day shift plus one, plus the two-day offset in
     * two-day mode. For example a shift of 2 and an offset of 3 give page 6 in two-day mode and
     * page 3 in seven-day mode. Before the month list exists it returns 1.
     */
    private int getStartDayOfWeek() {
        if (mMonthList == null) return 1;
        int selectedPage = 1;
        if (mDaysInWeek == 2) {
            selectedPage = mMonthList.getMonthAdapter().getFirstDayShift() + mTwoDayOffset + 1;
        } else {
            selectedPage = mMonthList.getMonthAdapter().getFirstDayShift() + 1;
        }
        return selectedPage;
    }

    public int getFirstDayShift() {
        return mMonthList.getMonthAdapter().getFirstDayShift();
    }

    public void setTwoDayOffset(int offset) {
        // Values outside 0 to 5 are ignored and leave the previous offset in place.
        if (offset >= 0 && offset < 6) mTwoDayOffset = offset;
    }
    
    public int getTwoDayOffset() {
        return mTwoDayOffset;
    }
    
    /**
     * Five rows in seven-day mode and two rows in two-day mode.
     */
    public int getMonthViewRows() {
        int monthRows = 5;
        if (mDaysInWeek == 2) monthRows = 2;
        return monthRows;
    }
    
    public CalendarWeekDayClickListener getDayClickListener() {
        // Created lazily on first request and then shared by every caller.
        if (mDayClickListener == null) {
            mDayClickListener = new CalendarWeekDayClickListener(this);
        }
        return mDayClickListener;
    }
    
    @Override
    public void onBackPressed() {
        if (mPopupDay != null && mPopupDay.isShowing()) {
            hidePopupDay();
        } else if (SelectedCalViewEnum.MONTH_CAL_VIEW.equals(mSelectedCalView) && mDaysInWeek == 2) {
            getMonthListView().zoomOut();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stores the view ordinal as the last view, so that the next onNewIntent or onCreate without
     * saved state opens it.
     */
    public static void setViewLast(Context context, SelectedCalViewEnum viewToSet) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit(); 
        editor.putInt(KEY_LASTVIEW_TYPE, viewToSet.ordinal());
        editor.commit();
    }

    /**
     * Reads the preferred view, which only ever holds week or month because birthdays is never
     * written as preferred. A missing value gives ordinal 0, the week view.
     */
    public static SelectedCalViewEnum getViewPreference(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
        int ordinal = prefs.getInt(KEY_PREFERRED_VIEW_TYPE, 0);
        return SelectedCalViewEnum.getFromOrdinal(ordinal);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
        int ordinal = prefs.getInt(KEY_LASTVIEW_TYPE, 0);
        if (mSelectedCalView.ordinal() != ordinal) {
            setCalView(SelectedCalViewEnum.getFromOrdinal(ordinal), getActiveDate(), true);
        }
    }

    /**
     * Predicts the initial view so onCreate can log it before the views exist. Because
     * isBirthdaysOKToShowAutomatically returns false, the stored last view decides.
     */
    public static SelectedCalViewEnum viewThatWillBeShown(CoziBaseActivity activity) {
        SelectedCalViewEnum scve;
        if (isBirthdaysOKToShowAutomatically(activity)) {
            scve = SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW;
        } else {
            SharedPreferences prefs = activity.getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
            int ordinal = prefs.getInt(KEY_LASTVIEW_TYPE, 0);
            scve = SelectedCalViewEnum.getFromOrdinal(ordinal);
        }
        return scve;
    }
    
    /**
     * Stored day count, defaulting to 7, used only for analytics labels.
     */
    public static int daysOfWeekThatWillBeShown(CoziBaseActivity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
        int daysInWeek = prefs.getInt(KEY_DAYS_IN_WEEK, 7);
        return daysInWeek;
    }
    
    /**
     * Chooses the analytics event name from the view and, for the month view, from the day count
     * (2 gives the 2X2 event).
     */
    public static void trackViewCalendarItemList(CoziBaseActivity activity, SelectedCalViewEnum newCalView, String creationContext, int daysInWeek) {
        if (SelectedCalViewEnum.MONTH_CAL_VIEW.equals(newCalView)) {
            if (daysInWeek == 2) {
                AnalyticsUtils.trackEventWithOrientationAndContext(activity, "Cal 2X2 View", creationContext);
            } else {
                AnalyticsUtils.trackEventWithOrientationAndContext(activity, "Cal Month View", creationContext);
            }
        } else if (SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(newCalView)) {
            AnalyticsUtils.trackEventWithOrientationAndContext(activity, "Cal Birthdays View", creationContext);
        } else {
            AnalyticsUtils.trackEventWithOrientationAndContext(activity, "Cal Week View", creationContext);
        }
    }
    
    @Override
    public void performBirthdaysClick( String creationContext ) {
        trackViewCalendarItemList(ViewCalendarItemList.this, SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW, mSelectedCalView.getCreationContext(this), daysOfWeekThatWillBeShown( ViewCalendarItemList.this ));
        ViewCalendarItemList.this.setCalView( SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW, getActiveDate(), true );
    }
    
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        
        boolean clearIntent = false;
        if (!StringUtils.isNullOrEmpty(getIntent().getStringExtra(EXTRA_CREATION_CONTEXT))) {
            SelectedCalViewEnum scveToTrack = viewThatWillBeShown(this);
            trackViewCalendarItemList(this, scveToTrack, getIntent().getStringExtra(EXTRA_CREATION_CONTEXT), daysOfWeekThatWillBeShown(this));
            clearIntent = true;
        }

        // A non-empty initial JSON extra opens the item editor straight away, passing the JSON and
        // the creation context on.
        String createExtra = getIntent().getStringExtra("extraInitialJson");
        if (!StringUtils.isNullOrEmpty(createExtra)) {
            Intent createIntent = new Intent(getApplication(), EditCalendarItem.class);
            createIntent.putExtra("extraInitialJson", createExtra);
            createIntent.putExtra(EXTRA_CREATION_CONTEXT, getIntent().getStringExtra(EXTRA_CREATION_CONTEXT));
            startActivityForResult(createIntent, ACTIVITY_CREATE_CALITEM);
            clearIntent = true;
        }
        if (clearIntent) {
            setIntent(new Intent(this, ViewCalendarItemList.class));
        }

        ActivityUtils.verifyAuthentication(this, true);

        setupData();
        setupViews(savedInstanceState);
    }

    @Override
    protected boolean useSponsorshipBar() {
        return true;
    }
    
    @Override
    public String getAdvertisingProductArea() {
        return "calendar";
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        outState.putInt( KEY_DAYS_IN_WEEK, mDaysInWeek );
        outState.putInt( KEY_TWO_DAY_OFFSET, mTwoDayOffset );
        outState.putLong( KEY_ACTIVE_DAY, getActiveDate().getTime() );
        outState.putInt( KEY_LASTVIEW_TYPE, ((mSelectedCalView == null) ? 0 : mSelectedCalView.ordinal()) );
        if ((mSelectedCalView != null) && (mSelectedCalView != SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW)) {
            outState.putInt( KEY_PREFERRED_VIEW_TYPE, mSelectedCalView.ordinal() );
        }
        outState.putBoolean( KEY_BIRTHDAYS_EXPANDED, mBirthdaysExpanded );

        if (mFilterMember != null) {
            outState.putString( KEY_FILTER_MEMBER_ID, mFilterMember.getId() );
        }

        // Unsent free text is kept so setupViews can put it back in the entry field.
        if (mNaturalInput != null) {
            String text = mNaturalInput.getText().toString();
            if ( !StringUtils.isNullOrEmpty( text ) ) {
                outState.putString( KEY_NATURAL_TEXT, text );
            }
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit(); 
        editor.putInt(KEY_LASTVIEW_TYPE, ((mSelectedCalView == null) ? 0 : mSelectedCalView.ordinal()));
        if ( (mSelectedCalView != null) && (mSelectedCalView != SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW) ) {
            editor.putInt(KEY_PREFERRED_VIEW_TYPE, mSelectedCalView.ordinal());
        }
        editor.putBoolean(KEY_BIRTHDAYS_EXPANDED, mBirthdaysExpanded);
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        AccountFacade accountFacade = new AccountFacade();
        AccountFacade.Credentials creds = accountFacade.checkCredentials(this);

        if (creds != null) {
            // If credentials has changed, re-load all data
            if ((mAccountId != null) && (!mAccountId.equals(creds.getAccountId()))) {
                setupData();
            }
            else {
                mHousehold = HouseholdProvider.getInstance(this).getHousehold();
            }

            mAccountId = creds.getAccountId();
            updateTitleBarBackground();
            showHideSidebar(true);
            dataUpdated();
        }
    }

    /**
     * Click handler that jumps to the current date.
     */
    public void scrollToToday(View v) {
        setActiveDateRequest(new Date());
    }

    /**
     * Closes the day popup and asks the current list to move to the date; with no list selected
     * yet the request is dropped.
     */
    public void setActiveDateRequest(Date newDate) {
        hidePopupDay();
        CalendarListView current = getCurrentListView();
        if (current != null) {
            current.setActiveDateRequest(newDate);
        }
    }

    /**
     * Starts free-form speech recognition; the text comes back to onActivityResult under
     * VOICE_RECOG.
     */
    public void speechInput(View view) {
        Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        startActivityForResult(speech, VOICE_RECOG);
        //Analytics.
        AnalyticsUtils.trackEventWithCreationContext(this, "Cal Speech", "Natural Language");
    }


    /**
     * Binds the views, sets the header gradients, builds the month pager and the free-text entry,
     * then picks the initial view from saved state or from preferences and applies it through
     * setCalView. mHousehold must already be set because the view switch visibility and the gating
     * depend on it.
     */
    private void setupViews(Bundle savedInstanceState) {
        mCurrentPage = PageLayout.CurrentPage.Calendar;

        setContentView(R.layout.calendar, R.layout.calendar_content, R.layout.calendar_toolbar);

        CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
        
        mWeekList = (CalendarListViewWeek) findViewById(R.id.week_list);
        mBirthdaysList = (CalendarListViewBirthdays) findViewById(R.id.birthdays_list);
        mBirthdaysContainer = (ViewGroup) findViewById(R.id.birthdays_container);
        mMonthNavContainer = (ViewGroup) findViewById(R.id.month_nav);
        mWeekDateHeader = (ViewGroup) findViewById(R.id.week_date_header);
        mBirthdaysDateHeader = (ViewGroup) findViewById(R.id.birthdays_date_header);

        // Exactly twelve month nav labels; updateMonthNav indexes this list by month number, so
        // the order must be month1 to month12.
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
        
        int[] colors = new int[] {
                cobrandProvider.getDateHeaderStart(),
                cobrandProvider.getDateHeaderStop()
            };

        // Two separate drawables are made for the two headers rather than one shared instance.
        GradientDrawable g1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        GradientDrawable g2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        
        mWeekDateHeader.setBackgroundDrawable(g1);
        mBirthdaysDateHeader.setBackgroundDrawable(g2);
        
        mWeekList.setupHeaderView(mWeekDateHeader);

        mBirthdaysList.setDividerHeight(0);
        mBirthdaysList.setupHeaderView(mBirthdaysDateHeader);
        // Show the Calendar view switch button.
        if ( mHousehold.isUpsell() || mHousehold.isMonthViewFeatureAllowed() ) {
            findViewById(R.id.btn_view_switch).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btn_view_switch).setVisibility(View.GONE);
        }
        
        // One month list view is inflated here and shared by both pager adapters, which build
        // seven-day and two-day pages on top of it.
        mMonthList = (CalendarListViewMonth) getLayoutInflater().inflate(R.layout.calendar_month_view, null, false);
        mViewPagerAdapters[0] = new MonthViewPagerAdapter(7, mMonthList);
        mViewPagerAdapters[1] = new MonthViewPagerAdapter(2, mMonthList);

        mMonthPager = (ViewPager) findViewById(R.id.month_pager);
        mMonthPager.setAdapter(mViewPagerAdapters[0]);
        // The pager starts on page 1 without animation.
        mMonthPager.setCurrentItem(1, false);

        mSidebar = (ViewGroup) findViewById(R.id.sidebar_wrap);
        mNaturalButtons = (ViewGroup) findViewById(R.id.natural_buttons);
        mCancelNatural = findViewById(R.id.cancel_natural);
        mEnterNatural = findViewById(R.id.natural_button);
        mNaturalEntryRow = findViewById(R.id.natural_row);
        mShowButton = (ViewGroup) findViewById(R.id.show);
        mExpandButton = (ImageView) findViewById(R.id.btn_expand);
        mContractButton = (ImageView) findViewById(R.id.btn_contract);
        mNaturalInput = (EditText) findViewById(R.id.natural_entry);
        // Both popups are anchored to the entry field and created only once; their items are added
        // later, on first display.
        if (quickOptions == null) {
            quickOptions = new QuickActionWindow(getActivity(), mNaturalInput, true);
        }
        if (quickInputSuggestions == null) {
            quickInputSuggestions = new QuickActionWindow(getActivity(), mNaturalInput, true);
        }
        
        // The entry listeners are installed only when online at creation time; otherwise the whole
        // entry row is hidden.
        if (IOUtils.isConnected(this) && mNaturalInput != null) {
            mNaturalInput.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (quickOptions != null && !quickOptions.isShowing()) {
                        showSpeechInputTips(v);
                    }
                }
            });
            mNaturalInput.setOnKeyListener( new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean consumed = false;
                    // Acts only on the key-up of Enter, so one press submits once. The field is
                    // emptied and the keyboard closed after the text is handed over.
                    if ( (keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP) ) {
                        String naturalText = mNaturalInput.getText().toString().trim();
                        naturalLanguageCall( naturalText );
                        mNaturalInput.setText( "" );
                        closeKeyboard(mNaturalInput);
                        consumed = true;
                    }
                    return consumed;
                }
            } );
        } else {
            mNaturalEntryRow.setVisibility(View.GONE);
        }

        // Defaults used when there is no saved state: week view, today's date (filled in by
        // setCalView from a null date) and no filter.
        SelectedCalViewEnum newCalView = SelectedCalViewEnum.WEEK_CAL_VIEW;
        Date activeDate = null;
        HouseholdMember filterMember = null;

        if ( savedInstanceState != null ) {

            
            long milli = savedInstanceState.getLong( KEY_ACTIVE_DAY );
            // A missing or non-positive saved time falls back to now.
            if ( milli > 0 ) {
                activeDate = new Date( milli );
            } else {
                activeDate = new Date();
            }

            if (isBirthdaysOKToShowAutomatically(getActivity())) {
                newCalView = SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW;
            } else {
                newCalView = SelectedCalViewEnum.getFromOrdinal( savedInstanceState.getInt( KEY_LASTVIEW_TYPE, 0 ) );
            }

            mBirthdaysExpanded = savedInstanceState.getBoolean(KEY_BIRTHDAYS_EXPANDED, true);

            
            // In month view only the two-day layout needs restoring here. The other views get
            // their saved date applied through a posted Runnable, which runs after the current
            // message finishes, so after setCalView below has selected the list.
            if (SelectedCalViewEnum.MONTH_CAL_VIEW.equals( newCalView )) {
                int twoDayOffset = savedInstanceState.getInt(KEY_TWO_DAY_OFFSET);
                int daysInWeek = savedInstanceState.getInt(KEY_DAYS_IN_WEEK, mDaysInWeek);
                if (daysInWeek == 2) switchToTwoDayWeek(twoDayOffset);
            } else if (activeDate != null) {
                final Date date = activeDate;
                new Handler().post(new Runnable() {
                    public void run() {
                        setActiveDate(date);
                    }
                });
            }

            String text = savedInstanceState.getString(KEY_NATURAL_TEXT);
            if ( !StringUtils.isNullOrEmpty(text) ) mNaturalInput.setText( text );

            // The filter is restored by member id; an id the household no longer knows yields
            // whatever getMember returns, which setFilterMember then receives.
            String filterMemberId = savedInstanceState.getString(KEY_FILTER_MEMBER_ID);
            if (filterMemberId != null) {
                filterMember = getHousehold().getMember(filterMemberId);
            }
            
        } else {
            SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
            if (isBirthdaysOKToShowAutomatically(this)) {
                newCalView = SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW;
            } else {
                newCalView = SelectedCalViewEnum.getFromOrdinal(prefs.getInt(KEY_LASTVIEW_TYPE, 0));
            }
            mBirthdaysExpanded = prefs.getBoolean(KEY_BIRTHDAYS_EXPANDED, true);
        }

        setCalView( newCalView, activeDate, false );
        setFilterMember( filterMember );
        // Speech is disabled when no installed activity answers the recognition intent.
        PackageManager pm = this.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if(activities.size() == 0)
        {
          speechIsEnabled = false;
          //free form speech not supported
        }
    }

    /**
     * Large screens always get the popups; on smaller screens they appear only in portrait.
     */
    public void showSpeechInputTips(View view) {
        if (mPageLayout.isLargeScreenDevice() || getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            if (mPageLayout.isLargeScreenDevice()) {
                tipsAndSpeechInputPopUps(view);
            }
        } else {
            tipsAndSpeechInputPopUps(view);
        }
    }

    /**
     * Skips showing while the activity finishes or has no window. Both popups are filled on first
     * use, and the options popup is shown just below the entry field with its arrow.
     */
    private void tipsAndSpeechInputPopUps(View view) {
        if (!isFinishing() && getWindow() != null) {
            if(!quickInputSuggestionsSetupDone) {
                quickInputSuggestionsSetup();
            }
            if(!quickOptionsSetupDone) {
                quickOptionsSetup();
            }
            
            int[] coord = getOffset();
            quickOptions.showAtLocation(mNaturalInput, Gravity.NO_GRAVITY, coord[0], coord[1]);
            quickOptions.showArrow(true, 3, mNaturalInput.getHeight());
        }
    }

    /**
     * Fills the tips popup once with the styled tips text, using 18 sp text on large screens and
     * 14 sp otherwise. The hyperlink click dismisses it after 500 ms.
     */
    private void quickInputSuggestionsSetup() {
        quickInputSuggestionsSetupDone = true;
        quickInputSuggestions.setFocusable(false);
        int textSize = 14;
        if (this.mPageLayout.isLargeScreenDevice()) {
            textSize = 18;
        }
        quickInputSuggestions.addStyledTextItemWithHyperlink(tipsText(quickInputSuggestions), true, "Learn more", textSize, new OnClickListener() {
            @Override
            public void onClick(View v) {
                quickInputSuggestions.delayedDismiss(500);
            }});
    }

    /**
     * Fills the options popup once. The suggestions item swaps this popup for the tips popup at
     * the same offset. A microphone item follows only when speech recognition is available, with a
     * text label on large screens.
     */
    private void quickOptionsSetup() {
        quickOptionsSetupDone = true;
        quickOptions.setFocusable(false);
        quickOptions.addTextItem(R.string.qa_suggestions, 14, new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                quickOptions.dismiss();
                int[] coord = getOffset();
                quickInputSuggestions.showAtLocation(mNaturalInput, Gravity.NO_GRAVITY, coord[0], coord[1]);
                quickInputSuggestions.showArrow(true, 3, mNaturalInput.getHeight());

                AnalyticsUtils.trackEvent(ViewCalendarItemList.this, "Cal Natural Lang Tips");
            }});
        if (speechIsEnabled) {
            quickOptions.addSeparatorItem();
            OnClickListener l = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    speechInput(v);
                    quickOptions.delayedDismiss(500);
                }
            };
            if (mPageLayout.isLargeScreenDevice()) {
                quickOptions.addMicrophoneItemWithText(14, l);
            } else {
                quickOptions.addMicrophoneItem(l);
            }
        }
    }

    /**
     * Builds the tips body from a bold heading, an optional clickable "(Learn more)" span that
     * closes the popup and keyboard and opens the help page in the in-app web view, and the tips
     * string resource read as HTML.
     */
    private SpannableStringBuilder tipsText(final QuickActionWindow quickInputSuggestions) {
        String url = freeFormEntryLearnMoreUrl( CobrandProvider.getInstance(this) );
        Spanned intro = Html.fromHtml("<b>"+ getString(R.string.qa_suggestions) +"</b> ");              
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
        spanBuilder.append(intro);
        if (url != null) {
            final String f_url = url;
            ClickableSpan click = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    quickInputSuggestions.delayedDismiss(100);
                    closeKeyboard(mNaturalInput);
                    CoziWebView.showWebView(ViewCalendarItemList.this, f_url, getResources().getString(R.string.header_learn_more));
                }
            };
            SpannableString learnMore = new SpannableString("(Learn more)");
            learnMore.setSpan(click, 0, learnMore.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);      
            spanBuilder.append(learnMore);
        }
        SpannableString tips = new SpannableString(Html.fromHtml(getString(R.string.tips)));
        spanBuilder.append(tips);
        return spanBuilder;
    }

    /**
     * Uses the cobrand help address and falls back to LEARN_MORE_FREE_FORM_ENTRY_URL when that is
     * null or empty.
     */
    private String freeFormEntryLearnMoreUrl(CobrandProvider cobrandProvider) {
        String url = cobrandProvider.getLearnMoreFreeFormEntryUrl();
        if (StringUtils.isNullOrEmpty(url)) {
            url = LEARN_MORE_FREE_FORM_ENTRY_URL;
        }
        return url;
    }

    /**
     * Screen position for the popups. x is the field's left edge minus its height and y is its top
     * plus its height, and both are shifted down by the sponsorship bar height when that bar
     * exists. A field at (40, 300) with height 50 and a 60 px bar gives (50, 410).
     */
    private int[] getOffset() {
        int[] res = new int[2];
        int[] coord = new int[2];
        mNaturalInput.getLocationOnScreen(coord);                   
        res[0] = coord[0] - mNaturalInput.getHeight();                  
        res[1] = coord[1] + mNaturalInput.getHeight(); // Right below the natural input

        View sponsorshipBar = findViewById(R.id.sponsorship_bar_container);
        if (sponsorshipBar != null) {
            res[0] += sponsorshipBar.getHeight();
            res[1] += sponsorshipBar.getHeight();
        }
        return res;
    }

    /**
     * Clears the entry, closes the keyboard and restores the idle button state.
     */
    public void cancelNatural( View v ) {
        mNaturalInput.setText( null );
        closeKeyboard(mNaturalInput);
        showButtons( false );
    }

    @Override
    public void keyboardStateChanged( boolean keyboardIsUp )
    {
        super.keyboardStateChanged( keyboardIsUp );
        showButtons( keyboardIsUp );

        if ( (keyboardIsUp) && (quickOptions != null && !quickOptions.isShowing()) ) {
            showSpeechInputTips(mNaturalInput);
        } else if (!keyboardIsUp) {
            if (quickOptions != null && quickOptions.isShowing())    quickOptions.dismiss();
            if (quickInputSuggestions != null && quickInputSuggestions.isShowing()) quickInputSuggestions.dismiss();
        }
    }

    /**
     * The idle button group shows only with an empty field and the keyboard down. The cancel
     * button shows when there is text or the keyboard is up. Non-empty text also reopens the
     * keyboard.
     */
    private void showButtons( boolean keyboardIsUp ) {
        boolean input = !mNaturalInput.getText().toString().equals( "" );
        if( mNaturalButtons != null ) {
            mNaturalButtons.setVisibility( !input && !keyboardIsUp ? View.VISIBLE : View.GONE );
        }
        if ( (mCancelNatural != null) || (mEnterNatural != null) ) {
            mCancelNatural.setVisibility( (input || keyboardIsUp) ? View.VISIBLE : View.GONE );
            if ( input ) openKeyboard(mNaturalInput);
        }
    }

    /**
     * Fades the month pager from half to full opacity. Its end re-enables range updates that
     * setMonthView disabled and recomputes the visible range.
     */
    private AnimationSet getMonthInAnimations() {
        AnimationSet monthIn = new AnimationSet( false );
        Animation fadeIn = new AlphaAnimation(0.5f, 1.0f);
        fadeIn.setDuration( sAnimateDuration );
        fadeIn.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart( Animation animation ) {}
            @Override
            public void onAnimationRepeat( Animation animation ) {}
            @Override
            public void onAnimationEnd( Animation animation ) {
                mDisableRangeUpdates = false;
                updateActiveRange( false );
            }
        } );
        monthIn.addAnimation(fadeIn);
        return monthIn;
        
    }
    /**
     * Fades the month pager to half opacity, then hides it. At the end it also re-enables range
     * updates and recomputes the range for the list now shown.
     */
    private AnimationSet getMonthOutAnimations() {
        AnimationSet monthOut = new AnimationSet( false );
        Animation fadeOut = new AlphaAnimation(1.00f, 0.5f);
        fadeOut.setDuration( sAnimateDuration );
        monthOut.addAnimation(fadeOut);
        fadeOut.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart( Animation animation ) {}
            @Override
            public void onAnimationRepeat( Animation animation ) {}
            @Override
            public void onAnimationEnd( Animation animation ) {
                mMonthPager.setVisibility( View.GONE );
                mDisableRangeUpdates = false;
                updateActiveRange( false );
            }
        } );
        return monthOut;
        
    }

    /**
     * Switches display mode. Nothing happens when the requested view is already current or the
     * entry views are not bound yet. Month and birthdays first pass their feature gate and fall
     * back to week when refused. The outgoing view is then hidden, mSelectedCalView is updated,
     * the incoming view is shown with the date applied, and the choice is persisted. A null date
     * means today.
     */
    public void setCalView( SelectedCalViewEnum newCalView, Date date, boolean useAnimations ) {
        if (date == null) {
            date = new Date();
        }
        boolean switchingToOrFromBirthdaysView = false;
        if ( (newCalView != null) && !newCalView.equals( mSelectedCalView ) &&  (mNaturalInput != null) && (mNaturalEntryRow != null) && (mShowButton != null) && (mExpandButton != null) && (mContractButton != null) ) {
            switch (newCalView) {
                case MONTH_CAL_VIEW:
                    // The requested mode is replaced by week when the gate refuses. If week is
                    // already current, the check below makes the whole call do nothing.
                    if (!setMonthView(true, date, useAnimations)) { 
                        newCalView = SelectedCalViewEnum.WEEK_CAL_VIEW;
                    }
                break;
                case BIRTHDAYS_CAL_VIEW:
                    if (!showBirthdaysTips()) {
                        newCalView = SelectedCalViewEnum.WEEK_CAL_VIEW;
                    }
                break;
            }
            // mSelectedCalView still names the outgoing view here; it is updated only after the
            // old view has been hidden.
            if (!newCalView.equals( mSelectedCalView )) {
                if ( mSelectedCalView != null ) {
                    switch (mSelectedCalView) {
                        case MONTH_CAL_VIEW:
                            // Fades the month pager out and shows the agenda area again; the date
                            // argument is unused when leaving month view.
                            setMonthView(false, null, true);
                            break;
                        case BIRTHDAYS_CAL_VIEW:
                            switchingToOrFromBirthdaysView = true;
                            mBirthdaysContainer.setVisibility( View.GONE );
                            // Leaving birthdays returns to the date saved on entry rather than the
                            // birthday list's own date.
                            if (mNonBirthdaysActiveDate != null) {
                                date = mNonBirthdaysActiveDate;
                            }
                            break;
                        default:
                            mWeekList.setVisibility( View.GONE );
                            mWeekDateHeader.setVisibility( View.GONE );
                            break;
                    }
                }
    
                // Must be set before setActiveDate below so that getCurrentListView returns the
                // new list.
                mSelectedCalView = newCalView;
    
                // update the title and the natural language hint
                String newText = null;
    
                boolean connected = IOUtils.isConnected( this );
    
                boolean saveThisView = false;
    
                switch (mSelectedCalView)
                {
                case MONTH_CAL_VIEW:
                    newText = getString(R.string.set_month_view);
                    saveThisView = true;
    
                    mNaturalInput.setHint( getString( R.string.label_natural ) );
                    mNaturalEntryRow.setVisibility( connected ? View.VISIBLE : View.GONE );
                    mShowButton.setVisibility( View.VISIBLE );
                    mExpandButton.setVisibility( View.GONE );
                    mContractButton.setVisibility( View.GONE );
                    setActiveDate( date );
                    break;
                case BIRTHDAYS_CAL_VIEW:
                    // Saves the date being left, for the return trip handled above.
                    mNonBirthdaysActiveDate = date;
                    switchingToOrFromBirthdaysView = true;
                    setBirthdaysView(true, date);
                    newText = getString( R.string.set_birthdays_view );
    
                    mNaturalInput.setHint( getString( R.string.label_natural_birthday ) );
                    mNaturalEntryRow.setVisibility( View.GONE );
                    mShowButton.setVisibility( View.GONE );
                    if ( mBirthdaysExpanded ) {
                        mExpandButton.setVisibility( View.GONE );
                        mContractButton.setVisibility( View.VISIBLE );
                        mMonthNavContainer.setVisibility(View.VISIBLE);
                        } else {
                        mExpandButton.setVisibility( View.VISIBLE );
                        mContractButton.setVisibility( View.GONE );
                        mMonthNavContainer.setVisibility(View.GONE);
                    }
    
                    // Clear Member Filter
                    mFilterMember = null;

                    mPageLayout.setSubtitle(newText, false);
                    mCurrentMonthRangeStr = newText;
                    
                    mBirthdaysContainer.setVisibility( View.VISIBLE );
                    // Starts the birthday list at the date of its first item, then asks it to
                    // scroll to today.
                    mBirthdaysList.setActiveDate(mBirthdaysList.getCalendarAdapter().getFirstDayForItem(0).getDate(), true);
                    mBirthdaysList.requestScrollToToday();
                    break;
                default:
                    newText = getString(R.string.set_week_view);
                    saveThisView = true;
    
                    mNaturalInput.setHint( getString(R.string.label_natural ) );
                    mNaturalEntryRow.setVisibility( connected ? View.VISIBLE : View.GONE );
                    mShowButton.setVisibility( View.VISIBLE );
                    mExpandButton.setVisibility( View.GONE );
                    mContractButton.setVisibility( View.GONE );
                    mWeekList.setVisibility( View.VISIBLE );
                    mWeekDateHeader.setVisibility( View.VISIBLE );
                    setActiveDate( date );
                    break;
                }
    
                // The last view is always stored, while the preferred view is stored only for week
                // and month, so the preferred value never becomes birthdays.
                SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit(); 
                editor.putInt(KEY_LASTVIEW_TYPE, mSelectedCalView.ordinal());
                if ( saveThisView ) editor.putInt(KEY_PREFERRED_VIEW_TYPE, mSelectedCalView.ordinal());
                editor.putBoolean(KEY_BIRTHDAYS_EXPANDED, mBirthdaysExpanded);
                editor.commit();
    
    
                showHideSidebar(false);
                setFilterMember(mFilterMember);
    
                TextView b = (TextView) findViewById( R.id.view_switch );
                b.setText( newText );
    
                // The day cache is keyed only by date, so switching to or from birthdays, which
                // uses a different calendar API, forces a reload.
                if (switchingToOrFromBirthdaysView) dataUpdated();
            }
        }
    }
    
    /**
     * Shows the entry row only for week and month views and only when online.
     */
    public void checkConnectivity()
    {
        super.checkConnectivity();
        boolean canShowNaturalRow = false;
        if ( (mSelectedCalView == SelectedCalViewEnum.WEEK_CAL_VIEW) || (mSelectedCalView == SelectedCalViewEnum.MONTH_CAL_VIEW) ) {
            canShowNaturalRow = IOUtils.isConnected( this );
        }
        mNaturalEntryRow.setVisibility( canShowNaturalRow ? View.VISIBLE : View.GONE );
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
     * Applies the month-view feature gate and, when allowed, shows or hides the pager. In upsell
     * mode without the feature or a pending purchase it shows the upsell tips and returns false.
     * When the feature is allowed or a purchase is pending it shows the first-use tips once, moves
     * the date, and animates the pager when a sidebar exists. In any other case it returns false
     * without changes.
     */
    private boolean setMonthView(boolean isMonthView, Date date, boolean useAnimations) {
        boolean allowedToUseMonthView = false;
        SubscriptionProvider prov = SubscriptionProvider.getInstance(this);
        String URLBase = CobrandProvider.getInstance(this).getUpsellURLBase() + "-monthviewtip";
        if ( mHousehold.isUpsell() && !mHousehold.isMonthViewFeatureAllowed() && !prov.isPurchasePending() ) {
            MonthViewWizard.showMonthViewTips( this, false, URLBase );
        } else if ( mHousehold.isMonthViewFeatureAllowed() || prov.isPurchasePending() ) {
            allowedToUseMonthView = true;
            if ( !PreferencesUtils.getBoolean( this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_MONTH_VIEW_TIPS, false ) ) {
                PreferencesUtils.putBoolean( this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_MONTH_VIEW_TIPS, true);
                MonthViewWizard.showMonthViewTips( this, true, URLBase );
            }
            // While switching into month view, mSelectedCalView still names the old view, so this
            // sets the date on the outgoing list; setCalView sets it again on the month list
            // afterwards.
            if (date == null) date = getActiveDate();
            if (date != null) {
                if (mSidebar != null) {
                    // Blocks updateActiveRange until the fade animation ends, so scrolling caused
                    // by the programmatic date change does not overwrite the active date.
                    mDisableRangeUpdates = true;
                }
                setActiveDate(date);
            }
            if (isMonthView) {
                if (mSidebar != null) {
                    mMonthPager.startAnimation( getMonthInAnimations() );
                }
                mMonthPager.setVisibility( View.VISIBLE );
                View agendaWrap = findViewById(R.id.agenda_wrap);
                if (agendaWrap != null) agendaWrap.setVisibility( View.GONE );
            } else {
                if (mSidebar != null) {
                    mMonthPager.startAnimation( getMonthOutAnimations() );
                } else {
                    mMonthPager.setVisibility( View.GONE );
                }
                View agendaWrap = findViewById(R.id.agenda_wrap);
                if (agendaWrap != null) agendaWrap.setVisibility( View.VISIBLE );
            }
        }
        return allowedToUseMonthView;
    }

    /**
     * Sets the active date on the current list when a date is given; with a null date nothing is
     * changed.
     */
    public void setBirthdaysView(boolean isBdayView, Date date) {
        if (date == null) {
            date = getActiveDate();
        } else {
            setActiveDate(date);
        }
    }
    
    /**
     * Lets isUpsellOKToShowAutomatically test a specific feature flag on the household.
     */
    private static interface CheckForFeatureAllowed {
        public boolean isFeatureAllowed(Household h);
    }
    
    /**
     * Returns true only while the upsell-shown preference is false. Then either the household is
     * in upsell mode without the feature and without a pending purchase and the ratings request
     * has already been shown, or the feature is allowed and its tips preference is not yet set.
     */
    private static boolean isUpsellOKToShowAutomatically(CoziBaseActivity activity, CoziPreference upsellShown, CoziPreference tipsShown, CheckForFeatureAllowed checkFeature) {
        boolean isOKToShow = false;
        SubscriptionProvider prov = SubscriptionProvider.getInstance(activity);
        Household h = HouseholdProvider.getInstance(activity).getHousehold();
        boolean isUpsellShown = PreferencesUtils.getBoolean( activity, upsellShown, false );
        if (!isUpsellShown) {
            boolean ratingsShown = PreferencesUtils.getBoolean(activity, CoziPreference.RATINGS_REQUESTED, false);
            if (h.isUpsell() && !checkFeature.isFeatureAllowed(h) && !prov.isPurchasePending() && ratingsShown) {
                isOKToShow = true;
            } else { // not shown, no longer upsell mode or has been purchased
                if (checkFeature.isFeatureAllowed(h) && !PreferencesUtils.getBoolean( activity, tipsShown, false )) {
                    isOKToShow = true;
                }
            }
        }
        return isOKToShow;
    }
    
    /**
     * Always false, so the birthdays view is never chosen automatically by viewThatWillBeShown or
     * setupViews.
     */
    protected static boolean isBirthdaysOKToShowAutomatically(CoziBaseActivity activity) {
        return false;
    }
    protected static boolean isMonthViewOKToShowAutomatically(CoziBaseActivity activity) {
        return isUpsellOKToShowAutomatically(activity, CoziPreference.MONTH_VIEW_UPSELL_SHOWN, CoziPreference.COZI_GOLD_SHOWN_MONTH_VIEW_TIPS, new CheckForFeatureAllowed() {
            @Override
            public boolean isFeatureAllowed(Household h) {
                return h.isMonthViewFeatureAllowed();
            }
        });
    }

    @Override
    public void onSubtitleClick( View view ) {
        if ( !SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals( mSelectedCalView ) ) {
            hidePopupDay();
            if ( mDropdownMiniCalWindow == null ) {
                mDropdownMiniCalWindow = new MiniCalendarWindow( this, view, mPageLayout.isLargeScreenDevice() );
            } else {
                mDropdownMiniCalWindow.getCalendar().setActiveDay( getActiveDate(), false);
                CalendarListView current = getCurrentListView();
                if (current != null) {
                    mDropdownMiniCalWindow.getCalendar().setMonth(current.getLastDayForFirstVisibleWeek().getDate());
                }
            }
            mDropdownMiniCalWindow.show();
            AnalyticsUtils.trackEvent(this, "Cal Minical");
        }
    }

    /**
     * "reload" = true means force reload, false means initialize if not already
     */
    private void showHideSidebar(boolean reload) {
        // reload true always reapplies the width check and rebuilds the sidebar. reload false only
        // runs once, to set visibility without building content. The sidebar needs more than 600
        // dp of content width and is always hidden in the birthdays view.
        if ( (mSidebar != null) && (reload || !mSidebarInitialized)) {
            mSidebarInitialized = true;
            boolean shouldShow = (mPageLayout.getContentViewWidthInDp() > sSidebarWidthThreshold);
            if (shouldShow) {
                if (reload) {
                    initializeSidebar();
                }
                if (SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals( mSelectedCalView )) {
                    mSidebar.setVisibility( View.GONE );
                } else {
                    mSidebar.setVisibility( View.VISIBLE );
                }
            } else {
                mSidebar.setVisibility( View.GONE );
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            showHideSidebar(true);
        }
    }

    /**
     * Non-empty free text takes priority and is parsed as a date; otherwise a new birthday or
     * appointment is created at the active date, depending on the view.
     */
    public void onAddClick( View v ) {
        hidePopupDay();
        String naturalText = mNaturalInput.getText().toString().trim();
        if ( (mNaturalInput != null) && !StringUtils.isNullOrEmpty( naturalText ) ) {
            mNaturalInput.setText( "" );
            naturalLanguageCall( naturalText );
            showButtons( false );
        } else if ( SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals( mSelectedCalView ) ) {
            createAppointment( getActiveDate(), "Add Button", CalendarItem.CalendarItemType.CALENDAR_TYPE_BIRTHDAY);
        } else {
            createAppointment( getActiveDate(), "Add Button", CalendarItem.CalendarItemType.CALENDAR_TYPE_APPOINTMENT);
        }
    }

    /**
     * Each month label carries its 1-based month number as a tag. Subtracting one gives the
     * zero-based month that the date picker callback also passes to DateUtils.getDate, so a tag of
     * "3" jumps to the first of that month in the active year.
     */
    public void monthNavOnClick(View v) {
        int monthNum = Integer.parseInt(v.getTag().toString()) - 1 + 0;
        Date currentDate = getActiveDate();
        setActiveDateRequest(DateUtils.getDate(DateUtils.getYear(currentDate), monthNum, 1));
    }

    /**
     * Tries local parsing first and jumps straight to the date on success. Otherwise, when online,
     * it sends the text to the calendar provider with a handler that jumps to a returned Date and
     * always turns the reloading indicator off. Empty text does nothing.
     */
    private void naturalLanguageCall( String naturalText ) {
        if (! "".equals( naturalText )) {
            Date parsedDate = DateUtils.naturalLanguageParse( naturalText );
            if ( parsedDate != null ) {
                setActiveDate( parsedDate );
            } else if (checkIsConnectedAndShowDialogIfNot()) {
                // Setup handler to show current day
                Handler.Callback call = new Handler.Callback() {
                    public boolean handleMessage(Message msg) {
                        if ( (msg.obj != null) && (msg.obj instanceof Date) ) {
                            setActiveDate( (Date) msg.obj );
                        }
                        setReloading( false );
                        return true;
                    }
                };
                Handler handler = new Handler( call );
                setReloading(true);
                AnalyticsUtils.trackEvent(this, "Cal Natural Lang Entry");
                CalendarProvider.getInstance(getApplicationContext()).naturalLanguage( handler, naturalText, getActiveDate() );
            }
        }
    }
    
    /**
     * Only a month name directly followed by one of the nine ordinal words is changed. The number
     * is joined to the word's last two letters, so "march third" becomes "march 3rd" and "may
     * second" becomes "may 2nd". Single-word input is returned unchanged, and runs of spaces
     * produce empty words that pass through as they are.
     */
    public static String convertDates(String naturalText) {
        // Replaces an ordinal day word following a month name with its number, e.g. "march third" -> "march 3rd".
        String[] words = naturalText.split(" ");
        if (words.length > 1) {
            naturalText = "";
            for (int i=0; i < words.length - 1; i++) {
                if ( months.contains( words[i].toLowerCase() ) && days.containsKey( words[i+1].toLowerCase() ) ) {
                    String day = days.get(words[i+1].toLowerCase()).toString();
                    words[i+1] = day + words[i+1].substring(words[i+1].length()-2, words[i+1].length());
                }
                naturalText += words[i] + " ";
            }
            naturalText += words[words.length-1];
        }
        return naturalText;
    }

    /**
     * Bolds the label at the given zero-based month index and resets the previously bold one; a
     * repeated index does nothing.
     */
    public void updateMonthNav(int selectedMonth) {
      if (selectedMonth != mLastMonth) {
          if (mLastMonth > -1) {
              TextView thisMonthNav = (TextView)mMonthNav.get(mLastMonth + 0);
              thisMonthNav.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
          }
          TextView thisMonthNav = (TextView)mMonthNav.get(selectedMonth + 0);
          thisMonthNav.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
          mLastMonth = selectedMonth;
      }
    }
    
    /**
     * Updates the month nav only when scrolling has stopped, not for every scroll step.
     */
    public void onScrollStateChanged(int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            updateMonthNav( DateUtils.getMonth(getCurrentListView().getActiveDate()) );
        }
    }

    /**
     * @param userInitiated whether the range change came from the user scrolling rather than being set programatically
     */
    public void updateActiveRange( boolean userInitiated )
    {
        // Does nothing while a month animation is running or before a list is selected or laid
        // out.
        if (mDisableRangeUpdates) return;
        CalendarListView listView = getCurrentListView();
        if ( listView == null ) return;
        // fday is the last day of the first visible week and lday is the first day of the last
        // visible week; together they define the visible range.
        Day fday = listView.getLastDayForFirstVisibleWeek();
        Day lday = listView.getFirstDayForLastVisbleWeek();
        if ( (fday == null) || (lday == null) ) return;
        Date fdate = fday.getDate();
        Date ldate = lday.getDate();

        boolean isMonthView = SelectedCalViewEnum.MONTH_CAL_VIEW.equals( mSelectedCalView );
        boolean isBirthdaysView = SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals( mSelectedCalView );

        // In month view the active date moves only when it has left the visible range: to fdate if
        // earlier, or to the start of the last visible week if later. In the other views it always
        // follows the first visible week.
        if ( isMonthView ) {
            Date activeDay = listView.getActiveDate();
            if ( activeDay.compareTo(fdate) < 0 ) {
                mMonthList.activeDateUpdatedByScrolling( fdate, userInitiated );
            } else if ( activeDay.compareTo(ldate) > 0 ) {
                mMonthList.activeDateUpdatedByScrolling( mMonthList.getFirstDayForLastVisbleWeek().getDate(), userInitiated );
            }
        } else if ( isBirthdaysView ) {
            mBirthdaysList.activeDateUpdatedByScrolling( fdate, userInitiated );
        } else {
            mWeekList.activeDateUpdatedByScrolling( fdate, userInitiated );
        }

        // Outside month view the sidebar calendar follows the month of fdate, and in all views it
        // highlights the visible range.
        if ( mSidebarMinical != null ) {
            Date currentMonth = DateUtils.truncateToMonth( fdate );
            if ( !isMonthView && !currentMonth.equals( mSidebarMinical.getCurrentMonthStart() ) ) {
                Log.d( LOG_VIEW_APPOINTMENT_LIST, "Udating minical month to: " + currentMonth );
                mSidebarMinical.setMonthWithStartOfMonth( currentMonth );
            }
            mSidebarMinical.setActiveRange( fdate, ldate );
        }

        if ( isBirthdaysView )
        {
            onScrollStateChanged(getCurrentListView().getScrollState());
        } else {
            // Builds the subtitle from the months at both ends, using the short form on small
            // screens. When both ends give the same text it uses the long form of the first day
            // instead. setSubtitle is called only when the text changes.
            String newRangeStr = fday.getMonthDisplay( !isLargeScreenDevice(), false );
            String mday = lday.getMonthDisplay( !isLargeScreenDevice(), true );
            if ( !newRangeStr.equals( mday ) ) newRangeStr += getString( R.string.m_dash_spaced ) + mday;
            else newRangeStr = fday.getMonthDisplay( false, false );

            if ( (mCurrentMonthRangeStr == null) || !mCurrentMonthRangeStr.equals( newRangeStr ) ) {
                mPageLayout.setSubtitle(newRangeStr, true);
                mCurrentMonthRangeStr = newRangeStr;
            }
        }
    }

    /**
     * The day cache comes back from onRetainNonConfigurationInstance after a configuration change
     * and starts empty otherwise.
     */
    private void setupData() {
        mHousehold = HouseholdProvider.getInstance(this).getHousehold();
        mDaysMap = (HashMap<Date, Day>) getLastNonConfigurationInstance();
        if ( mDaysMap == null ) {
            mDaysMap = new HashMap<Date, Day>();
        }
    }

    @SuppressWarnings ("unchecked")
    private void initializeSidebar()
    {
        mMinicalTable = (TableLayout) mSidebar.findViewById( R.id.sidebar_table );
        if ( mMinicalTable != null ) {
            mMinicalTable.removeAllViews();
            mSidebarMinical = new MiniCalendar( this, mMinicalTable, null );

            ListProvider<ToDoList, ToDoListItem> provider = ListProvider.getToDoListProvider( this );
            List<ListInfo> lists = provider.getLists();

            if ( (lists != null) && (lists.size() > 0) ) {
                final ListModel list = provider.getList( lists.get( 0 ).getId() );
                TextView title = (TextView) getLayoutInflater().inflate( R.layout.to_do_title_sidebar, mMinicalTable, false );
                CobrandProvider cp = CobrandProvider.getInstance(this);
                ActivityUtils.setBackgroundHighlight( cp, title );
                title.setText( list.getTitle().toUpperCase() );
                title.setOnClickListener( new OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        Intent i = new Intent( ViewCalendarItemList.this.getActivity(), ViewListItemsToDo.class );
                        i.putExtra( "listId", list.getId() );
                        startActivity( i );
                    }
                } );

                mMinicalTable.addView( title );

                List<Model> items = list.getItems();
                int i = 0;
                if ( (items != null) && (items.size() > 0) ) {

                    // show the first items of the list that are not completed
                    for ( Model item : items ) {

                        final ListItem listItem = (ListItem) item;

                        if ( !listItem.isCompleted() ) {
                            TextView itemView = (TextView) getLayoutInflater().inflate( R.layout.to_do_item_sidebar, mMinicalTable, false );
                            ActivityUtils.setBackgroundHighlight(cp, itemView);

                            itemView.setOnClickListener( new OnClickListener() {
                                @Override
                                public void onClick( View v ) {
                                    Intent i = new Intent( ViewCalendarItemList.this.getActivity(), ViewListItemsToDo.class );
                                    i.putExtra( "listId", list.getId() );
                                    i.putExtra( "itemId", listItem.getId() );
                                    startActivity( i );
                                }
                            } );

                            mMinicalTable.addView( itemView );
                            itemView.setText( listItem.getText() );

                            // The check runs after adding, so at most seven items appear: counts 0
                            // through 5 continue and the item added at count 6 ends the loop.
                            if ( i > 5 ) {
                                break;
                            }

                            i++;
                        }
                    }
                } else {
                    TextView itemView = (TextView) getLayoutInflater().inflate( R.layout.to_do_add_item_sidebar, mMinicalTable, false );
                    ActivityUtils.setBackgroundHighlight(cp, itemView);

                    itemView.setOnClickListener( new OnClickListener() {
                        @Override
                        public void onClick( View v ) {
                            Intent i = new Intent( ViewCalendarItemList.this.getActivity(), ViewListItemsToDo.class );
                            i.setAction( "com.cyrazo.androidsony.ENABLE_ADD" );
                            i.putExtra( "enableadd", true );
                            i.putExtra( "listId", list.getId() );
                            startActivity( i );
                        }
                    } );

                    mMinicalTable.addView( itemView );
                    itemView.setText( R.string.add_new_item );
                }
            }

            mSidebarMinical.setMonth( getActiveDate() );
        }
        mSidebar.setVisibility( View.VISIBLE );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return mDaysMap;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        super.onCreateOptionsMenu( menu );
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        hidePopupDay();
        menu.clear();
        menu.add( 0, MENU_TODAY, 1, R.string.menu_today );
        if (SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
            menu.add( 0, MENU_INSERT, 2, R.string.menu_create_birthday );
        }
        else {
            menu.add( 0, MENU_INSERT, 2, R.string.menu_create_appointment );
        }
        menu.add( 0, MENU_REFRESH, 3, R.string.menu_refresh );
        menu.add( 0, MENU_HOME, 4, R.string.menu_home );
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onMenuItemSelected( int featureId, MenuItem item )
    {
        boolean result = true;
        switch ( item.getItemId() )
        {
        case MENU_TODAY:
            CalendarListView current = getCurrentListView();
            if ( current != null ) current.requestScrollToToday();
            break;

        case MENU_INSERT:
            if (SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
                createAppointment( getActiveDate(), "Menu", CalendarItem.CalendarItemType.CALENDAR_TYPE_BIRTHDAY);
            }
            else {
                createAppointment( getActiveDate(), "Menu", CalendarItem.CalendarItemType.CALENDAR_TYPE_APPOINTMENT);
            }
            break;

        case MENU_REFRESH:
            refreshCalendar();
            break;

        case MENU_HOME:
            startActivity( new Intent( getApplication(), CoziAndroid.class ) );
            break;

        default:
            result = super.onMenuItemSelected( featureId, item );
        }

        return result;
    }
    
    /**
     * Refreshes from the active date using the birthdays API in the birthdays view and the
     * all-items API otherwise.
     */
    private void refreshCalendar() {
        CalendarProvider provider = CalendarProvider.getInstance(getApplicationContext());
        if (SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
            provider.refresh( getActiveDate(), SelectedCalendarAPI.BIRTHDAYS_API );
        }
        else {
            provider.refresh( getActiveDate(), SelectedCalendarAPI.ALL_ITEMS_API );
        }

    }

    @Override
    protected void userWentOnline() {
        refreshCalendar();
    }

    /**
     * Returns the list that matches mSelectedCalView, or null before any view has been chosen.
     */
    public CalendarListView getCurrentListView()
    {
        CalendarListView view;
        if ( mSelectedCalView == null ) {
            view = null;
        } else {
            switch (mSelectedCalView)
            {
            case MONTH_CAL_VIEW:
                view = mMonthList;
                break;
            case BIRTHDAYS_CAL_VIEW:
                view = mBirthdaysList;
                break;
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
     * Opens the editor for a new item on the given day, passing the current view ordinal, the
     * filter member id when set, the creation context and the item type. The result comes back as
     * ACTIVITY_CREATE_CALITEM.
     */
    public void createAppointment( Date activeDay, String creationContext, CalendarItemType calItemType )
    {
        final Intent i = new Intent( this, EditCalendarItem.class );
        i.putExtra( Day.class.getName(), activeDay );
        i.putExtra( FROM_VIEW_KEY, mSelectedCalView.ordinal() );
        if(mFilterMember !=null) {
            i.putExtra( FILTER_MEMBER_ID_KEY, mFilterMember.getId() );
        }
        i.putExtra( EXTRA_CREATION_CONTEXT, creationContext );
        i.putExtra( "itemType", calItemType.getString() );
        startActivityForResult( i, ACTIVITY_CREATE_CALITEM );
    }

    public void editAppointment( CalendarItem item, Day day )
    {
        final Intent i = new Intent( this, EditCalendarItem.class );
        i.putExtra( CalendarItem.class.getName(), item.getId() );
        i.putExtra( Day.class.getName(), day.getDate() );
        i.putExtra( FROM_VIEW_KEY, mSelectedCalView.ordinal() );
        if(mFilterMember !=null) {
            i.putExtra( FILTER_MEMBER_ID_KEY, mFilterMember.getId() );
        }
        i.putExtra( EXTRA_CREATION_CONTEXT, "Quick Action" );
        startActivityForResult( i, ACTIVITY_EDIT );
    }

    /**
     * To-do entries open the to-do screen for their list item; other items open the item viewer,
     * whose result onActivityResult handles whatever the result code.
     */
    public void viewAppointment( final CalendarItem calendarItem, Day day )
    {
        if ( calendarItem.isTodo() ) {
            ToDoDetails toDoDetails = calendarItem.getTodoListItemDetails();
            final String listId = toDoDetails.getListId();
            final String listItemId = toDoDetails.getId();
            Intent intent = new Intent( this, ViewListItemsToDo.class );
            intent.putExtra( "itemId", listItemId );
            intent.putExtra( "listId", listId );
            startActivity( intent );
        } else {
            final Intent i = new Intent( this, ViewCalendarItem.class );
            i.putExtra( CalendarItem.class.getName(), calendarItem.getId() );
            i.putExtra( Day.class.getName(), day.getDate() );
            i.putExtra( FROM_VIEW_KEY, mSelectedCalView.ordinal() );
            if(mFilterMember !=null) {
                i.putExtra( FILTER_MEMBER_ID_KEY, mFilterMember.getId() );
            }
            startActivityForResult( i, ACTIVITY_VIEW );
        }
    }

    /**
     * Builds the delete dialog against the birthdays API in the birthdays view and the all-items
     * API otherwise; deleteConfirmed is this activity's callback from it.
     */
    public void deleteAppointment( final CalendarItem calendarItem, Day day )
    {
        final Dialog dialog;
        
        switch (mSelectedCalView)
        {
        case BIRTHDAYS_CAL_VIEW:
            dialog = ActivityUtils.getDeleteCalendarItemDialog( this, calendarItem, this, SelectedCalendarAPI.BIRTHDAYS_API);
            break;
        case MONTH_CAL_VIEW:
        case WEEK_CAL_VIEW:
        default:
            dialog = ActivityUtils.getDeleteCalendarItemDialog( this, calendarItem, this, SelectedCalendarAPI.ALL_ITEMS_API );
            break;
        }

        dialog.show();
    }

    @Override
    public void deleteConfirmed() {
        AnalyticsUtils.trackEventWithCreationContext(this, "Cal Delete Appt", "Quick Action");
        this.dataUpdated();
    }

    /**
     * Keeps the active date across the refresh, since notifying the adapters can move it. When the
     * data is stale the day cache is cleared first. Only the lists of the current mode are
     * notified.
     */
    public void notifyDataSetChanged(boolean isDataStale) {
        Date currentActiveDate = getActiveDate();
        if (isDataStale) {
            // Clear the cache
            mDaysMap.clear();
        }

        // Force data update for the views of the current mode
        if (SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
            if (mBirthdaysList != null) {
                mBirthdaysList.setExpanded( mBirthdaysExpanded );
                mBirthdaysList.notifyDataSetChanged();
                // The add-birthday button shows only when the birthday list reports exactly 12
                // entries.
                if ( (mBirthdaysList.getCount() == 12) && SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView) ) {
                    mBirthdaysAddButton.setVisibility(View.VISIBLE);
                } else {
                    mBirthdaysAddButton.setVisibility(View.GONE);
                }
            }
        }
        else {
            if (mWeekList != null) {
                mWeekList.notifyDataSetChanged();
            }
            if (mMonthList != null) {
                mMonthList.notifyDataSetChanged();
            }
        }

        // Setting the active date
        setActiveDate(currentActiveDate);
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        super.onActivityResult( requestCode, resultCode, intent );
        if ( requestCode == VOICE_RECOG && resultCode == RESULT_OK ) {
            ArrayList<String> thingsYouSaid = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String showText = thingsYouSaid.get(0).toString();

            // Setting edit text to recognised speech. For example "January third 7pm meeting" -> "January 3rd 7pm meeting"
            String subst = convertDates(showText);
            
            mNaturalInput.setText( subst );
            showButtons( false );
            openKeyboard(mNaturalInput);
        }
        if ( ((requestCode == ACTIVITY_CREATE_CALITEM) || (requestCode == ACTIVITY_EDIT)) && (resultCode == RESULT_OK) || (requestCode == ACTIVITY_VIEW)) {
            // The filter is cleared when the result intent lacks the clear extra or sets it to
            // true; a null intent keeps the filter.
            if ( (intent != null) && ( !intent.hasExtra( CLEAR_FILTER_MEMBER_KEY ) || intent.getExtras().getBoolean(CLEAR_FILTER_MEMBER_KEY) ) ) {
                mFilterMember = null;
            }
            setFilterMember( mFilterMember );
            if ( intent != null  &&  intent.hasExtra(Day.class.getName())) {            
                Date dateToJumpTo = (Date)intent.getExtras().get(Day.class.getName());
                // With ignore-year set, a target in a year earlier than the active year is moved
                // into the active year, keeping its month and day.
                if ( intent.hasExtra(IGNORE_YEAR_KEY) && intent.getExtras().getBoolean(IGNORE_YEAR_KEY) ) {
                    int activeYear = DateUtils.getYear( getActiveDate() );
                    if ( DateUtils.getYear(dateToJumpTo) < activeYear ) {
                        dateToJumpTo = DateUtils.setYear( dateToJumpTo, activeYear );
                    }
                }
                setActiveDate( dateToJumpTo );
            }
            dataUpdated();
        }
    }

    /**
     * Animated by default; both forms do nothing when no list is selected.
     */
    public void setActiveDate(Date newDate) {
        setActiveDate(newDate, true);
    }

    public void setActiveDate(Date newDate, boolean animated) {
        CalendarListView current = getCurrentListView();
        if (current != null) {
            current.setActiveDate(newDate, animated);
            Log.d(LOG_VIEW_APPOINTMENT_LIST, "setting active date to: " + newDate);
        }
    }

    public static final String LEARN_MORE_FREE_FORM_ENTRY_URL = "http://help.example/Help-Mobile-Android-Calendar.htm#Adding-appts";

    /**
     * Creates the dialog. Keeps a handle to the date picker so they
     * can be resynced when the app context changes
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog = null;
        // Seeds the jump-to-date picker from the active date; onPrepareDialog updates it again
        // before each later display.
        switch (id)
        {
        case JUMP_DATE_DIALOG_ID:

            DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet( DatePicker view, int year, int monthOfYear, int dayOfMonth ) {
                    Date selectedDate = DateUtils.getDate(year, monthOfYear, dayOfMonth);
                    ViewCalendarItemList.this.setActiveDate(selectedDate);
                }
            };
            Calendar dateCal = Calendar.getInstance();
            dateCal.setTime( getActiveDate() );
            dialog = new DatePickerDialog( this,
                    startDateSetListener,
                    dateCal.get( Calendar.YEAR ),
                    dateCal.get( Calendar.MONTH ),
                    dateCal.get( Calendar.DAY_OF_MONTH ) );
            break;

        default:
            dialog = super.onCreateDialog( id );
            break;
        }

        return dialog;
    }

    /**
     * Called before the dialog is shown. Sets the date of the date picker
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        // A managed dialog is created once and reused, so the picker is reset to the active date
        // every time it opens.
        switch (id)
        {
        case JUMP_DATE_DIALOG_ID:
            Calendar dateCal = Calendar.getInstance();
            dateCal.setTime( getActiveDate() );
            ( (DatePickerDialog )dialog).updateDate( dateCal.get( Calendar.YEAR ),
                    dateCal.get( Calendar.MONTH ),
                    dateCal.get( Calendar.DAY_OF_MONTH ) );
            break;

        default:
            super.onPrepareDialog( id, dialog );
            break;
        }
    }

    /**
     * Shows the view picker with the current view in bold; with no view chosen yet month is
     * bolded. Label order birthdays, month, week must match the index mapping in
     * ViewChangeListClickHandler. A separator goes before the month entry, and the first two
     * entries get the upsell icon.
     */
    public void onViewChangeClick( View view ) {
        ListWindow viewSelector = new ListWindow( this, view, false, true, !mPageLayout.isLargeScreenDevice() );
        CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);

        int[] labels = {R.string.set_birthdays_view, R.string.set_month_view, R.string.set_week_view};
        int currentViewIndex = 1;
        if (mSelectedCalView != null) {
            switch (mSelectedCalView) {
                case MONTH_CAL_VIEW:
                    currentViewIndex = 1;
                    break;
                case BIRTHDAYS_CAL_VIEW:
                    currentViewIndex = 0;
                    break;
                default:
                    currentViewIndex = 2;
                    break;
            }
        }

        ViewGroup vg = viewSelector.getListItemRoot();
        LayoutInflater inflator = getLayoutInflater();
        Typeface tf;
        boolean isFirst = true;
        for (int i = 0; i < labels.length; i++) {
            tf = Typeface.DEFAULT;
            if (i == currentViewIndex) {
                tf = Typeface.DEFAULT_BOLD;
            }
            if (i == 1) {
                viewSelector.addItem(inflator.inflate( R.layout.form_separator_match, vg, false ));
            }
            ViewGroup itemView = (ViewGroup) inflator.inflate(R.layout.list_window_gold_item, vg, false);
            TextView label = (TextView)itemView.findViewById(R.id.list_item_label);

            if (i == 0 || i == 1) {
                Resources res = getResources();
                label.setCompoundDrawablesWithIntrinsicBounds(null, null, res.getDrawable(R.drawable.inline_gold_upsell), null);
                label.setCompoundDrawablePadding(res.getDimensionPixelOffset( R.dimen.inline_gold_padding ));  
            }

            if ( cobrandProvider.useGrayNavIcons() ) {
                itemView.setBackgroundResource( R.drawable.menu_btn_gray );
            }
            label.setText( getString( labels[i] ) );
            label.setTypeface(tf);
            ListClickHandler lch = new ViewChangeListClickHandler(i, viewSelector, isFirst);
            itemView.setOnClickListener(lch);
            itemView.setOnKeyListener(lch);
            viewSelector.addItem( itemView );
            isFirst = false;
        }
        viewSelector.show();
    }
    
    /**
     * Same gate as setMonthView, applied to the birthdays feature: upsell tips and false when
     * locked, first-use tips once and true when allowed or a purchase is pending, otherwise false.
     */
    boolean showBirthdaysTips() {
        String URLBase = CobrandProvider.getInstance(this).getUpsellURLBase() + "-birthdaytip";
        SubscriptionProvider prov = SubscriptionProvider.getInstance(this);
        boolean allowedToUseBirthdays = false;
        if ( mHousehold.isUpsell() && !mHousehold.isBirthdaysFeatureAllowed() && !prov.isPurchasePending() ) {
            BirthdaysWizard.showBirthdaysTips( this, false, URLBase );
        } else if ( mHousehold.isBirthdaysFeatureAllowed() || prov.isPurchasePending() ) {
            allowedToUseBirthdays = true;
            if ( !PreferencesUtils.getBoolean( this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_BIRTHDAYS_TIPS, false ) ) {
                PreferencesUtils.putBoolean( this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_BIRTHDAYS_TIPS, true);
                BirthdaysWizard.showBirthdaysTips( this, true, URLBase );
            }
        }
        return allowedToUseBirthdays;
    }

    /**
     * Adds one member row with that member's color dot and a click handler that applies the member
     * as the filter.
     */
    private void addItemForListWindow(ListWindow window, HouseholdMember m, Typeface tf, boolean isFirst) {
        ViewGroup vg = window.getListItemRoot();
        ListWindowItem view = (ListWindowItem)getLayoutInflater().inflate(R.layout.list_window_item_todo, vg, false);
        CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);

        if ( cobrandProvider.useGrayNavIcons() ) {
            view.setBackgroundResource( R.drawable.menu_btn_gray );
        }
        ActivityUtils.fillAttendeeDot(this, m.getColorIndex(), view);
        view.setText(m.getName());

        ListClickHandler lch = new ShowListClickHandler(m, window, isFirst);
        view.setOnClickListener(lch);
        view.setOnKeyListener(lch);
        view.setTypeFace(tf);

        window.addItem(view);
    }

    /**
     * Lists the household members for filtering. The current filter is bolded, or the first entry
     * when no filter is set.
     */
    public void onShowClick(View view) {
        hidePopupDay();
        // Open the household member selector
        ListWindow memberSelector = new ListWindow( this, view, false, true, !mPageLayout.isLargeScreenDevice() );

        Household household = getHousehold();
        List<HouseholdMember> members = household.getMembers(true);
        Typeface tf;
        ListIterator<HouseholdMember> iter = members.listIterator();
        HouseholdMember m;
        boolean isFirst = true;
        while ( iter.hasNext() ) {
            tf = Typeface.DEFAULT;
            m = iter.next();
            if ( (isFirst && (mFilterMember == null)) || ((mFilterMember != null) && mFilterMember.getId().equals(m.getId())) ) {
                tf = Typeface.DEFAULT_BOLD;
            }
            addItemForListWindow(memberSelector, m, tf, isFirst);
            isFirst = false;
        }
        memberSelector.show();
    }

    /**
     * Expand and contract share one toggle, since the two buttons are shown alternately.
     */
    public void onExpandClick( View v ) {
        onContractClick( v );
    }

    /**
     * Flips the birthdays expansion, swaps the buttons, shows the month nav only when expanded,
     * and reloads so the list adopts the new state.
     */
    public void onContractClick( View v ) {
        mBirthdaysExpanded = !mBirthdaysExpanded;
        if ( mBirthdaysExpanded ) {
            mExpandButton.setVisibility( View.GONE );
            mContractButton.setVisibility( View.VISIBLE );
            mMonthNavContainer.setVisibility(View.VISIBLE);
        } else {
            mExpandButton.setVisibility( View.VISIBLE );
            mContractButton.setVisibility( View.GONE );
            mMonthNavContainer.setVisibility(View.GONE);
        }

        dataUpdated();
    }

    /**
     * Analytics context for the month view, depending on whether it shows seven or two days per
     * row.
     */
    public String getMonthViewCreationContext() {
        return (getDaysInWeek() == 7) ? "Month View" : "2x2 View";
    }

    /**
     * The all-members entry clears the filter. A different non-null member is logged and becomes
     * the filter, while null leaves the current filter as it is. The title bar and the attendee
     * dot are refreshed in every case.
     */
    private void setFilterMember( HouseholdMember householdMember ) {
        if ( householdMember instanceof HouseholdMember.AllHouseholdMember ) {
            mFilterMember = null;
        } else if ( (householdMember != null) && (householdMember != mFilterMember) ) {

            // Analytics
            String context;
            switch (mSelectedCalView)
            {
            case MONTH_CAL_VIEW:
                context = getMonthViewCreationContext();
                break;
            case BIRTHDAYS_CAL_VIEW:
                context = "Birthdays";
                break;
            default:
                context = "Week View";
                break;
            }
            AnalyticsUtils.trackEventWithCreationContext(this, "Cal Filter Attendee", AnalyticsUtils.makeCreationContext(context));

            mFilterMember = householdMember;
        }

        int colorIndex = 0;
        Household household = getHousehold();
        if ( household != null ) {
            colorIndex = household.getColorIndexForMember( mFilterMember );
            updateTitleBarBackground();
        }

        if ( mShowButton != null ) {
            FrameLayout icon = (FrameLayout)mShowButton.findViewById( R.id.icon );
            icon.removeAllViews();
            ActivityUtils.setupMemberAttendeeDot( icon, this, colorIndex );
        }
    }

    /**
     * Builds the title bar gradient from the filter member's two colors; with a null filter the
     * household decides the colors.
     */
    private void updateTitleBarBackground() {
        mPageLayout.setBackgroundColorGradient(getHousehold().getColorForMember( mFilterMember, this ), getHousehold().getColorForMember( mFilterMember, this, true ));
    }

    @Override
    public void setupCobrand() {
        super.setupCobrand();
        updateTitleBarBackground();
    }

    /**
     * Drop-down mini calendar anchored to the subtitle. It fills the screen on large devices and
     * is shown as a drop-down otherwise. The calendar opens on the month of the first visible week
     * with the active date selected, and stays null if no list was current.
     */
    private class MiniCalendarWindow
    extends CoziPopupWindow
    {
        private MiniCalendar mCal;

        private MiniCalendarWindow( Activity context, View anchor, boolean fillScreen )
        {
            super( context, anchor, !fillScreen, fillScreen, false );

            CalendarListView current = getCurrentListView();
            if(current != null) {
                mCal = new MiniCalendar( ViewCalendarItemList.this, mContentView, this, current.getLastDayForFirstVisibleWeek().getDate(), getActiveDate() );
                mCal.setNextPrevNavigatesActivity( false );
            }
        }

        public MiniCalendar getCalendar() {
            return mCal;
        }
    }

    /**
     * Shared keyboard handling for list-window rows. D-pad left or right always closes the window,
     * and up closes it only from the first row, acting on key-down and reporting the event as
     * handled.
     */
    protected abstract class ListClickHandler
    implements View.OnClickListener,
    View.OnKeyListener
    {
        ListWindow mListWindow;
        boolean mIsFirst;
        public ListClickHandler(ListWindow w, boolean isFirst) {
            mListWindow = w;
            mIsFirst = isFirst;
        }

        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean processed = false;
            boolean shouldDismiss = false;
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                shouldDismiss = mIsFirst;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                shouldDismiss = true;
            }
            if (shouldDismiss) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    mListWindow.dismiss();
                    processed = true;
                }
            }
            return processed;
        }

        @Override
        public abstract void onClick(View v);
    }

    /**
     * Maps the row index in onViewChangeClick to a view: 0 birthdays, 1 month, anything else week.
     */
    protected class ViewChangeListClickHandler
    extends ListClickHandler
    {
        SelectedCalViewEnum mNewView;

        public ViewChangeListClickHandler( int index, ListWindow w, boolean isFirst )
        {
            super( w, isFirst );
            switch (index) {
            case 0:
                mNewView = SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW;
                break;
            case 1:
                mNewView = SelectedCalViewEnum.MONTH_CAL_VIEW;
                break;
            default:
                mNewView = SelectedCalViewEnum.WEEK_CAL_VIEW;
                break;
            }
        }

        @Override
        public void onClick( View v )
        {
            // Logs the switch with the current view as context before changing it, then closes the
            // picker after 200 ms.
            trackViewCalendarItemList(ViewCalendarItemList.this, mNewView, mSelectedCalView.getCreationContext(ViewCalendarItemList.this), daysOfWeekThatWillBeShown(ViewCalendarItemList.this));
            setCalView( mNewView, getActiveDate(), true );
            mListWindow.delayedDismiss( 200 );
        }
    }

    protected class ShowListClickHandler
    extends ListClickHandler
    {
        HouseholdMember mMember;
        public ShowListClickHandler( HouseholdMember m, ListWindow w, boolean isFirst )
        {
            super( w, isFirst );
            mMember = m;
        }

        /**
         * Applies the member filter and reloads, so days cached under the old filter are fetched
         * again.
         */
        public void onClick( View v )
        {
            setFilterMember( mMember );
            dataUpdated();
            mListWindow.delayedDismiss( 200 );
        }
    }

    public Household getHousehold()
    {
        return mHousehold;
    }
    
    /**
     * Null when no list is selected; callers such as onSaveInstanceState and the dialog code use
     * it directly.
     */
    private Date getActiveDate() {
        CalendarListView current = getCurrentListView();
        Date retVal = null;
        if (current != null) retVal = current.getActiveDate();
        return retVal;
    }

    @Override
    public CoziDataType[] getDataTypes() {
        return new CoziDataType[] { CoziDataType.CALENDAR_ITEM };
    }

    @Override
    public void dataUpdated()
    {
        notifyDataSetChanged(true);
        CalendarListView current = getCurrentListView();
        if (current != null) {
            current.updateActiveElements();
        }
    }

    @Override
    public void checkForErrors()
    {
        CalendarProvider provider = CalendarProvider.getInstance(getApplicationContext());

        mUpdateErrors = provider.getFailedCalendarItemUpdates();

        if ( (mUpdateErrors != null) && (mUpdateErrors.size() > 0) ) {
            doDialogShow( 101 );
        }
    }

    @Override
    protected void updateErrorDialogDismissed()
    {
        CalendarProvider provider = CalendarProvider.getInstance(getApplicationContext());
        provider.clearFailedCalendarItemUpdates();

        dataUpdated();
    }
    
    /**
     * Returns the cached day and fetches it again when it is missing or has no calendar items. The
     * fetch uses the current filter and the birthdays or all-items API, matching the view, and the
     * result is stored under the same date key.
     */
    public Day getDay(Date md) {
        Day day = mDaysMap.get(md);
        if (day == null || day.getCalendarItems() == null) {
            // Fetch the day if we don't have it or it's missing its calendar items
            CalendarProvider provider = CalendarProvider.getInstance(getApplicationContext());
            if (SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals( mSelectedCalView ))
            {
                day = provider.getDay( md, mFilterMember, SelectedCalendarAPI.BIRTHDAYS_API);
            } else {
                day = provider.getDay( md, mFilterMember, SelectedCalendarAPI.ALL_ITEMS_API );
            }
            mDaysMap.put( md, day );
        }
        
        return day;
    }

    @Override
    protected int[] getButtonsToCobrand()
    {
        return new int[] { R.id.today,
                R.id.btn_today,
                R.id.btn_view_switch,
                R.id.plus_button,
                R.id.show,
                R.id.natural_entry,
                R.id.btn_expand,
                R.id.btn_contract };
    }

    @Override
    public boolean isEditActivity()
    {
        return false;
    }

    /**
     * Ordinals are stored in preferences and bundles, and getFromOrdinal maps 1 to month, 2 to
     * birthdays and anything else to week. Reordering the constants would change what stored
     * values mean.
     */
    public static enum SelectedCalViewEnum {
        WEEK_CAL_VIEW( "Week View" ),
        /**
         * A null context makes getCreationContext ask the activity, which answers "Month View" or
         * "2x2 View" by day count.
         */
        MONTH_CAL_VIEW( null ),
        BIRTHDAYS_CAL_VIEW( "Birthdays" );
        
        private final String mCreationContext;
        SelectedCalViewEnum(String creationContext) {
            this.mCreationContext = creationContext;
        }
        
        public static SelectedCalViewEnum getFromOrdinal( int newOrdinal ) {
            SelectedCalViewEnum scve;
            switch ( newOrdinal ) {
                case 1:
                    scve = MONTH_CAL_VIEW;
                    break;
                case 2:
                    scve = BIRTHDAYS_CAL_VIEW;
                    break;
                default:
                    scve = WEEK_CAL_VIEW;
                    break;
            }
            return scve;
        }
        
        public String getCreationContext( ViewCalendarItemList activity ) {
            return (mCreationContext == null) ? activity.getMonthViewCreationContext() : mCreationContext;
        }
    }
    
    /**
     * Menu item ids start at Menu.FIRST and are matched in onMenuItemSelected.
     */
    private static final int MENU_TODAY = Menu.FIRST;
    private static final int MENU_INSERT = Menu.FIRST + 1;
    private static final int MENU_REFRESH = Menu.FIRST + 2;
    private static final int MENU_HOME = Menu.FIRST + 3;
    public static final int TEXT_SIZE = 14;
}
