/*
 * Runs the calendar screen, which shows one of three views at a time: a week agenda list, a month
 * grid hosted in a ViewPager (seven-day or two-day weeks), or a birthdays list. mSelectedCalView
 * decides which CalendarListView is current, and setCalView is the single path that swaps views,
 * persists the choice and refreshes data. Day contents come from getDay, which caches
 * CalendarProvider results in mDaysMap until dataUpdated clears and redraws them. A free-form text
 * box and speech input turn phrases into a date, first with a local parse and then with an
 * asynchronous provider call. onCreate must run setupData before setupViews, because building the
 * views reads the household loaded there.
 */
package com.cyrazo.android.activity;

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

import com.cyrazo.android.CoziAndroid;
import com.cyrazo.android.R;
import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.data.AccountFacade;
import com.cyrazo.android.data.CalendarProvider;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.data.ListProvider;
import com.cyrazo.android.data.SubscriptionProvider;
import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.model.Day;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.HouseholdMember;
import com.cyrazo.android.model.ListInfo;
import com.cyrazo.android.model.ListItem;
import com.cyrazo.android.model.ListModel;
import com.cyrazo.android.model.Model;
import com.cyrazo.android.model.ToDoDetails;
import com.cyrazo.android.model.ToDoList;
import com.cyrazo.android.model.ToDoListItem;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.AnalyticsUtils;
import com.cyrazo.android.util.DateUtils;
import com.cyrazo.android.util.IOUtils;
import com.cyrazo.android.util.PreferencesUtils;
import com.cyrazo.android.util.StringUtils;
import com.cyrazo.android.widget.AndroidPopupWindow;
import com.cyrazo.android.widget.CalendarListView;
import com.cyrazo.android.widget.CalendarListViewBirthdays;
import com.cyrazo.android.widget.CalendarListViewMonth;
import com.cyrazo.android.widget.CalendarListViewWeek;
import com.cyrazo.android.widget.CalendarWeekDayClickListener;
import com.cyrazo.android.widget.CoziPopupWindow;
import com.cyrazo.android.widget.ListWindow;
import com.cyrazo.android.widget.ListWindowItem;
import com.cyrazo.android.widget.MiniCalendar;
import com.cyrazo.android.widget.MonthViewPagerAdapter;
import com.cyrazo.android.widget.PageLayout;
import com.cyrazo.android.widget.QuickActionWindow;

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
 * Passes itself as the listener to the delete dialogs built in deleteAppointment, so confirmations
 * come back through deleteConfirmed; it also serves as the mini-calendar's date picker host.
 */
public class ViewCalendarItemList extends CoziBaseActivity implements ActivityUtils.DeleteConfirmationListener, MiniCalendar.MiniCalDatePicker {
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; an ACTIVITY_VIEW
     * result triggers a refresh whatever its result code, while create and edit need RESULT_OK.
     */
    public static final int ACTIVITY_CREATE_CALITEM = 1;
	private static final int ACTIVITY_EDIT = 2;
	private static final int ACTIVITY_VIEW = 3;
	
    /**
     * Intent extra keys shared with the edit and view screens; IGNORE_YEAR_KEY and
     * CLEAR_FILTER_MEMBER_KEY are read back from their result intents in onActivityResult.
     */
    public static final String FILTER_MEMBER_ID_KEY = "filterMemberId";
    public static final String IGNORE_YEAR_KEY = "ignoreYear";
    public static final String CLEAR_FILTER_MEMBER_KEY = "clearFilterMember";
    public static final String FROM_VIEW_KEY = "mSelectedCalView";
    /**
     * Dialog id for the jump-to-date picker; dialog ids and request codes are separate namespaces,
     * so sharing the value 3 with ACTIVITY_VIEW causes no clash.
     */
    private static final int JUMP_DATE_DIALOG_ID = 3;
    public static final String EXTRA_CREATION_CONTEXT = "ExtraCreationContext";
    /**
     * Request code for the speech recognizer started in speechInput and handled first in
     * onActivityResult.
     */
    private static final int VOICE_RECOG = 123;

    /**
     * Milliseconds, used both for the month pager fades and as the delay before list windows
     * dismiss after a click.
     */
    private static final int sAnimateDuration = 200;
    /**
     * Compared with the content width in dp in showHideSidebar: at 720 dp the sidebar can show, at
     * 360 dp it is hidden.
     */
    private static final float sSidebarWidthThreshold = 600;
    
    /**
     * Lowercase month names, so convertDates matches a spoken month word case-insensitively after
     * calling toLowerCase.
     */
    private static String[] monthNames = {"january", "february", "march", "april", "may", "june", "july", "august", "september", "october", "november", "december"};
    private static HashSet<String> months = new HashSet<String>(Arrays.asList(monthNames));
    /**
     * Ordinal words whose array position plus one is the day number placed in the days map.
     */
    private static String[] wordDays = {"first", "second", "third", "fourth", "fifth", "sixth", "seventh", "eighth", "ninth"};
    private static Map<String, Integer> days = new HashMap<String, Integer>();
    static {
        for(int i=0;i<wordDays.length;i++){
            days.put(wordDays[i], i + 1);
        }
    }
    
    @Override
    public CoziBaseActivity getActivity() {
        return this;
    }

    /**
     * Names the three calendar views. Their ordinals are what gets stored in preferences and the
     * saved-state bundle, so reordering the constants would change what stored values mean.
     */
    public enum SelectedCalViewEnum {
        /**
         * A null creation context makes getCreationContext ask the activity, because the month
         * view reports different contexts for seven-day and two-day layouts.
         */
        WEEK_CAL_VIEW("Week View"), MONTH_CAL_VIEW(null), BIRTHDAYS_CAL_VIEW("Birthdays");

        private final String mCreationContext;

        SelectedCalViewEnum(final String creationContext) {
            mCreationContext = creationContext;
        }

        /**
         * Maps a stored ordinal back to a view: 1 is month, 2 is birthdays, and 0 or any unknown
         * value (such as a corrupted preference) falls back to week.
         */
        public static SelectedCalViewEnum getFromOrdinal(final int newOrdinal) {
            SelectedCalViewEnum scve;

            switch (newOrdinal) {
                case 1:
                    scve = MONTH_CAL_VIEW;
                    break;
                case 2:
                    scve = BIRTHDAYS_CAL_VIEW;
                    break;
                case 0:
                default:
                    scve = WEEK_CAL_VIEW;
            }

            return scve;
        }

        /**
         * Returns the fixed label, or for the month view the activity's current "Month View" or
         * "2x2 View" label.
         */
        public String getCreationContext(final ViewCalendarItemList activity) {
            return mCreationContext == null ? activity.getMonthViewCreationContext() : mCreationContext;
        }
    }

    /**
     * One private SharedPreferences file holds the last view, the preferred view and the birthdays
     * expansion flag; it is shared by the static helpers and the instance methods.
     */
    private static final String PREFERENCE_FILE_NAME = "com.cyrazo.android.activity.ViewAppointmentList";
    private static final String KEY_FILTER_MEMBER_ID = "filterMemberId";
    /**
     * The preferred view is written only for week and month, so it never becomes birthdays; the
     * last view can be any of the three.
     */
    private static final String KEY_PREFERRED_VIEW_TYPE = "mSelectedCalView_Preferred";
    private static final String KEY_LASTVIEW_TYPE = "mSelectedCalView_Last";
    private static final String KEY_BIRTHDAYS_EXPANDED = "mBirthdaysExpanded";
    private static final String KEY_NATURAL_TEXT = "naturalText";
    private static final String KEY_ACTIVE_DAY = "activeDay";
    private static final String KEY_DAYS_IN_WEEK = "daysInWeek";
    private static final String KEY_TWO_DAY_OFFSET = "twoDayOffset";
    
    protected static final DateFormat sDf = new SimpleDateFormat("yyyy-MM-dd");

    private static final String LOG_VIEW_APPOINTMENT_LIST = "ViewAppointmentList";
    /**
     * Menu item ids built up from Menu.FIRST and switched on in onMenuItemSelected.
     */
    private static final int MENU_TODAY = Menu.FIRST;
    private static final int MENU_INSERT = Menu.FIRST + 1;
    private static final int MENU_REFRESH = Menu.FIRST + 2;
    private static final int MENU_HOME = Menu.FIRST + 3;
    
    /**
     * Built on the first subtitle click and then reused, being re-synced to the active date each
     * time it reopens.
     */
    private MiniCalendarWindow mDropdownMiniCalWindow = null;
    /**
     * Created by initializeSidebar, and stays null when the layout has no sidebar table;
     * updateActiveRange checks for null before using it.
     */
    private MiniCalendar mSidebarMinical = null;
    
    
    /**
     * Null means no filter. The "all members" entry is also stored as null by setFilterMember.
     */
    private HouseholdMember mFilterMember = null;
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
     * The account seen at the last resume; onResume compares it with the current credentials and
     * reloads data if they differ.
     */
    private String mAccountId;

    private ViewGroup mBirthdaysDateHeader;
    private ViewGroup mWeekDateHeader;
    private ViewPager mMonthPager;
    
    private CalendarListViewBirthdays mBirthdaysList;
    private CalendarListViewWeek mWeekList;
    private CalendarListViewMonth mMonthList;
    private View mBirthdaysAddButton;
    private ViewGroup mBirthdaysContainer;

    /**
     * Last subtitle text set, kept so updateActiveRange only calls setSubtitle when the range
     * string actually changes.
     */
    private String mCurrentMonthRangeStr;

    /**
     * Day cache keyed by date. It is carried across configuration changes through
     * onRetainNonConfigurationInstance, and is cleared by notifyDataSetChanged(true) because its
     * keys ignore the filter and the view.
     */
    private HashMap<Date, Day> mDaysMap;
    /**
     * Date that was active before the birthdays view opened; setCalView restores it when leaving
     * birthdays.
     */
    private Date mNonBirthdaysActiveDate = null;
    /**
     * Index 0–11 of the month nav label shown bold; -1 means none has been bolded yet.
     */
    private int mLastMonth = -1;

    /**
     * Null until the first setCalView; while null, getCurrentListView and getActiveDate return
     * null.
     */
    private SelectedCalViewEnum mSelectedCalView = null;
    /**
     * Whether the birthdays list shows month nav and expanded rows; toggled by onContractClick and
     * persisted with the view choice.
     */
    private boolean mBirthdaysExpanded = true;
    private Household mHousehold;

    /**
     * Makes showHideSidebar(false) do its work only once, while reload calls always rerun it.
     */
    private boolean mSidebarInitialized = false;

    private ViewGroup mMonthNavContainer;

    private boolean mShouldShowCoolDateDiffs=false;
    /**
     * Set while a month pager fade runs so that updateActiveRange ignores pager callbacks; both
     * fade end listeners clear it and then run one range update.
     */
    private boolean mDisableRangeUpdates = false;
    
    /**
     * Twelve month nav labels in order, so index 0 is the first month, matching the 0-based month
     * passed to updateMonthNav.
     */
    private List<View> mMonthNav = new ArrayList<View>();

    /**
     * Index 0 is the seven-day adapter and index 1 the two-day adapter; both wrap the same
     * mMonthList, and the pager switches between them.
     */
    private MonthViewPagerAdapter[] mViewPagerAdapters = new MonthViewPagerAdapter[2];
    
