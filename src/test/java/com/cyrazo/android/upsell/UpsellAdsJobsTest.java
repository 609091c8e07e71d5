/*
 * Drives the app from its launcher screen under Robolectric, with a local stub server in place of
 * the backend. Each started screen is followed by taking the next started intent and building that
 * activity from it. startHome brings Home up signed in, next follows one screen and pumps pending
 * work, and the ad helpers reach the SDK's ad objects through reflection on private fields. This
 * lets a test fire load callbacks and clicks directly. setUp gives every test a fresh random
 * account, and ads are judged by the HTML the SDK loads and by slot visibility, not by a real ad
 * response.
 */
package com.cyrazo.android.upsell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyrazo.android.AppTestRunner;
import com.cyrazo.android.CoziAndroid;
import com.cyrazo.android.Host;
import com.cyrazo.android.R;
import com.cyrazo.android.activity.BirthdaysWizard;
import com.cyrazo.android.activity.MonthViewWizard;
import com.cyrazo.android.activity.TermsOfUseWebView;
import com.cyrazo.android.activity.UpsellWebView;
import com.cyrazo.android.activity.ViewCalendarItemList;
import com.cyrazo.android.activity.ViewJournal;
import com.cyrazo.android.activity.ViewListItemsToDo;
import com.cyrazo.android.data.ConfigProvider;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.data.SubscriptionProvider;
import com.cyrazo.android.model.Subscription;
import com.cyrazo.android.util.PreferencesUtils;
import com.ralnoro.ia.android.sdk.AbstractAd;
import com.ralnoro.ia.android.sdk.Ad;
import com.ralnoro.ia.android.sdk.AdDelegate;
import com.ralnoro.ia.android.sdk.InterstitialActivity;
import com.ralnoro.ia.android.sdk.InterstitialWebActivity;

import java.lang.reflect.Field;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.LocalServer;

