/*
 * Shows the journal's posts as a paged list that loads ten posts at a time and has a "load more"
 * footer. JournalPosts owns the list adapter and runs every load and reload against
 * JournalProvider. Its JournalPostsCache holds the loaded posts, the paging offsets and the image
 * downloader. The activity hands that cache back through onRetainNonConfigurationInstance, so a
 * recreated activity reuses it instead of querying again. Resume, menu refresh, a create or edit
 * result, data-update callbacks and error-dialog dismissal all end in reloadPosts. Long-pressing a
 * row, or pressing center/enter on it, opens edit/delete quick actions that act on the post's
 * adapter position.
 */
package com.cyrazo.androidsony.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.data.JournalProvider;
import com.cyrazo.androidsony.lib.ImageDownloader;
import com.cyrazo.androidsony.model.JournalPost;
import com.cyrazo.androidsony.model.JournalSettings;
import com.cyrazo.androidsony.model.Photo;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.AnalyticsUtils;
import com.cyrazo.androidsony.util.DateUtils;
import com.cyrazo.androidsony.util.StringUtils;
import com.cyrazo.androidsony.widget.CoziAlertDialog;
import com.cyrazo.androidsony.widget.PageLayout;
import com.cyrazo.androidsony.widget.QuickActionWindow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows a list of journal posts (if any).
 */
public class ViewJournal extends CoziBaseListActivity {
    /**
     * Intent extra that carries the id of the post to edit to EditJournalPost.
     */
    static final String JOURNAL_POST_ID_KEY = "postIdKey";

    /**
     * Menu id of the single Refresh option added in onCreateOptionsMenu.
     */
    private static final int REFRESH = Menu.FIRST;
    /**
     * Last visibility given to the footer, so updateFooterVisibility only touches the view when
     * mCanLoadMore changes.
     */
    private boolean mFooterVisible = false;

    private JournalPosts mJournalPosts;
    // when sharing is on, each row's date line also tells whether the post is shared or private
    private boolean mJournalSharingOn = true;

    /**
     * Request codes for startActivityForResult. Only create and edit results are handled in
     * onActivityResult.
     */
    private static final int ACTIVITY_CREATE_POST = 1;
    private static final int ACTIVITY_EDIT_POST = 2;
    private static final int ACTIVITY_DELETE_POST = 3;

