/*
 * Builds the shared page frame for an activity as a RelativeLayout: title bar, optional subtitle,
 * a left pane and an above pane on large screens, a content frame, a toolbar slot, ad containers
 * and cobrand branding. The constructor reads styled attributes, inflates the page layout and
 * picks the large-screen or small-screen title setup. A large screen is detected by whether the
 * inflated layout contains the above pane. Cobrand logos and backgrounds are decoded from app
 * files on a background task and applied on the UI thread through small callbacks. The host
 * activity later calls setContentView to add the page body, which also loads household data and,
 * when the host enables them, shows ads.
 */
package com.cyrazo.android.widget;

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

import com.cyrazo.android.R;
import com.cyrazo.android.activity.CoziBaseActivity;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.data.ConfigProvider;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.data.SubscriptionProvider;
import com.cyrazo.android.lib.ImageDownloader;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.Subscription;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.StringUtils;

import java.io.File;

public class PageLayout extends RelativeLayout {

    private static final String LOG = "pageLayout";
    /**
     * Width in dips that a landscape large screen must exceed to get a real left pane, e.g. 1280
     * px at density 1.5 is about 853 dips and qualifies, while the same pixels at density 2.0 give
     * 640 dips and do not.
     */
    private static final float sContentWidthThreshold = 800; // width in dips

    private LayoutInflater mInflator;
    private CoziBaseActivity mContext;
    private TextView mTitleText;
    private TextView mSubtitleText;
    private TextView mSubtitleArrow;
    private ViewGroup mSubtitleContainer;
    /**
     * Set from a styled attribute. When true, the title has no arrow and is not clickable, the add
     * button starts hidden, and the subtitle visibility and touch setup are skipped.
     */
    private boolean mSimpleCenteredTitle;
    /**
     * Keyboard state last seen in onLayout, so the host is told only when it actually flips.
     */
    private boolean mKeyboardIsUp = false;
    private boolean mSubTitleClickable = true;
    /**
     * Set by setToolbarView; while null, setToolbarVisibility does nothing.
     */
    private View mToolbarView = null;
    private boolean mHasTitleArrow = true;
    private boolean mPreventFocusLeftPane;
    /**
     * Created lazily by the first openAreaChooser call and reused afterwards.
     */
    private ListWindow mAreaList = null;
    private View mTitleRow;

    /**
     * True when the inflated page layout contains the above pane view, so the layout resource
     * chosen for the device decides this flag.
     */
    private boolean mIsLargeScreen;
    private boolean mHasLeftPane = false;
    /**
     * Screen density and pixel size, captured once at construction; isLandScape and the left-pane
     * decision use these values.
     */
    private final float mScreenDensity;
    private final float mScreenWidth;
    private final float mScreenHeight;

    private ViewGroup mAbovePane;
    private ViewGroup mLeftPane;
    private ViewGroup mContentView;

    private ViewGroup mToolbarWrap;
    /**
     * Last value passed to showAdvertising. It gates updateToolbar and the hiding of the add and
     * sponsorship views.
     */
    private boolean mAdsEnabled = false;
    /**
     * View id picked by showAdvertising for the current ad placement; it stays 0 until that method
     * runs.
     */
    private int mAdIdAIMatch;
    private boolean mIsRectangleAd;
    /**
     * Glow image that follows the finger on the subtitle; see setSubtitleTouchListener.
     */
    private final MoveImageView mOrangeGlow;

    /**
     * Pages known to setCurrentPage; only the first five highlight a menu entry, while Config and
     * SubPage change nothing.
     */
    public enum CurrentPage {
        Home, Calendar, ToDo, Shopping, Journal, Config, SubPage
    }

