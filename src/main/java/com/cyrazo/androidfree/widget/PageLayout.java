/*
 * Builds the shared page frame for a screen. The constructor inflates page_layout, reads styled
 * attributes and sets up a small-screen or large-screen title. On large screens it uses the
 * display size captured at construction to decide whether to add a left pane. The hosting activity
 * then calls setContentView, which inflates its content into the content frame, fills in the
 * household name and photo, and shows ads when the activity has them enabled. setupCobrand
 * recolors the header and loads logo and background images from app files on background tasks,
 * applying each image on the UI thread through an ApplyBitmapDrawable callback. Public setters
 * then adjust ads, toolbar, subtitle, title and the area menu, and many of them silently skip
 * views that the inflated layout lacks.
 */
package com.cyrazo.androidfree.widget;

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

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.activity.CoziBaseActivity;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.data.ConfigProvider;
import com.cyrazo.androidfree.data.HouseholdProvider;
import com.cyrazo.androidfree.data.SubscriptionProvider;
import com.cyrazo.androidfree.lib.ImageDownloader;
import com.cyrazo.androidfree.model.Household;
import com.cyrazo.androidfree.model.Subscription;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.LogUtils;
import com.cyrazo.androidfree.util.StringUtils;

import java.io.File;

public class PageLayout extends RelativeLayout {
    private static final String LOG = "pageLayout";
    
    /**
     * Hosting activity. The constructor casts the Context to this type, and the class calls back
     * into it for navigation, ad state and keyboard changes.
     */
    private CoziBaseActivity mContext;
    /**
     * setCurrentPage acts on Home through Journal; Config and SubPage have no case there and leave
     * the menu labels and focus unchanged.
     */
    public enum CurrentPage { 
        Home, 
        Calendar, 
        ToDo, 
        Shopping, 
        Journal, 
        Config, 
        SubPage };
        
    private LayoutInflater mInflator;
    
    /**
     * Cleared for simple centered titles. While it is set, setTitle sends text through the arrow
     * helper instead of setting it directly.
     */
    private boolean mHasTitleArrow = true;
    private boolean mSimpleCenteredTitle;
    /**
     * Last keyboard state reported from onLayout, so the activity hears only about changes.
     */
    private boolean mKeyboardIsUp = false;
    /**
     * Written by setSubtitle; holds the latest request for showing the arrow beside the subtitle.
     */
    private boolean mSubTitleClickable = true;
    
    /**
     * Null until setToolbarView runs; setToolbarVisibility does nothing while it is null.
     */
    private View mToolbarView = null;
    /**
     * Horizontal content padding in dp from styled attribute 5. setContentView converts it to
     * pixels, and zero or less means no padding is applied.
     */
    private int mContentPadding = 0;
    private boolean mPreventFocusLeftPane;
    
    /**
     * Assigned only in setupLargeScreenElements, so it stays false on small screens and drives ad
     * placement and the menu check.
     */
    private boolean mHasLeftPane = false;
    /**
     * Mirrors the last showAdvertising call; updateToolbar does nothing while it is false.
     */
    private boolean mAdsEnabled = false;
    private boolean mIsRectangleAd;
    /**
     * Ad id chosen by showAdvertising for the rectangle or banner slot; it stays zero until
     * showAdvertising first runs.
     */
    private int mAdIdAIMatch;
    
    /**
     * Area menu built on the first openAreaChooser call and then reused, so its items reflect
     * household and subscription state at that moment.
     */
    private ListWindow mAreaList = null;
    
    /**
     * Captured once in the constructor. isLandScape and the left pane decision use these values,
     * not the current orientation.
     */
    private final float mScreenWidth;   // The screen width in pixels
    private final float mScreenHeight;  // The screen height in pixels
    private final float mScreenDensity; // The scaling factor for the display
    
    /**
     * True when the inflated page_layout contains above_pane_large, so the layout variant supplied
     * by resources decides the mode.
     */
    private boolean mIsLargeScreen;
    
    /**
     * Glow image that the subtitle touch listener moves under the finger.
     */
    private final MoveImageView mOrangeGlow;
    private ViewGroup mAbovePane;
    private ViewGroup mLeftPane;
    private ViewGroup mContentView;
    private ViewGroup mToolbarWrap;
    private View mTitleRow;
    private ViewGroup mSubtitleContainer;
    private TextView mTitleText;
    private TextView mSubtitleText;
    private TextView mSubtitleArrow;
    
    private static final float sContentWidthThreshold = 800; // Content width that will trigger a left-pane on tablets in Landscape
    
    /**
     * Loads an image from the app's private files directory off the UI thread and hands it to a
     * callback on the UI thread. A null result means nothing is applied.
     */
    private class SetBitmapTask extends AsyncTask<String, Void, BitmapDrawable> {
        private final ApplyBitmapDrawable mApply;
        public SetBitmapTask(ApplyBitmapDrawable applyBitmapDrawable)
        {
            mApply = applyBitmapDrawable;
        }
        
