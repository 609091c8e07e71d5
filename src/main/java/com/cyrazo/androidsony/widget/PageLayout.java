/*
 * Builds the shared page frame that each activity places its own screen into. The constructor
 * reads XML attributes, inflates the base layout and then chooses a large-screen arrangement (when
 * an above pane exists) or a phone title bar, before applying cobrand colors, logos and
 * backgrounds. Cobrand images are loaded from app files on a background task and handed to small
 * callbacks on the main thread. Callers then inflate their page with setContentView, which also
 * fills household views and shows ads when the activity enables them. Later calls toggle the
 * toolbar, ads, subtitle, progress and notice views and open an area-navigation popup that is
 * built once and reused.
 */
package com.cyrazo.androidsony.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.activity.CoziBaseActivity;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.data.ConfigProvider;
import com.cyrazo.androidsony.data.HouseholdProvider;
import com.cyrazo.androidsony.data.SubscriptionProvider;
import com.cyrazo.androidsony.lib.ImageDownloader;
import com.cyrazo.androidsony.model.Household;
import com.cyrazo.androidsony.model.Subscription;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.util.StringUtils;

import java.io.File;

/**
 * The context must be a CoziBaseActivity, because the constructor casts it and later code sends
 * navigation, ad and keyboard events back to that activity.
 */
public class PageLayout extends RelativeLayout {

    private static final String LOG = "pageLayout";

    /**
     * Names the area a page belongs to. Only the five main areas change the menu in
     * setCurrentPage; Config and SubPage leave it untouched.
     */
    public enum CurrentPage {
        Home, Calendar, ToDo,Shopping, Journal, Config, SubPage
    };
    
    /**
     * Minimum screen width, in dp, for the large-screen left pane. setupLargeScreenElements
     * compares it with widthPixels divided by density.
     */
    private static final float sContentWidthThreshold = 800;
    
	private CoziBaseActivity mContext;
    private LayoutInflater mInflator;
    private ViewGroup mLeftPane;
    private ViewGroup mToolbarWrap;
    /**
     * Highlight image that follows the finger while the subtitle is touched. It is looked up once,
     * right after the base layout is inflated.
     */
    private final MoveImageView mOrangeGlow;
    /**
     * Found only in the large-screen base layout, so it being non-null is what marks a large
     * screen.
     */
    private ViewGroup mAbovePane;
    private boolean mHasTitleArrow = true;
    private boolean mSimpleCenteredTitle;
    private TextView mTitleText;
    private TextView mSubtitleText;
    private TextView mSubtitleArrow;
    private ViewGroup mSubtitleContainer;
    private View mTitleRow;
    private ViewGroup mContentView;
    /**
     * Last keyboard state sent to the activity, so onLayout only notifies when the state changes.
     */
    private boolean mKeyboardIsUp = false;
    private boolean mSubTitleClickable = true;
    private boolean mIsLargeScreen;
    /**
     * Set by showAdvertising: true when the left-pane rectangle slot is used, false for the
     * banner.
     */
    private boolean mIsRectangleAd;
    private View mToolbarView = null;
    private final float mScreenDensity;
    private final float mScreenWidth;
    private final float mScreenHeight;
    /**
     * Horizontal content padding in dp, read from the layout attribute. Zero makes setContentView
     * leave the padding as it is.
     */
    private int mContentPadding = 0;
    private boolean mPreventFocusLeftPane;
    private boolean mHasLeftPane = false;
    /**
     * View id of the ad slot chosen by showAdvertising; it is zero until that method has run.
     */
    private int mAdIdAIMatch;
    private boolean mAdsEnabled = false;
    /**
     * Area navigation popup, built on the first openAreaChooser call and then reused, so its items
     * reflect the household state at that first opening.
     */
    private ListWindow mAreaList = null;

    /**
     * Reads the layout attributes and inflates the base layout into this view. It then runs either
     * the large-screen or the phone title setup, after which it looks up the subtitle and content
     * views by id.
     */
    public PageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = (CoziBaseActivity) context;
        mInflator = mContext.getLayoutInflater();
        
        // Values are read by index into R.styleable.PageLayout. The array stays open until the end
        // of the constructor, because the add-button, subtitle, title and icon settings are read
        // after inflation.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageLayout, 0, 0);
        mSimpleCenteredTitle = a.getBoolean(2, false);
        mContentPadding = a.getInt(5, 0);
        mPreventFocusLeftPane = a.getBoolean(6, false);
        
