/*
 * Hosts the calendar screen, which shows calendar items in one of three list views (a week agenda,
 * a paged month grid that can narrow to a two-day layout, and a birthdays list) and switches among
 * them through setCalView. The active date lives in whichever CalendarListView getCurrentListView
 * returns, so date changes go through setActiveDate or setActiveDateRequest, and updateActiveRange
 * keeps the subtitle and sidebar mini calendar in step with the visible range. Days are fetched
 * from CalendarProvider on demand and cached in mDaysMap, which dataUpdated clears whenever the
 * view, filter member or underlying data changes. A free-text entry row parses dates locally or
 * through the provider and can take speech input. The chosen view, birthdays expansion and similar
 * settings are kept both in the instance bundle and in a private preferences file that the static
 * helpers also read.
 */
package com.cyrazo.androidtmobile.activity;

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

import com.cyrazo.androidtmobile.CoziAndroid;
import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.data.AccountFacade;
import com.cyrazo.androidtmobile.data.CalendarProvider;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.data.HouseholdProvider;
import com.cyrazo.androidtmobile.data.ListProvider;
import com.cyrazo.androidtmobile.data.SubscriptionProvider;
import com.cyrazo.androidtmobile.model.CalendarItem;
import com.cyrazo.androidtmobile.model.Day;
import com.cyrazo.androidtmobile.model.Household;
import com.cyrazo.androidtmobile.model.HouseholdMember;
import com.cyrazo.androidtmobile.model.ListInfo;
import com.cyrazo.androidtmobile.model.ListItem;
import com.cyrazo.androidtmobile.model.ListModel;
import com.cyrazo.androidtmobile.model.Model;
import com.cyrazo.androidtmobile.model.ToDoDetails;
import com.cyrazo.androidtmobile.model.ToDoList;
import com.cyrazo.androidtmobile.model.ToDoListItem;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.AnalyticsUtils;
import com.cyrazo.androidtmobile.util.DateUtils;
import com.cyrazo.androidtmobile.util.IOUtils;
import com.cyrazo.androidtmobile.util.PreferencesUtils;
import com.cyrazo.androidtmobile.util.StringUtils;
import com.cyrazo.androidtmobile.widget.AndroidPopupWindow;
import com.cyrazo.androidtmobile.widget.CalendarListView;
import com.cyrazo.androidtmobile.widget.CalendarListViewBirthdays;
import com.cyrazo.androidtmobile.widget.CalendarListViewMonth;
import com.cyrazo.androidtmobile.widget.CalendarListViewWeek;
import com.cyrazo.androidtmobile.widget.CalendarWeekDayClickListener;
import com.cyrazo.androidtmobile.widget.CoziPopupWindow;
import com.cyrazo.androidtmobile.widget.ListWindow;
import com.cyrazo.androidtmobile.widget.ListWindowItem;
import com.cyrazo.androidtmobile.widget.MiniCalendar;
import com.cyrazo.androidtmobile.widget.MonthViewPagerAdapter;
import com.cyrazo.androidtmobile.widget.PageLayout;
import com.cyrazo.androidtmobile.widget.QuickActionWindow;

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
 * Implements DeleteConfirmationListener so a confirmed delete from deleteAppointment comes back
 * through deleteConfirmed, and MiniCalDatePicker so mini calendars can drive this activity.
 */