    /**
     * Cleared in setupViews when no activity handles the speech recognizer intent; it controls
     * whether a microphone item is added.
     */
    private boolean speechIsEnabled = true;

    /**
     * Two popups anchored to the text input: quickOptions offers "suggestions" and the microphone,
     * quickInputSuggestions shows the tips text. Each is filled once, on first show.
     */
    private QuickActionWindow quickOptions = null;
    private QuickActionWindow quickInputSuggestions = null;
    private boolean quickOptionsSetupDone = false;
    private boolean quickInputSuggestionsSetupDone = false;
    public static final String LEARN_MORE_FREE_FORM_ENTRY_URL = "http://calendar-help.example/Help-Mobile-Android-Calendar.htm#Adding-appts"; 

    public static final int TEXT_SIZE = 14;
    /**
     * Either 7 (full month grid) or 2 (two-day zoom); it selects the pager adapter, the row count
     * and the analytics labels.
     */
    private int mDaysInWeek = 7;
    /**
     * Column offset inside the week for the two-day view; setTwoDayOffset only accepts values from
     * 0 to 5.
     */
    private int mTwoDayOffset = 0;
    
    /**
     * Day popup currently shown, if any. Back presses, navigation and menus close it through
     * hidePopupDay.
     */
    private AndroidPopupWindow mPopupDay = null;
    private CalendarWeekDayClickListener mDayClickListener = null;
    
    /**
     * Dismisses the popup and drops the reference, so later isShowing checks in onBackPressed see
     * null.
     */
    public void hidePopupDay(){
    	if(mPopupDay != null){
	    	mPopupDay.dismiss();
	    	mPopupDay = null;
    	}
    }
    
    public void setPopupDay(AndroidPopupWindow pw){
    	mPopupDay = pw;
    }
    
    public AndroidPopupWindow getPopupDay(){
    	return mPopupDay;
    }
    
    public int getDaysInWeek() { 
    	return mDaysInWeek;
    }
    
    /**
     * Enters the two-day layout and shows the page for the given offset. The adapters are cleared
     * and replaced only when the mode actually changes; if already in two-day mode, only the page
     * moves. The page is computed after mDaysInWeek changes because getStartDayOfWeek depends on
     * it.
     */
    public void switchToTwoDayWeek(int twoDayOffset){
    	setTwoDayOffset(twoDayOffset);
    	
    	int newPage = getStartDayOfWeek();
    	
    	if(mDaysInWeek != 2){
    		mDaysInWeek = 2;
    		newPage = getStartDayOfWeek();
			
    		// Both adapters share mMonthList, so cached page views from either layout are dropped
    		// before the other adapter is installed.
    		for(int i = 0;i < mViewPagerAdapters.length;i++){
    			mViewPagerAdapters[i].clearViews();
    		}
    		
    		mViewPagerAdapters[1].ignoreNextUpdate();
    		mMonthPager.setAdapter(mViewPagerAdapters[1]);
    		AnalyticsUtils.trackEventWithOrientationAndContext(this, "Cal 2X2 View", "Month View");
    	}
    	
    	// Jumps straight to the page with no smooth scroll.
    	mMonthPager.setCurrentItem(newPage,false);
    }
    
	/**
	 * Leaves two-day mode and returns to the full month page. If the layout is already seven-day,
	 * it just moves to page 1, the page setupViews starts on.
	 */
	public void switchToSevenDayWeek(){
		int newPage = 1;
		
		if(mDaysInWeek != 7){
			mDaysInWeek = 7;
			newPage = getStartDayOfWeek();
			
			for(int i = 0;i < mViewPagerAdapters.length;i++){
    			mViewPagerAdapters[i].clearViews();
    		}
    		
    		mViewPagerAdapters[0].ignoreNextUpdate();
			mMonthPager.setAdapter(mViewPagerAdapters[0]);
			AnalyticsUtils.trackEventWithOrientationAndContext(this, "Cal Month View", "2x2 View");
		}
		
		mMonthPager.setCurrentItem(newPage,false);
	}
	
	/**
	 * Computes the pager page: 1 when the month list does not exist yet; otherwise the adapter's
	 * first-day shift plus 1, plus mTwoDayOffset in two-day mode. For example, a shift of 3 with
	 * offset 2 gives page 6 in two-day mode and page 4 in seven-day mode.
	 */
	private int getStartDayOfWeek(){
		return 
			mMonthList == null ? 1 :
			mDaysInWeek == 2 ? mMonthList.getMonthAdapter().getFirstDayShift() + mTwoDayOffset + 1 :
			mMonthList.getMonthAdapter().getFirstDayShift() + 1;
	}
    
	public int getFirstDayShift(){
		return mMonthList.getMonthAdapter().getFirstDayShift();
	}
	
    /**
     * Values outside 0 to 5 are ignored and the previous offset stays, so a request of 6 changes
     * nothing.
     */
    public void setTwoDayOffset(int offset) { 
    	if(offset >= 0 && offset < 6)
    		mTwoDayOffset = offset;
    }
    
    public int getTwoDayOffset() { return mTwoDayOffset; }
    
    /**
     * The month grid shows five rows, or two when zoomed into the two-day layout.
     */
    public int getMonthViewRows(){
    	int monthRows = 5;
    	
    	if(mDaysInWeek == 2){
    		monthRows = 2;
    	}
    	
    	return monthRows;
    }
    
	/**
	 * Created lazily once and shared by every caller, so all day cells report to the same
	 * listener.
	 */
	public CalendarWeekDayClickListener getDayClickListener(){
		if(mDayClickListener == null)
			mDayClickListener = new CalendarWeekDayClickListener(this);
		
		return mDayClickListener;
	}
	
	/**
	 * Back is consumed in this order: it closes the day popup first, then zooms the two-day month
	 * view back out, and only otherwise leaves the activity.
	 */
	@Override
	public void onBackPressed(){
		if(mPopupDay != null && mPopupDay.isShowing()){
			hidePopupDay();
		}
		else if(SelectedCalViewEnum.MONTH_CAL_VIEW.equals(mSelectedCalView) && mDaysInWeek == 2){
			getMonthListView().zoomOut();	
		}
		else{
			super.onBackPressed();
		}
	}