        // This inflation has to happen before any findViewById, since every child looked up below
        // comes from this layout or from the title bar inflated into it.
        mInflator.inflate(R.layout.page_layout, this, true);
        mOrangeGlow = (MoveImageView) findViewById(R.id.orange_glow);
        
        mAbovePane = (ViewGroup) findViewById(R.id.above_pane_large); // only for large screen custom devices
        mLeftPane = (ViewGroup) findViewById(R.id.left_pane_scroll);
        if (mLeftPane != null && mLeftPane instanceof CoziScrollView) {
            ((CoziScrollView) mLeftPane).setPreventFocus(mPreventFocusLeftPane);
        }
        
        mIsLargeScreen = mAbovePane != null; // must be at beginning, then hasLeftPane to determine screen size and rotation
        // Screen size is captured once, in pixels. isLandScape and the left-pane width check both
        // use these final values, so a later rotation is seen only by a newly built layout.
        DisplayMetrics dM = mContext.getResources().getDisplayMetrics();
        mScreenDensity = dM.density;
        mScreenWidth = dM.widthPixels;
        mScreenHeight = dM.heightPixels;
        if (mIsLargeScreen) {
            mTitleText = (TextView) findViewById(R.id.title_text);
            setupLargeScreenElements();
        }
        else {
            // On phones the title bar content, simple centered or full, is inflated into this
            // table, and the title text can only be found after that.
            TableLayout titleTable = (TableLayout) findViewById(R.id.title_bar_table);
            if (mSimpleCenteredTitle) {
                mInflator.inflate(R.layout.titlebar_simple, titleTable, true);
            } else {
                mInflator.inflate(R.layout.titlebar, titleTable, true);
            }
            mTitleText = (TextView) findViewById(R.id.title_text);
        }
        
        mSubtitleText = (TextView) findViewById(R.id.subtitle_text);
        mSubtitleArrow = (TextView) findViewById(R.id.subtitle_arrow);
        mSubtitleContainer = (ViewGroup) findViewById(R.id.subtitle_container);
        mContentView = (ViewGroup) findViewById(R.id.content_frame);

        mTitleRow = findViewById(R.id.title_row);
        
        // A simple centered title has no arrow and is not clickable. Its add button stays hidden
        // unless index 3 is set to false, whose default here is true. In the other branch the same
        // index defaults to false and hides the button only when it is true.
        if (mSimpleCenteredTitle) {
            mHasTitleArrow = false;
            if (mTitleText != null) {
                mTitleText.setClickable(false);
            }
            boolean hideAdd = a.getBoolean(3, true);
            if (!hideAdd) {
                View v = findViewById(R.id.btn_title_add);
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
            }
        } else {
            boolean hideAdd = a.getBoolean(3, false);
            if (hideAdd) {
                findViewById(R.id.btn_title_add).setVisibility(View.GONE);
            }
            // Index 4 hides the subtitle when true. The touch listener adds the glow only if both
            // the subtitle text view and the glow view exist.
            setSubtitleVisibility(!a.getBoolean(4, false));
            setSubtitleTouchListener();
        }
        
        // The nav icon is set only together with a title from XML, and index 1 falls back to the
        // white home icon. Without a title string the icon keeps whatever the layout gives it.
        String str = a.getString(0);
        if (str != null && mTitleText != null) {
            setTitle(str);
            int resourceId = a.getResourceId(1, R.drawable.navbar_white_home);
            setNavIcon(resourceId);
        }
        
