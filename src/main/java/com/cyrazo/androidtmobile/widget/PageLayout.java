package com.cyrazo.androidtmobile.widget;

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

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.activity.CoziBaseActivity;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.data.ConfigProvider;
import com.cyrazo.androidtmobile.data.HouseholdProvider;
import com.cyrazo.androidtmobile.data.SubscriptionProvider;
import com.cyrazo.androidtmobile.lib.ImageDownloader;
import com.cyrazo.androidtmobile.model.Household;
import com.cyrazo.androidtmobile.model.Subscription;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.util.StringUtils;

import java.io.File;

/**
 * Page frame used on phones and on large screen devices. It holds the title
 * bar, the optional left pane, the toolbar, the advertising containers and
 * the content frame. A large screen device is detected by the presence of
 * the above pane in the inflated layout.
 */
public class PageLayout extends RelativeLayout {
	private static final String LOG = "pageLayout";
	/**
	 * Measured in dp, not pixels.
	 */
	private static final float sContentWidthThreshold = 800.0f;
	
	public enum CurrentPage { Home, Calendar, ToDo, Shopping, Journal, Config, SubPage }

	private CoziBaseActivity mContext;
	private View mTitleRow;
	private ViewGroup mAbovePane;
	private ViewGroup mContentView;
	private ViewGroup mToolbarWrap;
	private View mToolbarView;
	private ViewGroup mLeftPane;
    private LayoutInflater mInflator;
    private final MoveImageView mOrangeGlow;
	private boolean mIsRectangleAd;
	private int mAdIdAIMatch;
	private TextView mTitleText;
	private TextView mSubtitleText;
	private TextView mSubtitleArrow;
	private ListWindow mAreaList = null;
	
	/*
	 * device characteristics
	 */
	private boolean mIsLargeScreen;
	private final float mScreenDensity;
	/**
	 * Width and height are read once at construction, so the orientation and left pane choice are
	 * fixed for this instance.
	 */
	private final float mScreenWidth;
	private final float mScreenHeight;
	
	private int mContentPadding = 0;
	
	private boolean mSimpleCenteredTitle;
	private boolean mHasLeftPane = false;
	private boolean mHasTitleArrow = true;
	private boolean mKeyboardIsUp = false;
	private boolean mSubTitleClickable = true;
	private boolean mAdsEnabled = false;
	private boolean mPreventFocusLeftPane;
	
	private ViewGroup mSubtitleContainer;

	public PageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
        // The context must be a CoziBaseActivity; the cast throws for any other context.
        mContext = (CoziBaseActivity)context;
        mInflator = mContext.getLayoutInflater();