/**
 * Premium upsell and purchase, the feature tours and the ads an unpaid household sees
 * (banner, sponsorship bar, interstitial, the ad "x"), each from the program's start against the
 * replacement server; then the rules they rest on: the ad-free conditions, the 8-hour interstitial
 * spacing and the subscription statuses that count as active. The ad server is not rebuilt: a
 * test checks the request the app loads and then makes the delegate callbacks the SDK would make.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class UpsellAdsJobsTest {

    /**
     * Prefix of the script URL that assertRequest expects in every ad page; the banner's
     * failed-load callback also passes it as the URL that failed.
     */
    private static final String AD_SERVER = "https://crtl.aimatch.com/cozi/jserver/";

    private LocalServer server;
    private Context app;
    private String accountId;

    @Before
    public void setUp() {
        // Runs before the application, server and account below are read, so they are taken after
        // the reset and not from what an earlier test left.
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        server = Host.server();
        server.supportAllVersions();
        // Eight characters of a random UUID make each account address unique per run; the returned
        // id is the key later passed to server.household and server.setPaid.
        accountId = Host.signIn("u" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example",
                "secret1", "Smith");
    }

    @Test
    public void adXOpensTheUpsell_buyingFailsAndTheFailureDialogShows() {
        ActivityController<CoziAndroid> c = startHome();
        View adX = c.get().findViewById(R.id.ad_x);
        // The ad "x" is visible because the freshly signed-in household is unpaid.
        assertEquals(View.VISIBLE, adX.getVisibility());
        adX.performClick();

        UpsellWebView upsell = next(c.get(), UpsellWebView.class);
        // The plain offering page, with no feature suffix; the month-view tour below leads to a
        // suffixed one.
        assertTrue(pageFinished(upsell).endsWith("pages/offering.html?laf=0"));
        Button buy = (Button) upsell.findViewById(R.id.button1);
        assertEquals("Buy Premium", buy.getText().toString());
        assertEquals("Not now", ((Button) upsell.findViewById(R.id.button2)).getText().toString());
        // Only two choices are offered here, since the third button is gone.
        assertEquals(View.GONE, upsell.findViewById(R.id.button3).getVisibility());
        buy.performClick();

        TermsOfUseWebView terms = next(upsell, TermsOfUseWebView.class);
        assertTrue(pageFinished(terms).endsWith("pages/terms.html?laf=0"));
        // Confirming the terms starts the purchase and shows the pending dialog before any server
        // answer.
        terms.findViewById(R.id.confirm).performClick();
        Dialog pending = ShadowDialog.getLatestDialog();
        assertDialog(pending, app.getString(R.string.message_subscription_title));
        // While the purchase is pending, advertising is off, matching the pending rule in
        // adFreeWhenPaidOrPurchasePendingOrNoHousehold.
        assertFalse(ConfigProvider.isAdvertisingEnabled(app));
        // Lets the queued purchase work run before the pending dialog is dismissed.
        Host.pump();
        pending.findViewById(R.id.alert_ok).performClick();
        // The terms screen reports RESULT_OK even though the purchase will fail; the failure only
        // surfaces on Home.
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        assertTrue(terms.isFinishing());

        // Back on Home: the purchase is checked and has failed; the household stays unpaid.
        c.pause().resume();
        Host.pump();
        assertDialog(ShadowDialog.getLatestDialog(), app.getString(R.string.error_sub_purchase_title));
        SubscriptionProvider subs = SubscriptionProvider.getInstance(app);
        assertFalse(subs.isPurchasePending());
        // After the failed purchase the subscription reads as canceled, and the pending flag is
        // already cleared.
        assertEquals(Subscription.STATUS_CANCELED, subs.getSubscription().getStatus());
        // The server's household record still shows ads not suppressed, so nothing was granted on
        // the server side either.
        assertTrue(server.household(accountId).contains("\"suppressMobileAds\":false"));
        assertTrue(ConfigProvider.isAdvertisingEnabled(app));
    }

    @Test
    public void monthViewTourFromTheCalendar_upgradeOpensTheUpsell() {
        CoziAndroid home = startHome().get();
        home.findViewById(R.id.rowCalendar).performClick();
        ViewCalendarItemList calendar = next(home, ViewCalendarItemList.class);
        calendar.findViewById(R.id.btn_view_switch).performClick();
        // The view switch opens a popup; picking its third entry leaves the calendar in week view
        // and starts the month-view tour instead.
        ViewGroup items = (ViewGroup) latestPopup().findViewById(R.id.popup_content_wrap);
        items.getChildAt(2).performClick();
        assertEquals(ViewCalendarItemList.SelectedCalViewEnum.WEEK_CAL_VIEW, calendar.getSelectedCalView());

        MonthViewWizard tour = next(calendar, MonthViewWizard.class);
        String[] urls = tour.getIntent().getStringArrayExtra(MonthViewWizard.KEY_URLS);
        // Five tour pages, the first one a subscribe page.
        assertEquals(5, urls.length);
        assertTrue(urls[0].endsWith("-monthviewtip1-subscribe.htm"));
        ViewGroup dots = (ViewGroup) tour.findViewById(R.id.wizard_dots);
        // One visible dot per page, for all five pages.
        for (int i = 0; i < 5; i++) {
            assertEquals(View.VISIBLE, dots.getChildAt(i).getVisibility());
        }
        android.support.v4.view.ViewPager pager =
                (android.support.v4.view.ViewPager) tour.findViewById(R.id.upsell_pager);
        // Jumping straight to the last page without smooth scrolling lets the title be checked
        // against the fifth month-view tip at once.
        pager.setCurrentItem(4, false);
        assertEquals(app.getResources().getStringArray(R.array.month_view_tips)[4],
                ((TextView) tour.findViewById(R.id.title_text)).getText().toString());

        Button upgrade = (Button) tour.findViewById(R.id.upgrade);
        assertEquals("Get Premium", upgrade.getText().toString());
        upgrade.performClick();
        UpsellWebView upsell = next(tour, UpsellWebView.class);
        // Upgrading from this tour opens the offering page with the MonthView suffix, unlike the
        // plain page the ad "x" opens.
        assertTrue(pageFinished(upsell).endsWith("pages/offering-MonthView.html?laf=0"));
    }

    @Test
    public void birthdaysTourFromHome_closesBackToTheCalendar() {
        CoziAndroid home = startHome().get();
        home.findViewById(R.id.birthdaysRow).performClick();
        ViewCalendarItemList calendar = next(home, ViewCalendarItemList.class);
        // The birthdays row opens the calendar in week view, which then starts the birthdays tour.
        assertEquals(ViewCalendarItemList.SelectedCalViewEnum.WEEK_CAL_VIEW, calendar.getSelectedCalView());

        BirthdaysWizard tour = next(calendar, BirthdaysWizard.class);
        String[] urls = tour.getIntent().getStringArrayExtra(BirthdaysWizard.KEY_URLS);
        assertEquals(4, urls.length);
        // Four pages here, the last one the subscribe page.
        assertTrue(urls[3].endsWith("-birthdaytip4-subscribe.htm"));
        assertEquals(app.getResources().getStringArray(R.array.birthdays_tips)[0],
                ((TextView) tour.findViewById(R.id.title_text)).getText().toString());
        // This title button closes the tour, leaving the calendar underneath.
        tour.findViewById(R.id.btn_title_add).performClick();
        assertTrue(tour.isFinishing());
    }

    // ---- ads ----

    @Test
    public void bannerAndSponsorshipBar_requestAnAd_andAnUpsellAdOpensTheUpsell() throws Exception {
        CoziAndroid home = startHome().get();
        home.findViewById(R.id.rowJournal).performClick();
        ViewJournal journal = next(home, ViewJournal.class);

        assertEquals(View.VISIBLE, journal.findViewById(R.id.ad_container).getVisibility());
        assertEquals(View.VISIBLE, journal.findViewById(R.id.sponsorship_bar_container).getVisibility());
        // The two Ad objects sit in private fields of the journal's advertising thread, so
        // reflection follows thread, then slot, then mAd.
        Object thread = field(journal, "mAdvertisingThread");
        Ad banner = (Ad) field(field(thread, "mMainAd"), "mAd");
        Ad bar = (Ad) field(field(thread, "mSponsorshipBar"), "mAd");
        assertEquals(banner.getView().getParent(), journal.findViewById(R.id.ad_banner_ai_match));
        assertEquals(bar.getView().getParent(), journal.findViewById(R.id.sponsorship_bar));
        // The banner asks for a 320x50 ad and the bar a 320x20 one, both for the journal area.
        assertRequest(banner, "size=320x50", "area=journal", "site=default", "cz_type=mobile");
        assertRequest(bar, "size=320x20", "area=journal");

        // The SDK's callbacks after a load: an ad whose click is an upsell opens the upsell page.
        AdDelegate delegate = bar.getDelegate();
        // A loaded ad whose page marks its click type as an upsell strip.
        AbstractAd loaded = scriptedAd(journal, "coziOverrideClickUrlType", "v1coziupsell-strip");
        delegate.onLoaded(loaded);
        // willBeginAction returning false means the SDK does not open its own browser; the app
        // starts the upsell screen itself, which next then finds.
        assertFalse(delegate.willBeginAction(loaded, "http://ads.example/click"));
        next(journal, UpsellWebView.class);

        // A failed load hides the slot until the next rotation.
        banner.getDelegate().onLoadFailed(banner, -2, "host not found", AD_SERVER);
        Host.pump();
        // INVISIBLE rather than GONE, so the slot keeps its space in the layout.
        assertEquals(View.INVISIBLE, journal.findViewById(R.id.ad_banner_ai_match).getVisibility());
    }

    @Test
    public void adClickOpensTheSdkBrowser_andClosingItEndsTheAction() throws Exception {
        CoziAndroid home = startHome().get();
        Ad banner = clickBannerThroughToLanding(home);
        // The click leaves the banner's action open until the SDK browser is closed.
        assertTrue(banner.isActionInProgress());

        ActivityController<InterstitialWebActivity> browser = Robolectric.buildActivity(
                InterstitialWebActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        // The browser's content holds one layout whose first child is the top bar; the landing
        // WebView is the layout's second child.
        ViewGroup bar = (ViewGroup) ((ViewGroup) ((ViewGroup) browser.get().findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        WebView landing = (WebView) ((ViewGroup) bar.getParent()).getChildAt(1);
        assertEquals("http://ads.example/landing", shadowOf(landing).getLastLoadedUrl());
        // The fourth view in the bar closes the browser.
        bar.getChildAt(3).performClick();
        assertTrue(browser.get().isFinishing());
        browser.pause().stop().destroy();
        // Destroying the browser ends the banner's action.
        assertFalse(banner.isActionInProgress());
    }

    @Test
    public void theSdkBrowserTurnedOnItsSideClosesInsteadOfCrashing() throws Exception {
        CoziAndroid home = startHome().get();
        Ad banner = clickBannerThroughToLanding(home);

        // Taken once and built twice, as the system does when it recreates a screen from its
        // original intent.
        Intent opened = shadowOf(home).getNextStartedActivity();
        Robolectric.buildActivity(InterstitialWebActivity.class, opened).setup().pause().stop().destroy();
        // Turned on its side, the screen is made anew from the same intent.
        ActivityController<InterstitialWebActivity> again = Robolectric.buildActivity(
                InterstitialWebActivity.class, opened).create();
        // The recreated browser finishes at once instead of showing, and the banner's action still
        // ends.
        assertTrue(again.get().isFinishing());
        again.destroy();
        assertFalse(banner.isActionInProgress());
    }

    @Test
    public void interstitialShowsBetweenSections_andClosingItOpensTheSection() throws Exception {
        startHome(); // an earlier start loads the household; interstitials come from the next one
        CoziAndroid home = startHome().get();
        // The interstitial sits in a private field of Home's mAIMatchAdapter.
        AbstractAd interstitial = (AbstractAd) field(field(home, "mAIMatchAdapter"), "mInterstitialAd");
        assertRequest(interstitial, "size=320x480", "area=interstitial");
        // Marking the interstitial loaded makes the next section opened from Home show the ad
        // first.
        interstitial.getDelegate().onLoaded(interstitial);

        home.findViewById(R.id.rowTodo).performClick();
        InterstitialActivity ad = next(home, InterstitialActivity.class);
        // Content, then frame, then a container whose first child is the ad's WebView and whose
        // second child is the "x".
        ViewGroup frame = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup container = (ViewGroup) frame.getChildAt(0);
        assertEquals(interstitial.getWebView(), container.getChildAt(0));
        container.getChildAt(1).performClick();
        assertTrue(ad.isFinishing());
        // The section only starts after the ad closes, so the To-do screen is the next started
        // intent.
        next(home, ViewListItemsToDo.class);
    }

    // ---- rules ----

    @Test
    public void interstitialsAreAtLeastEightHoursApart() throws Exception {
        startHome();
        ActivityController<CoziAndroid> c = startHome();
        CoziAndroid home = c.get();
        // The first interstitial is shown and closed, which records its time.
        AbstractAd interstitial = showInterstitialOnToDo(home);
        closeInterstitial(home);

        // Back on Home the next ad is requested and loads; the last one showed under 8 hours ago.
        c.pause().stop().restart().resume();
        interstitial.getDelegate().onLoaded(interstitial);
        // 8 hours are 28,800,000 ms.
        long eightHours = 8L * 60 * 60 * 1000;
        android.content.SharedPreferences prefs = app.getSharedPreferences(
                PreferencesUtils.CoziPreferenceFile.AI_MATCH_ADAPTER.getFileName(), Context.MODE_PRIVATE);
        // Last shown 7h59m ago: 60,000 ms inside the window, so To-do opens straight away with no
        // ad.
        prefs.edit().putLong("lastInterstitial", System.currentTimeMillis() - eightHours + 60000).commit();
        home.findViewById(R.id.rowTodo).performClick();
        next(home, ViewListItemsToDo.class);

        // Last shown 8h01m ago: outside the window, so the ad shows and closeInterstitial must
        // find it before To-do.
        prefs.edit().putLong("lastInterstitial", System.currentTimeMillis() - eightHours - 60000).commit();
        home.findViewById(R.id.rowTodo).performClick();
        closeInterstitial(home);
    }

    @Test
    public void anInterstitialWhoseScreenTheSystemEndedShowsAgainLater() throws Exception {
        startHome();
        CoziAndroid home = startHome().get();
        AbstractAd interstitial = showInterstitialOnToDo(home);
        // The system ends the ad's screen without its "x" being pressed.
        Robolectric.buildActivity(InterstitialActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().pause().stop().destroy();

        interstitial.getDelegate().onLoaded(interstitial);
        // A last-shown time of 0 is far past 8 hours, taking spacing out of the test so only the
        // earlier unfinished showing can hold the ad back.
        app.getSharedPreferences(PreferencesUtils.CoziPreferenceFile.AI_MATCH_ADAPTER.getFileName(), Context.MODE_PRIVATE)
                .edit().putLong("lastInterstitial", 0).commit();
        home.findViewById(R.id.rowTodo).performClick();
        closeInterstitial(home);
    }

    @Test
    public void anInterstitialTurnedOnItsSideClosesInsteadOfCrashing() throws Exception {
        startHome();
        CoziAndroid home = startHome().get();
        showInterstitialOnToDo(home);
        Intent opened = shadowOf(home).getNextStartedActivity();
        Robolectric.buildActivity(InterstitialActivity.class, opened).setup().pause().stop().destroy();
        // Turned on its side, the screen is made anew from the same intent.
        ActivityController<InterstitialActivity> again = Robolectric.buildActivity(
                InterstitialActivity.class, opened).create();
        // The recreated interstitial finishes at once instead of showing again.
        assertTrue(again.get().isFinishing());
        again.destroy();
    }

    @Test
    public void adFreeWhenPaidOrPurchasePendingOrNoHousehold() {
        // Before any start there is no household, so ads are off.
        assertFalse(ConfigProvider.isAdvertisingEnabled(app));
        ActivityController<CoziAndroid> c = startHome();
        assertTrue(ConfigProvider.isAdvertisingEnabled(app));

        // A pending purchase turns ads off, and clearing it turns them back on.
        SubscriptionProvider.getInstance(app).setIsPurchasePending(true);
        assertFalse(ConfigProvider.isAdvertisingEnabled(app));
        SubscriptionProvider.getInstance(app).setIsPurchasePending(false);
        assertTrue(ConfigProvider.isAdvertisingEnabled(app));

        server.setPaid(accountId, true);
        // The paid flag only reaches the app after the household is refreshed and the pumped work
        // runs.
        HouseholdProvider.getInstance(app).refresh();
        Host.pump();
        assertFalse(ConfigProvider.isAdvertisingEnabled(app));
        // Home hides its ad slot and "x" on the next resume, not at the moment payment is known.
        c.pause().resume();
        assertEquals(View.GONE, c.get().findViewById(R.id.ad_container).getVisibility());
        assertEquals(View.GONE, c.get().findViewById(R.id.ad_x).getVisibility());
    }

    @Test
    public void onlyAnActiveOrUnstatedSubscriptionCountsAsActive() {
        // An empty object has no status, which counts as active.
        assertTrue(new Subscription("{}").isActive());
        assertTrue(new Subscription("{\"subscriptionStatus\":\"active\"}").isActive());
        assertFalse(new Subscription("{\"subscriptionStatus\":\"canceled\"}").isActive());
        assertFalse(new Subscription("{\"subscriptionStatus\":\"expired\"}").isActive());
    }

    // ---- helpers ----

    /** The launcher start, signed in; ads start on the resume after the household has loaded. */
    private ActivityController<CoziAndroid> startHome() {
        // A launcher intent, as a real start from the home screen would send.
        ActivityController<CoziAndroid> c = Robolectric.buildActivity(CoziAndroid.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Host.pump();
        c.pause().resume();
        // The second pump lets the work queued by the resume run before a test looks at ads.
        Host.pump();
        return c;
    }

    /** Follows the next screen the activity started, which must be of the given class. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Each call takes the next started intent off the shadow's queue, so two calls follow two
        // screens in the order they were started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // setup runs create, start and resume, so the screen is shown before the pending work is
        // pumped.
        T activity = Robolectric.buildActivity(cls, next).setup().get();
        Host.pump();
        return activity;
    }

    /** The web page loads nothing here: tell the screen its page has finished; returns its URL. */
    private static String pageFinished(Activity a) {
        WebView web = (WebView) a.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // Calling the screen's WebViewClient directly runs the same finished-page code a real load
        // would.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return url;
    }

    /** The interstitial the activity started: its "x" closes it, and then the section opens. */
    /** Loads the home banner and follows its link to the landing page; returns the banner. */
    private static Ad clickBannerThroughToLanding(CoziAndroid home) throws Exception {
        // Three private fields deep: Home's advertising thread, its main slot, then that slot's
        // Ad.
        Ad banner = (Ad) field(field(field(home, "mAdvertisingThread"), "mMainAd"), "mAd");
        WebView web = banner.getWebView();
        // The page's script reports a load through this JavaScript interface; its onLoaded is
        // called by reflection as the page would call it.
        Object page = shadowOf(web).getJavascriptInterface("SASIA_AD");
        java.lang.reflect.Method loaded = page.getClass().getDeclaredMethod("onLoaded");
        loaded.setAccessible(true);
        loaded.invoke(page);
        // True means the SDK takes the link itself and starts its browser, which callers find as
        // the next started activity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://ads.example/landing"));
        Host.pump();
        return banner;
    }

    /** Loads the interstitial and opens the to-do list, which shows it; returns the interstitial. */
    private static AbstractAd showInterstitialOnToDo(CoziAndroid home) throws Exception {
        AbstractAd interstitial = (AbstractAd) field(field(home, "mAIMatchAdapter"), "mInterstitialAd");
        interstitial.getDelegate().onLoaded(interstitial);
        home.findViewById(R.id.rowTodo).performClick();
        return interstitial;
    }

    /**
     * Builds the interstitial from the next started intent, presses the container's second child,
     * and destroys the screen. It then expects the To-do list, so it only fits interstitials
     * opened from the To-do row.
     */
    private static void closeInterstitial(Activity from) {
        ActivityController<InterstitialActivity> c = Robolectric.buildActivity(InterstitialActivity.class,
                shadowOf(from).getNextStartedActivity()).setup();
        ViewGroup frame = (ViewGroup) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) frame.getChildAt(0)).getChildAt(1).performClick();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        next(from, ViewListItemsToDo.class);
    }

    private static void assertDialog(Dialog d, String title) {
        assertNotNull(d);
        assertTrue(d.isShowing());
        assertEquals(title, ((TextView) d.findViewById(R.id.dialog_title)).getText().toString());
    }

    private static View latestPopup() {
        // The latest popup is read from the application's shadow, since the popup is not owned by
        // the activity.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView();
    }

    /** The ad page the SDK loaded holds a script from the ad server with these request tags. */
    private static void assertRequest(AbstractAd ad, String... tags) {
        // The SDK loads the ad page as data rather than from a URL, so the HTML is read from the
        // last loadDataWithBaseURL call.
        String page = shadowOf(ad.getWebView()).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<script src=\"" + AD_SERVER));
        for (String tag : tags) {
            // A tag must end at "/" or a closing quote, so "size=320x50" matches its own path
            // segment and not the start of a longer one.
            assertTrue(page, page.contains("/" + tag + "/") || page.contains("/" + tag + "\""));
        }
    }

    /** An ad whose page defines the given JavaScript variables (name, value, ...). */
    private static AbstractAd scriptedAd(Activity activity, final String... vars) {
        // Returns, for a requested expression, the value paired with the matching name; vars must
        // come in name, value pairs. An unknown name gives null, as if the page did not define it.
        return new Ad(activity) {
            @Override
            public String executeJavaScript(String function, String expression) {
                for (int i = 0; i < vars.length; i += 2) {
                    if (vars[i].equals(expression)) {
                        return vars[i + 1];
                    }
                }
                return null;
            }
        };
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField only sees fields declared on that exact class, so the search climbs
        // superclasses until one declares the name.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }
}