        // Cobrand styling runs last so it can recolor the title row, subtitle and logos found
        // above.
        setupCobrand(false);
        a.recycle();
    }
    
    /**
     * Get bitmap drawable from given file path name.
     * The file is loaded on a background thread and the result applied on the main thread.
     */
    protected void getBitmapDrawable(final String imageFilePath, final ApplyBitmapDrawable applyBitmapDrawable) {
    	// A null or empty path starts no task, so the callback never runs and the view keeps its
    	// current image.
    	if(!StringUtils.isNullOrEmpty(imageFilePath)) {
    		new SetBitmapTask(applyBitmapDrawable).execute(imageFilePath);
    	}
    }
    
    /**
     * Applies cobrand styling from the provider and the household: the title-row gradient, gold or
     * preload logos, and for any cobrand other than the default id, file-based logos, a background
     * color and a background image. Images load asynchronously, so they can appear after this
     * method returns.
     */
    public void setupCobrand(boolean isOnStart) {        
        final CobrandProvider provider = CobrandProvider.getInstance(getContext());
        Household household = HouseholdProvider.getInstance(getContext()).getHousehold();

        // With no household, gold stays off and the look-and-feel string stays null, and that null
        // is what gets passed to the provider for the logo file names.
        boolean isCoziGold = false;
        String lookAndFeel = null;
        if (household != null) {
            isCoziGold = household.isCoziGold();
            lookAndFeel = household.getLookAndFeelString();
        }
        
        if (mTitleRow != null) {
            setBackgroundColorGradient(provider.getHeaderGradientStop(), provider.getHeaderGradientStart());
        }
        
        final ImageView logo = (ImageView) findViewById(R.id.logo);
        final ImageView logo2 = (ImageView) findViewById(R.id.logo_2);

        final String coziLogoFileName = provider.getCoziLogoFileName(lookAndFeel);
        // The gold logo is set first. A preload cobrand logo below then replaces it in the first
        // logo view, and a cobrand file logo loaded later replaces either one.
        if (isCoziGold) {
            if (logo != null) {
                logo.setImageResource(R.drawable.cozigold_logo);
            }
            if (logo2 != null) {
                logo2.setImageResource(R.drawable.cozigold_logo);
            }
        }
        if (provider.isPreload()) {
            if (logo != null) {
                ActivityUtils.setImageResource(logo, provider.getCobrandLogoResource());
            }
            if (logo2 != null) {
                logo2.setVisibility(View.VISIBLE);
            }
        }

        if (!"COZI".equals(provider.getCobrandId())) {
            // Set backgrounds if it's not cozi.
            final String logoFileName = provider.getCobrandLogoFileName(lookAndFeel);
            if(!StringUtils.isNullOrEmpty(logoFileName)) {
            	if (logo != null) {
            		getBitmapDrawable(logoFileName, new ApplyBitmapDrawable() {
    					@Override
    					public void applyBitmapDrawable(BitmapDrawable bitmapDrawable) {
    						logo.setImageDrawable(bitmapDrawable);
    					}
    				});
                }

                if (logo2 != null) {
                    logo2.setVisibility(View.VISIBLE);
                    final ImageView divider = (ImageView) findViewById(R.id.titlebar_divider);
                    if (divider != null && !mHasLeftPane) {
                        divider.setVisibility(View.VISIBLE);  // No left pane means show it.
                    }
                    
                    getBitmapDrawable(coziLogoFileName, new ApplyBitmapDrawable() {
    					@Override
    					public void applyBitmapDrawable(BitmapDrawable bitmapDrawable) {
    	                    logo2.setAdjustViewBounds(true);
    	                    logo2.setImageDrawable(bitmapDrawable);
    					}
    				});
                }
            }
            // The plain color is set at once and stays as the background until an image replaces
            // it, or for good if none loads.
            setBackgroundColor(provider.getBackgroundColor());

            final boolean tileBackgroundImage = provider.tileBackgroundImage();
            // Edit screens skip the image background when the provider has a background color
            // available; every other screen requests the background file.
            if (!mContext.isEditActivity() || !provider.isBackgroundColorAvailable()) {
            	getBitmapDrawable(provider.getBackgroundTileFileName(), new ApplyBitmapDrawable() {
					
					@Override
					public void applyBitmapDrawable(BitmapDrawable bitmapDrawable) {
						if (tileBackgroundImage) {
	                        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	                    }
	                    setBackgroundDrawable(bitmapDrawable);
					}
				});
            }
            
            // set background highlight color
            ActivityUtils.setBackgroundHighlight(provider, mSubtitleContainer);
        }
        // this also has to be set to highlight normal subtitle text color not
        // just cobranded. otherwise the subtitle text goes back to regular
        // color
        if (mSubtitleText != null && mSubtitleArrow != null && isLargeScreenDevice()) {
            int todayTextColor = provider.getTodayTextColor();
            mSubtitleText.setTextColor(todayTextColor);
            mSubtitleArrow.setTextColor(todayTextColor);
        }
        
        // The edit header takes the same today color whenever it is present, whatever the screen
        // size or cobrand.
        TextView editHeader = (TextView) findViewById(R.id.edit_header);
        if (editHeader != null) {
            editHeader.setTextColor(provider.getTodayTextColor());
        }
    }

    public boolean isLargeScreenDevice() {
        return mIsLargeScreen;
    }

    public boolean isRectangleAd() {
        return mIsRectangleAd;
    }

    /**
     * Compares the pixel sizes captured at construction, so a square screen counts as portrait.
     */
    public boolean isLandScape() {
        return mScreenWidth > mScreenHeight;
    }

    public boolean hasLeftPane() {
        return mHasLeftPane;
    }
    
    public int getAdIdAIMatch() {
        return mAdIdAIMatch;
    }

    /**
     * Decides whether a left pane fits and inflates glow and pane content to match. Example: a
     * 1280x800 px screen at density 1.5 is landscape, and 1280/1.5 is about 853 dp, above 800, so
     * the left pane is used; at density 2 it is 640 dp and the spacer is used instead. This runs
     * inside the constructor before setupCobrand, so mHasLeftPane is already set when the divider
     * check reads it.
     */
    private void setupLargeScreenElements() {
        mHasLeftPane = isLandScape() && mScreenWidth/mScreenDensity > sContentWidthThreshold;
        ViewGroup bgGlowFrame = (ViewGroup) findViewById(R.id.background_glow_frame);

        if (mHasLeftPane) {
            mInflator.inflate(R.layout.background_glow_left, bgGlowFrame, true);
            mInflator.inflate(R.layout.left_pane, mLeftPane, true);
            if (mSimpleCenteredTitle) {
                View v = findViewById(R.id.main_menu_list);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }
        }
        else {
            // Without a left pane, the header logo is shown, and so is the title text unless the
            // title is the simple kind.
            findViewById(R.id.logo).setVisibility(View.VISIBLE);
            mInflator.inflate(R.layout.background_glow_right, bgGlowFrame, true);
            mInflator.inflate(R.layout.left_pane_spacer, mLeftPane, true);
            if (!mSimpleCenteredTitle) {
                mTitleText.setVisibility(View.VISIBLE);
            }
        }
    }

    public View setAbovePaneView(int layout, boolean replace) {
        return setHeaderView(R.id.above_pane_content, layout, replace);
    }

    public View setWhitePaneHeaderView(int layout, boolean replace) {
        return setHeaderView(R.id.white_pane_header, layout, replace);
    }
    
    /**
     * Inflates a layout into the container with the given id, clearing it first when replace is
     * set so that repeated calls don't stack copies. Returns null when the container is absent.
     * Otherwise inflate with attach set to true returns the container itself, not the new child.
     */
    private View setHeaderView(int parent, int layout, boolean replace) {
        View view = null;
        ViewGroup v = (ViewGroup) findViewById(parent);
        if (v != null) {
            if (replace) {
                v.removeAllViews();
            }
            view = mInflator.inflate(layout, v, true);
        }
        return view;
    }

    /**
     * Pads the content frame, inflates the page into it, then fills the household name and photo
     * and shows ads. Those lookups run after inflation so that views inside the page layout are
     * found.
     */
    public void setContentView(int layout) {
        if (mContentPadding > 0) {
            // Padding is dp times density. For example, 10 dp at density 1.5 gives 15 px on the
            // left and right, while top and bottom are set to zero.
            int contentPadding = (int) (mContentPadding * mScreenDensity);
            mContentView.setPadding(contentPadding, 0, contentPadding, 0);
        }
        mInflator.inflate(layout, mContentView, true);
        setHouseholdData();
        if (mContext.getAdsEnabled()) {
            showAdvertising(true);
        }
    }
    
    public ViewGroup getContentView() {
        return mContentView;
    }

    /**
     * getWidth is zero before the first layout pass, so this returns 0 if called too early.
     */
    public float getContentViewWidthInDp() {
        return mContentView.getWidth() / mScreenDensity;
    }
    
    public void setHouseholdData() {
        Household household = HouseholdProvider.getInstance(mContext).getHousehold();
        if (household != null) {
            setHouseholdName(household, R.id.family_name, true);
            // The photo is skipped on large screens with advertising enabled, where
            // showAdvertising hides the left-pane photo and name anyway.
            if (!mIsLargeScreen || ! ConfigProvider.isAdvertisingEnabled(getContext())) {
                setHouseholdPhoto(household, R.id.household_photo, R.id.household_photo_progress);
            }
        }
    }

    /**
     * With allCaps, a null or empty name leaves the text unchanged; without it, the name is set
     * exactly as stored.
     */
    public void setHouseholdName(Household household, int textview, boolean allCaps) {
        TextView name = (TextView) findViewById(textview);
        if (name != null) {
            if (allCaps) {
              if(!StringUtils.isNullOrEmpty(household.getHouseholdName()))
              {
                name.setText(household.getHouseholdName().toUpperCase());
              }
            }
            else {
              name.setText(household.getHouseholdName());
            }
        }
    }

    /**
     * Starts a download into the image view and passes the progress view along. A null photo
     * string leaves the view as it is.
     */
    public void setHouseholdPhoto(Household household, int imageview, int progressbar) {
        ImageView photo = (ImageView) findViewById(imageview);
        if (photo != null) {
            String householdPhoto = household.getHouseholdPhoto();
            if (householdPhoto != null) {
                ImageDownloader downloader = new ImageDownloader(mContext, "mn");
                downloader.download(householdPhoto, photo, findViewById(progressbar));
            }
        }
    }
    
    /**
     * True on phones, and on large screens only when the left pane was inflated.
     */
    public boolean hasMainPageMenu() {
        return !isLargeScreenDevice() || (isLargeScreenDevice() && hasLeftPane());
    }

    /**
     * Shows or hides ads in the slot that fits the layout: the left-pane rectangle when a left
     * pane exists, otherwise the banner container. It records the chosen id, the slot shape and
     * the enabled flag for getAdIdAIMatch, isRectangleAd and updateToolbar. Example: calling it
     * with false on a phone hides the banner container, its close control, the add view and the
     * sponsorship bar, provided each exists.
     */
    public void showAdvertising(boolean show) {
        int state = show ? View.VISIBLE : View.GONE;
        mAdsEnabled = show;
        
        int container, ad_x;
        if (isLargeScreenDevice() && hasLeftPane()) {
            mAdIdAIMatch = R.id.ad_left_pane_ai_match;
            mIsRectangleAd = true;
            container = R.id.ad_container_left_pane;
            ad_x = R.id.ad_x_left_pane;
            // hide the household photo and family name in left pane
            View photo = mLeftPane.findViewById(R.id.household_photo);
            View name = mLeftPane.findViewById(R.id.family_name);
            if (photo != null && name != null) {
                int v = View.VISIBLE;
                if (show) {
                    v = View.GONE;
                }
                photo.setVisibility(v);
                name.setVisibility(v);
            }
        } else {
            mAdIdAIMatch = R.id.ad_banner_ai_match;
            mIsRectangleAd = false;
            container = R.id.ad_container;
            ad_x = R.id.ad_x;
        }
        
        // show/hide the ad container
        View v = findViewById(container);
        if (v != null) {
            v.setVisibility(state);
            v = findViewById(ad_x);
            if (v != null) {
                Household household = HouseholdProvider.getInstance(getContext()).getHousehold();
                boolean isUpsell = false;

                if (household != null) {
                    isUpsell = household.isUpsell();
                }

                // When showing, the close control appears only for upsell households; when hiding,
                // it is always hidden.
                if (isUpsell || !show) {
                    v.setVisibility(state);
                }
            }
            // The add view and the sponsorship bar change only when hiding, so showing ads never
            // makes them visible.
            if (!mAdsEnabled) {
                View addToCozi = findViewById(R.id.add_to_cozi);
                if (addToCozi != null) {
                    addToCozi.setVisibility(state);
                }
            }
        }
        if(!mAdsEnabled){
            View sponsorshipBar = findViewById(R.id.sponsorship_bar_container);
            if(sponsorshipBar != null){
                sponsorshipBar.setVisibility(state);
            }
        }
    }
    
    /**
     * The toolbar wrapper is looked up once and cached. Because inflate with attach set to true
     * returns the wrapper, mToolbarView ends up holding the wrapper, and setToolbarVisibility
     * shows or hides it as a whole.
     */
    public void setToolbarView(int layout) {
        if (mToolbarWrap == null) {
            mToolbarWrap = (ViewGroup) findViewById(R.id.toolbar);
        }
        if (mToolbarWrap != null) {
            mToolbarView = mInflator.inflate(layout, mToolbarWrap, true);
            setToolbarVisibility(true);
        }
    }

    /**
     * Does nothing until setToolbarView has set a view. Checking the current state first avoids a
     * redundant visibility change.
     */
    public void setToolbarVisibility(boolean visible) {
        if (mToolbarView != null) {
            boolean isVis = mToolbarView.getVisibility() == View.VISIBLE;
            if (isVis != visible) {
                mToolbarView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }
    
    public ViewGroup getToolbarWrapper() {
        return mToolbarWrap;
    }
    
    /**
     * Bolds the area's menu label and moves focus to its row. Config and SubPage make no change,
     * and any view that is missing is skipped.
     */
    public void setCurrentPage(CurrentPage page) {
        switch (page) {
            case Home:
                setAreaBold(R.id.main_button_home);
                getFocus(R.id.rowHome);
                break;
           case Calendar:
                setAreaBold(R.id.main_button_calendar);
                getFocus(R.id.rowCalendar);
                break;
            case ToDo:
                setAreaBold(R.id.main_button_todo);
                getFocus(R.id.rowTodo);
                break;
            case Shopping:
                setAreaBold(R.id.main_button_shopping);
                getFocus(R.id.rowShopping);
                break;
            case Journal:
                setAreaBold(R.id.main_button_journal);
                getFocus(R.id.rowJournal);
                break;
        }
    }
    
    private void getFocus(int rowId)
    {
        View row = findViewById(rowId);
        if(row != null)
        {
            row.requestFocus();
        }
    }
    
    private void setAreaBold(int id) {
        TextView text = (TextView) findViewById(id);

        if (text != null) {
            text.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    public void enableAddButton() {
        if (findViewById(R.id.btn_title_add) != null) {
            findViewById(R.id.btn_title_add).setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * INVISIBLE rather than GONE keeps the progress view's space, so the title bar does not shift
     * when loading ends.
     */
    public void setReloading(boolean show) {
        if (show) {
            findViewById(R.id.title_bar_progress).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.title_bar_progress).setVisibility(View.INVISIBLE);
        }
    }

	/**
	 * A msgId of zero keeps the view's current text, and the click listener is replaced each time
	 * the notice is shown.
	 */
	public void setInAreaNotification (boolean show, int msgId, OnClickListener listener) {
        if (show) {
        	TextView offlineView = (TextView) findViewById(R.id.offline_header);
        	offlineView.setVisibility(View.VISIBLE);
        	if (msgId != 0) {
	        	offlineView.setText(msgId);
	        }
	        offlineView.setOnClickListener(listener);
        } else {
            findViewById(R.id.offline_header).setVisibility(View.GONE);
        }
    }
    
    /**
     * The separator is hidden along with the container so that no stray divider remains.
     */
    public void setSubtitleVisibility(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        if (mSubtitleContainer != null) {
            mSubtitleContainer.setVisibility(visibility);
        }
        View separator = findViewById(R.id.subtitle_separator);
        if (separator != null) {
            separator.setVisibility(visibility);
        }
    }

    /**
     * addArrow also decides whether the subtitle is clickable. Nothing changes when there is no
     * subtitle view.
     */
    public void setSubtitle(String text, boolean addArrow) {
        if (mSubtitleText != null) {
            mSubTitleClickable = addArrow;
            setTextBesideArrow(mSubtitleText, mSubtitleArrow, text, mSubTitleClickable);
        }
    }

    /**
     * With the arrow, phone screens pass an empty string in place of the text; without it, the
     * text is set as given.
     */
    public void setTitle(String text) {
        if (mTitleText != null) {
            if (mHasTitleArrow) {
                if (!mIsLargeScreen) {
                    text = "";
                }
                setTextWithArrow(mTitleText, text);
            }
            else {
                mTitleText.setText(text);
            }
        }
    }

    private void setNavIcon(int resource) {
        ImageView v = (ImageView) findViewById(R.id.nav_icon);
        if (v != null) {
            v.setImageResource(resource);
        }
    }

    private void setTextWithArrow(TextView tv, String text) {
        ActivityUtils.setTextWithArrow(mContext, tv, text, mIsLargeScreen);
    }

    private void setTextBesideArrow(TextView tv, TextView tvArrow, String text, boolean clickable) {
        ActivityUtils.setTextBesideArrow(mContext, tv, tvArrow, text, mIsLargeScreen, clickable);
    }
    
    /**
     * shows and hides orange glow when touching subtitle
     */
    private void setSubtitleTouchListener() {
        if (mSubtitleText != null && mOrangeGlow != null) {
            mSubtitleText.setOnTouchListener(new OnTouchListener() {
                
                // Example: for a view at screen x 100 with width 200, a touch at raw x 130 gives
                // 90, which is clamped to 100; a touch at 400 gives 360, which is clamped to 300.
                // The glow is placed 40 pixels above the view's top.
                private void setGlowPosition(View v, MotionEvent event) {
                    // set location of the view on orange glow based on clicked view.
                    int[] vLoc = new int[2];
                    v.getLocationOnScreen(vLoc);
                    // offset x from the finger touch position and clamp it to the edges of v
                    float x = event.getRawX() - 40;
                    if (x < vLoc[0]) {
                        x = vLoc[0];
                    }
                    else if (x > (vLoc[0]+v.getWidth())) {
                        x = vLoc[0]+v.getWidth();
                    }
                    mOrangeGlow.setPosition(x, vLoc[1]-40);
                }
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    
                    // Down shows the glow and move makes it follow the finger. Up fades it out
                    // over 200 ms and hides it when the fade ends. Other actions leave it
                    // unchanged.
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {          
                        setGlowPosition(v, event);
                        mOrangeGlow.setVisibility(View.VISIBLE);
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        setGlowPosition(v, event);
                    } else if (action == MotionEvent.ACTION_UP) {
                        AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
                        fade.setDuration(200);
                        fade.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mOrangeGlow.setVisibility(View.INVISIBLE);
                            }
                        });
                        mOrangeGlow.startAnimation(fade);
                    }               
                    // Returning false leaves the touch unconsumed, so the subtitle's own click
                    // handling still runs.
                    return false;
                }
            });
        }
    }

    /**
     * Hands the intent to the owning activity.
     */
    public void startActivity(Intent i) {
    	mContext.startActivity(i);
    }
    
    /**
     * Builds the popup on the first call, anchored to the given view, and shows it on every call.
     * Later calls reuse the window built with that first anchor.
     */
    public void openAreaChooser(View v) {

        if (mAreaList == null) {
            mAreaList = new ListWindow(mContext, v, false, mIsLargeScreen, false);
            mAreaList.setItemLayoutId(R.layout.list_window_icon_item);

            CobrandProvider cobrandProvider = CobrandProvider.getInstance(mContext);
            boolean useGrayNavIcons = cobrandProvider.useGrayNavIcons();
            int navHome = R.drawable.nav_home;
            int navCal = R.drawable.nav_calendar;
            int navTodo = R.drawable.nav_todo;
            int navShop = R.drawable.nav_shopping;
            int navJournal = R.drawable.nav_journal;
            
            // Gray icons replace the defaults when the cobrand asks for them; the labels stay the
            // same.
            if (useGrayNavIcons) {
                navHome = R.drawable.nav_home_gray;
                navCal = R.drawable.nav_calendar_gray;
                navTodo = R.drawable.nav_todo_gray;
                navShop = R.drawable.nav_shopping_gray;
                navJournal = R.drawable.nav_journal_gray;
            }
            
            mAreaList.addItem(navHome, R.string.header_home, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.onHomeClick(v);
                    // Each item runs its action first and then dismisses the popup after 200 ms.
                    mAreaList.delayedDismiss(200);
                }
            });

            mAreaList.addItem(navCal, R.string.header_calendar, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.performCalendarClick("Area Nav");
                    mAreaList.delayedDismiss(200);
                }
            });
            
            mAreaList.addItem(navTodo, R.string.header_to_do_lists, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.performToDoClick("Area Nav");
                    mAreaList.delayedDismiss(200);
                }
            });
            
           mAreaList.addItem(navShop, R.string.header_shopping_lists, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.performShoppingClick("Area Nav");
                    mAreaList.delayedDismiss(200);
                }
            });

            mAreaList.addItem(navJournal, R.string.header_journal, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.performJournalClick("Area Nav");
                    mAreaList.delayedDismiss(200);
                }
            });
 
            mAreaList.addOrangeRule();
            // The birthdays item with its new badge is added only for households with an active
            // subscription or an upsell flag. Because the popup is cached, this is decided once,
            // when it is built.
            boolean showNewBadge = false;
            Household household = HouseholdProvider.getInstance(mContext).getHousehold();
            if (household != null) {
                Subscription sub = SubscriptionProvider.getInstance(mContext).getSubscription();
                showNewBadge = (sub != null && sub.isActive()) || household.isUpsell();
            }
            if (showNewBadge) {
                mAreaList.addItem(R.string.button_birthdays, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mContext.performBirthdaysClick("Area Nav");
                        mAreaList.delayedDismiss(200);
                    }
                }, R.drawable.new_badge);
            }
            mAreaList.addItem(R.string.button_main_settings, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.performSettingsClick("Area Nav");
                    mAreaList.delayedDismiss(200);
                }
            });
            mAreaList.addItem(R.string.button_about_cozi, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.performInfoClick("Area Nav");
                    mAreaList.delayedDismiss(200);
                }
            });
        }

        mAreaList.show();
    }

    public void onTitleClick(View v) {
        openAreaChooser(v);
    }

    /**
     * The gradient runs from bottom to top, so bottomColor is listed first. setupCobrand passes
     * the header stop color as the bottom and the start color as the top.
     */
    public void setBackgroundColorGradient(int bottomColor, int topColor) {
        if (mTitleRow != null) {
            int[] colors = { bottomColor, topColor };
            GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
            mTitleRow.setBackgroundDrawable(shape);
        }
    }
    
    /**
     * After the normal layout, compares the keyboard check with the last reported state and
     * notifies the activity only when a changed layout flips it.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
        boolean isKeyboardUp = ActivityUtils.isSoftkeyboardShowing(mContext, this);
        
        if (changed && isKeyboardUp != mKeyboardIsUp) {
            mKeyboardIsUp = isKeyboardUp;
            // call to activity must be done via handler, since we are still in the middle of onLayout
            Handler h = new Handler();
            h.post(new Runnable() {
                public void run() {
                    // The runnable reads the field when it runs, so the activity gets the latest
                    // recorded state.
                    mContext.keyboardStateChanged(mKeyboardIsUp);
                }
            });
        }
    }
    
    /**
     * members and methods for setting background bitmap must be accessed on same thread where they're being changed
     */
    private interface ApplyBitmapDrawable {
        /**
         * Called on the main thread from onPostExecute, and only with a non-null drawable.
         */
        public void applyBitmapDrawable(BitmapDrawable b);
    }
    
    /**
     * Loads one file off the main thread and passes the resulting drawable to its callback. Only
     * the first path given is used.
     */
    private class SetBitmapTask extends AsyncTask<String, Void, BitmapDrawable> {
        private final ApplyBitmapDrawable mApply;
                 
        public SetBitmapTask(ApplyBitmapDrawable applyBitmapDrawable) {
            mApply = applyBitmapDrawable;
        }
        
        protected BitmapDrawable doInBackground(String... imageFilePaths) {
            String imageFilePath = imageFilePaths[0];
            BitmapDrawable bgDrawable = null;
            try {
                // The target density is taken from the current display so that the bitmap scales
                // for this screen.
                DisplayMetrics dm = new DisplayMetrics();

                WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(dm);

                // getFileStreamPath resolves the name inside the app's files directory. A missing
                // file leaves the result null, so no callback runs.
                File bgFile = mContext.getFileStreamPath(imageFilePath);
                if(bgFile != null && bgFile.exists()) {
                	String absoluteFilePath = bgFile.getAbsolutePath();
                	bgDrawable = new BitmapDrawable(getResources(), absoluteFilePath);
                	bgDrawable.setTargetDensity(dm);
                }
            } catch(Throwable e) {
            	LogUtils.log(LOG, "Error creating bitmap drawable", e);
            }
            return bgDrawable;
        }
        
        protected void onPostExecute(BitmapDrawable bgDrawable) {
        	if(bgDrawable != null)
        	mApply.applyBitmapDrawable(bgDrawable);
        }
     }

    /**
     * Acts only after showAdvertising has enabled ads. It hides or shows the ad toolbar, the close
     * control (always when hiding, only for upsell households when showing) and, on large screens
     * without a left pane, the banner container, then pauses or resumes the activity's ad thread
     * to match.
     */
    public void updateToolbar(boolean hideToolbar) {
        if (mAdsEnabled) {
            int state = hideToolbar ? View.GONE : View.VISIBLE;
            View v = findViewById(R.id.ad_toolbar);
            if (v != null) {
                v.setVisibility(state);
            }
            v = findViewById(R.id.ad_x);
            if (v != null) {
                Household household = HouseholdProvider.getInstance(getContext()).getHousehold();
                if (hideToolbar || (household != null && household.isUpsell())) {
                    v.setVisibility(state);
                }
            }
            if (mIsLargeScreen && !mHasLeftPane) {
                v = findViewById(R.id.ad_container);
                if (v != null) {
                    v.setVisibility(state);
                }
            }
            // pause or resume the advertising thread
            mContext.setAdvertisingThreadPaused(hideToolbar);
        }
    }
}