        @Override
        protected BitmapDrawable doInBackground(String... params) {
            String imageFilePath = params[0];
            BitmapDrawable bgDrawable = null;
            try
            {
                // Target density comes from the default display, so the drawable is scaled for
                // this screen's density when drawn.
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(metrics);
    
                // getFileStreamPath resolves the name inside the app's private files directory; a
                // missing file leaves the result null.
                File file = mContext.getFileStreamPath(imageFilePath);
                if(file != null && file.exists())
                {
                    String absoluteFilePath = file.getAbsolutePath();
                    bgDrawable = new BitmapDrawable(getResources(), absoluteFilePath);
                    bgDrawable.setTargetDensity(metrics);
                }
            }
            catch(Throwable e)
            {
                // Catching Throwable also covers errors such as running out of memory on a large
                // bitmap, so any failure is logged and becomes a null result.
                LogUtils.log(LOG, "Error creating bitmap drawable", e);
            }
            return bgDrawable;
        }
        
        @Override
        protected void onPostExecute(BitmapDrawable bgDrawable) {
            // Runs on the UI thread. Null results from missing files or failures are dropped, so
            // the callback only ever sees a loaded drawable.
            if (bgDrawable != null)
            {
                mApply.applyBitmapDrawable(bgDrawable);
            }
        }
    }
    
    /**
     * Callback that receives a decoded drawable on the UI thread; each caller in setupCobrand
     * captures the view it updates.
     */
    private interface ApplyBitmapDrawable
    {
        public void applyBitmapDrawable(BitmapDrawable bitmapDrawable);
    }
    
    /**
     * A null or empty path starts no task, so the callback is never called and the view keeps its
     * current image.
     */
    protected void getBitmapDrawable(String imageFilePath , ApplyBitmapDrawable applyBitmapDrawable)
    {
        if (!StringUtils.isNullOrEmpty(imageFilePath))
        {
            SetBitmapTask task = new SetBitmapTask(applyBitmapDrawable);
            task.execute(imageFilePath);    
        }
    }
    