public class ViewCalendarItemList extends CoziBaseActivity
		implements ActivityUtils.DeleteConfirmationListener, MiniCalendar.MiniCalDatePicker {

	@Override
	public CoziBaseActivity getActivity() {
		return this;
	}

	/**
	 * Key used to pass which calendar view the user came from
	 */
    public static final String FROM_VIEW_KEY = "mSelectedCalView";
    public static final String FILTER_MEMBER_ID_KEY = "filterMemberId";
    public static final String CLEAR_FILTER_MEMBER_KEY = "clearFilterMember";
    public static final String EXTRA_CREATION_CONTEXT = "ExtraCreationContext";
    public static final String IGNORE_YEAR_KEY = "ignoreYear";
    /**
     * The day popup, if any, that is currently open; hidePopupDay dismisses it and resets it to
     * null, and most user actions call that first so a stale popup never stays over a changed
     * view.
     */
    private AndroidPopupWindow mPopupDay = null;
    public void hidePopupDay() {
        if (mPopupDay != null) {
            mPopupDay.dismiss();
            mPopupDay = null;
        }
    }
    public void setPopupDay(AndroidPopupWindow p) {
        mPopupDay = p;
    }
    public AndroidPopupWindow getPopupDay() {
        return mPopupDay;
    }

    /**
     * Created lazily on first request and then reused, so every caller shares one listener bound
     * to this activity.
     */
    private  CalendarWeekDayClickListener mDayClickListener = null;
    public CalendarWeekDayClickListener getDayClickListener() {
        if (mDayClickListener == null) {
            mDayClickListener = new CalendarWeekDayClickListener(this);
        }
        return mDayClickListener;
    }

    public int getDaysInWeek() {
        return mDaysInWeek;
    }
    /**
     * Stores the offset first so getStartDayOfWeek already includes it. When the grid is still in
     * seven-day mode, every adapter drops its cached views and the two-day adapter (index 1)
     * replaces the seven-day one on the pager before the page is selected.
     */
    public void switchToTwoDayWeek(int twoDayOffset) {
        setTwoDayOffset(twoDayOffset);
        int selectedPage = getStartDayOfWeek();
        if (mDaysInWeek != 2) {
            mDaysInWeek = 2;
            selectedPage = getStartDayOfWeek();
            for (int pI = 0; pI < mViewPagerAdapters.length; pI++) {
                mViewPagerAdapters[pI].clearViews();
            }
            // Tells the adapter to skip its next update, since the setAdapter call right after it
            // and the page jump below would otherwise refresh twice.
            mViewPagerAdapters[1].ignoreNextUpdate();
            mMonthPager.setAdapter(mViewPagerAdapters[1]);
            AnalyticsUtils.trackEventWithOrientationAndContext(this,
                    "Cal 2X2 View", "Month View");
        }
        // Runs even when already in two-day mode, so a new offset just moves the pager to the
        // matching page without rebuilding adapters.
        mMonthPager.setCurrentItem(selectedPage, false);
    }
    /**
     * Mirror of switchToTwoDayWeek using adapter index 0. If the grid is already seven days wide
     * the pager is sent to page 1 rather than to a computed page.
     */
    public void switchToSevenDayWeek() {
        int selectedPage = 1;
        if (mDaysInWeek != 7) {
            mDaysInWeek = 7;
            selectedPage = getStartDayOfWeek();
            for (int pI = 0; pI < mViewPagerAdapters.length; pI++) {
                mViewPagerAdapters[pI].clearViews();
            }
            mViewPagerAdapters[0].ignoreNextUpdate();
            mMonthPager.setAdapter(mViewPagerAdapters[0]);
            AnalyticsUtils.trackEventWithOrientationAndContext(this,
                    "Cal Month View", "2x2 View");
        }
        mMonthPager.setCurrentItem(selectedPage, false);
    }
    /**
     * Page index for the pager: 1 when the month list does not exist yet, otherwise the adapter's
     * first-day shift plus 1, plus the two-day offset in two-day mode. For example a shift of 3
     * with offset 2 in two-day mode gives page 6, and page 4 in seven-day mode.
     */
    private int getStartDayOfWeek() {
        return mMonthList == null
                ? 1
                : mDaysInWeek == 2
                    ? (mMonthList.getMonthAdapter().getFirstDayShift() + mTwoDayOffset + 1)
                    : (mMonthList.getMonthAdapter().getFirstDayShift() + 1);
    }
    public int getFirstDayShift() {
        return mMonthList.getMonthAdapter().getFirstDayShift();
    }
    /**
     * Only offsets 0 through 5 are accepted; anything else leaves the previous offset in place
     * without any error.
     */
    public void setTwoDayOffset(int offset) {
        if (offset >= 0 && offset < 6)
            mTwoDayOffset = offset;
    }
    public int getTwoDayOffset() {
        return mTwoDayOffset;
    }
    /**
     * Either 7 (full month grid) or 2 (two-day layout); getMonthViewRows and the page calculations
     * branch on exactly these values.
     */
    private int mDaysInWeek = 7;
    private int mTwoDayOffset = 0;
    /**
     * Rows in the month grid: 2 in the two-day layout and 5 in any other case.
     */
    public int getMonthViewRows() {
        return (mDaysInWeek == 2) ? 2 : 5;
    }

    /**
     * Back is handled in priority order: close an open day popup, else leave the two-day month
     * layout by zooming out, else fall through to normal back handling that leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (mPopupDay != null && mPopupDay.isShowing()) {
            hidePopupDay();
        }
        else {
            if (SelectedCalViewEnum.MONTH_CAL_VIEW.equals(mSelectedCalView) && mDaysInWeek == 2) {
                getMonthListView().zoomOut();
            }
            else {
                super.onBackPressed();
            }
        }
    }

	public static final String LEARN_MORE_FREE_FORM_ENTRY_URL = "http://help.example/Help-Mobile-Android-Calendar.htm#Adding-appts";
	private static final int ACTIVITY_EDIT = 2;
	private static final int ACTIVITY_VIEW = 3;

	private static final int MENU_TODAY = 1;
	private static final int MENU_INSERT = 2;
	private static final int MENU_REFRESH = 3;
	private static final int MENU_HOME = 4;

	/**
	 * Writes only the last-view key; the preferred-view key read by getViewPreference is written
	 * by onStop, onSaveInstanceState and setCalView, never here.
	 */
	public static void setViewLast(Context a, SelectedCalViewEnum viewToSet) {
		SharedPreferences p = a.getSharedPreferences(ViewCalendarItemList.PREFERENCE_FILE_NAME,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit =  p.edit();
		edit.putInt(KEY_LASTVIEW_TYPE, viewToSet.ordinal());
		edit.commit();
	}
	/**
	 * Reads the preferred view, which is never the birthdays view because that one is excluded
	 * when saving; a missing value maps to ordinal 0, the week view.
	 */
	public static SelectedCalViewEnum getViewPreference(Context a) {
		SharedPreferences p = a.getSharedPreferences(ViewCalendarItemList.PREFERENCE_FILE_NAME,
				Activity.MODE_PRIVATE);
		return SelectedCalViewEnum.getFromOrdinal(p.getInt(KEY_PREFERRED_VIEW_TYPE, 0));
	}
	
	/**
	 * When the activity is brought back with a new intent, it switches to whatever view was last
	 * stored in preferences, animated and keeping the current active date; no switch happens if
	 * that view is already showing.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		SharedPreferences p = getSharedPreferences(ViewCalendarItemList.PREFERENCE_FILE_NAME,
				Activity.MODE_PRIVATE);
		int lastViewOrdinal = p.getInt(KEY_LASTVIEW_TYPE, 0);
		if (mSelectedCalView.ordinal() != lastViewOrdinal)
			setCalView(SelectedCalViewEnum.getFromOrdinal(lastViewOrdinal),
					getActiveDate(), true);
	}
	public static final int ACTIVITY_CREATE_CALITEM = 1;
    private static final int VOICE_RECOG = 123;

    /**
     * The single private preferences file shared by the instance methods and the static helpers,
     * so all of them read and write the same view settings.
     */
    private static final String PREFERENCE_FILE_NAME = "com.cyrazo.androidtmobile.activity.ViewAppointmentList";
	private static final String KEY_ACTIVE_DAY = "activeDay";
	private static final String KEY_NATURAL_TEXT = "naturalText";
    private static final String KEY_DAYS_IN_WEEK = "daysInWeek";
    private static final String KEY_TWO_DAY_OFFSET = "twoDayOffset";
    /**
     * Last view actually shown, including the birthdays view; distinct from
     * KEY_PREFERRED_VIEW_TYPE below, which only ever holds week or month.
     */
    private static final String KEY_LASTVIEW_TYPE = FROM_VIEW_KEY + "_Last";
    private static final String KEY_BIRTHDAYS_EXPANDED = "mBirthdaysExpanded";
    private static final String KEY_PREFERRED_VIEW_TYPE = FROM_VIEW_KEY + "_Preferred";
	private static final String KEY_FILTER_MEMBER_ID = "filterMemberId";


	private static final int sAnimateDuration = 200;

	/**
	 * Compared against the content width in dp in showHideSidebar; the sidebar appears only when
	 * the content is wider than 600 dp.
	 */
	private static final float sSidebarWidthThreshold = 600f;
	
	//Simple date format
	protected static final DateFormat sDf = new SimpleDateFormat("yyyy-MM-dd");
	
	private static final String LOG_VIEW_APPOINTMENT_LIST = "ViewAppointmentList";
	
	/**
	 * Built on the first subtitle click and reused afterwards, with its calendar resynced to the
	 * active date on each later show.
	 */
	private MiniCalendarWindow mDropdownMiniCalWindow = null;
    private MiniCalendar mSidebarMinical = null;
	
	private HouseholdMember mFilterMember = null;
	
	private EditText mNaturalInput = null;
	private View mCancelNatural = null;
	private View mEnterNatural = null;
    private View mNaturalEntryRow = null;
    private ViewGroup mNaturalButtons = null;
    
    private ViewGroup mSidebar = null;
    private TableLayout mMinicalTable = null;
	private ViewGroup mShowButton = null;
	private ImageView mExpandButton = null;
	private ImageView mContractButton = null;
    
    /**
     * Active date held while the birthdays view is open, so leaving that view in setCalView can
     * return to the date the user was on before.
     */
    private Date mNonBirthdaysActiveDate = null;
    
    private static final int JUMP_DATE_DIALOG_ID = 3;
    
    /**
     * Index of the bolded month in the month strip; -1 means none has been bolded yet, so
     * updateMonthNav skips un-bolding on its first call.
     */
    private int mLastMonth = -1;

    private String mAccountId;

    private CalendarListViewWeek mWeekList;
	private CalendarListViewMonth mMonthList;
    private CalendarListViewBirthdays mBirthdaysList;
    private ViewGroup mBirthdaysContainer;
    private ViewGroup mWeekDateHeader;
    private ViewGroup mBirthdaysDateHeader;
    private ViewGroup mMonthNavContainer;
    private View mBirthdaysAddButton;
    /**
     * Twelve month labels in calendar order, filled in setupViews; index 0 is January, matching
     * the 0-based months updateMonthNav receives.
     */
    private List<View> mMonthNav = new ArrayList<View>();
    private ViewPager mMonthPager;
    /**
     * Index 0 drives the seven-day grid and index 1 the two-day grid; both wrap the same month
     * list view.
     */
    private MonthViewPagerAdapter[] mViewPagerAdapters = new MonthViewPagerAdapter[2];

	private String mCurrentMonthRangeStr;
	
	/**
	 * Cache of loaded days keyed by date, filled by getDay and carried across configuration
	 * changes through onRetainNonConfigurationInstance.
	 */
	private HashMap<Date, Day> mDaysMap;
	private Household mHousehold;
	
	public static final int TEXT_SIZE = 14;
	/**
	 * Null until setupViews makes its first setCalView call; getCurrentListView and getActiveDate
	 * return null while it is unset.
	 */
	private SelectedCalViewEnum mSelectedCalView = null;
	private boolean mBirthdaysExpanded = true;
	private boolean mSidebarInitialized = false;
	private boolean mShouldShowCoolDateDiffs = false;
	/**
	 * Set while the month pager fades in or out on tablet layouts so updateActiveRange does
	 * nothing mid-animation; the animation end listeners clear it and run one update.
	 */
	private boolean mDisableRangeUpdates = false;



    public SelectedCalViewEnum getSelectedCalView() { return mSelectedCalView; }
    public boolean listIsExpanded() { return mBirthdaysExpanded; }
	public boolean shouldShowCoolDateDiffs() { return mShouldShowCoolDateDiffs; }
	
	/**
	 * Ordinals are stored in preferences, the instance bundle and intent extras, so the order of
	 * these constants defines what those stored numbers mean.
	 */
	public static enum SelectedCalViewEnum {
		WEEK_CAL_VIEW("Week View"),
		MONTH_CAL_VIEW(null),
		BIRTHDAYS_CAL_VIEW("Birthdays");
		
		private final String mCreationContext;
		private SelectedCalViewEnum(String creationContext) {
			mCreationContext = creationContext;
		}
		
		/**
		 * Any unknown ordinal falls into the default branch, which shares case 0, so bad or
		 * missing stored values always yield the week view.
		 */
		public static SelectedCalViewEnum getFromOrdinal(int newOrdinal) {
			SelectedCalViewEnum scve;
			switch (newOrdinal) {
			default:
			case 0: scve = WEEK_CAL_VIEW; break;
			case 1: scve = MONTH_CAL_VIEW; break;
			case 2: scve = BIRTHDAYS_CAL_VIEW; break;
			}
			return scve;
		}

		/**
		 * The month view has no fixed context because it depends on the current layout, so it asks
		 * the activity, which answers by the number of days per week.
		 */
		public String getCreationContext(ViewCalendarItemList activity) {
			return mCreationContext == null ? activity.getMonthViewCreationContext() : mCreationContext;
		}
	}
	
	@Override
	public boolean isEditActivity() {
		return false;
	}

	/**
	 * Extras are handled before the view is built: an analytics context is tracked for the view
	 * that is about to open, and an initial JSON payload is forwarded to the item editor.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean clearIntent = false;
		// The view and day count reported here come from the static preview helpers, because the
		// view itself is not chosen until setupViews runs below.
		if (!StringUtils.isNullOrEmpty(getIntent().getStringExtra(EXTRA_CREATION_CONTEXT))) {
			trackViewCalendarItemList(this, viewThatWillBeShown(this),
					getIntent().getStringExtra(EXTRA_CREATION_CONTEXT), daysOfWeekThatWillBeShown(this));
			clearIntent = true;
		}
		String createExtra = getIntent().getStringExtra("extraInitialJson");
		if (!StringUtils.isNullOrEmpty(createExtra)) {
			Intent intent = new Intent(getApplication(), EditCalendarItem.class);
			intent.putExtra("extraInitialJson", createExtra);
			intent.putExtra(EXTRA_CREATION_CONTEXT, getIntent().getStringExtra(EXTRA_CREATION_CONTEXT));
			startActivityForResult(intent, ACTIVITY_CREATE_CALITEM);
			clearIntent = true;
		}
		// Replace the launch intent so its extras are not handled again
		if (clearIntent) {
			setIntent(new Intent(this, ViewCalendarItemList.class));
		}
		// setupData must run before setupViews, because setupViews reads mHousehold to decide
		// whether the view switch button is shown.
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
    protected int[] getButtonsToCobrand() {
        return new int[]{
                R.id.today, R.id.btn_today, R.id.btn_view_switch,
                R.id.plus_button, R.id.show, R.id.natural_entry,
                R.id.btn_expand, R.id.btn_contract,
        };
    }
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_DAYS_IN_WEEK, mDaysInWeek);
        outState.putInt(KEY_TWO_DAY_OFFSET, mTwoDayOffset);
        // Assumes a list view exists so an active date can be read; setupViews always picks a view
        // during onCreate.
        outState.putLong(KEY_ACTIVE_DAY, getActiveDate().getTime());
        outState.putInt(KEY_LASTVIEW_TYPE, mSelectedCalView == null ? 0 : mSelectedCalView.ordinal());
        // The birthdays view is never saved as the preferred view, so a later preference read
        // falls back to week or month.
        if (mSelectedCalView != null && mSelectedCalView != SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW) {
            outState.putInt(KEY_PREFERRED_VIEW_TYPE, mSelectedCalView.ordinal());
        }
        outState.putBoolean(KEY_BIRTHDAYS_EXPANDED, mBirthdaysExpanded);
        if (mFilterMember != null)
        	outState.putString(KEY_FILTER_MEMBER_ID, mFilterMember.getId());
        if (mNaturalInput != null) {
            String text = mNaturalInput.getText().toString();
            if (!StringUtils.isNullOrEmpty(text))
                outState.putString(KEY_NATURAL_TEXT, text);
        }
    }
    
    /**
     * Persists the current view choice and birthdays expansion so a fresh launch, or the static
     * helpers, start from the same state.
     */
    @Override
    protected void onStop() {
        super.onStop();
        SharedPreferences p = getSharedPreferences(ViewCalendarItemList.PREFERENCE_FILE_NAME,
				Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit =  p.edit();
        edit.putInt(KEY_LASTVIEW_TYPE, mSelectedCalView != null ? mSelectedCalView.ordinal() : 0);
        if (mSelectedCalView != null && mSelectedCalView != SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW) {
            edit.putInt(KEY_PREFERRED_VIEW_TYPE, mSelectedCalView.ordinal());
        }
        edit.putBoolean(KEY_BIRTHDAYS_EXPANDED, mBirthdaysExpanded);
        edit.commit();
    }

    @Override
    public void onResume() {
    	super.onResume();
        
        // Nothing is refreshed when no credentials are found.
        AccountFacade.Credentials creds = new AccountFacade().checkCredentials(this);
        if (creds != null) {
	        // A different account than last time means both the household and the cached days
	        // belong to someone else, so setupData rebuilds them; otherwise only the household is
	        // reloaded.
	        if (mAccountId != null && !mAccountId.equals(creds.getAccountId())) {
	            setupData();
	        }
	        else
	        	mHousehold = HouseholdProvider.getInstance(this).getHousehold();
	
	        mAccountId = creds.getAccountId();
            updateTitleBarBackground();

            // Reload is forced so the sidebar's to-do list and mini calendar are rebuilt with
            // current data on each resume.
            showHideSidebar(true);
            dataUpdated();
        }
    }
    
    /**
     * Jumps to today through the current list view's request path, which also closes any open day
     * popup.
     */
    public void scrollToToday(View v) {
		setActiveDateRequest(new Date());
    }

    /**
     * Goes through the list view's request method rather than setActiveDate, so the list decides
     * how to scroll; nothing happens when no view is selected.
     */
    public void setActiveDateRequest(Date newDate) {
        hidePopupDay();
        CalendarListView currentListView = getCurrentListView();
        if (currentListView != null)
            currentListView.setActiveDateRequest(newDate);
    }

    /**
     * The recognizer's answer arrives in onActivityResult under VOICE_RECOG, where it is cleaned
     * by convertDates and put into the entry field.
     */
    public void speechInput(View v) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        startActivityForResult(intent, VOICE_RECOG);
        AnalyticsUtils.trackEventWithCreationContext(this, "Cal Speech", "Natural Language");
    }
	
	/**
	 * Setup all the local member vars to the current view
	 */
	private void setupViews(Bundle savedInstanceState) {
		// Marks the calendar as the current page before the layout is set, so the page layout
		// picks the right section and toolbar.
		mCurrentPage = PageLayout.CurrentPage.Calendar;
		setContentView(R.layout.calendar, R.layout.calendar_content, R.layout.calendar_toolbar);

        CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
		// get the weekListView
		mWeekList = (CalendarListViewWeek) findViewById(R.id.week_list);
        mBirthdaysList = (CalendarListViewBirthdays) findViewById(R.id.birthdays_list);

        mBirthdaysContainer = (ViewGroup) findViewById(R.id.birthdays_container);
        mMonthNavContainer = (ViewGroup) findViewById(R.id.month_nav);

        mWeekDateHeader = (ViewGroup) findViewById(R.id.week_date_header);
        mBirthdaysDateHeader = (ViewGroup) findViewById(R.id.birthdays_date_header);
        mMonthNav.add(findViewById( R.id.month1));
        mMonthNav.add(findViewById( R.id.month2));
        mMonthNav.add(findViewById( R.id.month3));
        mMonthNav.add(findViewById( R.id.month4));
        mMonthNav.add(findViewById( R.id.month5));
        mMonthNav.add(findViewById( R.id.month6));
        mMonthNav.add(findViewById( R.id.month7));
        mMonthNav.add(findViewById( R.id.month8));
        mMonthNav.add(findViewById( R.id.month9));
        mMonthNav.add(findViewById( R.id.month10));
        mMonthNav.add(findViewById( R.id.month11));
        mMonthNav.add(findViewById( R.id.month12));
        mBirthdaysAddButton = findViewById(R.id.add_birthday_button);

        // Setup dateHeaderBackground
        int[] colors = {cobrandProvider.getDateHeaderStart(), cobrandProvider.getDateHeaderStop()};
        // Two separate drawables are made from the same colors so the week and birthdays headers
        // each own their background.
        GradientDrawable weekHeaderGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        GradientDrawable birthdaysHeaderGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        mWeekDateHeader.setBackgroundDrawable(weekHeaderGradient);
        mBirthdaysDateHeader.setBackgroundDrawable(birthdaysHeaderGradient);

		// The list views receive their date headers here; the month list gets none because it
		// lives inside the pager.
		mWeekList.setupHeaderView(mWeekDateHeader);
        mBirthdaysList.setDividerHeight(0);
		mBirthdaysList.setupHeaderView(mBirthdaysDateHeader);

        // The view switch button is hidden only for households that are neither upsell candidates
        // nor allowed the month view.
        if (!mHousehold.isUpsell() && !mHousehold.isMonthViewFeatureAllowed()) {
            View viewSwitch = findViewById(R.id.btn_view_switch);
            viewSwitch.setVisibility(View.GONE);
        }
        else {
            View viewSwitch = findViewById(R.id.btn_view_switch);
            viewSwitch.setVisibility(View.VISIBLE);
        }
        // The month list is inflated without a parent and shared by both pager adapters, which
        // place it into their pages.
        mMonthList = (CalendarListViewMonth) this.getLayoutInflater().inflate(R.layout.calendar_month_view, null, false);
        mViewPagerAdapters[0] = new MonthViewPagerAdapter(7, mMonthList);
        mViewPagerAdapters[1] = new MonthViewPagerAdapter(2, mMonthList);

        mMonthPager = (ViewPager)findViewById(R.id.month_pager);
        // Starts in seven-day mode on page 1; switchToTwoDayWeek may change this shortly when a
        // saved two-day state is restored.
        mMonthPager.setAdapter(mViewPagerAdapters[0]);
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
        // The popups are created only once, so a second setupViews call keeps the existing windows
        // and their setup flags.
        if (quickOptions == null)
            quickOptions = new QuickActionWindow(getActivity(),mNaturalInput,true);
        if (quickInputSuggestions == null)
            quickInputSuggestions = new QuickActionWindow(getActivity(),mNaturalInput,true);
        // Tap and Enter handlers are attached only when online; offline the whole entry row is
        // hidden instead.
        if (IOUtils.isConnected(this) && mNaturalInput != null) {
            mNaturalInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(quickOptions != null && (!quickOptions.isShowing())) {
                        showSpeechInputTips(v);
                    }

                }
            });
            mNaturalInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    boolean retVal = true;
                    // Handles Enter on key-up only, so one press parses once; every other key
                    // returns false so the field still receives it normally.
                    if (keyCode == KeyEvent.KEYCODE_ENTER &&
                            keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        String searchText = mNaturalInput.getText().toString().trim();
                        naturalLanguageCall(searchText);
                        mNaturalInput.setText("");
                        closeKeyboard(mNaturalInput);
                    }
                    else {
                        retVal = false;
                    }
                    return retVal;
                }
            });
        }
        else {
            mNaturalEntryRow.setVisibility(View.GONE);
        }

        // With no saved state the restore date stays null and setCalView later falls back to
        // today; the filter member likewise stays null.
        HouseholdMember restoreMember = null;
        Date restoreDate = null;
        SelectedCalViewEnum newCalType = SelectedCalViewEnum.WEEK_CAL_VIEW;
        if (savedInstanceState != null) {
			long s = savedInstanceState.getLong(KEY_ACTIVE_DAY);
			// A missing or zero timestamp is treated as unset and replaced by the current date.
			if (s > 0)
				restoreDate = new Date(s);
            else {
            	restoreDate = new Date();
            }
            // isBirthdaysOKToShowAutomatically always returns false here, so the saved last view
            // is what gets restored.
            if (isBirthdaysOKToShowAutomatically(getActivity())) {
                newCalType = SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW;
            }
            else {
                newCalType = SelectedCalViewEnum.getFromOrdinal(savedInstanceState.getInt(KEY_LASTVIEW_TYPE, 0));
            }
			mBirthdaysExpanded = savedInstanceState.getBoolean(KEY_BIRTHDAYS_EXPANDED, true);
            // Only the month view restores the two-day layout; the active date for it is applied
            // inside setCalView through setMonthView.
            if (SelectedCalViewEnum.MONTH_CAL_VIEW.equals(newCalType)) {
                int twoDayOffset = savedInstanceState.getInt(KEY_TWO_DAY_OFFSET);
                int daysInWeek = savedInstanceState.getInt(KEY_DAYS_IN_WEEK, mDaysInWeek);
                if (daysInWeek == 2) {
                    switchToTwoDayWeek(twoDayOffset);
                }
            }
            else {
            	// Other views set the restored date in a posted runnable, which runs after
            	// onCreate finishes, so it is applied again after setCalView below has shown the
            	// list.
            	final Date restoredDate = restoreDate;
            	new Handler().post(new Runnable() {
					
					@Override
					public void run() {
						setActiveDate(restoredDate);
					}
				});
            }

            String text = savedInstanceState.getString(KEY_NATURAL_TEXT);
			if (!StringUtils.isNullOrEmpty(text)) {
				mNaturalInput.setText(text);
			}
			
			// The saved id is looked up in the current household; a member no longer present comes
			// back null and the calendar shows everyone.
			String filterMemberId = savedInstanceState.getString(KEY_FILTER_MEMBER_ID);
			if (filterMemberId != null)
				restoreMember = getHousehold().getMember(filterMemberId);
        }
        else {
            // A fresh start takes the last view and birthdays expansion from preferences instead
            // of a bundle.
            SharedPreferences sp = getSharedPreferences(PREFERENCE_FILE_NAME, Activity.MODE_PRIVATE);
            if (isBirthdaysOKToShowAutomatically(this)) {
                newCalType = SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW;
            }
            else {
                newCalType = SelectedCalViewEnum.getFromOrdinal(sp.getInt(KEY_LASTVIEW_TYPE, 0));
            }
            mBirthdaysExpanded = sp.getBoolean(KEY_BIRTHDAYS_EXPANDED, true);
        }

        // Must run before setFilterMember, which reads mSelectedCalView to choose an analytics
        // context.
        setCalView(newCalType, restoreDate, false);
        setFilterMember(restoreMember);

		// If no activity can handle speech recognition, the microphone item is left out when the
		// options popup is first built.
		PackageManager pm = getPackageManager();
        List<ResolveInfo> speechInput = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (speechInput.size() == 0) {
            speechIsEnabled = false;
        }
	}
    // voiceinput
    private boolean speechIsEnabled = true;

    /**
     * Both popups anchor to the natural entry field. Their contents are built once, on first
     * display, as tracked by the two setup flags below.
     */
    private QuickActionWindow quickOptions = null;
    private QuickActionWindow quickInputSuggestions = null;
    private boolean quickOptionsSetupDone = false;
    private boolean quickInputSuggestionsSetupDone = false;
    /**
     * Popups appear on large screens in any orientation and on smaller screens only in portrait; a
     * smaller screen in landscape gets nothing.
     */
    public void showSpeechInputTips(View view) {
        if (mPageLayout.isLargeScreenDevice() || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mPageLayout.isLargeScreenDevice()) {
                tipsAndSpeechInputPopUps(view);
            }
        }
        else {
            tipsAndSpeechInputPopUps(view);
        }
    }
    /**
     * Skipped while the activity is finishing or has no window, since a popup cannot be attached
     * then. Only the options popup is shown here; the suggestions popup opens from its first item.
     */
    private void tipsAndSpeechInputPopUps(View view) {
        if (!isFinishing() && getWindow() != null) {
            if (!quickInputSuggestionsSetupDone) {
                quickInputSuggestionsSetup();
            }
            if (!quickOptionsSetupDone) {
                quickOptionsSetup();
            }

            // Placement comes from getOffset, and the arrow is drawn using the field's height so
            // it points back at the entry field.
            int[] offSets = getOffset();
            quickOptions.showAtLocation(mNaturalInput, Gravity.NO_GRAVITY, offSets[0], offSets[1]);
            quickOptions.showArrow(true, 3, mNaturalInput.getHeight());
        }
    }
    private void quickInputSuggestionsSetup() {
        quickInputSuggestionsSetupDone = true;
        quickInputSuggestions.setFocusable(false);
        // Large screens get 18 instead of the default TEXT_SIZE of 14.
        int size = TEXT_SIZE;
        if (mPageLayout.isLargeScreenDevice()) {
            size = 18;
        }
        // The suggestions popup dismisses itself 500 ms after its "Learn more" link is tapped.
        quickInputSuggestions.addStyledTextItemWithHyperlink(tipsText(quickInputSuggestions), true, "Learn more", size,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        quickInputSuggestions.delayedDismiss(500);
                    }
                });
    }
    /**
     * The first entry swaps this popup for the suggestions popup at the same spot; a separator and
     * microphone entry follow only when speech input is available.
     */
    private void quickOptionsSetup() {
        quickOptionsSetupDone = true;
        quickOptions.setFocusable(false);

        quickOptions.addTextItem(R.string.qa_suggestions, TEXT_SIZE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickOptions.dismiss();
                int[] offSets = getOffset();
                quickInputSuggestions.showAtLocation(mNaturalInput, Gravity.NO_GRAVITY, offSets[0], offSets[1]);
                quickInputSuggestions.showArrow(true, 3, mNaturalInput.getHeight());
                AnalyticsUtils.trackEvent(ViewCalendarItemList.this, "Cal Natural Lang Tips");
            }
        });

        if (speechIsEnabled) {
            quickOptions.addSeparatorItem();
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    speechInput(v);
                    quickOptions.delayedDismiss(500);
                }
            };
            // Large screens get a microphone entry with a text label; others get the icon alone.
            if (mPageLayout.isLargeScreenDevice()) {
                quickOptions.addMicrophoneItemWithText(TEXT_SIZE, onClickListener);
            }
            else {
                quickOptions.addMicrophoneItem(onClickListener);
            }
        }
    }
    /**
     * Builds a bold heading, then a clickable "(Learn more)" that opens a web page in-app, then
     * the tips text from resources. The link is kept on a URL fetched once when the text is built.
     */
    private SpannableStringBuilder tipsText(final QuickActionWindow quickInputSuggestions) {
        final String url = freeFormEntryLearnMoreUrl(CobrandProvider.getInstance(this));

        Spanned intro = Html.fromHtml("<b>" + getString(R.string.qa_suggestions) + "</b> ");
        SpannableStringBuilder sp2 = new SpannableStringBuilder();

        sp2.append(intro);
        // freeFormEntryLearnMoreUrl falls back to a fixed address, so this branch runs in every
        // case that code reaches.
        if (url != null) {
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    quickInputSuggestions.delayedDismiss(100);
                    closeKeyboard(mNaturalInput);
                    CoziWebView.showWebView(ViewCalendarItemList.this, url,
                            ViewCalendarItemList.this.getResources().getString(R.string.header_learn_more));
                }
            };
            SpannableString text =  new SpannableString("(Learn more)");
            text.setSpan(clickableSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp2.append(text);
        }

        SpannableString text =  new SpannableString(Html.fromHtml(getString(R.string.tips)));
        sp2.append(text);

        return sp2;
    }

    /**
     * Uses the cobrand's address when it is non-empty and the fixed help page otherwise, so the
     * result is never null or empty.
     */
    private String freeFormEntryLearnMoreUrl(CobrandProvider cobrandProvider) {
        String url = cobrandProvider.getLearnMoreFreeFormEntryUrl();
        if (StringUtils.isNullOrEmpty(url)) {
            url = "http://help.example/Help-Mobile-Android-Calendar.htm#Adding-appts";
        }
        return url;
    }
    /**
     * The x offset is the field's left edge minus its height and the y offset is its bottom edge,
     * both pushed down and right by the sponsorship bar height when that bar exists. For example a
     * field at (40, 300) that is 50 tall with a 60-tall bar yields (50, 410).
     */
    private int[] getOffset() {
        int[] offSets = new int[2];
        int[] location = new int[2];
        mNaturalInput.getLocationOnScreen(location);
        offSets[0] = location[0] - mNaturalInput.getHeight();
        offSets[1] = location[1] + mNaturalInput.getHeight();
        View sponsor = findViewById(R.id.sponsorship_bar_container);
        if (sponsor != null) {
            offSets[0] = offSets[0] + sponsor.getHeight();
            offSets[1] = offSets[1] + sponsor.getHeight();
        }
        return offSets;
    }
    /**
     * Clears the text before showButtons runs, so that method sees empty input and returns the row
     * to its idle buttons.
     */
    public void cancelNatural(View view) {
        mNaturalInput.setText(null);
        closeKeyboard(mNaturalInput);
        showButtons(false);
    }
    /**
     * Rising keyboard opens the tips popup if it is not already open; a falling keyboard closes
     * both popups so none is left without its field in focus.
     */
    @Override
    public void keyboardStateChanged(boolean keyboardUp) {
        super.keyboardStateChanged(keyboardUp);
        showButtons(keyboardUp);

        if (keyboardUp && quickOptions != null && !(quickOptions.isShowing())) {
            showSpeechInputTips(mNaturalInput);
        }else if(!keyboardUp) {
            if (quickOptions != null && quickOptions.isShowing()) {
                quickOptions.dismiss();
            }
            if (quickInputSuggestions != null && quickInputSuggestions.isShowing()) {
                quickInputSuggestions.dismiss();
            }
        }
    }
    /**
     * The spare buttons show only when the field is empty and the keyboard is down; the cancel
     * button shows in the opposite case. Non-empty text also reopens the keyboard.
     */
    private void showButtons (boolean keyboardUp) {
        boolean inputNotEmpty = !mNaturalInput.getText().toString().equals("");
        if (mNaturalButtons != null)
            mNaturalButtons.setVisibility(inputNotEmpty || keyboardUp ? View.GONE : View.VISIBLE);
        if (mCancelNatural != null || mEnterNatural != null) {
            mCancelNatural.setVisibility(inputNotEmpty || keyboardUp ? View.VISIBLE : View.GONE);
            if (inputNotEmpty)
                openKeyboard(mNaturalInput);
        }
    }
    /**
     * Fades the pager from half to full opacity over 200 ms; when it ends, range updates are
     * re-enabled and run once to catch up with the new view.
     */
    private AnimationSet getMonthInAnimations() {
        AnimationSet set = new AnimationSet(false);
        Animation animation = new AlphaAnimation(0.5f, 1.0f);
        animation.setDuration(sAnimateDuration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mDisableRangeUpdates = false;
                // Call to finish up the transition
                updateActiveRange(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        set.addAnimation(animation);

        return set;
    }
    /**
     * Fade-out counterpart; the pager is hidden only when the fade ends, so it stays visible while
     * fading.
     */
    private AnimationSet getMonthOutAnimations() {
        AnimationSet set = new AnimationSet(false);
        Animation animation = new AlphaAnimation(1.0f, 0.5f);
        animation.setDuration(sAnimateDuration);
        set.addAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mMonthPager.setVisibility(View.GONE);
                mDisableRangeUpdates = false;
                // Call to finish up the transition
                updateActiveRange(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        return set;
    }
    /**
     * The switch happens only when the view really changes and all entry-row views exist. Month
     * and birthdays first ask the upsell logic whether they may open, and a refusal means week is
     * shown instead. The old view is hidden, the new one configured, the choice saved, and data
     * reloaded when birthdays are entered or left.
     */
    public void setCalView(SelectedCalViewEnum newCalView, Date retainDate, boolean useAnimations) {
        if (retainDate == null)
            retainDate = new Date();

    	boolean isBirthdayView = false;
    	if (newCalView != null && !newCalView.equals(mSelectedCalView)
				&& mNaturalInput != null
				&& mNaturalEntryRow != null
				&& mShowButton != null
				&& mExpandButton != null
				&& mContractButton != null
				) {
    		switch (newCalView) {
			case MONTH_CAL_VIEW:
				// setMonthView runs before mSelectedCalView changes, so any date it sets goes to
				// the outgoing list; the month case below sets the date again on the month list.
				if (!setMonthView(true, retainDate, useAnimations)) {
                    newCalView = SelectedCalViewEnum.WEEK_CAL_VIEW;
                }
				break;
			case BIRTHDAYS_CAL_VIEW:
                if (!showBirthdaysTips()) {
                    newCalView = SelectedCalViewEnum.WEEK_CAL_VIEW;
                }
                break;
			default:
				break;
    		}
    		// After a refusal the target may now equal the current view, for example month refused
    		// while already in week, in which case nothing else changes.
    		if (!newCalView.equals(mSelectedCalView)) {
                if (mSelectedCalView != null) {
                    switch (mSelectedCalView) {
                    case MONTH_CAL_VIEW:
                        setMonthView(false, null, true);
                        break;
                    case BIRTHDAYS_CAL_VIEW:
                        isBirthdayView = true;
                        // Leaving birthdays returns to the date held from before birthdays were
                        // entered, overriding the date passed in.
                        mBirthdaysContainer.setVisibility(View.GONE);
                        if (mNonBirthdaysActiveDate != null)
                            retainDate = mNonBirthdaysActiveDate;
                        break;
                    default:
                        mWeekList.setVisibility(View.GONE);
                        mWeekDateHeader.setVisibility(View.GONE);
                        break;
                    }
                }
    			// Updated before the new view is configured, so setActiveDate and
    			// getCurrentListView below work on the new list.
    			mSelectedCalView = newCalView;
    		
    			boolean connected = IOUtils.isConnected(this);

    			boolean saveThisView = false;
                String newText;
    			switch (mSelectedCalView) {
    			case MONTH_CAL_VIEW:
                    newText = getString(R.string.set_month_view);
    				saveThisView = true;
    				mNaturalInput.setHint(getString(R.string.label_natural));
    				mNaturalEntryRow.setVisibility(connected ? View.VISIBLE : View.GONE);
    				mShowButton.setVisibility(View.VISIBLE);
    				mExpandButton.setVisibility(View.GONE);
    				mContractButton.setVisibility(View.GONE);
    				setActiveDate(retainDate);
    				break;
                case BIRTHDAYS_CAL_VIEW:
                    // Stores the incoming date so leaving birthdays can return to it, because the
                    // birthdays list then jumps to its own first item and today.
                    mNonBirthdaysActiveDate = retainDate;
                    isBirthdayView = true;
                    setBirthdaysView(true, retainDate);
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

                    // Birthdays always show everyone; the filter is cleared here and
                    // setFilterMember below redraws the member icon to match.
                    mFilterMember = null;
                    mPageLayout.setSubtitle(newText, false);
                    mCurrentMonthRangeStr = newText;

					mBirthdaysContainer.setVisibility(View.VISIBLE);
					
					// Resets the list to the first day of its first row before asking it to scroll
					// to today, so scrolling begins from a known position.
					mBirthdaysList.setActiveDate(mBirthdaysList.getCalendarAdapter().getFirstDayForItem(0).getDate(), true);
					mBirthdaysList.requestScrollToToday();
    				break;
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
                    setActiveDate(retainDate);
    				break;
    			}
    			
                // Written here as well as in onStop so the static helpers see the new view even if
                // the activity is killed before stopping.
                SharedPreferences p = getSharedPreferences(PREFERENCE_FILE_NAME, Activity.MODE_PRIVATE);
                SharedPreferences.Editor edit =  p.edit();
                edit.putInt(KEY_LASTVIEW_TYPE, mSelectedCalView.ordinal());
                if (saveThisView) {
                    edit.putInt(KEY_PREFERRED_VIEW_TYPE, mSelectedCalView.ordinal());
                }
                edit.putBoolean(KEY_BIRTHDAYS_EXPANDED, mBirthdaysExpanded);
                edit.commit();
                // Without reload the sidebar is only shown or hidden, never rebuilt, and the
                // birthdays view always hides it.
                showHideSidebar(false);
    			setFilterMember(mFilterMember);
                TextView viewSwitch = (TextView) findViewById(R.id.view_switch);
                viewSwitch.setText(newText);
                // Needed because getDay picks the provider API by view and the cache holds the
                // other view's days; dataUpdated clears that cache.
                if (isBirthdayView) {
                    dataUpdated();
                }
    		}
    	}
    }

    /**
     * Keeps the entry row in sync with the connection state; it stays hidden in the birthdays view
     * whatever the state.
     */
    @Override
    public void checkConnectivity() {
        super.checkConnectivity();
        boolean show = false;
        if (mSelectedCalView == SelectedCalViewEnum.WEEK_CAL_VIEW
                || mSelectedCalView == SelectedCalViewEnum.MONTH_CAL_VIEW) {
            show = IOUtils.isConnected(this);
        }
        mNaturalEntryRow.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false, leaving the caller to fall back to week, when the household may not use the
     * month view. An upsell household without the feature and with no pending purchase sees the
     * upsell tips instead. Otherwise the tips show once, the date is kept, and the pager is shown
     * or hidden, with a fade only when the sidebar exists.
     */
    private boolean setMonthView(boolean isMonthView, Date retainDate, boolean useAnimations) {
    	boolean result = false;

        SubscriptionProvider subscriptionProvider = SubscriptionProvider.getInstance(this);
        String URLBase = CobrandProvider.getInstance(this).getUpsellURLBase() + "-monthviewtip";
        if (mHousehold.isUpsell() && !mHousehold.isMonthViewFeatureAllowed()
    			&& !subscriptionProvider.isPurchasePending()) {
            MonthViewWizard.showMonthViewTips(this, false, URLBase);
    	}
        else if (mHousehold.isMonthViewFeatureAllowed() || subscriptionProvider.isPurchasePending()) {
        	// Reads the flag recording that the tips were shown; the first time it is false, so
        	// the flag is set before the tips open and they appear only once.
        	boolean firstTime = PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_MONTH_VIEW_TIPS ,false);
        	if (!firstTime) {
        		PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_MONTH_VIEW_TIPS, true);
        		MonthViewWizard.showMonthViewTips(this, true, URLBase);
        	}

        	// When leaving month view no date is passed, so the month list's current date is
        	// reapplied before the pager goes away.
        	if (retainDate == null)
    			retainDate = getActiveDate();
    		if (retainDate != null) {
                // Range updates stay off only when a fade will run, since only the fade listeners
                // turn them back on.
                if (mSidebar != null)
                    mDisableRangeUpdates = true;
                setActiveDate(retainDate);
    		}

            // The month pager and the agenda area take turns: whichever is shown, the other is
            // hidden.
            if (isMonthView) {
                if (mSidebar != null)
                    mMonthPager.startAnimation(getMonthInAnimations());
                mMonthPager.setVisibility(View.VISIBLE);

                View v = findViewById(R.id.agenda_wrap);
                if (v != null)
                    v.setVisibility(View.GONE);
            }
            else {
                if (mSidebar != null)
                    mMonthPager.startAnimation(getMonthOutAnimations());
                else
                    mMonthPager.setVisibility(View.GONE);

                View v = findViewById(R.id.agenda_wrap);
                if (v != null)
                    v.setVisibility(View.VISIBLE);
            }

    		result = true;
    	}
    	return result;
    }

    /**
     * Only applies a date when one is given; with null the current date is read and left as it is.
     */
    public void setBirthdaysView(boolean isBdayView, Date retainDate) {
        if (retainDate == null)
            getActiveDate();
        else
            setActiveDate(retainDate);
    }

    /**
	 * Checks whether a household may use a feature
	 */
    private interface CheckForFeatureAllowed {
        boolean isFeatureAllowed(Household household);
    }
    /**
     * True only when the upsell has not been shown before and either the household is an upsell
     * candidate lacking the feature, has no pending purchase and has already been asked for a
     * rating, or it has the feature but has not yet seen its tips.
     */
    private static boolean isUpsellOKToShowAutomatically(CoziBaseActivity activity,
                                                         PreferencesUtils.CoziPreference upsellBoolPref,
                                                         PreferencesUtils.CoziPreference shownBoolPref,
                                                         CheckForFeatureAllowed checkForFeatureAllowed) {
        boolean result = false;

        SubscriptionProvider subscriptionProvider = SubscriptionProvider.getInstance(activity);
        Household household = HouseholdProvider.getInstance(activity).getHousehold();

        boolean shownUpsell = PreferencesUtils.getBoolean(activity, upsellBoolPref, false);
        if (!shownUpsell) {
            boolean hasShownRatingsRequest = PreferencesUtils.getBoolean(activity, PreferencesUtils.CoziPreference.RATINGS_REQUESTED, false);
            if (household.isUpsell() && !checkForFeatureAllowed.isFeatureAllowed(household)
                    && !subscriptionProvider.isPurchasePending() && hasShownRatingsRequest) {
                result = true;
            }
            else if (checkForFeatureAllowed.isFeatureAllowed(household)) {
                boolean firstTime = PreferencesUtils.getBoolean(activity, shownBoolPref, false);
                if (!firstTime) {
                    result = true;
                }
            }
        }

        return result;
    }
    /**
     * Always false, so every caller that checks it takes the saved-view path instead of opening
     * birthdays on its own.
     */
    protected static boolean isBirthdaysOKToShowAutomatically(CoziBaseActivity activity) {
        return false;
    }
    /**
     * Plugs the month view's flags and feature check into the shared upsell rule above.
     */
    protected static boolean isMonthViewOKToShowAutomatically(CoziBaseActivity activity) {
        return isUpsellOKToShowAutomatically(activity,
                PreferencesUtils.CoziPreference.MONTH_VIEW_UPSELL_SHOWN,
                PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_MONTH_VIEW_TIPS,
                new CheckForFeatureAllowed() {
                    @Override
                    public boolean isFeatureAllowed(Household household) {
                        return household.isMonthViewFeatureAllowed();
                    }
                });
    }

	/**
	 * Opens the mini calendar dropdown in every view but birthdays. The first click builds the
	 * window, and later clicks resync it to the active day and to the month of the first visible
	 * week.
	 */
	@Override
	public void onSubtitleClick(View v) {
		if (!SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
            hidePopupDay();
			if (mDropdownMiniCalWindow == null) {
				mDropdownMiniCalWindow = new MiniCalendarWindow(this, v, mPageLayout.isLargeScreenDevice());
			}
			else {
                mDropdownMiniCalWindow.getCalendar().setActiveDay(getActiveDate(), false);
                CalendarListView list = getCurrentListView();
                if (list != null)
                    mDropdownMiniCalWindow.getCalendar().setMonth(list.getLastDayForFirstVisibleWeek().getDate());
            }
			mDropdownMiniCalWindow.show();
			
			AnalyticsUtils.trackEvent(this, "Cal Minical");
		}
	}

	/**
	 * Handles showing or hiding the side bar based on width of the current layout
     * @param reload force to reload the sidebar
	 */
	private void showHideSidebar(boolean reload) {
    	// Does nothing on layouts without a sidebar. A forced reload always runs; otherwise only
    	// the first call after creation acts.
    	if (mSidebar != null && (reload || !mSidebarInitialized)) {
            mSidebarInitialized = true;
    		// show side bar when the content is wider than the threshold
    		if (mPageLayout.getContentViewWidthInDp() > sSidebarWidthThreshold) {
                // Contents are rebuilt only on reload; a first non-reload call just sets
                // visibility.
                if (reload)
    			    initializeSidebar();

                if (SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView))
                    mSidebar.setVisibility(View.GONE);
                else
                    mSidebar.setVisibility(View.VISIBLE);
    		}
    		else {
    			mSidebar.setVisibility(View.GONE);
         	}
        }
    }
	
	/**
	 * The content width is known only after layout, so the sidebar decision is repeated each time
	 * the window regains focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			showHideSidebar(true);
		}
	}
	
	/** Called when the add button is clicked **/
	public void onAddClick(View v) {
        // Text in the entry field takes priority and is parsed as a date; only an empty field
        // creates a new item on the active date, typed as a birthday in the birthdays view.
        hidePopupDay();
		String inputText = mNaturalInput.getText().toString().trim();
		
		// if empty natural language then create an appointment
		if (mNaturalInput != null && !StringUtils.isNullOrEmpty(inputText)) {
			mNaturalInput.setText("");
			naturalLanguageCall(inputText);
            showButtons(false);
		}
        else if (SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
            createAppointment(getActiveDate(), "Add Button", CalendarItem.CalendarItemType.CALENDAR_TYPE_BIRTHDAY);
		}
		else {
			createAppointment(getActiveDate(), "Add Button", CalendarItem.CalendarItemType.CALENDAR_TYPE_APPOINTMENT);
		}
	}

    /**
     * The tag holds a 1-based month number that becomes the 0-based month DateUtils.getDate also
     * receives from the date picker. Tag "3" gives month 2, so the list is asked to go to March 1
     * of the active date's year.
     */
    public void monthNavOnClick(View view) {
        int monthNavNum = Integer.parseInt(view.getTag().toString()) - 1 + 0;
        Date active = getActiveDate();
        setActiveDateRequest(DateUtils.getDate(DateUtils.getYear(active), monthNavNum, 1));
    }

    @Override
	public ResourceState.CoziDataType[] getDataTypes() {
		return new ResourceState.CoziDataType[] { ResourceState.CoziDataType.CALENDAR_ITEM };
	}
	
	/**
	 * Lower-case month names used by convertDates to spot a month word.
	 */
	private static String[] monthNames = new String[]{"january","february","march",
			   "april", "may", "june", "july", "august", "september", "october", "november", "december"};
	private static HashSet<String> months = new HashSet<String>(Arrays.asList(monthNames));
	private static String[] wordDays = new String [] {"first", "second", "third", "fourth", "fifth", "sixth", "seventh", "eighth", "ninth"};
	/**
	 * Maps ordinal words to numbers, "first" to 1 through "ninth" to 9, filled by the static block
	 * below.
	 */
	private static Map<String, Integer> days = new HashMap<String, Integer>();

	static {
	   for (int i = 0; i < wordDays.length; i++) {
		   days.put(wordDays[i], i+1);
	   }
	}
	
	/**
	 * Empty text does nothing. A local parse is tried first; only when it fails and a connection
	 * exists is the text sent to the provider, with the current active date as context.
	 */
	private void naturalLanguageCall(String searchText) {
        if(!"".equals(searchText)) {
	        Date parsedDate = DateUtils.naturalLanguageParse(searchText);
	        if (parsedDate != null) {
	            setActiveDate(parsedDate);
	        }
	        else {
	        	if (checkIsConnectedAndShowDialogIfNot()) {
		            // The callback runs on the main thread through this handler; a Date in the
		            // reply moves the list, and any reply clears the reloading indicator.
		            Handler.Callback cb = new Handler.Callback() {
		    			@Override
		    			public boolean handleMessage(Message msg) {
		    				if (msg.obj != null && msg.obj instanceof Date) {
				            	setActiveDate((Date) msg.obj);
                            }
                            setReloading(false);
		    				return true;
		    			}
		    		};
		            Handler h = new Handler(cb);
					setReloading(true);
                    AnalyticsUtils.trackEvent(ViewCalendarItemList.this, "Cal Natural Lang Entry");
		            // The answer returns asynchronously through the handler above; reloading stays
		            // on until then.
		            CalendarProvider.getInstance(getApplicationContext()).naturalLanguage(h, searchText, getActiveDate());
	        	}
	        }
        }
	}

    /**
     * Rewrites an ordinal word after a month name into digits plus its last two letters, so "march
     * first" becomes "march 1st" and "may third" becomes "may 3rd". Words are joined with single
     * spaces, and a one-word input is returned unchanged.
     */
    public static String convertDates(String result) {
        String[] words = result.split(" ");
        if (words.length > 1) {
            result = "";
            // The last word is never checked as a month, since the lookup needs the word after it;
            // it is appended unchanged after the loop.
            for (int i = 0; i < words.length - 1; i++) {
                if (months.contains(words[i].toLowerCase())) {
                    if (days.containsKey(words[i+1].toLowerCase())) {
                        String num = days.get(words[i+1].toLowerCase()).toString();
                        words[i+1] = num + words[i+1].substring(words[i+1].length() - 2, words[i+1].length());
                    }
                }                            
                result += words[i] + " ";
            }
            result += words[words.length - 1];
        }
        return result;
    }
    
    /**
     * month is 0-based and indexes mMonthNav; the old label returns to normal weight and the new
     * one is bolded. Repeating the same month changes nothing.
     */
    public void updateMonthNav(int month) {
    	if (month != mLastMonth) {
    		if (mLastMonth > -1) {
	    		TextView oldMonth = (TextView) mMonthNav.get(mLastMonth+0);
	    		oldMonth.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
    		}
    		TextView currMonth = (TextView) mMonthNav.get(month + 0);
    		currMonth.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            
    		mLastMonth = month;
    	}
    }
    
    /**
     * Waits for the list to stop scrolling before bolding the month of its active date.
     */
    public void onScrollStateChanged(int scrollState) {
    	if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			updateMonthNav(DateUtils.getMonth(getCurrentListView().getActiveDate()));
    	}
    }

    /**
     * Skipped entirely while a month fade is running. The range used is the last day of the first
     * visible week through the first day of the last visible week, and the active date, sidebar
     * mini calendar and subtitle are all updated from it.
     */
    public void updateActiveRange(boolean isUserInitiatedAction) {
    	if (!mDisableRangeUpdates) {
            CalendarListView currentListView = getCurrentListView();
            if (currentListView != null) {

                Day firstDay = currentListView.getLastDayForFirstVisibleWeek();
                Day lastDay = currentListView.getFirstDayForLastVisbleWeek();

                if (firstDay != null && lastDay != null) {
                    Date firstDystingDate = firstDay.getDate();
                    Date lastDystingDate = lastDay.getDate();

                    boolean isMonthView = SelectedCalViewEnum.MONTH_CAL_VIEW.equals(mSelectedCalView);
                    boolean isBirthdaysView = SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView);

                    // In month view the active date moves only when it has left the visible range:
                    // before it, it becomes the range start; after it, the first day of the last
                    // visible week. A date inside the range stays put.
                    if (isMonthView) {
                        Date date = currentListView.getActiveDate();
                        if (date.compareTo(firstDystingDate) < 0) {
                            mMonthList.activeDateUpdatedByScrolling(firstDystingDate, isUserInitiatedAction);
                        }
                        else if (date.compareTo(lastDystingDate) > 0) {
                            mMonthList.activeDateUpdatedByScrolling(mMonthList.getFirstDayForLastVisbleWeek().getDate(), isUserInitiatedAction);
                        }
                    }
                    else if (isBirthdaysView) {
                        // Week and birthdays views simply follow the first visible week as the
                        // user scrolls.
                        mBirthdaysList.activeDateUpdatedByScrolling(firstDystingDate, isUserInitiatedAction);
                    } else {
                        mWeekList.activeDateUpdatedByScrolling(firstDystingDate, isUserInitiatedAction);
                    }
                    // The mini calendar follows the range's month except in month view, where it
                    // only shows the highlighted range.
                    if (mSidebarMinical != null) {
                        Date monthStart = DateUtils.truncateToMonth(firstDystingDate);
                        if (!isMonthView && !monthStart.equals(mSidebarMinical.getCurrentMonthStart())) {
                            Log.d(LOG_VIEW_APPOINTMENT_LIST, "Udating minical month to: " + monthStart);
                            mSidebarMinical.setMonthWithStartOfMonth(monthStart);
                        }
                        mSidebarMinical.setActiveRange(firstDystingDate, lastDystingDate);
                    }


                    // Birthdays keep a fixed subtitle, so only the month strip is refreshed there.
                    if (isBirthdaysView) {
                        onScrollStateChanged(getCurrentListView().getScrollState());
                    } else {
                        // When the range spans two months the subtitle joins both with a spaced
                        // dash, abbreviated except on large screens; inside one month it shows
                        // that month in full. The subtitle is set only when the text changes.
                        String newRangeStr = firstDay.getMonthDisplay(!isLargeScreenDevice(), false);
                        String nextMonthStr = lastDay.getMonthDisplay(!isLargeScreenDevice(), true);
                        if (!newRangeStr.equals(nextMonthStr)) {
                            newRangeStr = newRangeStr + getString(R.string.m_dash_spaced) + nextMonthStr;
                        } else {
                            newRangeStr = firstDay.getMonthDisplay(false, false);
                        }

                        if (mCurrentMonthRangeStr == null || !mCurrentMonthRangeStr.equals(newRangeStr)) {
                            mPageLayout.setSubtitle(newRangeStr, true);
                            mCurrentMonthRangeStr = newRangeStr;
                        }
                    }
                }
            }
    	}
	}
	
	/**
	 * Loads the household and takes back the day cache kept over a configuration change, or starts
	 * an empty one.
	 */
	private void setupData() {
		mHousehold = HouseholdProvider.getInstance(this).getHousehold();
        mDaysMap = (HashMap<Date, Day>) getLastNonConfigurationInstance();
        
        if (mDaysMap == null)
            mDaysMap = new HashMap<Date, Day>();

	}

    /**
     * Rebuilds the sidebar table: a new mini calendar, then the title and open items of the first
     * to-do list. Each row opens the to-do screen for that list or item.
     */
    private void initializeSidebar() {
		mMinicalTable = (TableLayout) mSidebar.findViewById(R.id.sidebar_table);
		if (mMinicalTable != null) {
			mMinicalTable.removeAllViews();
			mSidebarMinical = new MiniCalendar(this, mMinicalTable, null);
			
		    ListProvider<ToDoList,ToDoListItem> provider = ListProvider.getToDoListProvider(this);
		    List<ListInfo> infos = provider.getLists();
	
			// With no to-do lists the table holds only the mini calendar.
			if (infos != null && infos.size() > 0) {
				final ListModel<?> list = provider.getList(infos.get(0).getId());
				
				TextView toDoTitle = (TextView) getLayoutInflater().inflate(R.layout.to_do_title_sidebar, mMinicalTable, false);
		        CobrandProvider cp = CobrandProvider.getInstance(this);
		        ActivityUtils.setBackgroundHighlight(cp, toDoTitle);
		        toDoTitle.setText(list.getTitle().toUpperCase());
				toDoTitle.setOnClickListener(new View.OnClickListener() {
		
		                @Override
		                public void onClick(View v) {
		                    Intent i = new Intent(getActivity(), ViewListItemsToDo.class);
		                    i.putExtra("listId", list.getId());
		                    startActivity(i);
		                }
		        });
				
				mMinicalTable.addView(toDoTitle);
		                
				List<Model> items = list.getItems();
				int count = 0;
				// no items; so tell user to add one
				if (items == null || items.size() == 0) {
					// An empty list shows one row that opens the list with adding turned on.
					TextView toDoItem = (TextView) getLayoutInflater().inflate(R.layout.to_do_add_item_sidebar, mMinicalTable, false);
				    ActivityUtils.setBackgroundHighlight(cp, toDoItem);
				    toDoItem.setOnClickListener(new View.OnClickListener() {
		
		                @Override
		                public void onClick(View v) {
		                    Intent i = new Intent(getActivity(), ViewListItemsToDo.class);
		                    i.setAction("com.cyrazo.androidtmobile.ENABLE_ADD");
		                    i.putExtra("enableadd", true);
		                    i.putExtra("listId", list.getId());
		                    startActivity(i);
		                }
		            });
					
					mMinicalTable.addView(toDoItem);
					toDoItem.setText(R.string.add_new_item);
		        }
				else {
				    // Completed items are skipped. The count test runs after each row is added, so
				    // at most seven rows appear: rows one through six raise count to 6, and the
				    // seventh is added before the loop breaks.
				    for (Model item : items) {
						if (!((ListItem) item).isCompleted()) {
						    TextView toDoItem = (TextView) getLayoutInflater().inflate(R.layout.to_do_item_sidebar, mMinicalTable, false);
						    ActivityUtils.setBackgroundHighlight(cp, toDoItem);
						    final ListItem listItem = (ListItem) item;
				            toDoItem.setOnClickListener(new View.OnClickListener() {
				
				                @Override
				                public void onClick(View v) {
				                    Intent i = new Intent(getActivity(), ViewListItemsToDo.class);
				                    i.putExtra("listId", list.getId());
				                    i.putExtra("itemId", listItem.getId());
				                    startActivity(i);
				                }
				
				            });
							mMinicalTable.addView(toDoItem);
				            toDoItem.setText(listItem.getText());
							
							if (count > 5) {
								break;
							}
				            count++;
						}
					}
				}
			}

            // The mini calendar starts on the active date's month; later range updates can move
            // it.
            mSidebarMinical.setMonth(getActiveDate());
        }
        mSidebar.setVisibility(View.VISIBLE);
	}


	/**
	 * Hands the day cache to the next instance so it does not refetch after rotation; setupData
	 * takes it back.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return mDaysMap;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        hidePopupDay();
        // The menu is rebuilt each time it opens, so the insert label always matches the current
        // view.
        menu.clear();
		// Standard buttons
		menu.add(Menu.NONE, MENU_TODAY, MENU_TODAY,
				R.string.menu_today);
		if (SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
			menu.add(Menu.NONE, MENU_INSERT, MENU_INSERT,
					R.string.menu_create_birthday);
		}
		else {
			menu.add(Menu.NONE, MENU_INSERT, MENU_INSERT,
					R.string.menu_create_appointment);
		}
		menu.add(Menu.NONE, MENU_REFRESH, MENU_REFRESH,
				R.string.menu_refresh);

		menu.add(Menu.NONE, MENU_HOME, MENU_HOME,
				R.string.menu_home);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Today asks the list to scroll, insert creates an item typed by the current view, refresh
	 * reloads from the server, and home opens the main screen; other ids go to the base class.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		boolean retval = true;
		switch (item.getItemId()) {
		case MENU_TODAY:
		    CalendarListView calendarList = getCurrentListView();
		    if (calendarList != null) {
		        calendarList.requestScrollToToday();
		    }
			break;
		case MENU_INSERT:
			if (SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
				createAppointment(getActiveDate(), "Menu", CalendarItem.CalendarItemType.CALENDAR_TYPE_BIRTHDAY);
			}
			else {
				createAppointment(getActiveDate(), "Menu", CalendarItem.CalendarItemType.CALENDAR_TYPE_APPOINTMENT);
			}
			break;
		case MENU_REFRESH:
            refreshCalendar();
			break;
		case MENU_HOME:
			startActivity(new Intent(getApplication(), CoziAndroid.class));
			break;

		default:
			retval = super.onMenuItemSelected(featureId, item);
			break;
		}

		return retval;
	}

    /**
     * Refreshes from the active date using the birthdays API in the birthdays view and the
     * full-items API otherwise, the same split getDay uses.
     */
    private void refreshCalendar() {
        CalendarProvider provider = CalendarProvider.getInstance(getApplicationContext());
        if (SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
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
     * Maps the view to its list: month to the shared month list, birthdays to the birthdays list,
     * anything else to the week list; null before a view is set.
     */
    public CalendarListView getCurrentListView() {
        CalendarListView retVal;
        if (mSelectedCalView == null) {
            retVal = null;
        }
        else {
            switch (mSelectedCalView) {
                case MONTH_CAL_VIEW: {
                    retVal = mMonthList;
                    break;
                }
                case BIRTHDAYS_CAL_VIEW: {
                    retVal = mBirthdaysList;
                    break;
                }
                default: {
                    retVal = mWeekList;
                    break;
                }
            }
        }
        return retVal;
    }
    public CalendarListViewMonth getMonthListView() { return mMonthList; }

    /**
     * The editor receives the date, the view it came from, the filter member when one is set, the
     * analytics context and the item type. Requires a selected view, since its ordinal is read.
     */
    public void createAppointment(Date date, String creationContext, CalendarItem.CalendarItemType calendarItemType) {
        Intent i = new Intent(this, EditCalendarItem.class);
        i.putExtra(Day.class.getName(), date);
        i.putExtra(FROM_VIEW_KEY, mSelectedCalView.ordinal());
        if (mFilterMember != null) {
        	i.putExtra(FILTER_MEMBER_ID_KEY, mFilterMember.getId());
        }

		i.putExtra(EXTRA_CREATION_CONTEXT, creationContext);
        i.putExtra("itemType", calendarItemType.getString());

        startActivityForResult(i, ACTIVITY_CREATE_CALITEM);
    }

    /**
     * Edits are tagged with the "Quick Action" context and return through onActivityResult under
     * ACTIVITY_EDIT.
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
    
    /**
     * To-do items open on the to-do screen, without waiting for a result; other items open the
     * item viewer with the same extras the editor gets.
     */
    public void viewAppointment(CalendarItem calendarItem, Day day) {
    	if (calendarItem.isTodo()) {
    		ToDoDetails todoListItemDetails = calendarItem.getTodoListItemDetails();
            String listid = todoListItemDetails.getListId();
            String itemId = todoListItemDetails.getId();
            Intent i = new Intent(this, ViewListItemsToDo.class);
            i.putExtra("itemId", itemId);
            i.putExtra("listId", listid);
            startActivity(i);
    	}
    	else {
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
    
	/**
	 * The dialog deletes through the API that matches the view and reports back to this activity
	 * through deleteConfirmed.
	 */
	public void deleteAppointment(CalendarItem calendarItem, Day day) {
		Dialog dialog;
        switch (mSelectedCalView) {
            case BIRTHDAYS_CAL_VIEW :
                dialog = ActivityUtils.getDeleteCalendarItemDialog(this, calendarItem, this, CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
                break;
            default:
                dialog = ActivityUtils.getDeleteCalendarItemDialog(this, calendarItem, this, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
                break;
		}
		dialog.show();
	}
    /**
     * Reloads the calendar after a confirmed delete so the removed item disappears.
     */
    @Override
	public void deleteConfirmed() {
        AnalyticsUtils.trackEventWithCreationContext(this, "Cal Delete Appt", "Quick Action");
	    dataUpdated();
	}
	
	/**
	 * The active date is read first and set again at the end, so a reload does not move the user.
	 * Only the list of the current view is notified, except that week and month lists are both
	 * refreshed outside birthdays.
	 */
	public void notifyDataSetChanged(boolean clearDaysMap) {
	    Date activeDate = getActiveDate();

        if (clearDaysMap)
	        mDaysMap.clear();
        if (SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
    		if (mBirthdaysList != null) {
    			mBirthdaysList.setExpanded(mBirthdaysExpanded);
    			mBirthdaysList.notifyDataSetChanged();
    			// The add-birthday button shows only when the birthdays list reports exactly 12
    			// rows.
    			if (mBirthdaysList.getCount() == 12 && SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView))
    				mBirthdaysAddButton.setVisibility(View.VISIBLE);
    			else
    				mBirthdaysAddButton.setVisibility(View.GONE);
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
		setActiveDate(activeDate);
    }
    
    /**
     * Handles two kinds of result: speech text placed in the entry field, and returns from the
     * editor or viewer, which may reset the filter, move the list to a returned date and reload
     * data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == VOICE_RECOG && resultCode == RESULT_OK) {
            ArrayList<String> matches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the best match, the first entry, is used.
            String result = matches.get(0).toString();
            result = convertDates(result);
            mNaturalInput.setText(result);
            showButtons(false);
            openKeyboard(mNaturalInput);
        }
        // Edits count only when confirmed, but any return from the viewer is handled, including a
        // cancel.
        if ((requestCode == ACTIVITY_CREATE_CALITEM || requestCode == ACTIVITY_EDIT) && resultCode == RESULT_OK
         || requestCode == ACTIVITY_VIEW) {
			// Even if you didn't filter the member you created for, go no-filter
            if (intent != null 
            		&& (!intent.hasExtra(ViewCalendarItemList.CLEAR_FILTER_MEMBER_KEY)
            			|| intent.getExtras().getBoolean(ViewCalendarItemList.CLEAR_FILTER_MEMBER_KEY)))
	        mFilterMember = null;
            // Runs whether or not the filter was just cleared, so the member icon and title bar
            // always match the filter.
            setFilterMember(mFilterMember);
            if (intent != null && intent.hasExtra(Day.class.getName())) {
	            Date date = (Date) intent.getExtras().get(Day.class.getName());
	            // With the ignore-year flag, a returned date from an earlier year is moved into
	            // the active date's year; dates in the same or a later year are kept.
	            if (intent.hasExtra(ViewCalendarItemList.IGNORE_YEAR_KEY) && intent.getExtras().getBoolean(ViewCalendarItemList.IGNORE_YEAR_KEY)) {
		    		int year = DateUtils.getYear(getActiveDate());
		    		if (DateUtils.getYear(date) < year) {
		    			date = DateUtils.setYear(date, year);
		    		}
	            }
				setActiveDate(date);
            }
			dataUpdated();
        }
    }

    /**
     * The single-argument form always scrolls the list to the date.
     */
    @Override
    public void setActiveDate(final Date date) {
        setActiveDate(date, true);
    }
    /**
     * Forwards to the current list; with no view selected the call does nothing.
     */
    public void setActiveDate(final Date date, boolean doScroll) {

        CalendarListView calendarListView = getCurrentListView();
        if (calendarListView != null) {
            calendarListView.setActiveDate(date, doScroll);
            Log.d(LOG_VIEW_APPOINTMENT_LIST, "setting active date to: " + date);
        }
    }

	/**
	 * Builds the jump-to-date picker, opened at the active date.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case JUMP_DATE_DIALOG_ID:
			DatePickerDialog.OnDateSetListener startDateSetListener =
			new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// The picker reports a 0-based month, which DateUtils.getDate is given
					// directly.
					Date selected = DateUtils.getDate(year, monthOfYear, dayOfMonth);
				setActiveDate(selected);
				}
			};
            Calendar datetime = Calendar.getInstance();
	        datetime.setTime(getActiveDate());
			dialog = new DatePickerDialog(this, startDateSetListener,
					datetime.get(Calendar.YEAR),
					datetime.get(Calendar.MONTH), datetime.get(Calendar.DAY_OF_MONTH));

			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * The platform reuses dialogs, so the picker is reset to the active date before each showing.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case JUMP_DATE_DIALOG_ID:
            Calendar datetime = Calendar.getInstance();
            datetime.setTime(getActiveDate());
			((DatePickerDialog)dialog).updateDate(datetime.get(Calendar.YEAR),
					datetime.get(Calendar.MONTH), datetime.get(Calendar.DAY_OF_MONTH));
			break;
		default:
			super.onPrepareDialog(id, dialog);
		}
	}
	

	/**
	 * Builds a popup with birthdays, month and week in that order, the current one bolded, a
	 * separator before month and an upsell mark on the first two. Each row's handler maps its
	 * index back to a view.
	 */
	public void onViewChangeClick(View v) {
		ListWindow memberSelector = new ListWindow(this, v, false, true, !mPageLayout.isLargeScreenDevice());
        CobrandProvider cp = CobrandProvider.getInstance(this);
        int[] viewLabels = { R.string.set_birthdays_view, R.string.set_month_view, R.string.set_week_view };

		// Month is bolded when no view is set yet.
		int setViewNum = 1;
		if (mSelectedCalView != null) {
	        switch (mSelectedCalView) {
	        case MONTH_CAL_VIEW:
	        	setViewNum = 1;
	        	break;
            case BIRTHDAYS_CAL_VIEW:
                setViewNum = 0;
                break;
	        default:
    			setViewNum = 2;
	        	break;
	        }
		}

        ViewGroup vg = memberSelector.getListItemRoot();
        LayoutInflater inflator = getLayoutInflater();
        boolean isFirst = true;
		for (int labelIndex = 0; labelIndex < viewLabels.length; ++labelIndex) {

			Typeface tf = Typeface.DEFAULT;
			if (labelIndex == setViewNum) {
				tf = Typeface.DEFAULT_BOLD;
			}
			if (labelIndex == 1) {
				View sep = inflator.inflate(R.layout.form_separator_match, vg, false);
				memberSelector.addItem(sep);
			}
			ViewGroup view = (ViewGroup) inflator.inflate(R.layout.list_window_gold_item, vg, false);
			TextView text = ((TextView) view.findViewById(R.id.list_item_label));
			if (labelIndex == 0 || labelIndex == 1) {
                Resources res = getResources();
		        text.setCompoundDrawablesWithIntrinsicBounds(null, null, res.getDrawable(R.drawable.inline_gold_upsell), null);
		        text.setCompoundDrawablePadding(res.getDimensionPixelOffset(R.dimen.inline_gold_padding));
			}
            if (cp.useGrayNavIcons())
            {
                view.setBackgroundResource(R.drawable.menu_btn_gray);
            }
			text.setText(getString(viewLabels[labelIndex]));
			text.setTypeface(tf);
			// Only the first row gets isFirst, so pressing up there closes the popup.
			ListClickHandler lch = new ViewChangeListClickHandler(labelIndex, memberSelector, isFirst);
			view.setOnClickListener(lch);
			view.setOnKeyListener(lch);
			memberSelector.addItem(view);
            isFirst = false;
		}

		memberSelector.show();
	}

    /**
     * Same shape as the month check: an upsell household lacking the feature with no pending
     * purchase sees the upsell tips and gets false. A household with the feature, or a pending
     * purchase, gets true and sees the tips once.
     */
    boolean showBirthdaysTips() {
    	//For Gold tips URL
    	String URLBase = CobrandProvider.getInstance(this).getUpsellURLBase() + "-birthdaytip";

    	SubscriptionProvider sp = SubscriptionProvider.getInstance(this);
    	boolean result = false;
    	if (mHousehold.isUpsell() && !mHousehold.isBirthdaysFeatureAllowed()
    			&& !sp.isPurchasePending()) {
            BirthdaysWizard.showBirthdaysTips(this, false, URLBase);
    	}
    	else if (mHousehold.isBirthdaysFeatureAllowed()
    			|| sp.isPurchasePending()) {
    		result = true;
    		boolean firstTime = PreferencesUtils.getBoolean(this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_BIRTHDAYS_TIPS ,false);
    		if (!firstTime) {
    			PreferencesUtils.putBoolean(this, PreferencesUtils.CoziPreference.COZI_GOLD_SHOWN_BIRTHDAYS_TIPS, true);
    			BirthdaysWizard.showBirthdaysTips(this, true, URLBase);
    		}
    	}
    	return result;
    }

    /**
     * Adds one member row with its color dot; tapping sets that member as the filter.
     */
    private void addItemForListWindow(ListWindow listWindow, HouseholdMember m, Typeface tf, boolean isFirst) {
        ViewGroup vg = listWindow.getListItemRoot();
        ListWindowItem view = (ListWindowItem) getLayoutInflater().inflate(R.layout.list_window_item_todo, vg, false);
        CobrandProvider cp = CobrandProvider.getInstance(this);
        if (cp.useGrayNavIcons())
        {
            view.setBackgroundResource(R.drawable.menu_btn_gray);
        }
        ActivityUtils.fillAttendeeDot(this, m.getColorIndex(), view);
        view.setText(m.getName());

        ListClickHandler lch = new ShowListClickHandler(m, listWindow, isFirst);
        view.setOnClickListener(lch);
        view.setOnKeyListener(lch);
        view.setTypeFace(tf);
        listWindow.addItem(view);
    }

	/**
	 * Lists the members; the filtered member is bolded, or the first entry when there is no
	 * filter.
	 */
	public void onShowClick(View v) {
        hidePopupDay();
    	ListWindow memberSelector = new ListWindow(this, v, false, true, !mPageLayout.isLargeScreenDevice());

        boolean isFirst = true;

        Household household = getHousehold();
        List<HouseholdMember> members = household.getMembers(true);
		ListIterator<HouseholdMember> iter = members.listIterator();
		while (iter.hasNext()) {
			Typeface tf = Typeface.DEFAULT;
	    	HouseholdMember m = iter.next();
			if ((isFirst && mFilterMember == null)
	        		|| (mFilterMember != null && mFilterMember.getId().equals(m.getId()))) {
	        	tf = Typeface.DEFAULT_BOLD;
	        }

            addItemForListWindow(memberSelector, m, tf, isFirst);
            isFirst = false;
        }
		memberSelector.show();
	}

	/**
	 * Both buttons toggle expansion, so either one flips the state.
	 */
	public void onExpandClick(View v) {
		onContractClick(v); //it should be the same method.
	}
	/**
	 * The button pair and month strip swap visibility with the state, and dataUpdated makes the
	 * birthdays list apply it in notifyDataSetChanged.
	 */
	public void onContractClick(View v) {
		mBirthdaysExpanded = !mBirthdaysExpanded;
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

		dataUpdated();
	}

	private class MiniCalendarWindow extends CoziPopupWindow {

		private MiniCalendar mCal;
		
		public MiniCalendar getCalendar() { return mCal; }
		
		/**
		 * The mini calendar is built only when a list view exists, starting at the first visible
		 * week's month with the active date marked. Its arrows move only the calendar, not the
		 * activity.
		 */
		private MiniCalendarWindow(Activity context, View anchor, boolean isLargeScreen) {
	        super(context, anchor, !isLargeScreen, isLargeScreen, false);
	        CalendarListView currentListView = getCurrentListView();
	        if (currentListView != null) {
		        mCal = new MiniCalendar(ViewCalendarItemList.this, mContentView, this,
                        currentListView.getLastDayForFirstVisibleWeek().getDate(), getActiveDate());
	        	mCal.setNextPrevNavigatesActivity(false);
	        }
		}
	}
    /**
     * Base for popup row handlers: subclasses handle taps, and this class closes the popup on
     * certain d-pad keys.
     */
    protected abstract class ListClickHandler implements View.OnClickListener, View.OnKeyListener {
        ListWindow mListWindow;
        boolean mIsFirst;

        public ListClickHandler(ListWindow listWindow, boolean isFirst) {
            mListWindow = listWindow;
            mIsFirst = isFirst;

        }

		@Override
        public abstract void onClick(View v);

		@Override
		public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
		  boolean retval = false;
		  // Left and right always close the popup, while up closes it only from the first row,
		  // where focus would leave the list. Only key-down is consumed.
		  if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT 
		    || (keyCode == KeyEvent.KEYCODE_DPAD_UP && mIsFirst) ) {
		    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                mListWindow.dismiss();
                retval = true;
		    }
		  }
		  return retval;
		}

	}
	
	protected class ShowListClickHandler extends ListClickHandler {
		HouseholdMember mMember;
		public ShowListClickHandler(HouseholdMember m, ListWindow listWindow, boolean isFirst) {
		    super(listWindow, isFirst);
		    this.mMember = m;
		}

		/**
		 * Sets the filter, reloads so cached days for the old filter are dropped, and closes the
		 * popup after 200 ms.
		 */
		@Override
		public void onClick(View v) {
            setFilterMember(mMember);
			dataUpdated();
            mListWindow.delayedDismiss(sAnimateDuration);
		}
	}

	/**
	 * Index 0 means birthdays and 1 month, any other value week, matching onViewChangeClick's
	 * order.
	 */
	protected class ViewChangeListClickHandler extends ListClickHandler {
		SelectedCalViewEnum mNewView;
		public ViewChangeListClickHandler(int index, ListWindow listWidnow, boolean isFirst) {
		    super(listWidnow, isFirst);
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

		/**
		 * Tracks the switch with the current view's context before setCalView replaces it.
		 */
		@Override
		public void onClick(View v) {
            trackViewCalendarItemList(ViewCalendarItemList.this, mNewView, mSelectedCalView.getCreationContext(ViewCalendarItemList.this),
                    daysOfWeekThatWillBeShown(ViewCalendarItemList.this));
            setCalView(mNewView, getActiveDate(), true);
            mListWindow.delayedDismiss(sAnimateDuration);
		}
		
	}

    /**
     * Reads the day count from preferences, defaulting to 7 when unset.
     */
    public static int daysOfWeekThatWillBeShown(CoziBaseActivity activity) {
        SharedPreferences p = activity.getSharedPreferences(ViewCalendarItemList.PREFERENCE_FILE_NAME, Activity.MODE_PRIVATE);
        return p.getInt(ViewCalendarItemList.KEY_DAYS_IN_WEEK, 7);
    }
    /**
     * Predicts which view a fresh launch opens, following the same choice setupViews makes with no
     * saved state.
     */
    public static SelectedCalViewEnum viewThatWillBeShown(CoziBaseActivity activity) {
        SelectedCalViewEnum calView;
        if (isBirthdaysOKToShowAutomatically(activity)) {
            calView = SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW;
        }
        else {
            SharedPreferences p = activity.getSharedPreferences(ViewCalendarItemList.PREFERENCE_FILE_NAME, Activity.MODE_PRIVATE);
            int lastViewOrdinal = p.getInt(ViewCalendarItemList.KEY_LASTVIEW_TYPE, 0);
            calView = SelectedCalViewEnum.getFromOrdinal(lastViewOrdinal);
        }
        return calView;
    }

    /**
     * Picks the event by view, and for month by layout, where a day count of 2 means the two-day
     * layout.
     */
    public static void trackViewCalendarItemList(CoziBaseActivity activity, SelectedCalViewEnum newCalView, String creationContext, int daysInWeek) {
        if (SelectedCalViewEnum.MONTH_CAL_VIEW.equals(newCalView)) {
            if (daysInWeek == 2) {
                AnalyticsUtils.trackEventWithOrientationAndContext(activity, "Cal 2X2 View", creationContext);
            }
            else {
                AnalyticsUtils.trackEventWithOrientationAndContext(activity, "Cal Month View", creationContext);
            }
        }
        else if (SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(newCalView)) {
            AnalyticsUtils.trackEventWithOrientationAndContext(activity, "Cal Birthdays View", creationContext);
        }
        else {
            AnalyticsUtils.trackEventWithOrientationAndContext(activity, "Cal Week View", creationContext);
        }
    }


    /**
     * Switches to birthdays with animation, tracking the current view's context.
     */
    @Override
    public void performBirthdaysClick(String creationContext) {
        trackViewCalendarItemList(this, SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW, mSelectedCalView.getCreationContext(this), daysOfWeekThatWillBeShown(this));
        setCalView(SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW, getActiveDate(), true);
    }

    public String getMonthViewCreationContext() {
        return getDaysInWeek() == 7 ? "Month View" : "2x2 View";
    }

    /**
     * The all-members entry clears the filter. A different real member is tracked and stored,
     * while null or the same member leaves the filter as it was. The title bar and member icon are
     * redrawn in every case.
     */
    private void setFilterMember(HouseholdMember filterMember) {
    	if (filterMember instanceof HouseholdMember.AllHouseholdMember) {
    		mFilterMember = null;
    	}
    	else if (filterMember != null && filterMember != mFilterMember) {
    		String creationContext;
    		// Requires a selected view, which setupViews sets before its first call here.
    		switch (mSelectedCalView) {
    		case MONTH_CAL_VIEW:
                creationContext = getMonthViewCreationContext();
    			break;
    		case BIRTHDAYS_CAL_VIEW:
    			creationContext = "Birthdays";
    			break;
    		default:
    			creationContext = "Week View";
    			break;
    		}
    		AnalyticsUtils.trackEventWithCreationContext(this,
    				"Cal Filter Attendee",
    				AnalyticsUtils.makeCreationContext(creationContext));
    		mFilterMember = filterMember;
    	}

		// Stays 0 when no household is loaded; otherwise the color comes from the current filter.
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
     * The title bar gradient uses two colors from the household for the filter member, the second
     * from the same call with the extra true argument.
     */
    private void updateTitleBarBackground() {
        mPageLayout.setBackgroundColorGradient(
                getHousehold().getColorForMember(mFilterMember, this),
                getHousehold().getColorForMember(mFilterMember, this, true)
        );
    }

    @Override
    public void setupCobrand() {
        super.setupCobrand();
        updateTitleBarBackground();
    }

    /**
     * Null when no view is selected; callers that pass the result on rely on a view being set.
     */
    private Date getActiveDate() {
        Date retVal = null;
        CalendarListView calendarListView = getCurrentListView();
        if (calendarListView != null)
            retVal = calendarListView.getActiveDate();

        return retVal;
    }
    public Household getHousehold() {
        return mHousehold;
    }

	/**
	 * Clears the day cache, reloads the lists and then has the current list refresh its active
	 * elements.
	 */
	@Override
	public void dataUpdated() {
		notifyDataSetChanged(true);
		CalendarListView currentListView = getCurrentListView();
		if (currentListView != null) {
			currentListView.updateActiveElements();
		}
	}

	/**
	 * Opens the error dialog with id 101 when the provider holds failed item updates.
	 */
	@Override
	public void checkForErrors() {
        CalendarProvider provider = CalendarProvider.getInstance(getApplicationContext());
        mUpdateErrors = provider.getFailedCalendarItemUpdates();
        if (mUpdateErrors != null && mUpdateErrors.size() > 0) {
            doDialogShow(101);
        }
    }

	/**
	 * Once the user dismisses the dialog, the failures are cleared and the calendar reloads.
	 */
	@Override
	protected void updateErrorDialogDismissed() {
        CalendarProvider provider = CalendarProvider.getInstance(getApplicationContext());
		 provider.clearFailedCalendarItemUpdates();
	        dataUpdated();
	}

    // Days are loaded from the provider on demand and cached in mDaysMap
    public Day getDay(Date date) {
        Day day = mDaysMap.get(date);
        // A cached day with a null item list is refetched as well. The cache is keyed only by
        // date, so switching view or filter depends on dataUpdated to clear it.
        if (day == null || (day.getCalendarItems() == null)) {
            CalendarProvider provider = CalendarProvider.getInstance(getApplicationContext());

            if (SelectedCalViewEnum.BIRTHDAYS_CAL_VIEW.equals(mSelectedCalView)) {
                day = provider.getDay(date, mFilterMember, CalendarProvider.SelectedCalendarAPI.BIRTHDAYS_API);
            }
            else {
                day = provider.getDay(date, mFilterMember, CalendarProvider.SelectedCalendarAPI.ALL_ITEMS_API);
            }
            // The result is cached even if the provider returns null, and that null entry is
            // fetched again next time.
            mDaysMap.put(date, day);
        }

        return day;
    }

}