    	// attributes are read by their index in R.styleable.PageLayout
    	TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PageLayout, 0, 0);
    	mSimpleCenteredTitle = ta.getBoolean(2, false);
    	mContentPadding = ta.getInt(5, 0);
    	mPreventFocusLeftPane = ta.getBoolean(6, false);
    	
        // The page layout must be inflated before any findViewById below, otherwise every lookup
        // returns null.
        mInflator.inflate(R.layout.page_layout, this, true);

		/*
		 * First we figure out what kind of device this is 
		 */
        mOrangeGlow = (MoveImageView) findViewById(R.id.orange_glow);
		mAbovePane = (ViewGroup)findViewById(R.id.above_pane_large);
		mLeftPane = (ViewGroup)findViewById(R.id.left_pane_scroll);
		
		if ((mLeftPane != null) && (mLeftPane instanceof CoziScrollView)) {
			((CoziScrollView)mLeftPane).setPreventFocus(mPreventFocusLeftPane);
		}
		
		mIsLargeScreen = mAbovePane != null;
		
		DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
		mScreenDensity = displayMetrics.density;
		mScreenWidth = displayMetrics.widthPixels;
		mScreenHeight = displayMetrics.heightPixels;
		
		if (mIsLargeScreen) {
			/*
			 * The left pane is only used in landscape when more
			 * than 800 dps are available.
			 */
	    	mTitleText = (TextView)this.findViewById(R.id.title_text);
			// This must run after the screen fields and mTitleText are set, because it reads both.
			// Without a left pane it dereferences mTitleText, and it also calls
			// findViewById(R.id.logo) without a null check.
			setupLargeScreenElements();
		} else {
	    	TableLayout table = (TableLayout)findViewById(R.id.title_bar_table);
	    	/*
	    	 * If this is a simple centered title then we use the
	    	 * simple titlebar.
	    	 */
	    	if (mSimpleCenteredTitle) {
	    		mInflator.inflate(R.layout.titlebar_simple, table, true);
	    	} else {
	    		mInflator.inflate(R.layout.titlebar, table, true);
	    	}
	    	
	    	mTitleText = (TextView)this.findViewById(R.id.title_text);
		}
		
		/*
		 * Get the various fields in the layout. Some might
		 * not be there depending on the layout. So we don't
		 * require that they are non null
		 */
    	mSubtitleText = (TextView)this.findViewById(R.id.subtitle_text);
    	mSubtitleArrow = (TextView)this.findViewById(R.id.subtitle_arrow);
    	mSubtitleContainer = (ViewGroup)findViewById(R.id.subtitle_container);
    	mContentView = (ViewGroup)this.findViewById(R.id.content_frame);
    	mTitleRow = findViewById(R.id.title_row);
		
    	/*
    	 * Set various optional fields if passed in
    	 */
    	if (mSimpleCenteredTitle) {
    		mHasTitleArrow = false;
    		if (mTitleText != null)
    			mTitleText.setClickable(false);
    		
	    	// The default for attribute 3 differs by title style. Buttons stay hidden in a simple
	    	// centered title unless the attribute is false; otherwise they are hidden only when it
	    	// is true.
	    	boolean hideButtons = ta.getBoolean(3, true);
	    	if (!hideButtons) {
	    		View v = this.findViewById(R.id.btn_title_add);
	    		if (v != null)
	    			v.setVisibility(View.VISIBLE);
	    	}
    	} else {
	    	boolean hideButtons = ta.getBoolean(3, false);
	    	if (hideButtons)
	    		findViewById(R.id.btn_title_add).setVisibility(View.GONE);
	    	
	    	setSubtitleVisibility(!ta.getBoolean(4, false));
	    	setSubtitleTouchListener();
    	}
    	
    	String title = ta.getString(0);
    	if ((title != null) && (mTitleText != null)) {
    		setTitle(title);
			int imageResourceId = ta.getResourceId(1, R.drawable.navbar_white_home);
    		setNavIcon(imageResourceId);
    	}
		setupCobrand(false);
		
    	// The typed array is read throughout the constructor, so it may only be recycled here,
    	// after the last read.
    	ta.recycle();   	
    }
	
	protected void getBitmapDrawable(String imageFilePath, ApplyBitmapDrawable applyBitmapDrawable) {
        // A null or empty path starts no task, so the callback is never called.
        if (!StringUtils.isNullOrEmpty(imageFilePath)) {
			new SetBitmapTask(applyBitmapDrawable).execute(imageFilePath);        	
		}
	}
	
	/**
	 * Applies the cobrand information: title bar gradient, logos,
	 * background and text colors.
	 */
	public void setupCobrand(boolean isOnStart) {
		CobrandProvider cobrandProvider = CobrandProvider.getInstance(this.getContext());
		
        Household household = HouseholdProvider.getInstance(getContext()).getHousehold();
        boolean isCoziGold = false;
        String hhLookAndFeel = null;
        if (household != null) {
            isCoziGold = household.isCoziGold();
            hhLookAndFeel = household.getLookAndFeelString();
        }
		
		// set background color of titlebar
    	if (mTitleRow != null) {
		    // The provider's stop color becomes the bottom and its start color the top, matching
		    // the parameter order of setBackgroundColorGradient.
		    setBackgroundColorGradient(cobrandProvider.getHeaderGradientStop(), cobrandProvider.getHeaderGradientStart());    		
    	}
    	
    	final ImageView logo = (ImageView) findViewById(R.id.logo);
    	final ImageView logo2 = (ImageView) findViewById(R.id.logo_2);
    	final String coziLogoFileName =	cobrandProvider.getCoziLogoFileName(hhLookAndFeel);		
    	
		if (isCoziGold) {
			if (logo != null) {
				logo.setImageResource(R.drawable.cozigold_logo);
			}
			if (logo2 != null) {
				logo2.setImageResource(R.drawable.cozigold_logo);
			}
		}
		
		if (cobrandProvider.isPreload()) {
			if (logo != null) {
				// This runs after the gold logo is set, so a preload cobrand logo takes
				// precedence. The file logo below is applied later still, once its task finishes.
				ActivityUtils.setImageResource(logo, cobrandProvider.getCobrandLogoResource());
			}
			if (logo2 != null) {
				logo2.setVisibility(View.VISIBLE);
			}
		}

		if (!("COZI".equals(cobrandProvider.getCobrandId()))) {
			final String cobrandLogoFileName = cobrandProvider.getCobrandLogoFileName(hhLookAndFeel);
	        if (!StringUtils.isNullOrEmpty(cobrandLogoFileName)) {
				if (logo != null) {
					getBitmapDrawable(cobrandLogoFileName, new ApplyBitmapDrawable() {
						@Override
						public void applyBitmapDrawable(BitmapDrawable bitmapDrawable) {							
							logo.setImageDrawable(bitmapDrawable);	
						}});
				}

				if (logo2 != null) {
					logo2.setVisibility(View.VISIBLE);
					
					ImageView titlebar_divider = (ImageView) findViewById(R.id.titlebar_divider);
					// mHasLeftPane is only ever set on large screens, so on phones the divider is
					// always shown here.
					if (titlebar_divider != null && !mHasLeftPane) {
						titlebar_divider.setVisibility(View.VISIBLE);
					}

					getBitmapDrawable(coziLogoFileName, new ApplyBitmapDrawable() {
						@Override
						public void applyBitmapDrawable(BitmapDrawable bitmapDrawable) {							
				    		logo2.setAdjustViewBounds(true);
				    		logo2.setImageDrawable(bitmapDrawable);
						}});
				}
	        }

			// The plain color is set first so it shows until the tile image loads and replaces it.
			setBackgroundColor(cobrandProvider.getBackgroundColor());
			
			/*
			 * Set the background tile image.
			 */
			final boolean tileBackgroundImage = cobrandProvider.tileBackgroundImage();
			// The tile is skipped only in an edit activity that has a background color available.
			if (!mContext.isEditActivity() || !cobrandProvider.isBackgroundColorAvailable()) {
				
				getBitmapDrawable(cobrandProvider.getBackgroundTileFileName(), new ApplyBitmapDrawable() {
					@Override
					public void applyBitmapDrawable(BitmapDrawable bitmapDrawable) {							
						// Without REPEAT the bitmap is drawn once, not repeated across the
						// background.
						if (tileBackgroundImage) {
							bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);								
						}
						setBackgroundDrawable(bitmapDrawable);	
					}
				});										
			}
			
			/*
			 * Tint the subtitle container
			 */
			ActivityUtils.setBackgroundHighlight(cobrandProvider, mSubtitleContainer);
		}
		
	    /*
	     * Set color of text in the center
	     */
    	if (mSubtitleText != null && mSubtitleArrow != null && isLargeScreenDevice()) {
	    	int textColor = cobrandProvider.getTodayTextColor();
	        mSubtitleText.setTextColor(textColor);
	        mSubtitleArrow.setTextColor(textColor);
    	}
    	
	    /*
	     * Set color of text in the edit header
	     */
    	TextView editHeader = (TextView)findViewById(R.id.edit_header);
    	if (editHeader != null)
    		editHeader.setTextColor(cobrandProvider.getTodayTextColor());
	}

	public boolean isLargeScreenDevice() {
		return mIsLargeScreen;
	}
	
	public boolean isRectangleAd() {
		return mIsRectangleAd;
	}
	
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
	 * Inflates the background glow and either the left pane or its spacer
	 * on large screen devices.
	 */
	private void setupLargeScreenElements() {
		/*
		 * The left pane is shown if we are in landscape and there are more than 800 dps in width
		 */
		mHasLeftPane = isLandScape() && (mScreenWidth / mScreenDensity) > sContentWidthThreshold;
		ViewGroup bgGlowFrame = (ViewGroup)findViewById(R.id.background_glow_frame);
		
		if (mHasLeftPane) {
			mInflator.inflate(R.layout.background_glow_left, bgGlowFrame, true);
			mInflator.inflate(R.layout.left_pane, mLeftPane, true);
			if (mSimpleCenteredTitle) 
			{
				View menuList = findViewById(R.id.main_menu_list);
				if (menuList != null)
					menuList.setVisibility(View.GONE);			}
		} else {
			findViewById(R.id.logo).setVisibility(View.VISIBLE);
			
			mInflator.inflate(R.layout.background_glow_right, bgGlowFrame, true);
			mInflator.inflate(R.layout.left_pane_spacer, mLeftPane, true);
			
			/*
			 * Show the title unless it is a simple centered title
			 */
			if (!mSimpleCenteredTitle)
			{
				mTitleText.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public View setAbovePaneView(int layoutId, boolean clear) {
		return setHeaderView(R.id.above_pane_content, layoutId, clear);
	}

	public View setWhitePaneHeaderView(int layoutId, boolean clear) {
		return setHeaderView(R.id.white_pane_header, layoutId, clear);
	}

	private View setHeaderView(int containerFrameId, int layoutId, boolean clear) {
		View headerView = null;
		ViewGroup frame = (ViewGroup)findViewById(containerFrameId);
		
		if (frame != null) {
			if (clear) frame.removeAllViews();
			// With attachToRoot true, inflate returns the frame, so callers get the container
			// frame rather than the inflated layout. They get null when this layout has no such
			// frame.
			headerView = mInflator.inflate(layoutId, frame, true);
		}
		
		return headerView;
	}

	
	public void setContentView(int id) {
		if (mContentPadding > 0) {
			
			// The padding attribute is taken as dp and truncated to whole pixels. For example, 5
			// at density 1.5 gives 7 px, and it is applied to the left and right only.
			int paddingAmount = (int)(mContentPadding * mScreenDensity);
			mContentView.setPadding(paddingAmount, 0, paddingAmount, 0);
		}
		
		mInflator.inflate(id, mContentView, true);

		// Household data and ads are applied after the content is inflated, so the views they look
		// up exist.
		setHouseholdData();
		
    	/*
    	 * Show advertising if enabled
    	 */
    	if (mContext.getAdsEnabled())
    	{
    		showAdvertising(true);
    	}
	}
	
	public ViewGroup getContentView() {
		return mContentView;
	}
	
	public float getContentViewWidthInDp() {
		// This returns 0 until the content view has been laid out.
		return mContentView.getWidth() / this.mScreenDensity;
	}

	public void setHouseholdData() {
    	Household household = HouseholdProvider.getInstance(mContext).getHousehold();
    	if (household != null) {
    		setHouseholdName(household, R.id.family_name, true);
    		/*
    		 *  no photo on large screens when advertising is enabled
    		 */
    		if (!mIsLargeScreen || !ConfigProvider.isAdvertisingEnabled(this.getContext())) {
	    		setHouseholdPhoto(household, R.id.household_photo, R.id.household_photo_progress);
    		}
    	}
	}
	
    /**
     * Sets the household name of the view.
     * @param household
     */
    public void setHouseholdName(Household household, int familyNameId, boolean toUpper) {
        TextView familyName = (TextView) findViewById(familyNameId);
        if (familyName != null) {
        	if (toUpper) {
        		/*
        		 * only use the name if there is one
        		 */
        		if (!StringUtils.isNullOrEmpty(household.getHouseholdName())) {
		        	/* toUpperCase would throw on a null name */
		        	familyName.setText(household.getHouseholdName().toUpperCase());
        		}
        	} else 
        		familyName.setText(household.getHouseholdName());
        }
    }
    
    public void setHouseholdPhoto(Household household, int imageViewId, int progressBarId) {
        ImageView photo = (ImageView) findViewById(imageViewId);
        if (photo != null) {
            String photoUrl = household.getHouseholdPhoto();
            if (photoUrl != null) {
            	ImageDownloader downloader = new ImageDownloader(mContext, "mn");
                downloader.download(photoUrl, photo, this.findViewById(progressBarId));
            }
        }
    }

    public boolean hasMainPageMenu()
    {
    	// This reduces to: not a large screen, or a large screen with a left pane.
    	return !isLargeScreenDevice() || (isLargeScreenDevice() && hasLeftPane());
    }
    
    /**
     * Shows or hides advertising, in the left pane when there is one,
     * otherwise in the banner.
     */
    public void showAdvertising(boolean show) {
    	int visibility = show ? View.VISIBLE : View.GONE;
    	// Set first, because the checks below decide what to hide from the new value.
    	mAdsEnabled = show;
    	int adHeaderId;
    	int adContainerId;
    	
		if (isLargeScreenDevice() && hasLeftPane()) { // large screen device with left pane
			mAdIdAIMatch = R.id.ad_left_pane_ai_match;
			mIsRectangleAd = true;
			adContainerId = R.id.ad_container_left_pane;
			adHeaderId = R.id.ad_x_left_pane;

			/*
			 * When the ad is shown on the side we
			 * don't show name and photo
			 */
			View v = mLeftPane.findViewById(R.id.household_photo);
			View v2 = mLeftPane.findViewById(R.id.family_name);
			if (v != null && v2 != null) {
				int visibilityHousehold = show ? View.GONE : View.VISIBLE;
				v.setVisibility(visibilityHousehold);
				v2.setVisibility(visibilityHousehold);
			}
		} else { // phone or large screen device without left pane
			mAdIdAIMatch = R.id.ad_banner_ai_match;
			mIsRectangleAd = false;
			adContainerId = R.id.ad_container;
			adHeaderId = R.id.ad_x;
		}

		View v = this.findViewById(adContainerId);
		if (v != null) {
			v.setVisibility(visibility);

			v = this.findViewById(adHeaderId);
			if (v != null) {
				Household household = HouseholdProvider.getInstance(this.getContext()).getHousehold();
				boolean isUpsell = (household != null) ? household.isUpsell() : false;
				
				// The ad header is shown only for upsell households but is always hidden when ads
				// are turned off. A missing household counts as not upsell.
				if (isUpsell || !show) {
					v.setVisibility(visibility);
				}
			}
			
			/*
			 * Hide the add to cozi element when ads are disabled
			 */
			if (!mAdsEnabled) {
				v = findViewById(R.id.add_to_cozi);
				if (v != null)
				{
					v.setVisibility(visibility);
				}
			}
		}
		
		/*
		 * Hide the sponsorship bar when ads are disabled
		 */
        if (!mAdsEnabled) {
            View toolbarWrap = findViewById(R.id.sponsorship_bar_container);
            if (toolbarWrap != null) {
				toolbarWrap.setVisibility(visibility);
            }
        }
    }
    
    public void setToolbarView(int layoutId) {
    	if (mToolbarWrap == null) 
    		mToolbarWrap = (ViewGroup)findViewById(R.id.toolbar);
    	
    	if (mToolbarWrap != null) {
	    	// With attachToRoot true, inflate returns the wrapper itself, not the inflated layout,
	    	// so mToolbarView ends up as mToolbarWrap and setToolbarVisibility shows or hides the
	    	// whole wrapper. Each call adds another layout to the wrapper without removing earlier
	    	// ones.
	    	mToolbarView = mInflator.inflate(layoutId, mToolbarWrap, true);
	    	setToolbarVisibility(true);
    	}
    }

    public void setToolbarVisibility(boolean visible) {
    	if (mToolbarView != null) {
    		boolean isVisible = mToolbarView.getVisibility() == View.VISIBLE;
    		
    		// Visibility is only changed when it differs, and hiding uses GONE so the toolbar
    		// frees its space.
    		if (isVisible != visible) {
	    		mToolbarView.setVisibility(visible ? View.VISIBLE : View.GONE);
    		}
    	}
    }
    
    public ViewGroup getToolbarWrapper() {
    	return mToolbarWrap;
    }

	
	/*
	 * Now for areas within the app
	 */
	
	public void setCurrentPage(CurrentPage currentPage) {
    	switch (currentPage) {
    		case Home: 		setAreaBold(R.id.main_button_home);	getFocus(R.id.rowHome);		break;
    		case Calendar: 	setAreaBold(R.id.main_button_calendar); getFocus(R.id.rowCalendar); break;
    		case ToDo: 		setAreaBold(R.id.main_button_todo); 	getFocus(R.id.rowTodo); 	break;
    		case Shopping: 	setAreaBold(R.id.main_button_shopping); getFocus(R.id.rowShopping); break;
    		case Journal: 	setAreaBold(R.id.main_button_journal); getFocus(R.id.rowJournal); break;
    		// Config and sub pages have no menu entry to highlight or focus.
    		case Config: 												break;
    		case SubPage: 												break;
    	}
	}
	
	/**
	 * Requests focus for the view with the given id, if it is present.
	 * @param id
	 */
	private void getFocus(int id) {
		View v = this.findViewById(id);
		if (v != null)
			v.requestFocus();
	}

	private void setAreaBold(int resId) {
		TextView tv = (TextView)findViewById(resId);
		if (tv != null)
			tv.setTypeface(Typeface.DEFAULT_BOLD);
    }

	public void enableAddButton() {
        if (findViewById(R.id.btn_title_add) != null)
        	findViewById(R.id.btn_title_add).setVisibility(View.VISIBLE);
	}
	
	/**
	 * 
	 * @param isReloading
	 */
	public void setReloading(boolean isReloading) {
		if (isReloading)
			findViewById(R.id.title_bar_progress).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.title_bar_progress).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shows or hides the offline header notification, which the user
	 * can click for more info.
	 * @param show
	 * @param message
	 * @param listener
	 */
	public void setInAreaNotification(boolean show, int message, View.OnClickListener listener) {
		if (show) {
			TextView offlineHeader = (TextView)findViewById(R.id.offline_header);
			offlineHeader.setVisibility(View.VISIBLE);
			// A message id of 0 keeps the header's current text. The listener is replaced on every
			// show.
			if (message != 0) {
				offlineHeader.setText(message);
			}
			offlineHeader.setOnClickListener(listener);
		} else {
			findViewById(R.id.offline_header).setVisibility(View.GONE);
		}
	}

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
	
	public void setSubtitle(String str, boolean clickable) {
		if (mSubtitleText != null) {
			// The clickable flag decides whether the arrow is shown beside the subtitle.
			mSubTitleClickable = clickable;
			setTextBesideArrow(mSubtitleText, mSubtitleArrow, str, mSubTitleClickable);
		}
	}

    public void setTitle(String str) {
    	if (mTitleText != null) {
    		if (mHasTitleArrow) {
		        // With the arrow, phones get an empty title and only large screens show the given
		        // string.
		        setTextWithArrow(mTitleText, !mIsLargeScreen ? "" : str);
    		} else {
    			mTitleText.setText(str);
    		}
    	}
    }
    
    /** 
	 * setting home icon
	 * @param resource
	 */
    private void setNavIcon(int resource) {
		ImageView navIcon = (ImageView)this.findViewById(R.id.nav_icon);
		if (navIcon != null)
			navIcon.setImageResource(resource);
    }
    
    /**
     * This converts a textview into something that has an arrow with it
     * @param tv The textview to adjust
     * @param str The string to put in there
     */
    private void setTextWithArrow(TextView tv, String str) {
    	ActivityUtils.setTextWithArrow(mContext, tv, str, mIsLargeScreen);
    }
    
	private void setTextBesideArrow(TextView tv, TextView tvArrow, String str, boolean includeArrow) {
    	ActivityUtils.setTextBesideArrow(mContext, tv, tvArrow, str, mIsLargeScreen, includeArrow);
	}
    
	/**
	 * The subtitle is clickable, and so therefore we show a highlight color 
	 * when pressed. By "show a highlight" this means we position a nice
	 * round orange blob over the touch area.
	 */
	private void setSubtitleTouchListener() {
		if (mSubtitleText != null && mOrangeGlow != null) {
			mSubtitleText.setOnTouchListener (new View.OnTouchListener() {
				
				/*
				 * We want to position the orange color at the touch location,
				 * kept within the horizontal bounds of the touched view.
				 */
				private void setGlowPosition(View v, MotionEvent event) {
					int loc[] = new int[2];
					v.getLocationOnScreen(loc);
					// The glow is offset 40 raw pixels left and up from the touch, then its x is
					// clamped to the touched view's screen span. Example: a view at x=100, width
					// 200, touched at 120 gives 80, clamped to 100; touched at 400 gives 360,
					// clamped to 300.
					float xPos = event.getRawX() - 40;
					if (xPos < loc[0]) {
						xPos = loc[0];
					} else if (xPos > loc[0] + v.getWidth()) {
						xPos = loc[0] + v.getWidth();
					}
					mOrangeGlow.setPosition(xPos, loc[1] - 40);
				}
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean showGlow = false;
					
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							setGlowPosition(v, event); showGlow = true; break;
						case MotionEvent.ACTION_MOVE:
							setGlowPosition(v, event); break;
						case MotionEvent.ACTION_UP:
							/*
							 * Fade the glow out
							 */
							AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
							alphaAnimation.setDuration(200);
							alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									// INVISIBLE rather than GONE keeps the glow's layout space so
									// the next press only needs repositioning.
									mOrangeGlow.setVisibility(View.INVISIBLE);
								}
							});
							mOrangeGlow.startAnimation(alphaAnimation);			
							break;
					}
					
					if (showGlow) {
						// The glow is made visible only on ACTION_DOWN, after its position is set,
						// so it never appears at a stale spot.
						mOrangeGlow.setVisibility(View.VISIBLE);
					}
					// Returning false leaves the event unconsumed, so the subtitle's normal click
					// handling still runs.
					return false;
				}	
			});
		}
	}
	
	public void startActivity(Intent intent) {
		mContext.startActivity(intent);
	}
	
	public void openAreaChooser(View view) {
		// The list is built only on the first call and reused afterwards. The gray icon choice and
		// whether the Birthdays item appears are therefore fixed at the first open.
		if (mAreaList == null) {
			mAreaList = new ListWindow(mContext, view, false, mIsLargeScreen, false);
			mAreaList.setItemLayoutId(R.layout.list_window_icon_item);
			CobrandProvider cobrandProvider = CobrandProvider.getInstance(mContext); 
			
			boolean useGrayNavIcons = cobrandProvider.useGrayNavIcons();

	        int homeIconResource = R.drawable.nav_home;
	        int calendarIconResource = R.drawable.nav_calendar;
	        int todoIconResource = R.drawable.nav_todo;
	        int shoppingIconResource = R.drawable.nav_shopping;
	        int journalIconResource = R.drawable.nav_journal;

	        if (useGrayNavIcons) {
	        	homeIconResource = R.drawable.nav_home_gray;
	        	calendarIconResource = R.drawable.nav_calendar_gray;
	        	todoIconResource = R.drawable.nav_todo_gray;
	        	shoppingIconResource = R.drawable.nav_shopping_gray;
	        	journalIconResource = R.drawable.nav_journal_gray;
	        }
			
		
		mAreaList.addItem(homeIconResource, R.string.header_home, new View.OnClickListener() {
			public void onClick(View v) {
				mContext.onHomeClick(v);
				// Each item dismisses the list after a 200 ms delay rather than at once.
				mAreaList.delayedDismiss(200);
			}
        });

		mAreaList.addItem(calendarIconResource, R.string.header_calendar, new View.OnClickListener() {
			public void onClick(View v) {
				mContext.performCalendarClick("Area Nav");
				mAreaList.delayedDismiss(200);
			}
		});

		mAreaList.addItem(todoIconResource, R.string.header_to_do_lists, new View.OnClickListener() {
				public void onClick(View v) {
					mContext.performToDoClick("Area Nav");
					mAreaList.delayedDismiss(200);
				}
		});		
		
		mAreaList.addItem(shoppingIconResource, R.string.header_shopping_lists, new View.OnClickListener() {
			public void onClick(View v) {
				mContext.performShoppingClick("Area Nav");
				mAreaList.delayedDismiss(200);
			}
		});

		mAreaList.addItem(journalIconResource, R.string.header_journal, new View.OnClickListener() {
			public void onClick(View v) {
				mContext.performJournalClick("Area Nav");
				mAreaList.delayedDismiss(200);
			}
		});

		mAreaList.addOrangeRule();

		/*
		 * The Birthdays menu is shown for an active subscription
		 * or an upsell household.
		 */
		final Household household = HouseholdProvider.getInstance(mContext).getHousehold();
		if (household != null) {
			final Subscription subscription = SubscriptionProvider.getInstance(mContext).getSubscription();
			if ((subscription != null && subscription.isActive()) || household.isUpsell()) {
				mAreaList.addItem(R.string.button_birthdays, new View.OnClickListener() {
						public void onClick(View v) {
							mContext.performBirthdaysClick("Area Nav");
							mAreaList.delayedDismiss(200);
						}
				}, R.drawable.new_badge);
			}
		}
		
		mAreaList.addItem(R.string.button_main_settings, new View.OnClickListener() {
				public void onClick(View v) {
					mContext.performSettingsClick("Area Nav");
					mAreaList.delayedDismiss(200);
				}
		});

		mAreaList.addItem(R.string.button_about_cozi, new View.OnClickListener() {
				public void onClick(View v) {
					mContext.performInfoClick("Area Nav");
					mAreaList.delayedDismiss(200);
				}
		});
	}
	mAreaList.show();
}

	public void onTitleClick(View view) {
		openAreaChooser(view);
	}

	/**
	 * Pass in the top and bottom colors of the gradient you want from bottom to top.
	 * @param bottomColor
	 * @param topColor
	 */
	public void setBackgroundColorGradient(int bottomColor, int topColor) {
		if (this.mTitleRow != null) {
		    int[] colors = { bottomColor, topColor };
		    GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,colors);
		    this.mTitleRow.setBackgroundDrawable(gradient);
		}
	}
	

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		/*
		 * Notify the activity when the soft keyboard state changes
		 */
		boolean keyboardIsUp = ActivityUtils.isSoftkeyboardShowing(mContext, this);
		
		// The keyboard state is computed on every layout but compared only when the bounds
		// changed. A keyboard showing or hiding resizes this view, so it always arrives as a
		// changed layout.
		if (changed) {
			if (keyboardIsUp != mKeyboardIsUp) {
				mKeyboardIsUp = keyboardIsUp;
                // The callback is posted rather than called directly, so the activity hears of the
                // change after this layout pass ends. The posted code reads mKeyboardIsUp when it
                // runs, so it sees the latest value.
                Handler handler = new Handler();
                handler.post(new Runnable(){
                    public void run()
                    {
                    	mContext.keyboardStateChanged(mKeyboardIsUp);
                    }
                });
			}
		}
	}	
	
	/**
	 * Hides or shows the ad toolbar, e.g. while the keyboard is shown.
	 * @param hide
	 */
	public void updateToolbar(boolean hide) {
		// When ads are disabled this does nothing at all, including not pausing rotation.
		if (mAdsEnabled) {
			int visibility = hide ? View.GONE : View.VISIBLE;
			
			View v = findViewById(R.id.ad_toolbar);
			if (v != null)
				v.setVisibility(visibility);
			v = findViewById(R.id.ad_x);
			if (v != null)
				v.setVisibility(visibility);
			// The ad container is toggled here only on large screens without a left pane.
			if (mIsLargeScreen && !mHasLeftPane) {
				v = findViewById(R.id.ad_container);
				if (v != null)
					v.setVisibility(visibility);
			}
			
			/*
			 * Stop the ad rotation when the toolbar is not in play. 
			 * And start it up again when it is available.
			 */
			mContext.setAdvertisingThreadPaused(hide);
		}
	}
	
	/*
	 * Callback that receives a loaded bitmap drawable.
	 */
	private interface ApplyBitmapDrawable {
		public void applyBitmapDrawable(BitmapDrawable bitmapDrawable);
	}
	
	/**
	 * Loads a bitmap drawable from an app file in the background and
	 * hands it to the callback.
	 */
    private class SetBitmapTask extends AsyncTask<String, Void, BitmapDrawable > 
    {
    	private final ApplyBitmapDrawable mApply;
    	
    	public SetBitmapTask(ApplyBitmapDrawable applyBitmapDrawable) {
            super();
            mApply = applyBitmapDrawable;
    	}
    	
		protected BitmapDrawable doInBackground(String... imageFilePathArray) {   	    				
			String imageFilePath = imageFilePathArray[0];
		    BitmapDrawable bgDrawable = null;
			
			try {	
			    // Initialize the DisplayMetrics
			    DisplayMetrics metrics = new DisplayMetrics();
	
			    WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
			    wm.getDefaultDisplay().getMetrics(metrics);

			    // The path is a file name inside the app's private files directory, not an
			    // absolute path.
			    File file = mContext.getFileStreamPath(imageFilePath);
			    if (file != null && file.exists())
			    {
			    	String absoluteFilePath = file.getAbsolutePath();
				    bgDrawable = new BitmapDrawable(getResources(), absoluteFilePath);
				    // Scales the bitmap to the display's density instead of the density it was
				    // decoded at.
				    bgDrawable.setTargetDensity(metrics);
			    }
			} catch (Throwable t) {
				LogUtils.log(LOG, "Error creating bitmap drawable", t);
			}
		    
			return bgDrawable;
		}
	
		protected void onPostExecute(BitmapDrawable bgDrawable) {   			
			// A missing file or failed load yields null, and the callback is then skipped, leaving
			// the view unchanged.
			if (bgDrawable != null) {
				// onPostExecute runs on the UI thread, so the callback may change views directly.
				mApply.applyBitmapDrawable(bgDrawable);
			}
		}
	}
}