    /**
     * Order matters here. Attributes are read before inflation, screen metrics are stored before
     * setupLargeScreenElements reads them, and the title view is looked up before any code sets
     * its text or visibility.
     */
    public PageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Throws ClassCastException unless the Context is the activity base class cast to here, so
        // this view must be inflated by such an activity.
        mContext = (CoziBaseActivity)context;
        mInflator = mContext.getLayoutInflater();
        
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.PageLayout, 0, 0);
        // Index arguments are positions in R.styleable.PageLayout. As used in this constructor, 0
        // is the title, 1 the nav icon, 2 the simple title flag, 3 hide add, 4 hide subtitle, 5
        // content padding and 6 prevent left pane focus.
        mSimpleCenteredTitle = a.getBoolean(2, false);
        mContentPadding = a.getInt(5, 0);
        mPreventFocusLeftPane = a.getBoolean(6, false);
        
        // Attaches page_layout to this view, so the findViewById calls that follow search the
        // newly inflated tree.
        mInflator.inflate(R.layout.page_layout, this, true);
        mOrangeGlow = (MoveImageView) findViewById(R.id.orange_glow);
        mAbovePane = (ViewGroup) findViewById(R.id.above_pane_large);
        mLeftPane = (ViewGroup) findViewById(R.id.left_pane_scroll);
        // Only a CoziScrollView left pane takes the focus flag; the instanceof test already rules
        // out null.
        if (mLeftPane != null && mLeftPane instanceof CoziScrollView)
        {
            ((CoziScrollView)mLeftPane).setPreventFocus(mPreventFocusLeftPane);
        }
        mIsLargeScreen = mAbovePane != null;
        
        DisplayMetrics dM = mContext.getResources().getDisplayMetrics();
        mScreenDensity = dM.density;
        mScreenWidth =  dM.widthPixels;
        mScreenHeight = dM.heightPixels;
       
        if (mIsLargeScreen)
        {
            mTitleText = (TextView) findViewById(R.id.title_text);
            setupLargeScreenElements();
        }
        else
        {
            // Inflate the titlebar for small screens
            TableLayout titleTable = (TableLayout) findViewById(R.id.title_bar_table);
            // Small screens pick one of two title bar layouts and inflate it into the table before
            // title_text is looked up, because that view comes from the chosen layout.
            if (mSimpleCenteredTitle)
            {
                mInflator.inflate(R.layout.titlebar_simple,
                        titleTable, true);
            }
            else
            {
                mInflator.inflate(R.layout.titlebar,
                        titleTable, true);
            }
            mTitleText = (TextView) findViewById(R.id.title_text);

        }
        
        mSubtitleText = (TextView) findViewById(R.id.subtitle_text);
        mSubtitleArrow = (TextView) findViewById(R.id.subtitle_arrow);
        mSubtitleContainer  = (ViewGroup) findViewById(R.id.subtitle_container);
        mContentView = (ViewGroup) findViewById(R.id.content_frame);
        mTitleRow = findViewById(R.id.title_row); // Same for both layouts
        
        // Simple titles drop the title arrow and title click, keep the add button hidden unless
        // attribute 3 is explicitly false, and never get the subtitle glow listener.
        if (mSimpleCenteredTitle)
        {
            mHasTitleArrow = false;
            if (mTitleText != null)
            {
                mTitleText.setClickable(false);
            }
            boolean hideAdd = a.getBoolean(3, true); // default to hiding for simple title
            if (!hideAdd)
            {
                View add = findViewById(R.id.btn_title_add);
                if (add != null)
                {
                    add.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            // For normal titles attribute 3 defaults to showing the add button. The lookup here is
            // not null-checked, so the normal title layouts must contain btn_title_add whenever
            // hiding is requested.
            boolean hideAdd = a.getBoolean(3, false);
            if (hideAdd)
            {
                findViewById(R.id.btn_title_add).setVisibility(View.GONE);
            }
            // Attribute 4 hides the subtitle container and separator; the glow listener is
            // installed either way.
            boolean hideSubtitle = a.getBoolean(4, false);
            setSubtitleVisibility(!hideSubtitle);
            setSubtitleTouchListener();
        }
        
        String str = a.getString(0);
        if (str != null && mTitleText != null)
        {
            setTitle(str);
            
            // The nav icon is set only when a title attribute is present, and it falls back to
            // navbar_white_home when attribute 1 is missing.
            int resourceId = a.getResourceId(1,
                    R.drawable.navbar_white_home);
            setNavIcon(resourceId);
        }
        
        // Applies cobrand colors and images as soon as the views exist, using the household data
        // available at construction time.
        setupCobrand(false);
        
        // Recycled last because the branches above still read attributes.
        a.recycle();


    }

    /**
     * Applies the header gradient, logos, background and text colors from CobrandProvider and the
     * current household. Image loads are asynchronous, so views first show their layout defaults
     * or the plain background color and change as each load finishes.
     */
    public void setupCobrand(boolean isOnStart) {
        final CobrandProvider cp = CobrandProvider.getInstance(getContext());
        final Household household = HouseholdProvider.getInstance(getContext()).getHousehold();
        
        boolean isCoziGold = false;
        String lookAndFeel = null;
        // Without a household the gold logo is skipped and a null look and feel is passed to the
        // logo file name lookups.
        if(household != null)
        {
            isCoziGold =  household.isCoziGold();
            lookAndFeel = household.getLookAndFeelString();
        }
        
        if (mTitleRow != null)
        {
            // The gradient stop is passed as the bottom color and the start as the top, because
            // setBackgroundColorGradient draws from bottom to top.
            setBackgroundColorGradient(cp.getHeaderGradientStop(),
                cp.getHeaderGradientStart());
            
        }

        final ImageView logo = (ImageView)findViewById(R.id.logo);
        final ImageView logo2 = (ImageView)findViewById(R.id.logo_2);
        String coziLogoFileName = cp.getCoziLogoFileName(lookAndFeel);

        // These resources can be replaced below: a preload cobrand sets the first logo again, and
        // a cobrand logo file loads asynchronously over it.
        if(isCoziGold)
        {
            if (logo != null)
            {
                logo.setImageResource(R.drawable.cozigold_logo);
            }
            if (logo2 != null)
            {
                logo2.setImageResource(R.drawable.cozigold_logo);
            }
        }

        if (cp.isPreload())
        {
            if (logo != null)
            {
                ActivityUtils.setImageResource(logo, cp.getCobrandLogoResource());
            }
            if(logo2 != null)
            {
                logo2.setVisibility(View.VISIBLE);
            }
        }
        
        // Cobranded look and feel
        if (!("COZI".equals(cp.getCobrandId())))
        {
            // Reached for every cobrand id other than the default literal, including a null id,
            // because equals on the literal returns false for null.
            final String logoFileName = cp.getCobrandLogoFileName(lookAndFeel);
            if(!StringUtils.isNullOrEmpty(logoFileName))
            {
                if (logo != null)
                {
                    getBitmapDrawable(logoFileName, new ApplyBitmapDrawable(){
                        @Override
                        public void applyBitmapDrawable(BitmapDrawable bitmapDrawable) {
                            logo.setImageDrawable(bitmapDrawable);
                        }
                    });
                }
                
                if(logo2 != null)
                {
                    logo2.setVisibility(View.VISIBLE);
                    
                    // Show the cozi logo divider
                    ImageView divider = (ImageView) findViewById(R.id.titlebar_divider);
                    // The divider is shown only when there is no left pane; otherwise it keeps its
                    // layout visibility.
                    if (divider != null && !mHasLeftPane)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    
                    // This second load uses the default logo file name, so logo2 shows it beside
                    // the cobrand logo in the first view.
                    getBitmapDrawable(coziLogoFileName, new ApplyBitmapDrawable(){
                        @Override
                        public void applyBitmapDrawable(BitmapDrawable bitmapDrawable) {
                            logo2.setAdjustViewBounds(true);
                            logo2.setImageDrawable(bitmapDrawable);
                        }
                    });
                }
            }
            // The plain color is set first so the page has a background while the image task runs;
            // a loaded image then replaces it.
            setBackgroundColor(cp.getBackgroundColor());
            final boolean tileBackgroundImage = cp.tileBackgroundImage();
            // The image loads unless this is an edit activity and the cobrand supplies a
            // background color. An edit screen with such a color keeps only the color set above.
            if(!mContext.isEditActivity() || !cp.isBackgroundColorAvailable())
            {
                getBitmapDrawable(cp.getBackgroundTileFileName(), new ApplyBitmapDrawable(){
                    @Override
                    public void applyBitmapDrawable(BitmapDrawable bitmapDrawable) {
                        // REPEAT on both axes tiles the bitmap across the page; otherwise it is
                        // drawn without tiling.
                        if (tileBackgroundImage)
                        {
                            bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        }

                        PageLayout.this.setBackgroundDrawable(bitmapDrawable);                    
                        
                    }
                });
            }
            ActivityUtils.setBackgroundHighlight(cp, mSubtitleContainer);
        }
        // Large screens only: the subtitle text and arrow take the cobrand's today color.
        if (mSubtitleText != null && mSubtitleArrow != null && isLargeScreenDevice())
        {
            int todayColor = cp.getTodayTextColor();
            mSubtitleText.setTextColor(todayColor);
            mSubtitleArrow.setTextColor(todayColor);
        }
        
        // The edit header takes the same color on every screen size when it exists.
        TextView editHeader = (TextView) findViewById(R.id.edit_header);
        if (editHeader != null)
        {
            editHeader.setTextColor(cp.getTodayTextColor());
        }

    }
    
    public boolean isLargeScreenDevice()
    {
        return mIsLargeScreen;
    }
    
    /**
     * Reflects the last showAdvertising call and is false before the first one.
     */
    public boolean isRectangleAd()
    {
        return mIsRectangleAd;
    }
    
    /**
     * Uses the pixel sizes captured at construction, so a rotation that does not recreate this
     * view is not reflected.
     */
    public boolean isLandScape()
    {
        return mScreenWidth > mScreenHeight;
    }
    
    public boolean hasLeftPane()
    {
        return mHasLeftPane;
    }
    
    public int getAdIdAIMatch()
    {
        return mAdIdAIMatch;
    }
    
    /**
     * Runs only on large screens, from the constructor. It chooses either a left pane with a left
     * glow or a spacer with a right glow, and that choice later decides ad placement and whether a
     * menu is available.
     */
    private void setupLargeScreenElements() {
        // Width is converted to dp before the comparison. 1280 px at density 1.0 is 1280 dp and
        // gets a left pane, while 1280 px at density 2.0 is 640 dp and does not. Portrait never
        // qualifies.
        mHasLeftPane = isLandScape() && mScreenWidth / mScreenDensity > sContentWidthThreshold;
        
        ViewGroup bgGlowFrame = (ViewGroup) findViewById(R.id.background_glow_frame);
        
        View v;

        if (mHasLeftPane)
        {
            // Left pane with left glow
            mInflator.inflate(R.layout.background_glow_left,
                    bgGlowFrame, true);
            
            mInflator.inflate(R.layout.left_pane, 
                    mLeftPane, true);
            
            // Hide the menu if it used the simple title
            if (mSimpleCenteredTitle)
            {
                // Hidden only when the inflated left pane contains the menu list.
                v = findViewById(R.id.main_menu_list);
                if (v != null)
                {
                    v.setVisibility(View.GONE);
                }
            }
        }
        else
        {
            // Right pane with right glow
            findViewById(R.id.logo).setVisibility(View.VISIBLE);
            // Without a left pane, the glow frame gets the right glow and the left pane container
            // gets a spacer instead.
            mInflator.inflate(R.layout.background_glow_right,
                    bgGlowFrame, true);

            // Spacer takes the place of the left pane
            mInflator.inflate(R.layout.left_pane_spacer,
                    mLeftPane, true);
            
            // Show the title when there is no left pane
            if (!mSimpleCenteredTitle)
            {
                // The title is made visible only in this branch; with a left pane it keeps its
                // layout visibility.
                mTitleText.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Both wrappers inflate into a fixed container; clear replaces the container's children,
     * otherwise the layout is appended.
     */
    public View setAbovePaneView(int layoutId, boolean clear) {
        return setHeaderView(R.id.above_pane_content, layoutId, clear);
    }
    
    public View setWhitePaneHeaderView(int layoutId, boolean clear) {
        return setHeaderView(R.id.white_pane_header, layoutId, clear);
    }
    
    /**
     * Returns null when the container is absent. When it is present, the attaching inflate returns
     * the container itself, not the newly added child.
     */
    private View setHeaderView(int parentId, int layout, boolean clear) {
        View v;
        
        ViewGroup viewContainer = (ViewGroup) findViewById(parentId);
        if (viewContainer != null)
        {
            if (clear)
            {
                viewContainer.removeAllViews();
            }
            v = mInflator.inflate(layout, 
                viewContainer, true);
        }
        else
        {
            v = null;
        }
        return v;
    }
    
    /**
     * Each call appends another copy of the layout to the content frame. Household data is filled
     * in after inflation so that name and photo views inside the new content are found too.
     */
    public void setContentView(int contentLayoutId) {
        
        if (mContentPadding > 0)
        {
            // Padding is in dp: 12 at density 1.5 gives 18 px on the left and right, with top and
            // bottom at zero.
            int padding = (int) (mContentPadding * mScreenDensity);
            mContentView.setPadding(padding, 0, padding, 0); // Left, top, right, bottom      
        }
        
        mInflator.inflate(contentLayoutId , mContentView, true);
        setHouseholdData();
        
        // Ads follow the activity flag. When it is off, showAdvertising is not called and the ad
        // views keep their layout state.
        if (mContext.getAdsEnabled())
        {
            showAdvertising(true);
        }
    }
    
    public ViewGroup getContentView() {
        return mContentView;
    }
    
    /**
     * Returns zero before the first layout pass, since getWidth is zero until then.
     */
    public float getContentViewWidthInDp() {
        return mContentView.getWidth() / mScreenDensity;
    }
    
    /**
     * Does nothing without a household.
     */
    public void setHouseholdData() {
        
        final Household household = HouseholdProvider.getInstance(mContext).getHousehold();
        if(household != null)
        {
            setHouseholdName(household, R.id.family_name, true);
            // On large screens, don't display the photo if the ad unit is present
            if (!mIsLargeScreen || (mIsLargeScreen && !ConfigProvider.isAdvertisingEnabled(getContext())))
            {
                // The condition reduces to not large or ads disabled, so the photo is skipped only
                // on large screens with advertising enabled. It checks ConfigProvider, not the
                // activity ad flag used in setContentView.
                setHouseholdPhoto(household, R.id.household_photo, R.id.household_photo_progress);
            }
            
        }
    }
    
    public void setHouseholdName(final Household household, int idTextView, boolean upperCase) {
        TextView name = (TextView) findViewById(idTextView);
        if (name != null)
        {
            if (upperCase)
            {
                // In upper-case mode a null or empty name leaves the previous text, and
                // toUpperCase uses the default locale. The other mode sets the raw value, null
                // included.
                if(!StringUtils.isNullOrEmpty(household.getHouseholdName()))
                {
                    name.setText(household.getHouseholdName().toUpperCase());
                }
            }
            else
            {
                name.setText(household.getHouseholdName());
            }
        }
    }
    
    public void setHouseholdPhoto(final Household household, int idImageView, int idProgressView) {
        ImageView photo = (ImageView) findViewById(idImageView);
        if (photo != null)
        {
            String householdPhoto = household.getHouseholdPhoto();
            // A null photo reference skips the download and leaves the image as laid out; the
            // progress view passed on may be null if its id is absent.
            if (householdPhoto != null)
            {
                ImageDownloader downloader = new ImageDownloader(mContext, "mn");
                downloader.download(householdPhoto, photo, findViewById(idProgressView));
            }
        }
    }
      
    public boolean hasMainPageMenu()
    {
        // Equivalent to not large or having a left pane, so only large screens without a left pane
        // report no main menu.
        return !isLargeScreenDevice() || (isLargeScreenDevice() && hasLeftPane());
    }
    
    /**
     * Picks the ad slot from the screen mode, records its id and shape for the getters, then sets
     * the slot's visibility. Passing false tears the ads down.
     */
    public void showAdvertising(boolean show) {
        int viewState = show ? View.VISIBLE : View.GONE;
        mAdsEnabled = show;
        
        int containerId, adX;

        // Rectangle ad in the left pane when there is one, banner otherwise
        if (isLargeScreenDevice() && hasLeftPane())
        {
            mAdIdAIMatch = R.id.ad_left_pane_ai_match;
            mIsRectangleAd = true;
            containerId = R.id.ad_container_left_pane;
            adX = R.id.ad_x_left_pane;
            
            // Hide the photo and family name while the ad is shown
            View photo = mLeftPane.findViewById(R.id.household_photo);
            View name = mLeftPane.findViewById(R.id.family_name);
            // The household photo and name swap with the ad only when both exist in the left pane.
            if (photo != null && name != null)
            {
                int photoViewState = show ? View.GONE : View.VISIBLE;
                photo.setVisibility(photoViewState);
                name.setVisibility(photoViewState);
            }
        }
        else
        {
            mAdIdAIMatch = R.id.ad_banner_ai_match;
            mIsRectangleAd = false;
            containerId = R.id.ad_container;
            adX = R.id.ad_x;
        }

        View container = findViewById(containerId);
        if (container != null)
        {
            container.setVisibility(viewState);
            
            // Only show the X if the household is an upsell; always hide it with the ad
            View adxContainer = findViewById(adX);
            if (adxContainer != null)
            {
                boolean isUpsell = false;
                final Household household = HouseholdProvider.getInstance(getContext()).getHousehold();
                if(household != null)
                {
                    isUpsell = household.isUpsell();
                }

                // Showing sets the X only for upsell households and leaves it unchanged otherwise,
                // while hiding always hides it. For example, a non-upsell household with show true
                // keeps the X at its layout visibility.
                if (isUpsell  ||  !show)
                {
                    adxContainer.setVisibility(viewState);
                }
            }
            
            // Taken only when show is false, so this call can hide add_to_cozi but never shows it.
            if (!mAdsEnabled)
            {
                View addToCozi = findViewById(R.id.add_to_cozi);
                if (addToCozi != null)
                {
                    addToCozi.setVisibility(viewState);
                }
                
            }
        }

        // Same rule as above: the sponsorship bar is only ever hidden here, and this runs even
        // when the ad container is missing.
        if (!mAdsEnabled)
        {
            View sponsorshipBar = findViewById(R.id.sponsorship_bar_container);
            if (sponsorshipBar != null)
            {
                sponsorshipBar.setVisibility(viewState);
            }
        }
    }
    
    // Toolbar wrapper should be set and have only one child, which is the visible toolbar.
    // Note that you can cause problems by accidentally setting multiple toolbars here.
    public void setToolbarView(int toolbarLayoutId) {
        // The wrapper is looked up on the first call and cached for later ones.
        if (mToolbarWrap == null)
        {
            mToolbarWrap = (ViewGroup) findViewById(R.id.toolbar);
        }

        if (mToolbarWrap != null)
        {   
            // Inflating with attach set to true returns the wrapper, so mToolbarView holds the
            // wrapper and visibility changes apply to everything inside it.
            mToolbarView = mInflator.inflate(toolbarLayoutId, mToolbarWrap, true);
            setToolbarVisibility(true);
        }
    }
    
    public void setToolbarVisibility(boolean visible) {
        if (mToolbarView != null)
        {
            // INVISIBLE counts as not visible, so asking to hide an INVISIBLE toolbar leaves it
            // INVISIBLE; other hides use GONE.
            boolean viewStateVisible = mToolbarView.getVisibility() == View.VISIBLE;
            if (viewStateVisible != visible)
            {
                mToolbarView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
        
    }
    
    public ViewGroup getToolbarWrapper() {
        return mToolbarWrap;
    }
    
    /**
     * Bolds the matching menu label and focuses its row, skipping absent views. Labels bolded
     * earlier are never reset.
     */
    public void setCurrentPage(CurrentPage page)  {
        switch( page ) { 
            case Home:
                setAreaBold(R.id.main_button_home);
                getFocus (R.id.rowHome);
                break;
            case Calendar:
                setAreaBold(R.id.main_button_calendar);
                getFocus (R.id.rowCalendar);
                break;
            case ToDo:
                setAreaBold(R.id.main_button_todo);
                getFocus (R.id.rowTodo);
                break;
            case Shopping:
                setAreaBold(R.id.main_button_shopping);
                getFocus (R.id.rowShopping);
                break;
            case Journal:
                setAreaBold(R.id.main_button_journal);
                getFocus (R.id.rowJournal);
                break;
        }
    }
    
    private void getFocus(int resId) {
        View view = findViewById(resId);
        if (view != null)
        {
            view.requestFocus();
        }
    }
    
    private void setAreaBold(int resId) {
        
        TextView v = (TextView) findViewById(resId);
        if (v != null)
        {
            v.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }
    
    public void enableAddButton() {
        // Only ever shows the button; hiding is done through attribute 3 in the constructor.
        if (findViewById(R.id.btn_title_add) != null) 
        {
            findViewById(R.id.btn_title_add).setVisibility(View.VISIBLE);
        }
    }
    
    // Show/hide the progress wheel in the header
    public void setReloading(boolean isReloading) {
        if (isReloading)
        {
            // INVISIBLE keeps the wheel's space in the header. The view is not null-checked, so
            // the layout must contain it.
            findViewById(R.id.title_bar_progress).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.title_bar_progress).setVisibility(View.INVISIBLE);
        }
    }
    
    // Show/hide the in-area notification header
    public void setInAreaNotification(boolean show, int messageId, OnClickListener clickListener)
    {
        if (show)
        {
            TextView v = (TextView) findViewById(R.id.offline_header);
            v.setVisibility(View.VISIBLE);
            
            // Zero keeps the header's current text. The listener is replaced on every show, and a
            // null listener clears the previous one.
            if (messageId != 0)
            {
                v.setText(messageId);
            }

            v.setOnClickListener(clickListener);
        }
        else
        {
            findViewById(R.id.offline_header).setVisibility(View.GONE);
        }
    }
    
    /**
     * Container and separator toggle together, and each is skipped when absent.
     */
    public void setSubtitleVisibility(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
                
        if (mSubtitleContainer != null)
        {
            mSubtitleContainer.setVisibility(visibility);
        }
        View s = findViewById(R.id.subtitle_separator);
        if (s != null)
        {
            s.setVisibility(visibility);
        }
    }
    
    public void setSubtitle(String title, boolean subTitleClickable)
    {
        if (mSubtitleText != null)
        {
            // The flag is stored only when subtitle text exists, and it decides whether the arrow
            // beside the text is shown.
            mSubTitleClickable = subTitleClickable;
            setTextBesideArrow(mSubtitleText, mSubtitleArrow, title, mSubTitleClickable);
        }
    }
    
    public void setTitle(String title)
    {
        if (mTitleText != null)
        {
            if (mHasTitleArrow)
            {
                // Small screens pass an empty string to the arrow helper instead of the title;
                // large screens pass the title itself.
                String s = mIsLargeScreen ? title : "";
                setTextWithArrow(mTitleText, s);
            }
            else
            {
                mTitleText.setText(title);
            }
        }
    }
    
    private void setNavIcon(int resource)
    {
        ImageView view = (ImageView) findViewById(R.id.nav_icon);
        if (view != null)
        {
            view.setImageResource(resource);
        }
    }
    
    private void setTextWithArrow(TextView tv, String text) {
       
        ActivityUtils.setTextWithArrow(mContext, tv, text, mIsLargeScreen);
    }
    
    private void setTextBesideArrow(TextView tv, TextView tvArrow, String text, boolean showArrow) {
        ActivityUtils.setTextBesideArrow(mContext, tv, tvArrow, text, mIsLargeScreen, showArrow);
    }
    
    /**
     * Installed only when both the subtitle and the glow views exist.
     */
    private void setSubtitleTouchListener() {
        if (mSubtitleText != null && mOrangeGlow != null)
        {
            // Glow following touch
            mSubtitleText.setOnTouchListener(new View.OnTouchListener() {
                // Places the glow 40 px left of the touch, clipped to the view's horizontal span,
                // and 40 px above the view's top. With the view at x 50 and width 200, a touch at
                // 100 gives 60, at 70 gives 50 and at 300 gives 250.
                private void setGlowPosition(View v, MotionEvent event) {
                    // Center under finger, taking into account scrolling
                    int [] l =new int[2];
                    // Raw event coordinates are screen based, so clipping uses the view's
                    // on-screen location, which also accounts for scrolling.
                    v.getLocationOnScreen(l);
                    float x = event.getRawX() - 40; // Move over 40 to center on finger
                    if (x < l[0])
                    {
                        x = l[0]; // Clip to left side
                    }
                    else if (x > l[0] + v.getWidth())
                    {
                        x = l[0] + v.getWidth(); // Clip to right side
                    }
                    mOrangeGlow.setPosition(x, l[1] - 40);
                }
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {   
                    // Down shows the glow and move makes it follow the finger. Up fades it over
                    // 200 ms and then sets it INVISIBLE, and other actions leave it as is.
                    final int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN)
                    {
                        setGlowPosition(v, event);    
                        mOrangeGlow.setVisibility(View.VISIBLE);
                    }
                    else if (action == MotionEvent.ACTION_MOVE)
                    {
                        setGlowPosition(v, event);
                    }
                    else if (action == MotionEvent.ACTION_UP)
                    {
                        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                        alphaAnimation.setDuration(200);
                        alphaAnimation.setAnimationListener(new Animation.AnimationListener(){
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
                        mOrangeGlow.startAnimation(alphaAnimation);
                    }
                  
                    
                    // Returning false leaves the event unconsumed, so the subtitle's own click
                    // handling still runs.
                    return false;
                }
            });
        }
    }
    
    // Delegates to the hosting activity
    public void startActivity(Intent i) {
        mContext.startActivity(i);
    }
    
    /**
     * The first call builds the menu: five area items, a rule, birthdays when a household exists
     * and has an active subscription or is an upsell, then settings and about. Later calls only
     * show the cached menu, so the birthdays choice is not revisited.
     */
    public void openAreaChooser(View v) {
        if (mAreaList == null)
        {
            mAreaList = new ListWindow(mContext, v, false, mIsLargeScreen, false);
            mAreaList.setItemLayoutId(R.layout.list_window_icon_item);
            CobrandProvider cp = CobrandProvider.getInstance(mContext);
            
            int navHome = R.drawable.nav_home;
            int navCal = R.drawable.nav_calendar;
            int navTodo = R.drawable.nav_todo;
            int navShop = R.drawable.nav_shopping;
            int navJournal = R.drawable.nav_journal;
            // Gray variants replace all five area icons when the cobrand asks for them.
            if (cp.useGrayNavIcons())
            {
                navHome = R.drawable.nav_home_gray;
                navCal = R.drawable.nav_calendar_gray;
                navTodo = R.drawable.nav_todo_gray;
                navShop = R.drawable.nav_shopping_gray;
                navJournal = R.drawable.nav_journal_gray;
            }
            
            mAreaList.addItem(navHome, R.string.header_home,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mContext.onHomeClick(v);
                            // Each item runs its activity action first, then dismisses the menu
                            // after a 200 ms delay.
                            mAreaList.delayedDismiss(200);
                        }
                    });
            mAreaList.addItem(navCal, R.string.header_calendar,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mContext.performCalendarClick("Area Nav");
                            mAreaList.delayedDismiss(200);
                        }
                    });
            mAreaList.addItem(navTodo, R.string.header_to_do_lists,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mContext.performToDoClick("Area Nav");
                            mAreaList.delayedDismiss(200);
                        }
                    });
            mAreaList.addItem(navShop, R.string.header_shopping_lists,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mContext.performShoppingClick("Area Nav");
                            mAreaList.delayedDismiss(200);
                        }
                    });
            mAreaList.addItem(navJournal, R.string.header_journal,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mContext.performJournalClick("Area Nav");
                            mAreaList.delayedDismiss(200);
                        }
                    });
            mAreaList.addOrangeRule();
            
            Household household = HouseholdProvider.getInstance(mContext).getHousehold();
            if (household != null) {
                Subscription sub = SubscriptionProvider.getInstance(mContext).getSubscription();
                if ((sub != null && sub.isActive()) || household.isUpsell()) {
                    mAreaList.addItem(R.string.button_birthdays, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mContext.performBirthdaysClick("Area Nav");
                            mAreaList.delayedDismiss(200);
                        }
                    }, R.drawable.new_badge);
                }
            }
            
            mAreaList.addItem(R.string.button_main_settings,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mContext.performSettingsClick("Area Nav");
                            mAreaList.delayedDismiss(200);
                        }
                    });
            mAreaList.addItem(R.string.button_about_cozi,
                    new View.OnClickListener() {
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
     * BOTTOM_TOP puts the first color at the bottom edge and fades to the second at the top;
     * nothing happens without a title row.
     */
    public void setBackgroundColorGradient(int bottomColor, int topColor) {
        if (mTitleRow != null)
        {
            int [] colors;
            colors = new int[] { bottomColor, topColor };
            GradientDrawable g = new GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP, colors);
            mTitleRow.setBackgroundDrawable(g);
        }
    }
    
    /**
     * Checks the keyboard state after every layout, but reports only when the layout changed and
     * the state differs from the last report.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Notify the activity when the soft keyboard state changes
        boolean keyboardIsUp = ActivityUtils.isSoftkeyboardShowing(mContext, this);
        if (changed && keyboardIsUp != mKeyboardIsUp)
        {
            mKeyboardIsUp = keyboardIsUp;
            // Posting defers the activity callback until after this layout pass. The runnable
            // reads the field when it runs, so it reports the latest stored state.
            Handler h = new Handler();
            h.post(new Runnable(){
                @Override
                public void run() {
                    mContext.keyboardStateChanged(mKeyboardIsUp);      
                }
            });
        }
    }
    
    /**
     * Acts only while ads are shown. Hiding hides the ad toolbar and X and pauses the activity's
     * ad thread. Showing restores the toolbar, restores the X only for upsell households, toggles
     * the banner container only on large screens without a left pane, and unpauses the thread.
     */
    public void updateToolbar(boolean hide) {
        
        if (mAdsEnabled)
        {
            int viewState = hide ? View.GONE : View.VISIBLE;
            View v = findViewById(R.id.ad_toolbar);
            if (v != null)
            {
                v.setVisibility(viewState);
            }
            v = findViewById(R.id.ad_x);
            Household household = HouseholdProvider.getInstance(getContext()).getHousehold();
            // Hiding always hides the X, while showing restores it only for an upsell household,
            // matching the rule in showAdvertising.
            if (v != null && (hide || (household != null && household.isUpsell())))
            {
                v.setVisibility(viewState);
            }
            
            // Only the large-screen banner layout toggles its container here; the left pane
            // rectangle container keeps its state.
            if (mIsLargeScreen && !mHasLeftPane)
            {
                v = findViewById(R.id.ad_container);
                if (v != null)
                {
                    v.setVisibility(viewState);
                }
            }
            
            mContext.setAdvertisingThreadPaused(hide);
        }
    }
}