    /**
     * Records which view to show next; onNewIntent reads this value back when the running activity
     * receives a new intent.
     */
    public static void setViewLast(final Context context, final SelectedCalViewEnum viewToSet) {
        final SharedPreferences.Editor edit = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).edit();
        edit.putInt(KEY_LASTVIEW_TYPE, viewToSet.ordinal());
        edit.commit();
    }

    /**
     * Reads the preferred view, defaulting to ordinal 0, which is week.
     */
    public static SelectedCalViewEnum getViewPreference(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        final int ordinal = prefs.getInt(KEY_PREFERRED_VIEW_TYPE, 0);

        return SelectedCalViewEnum.getFromOrdinal(ordinal);
    }

    /**
     * Brings an already-running instance to the last view stored in preferences, for example one
     * written by setViewLast; if it is already showing, nothing changes.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        final int savedIndex = preferences.getInt(KEY_LASTVIEW_TYPE, 0);
        if ( mSelectedCalView.ordinal() != savedIndex) {
            setCalView(SelectedCalViewEnum.getFromOrdinal(savedIndex), getActiveDate(), true);
        }
    }

    /**
     * Predicts the view before any views exist, so onCreate can track analytics. Because
     * isBirthdaysOKToShowAutomatically returns false, this result comes from the last view stored
     * in preferences.
     */
    public static SelectedCalViewEnum viewThatWillBeShown(final CoziBaseActivity activity) {
        SelectedCalViewEnum scve;

        if ( isBirthdaysOKToShowAutomatically(activity) ) {
            scve = SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW;
        } else {
            final SharedPreferences prefs = activity.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            final int ordinal = prefs.getInt(KEY_LASTVIEW_TYPE, 0);
            scve = SelectedCalViewEnum.getFromOrdinal(ordinal);
        }

        return scve;
    }
    
    /**
     * Reads the days-in-week value from preferences, defaulting to 7; it only selects the
     * analytics event name.
     */
    public static int daysOfWeekThatWillBeShown(final CoziBaseActivity activity){
    	final SharedPreferences prefs = activity.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    	final int daysInWeek = prefs.getInt(KEY_DAYS_IN_WEEK, 7);
    	
    	return daysInWeek;
    }
   
    /**
     * Picks the analytics event from the target view; the month view reports "2X2" or "Month"
     * depending on daysInWeek.
     */
    public static void trackViewCalendarItemList(final CoziBaseActivity activity, final SelectedCalViewEnum newCalView, final String creationContext, final int daysInWeek) {
        if (SelectedCalViewEnum.MONTH_CAL_VIEW.equals(newCalView) ) {
        	if(daysInWeek == 2)
        		AnalyticsUtils.trackEventWithOrientationAndContext(activity, "Cal 2X2 View", creationContext);
        	else
        		AnalyticsUtils.trackEventWithOrientationAndContext(activity, "Cal Month View", creationContext);
        } else if ( SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(newCalView) ) {
            AnalyticsUtils.trackEventWithOrientationAndContext(activity, "Cal Birthdays View", creationContext);
        } else {
            AnalyticsUtils.trackEventWithOrientationAndContext(activity, "Cal Week View", creationContext);
        }
    }

    /**
     * Tracks using the current view's creation context, not the parameter, then switches to
     * birthdays at the active date with animation.
     */
    @Override
    public void performBirthdaysClick(final String creationContext) {
        trackViewCalendarItemList(this, SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW, mSelectedCalView.getCreationContext(this), daysOfWeekThatWillBeShown(this));
        setCalView(SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW, getActiveDate(), true);
    }

    /**
	 * Called when the activity is first created. 
	 */
	@Override
    public void onCreate(final Bundle savedInstanceState) {
		// The creation context is tracked before any setup, using the predicted view rather than
		// the one actually shown.
		super.onCreate(savedInstanceState);
        boolean clearIntent = false;

        final String creationContext = getIntent().getStringExtra(EXTRA_CREATION_CONTEXT);
        if (!StringUtils.isNullOrEmpty(creationContext)) {
            trackViewCalendarItemList(this, viewThatWillBeShown(this), creationContext, daysOfWeekThatWillBeShown(this));
            clearIntent = true;
        }

        // if there's an extraInitialJson, go straight on to creating the item
        final String startingJson = getIntent().getStringExtra("extraInitialJson");
        // The create screen starts right away; its result returns through onActivityResult as
        // ACTIVITY_CREATE_CALITEM, which refreshes the lists.
        if (!StringUtils.isNullOrEmpty(startingJson)) {
            final Intent intent = new Intent(getApplication(), EditCalendarItem.class);
            intent.putExtra("extraInitialJson", startingJson);
            intent.putExtra(EXTRA_CREATION_CONTEXT, getIntent().getStringExtra(EXTRA_CREATION_CONTEXT));
            startActivityForResult(intent, ACTIVITY_CREATE_CALITEM);

            clearIntent = true;
        }

        // Now that we're done with the intent, set it back to a plain one,
        // so that a recreated activity doesn't handle the extras again
        if (clearIntent) {
            setIntent(new Intent(this, ViewCalendarItemList.class));
        }

        // Authentication is checked before data loads; setupData then has to run before
        // setupViews, which reads mHousehold at once.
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

    /**
     * Stores everything setupViews reads back when restoring: the week layout, the active day in
     * milliseconds, the last and preferred view, birthdays expansion, the filter member id and any
     * unsent text.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_DAYS_IN_WEEK, mDaysInWeek);
        outState.putInt(KEY_TWO_DAY_OFFSET, mTwoDayOffset);
        outState.putLong(KEY_ACTIVE_DAY, getActiveDate().getTime());
        outState.putInt(KEY_LASTVIEW_TYPE, mSelectedCalView == null ? 0 : mSelectedCalView.ordinal());
        if ( mSelectedCalView != null && mSelectedCalView != SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW ) {
            outState.putInt(KEY_PREFERRED_VIEW_TYPE, mSelectedCalView.ordinal());
        }
        outState.putBoolean(KEY_BIRTHDAYS_EXPANDED, mBirthdaysExpanded);

        if ( mFilterMember != null ) {
            outState.putString(KEY_FILTER_MEMBER_ID, mFilterMember.getId());
        }

        // Text is saved only when non-empty, so restoring never overwrites the input with an empty
        // string.
        if (mNaturalInput != null) {
            final String text = mNaturalInput.getText().toString();
            if (!StringUtils.isNullOrEmpty(text)) {
                outState.putString(KEY_NATURAL_TEXT, text);
            }
        }
    }

    /**
     * Persists the view to preferences with the same rules as setCalView: the preferred view is
     * updated only for week or month.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // remember what we are viewing for next time
        final SharedPreferences.Editor edit = getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).edit();
        edit.putInt(KEY_LASTVIEW_TYPE, mSelectedCalView == null ? 0 : mSelectedCalView.ordinal());
        if ( mSelectedCalView != null && mSelectedCalView != SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW ) {
            edit.putInt(KEY_PREFERRED_VIEW_TYPE, mSelectedCalView.ordinal());
        }
        edit.putBoolean(KEY_BIRTHDAYS_EXPANDED, mBirthdaysExpanded);
        edit.commit();
    }

    /**
     * Reloads everything if the account changed since the last resume, or otherwise only re-reads
     * the household; then it rebuilds the sidebar and redraws the lists. With no credentials it
     * does nothing.
     */
    @Override
    public void onResume() {
        super.onResume();

        final AccountFacade facade = new AccountFacade();
        final AccountFacade.Credentials cred = facade.checkCredentials(this);
        
        if (cred != null) {

            // On the first resume mAccountId is null, so the account-change branch is skipped even
            // though setupData already ran in onCreate.
            if ( mAccountId != null && !mAccountId.equals(cred.getAccountId())) {
                // The account has changed, so reload everything
                setupData();
            } else {
                // we may have refreshed data without calling into the
                // activity/view
                mHousehold = HouseholdProvider.getInstance(this).getHousehold();
            }

            mAccountId = cred.getAccountId();

            // Title colours, sidebar and list contents are redone after the household is current,
            // because each of them reads it.
            updateTitleBarBackground();
            showHideSidebar(true);
            dataUpdated();
        }
    }

    /**
     * Layout click handler; the view argument is unused and today is requested through the current
     * list.
     */
    public void scrollToToday(final View v) {
        setActiveDateRequest(new Date());
    }

    /**
     * Closes any day popup, then hands the date to the current list's request method. It does
     * nothing before a view is selected.
     */
    public void setActiveDateRequest(Date newDate){
    	hidePopupDay();
    	CalendarListView current = getCurrentListView();
    	if (current != null) {
    		current.setActiveDateRequest(newDate);
    	}
    }

    /**
     * Starts the platform recognizer with the free-form language model; the recognized text comes
     * back in onActivityResult under VOICE_RECOG.
     */
    public void speechInput(final View v) {
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        startActivityForResult(intent, VOICE_RECOG);
        AnalyticsUtils.trackEventWithCreationContext(this, "Cal Speech", "Natural Language");
    }

    /**
     * Inflates the calendar layout, finds every view, builds the month pager, wires the free-form
     * input, then restores state from the bundle or preferences and selects the starting view
     * through setCalView.
     */
    private void setupViews(final Bundle savedInstanceState) {
        mCurrentPage = PageLayout.CurrentPage.Calendar;
        setContentView(R.layout.calendar, R.layout.calendar_content, R.layout.calendar_toolbar);

        CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);

        mWeekList = (CalendarListViewWeek) findViewById(R.id.week_list);
        mBirthdaysList = (CalendarListViewBirthdays) findViewById(R.id.birthdays_list);

        mBirthdaysContainer = (ViewGroup) findViewById(R.id.birthdays_container);
        mMonthNavContainer = (ViewGroup) findViewById(R.id.month_nav);
        mWeekDateHeader = (ViewGroup) findViewById(R.id.week_date_header);
        mBirthdaysDateHeader = (ViewGroup) findViewById(R.id.birthdays_date_header);
        
        // The order must match updateMonthNav's 0-based month index, so month1 is index 0.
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
       
        // Each header gets its own GradientDrawable instance built from the same cobrand start and
        // stop colours, rather than sharing one drawable between two views.
        int[] colors = new int[] { cobrandProvider.getDateHeaderStart(), cobrandProvider.getDateHeaderStop() };
        GradientDrawable g1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        GradientDrawable g2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

        mWeekDateHeader.setBackgroundDrawable(g1);
        mBirthdaysDateHeader.setBackgroundDrawable(g2);
        mWeekList.setupHeaderView(mWeekDateHeader);
        mBirthdaysList.setDividerHeight(0);
        mBirthdaysList.setupHeaderView(mBirthdaysDateHeader);
        
        // The view-switch button shows when the household may use the month view, or may be
        // offered it.
        if(mHousehold.isUpsell() || mHousehold.isMonthViewFeatureAllowed()){
            findViewById(R.id.btn_view_switch).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.btn_view_switch).setVisibility(View.GONE);
        }
        
        // The month list is inflated without a parent because the pager adapters, not this layout,
        // attach it.
        mMonthList = (CalendarListViewMonth) getLayoutInflater().inflate(R.layout.calendar_month_view, null, false);
        
        mViewPagerAdapters[0] = new MonthViewPagerAdapter(7, mMonthList);
        mViewPagerAdapters[1] = new MonthViewPagerAdapter(2, mMonthList);
        
		mMonthPager = (ViewPager) findViewById(R.id.month_pager);
		// Starts on the seven-day adapter at page 1; the two-day adapter is only installed by
		// switchToTwoDayWeek.
		mMonthPager.setAdapter(mViewPagerAdapters[0]);
		
		mMonthPager.setCurrentItem(1,false);
        
        mSidebar = (ViewGroup) findViewById(R.id.sidebar_wrap);
        mNaturalButtons = (ViewGroup) findViewById(R.id.natural_buttons);
        mCancelNatural = findViewById(R.id.cancel_natural);
        mEnterNatural = findViewById(R.id.natural_button);
        mNaturalEntryRow = findViewById(R.id.natural_row);
        mShowButton = (ViewGroup) findViewById(R.id.show);
        mExpandButton = (ImageView) findViewById(R.id.btn_expand);
        mContractButton = (ImageView) findViewById(R.id.btn_contract);

        mNaturalInput = (EditText) findViewById(R.id.natural_entry);
        // Created here but filled lazily on first show by the two setup methods.
        if (quickOptions == null) {
            quickOptions = new QuickActionWindow(getActivity(), mNaturalInput, true);
        }
        if (quickInputSuggestions == null) {
            quickInputSuggestions = new QuickActionWindow(getActivity(), mNaturalInput, true);
        }

        // Free-form entry needs the network for server parsing, so when offline the whole row is
        // hidden and no listeners are attached.
        if ( IOUtils.isConnected(this) && mNaturalInput != null ) {
            mNaturalInput.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {

                    if (quickOptions != null && !quickOptions.isShowing()) {
                        showSpeechInputTips(v);
                    }

                }
            });
            // Enter submits the trimmed text, then clears the input and closes the keyboard.
            mNaturalInput.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // If the event is a key-up event on the "enter" button
                    boolean retVal = false;
                    // Only the key-up of Enter is consumed; the key-down falls through and returns
                    // false.
                    if ((keyCode == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_UP) {
                        // Perform action on key press
                        final String text = mNaturalInput.getText().toString().trim();
                        naturalLanguageCall(text);
                        mNaturalInput.setText("");
                        closeKeyboard(mNaturalInput);
                        retVal = true;
                    }

                    return retVal;
                }
            });
        } else {
            mNaturalEntryRow.setVisibility(View.GONE);
        }

        HouseholdMember filterMember = null;
        Date activeDate = null;
        SelectedCalViewEnum newCalView;

        if ( savedInstanceState != null ) {
            final long millis = savedInstanceState.getLong(KEY_ACTIVE_DAY);
            // A missing or zero timestamp falls back to now.
            if (millis > 0) {
                activeDate = new Date(millis);
            } else {
                activeDate = new Date();
            }
            // isBirthdaysOKToShowAutomatically returns false, so the view restored is the one
            // stored in the bundle.
            if ( isBirthdaysOKToShowAutomatically(getActivity()) ) {
                newCalView = SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW;
            } else {
                newCalView = SelectedCalViewEnum.getFromOrdinal(savedInstanceState.getInt(KEY_LASTVIEW_TYPE, 0));
            }
            mBirthdaysExpanded = savedInstanceState.getBoolean(KEY_BIRTHDAYS_EXPANDED, true);
            
            // The two-day layout is restored here, before setCalView runs, so the month view opens
            // already zoomed; the seven-day case needs no action.
            if(SelectedCalViewEnum.MONTH_CAL_VIEW.equals(newCalView)){
            	int twoDayOffset = savedInstanceState.getInt(KEY_TWO_DAY_OFFSET);
            	int daysInWeek = savedInstanceState.getInt(KEY_DAYS_IN_WEEK,mDaysInWeek);
            	
            	if(daysInWeek == 2)
            		switchToTwoDayWeek(twoDayOffset);
            }else if(activeDate != null){
            	final Date date = activeDate;
            	
                // Posting delays setActiveDate until after setCalView at the end of this method
                // has chosen the current list; run straight away, it would find no current list.
                new Handler().post(new Runnable() {
					@Override
					public void run() {
						setActiveDate(date);
					}
				});
            }
            
            final String text = savedInstanceState.getString(KEY_NATURAL_TEXT);
            if (!StringUtils.isNullOrEmpty(text)) {
                mNaturalInput.setText(text);
            }
            // The filter is restored by id from the household; an id no longer in the household
            // yields whatever getMember returns for it.
            final String filterMemberId = savedInstanceState.getString(KEY_FILTER_MEMBER_ID);
            if ( filterMemberId != null ) {
                filterMember = getHousehold().getMember(filterMemberId);
            }
        } else {
            // A fresh start reads the last view and the expansion flag from preferences instead of
            // a bundle.
            final SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            if ( isBirthdaysOKToShowAutomatically(this) ) {
                newCalView = SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW;
            } else {
                newCalView = SelectedCalViewEnum.getFromOrdinal(prefs.getInt(KEY_LASTVIEW_TYPE, 0));
            }
            mBirthdaysExpanded = prefs.getBoolean(KEY_BIRTHDAYS_EXPANDED, true);
        }
        // setCalView must run before setFilterMember, because setFilterMember switches on
        // mSelectedCalView when tracking a new filter.
        setCalView(newCalView, activeDate, false);
        setFilterMember(filterMember);

        // If no activity can handle the recognizer intent, speech is disabled and
        // quickOptionsSetup leaves out the microphone.
        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> resolveInfos = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (resolveInfos.size() == 0) {
            speechIsEnabled = false;
        }
    }

    /**
     * Tips pop up on large screens in either orientation, but on small screens only when not in
     * landscape.
     */
    public void showSpeechInputTips(View v) {
        // pops up tips tip unless it is small screen in landscape
        if (!mPageLayout.isLargeScreenDevice() && this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            tipsAndSpeechInputPopUps(v);
        } else if (mPageLayout.isLargeScreenDevice()) {
            tipsAndSpeechInputPopUps(v);
        }
    }

    /**
     * Skipped while the activity is finishing or has no window. Each popup's contents are built
     * once, then the options popup shows just below the input with its arrow.
     */
    private void tipsAndSpeechInputPopUps(View v) {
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
     * Fills the tips popup once: 14-point text on small screens, 18 on large ones, and the "Learn
     * more" item dismisses the popup 500 ms after a click.
     */
    private void quickInputSuggestionsSetup() {
        this.quickInputSuggestionsSetupDone = true;
        quickInputSuggestions.setFocusable(false);
        int textSize = 14; // text size for small screen device
        if (mPageLayout.isLargeScreenDevice()) {
            textSize = 18;
        }
        quickInputSuggestions.addStyledTextItemWithHyperlink(tipsText(quickInputSuggestions), true, "Learn more", textSize, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickInputSuggestions.delayedDismiss(500);
            }
        });
    }

    /**
     * The suggestions item closes the options popup and opens the tips popup at the same offset. A
     * separator and microphone item follow only when speech is available; large screens get a
     * microphone item with a label.
     */
    private void quickOptionsSetup() {
        this.quickOptionsSetupDone = true;
        quickOptions.setFocusable(false);

        quickOptions.addTextItem(R.string.qa_suggestions, TEXT_SIZE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickOptions.dismiss();
                int[] offset = getOffset();
                quickInputSuggestions.showAtLocation(mNaturalInput, Gravity.NO_GRAVITY, offset[0], offset[1]);
                quickInputSuggestions.showArrow(true, 3, mNaturalInput.getHeight());
                AnalyticsUtils.trackEvent(ViewCalendarItemList.this, "Cal Natural Lang Tips");
            }
        });
        if (speechIsEnabled) {
            quickOptions.addSeparatorItem();

            View.OnClickListener l = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    speechInput(v);
                    quickOptions.delayedDismiss(500);
                }
            };

            // Large screens get a microphone item with text, small screens an icon-only item.
            if ( mPageLayout.isLargeScreenDevice() ) {
                quickOptions.addMicrophoneItemWithText(TEXT_SIZE, l);
            } else {
                quickOptions.addMicrophoneItem(l);
            }
        }
    }

    /**
     * Builds the tips text: a bold heading, an optional clickable "(Learn more)" that opens the
     * help page in a web view, then the HTML tips string.
     */
    private SpannableStringBuilder tipsText(final QuickActionWindow quickInputSuggestions) {
        
        final String url = freeFormEntryLearnMoreUrl(CobrandProvider.getInstance(this));
        final Spanned intro = Html.fromHtml("<b>" + getString(R.string.qa_suggestions) + "</b> ");
       
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
        spanBuilder.append(intro);

        if ( url != null ) {
            ClickableSpan learnMoreClick = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    // Closes the popup and keyboard before opening the web view, so neither stays
                    // over it.
                    quickInputSuggestions.delayedDismiss(100);
                    closeKeyboard(mNaturalInput);
                    CoziWebView.showWebView(ViewCalendarItemList.this, url, getResources().getString(R.string.header_learn_more));
                }
            };

            SpannableString learnMore = new SpannableString("(Learn more)");
            learnMore.setSpan(learnMoreClick, 0, learnMore.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanBuilder.append(learnMore);

        }

        // The tips resource is HTML and goes through Html.fromHtml so its markup turns into spans.
        SpannableString tips = new SpannableString(Html.fromHtml(getString(R.string.tips)));
        spanBuilder.append(tips);

        return spanBuilder;
    }

    /**
     * Get url for the (Learn more) link: the cobrand's url if it has one,
     * otherwise the default url.
     */
    private String freeFormEntryLearnMoreUrl(final CobrandProvider cobrandProvider) {
        String url = cobrandProvider.getLearnMoreFreeFormEntryUrl();
        if ( StringUtils.isNullOrEmpty(url)) {
            url = LEARN_MORE_FREE_FORM_ENTRY_URL;
        }
        return url;
    }

    /**
     * Places the popup one input-height below the input's top-left and shifts both coordinates by
     * the sponsorship bar's height. For example, input at (40, 300), height 48, bar 50 gives (42,
     * 398).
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
     * Clears the text, hides the keyboard, and lets showButtons restore the idle button row.
     */
    public void cancelNatural(final View v) {
        mNaturalInput.setText(null);
        closeKeyboard(mNaturalInput);
        showButtons(false);
    }

    /**
     * Shows the options popup when the keyboard rises, and dismisses both popups when it falls, so
     * none stays floating over a hidden input.
     */
    @Override
    public void keyboardStateChanged(final boolean keyboardIsUp) {
        super.keyboardStateChanged(keyboardIsUp);

        showButtons(keyboardIsUp);

        if (keyboardIsUp && quickOptions != null && !quickOptions.isShowing()) {
            showSpeechInputTips(mNaturalInput);
        } else if (!keyboardIsUp) {
            if (quickOptions != null && quickOptions.isShowing())
                quickOptions.dismiss();

            if (quickInputSuggestions != null && quickInputSuggestions.isShowing())
                quickInputSuggestions.dismiss();
        }
    }

    /**
     * The natural buttons show only when the input is empty and the keyboard is down; the cancel
     * control shows in every other case. Non-empty text also reopens the keyboard.
     */
    private void showButtons(final boolean keyboardIsUp) {
        final boolean input = !mNaturalInput.getText().toString().equals("");

        if(mNaturalButtons != null)
        	mNaturalButtons.setVisibility(input || keyboardIsUp ? View.GONE : View.VISIBLE);
        
        if(mCancelNatural != null || mEnterNatural != null){
        	mCancelNatural.setVisibility(input || keyboardIsUp ? View.VISIBLE : View.GONE);
        	if (input)
        		openKeyboard(mNaturalInput);
        }
    }
    
    /**
     * Fades the pager from half to full opacity over sAnimateDuration. At the end it lifts the
     * range-update block and runs one range update, so the subtitle and sidebar catch up after the
     * animation.
     */
    private AnimationSet getMonthInAnimations(){
    	AnimationSet monthIn = new AnimationSet(false);
    	
    	Animation fadeIn = new AlphaAnimation(.5f, 1.0f);
        fadeIn.setDuration(sAnimateDuration);
        
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				mDisableRangeUpdates = false;
		    	updateActiveRange(false);
			}
		});
        
        monthIn.addAnimation(fadeIn);
        
        return monthIn;
    }
    
    /**
     * Fades the pager from full to half opacity, hides it at the end, lifts the range-update block
     * and updates the range.
     */
    private AnimationSet getMonthOutAnimations(){
    	AnimationSet monthOut = new AnimationSet(false);
    	
        Animation fadeOut = new AlphaAnimation(1.0f, .5f);
        fadeOut.setDuration(sAnimateDuration);
        
        monthOut.addAnimation(fadeOut);
        
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				mMonthPager.setVisibility(View.GONE);
				mDisableRangeUpdates = false;
		    	updateActiveRange(false);
			}
		});
        
        return monthOut;
    }
    
    /**
     * Switches views: it checks access, hides the old view, sets up the new one, persists the
     * choice and refreshes. It does nothing if the target is null, equal to the current view, or
     * if the natural-entry and button views have not been found yet.
     */
    public void setCalView(SelectedCalViewEnum newCalView, Date date, boolean useAnimations) {

        // A null date means today.
        if (date == null) {
            date = new Date();
        }

        boolean switchingToOrFromBirthdaysView = false;

        if (newCalView != null && !newCalView.equals(mSelectedCalView)) {
            if (mNaturalInput != null && mNaturalEntryRow != null && mShowButton != null && mExpandButton != null && mContractButton != null) {
                switch (newCalView) {
                    case MONTH_CAL_VIEW:
                        // Month access can be refused (upsell tips shown instead), in which case
                        // week is shown.
                        if (!setMonthView(true, date, useAnimations)) {
                            newCalView = SelectedCalViewEnum.WEEK_CAL_VIEW;
                        }
                        break;

                    case BIRTHDAYS_CAL_VIEW:
                        // A refused birthdays view falls back to week as well.
                        if (!showBirthdaysTips()) {
                            // Not upgraded or not allowed to upgrade: switch to
                            // week view
                            newCalView = SelectedCalViewEnum.WEEK_CAL_VIEW;
                        }
                        break;
                }

                // After a fallback the target can equal the current view, for example week to
                // week, and then nothing else happens.
                if (!newCalView.equals(mSelectedCalView)) {

                    // Hide old view
                    if (mSelectedCalView != null) {
                        // The old view is torn down while mSelectedCalView still names it, so
                        // setMonthView(false, ...) reads and sets the date on the month list
                        // before fading it out.
                        switch (mSelectedCalView) {
                            case MONTH_CAL_VIEW:
                                // Hide the month pager and show the agenda again
                                setMonthView(false, null, true);
                                break;
                            case BIRTHDAYS_CAL_VIEW:
                                switchingToOrFromBirthdaysView = true;
                                mBirthdaysContainer.setVisibility(View.GONE);
                                // Leaving birthdays restores the date active before entering it,
                                // so the birthdays scroll position does not move the other views.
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

                    mSelectedCalView = newCalView;

                    String newText;
                    final boolean connected = IOUtils.isConnected(this);
                    // Only week and month become the preferred view; birthdays is stored as the
                    // last view only.
                    boolean saveThisView = false;

                    switch (mSelectedCalView) {
                        case MONTH_CAL_VIEW:
                            newText = getString(R.string.set_month_view);
                            saveThisView = true;
                            mNaturalInput.setHint(getString(R.string.label_natural));
                            mNaturalEntryRow.setVisibility( connected ? View.VISIBLE : View.GONE );
                            mShowButton.setVisibility(View.VISIBLE);
                            mExpandButton.setVisibility(View.GONE);
                            mContractButton.setVisibility(View.GONE);

                            // The date is set again here because the call inside setMonthView went
                            // to the previous view's list.
                            setActiveDate(date);
                            
                            break;
                        case BIRTHDAYS_CAL_VIEW:
                            // Saves the incoming date before birthdays scrolling changes it; it is
                            // used when leaving this view.
                            mNonBirthdaysActiveDate = date;
                            switchingToOrFromBirthdaysView = true;
                            setBirthdaysView(true, date);
                            newText = getString(R.string.set_birthdays_view);
                            mNaturalInput.setHint(getString(R.string.label_natural_birthday));
                            mNaturalEntryRow.setVisibility(View.GONE);
                            mShowButton.setVisibility(View.GONE);
                            if ( mBirthdaysExpanded ) {
                                mExpandButton.setVisibility(View.GONE);
                                mContractButton.setVisibility(View.VISIBLE);
                                mMonthNavContainer.setVisibility(View.VISIBLE);
                            } else {
                                mExpandButton.setVisibility(View.VISIBLE);
                                mContractButton.setVisibility(View.GONE);
                                mMonthNavContainer.setVisibility(View.GONE);
                            }
                            // Birthdays are never filtered by member; setFilterMember below then
                            // redraws the title and dot for no filter.
                            mFilterMember = null; // Clear the filter
                            mPageLayout.setSubtitle(newText, false);
                            mCurrentMonthRangeStr = newText;
                            mBirthdaysContainer.setVisibility(View.VISIBLE);
                            // Anchors the active date to the first day of the list's first item,
                            // then asks the list to scroll to today.
                            mBirthdaysList.setActiveDate(mBirthdaysList.getCalendarAdapter().getFirstDayForItem(0).getDate(), true);
                            mBirthdaysList.requestScrollToToday();
                            break;
                        case WEEK_CAL_VIEW:
                        default:
                            newText = getString(R.string.set_week_view);
                            saveThisView = true;
                            mNaturalInput.setHint(getString(R.string.label_natural));
                            mNaturalEntryRow.setVisibility( connected ? View.VISIBLE : View.GONE );
                            mShowButton.setVisibility(View.VISIBLE);
                            mExpandButton.setVisibility(View.GONE);
                            mContractButton.setVisibility(View.GONE);
                            mWeekList.setVisibility(View.VISIBLE);
                            mWeekDateHeader.setVisibility(View.VISIBLE);

                            setActiveDate(date);

                            break;
                    }

                    // remember what we are viewing for next time
                    final SharedPreferences.Editor edit = getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).edit();
                    // The same preference rules as onStop are written right away, so a process
                    // killed before onStop still remembers the view.
                    edit.putInt(KEY_LASTVIEW_TYPE, mSelectedCalView.ordinal());
                    if (saveThisView) {
                        edit.putInt(KEY_PREFERRED_VIEW_TYPE, mSelectedCalView.ordinal());
                    }
                    edit.putBoolean(KEY_BIRTHDAYS_EXPANDED, mBirthdaysExpanded);
                    edit.commit();

                    // Passing false only acts on the first call, which initializes and shows the
                    // sidebar; later view changes rely on the reload calls from onResume and focus
                    // changes.
                    showHideSidebar(false);

                    // Re-applying the current filter refreshes the title gradient and filter dot
                    // without counting as a new filter.
                    setFilterMember(mFilterMember);
                    
                    TextView b = (TextView) findViewById(R.id.view_switch);
                    b.setText(newText);

                    // Birthdays and the other views load days from different provider APIs into
                    // the same cache, so crossing that boundary forces a clear and full redraw.
                    if (switchingToOrFromBirthdaysView) {
                        dataUpdated();
                    }
                }
            }
        }
    }

    /**
     * Besides the base connectivity check, the free-form row shows only in week or month view
     * while online.
     */
    @Override
    public void checkConnectivity() {
        super.checkConnectivity();
        boolean canShowNaturalRow = false;

        if ( (mSelectedCalView == SelectedCalViewEnum.WEEK_CAL_VIEW) || (mSelectedCalView == SelectedCalViewEnum.MONTH_CAL_VIEW) ) {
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
        return this.mShouldShowCoolDateDiffs;
    }

    /**
     * Returns whether the month view may be shown. An upsell household without the feature and
     * with no pending purchase gets the tips in upsell mode and false. A household with the
     * feature or a pending purchase gets true, plus a one-time tips screen. A household matching
     * neither gets false with no tips.
     */
    private boolean setMonthView(boolean isMonthView,Date date, boolean useAnimations) {
        boolean success = false;

        final SubscriptionProvider subscriptionProvider = SubscriptionProvider.getInstance(this);
        String URLBase = CobrandProvider.getInstance(this).getUpsellURLBase() + "-monthviewtip";

        if ( (mHousehold.isUpsell()) && !mHousehold.isMonthViewFeatureAllowed() && !subscriptionProvider.isPurchasePending()) {
            MonthViewWizard.showMonthViewTips(this, false, URLBase);
        } else if ( mHousehold.isMonthViewFeatureAllowed() || subscriptionProvider.isPurchasePending()) {
            success = true;
            // A preference flag makes the tips show on the first allowed entry only.
            if (!PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_MONTH_VIEW_TIPS, false)) {
                PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_MONTH_VIEW_TIPS, true);
                MonthViewWizard.showMonthViewTips(this, true, URLBase);
            }
            
            // Called from setCalView, this reads the date of the view still current, before
            // mSelectedCalView changes.
            if(date == null){
            	date = getActiveDate();
            }
            
            if(date != null){
            	if(mSidebar != null){
	            	// Block updates from the month pager's setCurrentItem callback until the animation is done
	            	// so we don't get an extra animation
	            	mDisableRangeUpdates = true;
            	}
            	
            	// This date goes to the list of the view still current; setCalView sets it on the
            	// month list after switching.
            	setActiveDate(date);
            }
            
            // With a sidebar the pager fades in; without one it appears at once. Either way the
            // agenda wrapper is hidden if the layout has one.
            if(isMonthView){
            	if(mSidebar != null)
            		mMonthPager.startAnimation(getMonthInAnimations());
                mMonthPager.setVisibility(View.VISIBLE);
                
                View agendaWrap = findViewById(R.id.agenda_wrap);

                if (agendaWrap != null) {
                    agendaWrap.setVisibility(View.GONE);
                }
                
            } else {
            	// Without a sidebar there is no fade, so the pager hides at once; with one, the
            	// fade-out listener hides it.
            	if(mSidebar != null)
            		mMonthPager.startAnimation(getMonthOutAnimations());
            	else
                    mMonthPager.setVisibility(View.GONE);
                
                View agendaWrap = findViewById(R.id.agenda_wrap);

                if (agendaWrap != null) {
                    agendaWrap.setVisibility(View.VISIBLE);
                }
            }
            
        }

        return success;
    }

    /**
     * Only moves the active date when one is given; the boolean and the else branch have no effect
     * outside this method.
     */
    public void setBirthdaysView(boolean isBdayView,Date date) {
        if (date != null) {
            setActiveDate(date);
        } else {
            date = getActiveDate();
        }
    }

    /**
     * Returns true only if the upsell has not been shown yet and one of two cases holds: an upsell
     * household, feature not allowed, no pending purchase and ratings already requested; or the
     * feature is allowed and its tips have not been shown.
     */
    private static boolean isUpsellOKToShowAutomatically(final CoziBaseActivity activity, final PreferencesUtils.CoziPreference upsellShown, final PreferencesUtils.CoziPreference tipsShown,
            final CheckForFeatureAllowed checkFeature) {
        boolean retVal = false;

        final SubscriptionProvider subscriptionProvider = SubscriptionProvider.getInstance(activity);
        final Household household = HouseholdProvider.getInstance(activity).getHousehold();

        final boolean isUpsellShown = PreferencesUtils.getBoolean(activity, upsellShown, false);
        if (!isUpsellShown) {
            final boolean ratingsShown = PreferencesUtils.getBoolean(activity, PreferencesUtils.CoziPreference.RATINGS_REQUESTED, false);
            if ((household.isUpsell()) && !checkFeature.isFeatureAllowed(household) && !subscriptionProvider.isPurchasePending() && ratingsShown) {
                retVal = true;
            } else if (checkFeature.isFeatureAllowed(household) && !PreferencesUtils.getBoolean(activity, tipsShown, false)) {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Returns false, so every caller's automatic-birthdays branch is skipped.
     */
    protected static boolean isBirthdaysOKToShowAutomatically(final CoziBaseActivity activity) {
        boolean retVal = false;
        return retVal;
    }

    /**
     * Month view check: plugs the month upsell and tips preferences and the household month-view
     * flag into the shared upsell rule.
     */
    protected static boolean isMonthViewOKToShowAutomatically(final CoziBaseActivity activity) {
        boolean retVal = false;

        retVal = isUpsellOKToShowAutomatically(activity, PreferencesUtils.CoziPreference.MONTH_VIEW_UPSELL_SHOWN, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_MONTH_VIEW_TIPS,
                new CheckForFeatureAllowed() {
                    public boolean isFeatureAllowed(final Household household) {
                        return household.isMonthViewFeatureAllowed();
                    }
                });
        return retVal;
    }

    /**
     * Opens the dropdown mini calendar for week and month views; in birthdays view the subtitle
     * click is ignored.
     */
    @Override
    public void onSubtitleClick(final View view) {
        if (!SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
            hidePopupDay();
            if (mDropdownMiniCalWindow == null) {
                mDropdownMiniCalWindow = new MiniCalendarWindow(this, view, mPageLayout.isLargeScreenDevice());
            } else {
                // On reuse, the window marks the current active day and shows the month of the
                // first visible week, so it matches what the list shows now.
                mDropdownMiniCalWindow.getCalendar().setActiveDay(getActiveDate(), false);
                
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
     * Runs when asked to reload, or once if never initialized. Reload rebuilds the sidebar's
     * contents. The sidebar is visible only when the content is wider than 600 dp and birthdays is
     * not showing.
     */
    private void showHideSidebar(final boolean reload) {
        if (mSidebar != null && (reload || !mSidebarInitialized) ) {
            mSidebarInitialized = true;
            // Without a reload, contents are not rebuilt and only visibility is decided here.
            if (mPageLayout.getContentViewWidthInDp() > sSidebarWidthThreshold) {
                if (reload) {
                    initializeSidebar();
                }
	                if ( SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView) ) {
	                    mSidebar.setVisibility(View.GONE);
	                } else {
	                    mSidebar.setVisibility(View.VISIBLE);
	                }
	            } else {
	                mSidebar.setVisibility(View.GONE);
	            }
        }
        
    }

    /**
     * Gaining focus reruns the sidebar with a reload, so width-based visibility and the to-do list
     * contents are recomputed.
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            showHideSidebar(true);
    }

    /**
     * Non-empty text is treated as a date to jump to; otherwise a birthday or appointment is
     * created on the active date, depending on the view.
     */
    public void onAddClick(final View v) {
        hidePopupDay();
        final String text = mNaturalInput.getText().toString().trim();
        if (mNaturalInput != null && !StringUtils.isNullOrEmpty(text)) {
            mNaturalInput.setText("");
            naturalLanguageCall(text);
            showButtons(false);
        } else if (SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
            createAppointment(getActiveDate(), "Add Button", CalendarItem.CalendarItemType.CALENDAR_TYPE_BIRTHDAY);
        } else {
            createAppointment(getActiveDate(), "Add Button", CalendarItem.CalendarItemType.CALENDAR_TYPE_APPOINTMENT);
        }
    }
    
    /**
     * View tags hold months 1 to 12 and are turned 0-based, the same convention DatePicker's
     * monthOfYear uses with DateUtils.getDate in onCreateDialog. Tag "3" becomes 2, which requests
     * the first day of the third month in the active year.
     */
    public void monthNavOnClick(View v){
    	int monthNum = Integer.parseInt(v.getTag().toString()) - 1 + 0;
    	
    	Date date = getActiveDate();
    	setActiveDateRequest(DateUtils.getDate(DateUtils.getYear(date), monthNum, 1));
    }
    
    /**
     * Empty text is ignored. A local parse sets the date at once; otherwise, when online, the
     * provider parses it asynchronously relative to the active date.
     */
    private void naturalLanguageCall(final String text) {
        if ( !"".equals(text) ) {
            final Date date = DateUtils.naturalLanguageParse(text);
            if ( date != null ) {
                setActiveDate(date);
            } else if (checkIsConnectedAndShowDialogIfNot()) {
                final Handler.Callback callback = new Handler.Callback() {

                    @Override
                    public boolean handleMessage(final Message msg) {
                        // Only a Date in the message moves the view; any other reply just ends the
                        // reloading indicator.
                        if ( msg.obj != null && msg.obj instanceof Date ) {
                            setActiveDate((Date)msg.obj);
                        }
                        setReloading(false);
                        return true;
                    }
                };

                final Handler handler = new Handler(callback);
                // Reloading is switched on before the request and switched off in the callback in
                // every case.
                setReloading(true);
                AnalyticsUtils.trackEvent(this, "Cal Natural Lang Entry");
                CalendarProvider.getInstance(getApplicationContext()).naturalLanguage(handler, text, this.getActiveDate());
            }
        }
    }

    /**
     * Rewrites spoken ordinals after a month word into numeric ordinals. The numeral is joined to
     * the word's last two letters: a month followed by "third" becomes "3rd", "first" becomes
     * "1st". Single-word text is returned unchanged, and the words are re-joined with single
     * spaces.
     */
    public static String convertDates(String text) {
        String[] words = text.split(" ");

        if (words.length > 1) {
            text = "";
            for (int i = 0; i < words.length - 1; i++) {
                if (months.contains(words[i].toLowerCase()) && days.containsKey(words[i + 1].toLowerCase())) {
                    String day = days.get(words[i + 1].toLowerCase()).toString();
                    // The next word is edited in place before it is appended on the next pass, or
                    // after the loop if it is the last word.
                    words[i + 1] = day + words[i + 1].substring(words[i + 1].length() - 2, words[i + 1].length());
                }
                text += words[i] + " ";
            }
            text += words[words.length - 1];
        }

        return text;
    }
    
    /**
     * Un-bolds the previously bold month label and bolds the new one; the same month is skipped,
     * and -1 means there is nothing to un-bold.
     */
    public void updateMonthNav(int selectedMonth){
    	
    	if (selectedMonth != mLastMonth) {
            TextView thisMonthNav = null;
            
            if (mLastMonth > -1) {
            	thisMonthNav = (TextView) mMonthNav.get(mLastMonth + 0);
                thisMonthNav.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
            }
            
            thisMonthNav = (TextView) mMonthNav.get(selectedMonth + 0);
            thisMonthNav.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            mLastMonth = selectedMonth;
        }

    }

    /**
     * When scrolling stops, bolds the nav label for the current list's active month.
     */
    public void onScrollStateChanged(int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
        	updateMonthNav(DateUtils.getMonth(this.getCurrentListView().getActiveDate()));
        }
    }
    
    /**
     * Keeps the active date, sidebar mini calendar and subtitle in line with the visible range,
     * using the first and last visible weeks. It does nothing while mDisableRangeUpdates is set,
     * when no list exists, or when either edge day is null.
     */
    public void updateActiveRange(boolean userInitiated){
    	if(!mDisableRangeUpdates){
    		CalendarListView listView = getCurrentListView();
	        if (listView != null) {
	        	Day firstDay = listView.getLastDayForFirstVisibleWeek();
	        	Day lastDay = listView.getFirstDayForLastVisbleWeek();
	        	
	        	if(firstDay != null && lastDay != null){
		        	Date firstDate = firstDay.getDate();
		            Date lastDate = lastDay.getDate();
		            
		            boolean isMonthView = SelectedCalViewEnum.MONTH_CAL_VIEW.equals(mSelectedCalView);
		            boolean isBirthdaysView = SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView);
		            
		            // The month view moves the active date only when it has scrolled out of sight:
		            // to the first visible day if it is before it, or to the first day of the last
		            // visible week if it is after. The week and birthdays lists instead move it to
		            // the first visible day.
		            if (isMonthView) {
		            	Date activeDate = listView.getActiveDate();
		            	
		            	if(activeDate.compareTo(firstDate) < 0){
		            		mMonthList.activeDateUpdatedByScrolling(firstDate, userInitiated);
		            	}
		            	else if(activeDate.compareTo(lastDate) > 0){
		            		mMonthList.activeDateUpdatedByScrolling(mMonthList.getFirstDayForLastVisbleWeek().getDate(), userInitiated);
		            	}
		            	
		            } else if(isBirthdaysView){
		                mBirthdaysList.activeDateUpdatedByScrolling(firstDate, userInitiated);
		            } else {
		                mWeekList.activeDateUpdatedByScrolling(firstDate, userInitiated);
		            }
		            
		            
		            // The sidebar calendar follows the scrolled month only outside month view, but
		            // it always shows the visible range.
		            if (mSidebarMinical != null) {
		                final Date currentMonth = DateUtils.truncateToMonth(firstDate);
		                if ( !isMonthView && !currentMonth.equals(mSidebarMinical.getCurrentMonthStart()) ) {
		                	 Log.d(LOG_VIEW_APPOINTMENT_LIST, "Udating minical month to: " + currentMonth);
		                    mSidebarMinical.setMonthWithStartOfMonth(currentMonth);
		                }
		                mSidebarMinical.setActiveRange(firstDate, lastDate);
		            }
		            
	                // Birthdays views update the month nav rather than the subtitle, which
	                // setCalView fixes to the view name.
	                if (isBirthdaysView) {
	                	onScrollStateChanged(this.getCurrentListView().getScrollState());
	                } else {
	                	// If the first and last visible weeks produce different month strings, the
	                	// subtitle joins them with a spaced m-dash; otherwise it shows the first
	                	// day's month display in its other form.
	                	String newRangeStr = firstDay.getMonthDisplay(!isLargeScreenDevice(), false);
	                    final String nextMonthStr = lastDay.getMonthDisplay(!isLargeScreenDevice(), true);
	                    if (!newRangeStr.equals(nextMonthStr) ) {
	                        newRangeStr += getString(R.string.m_dash_spaced) + nextMonthStr;
	                    } else {
	                        newRangeStr = firstDay.getMonthDisplay(false, false);
	                    }
	
	                    // setSubtitle is skipped when the text is unchanged.
	                    if (mCurrentMonthRangeStr == null || !mCurrentMonthRangeStr.equals(newRangeStr)  ) {
	                        mPageLayout.setSubtitle(newRangeStr, true);
	                        mCurrentMonthRangeStr = newRangeStr;
	                    }
	                }
	            }
	        }
    	}
    }

    /**
     * Loads the household and takes the day cache kept across a configuration change, or starts an
     * empty cache.
     */
    @SuppressWarnings("unchecked")
    private void setupData() {
        mHousehold = HouseholdProvider.getInstance(this).getHousehold();
        mDaysMap = (HashMap<Date, Day>) getLastNonConfigurationInstance();
        if (mDaysMap == null) {
            mDaysMap = new HashMap<Date, Day>();
        }
    }

    /**
     * Rebuilds the sidebar: an empty table, a new mini calendar, then the title of the first to-do
     * list with up to seven incomplete items, or an "add new item" row if the list has no items.
     * It finally shows the active month and makes the sidebar visible.
     */
    private void initializeSidebar() {
        mMinicalTable = (TableLayout) mSidebar.findViewById(R.id.sidebar_table);
        if (mMinicalTable != null) {
            mMinicalTable.removeAllViews();
            mSidebarMinical = new MiniCalendar(this, mMinicalTable, null);

            final ListProvider<ToDoList, ToDoListItem> provider = ListProvider.getToDoListProvider(this);

            final List<ListInfo> lists = provider.getLists();

            // Without any to-do lists, only the mini calendar is shown.
            if (lists != null && lists.size() > 0) {
                final ListModel<?> list = provider.getList(lists.get(0).getId());
                final TextView title = (TextView) getLayoutInflater().inflate(R.layout.to_do_title_sidebar, mMinicalTable, false);
                CobrandProvider cp=CobrandProvider.getInstance(this);
                ActivityUtils.setBackgroundHighlight(cp,title);
                title.setText(list.getTitle().toUpperCase());
                title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent i = new Intent(getActivity(), ViewListItemsToDo.class);
                        i.putExtra("listId", list.getId());
                        startActivity(i);
                    }
                });
                mMinicalTable.addView(title);

                final List<Model> items = list.getItems();

                // Counts only incomplete items added. An item is added before the check, so rows
                // go in at i = 0 through 6 and the loop stops after the seventh.
                int i = 0;
                if (items != null && items.size() > 0) {
                    for (final Model item : items) {
                        final ListItem listItem = (ListItem) item;
                        if ( !listItem.isCompleted() ) {
                            final TextView itemView = (TextView) getLayoutInflater().inflate(R.layout.to_do_item_sidebar, mMinicalTable, false);
                            ActivityUtils.setBackgroundHighlight(cp, itemView);

                            itemView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    final Intent i = new Intent(getActivity(), ViewListItemsToDo.class);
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
                } else {
                    // An empty list gets one row that opens the list screen with adding enabled.
                    final TextView itemView = (TextView) getLayoutInflater().inflate(R.layout.to_do_add_item_sidebar, mMinicalTable, false);
                    ActivityUtils.setBackgroundHighlight(cp, itemView);
                    itemView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            final Intent i = new Intent(getActivity(), ViewListItemsToDo.class);
                            i.setAction("com.cyrazo.android.ENABLE_ADD");
                            i.putExtra("enableadd", true);
                            i.putExtra("listId", list.getId());
                            startActivity(i);
                        }
                    });

                    mMinicalTable.addView(itemView);
                    itemView.setText(R.string.add_new_item);
                }
            }

            // The mini calendar opens on the active month; before any view is selected that date
            // is null.
            mSidebarMinical.setMonth(getActiveDate());
        }
        mSidebar.setVisibility(View.VISIBLE);

    }

    // Activity Methods
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the day cache to the next instance after a configuration change; setupData picks
        // it up.
        return mDaysMap;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Rebuilt on every open, because the create label depends on whether birthdays is showing.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
    	hidePopupDay();
    	
        menu.clear();

        menu.add(0, MENU_TODAY, 1, R.string.menu_today);
        if ( SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
            menu.add(0, MENU_INSERT, 2, R.string.menu_create_birthday);
        } else {
            menu.add(0, MENU_INSERT, 2, R.string.menu_create_appointment);
        }

        menu.add(0, MENU_REFRESH, 3, R.string.menu_refresh);
        menu.add(0, MENU_HOME, 4, R.string.menu_home);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Today scrolls the current list, insert creates an item for the current view, refresh asks
     * the provider, and home opens the main screen; other ids go to the base class.
     */
    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case MENU_TODAY:
                final CalendarListView current = this.getCurrentListView();
                if ( current != null ) {
                    current.requestScrollToToday();
                }
                break;
            case MENU_INSERT:
                if (SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView) ) {
                    createAppointment(getActiveDate(), "Menu", CalendarItem.CalendarItemType.CALENDAR_TYPE_BIRTHDAY);
                } else {
                    createAppointment(getActiveDate(), "Menu", CalendarItem.CalendarItemType.CALENDAR_TYPE_APPOINTMENT);
                }
                break;
            case MENU_REFRESH:
                refreshCalendar();
                break;
            case MENU_HOME:
                final Intent intent = new Intent(getApplication(), CoziAndroid.class);
                startActivity(intent);
                break;
            default:
                handled = super.onMenuItemSelected(featureId, item);

        }

        return handled;
    }

    /**
     * Asks the provider to refresh around the active date, using the birthdays API in birthdays
     * view and the all-items API otherwise.
     */
    private void refreshCalendar() {
        final CalendarProvider provider = CalendarProvider.getInstance(getApplicationContext());

        if ( SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
            provider.refresh(getActiveDate(), CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
        } else {
            provider.refresh(getActiveDate(), CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
        }
    }

	@Override
    protected void userWentOnline() {
        refreshCalendar();
    }

    /**
     * Maps the selected view to its list widget; null before any view is chosen.
     */
    public CalendarListView getCurrentListView() {
        CalendarListView view;
        if ( mSelectedCalView == null ) {
            view = null;
        } else {
            switch ( mSelectedCalView ) {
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
    
    public CalendarListViewMonth getMonthListView(){ return mMonthList; }

    /**
     * Opens the editor for a new item. The date is stored under the Day class name, with the
     * source view ordinal, optional filter member id, creation context and item type; the result
     * comes back as ACTIVITY_CREATE_CALITEM.
     */
    public void createAppointment(final Date date, final String creationContext, final CalendarItem.CalendarItemType type) {
        final Intent i = new Intent(this, EditCalendarItem.class);
        i.putExtra(Day.class.getName(), date);
        i.putExtra(FROM_VIEW_KEY, mSelectedCalView.ordinal());
        if ( mFilterMember != null ) {
            i.putExtra(FILTER_MEMBER_ID_KEY, mFilterMember.getId());
        }
        i.putExtra(EXTRA_CREATION_CONTEXT, creationContext);
        i.putExtra("itemType", type.getString() );
        startActivityForResult(i, ACTIVITY_CREATE_CALITEM);
    }

    /**
     * Opens the editor for an existing item by id, sending the tapped day's date and the current
     * filter; the result comes back as ACTIVITY_EDIT.
     */
    public void editAppointment(final CalendarItem calendarItem, final Day day) {

        final Intent i = new Intent(this, EditCalendarItem.class);
        i.putExtra(CalendarItem.class.getName(), calendarItem.getId());
        i.putExtra(Day.class.getName(), day.getDate());
        i.putExtra(FROM_VIEW_KEY, mSelectedCalView.ordinal());
        if ( mFilterMember != null ) {
            i.putExtra(FILTER_MEMBER_ID_KEY, mFilterMember.getId());
        }
        i.putExtra(EXTRA_CREATION_CONTEXT, "Quick Action");
        startActivityForResult(i, ACTIVITY_EDIT);
    }

    /**
     * To-do items open their list screen with no result expected. Other items open the detail
     * screen, whose result (ACTIVITY_VIEW) refreshes the calendar whatever its code.
     */
    public void viewAppointment(final CalendarItem calendarItem, final Day day) {

        if ( calendarItem.isTodo() ) {

            final ToDoDetails todoItem = calendarItem.getTodoListItemDetails();
            final String listId = todoItem.getListId();
            final String toDoItemId = todoItem.getId();

            final Intent i = new Intent(this, ViewListItemsToDo.class);
            i.putExtra("itemId", toDoItemId);
            i.putExtra("listId", listId);
            startActivity(i);
        } else {
            final Intent i = new Intent(this, ViewCalendarItem.class);
            i.putExtra(CalendarItem.class.getName(), calendarItem.getId());
            i.putExtra(Day.class.getName(), day.getDate());
            i.putExtra(FROM_VIEW_KEY, mSelectedCalView.ordinal());
            if ( mFilterMember != null ) {
                i.putExtra(FILTER_MEMBER_ID_KEY, mFilterMember.getId());
            }
            startActivityForResult(i, ACTIVITY_VIEW);
        }
    }

    /**
     * Birthdays use the birthdays API; week and month fall to the default and use the all-items
     * API. Confirmation arrives in deleteConfirmed.
     */
    public void deleteAppointment(final CalendarItem calendarItem, final Day day) {
        Dialog deleteDialog;
        switch ( mSelectedCalView ) {
        	
            case BIRTHDAYS_CAL_VIEW:
                deleteDialog = ActivityUtils.getDeleteCalendarItemDialog(this, calendarItem, this, CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
                break;
            case WEEK_CAL_VIEW:
            default:
                deleteDialog = ActivityUtils.getDeleteCalendarItemDialog(this, calendarItem, this, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
                break;
        }
        deleteDialog.show();
    }

    @Override
    public void deleteConfirmed() {
        AnalyticsUtils.trackEventWithCreationContext(this, "Cal Delete Appt", "Quick Action");
        dataUpdated();
    }

    /**
     * Redraws the current view's lists, optionally emptying the day cache first. The active date
     * is read before and set again after, so refreshed adapters do not lose the user's place.
     */
    public void notifyDataSetChanged(final boolean clearDaysMap) {
        final Date activeDate = getActiveDate();
        if ( clearDaysMap ) {
            mDaysMap.clear();
        }

        if (SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
            if (mBirthdaysList != null) {
                mBirthdaysList.setExpanded(mBirthdaysExpanded);
                mBirthdaysList.notifyDataSetChanged();
                // The add-birthday button shows only when the list has exactly 12 entries.
                if ( mBirthdaysList.getCount() == 12 && SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView) ) {
                    mBirthdaysAddButton.setVisibility(View.VISIBLE);
                } else {
                    mBirthdaysAddButton.setVisibility(View.GONE);
                }
            }
        } else {
            // Outside birthdays view both the week and the month list are refreshed, since either
            // can be shown next without a reload.
            if (mWeekList != null) {
                mWeekList.notifyDataSetChanged();
            }
            
            if(mMonthList != null){
            	mMonthList.notifyDataSetChanged();
            }
        }

        setActiveDate(activeDate);

    }

    /**
     * Handles speech results and the create, edit and view screens: it updates the filter, may
     * move to a returned date, and redraws.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if ( requestCode == VOICE_RECOG && resultCode == RESULT_OK ) {

            final ArrayList<String> speechInput = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Takes the top recognition result, turns spoken ordinals into numerals, puts it in
            // the input and reopens the keyboard for review instead of submitting it.
            String text = speechInput.get(0).toString();
            text = convertDates(text);
            mNaturalInput.setText(text);
            showButtons(false);
            openKeyboard(mNaturalInput);
        }

        // Create and edit count only on RESULT_OK; view results count for any code.
        if ( ((requestCode == ACTIVITY_CREATE_CALITEM) || (requestCode == ACTIVITY_EDIT)) && resultCode == RESULT_OK ||
              (requestCode == ACTIVITY_VIEW) ) {

            if ( intent != null ) {
                // Clears the filter unless the result carries the key set to false; a null intent
                // leaves the filter untouched.
                if ( !intent.hasExtra(CLEAR_FILTER_MEMBER_KEY) || intent.getExtras().getBoolean(CLEAR_FILTER_MEMBER_KEY) ) {
                    // Clear the filter unless the result explicitly asks to keep it
                    mFilterMember = null;
                }
            }

            setFilterMember(mFilterMember);

            if ( intent != null && intent.hasExtra(Day.class.getName()) ) {
                Date date = (Date) intent.getExtras().get(Day.class.getName());
                // With ignoreYear set, a returned date from an earlier year is moved into the
                // active year; a later year is kept.
                if ( intent.hasExtra(IGNORE_YEAR_KEY) && intent.getExtras().getBoolean(IGNORE_YEAR_KEY)) {
                    // move the returned date into the active year
                    final int activeYear = DateUtils.getYear(getActiveDate());
                    if ( DateUtils.getYear(date) < activeYear ) {
                        date = DateUtils.setYear(date, activeYear);
                    }
                }

                setActiveDate(date);
            }

            dataUpdated();
        }
    }

    @Override
    public void setActiveDate(final Date date) {
        setActiveDate(date, true);
    }

    /**
     * Sets the date on the current list, scrolling to it if asked; it does nothing when no view is
     * selected.
     */
    public void setActiveDate(final Date date, final boolean doScroll) {
        final CalendarListView current = getCurrentListView();
        if (current != null) {
            current.setActiveDate(date, doScroll);
            Log.d(LOG_VIEW_APPOINTMENT_LIST, "setting active date to: " + date);
        }
    }

    /**
     * Builds the jump-to-date picker seeded with the active date; picking a date makes it active.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {

        Dialog dialog;

        switch (id) {

            case JUMP_DATE_DIALOG_ID:
                final DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                        final Date selected = DateUtils.getDate(year, monthOfYear, dayOfMonth);
                        setActiveDate(selected);
                    }

                };

                final Calendar dateCal = Calendar.getInstance();
                dateCal.setTime(getActiveDate());
                dialog = new DatePickerDialog(this, startDateSetListener, dateCal.get(Calendar.YEAR), dateCal.get(Calendar.MONTH), dateCal.get(Calendar.DATE));

                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The activity reuses managed dialogs, so the picker is reset to the active date each time it
     * is shown.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        switch (id) {
            case JUMP_DATE_DIALOG_ID:
                final Calendar dateCal = Calendar.getInstance();
                dateCal.setTime(getActiveDate());
                ((DatePickerDialog) dialog).updateDate(dateCal.get(Calendar.YEAR), dateCal.get(Calendar.MONTH), dateCal.get(Calendar.DATE));
                break;
            default:
                super.onPrepareDialog(id, dialog);
        }
    }

    /**
     * Shows a popup listing birthdays, month and week, with a separator before month, an upsell
     * icon on the first two and the current view in bold. Each row's position maps to a view in
     * ViewChangeListClickHandler.
     */
    public void onViewChangeClick(final View v) {
        final ListWindow viewSelector = new ListWindow(this, v, false, true, !mPageLayout.isLargeScreenDevice());
        final CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
        // This order must match the index mapping in ViewChangeListClickHandler: 0 is birthdays, 1
        // month, 2 week.
        final int[] labels = new int[] { R.string.set_birthdays_view, R.string.set_month_view, R.string.set_week_view };
        int currentViewIndex = 1;
        if ( mSelectedCalView != null ) {
            switch (mSelectedCalView) {
                case MONTH_CAL_VIEW:
                    currentViewIndex = 1;
                    break;
                case BIRTHDAYS_CAL_VIEW:
                    currentViewIndex = 0;
                    break;
                case WEEK_CAL_VIEW:
                default:
                    currentViewIndex = 2;
                    break;
            }
        }
        final ViewGroup vg = viewSelector.getListItemRoot();

        int i = 0;
        boolean isFirst = true;

        final LayoutInflater inflator = this.getLayoutInflater();
        for (; i < labels.length; i++) {
            final Typeface tf = i == currentViewIndex ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
            
            // The separator is added before the month row, so it sits between birthdays and the
            // other views.
            if (i == 1) {
                viewSelector.addItem(inflator.inflate(R.layout.form_separator_match, vg, false));
            }
            final ViewGroup view = (ViewGroup) inflator.inflate(R.layout.list_window_gold_item, vg, false);
            final TextView text = (TextView) view.findViewById(R.id.list_item_label);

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

            // isFirst lets the up key dismiss the window only from the top row.
            final ListClickHandler lch = new ViewChangeListClickHandler(i, viewSelector, isFirst);
            view.setOnClickListener(lch);
            view.setOnKeyListener(lch);
            viewSelector.addItem(view);
            isFirst = false;
        }

        viewSelector.show();
    }

    /**
     * Same access rule as setMonthView, for birthdays: an upsell household without the feature
     * gets the tips in upsell mode and false; allowed or pending gets true and a one-time tips
     * screen.
     */
    boolean showBirthdaysTips() {
        String URLBase = CobrandProvider.getInstance(this).getUpsellURLBase() + "-birthdaytip";
        final SubscriptionProvider subscriptionProvider = SubscriptionProvider.getInstance(this);
        boolean allowedToUseBirthdays = false;

        if ( (mHousehold.isUpsell()) && !mHousehold.isBirthdaysFeatureAllowed() && !subscriptionProvider.isPurchasePending()) {
            BirthdaysWizard.showBirthdaysTips(this, false, URLBase);
        } else if (mHousehold.isBirthdaysFeatureAllowed() || subscriptionProvider.isPurchasePending() ) {
            allowedToUseBirthdays = true;
            if (!PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_BIRTHDAYS_TIPS, false)) {
                PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_BIRTHDAYS_TIPS, true);
                BirthdaysWizard.showBirthdaysTips(this, true, URLBase);
            }
        }
        return allowedToUseBirthdays;
    }

    /**
     * Adds one member row, with its colour dot and name, whose click applies that member as the
     * filter.
     */
    private void addItemForListWindow(final ListWindow a, final HouseholdMember m, final Typeface tf, boolean isFirst) {
        final ViewGroup vg = a.getListItemRoot();

        final ListWindowItem view = (ListWindowItem) this.getLayoutInflater().inflate(R.layout.list_window_item_todo, vg, false);
        final CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
        if (cobrandProvider.useGrayNavIcons()) {
            view.setBackgroundResource(R.drawable.menu_btn_gray);
        }

        ActivityUtils.fillAttendeeDot(this, m.getColorIndex(), view);
        view.setText(m.getName());

        final ListClickHandler lch = new ShowListClickHandler(m, a, isFirst);
        view.setOnClickListener(lch);
        view.setOnKeyListener(lch);
        view.setTypeFace(tf);
        a.addItem(view);
    }

    /**
     * Lists every household member, including the "all" entry if getMembers(true) returns it, and
     * bolds the current filter or, when there is no filter, the first row.
     */
    public void onShowClick(final View v) {
    	hidePopupDay();
        final ListWindow memberSelector = new ListWindow(this, v, false, true, !mPageLayout.isLargeScreenDevice());

        final Household household = getHousehold();
        final List<HouseholdMember> members = household.getMembers(true);
        boolean isFirst = true;

        //Generate a menu using all members and the typeFace of selected should be boldened
        final ListIterator<HouseholdMember> iter = members.listIterator();
        while (iter.hasNext()) {
            Typeface tf= Typeface.DEFAULT;
            final HouseholdMember m = iter.next();
            if((isFirst && (mFilterMember == null)) || ((mFilterMember != null) && (mFilterMember.getId().equals(m.getId())))){
                tf = Typeface.DEFAULT_BOLD;
            }
            
            addItemForListWindow(memberSelector, m, tf, isFirst);
            isFirst = false;
        }
        memberSelector.show();
    }

    /**
     * Shares the toggle in onContractClick, so both buttons flip the same flag.
     */
    public void onExpandClick(final View v) {
        onContractClick(v);
    }

    /**
     * Toggles birthdays expansion, swaps which button shows, shows or hides the month nav, then
     * redraws so that notifyDataSetChanged passes the new flag to the list.
     */
    public void onContractClick(final View v) {
        mBirthdaysExpanded = !mBirthdaysExpanded;

        if ( mBirthdaysExpanded ) {
            mExpandButton.setVisibility(View.GONE);
            mContractButton.setVisibility(View.VISIBLE);
            mMonthNavContainer.setVisibility(View.VISIBLE);
        } else {
            mExpandButton.setVisibility(View.VISIBLE);
            mContractButton.setVisibility(View.GONE);
            mMonthNavContainer.setVisibility(View.GONE);
        }

        dataUpdated();
    }
    
    /**
     * Creation context for the month view, depending on the week layout.
     */
    public String getMonthViewCreationContext(){
    	return getDaysInWeek() == 7 ? "Month View" : "2x2 View";
    }
    
    /**
     * The "all" member clears the filter. A different non-null member is tracked and stored. Null
     * leaves the current filter as it is. In every case the title gradient and the filter dot are
     * redrawn from the resulting member's colour.
     */
    private void setFilterMember(final HouseholdMember filterMember) {
        if ( filterMember instanceof HouseholdMember.AllHouseholdMember ) {
            mFilterMember = null;
        } else if ( filterMember != null && filterMember != mFilterMember ) {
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
            AnalyticsUtils.trackEventWithCreationContext(this, "Cal Filter Attendee", AnalyticsUtils.makeCreationContext(context));
            mFilterMember = filterMember;
        }

        // Colour index 0 is used when there is no household.
        int colorIndex = 0;
        final Household household = getHousehold();
        if ( household != null ) {
            colorIndex = household.getColorIndexForMember(mFilterMember);
            updateTitleBarBackground();
        }

        if ( mShowButton != null ) {
            final FrameLayout icon = (FrameLayout) mShowButton.findViewById(R.id.icon);
            icon.removeAllViews();
            ActivityUtils.setupMemberAttendeeDot(icon, this, colorIndex);
        }
    }

    /**
     * The title bar gradient runs between the filter member's two colours; a null filter gets
     * whatever the household returns for null.
     */
    private void updateTitleBarBackground() {
        mPageLayout.setBackgroundColorGradient(getHousehold().getColorForMember(mFilterMember, this), getHousehold().getColorForMember(mFilterMember, this, true));
    }

    @Override
    public void setupCobrand() {
        super.setupCobrand();
        updateTitleBarBackground();
    }

    /**
     * Active date of the current list, or null before a view is selected.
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
        return new ResourceState.CoziDataType[] { ResourceState.CoziDataType.CALENDAR_ITEM };
    }

    /**
     * Empties the day cache, redraws the current view, then lets the current list refresh its
     * highlighted elements.
     */
    @Override
    public void dataUpdated() {

        notifyDataSetChanged(true);
        final CalendarListView current = getCurrentListView();
        if (current != null) {
            current.updateActiveElements();
        }
    }

    /**
     * Shows the update-error dialog when the provider reports failed item updates.
     */
    @Override
    public void checkForErrors() {
        final CalendarProvider provider = CalendarProvider.getInstance(getApplicationContext());
        mUpdateErrors = provider.getFailedCalendarItemUpdates();
        if ( mUpdateErrors != null && mUpdateErrors.size() > 0 ) {
            doDialogShow(DIALOG_UPDATE_ERROR_ID);
        }
    }

    /**
     * Once the error dialog closes, the failures are cleared and the lists redrawn.
     */
    @Override
    protected void updateErrorDialogDismissed() {
        CalendarProvider.getInstance(getApplicationContext()).clearFailedCalendarItemUpdates();
        dataUpdated();
    }

    /**
     * Returns the cached day, or loads it from the provider with the current filter and the view's
     * API and caches it. The cache key is only the date, so callers clear the cache when the
     * filter or the view type changes.
     */
    public Day getDay(final Date date) {

        Day day = mDaysMap.get(date);
        // A cached day whose item list is null is treated as not loaded and is fetched again.
        if (day == null || day.getCalendarItems()==null) {
            final CalendarProvider provider = CalendarProvider.getInstance(getApplicationContext());
            if(SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
                day = provider.getDay(date, mFilterMember, CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
            } else {
                day = provider.getDay(date, mFilterMember, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
            }
            mDaysMap.put(date, day);
        }

        return day;
    }

    @Override
    protected int[] getButtonsToCobrand() {
        return new int[] { R.id.today, R.id.btn_today, R.id.btn_view_switch, R.id.plus_button, R.id.show, R.id.natural_entry, R.id.btn_expand, R.id.btn_contract};
    }

    @Override
    public boolean isEditActivity() {
        return false;
    }

    /**
     * Lets isUpsellOKToShowAutomatically check different features with one rule.
     */
    private interface CheckForFeatureAllowed {
        boolean isFeatureAllowed(Household household);
    }

    /**
     * Shared key handling for popup list rows: left or right dismisses the window, and up
     * dismisses it only from the first row. Only the key-down is acted on and consumed.
     */
    protected abstract class ListClickHandler implements View.OnClickListener, View.OnKeyListener {
        ListWindow mListWindow;
        boolean mIsFirst;

        public ListClickHandler(final ListWindow w, final boolean isFirst) {
            mListWindow = w;
            mIsFirst = isFirst;
        }

        public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
            boolean retVal = false;

            if ( (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) || (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                    || ((keyCode == KeyEvent.KEYCODE_DPAD_UP) && mIsFirst) ) {
                if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
                    mListWindow.dismiss();
                    retVal = true;
                }
            }

            return retVal;
        }

        public abstract void onClick(View v);
    }

	/**
	 * Maps a row index from onViewChangeClick to a view: 0 birthdays, 1 month, anything else week.
	 */
	protected class ViewChangeListClickHandler extends ListClickHandler {
		SelectedCalViewEnum mNewView;

        public ViewChangeListClickHandler(final int index, final ListWindow w, final boolean isFirst) {
            super(w, isFirst);
            switch (index) {
                case 0:
                    mNewView = SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW;
                    break;
                case 1:
                    mNewView = SelectedCalViewEnum.MONTH_CAL_VIEW;
                    break;
                case 2:
                default:
                    mNewView = SelectedCalViewEnum.WEEK_CAL_VIEW;
                    break;

            }
        }

        @Override
        public void onClick(final View v) {
            trackViewCalendarItemList(ViewCalendarItemList.this, mNewView, mSelectedCalView.getCreationContext(ViewCalendarItemList.this), daysOfWeekThatWillBeShown(ViewCalendarItemList.this));
            setCalView(mNewView, getActiveDate(), true);
            mListWindow.delayedDismiss(sAnimateDuration);
        }

    }

    /**
     * Applies the member filter and redraws, since cached days were loaded for the previous
     * filter.
     */
    protected class ShowListClickHandler extends ListClickHandler {
        HouseholdMember mMember;

        public ShowListClickHandler(final HouseholdMember m, final ListWindow w, final boolean isFirst) {
            super(w, isFirst);
            mMember = m;
        }

        @Override
        public void onClick(final View v) {
            setFilterMember(mMember);
            dataUpdated();
            mListWindow.delayedDismiss(sAnimateDuration);
        }
    }

    /**
     * Popup holding a mini calendar opened from the subtitle; if no list view exists when it is
     * built, mCal stays null.
     */
    private class MiniCalendarWindow extends CoziPopupWindow {
        private MiniCalendar mCal;

        private MiniCalendarWindow(final Activity context, final View anchor, final boolean isLargeScreen) {
            super(context, anchor, !isLargeScreen, isLargeScreen, false);

            final CalendarListView current = getCurrentListView();
            if ( current != null ) {
                // Opens on the month of the first visible week with the active date marked, and
                // turns off the calendar's next/previous activity navigation.
                mCal = new MiniCalendar(ViewCalendarItemList.this, mContentView, this, current.getLastDayForFirstVisibleWeek().getDate(), getActiveDate());
                mCal.setNextPrevNavigatesActivity(false);
            }
        }

        public MiniCalendar getCalendar() {
            return mCal;
        }
    }
}