    /**
     * Order matters here: attributes are read before inflating, page_layout is inflated before any
     * lookup, screen metrics are taken before setupLargeScreenElements needs them, and on small
     * screens the title bar is inflated before title_text is looked up. The TypedArray stays open
     * until the end because later branches still read from it.
     */
    public PageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be the app's base activity type, otherwise this cast throws
        // ClassCastException.
        mContext = (CoziBaseActivity) context;
        mInflator = mContext.getLayoutInflater();

        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.PageLayout, 0, 0);
        mSimpleCenteredTitle = a.getBoolean(2, false);
        // The field's "= 0" initializer runs right after super(), before this line, so the
        // attribute value is not overwritten.
        mContentPadding = a.getInt(5, 0);
        mPreventFocusLeftPane = a.getBoolean(6, false);

        mInflator.inflate(R.layout.page_layout, this, true);

        mOrangeGlow = (MoveImageView) findViewById(R.id.orange_glow);

        mAbovePane = (ViewGroup) findViewById(R.id.above_pane_large);
        mLeftPane = (ViewGroup) findViewById(R.id.left_pane_scroll);
        if (mLeftPane != null && mLeftPane instanceof CoziScrollView)
            ((CoziScrollView)mLeftPane).setPreventFocus(mPreventFocusLeftPane);


        // A large screen is inferred purely from the presence of the above pane in page_layout.
        mIsLargeScreen = null!=mAbovePane;

        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        mScreenDensity = metrics.density;
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;

        if (isLargeScreenDevice()) {

            mTitleText = (TextView) findViewById(R.id.title_text);
            setupLargeScreenElements();

        } else {

            // Small screens inflate one of two title bar layouts into the title table. title_text
            // is looked up only afterwards, because it lives inside that inflated bar.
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

        // Simple titles drop the arrow and clicking; the add button is revealed only if the
        // attribute explicitly says not to hide it.
        if (mSimpleCenteredTitle) {

            mHasTitleArrow = false;
            if (mTitleText != null) {
                mTitleText.setClickable(false);
            }
            // the add button is hidden by default on simple centered titles
            boolean hideAddButton = a.getBoolean(3, true);
            if (!hideAddButton) {
                View btnTitleAdd = findViewById(R.id.btn_title_add);
                if (btnTitleAdd != null) {
                    btnTitleAdd.setVisibility(View.VISIBLE);
                }
            }
        } else {

            // On full titles the same attribute defaults to false instead, so here the add button
            // stays unless hiding is requested.
            boolean hideAddButton = a.getBoolean(3, false);
            if (hideAddButton) {
                findViewById(R.id.btn_title_add).setVisibility(View.GONE);
            }
            // The attribute means hide, so it is inverted before being passed to
            // setSubtitleVisibility.
            boolean hideSubTitle = a.getBoolean(4, false);
            setSubtitleVisibility(!hideSubTitle);
            setSubtitleTouchListener();

        }

        // Index 0 is used as the title string. The nav icon is set only when a title is given, and
        // it falls back to the white home icon when no resource is supplied.
        String title = a.getString(0);
        if (null != title && null != mTitleText) {
            setTitle(title);

            int navIconResId = a.getResourceId(1,
                    R.drawable.navbar_white_home);
            setNavIcon(navIconResId);
        }

        setupCobrand(false);

        // Recycled only after the last attribute read above.
        a.recycle();
    }

    /**
     * Does nothing for a null or empty path. Otherwise each call starts its own SetBitmapTask, and
     * the callback runs later on the UI thread only if decoding produced a drawable.
     */
    protected void getBitmapDrawable(String imageFilePath, ApplyBitmapDrawable applyBitmapDrawable) {

        if(!StringUtils.isNullOrEmpty(imageFilePath)) {
            new SetBitmapTask(applyBitmapDrawable).execute(imageFilePath);
        }
    }

    /**
     * Applies branding in a fixed order: header gradient, Gold logos, preload logo, then for any
     * cobrand other than the built-in id, file-based logos and background, followed by text
     * colors. Later steps can override earlier ones; for example a preload cobrand replaces the
     * Gold logo, and an async file logo can replace both once decoded.
     */
    public void setupCobrand(boolean isOnStart) {

        CobrandProvider cobrand = CobrandProvider.getInstance(getContext());
        Household household = HouseholdProvider.getInstance(getContext()).getHousehold();

        // Without a household, the Gold case is skipped and a null look-and-feel string is passed
        // to the file name lookups.
        boolean isCoziGold = false;
        String lookAndFeelString = null;
        if (null != household) {
            isCoziGold = household.isCoziGold();
            lookAndFeelString = household.getLookAndFeelString();
        }

        if (mTitleRow != null) {
            // The stop color is passed first; with BOTTOM_TOP orientation the first color sits at
            // the bottom, so the start color ends up at the top.
            setBackgroundColorGradient(cobrand.getHeaderGradientStop(),
                    cobrand.getHeaderGradientStart());
        }

        final ImageView cobrand_logo = (ImageView) findViewById(R.id.logo);
        final ImageView cozi_logo2 = (ImageView) findViewById(R.id.logo_2);

        String coziLogoFile = cobrand.getCoziLogoFileName(lookAndFeelString);

        if (isCoziGold) {
            if (cobrand_logo != null) {
                cobrand_logo.setImageResource(R.drawable.cozigold_logo);
            }
            if (cozi_logo2 != null) {
                cozi_logo2.setImageResource(R.drawable.cozigold_logo);
            }
        }

        if (cobrand.isPreload()) {
            if (cobrand_logo != null) {
                ActivityUtils.setImageResource(cobrand_logo, cobrand.getCobrandLogoResource());
            }
            if (cozi_logo2 != null) {
                cozi_logo2.setVisibility(View.VISIBLE);
            }
        }
        // Every step inside this block runs only for cobrands whose id differs from the literal
        // compared here.
        if (!"COZI".equals(cobrand.getCobrandId())) {

            String cobrandLogoFileName = cobrand.getCobrandLogoFileName(lookAndFeelString);
            if (!StringUtils.isNullOrEmpty(cobrandLogoFileName)) {

                if (cobrand_logo != null) {
                    getBitmapDrawable(cobrandLogoFileName, new ApplyBitmapDrawable() {
                        @Override
                        public void applyBitmapDrawable(BitmapDrawable bitmapDrawable) {
                            cobrand_logo.setImageDrawable(bitmapDrawable);
                        }
                    });
                }

                if (cozi_logo2 != null) {
                    cozi_logo2.setVisibility(View.VISIBLE);

                    ImageView ivDivider = (ImageView) findViewById(R.id.titlebar_divider);
                    // The divider between the two logos is shown only when there is no left pane.
                    if (null != ivDivider && !mHasLeftPane) {
                        ivDivider.setVisibility(View.VISIBLE);
                    }

                    getBitmapDrawable(coziLogoFile, new ApplyBitmapDrawable() {
                        @Override
                        public void applyBitmapDrawable(BitmapDrawable bitmapDrawable) {
                            cozi_logo2.setAdjustViewBounds(true);
                            cozi_logo2.setImageDrawable(bitmapDrawable);
                        }
                    });
                }
            }
            // The solid color is set first. If a tile image decodes, setBackgroundDrawable later
            // replaces it.
            setBackgroundColor(cobrand.getBackgroundColor());
            // Captured as a final local so the async callback can read it.
            final boolean tileBackgroundImage = cobrand.tileBackgroundImage();
            // The tile image is skipped only when the host is an edit activity and the cobrand has
            // a background color; an edit activity without one still gets the tile.
            if (!mContext.isEditActivity() || !cobrand.isBackgroundColorAvailable()) {
                getBitmapDrawable(cobrand.getBackgroundTileFileName(), new ApplyBitmapDrawable() {
                    @Override
                    public void applyBitmapDrawable(BitmapDrawable bitmapDrawable) {
                        if (tileBackgroundImage) {
                            bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        }
                        setBackgroundDrawable(bitmapDrawable);
                    }
                });
            }
            ActivityUtils.setBackgroundHighlight(cobrand, mSubtitleContainer);
        }

        // Subtitle and arrow colors are changed only on large screens and only when both views
        // exist.
        if (null != mSubtitleText && null != mSubtitleArrow && isLargeScreenDevice()) {
            int todayTextColor = cobrand.getTodayTextColor();
            mSubtitleText.setTextColor(todayTextColor);
            mSubtitleArrow.setTextColor(todayTextColor);
        }

        TextView tvEditHeader = (TextView) findViewById(R.id.edit_header);
        if (null != tvEditHeader) {
            tvEditHeader.setTextColor(cobrand.getTodayTextColor());
        }
    }

    /**
     * Callback that receives a decoded drawable on the UI thread.
     */
    private interface ApplyBitmapDrawable {
        void applyBitmapDrawable(BitmapDrawable bitmapDrawable);
    }

    /**
     * Decodes a file from the app's private files directory on a background thread and passes the
     * result to mApply in onPostExecute, which runs on the UI thread.
     */
    private class SetBitmapTask extends AsyncTask<String, Void, BitmapDrawable> {

        private final ApplyBitmapDrawable mApply;

        public SetBitmapTask(ApplyBitmapDrawable applyBitmapDrawable) {
            mApply = applyBitmapDrawable;
        }

        @Override
        protected BitmapDrawable doInBackground(String... params) {
            BitmapDrawable bgDrawable = null;

            String imageFilePath = params[0];
            try{
                // Display metrics set the drawable's target density, so the bitmap is scaled for
                // this screen.
                DisplayMetrics dm = new DisplayMetrics();
                WindowManager m = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                m.getDefaultDisplay().getMetrics(dm);

                // getFileStreamPath resolves a bare file name inside the app's files directory and
                // throws IllegalArgumentException for names containing a path separator; the catch
                // below also covers that.
                File file = mContext.getFileStreamPath(imageFilePath);
                if (file != null && file.exists()) {
                    String absoluteFilePath = file.getAbsolutePath();

                    bgDrawable = new BitmapDrawable(getResources(), absoluteFilePath);
                    bgDrawable.setTargetDensity(dm);
                }
            } catch (Throwable ex) {
                // BitmapFactory in BitmapDrawable constructor can throw RuntimeException
                LogUtils.log(LOG, "Error creating bitmap drawable", ex);
            }

            return bgDrawable;
        }

        @Override
        protected void onPostExecute(BitmapDrawable bgDrawable) {
            // A missing file or failed decode leaves null, so the callback is not invoked and the
            // view keeps what it had.
            if (bgDrawable != null) {
                mApply.applyBitmapDrawable(bgDrawable);
            }
        }
    }

    public boolean isLargeScreenDevice() {
        return mIsLargeScreen;
    }

    public boolean isRectangleAd() {
        return mIsRectangleAd;
    }

    /**
     * Uses the construction-time pixel sizes; a square screen counts as not landscape.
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

    private void setupLargeScreenElements() {
        // Example: landscape 1920x1200 px at density 2.0 gives 960 dips, which exceeds 800, so a
        // left pane is used. Portrait never gets one.
        mHasLeftPane = isLandScape() && (mScreenWidth / mScreenDensity) > sContentWidthThreshold;
        ViewGroup backGlowFrame = (ViewGroup) findViewById(R.id.background_glow_frame);
        if (mHasLeftPane) {
            // Left-pane layout: the glow sits on the left and the full left pane is inflated into
            // the scroll view. Simple-titled pages hide its main menu list.
            mInflator.inflate(R.layout.background_glow_left, backGlowFrame, true);
            mInflator.inflate(R.layout.left_pane, mLeftPane, true);
            if (mSimpleCenteredTitle) {
                View mainMenuList = findViewById(R.id.main_menu_list);
                if (mainMenuList != null) {
                    mainMenuList.setVisibility(View.GONE);
                }
            }
        } else {
            // Without a left pane, a spacer fills the pane slot, the glow goes to the right, and
            // the logo and the title (non-simple only) are made visible here.
            View logo = findViewById(R.id.logo);
            logo.setVisibility(View.VISIBLE);
            mInflator.inflate(R.layout.background_glow_right, backGlowFrame, true);
            mInflator.inflate(R.layout.left_pane_spacer, mLeftPane, true);
            if (!mSimpleCenteredTitle) {
                mTitleText.setVisibility(View.VISIBLE);
            }
        }
    }

    public View setAbovePaneView(int resource, boolean shouldRemoveView) {
        return setHeaderView(R.id.above_pane_content, resource, shouldRemoveView);
    }

    public View setWhitePaneHeaderView(int resource, boolean shouldRemoveView) {
        return setHeaderView(R.id.white_pane_header, resource, shouldRemoveView);
    }

    /**
     * Returns null when the container id is absent. Because inflate is called with attachToRoot
     * true, the returned view is the container itself, not the inflated child.
     */
    private View setHeaderView(int id, int resource, boolean shouldRemoveChildren) {
        View view = null;
        ViewGroup vg = (ViewGroup) findViewById(id);
        if (vg != null) {
            if (shouldRemoveChildren) {
                vg.removeAllViews();
            }
            view = mInflator.inflate(resource, vg, true);
        }
        return view;
    }

    // horizontal content padding in dips, read from the layout attributes
    private int mContentPadding=0;
    /**
     * Padding is converted from dips to pixels and truncated, e.g. 10 dips at density 1.25 gives
     * 12 px. Each call appends another inflated layout to the content frame without removing
     * earlier ones.
     */
    public void setContentView(int resource) {
        if (mContentPadding > 0) {
            int padding = (int)(mContentPadding * mScreenDensity);
            mContentView.setPadding(padding, 0, padding, 0);
        }
        mInflator.inflate(resource, mContentView, true);
        setHouseholdData();
        if (mContext.getAdsEnabled()) {
            showAdvertising(true);
        }
    }

    public ViewGroup getContentView() {
        return mContentView;
    }

    public float getContentViewWidthInDp() {
        // Returns 0 before the first layout pass, since the view width is still 0 then.
        return (float)mContentView.getWidth() / mScreenDensity;
    }

    /**
     * Does nothing when no household is available.
     */
    public void setHouseholdData() {
        Household household = HouseholdProvider.getInstance(mContext).getHousehold();
        if (null != household) {
            setHouseholdName(household, R.id.family_name, true);

            // on large screens with advertising enabled the household photo is not loaded
            if (!mIsLargeScreen || !ConfigProvider.isAdvertisingEnabled(getContext()))
            	setHouseholdPhoto(household, R.id.household_photo, R.id.household_photo_progress);
        }
    }

    /**
     * With upper set, an empty or null name leaves the view's current text untouched; without it,
     * the name is set as is, even when null.
     */
    public void setHouseholdName(Household household, int nameResId, boolean upper) {
        TextView familyName = (TextView) findViewById(nameResId);
        if (familyName != null) {
            if (upper) {
                if (!StringUtils.isNullOrEmpty(household.getHouseholdName())) {
                    familyName.setText(household.getHouseholdName().toUpperCase());
                }
            } else {
                familyName.setText(household.getHouseholdName());
            }
        }
    }

    /**
     * Starts a download into the photo view, using the given progress view; nothing happens when
     * the view is missing or the photo URL is null.
     */
    public void setHouseholdPhoto(Household household, int photoResId, int photoProgressId) {
        ImageView householdPhotoImg = (ImageView) findViewById(photoResId);
        if (householdPhotoImg != null) {
            String photoUrl = household.getHouseholdPhoto();
            if (photoUrl != null) {
                ImageDownloader imageDownloader = new ImageDownloader(mContext, "mn");
                imageDownloader.download(photoUrl, householdPhotoImg, findViewById(photoProgressId));
            }
        }
    }

    /**
     * False only on a large screen without a left pane.
     */
    public boolean hasMainPageMenu() {
        return !isLargeScreenDevice() || isLargeScreenDevice() && hasLeftPane();
    }

    /**
     * Chooses the ad placement from the pane layout: a rectangle ad in the left pane when there is
     * one, otherwise the banner. It records the matching id for getAdIdAIMatch, then toggles the
     * chosen container, the ad_x view and the ad-related extras.
     */
    public void showAdvertising(boolean show) {

        int visibility = show ? View.VISIBLE : View.GONE;
        int adContainerId, adxId;

        mAdsEnabled = show;

        if (isLargeScreenDevice() && hasLeftPane()) {
            mAdIdAIMatch = R.id.ad_left_pane_ai_match;
            mIsRectangleAd = true;
            adContainerId = R.id.ad_container_left_pane;
            adxId = R.id.ad_x_left_pane;

            View hhPhoto = mLeftPane.findViewById(R.id.household_photo);
            View hhName = mLeftPane.findViewById(R.id.family_name);
            if (hhPhoto != null && hhName != null) {
                // In the left pane, ads and the household photo and name take turns: showing ads
                // hides them, and hiding ads shows them again.
                int nPhotoVisibility = show ? View.GONE : View.VISIBLE;
                hhPhoto.setVisibility(nPhotoVisibility);
                hhName.setVisibility(nPhotoVisibility);
            }
        } else {
            mAdIdAIMatch = R.id.ad_banner_ai_match;
            mIsRectangleAd = false;
            adContainerId = R.id.ad_container;
            adxId = R.id.ad_x;
        }
        View adContainer = findViewById(adContainerId);
        if (adContainer != null) {
            adContainer.setVisibility(visibility);

            // the 'ad_x' view is only shown for upsell households, but always hidden with the ads
            View ad_x = findViewById(adxId);
            if (ad_x != null) {
                boolean bUpsell = false;
                Household hh = HouseholdProvider.getInstance(getContext()).getHousehold();
                if (hh != null)
                    bUpsell = hh.isUpsell();
                // When showing ads for a household that is not upsell, ad_x is left in whatever
                // state it already had.
                if (bUpsell || !show)
                    ad_x.setVisibility(visibility);
            }

            // Remove the AddToCozi button if ads are disabled
            if (!mAdsEnabled) {
                // This block runs only when ads are disabled, so here visibility is always GONE;
                // it hides the view and never shows it.
                View add_to_cozi = findViewById(R.id.add_to_cozi);
                if (add_to_cozi != null) {
                    add_to_cozi.setVisibility(visibility);
                }
            }
        }

        // Remove sponsorship bar if ads are disabled
        if (!mAdsEnabled) {
            // As above, this can only hide the sponsorship bar.
            View sponsorshipBar = findViewById(R.id.sponsorship_bar_container);
            if (sponsorshipBar != null) {
                sponsorshipBar.setVisibility(visibility);
            }
        }
    }

    /**
     * The toolbar container is looked up once and cached. When it is absent, nothing is inflated
     * and mToolbarView stays null.
     */
    public void setToolbarView(int resource) {
        if (null == mToolbarWrap) {
            mToolbarWrap = (ViewGroup) findViewById(R.id.toolbar);
        }
        if (null != mToolbarWrap) {
            // With attachToRoot true, inflate returns the wrapper, so mToolbarView is the toolbar
            // container and visibility toggles the whole container.
            mToolbarView = mInflator.inflate(resource, mToolbarWrap, true);
            setToolbarVisibility(true);
        }
    }

    /**
     * Only VISIBLE counts as visible, so hiding an INVISIBLE view changes it to GONE, while
     * showing sets VISIBLE.
     */
    public void setToolbarVisibility(boolean visible) {

        if (null != mToolbarView) {
            boolean isVisible = mToolbarView.getVisibility() == View.VISIBLE;
            if (isVisible != visible) {
                mToolbarView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    public ViewGroup getToolbarWrapper() {
        return mToolbarWrap;
    }

    /**
     * Bolds the page's menu label and requests focus on its row; views missing from the current
     * layout are skipped.
     */
    public void setCurrentPage(CurrentPage currentPage) {

        switch (currentPage) {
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
        case SubPage:
        case Config:
        default:
            break;

        }
    }

    private void getFocus(int resourceId) {
        View row = findViewById(resourceId);
        if (row != null) {
            row.requestFocus();
        }
    }

    private void setAreaBold(int resourceId) {
        TextView lblArea = (TextView) findViewById(resourceId);
        if (lblArea != null) {
            lblArea.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    public void enableAddButton() {
        if (null != findViewById(R.id.btn_title_add)) {
            findViewById(R.id.btn_title_add).setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the progress view's space in the title bar. The progress
     * view must exist in the layout.
     */
    public void setReloading(boolean isReloading) {

        if (isReloading) {
            findViewById(R.id.title_bar_progress).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.title_bar_progress).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Passing stringId 0 keeps the current text. The click listener is replaced on every call that
     * shows the header.
     */
    public void setInAreaNotification(boolean visible, int stringId, View.OnClickListener listener) {
        if (visible) {
            TextView vg = (TextView) findViewById(R.id.offline_header);
            vg.setVisibility(View.VISIBLE);

            if (stringId != 0) {
                vg.setText(stringId);
            }

            vg.setOnClickListener(listener);
        } else {
            findViewById(R.id.offline_header).setVisibility(View.GONE);
        }
    }

    /**
     * The subtitle container and its separator are always shown or hidden together.
     */
    public void setSubtitleVisibility(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;

        // hide the above subtitle container if needed
        if (null != mSubtitleContainer) {
            mSubtitleContainer.setVisibility(visibility);
        }
        View vg = findViewById(R.id.subtitle_separator);
        if (null != vg) {
            vg.setVisibility(visibility);
        }
    }

    /**
     * Stores the clickable flag and draws the arrow only when clickable; nothing happens when the
     * layout has no subtitle view.
     */
    public void setSubtitle(String title, boolean isClickable) {
        if (mSubtitleText != null) {
            mSubTitleClickable = isClickable;

            setTextBesideArrow(mSubtitleText, mSubtitleArrow, title, mSubTitleClickable);
        }
    }

    /**
     * With an arrow on small screens, the text is blanked so only the arrow is drawn; large
     * screens draw the text with the arrow, and arrowless titles get plain text.
     */
    public void setTitle(String title) {
        if (mTitleText != null) {

            if (mHasTitleArrow) {
                if (!isLargeScreenDevice()) {
                    title = "";
                }
                setTextWithArrow(mTitleText, title);
            } else {
                mTitleText.setText(title);
            }
        }
    }

    private void setNavIcon(int navIconResId) {

        ImageView ivNavIcon = (ImageView)this.findViewById(R.id.nav_icon);
        if (null != ivNavIcon) {
            ivNavIcon.setImageResource(navIconResId);
        }
    }

    private void setTextWithArrow(TextView tv, String text) {
        ActivityUtils.setTextWithArrow(mContext, tv, text, mIsLargeScreen);
    }

    private void setTextBesideArrow(TextView tv, TextView tvArrow, String text, boolean drawArrow) {
        ActivityUtils.setTextBesideArrow(mContext, tv, tvArrow, text, mIsLargeScreen, drawArrow);
    }

    /**
     * Installed only when both the subtitle and the glow view exist. Down places and shows the
     * glow, move keeps it under the finger, and up fades it out.
     */
    private void setSubtitleTouchListener() {

        if (null != mSubtitleText && null != mOrangeGlow) {
            mSubtitleText.setOnTouchListener(new View.OnTouchListener() {

                private void setGlowPosition(View view, MotionEvent evt) {

                    int[] location = new int[2];
                    view.getLocationOnScreen(location);

                    // keep the glow within the horizontal bounds of the touched view
                    float x = evt.getRawX() - 40;
                    // Clamps x to the view's horizontal span. Example: a view at x=100 that is 300
                    // wide; a raw x of 80 gives 40, which becomes 100, and a raw x of 500 gives
                    // 460, which becomes 400.
                    x = x < location[0] ? location[0] : x > location[0] + view.getWidth() ? location[0] + view.getWidth() : x;
                    // The glow is placed 40 px above the top of the touched view.
                    mOrangeGlow.setPosition(x, location[1] - 40);
                }

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch(event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        AlphaAnimation anim = new AlphaAnimation(1, 0);
                        anim.setDuration(200);

                        anim.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {}

                            @Override
                            public void onAnimationRepeat(Animation animation) {}

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                // Without fillAfter, an AlphaAnimation restores full opacity when
                                // it ends, so the glow must be hidden explicitly here.
                                mOrangeGlow.setVisibility(View.INVISIBLE);
                            }
                        });

                        mOrangeGlow.startAnimation(anim);

                        break;
                    case MotionEvent.ACTION_DOWN:
                        setGlowPosition(v, event);
                        mOrangeGlow.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        setGlowPosition(v, event);
                        break;
                    }

                    // Returning false leaves the touch unconsumed, so the subtitle's normal click
                    // handling still runs.
                    return false;
                }
            });
        }
    }

    public void startActivity(Intent intent) {
        mContext.startActivity(intent);
    }

    /**
     * The list is built once with the first call's anchor view and options, then only re-shown on
     * later calls. Every item runs a host activity action and then asks the list to dismiss after
     * a delay of 200.
     */
    public void openAreaChooser(View v) {
        if (null == mAreaList) {
            mAreaList = new ListWindow(mContext, v, false, isLargeScreenDevice(), false);
            mAreaList.setItemLayoutId(R.layout.list_window_icon_item);

            // check for cobrand-based icons
            CobrandProvider cobrand = CobrandProvider.getInstance(mContext);
            // The cobrand chooses gray or regular icons for the five area entries.
            boolean grayIcons = cobrand.useGrayNavIcons();
            int homeResourceId = R.drawable.nav_home;
            int calendarResourceId = R.drawable.nav_calendar;
            int todoResourceId = R.drawable.nav_todo;
            int shoppingResourceId = R.drawable.nav_shopping;
            int journalResourceId = R.drawable.nav_journal;
            if (grayIcons) {
                homeResourceId = R.drawable.nav_home_gray;
                calendarResourceId = R.drawable.nav_calendar_gray;
                todoResourceId = R.drawable.nav_todo_gray;
                shoppingResourceId = R.drawable.nav_shopping_gray;
                journalResourceId = R.drawable.nav_journal_gray;
            }

            // nav items
            mAreaList.addItem(homeResourceId, R.string.header_home, new View.OnClickListener() {
                public void onClick(View v) {
                    mContext.onHomeClick(v);
                    mAreaList.delayedDismiss(200);
                }
            });

            mAreaList.addItem(calendarResourceId, R.string.header_calendar, new View.OnClickListener() {
                public void onClick(View v) {
                    mContext.performCalendarClick("Area Nav");
                    mAreaList.delayedDismiss(200);
                }
            });

            mAreaList.addItem(todoResourceId, R.string.header_to_do_lists, new View.OnClickListener() {

                public void onClick(View v) {
                    mContext.performToDoClick("Area Nav");
                    mAreaList.delayedDismiss(200);
                }
            });

            mAreaList.addItem(shoppingResourceId, R.string.header_shopping_lists,
                    new View.OnClickListener() {

                        public void onClick(View v) {
                            mContext.performShoppingClick("Area Nav");
                            mAreaList.delayedDismiss(200);
                        }
                    });

            mAreaList.addItem(journalResourceId, R.string.header_journal,
                    new View.OnClickListener() {

                        public void onClick(View v) {
                            mContext.performJournalClick("Area Nav");
                            mAreaList.delayedDismiss(200);
                        }
                    });
            mAreaList.addOrangeRule();
            Household hh = HouseholdProvider.getInstance(mContext).getHousehold();
            if (null != hh) {
                Subscription sub = SubscriptionProvider.getInstance(mContext).getSubscription();
                // The birthdays entry needs a household plus either an active subscription or
                // upsell status. It is checked only when the list is first built.
                if ((null != sub && sub.isActive()) || hh.isUpsell()) {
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
        // show regardless if already visible
        mAreaList.show();
    }

    public void onTitleClick(View v) {
        openAreaChooser(v);
    }

    /**
     * color1 goes to the bottom and color2 to the top of the title row; nothing happens when there
     * is no title row.
     */
    public void setBackgroundColorGradient(int color1, int color2) {

        if (mTitleRow != null) {
            int[] colors = new int[2];
            colors[0] = color1;
            colors[1] = color2;
            GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
            mTitleRow.setBackgroundDrawable(g);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);

        // Checked after the superclass lays out children, so the keyboard test sees the new size.
        boolean keyboardIsUp = ActivityUtils.isSoftkeyboardShowing(mContext, this);

        // Reports only when the layout changed and the keyboard state differs from the last stored
        // value, which prevents duplicate notifications.
        if (changed && keyboardIsUp != mKeyboardIsUp) {
            mKeyboardIsUp = keyboardIsUp;

            // notify the keyboard state change outside the current layout pass
            Handler h = new Handler();
            h.post(new Runnable() {
                public void run() {
                    mContext.keyboardStateChanged(mKeyboardIsUp);
                }
            });
        }
    }

    /**
     * Does nothing unless ads were last enabled. Hiding always hides ad_x, but showing restores it
     * only for upsell households. On large screens without a left pane the ad container follows
     * too, and the host's ad thread is paused while hidden.
     */
    public void updateToolbar(boolean hide) {
        if (mAdsEnabled) {
            int visibility = hide ? View.GONE : View.VISIBLE;
            View toolbar = findViewById(R.id.ad_toolbar);
            if (toolbar != null) {
                toolbar.setVisibility(visibility);
            }
            View adX = findViewById(R.id.ad_x);
            if (adX != null) {
                Household hh = HouseholdProvider.getInstance(getContext()).getHousehold();
                if (hide || (hh != null && hh.isUpsell()))
                    adX.setVisibility(visibility);
            }

            // This is portrait mode, but not phone
            if (isLargeScreenDevice() && !hasLeftPane()) {
                View adContainer = findViewById(R.id.ad_container);
                if (adContainer != null) {
                    adContainer.setVisibility(visibility);
                }
            }

            mContext.setAdvertisingThreadPaused(hide);
        }
    }

}