    /**
     * "Load more" row added as a list footer. It is hidden by updateFooterVisibility once every
     * post in the provider is loaded.
     */
    private View mFooter;
    private View mNoStories;
    /**
     * Prefix given to the ImageDownloader that each JournalPostsCache creates.
     */
    private static final String PHOTO_CACHE_PREFIX = "jp";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views must exist before setupData, because building JournalPosts sets the list adapter,
        // shows or hides mFooter and mNoStories, and may change the window shade.
        setupViews();
        setupData();
    }

    @Override
    protected boolean useSponsorshipBar() {
        return true;
    }

    public String getAdvertisingProductArea() {
        return "journal";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate as well, so the first display loads twice: once in the JournalPosts
        // constructor and once here, with the reload using the size the first load requested.
        reloadPosts();
    }

    // set up views
    private void setupViews() {
        // Tells the page layout which navigation page is current before the content view is set.
        mCurrentPage = PageLayout.CurrentPage.Journal;

        setContentView(R.layout.journal, R.layout.journal_content);


        ListView lv = getListView();
        lv.setItemsCanFocus(true);
        // Inflated against the list without attaching, since addFooterView attaches it below.
        mFooter = getLayoutInflater().inflate(R.layout.journal_footer, lv, false);
        // Focusable so D-pad users can reach the footer; the key listener gives them the same
        // action as a tap.
        mFooter.setFocusable(true);
        mFooter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                loadMorePosts();
            }
        });

        mFooter.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on key-up only, so one press loads one batch instead of firing on both down
                // and up.
                if ((KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_ENTER == keyCode)
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    loadMorePosts();
                    return true;
                }
                return false;
            }});
        lv.addFooterView(mFooter, null, true);

        setupTitleBar();
        setupWindowShade();

        mNoStories = findViewById(R.id.no_stories);
    }

    // set up data:
    // get any state data passed to us; if nothing then create some
    private void setupData() {
        // get settings from the data provider
        JournalProvider jp = JournalProvider.getInstance(this);
        JournalSettings settings = jp.getJournalSettings();
        if (settings != null) {
            // Without settings the field keeps its default, so rows still show the shared/private
            // label.
            mJournalSharingOn = settings.hasCoziJournalSharing();
        }

        // Non-null only when the activity is recreated after a configuration change. It then holds
        // the cache returned by onRetainNonConfigurationInstance, and the cache constructor shows
        // those posts without querying the provider.
        Object lastJournalPostsCache = getLastNonConfigurationInstance();
        if (lastJournalPostsCache != null) {
            mJournalPosts = new JournalPosts(this, (JournalPostsCache)lastJournalPostsCache);
        } else {
            mJournalPosts = new JournalPosts(this);
        }

        // Large screens get a header that shows the journal name in the cobrand's text color.
        // loadPosts later updates the same journal_name view.
        if (mPageLayout.isLargeScreenDevice()) {
            View whitePaneHeader = mPageLayout.setWhitePaneHeaderView(R.layout.journal_header, true);
            TextView text = (TextView) whitePaneHeader.findViewById(R.id.journal_name);
            if (text != null && settings != null) {
                text.setText(settings.getJournalName());
                text.setTextColor(CobrandProvider.getInstance(this).getTodayTextColor());
            }
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Gives the posts, the paging offsets and the image downloader to the next instance of
        // this activity.
        return mJournalPosts.getJournalPostsCache();
    }

    // Event handlers for UI buttons
    public void onAddClick(View view) {
        createPost();
    }

    // pull some more posts
    private void loadMorePosts() {
        // check first if there is a connection
        // loadPosts will handle showing indicators
        if (checkIsConnectedAndShowDialogIfNot()) {
            // Appends the next batch after the posts already loaded. A reload would instead
            // restart from offset zero.
            mJournalPosts.loadMorePosts(this);
        }
    }

    private void reloadPosts() {
        mJournalPosts.reloadPosts(this);
    }

    // <editor-fold desc="Option Menu stuff">
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, REFRESH, 0, R.string.menu_refresh).setIcon(R.drawable.menu_refresh);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean parentHandled = false;
        switch (item.getItemId()) {
            case REFRESH:
                // Sets the provider's refresh flag before reloading, so the reload's reads happen
                // with that flag set.
                JournalProvider.getInstance(this).forceRefreshOnNextGet();
                reloadPosts();
                parentHandled = true;
                break;
            default:
                parentHandled = super.onMenuItemSelected(featureId, item);
                break;
        }
        return parentHandled;
    }
    // </editor-fold>

    // <editor-fold desc="helpers">

    private void createPost() {
        Intent i = new Intent(this, EditJournalPost.class);
        startActivityForResult(i, ACTIVITY_CREATE_POST);
        AnalyticsUtils.trackEvent(this, "Journal New Story");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed results leave the list as it is. The delete request code never
        // reaches this method because deletion is done in place by deletePost.
        if ((ACTIVITY_CREATE_POST == requestCode) && (Activity.RESULT_OK == resultCode)) {
            // post created, reload data
            reloadPosts();
        } else if ((ACTIVITY_EDIT_POST == requestCode) && (Activity.RESULT_OK == resultCode)) {
            reloadPosts();
        }
    }

    // this is called when user hits edit option for a journal post
    // <p>
    // will send the user to the edit view for the post at the given position
    private void editPost(int position) {
        // The position comes from the row's listener. Only the post id travels in the intent, and
        // EditJournalPost looks up the rest.
        JournalPost postToEdit = mJournalPosts.getPost(position);
        Intent intent = new Intent(this, EditJournalPost.class);
        intent.putExtra(JOURNAL_POST_ID_KEY, postToEdit.getId());
        startActivityForResult(intent, ACTIVITY_EDIT_POST);
        AnalyticsUtils.trackEvent(this, "Journal Edit Story");
    }

    // this is called when user hits delete option for a journal post
    // <p>
    // asks for confirmation, then deletes the post
    private void deletePost(final int position) {
        CoziAlertDialog dialog = new CoziAlertDialog(this, true);
        dialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
            public void onButtonClick() {
                // The post is read before removePost, because removing it from the adapter shifts
                // later items to new positions. The adapter copy is then removed before the
                // provider is told to delete the post.
                JournalPost postToDelete = mJournalPosts.getPost(position);
                mJournalPosts.removePost(position);
                JournalProvider.getInstance(getActivity()).deletePost(postToDelete);
            }
        });
        dialog.setTitle(R.string.message_confirm_delete_story);
        dialog.setOkButtonText(R.string.button_delete);
        dialog.setCancelButtonText(R.string.button_cancel);
        dialog.show();
    }

    // </editor-fold>

    // <editor-fold desc="holder classes">

    private class JournalPosts {
        /**
         * Number of posts fetched per "load more" and after the list empties. A reload instead
         * fetches mRequestedSize posts.
         */
        private final static int POST_BATCH_SIZE = 10;

        private ArrayAdapter<JournalPost> mArrayAdapter;
        private JournalPostsCache mPostsCache;

        /**
         * Used after a configuration change: shows the retained posts and footer state without
         * calling the provider.
         */
        JournalPosts(Context context, JournalPostsCache cachedPosts) {
            mPostsCache = cachedPosts;
            initArrayAdapter(context);

            updateFooterVisibility();
            setListAdapter(mArrayAdapter);
        }

        /**
         * Fresh start. The first batch is loaded before the adapter is attached, so the list
         * appears already filled.
         */
        JournalPosts(Context context) {
            mPostsCache = new JournalPostsCache();
            initArrayAdapter(context);

            loadMorePosts(context);
            setListAdapter(mArrayAdapter);
        }

        private void initArrayAdapter(Context context) {
            // The adapter wraps the cache's own list, so loadPosts adds to mCache and then calls
            // notifyDataSetChanged, instead of adding through the adapter.
            mArrayAdapter = new ArrayAdapter<JournalPost>(context, R.layout.journal_row, mPostsCache.mCache) {

                public View getView(final int position, View convertView, ViewGroup parent) {
                    View row = convertView;
                    if (row == null) {
                        LayoutInflater vi = getLayoutInflater();
                        // Rows are inflated without a parent. Recycled rows skip this step, so
                        // every view below is reset on each call.
                        row = vi.inflate(R.layout.journal_row, null);
                    }

                    CobrandProvider cobrandProvider = CobrandProvider.getInstance(getContext());
                    ActivityUtils.setBackgroundHighlight(cobrandProvider, row);

                    // New listeners on every call, because a recycled row would otherwise keep the
                    // position of the post it last showed.
                    row.setOnLongClickListener(new JournalPostClickListener(position));
                    row.setOnKeyListener(new JournalPostClickListener(position));

                    JournalPost post = getItem(position);

                    ImageView imageView = (ImageView) row.findViewById(R.id.photo);
                    View progressSpinnerView = row.findViewById(R.id.photo_progress);
                    Photo photo = post.getPhoto();
                    // A photo is fetched only for a non-empty URL. Otherwise both the image and
                    // its spinner are hidden, so a recycled row shows no stale photo.
                    if ((photo != null) && (photo.getUrl() != null) && (!"".equals(photo.getUrl()))) {
                        mPostsCache.mImageDownloader.download(photo.getUrl(), imageView, progressSpinnerView);
                    } else {
                        progressSpinnerView.setVisibility(View.GONE);
                        imageView.setVisibility(View.GONE);
                    }

                    // clicks and long clicks on the story text are forwarded to the row
                    TextView storyView = (TextView) row.findViewById(R.id.story);

                    // may be formatted or plain story
                    String storyText = post.getFormattedStory();
                    if (StringUtils.isNullOrEmpty(storyText)) {
                        // Falls back to the plain story when there is no formatted story. Either
                        // text goes through Html.fromHtml.
                        storyText = post.getStory();
                    }

                    if (!StringUtils.isNullOrEmpty(storyText)) {
                        storyView.setText(Html.fromHtml(storyText));
                    } else {
                        storyView.setText(null);
                    }
                    // LinkMovementMethod makes links in the story clickable but lets the TextView
                    // take the touches. The forwarding listeners below pass taps and long presses
                    // up to the row's own handlers.
                    storyView.setMovementMethod(LinkMovementMethod.getInstance());
                    storyView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            View wrapper = (View)v.getParent();
                            wrapper.performClick();
                        }
                    });
                    storyView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            View wrapper = (View)v.getParent();
                            return wrapper.performLongClick();
                        }
                    });

                    Date storyDate = post.getFloatingStoryDate();
                    String sharedOrPrivate;

                    Resources resources = getActivity().getResources();
                    TextView dateTextView = (TextView) row.findViewById(R.id.postDate);
                    if (post.isShared()) {
                        sharedOrPrivate = resources.getString(R.string.label_shared);
                    } else {
                        sharedOrPrivate = resources.getString(R.string.label_private);
                    }
                    String date;
                    // Picks the style of the date line. This branch appends the formatted time to
                    // "today" or "yesterday", or uses date-and-time for older posts. The other
                    // branch shows the date alone.
                    if(storyDate.getSeconds() == 2) {
                        // means we have valid time
                        if (DateUtils.isToday(storyDate)) {
                            date = resources.getString(R.string.message_today) + ", " +
                                    DateUtils.formatTime(getContext(), storyDate);
                        } else if (DateUtils.isYesterday(storyDate)) {
                            date = resources.getString(R.string.message_yesterday) + ", " +
                                    DateUtils.formatTime(getContext(), storyDate);
                        } else {
                            date = DateUtils.formatDateTime(getContext(), storyDate);
                        }
                    } else {
                        if (DateUtils.isToday(storyDate)) {
                            date = resources.getString(R.string.message_today);
                        } else if (DateUtils.isYesterday(storyDate)) {
                            date = resources.getString(R.string.message_yesterday);
                        } else {
                            date = DateUtils.formatDate(storyDate);
                        }
                    }
                    // Produces for example "<today label>, <time> • <shared label>" when sharing
                    // is on.
                    if (mJournalSharingOn) {
                        date += " \u2022 " + sharedOrPrivate;
                    }
                    dateTextView.setText(date);
                    return row;
                }
            };
        }

        JournalPostsCache getJournalPostsCache() {
            return mPostsCache;
        }

        void reloadPosts(Context context) {
            loadPosts(context, true);
        }

        void loadMorePosts(Context context) {
            loadPosts(context, false);
        }

        /**
         * Works out the offset, count and provider-cache flag for one fetch and appends the posts
         * it returns. It also refreshes the sharing flag and journal name from the latest
         * settings. Example: the first load has offset 0 and size 10, so mRequestedSize becomes
         * 10. A later reload resets the offset to 0 and fetches 10 again. A "load more" after 20
         * loaded posts fetches from offset 20 with size 10, and mRequestedSize becomes 30.
         */
        private void loadPosts(Context context, boolean reload) {
            // figure out how many total posts there are and get a set of posts
            int postsInDB = 0;

            JournalProvider dataProvider = JournalProvider.getInstance(context);
            postsInDB = dataProvider.getPostCount();

            JournalSettings settings = JournalProvider.getInstance(getActivity()).getJournalSettings();
            if (settings != null) {
                mJournalSharingOn = settings.hasCoziJournalSharing();
                if (mPageLayout.isLargeScreenDevice()) {
                    TextView text = (TextView) mPageLayout.findViewById(R.id.journal_name);
                    if (text != null && settings != null) {
                        text.setText(settings.getJournalName());
                    }
                }
            }

            // A negative count keeps the window shade showing. A zero count empties the list and
            // sets mRequestedSize back to one batch, so a later reload starts small again.
            if (postsInDB < 0) {
                setWindowShade(true);
            } else if (postsInDB == 0) {
                mPostsCache.mCache.clear();
                mArrayAdapter.notifyDataSetChanged();
                mPostsCache.mRequestedSize = POST_BATCH_SIZE;
                setWindowShade(false); // nothing to load
            }
            mNoStories.setVisibility(postsInDB == 0 ? View.VISIBLE : View.GONE);

            int size = POST_BATCH_SIZE;
            // The provider is asked to clear its cache only when fetching from the start, whether
            // on the first load or on any reload.
            boolean clearDbCache = (mPostsCache.mPostIndex == 0);
            if (reload) {
                mPostsCache.mPostIndex = 0;
                size = mPostsCache.mRequestedSize;
                clearDbCache = true;
                mPostsCache.mCache.clear();
                mArrayAdapter.notifyDataSetChanged();
            }

            List<JournalPost> posts = dataProvider.getPosts(mPostsCache.mPostIndex, size, clearDbCache);
            // Records how far the list has asked to go, so a reload can fetch the same number of
            // posts in one request.
            mPostsCache.mRequestedSize = mPostsCache.mPostIndex + size;

            // When the provider returns null, the footer and shade are left as they are and no
            // offsets advance.
            if (posts != null) {
                for (JournalPost post: posts) {
                    mPostsCache.mCache.add(post);
                }
                mPostsCache.mPostIndex += posts.size();
                // Example: with 25 posts in the provider and 20 loaded, more can be loaded and the
                // footer stays. After the next batch of 5, it is hidden.
                mPostsCache.mCanLoadMore = mPostsCache.mPostIndex < postsInDB;

                mArrayAdapter.notifyDataSetChanged();
                updateFooterVisibility();
                setWindowShade(false); // done loading
            }
        }

        private void updateFooterVisibility() {
            if (mPostsCache.mCanLoadMore != mFooterVisible) {
                mFooterVisible = mPostsCache.mCanLoadMore;
                mFooter.setVisibility(mFooterVisible ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * The adapter removes from the shared cache list. Lowering mPostIndex keeps the next "load
         * more" offset equal to the number of posts held.
         */
        void removePost(int p) {
            mArrayAdapter.remove(mArrayAdapter.getItem(p));
            mPostsCache.mPostIndex--;
        }

        JournalPost getPost(int p) {
            return mArrayAdapter.getItem(p);
        }
    }

    /**
     * State that outlives the activity instance. mPostIndex is the count of loaded posts and the
     * next fetch offset. mRequestedSize is the count a reload fetches. mCache is the list the
     * adapter shows.
     */
    private class JournalPostsCache {
        int mPostIndex = 0;
        int mRequestedSize = 0;
        boolean mCanLoadMore = true;
        List<JournalPost> mCache = new ArrayList<JournalPost>();
        ImageDownloader mImageDownloader = new ImageDownloader(ViewJournal.this, PHOTO_CACHE_PREFIX);

    }
    // </editor-fold>

    // long-click and key handler for a journal row
    // shows the edit/delete quick actions
    private class JournalPostClickListener implements View.OnLongClickListener, View.OnKeyListener {
        /**
         * The adapter position captured when the row was bound, used by both the edit and delete
         * actions.
         */
        private int mPosition;

        public JournalPostClickListener(int position) {
            mPosition = position;
        }
        /**
         * Builds the quick-action popup anchored on the row that was long-pressed or activated by
         * key.
         */
        public void onAnyClick(View view) {
            final QuickActionWindow qa = new QuickActionWindow(getActivity(), view, false);
            qa.addEditItem(new View.OnClickListener() {
                public void onClick(View v) {
                    editPost(mPosition);
                    qa.delayedDismiss(500);
                }
            });

            qa.addDeleteItem(new View.OnClickListener() {
                public void onClick(View v) {
                    deletePost(mPosition);
                    qa.delayedDismiss(200);
                }
            });
            qa.show();
        }

        public boolean onLongClick(View view) {
            onAnyClick(view);
            return true;
        }

        public boolean onKey(View view, int keyCode, KeyEvent event) {
            if ((KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_ENTER == keyCode)
                        && event.getAction() == KeyEvent.ACTION_UP) {
                onAnyClick(view);
                return true;
            }
            return false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the downloader's disk cache every time the activity is destroyed.
        mJournalPosts.mPostsCache.mImageDownloader.cleanUpDiskCache();
    }

    /**
     * Gives anonymous listener classes a short way to reach this activity.
     */
    private ViewJournal getActivity() {
        return this;
    }

    /**
     * Journal posts are the only data type this screen declares, and dataUpdated answers with a
     * full reload.
     */
    public ResourceState.CoziDataType[] getDataTypes() {
        return new ResourceState.CoziDataType[]{ResourceState.CoziDataType.JOURNAL_POST};
    }

    public void dataUpdated() {
        reloadPosts();
    }

    @Override
    public void checkForErrors() {
        JournalProvider dataProvider = JournalProvider.getInstance(getApplicationContext());
        mUpdateErrors = dataProvider.getFailedJournalUpdates();
        // An error dialog is shown only when the provider reports at least one failed update.
        if (mUpdateErrors != null && mUpdateErrors.size() > 0) {
            doDialogShow(101);
        }
    }

    @Override
    protected void updateErrorDialogDismissed() {
        // After the user dismisses the error dialog, the recorded failures are cleared and the
        // list reloads to reflect the provider's current state.
        JournalProvider dataProvider = JournalProvider.getInstance(getApplicationContext());
        dataProvider.clearFailedJournalUpdates();
        reloadPosts();
    }

    @Override
    protected int[] getButtonsToCobrand() {
        return new int[]{R.id.button_no_posts,
                R.id.plus_button};
    }

    @Override
    public boolean isEditActivity() {
        return false;
    }

    @Override
    protected String getAnalyticsBase() {
        return "";
    }
}
