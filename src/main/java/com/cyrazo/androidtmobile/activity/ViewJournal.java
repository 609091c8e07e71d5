/*
 * Shows the journal as a paged list of posts and lets the user add, edit and delete posts. Posts
 * come from JournalProvider in batches of ten and go into a JournalPostsCache, whose list backs an
 * ArrayAdapter. A clickable footer asks for the next batch. Resume, refresh, data-update and
 * error-dismiss all reload every post fetched so far. The cache, with its image downloader, is
 * handed across configuration changes, so the new activity rebuilds its adapter without fetching.
 * A long press or center/enter on a row opens a quick-action window whose edit and delete actions
 * act on that row's list position.
 */
package com.cyrazo.androidtmobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.data.JournalProvider;
import com.cyrazo.androidtmobile.lib.ImageDownloader;
import com.cyrazo.androidtmobile.model.JournalPost;
import com.cyrazo.androidtmobile.model.JournalSettings;
import com.cyrazo.androidtmobile.model.Photo;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.AnalyticsUtils;
import com.cyrazo.androidtmobile.util.DateUtils;
import com.cyrazo.androidtmobile.util.StringUtils;
import com.cyrazo.androidtmobile.widget.CoziAlertDialog;
import com.cyrazo.androidtmobile.widget.PageLayout;
import com.cyrazo.androidtmobile.widget.QuickActionWindow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ViewJournal extends CoziBaseListActivity {

    /**
     * Prefix given to the ImageDownloader for the photos it caches.
     */
    private final static String PHOTO_CACHE_PREFIX = "jp";

    // Menu IDs
    private static final int REFRESH = Menu.FIRST;

    // Constants for starting an edit of a new and existing item
    private static final int ACTIVITY_CREATE_POST = 1;
    /**
     * Request code for editing a post; onActivityResult matches it and ACTIVITY_CREATE_POST, and
     * an OK result from either reloads the list.
     */
    private static final int ACTIVITY_EDIT_POST = 2;
    private static final int ACTIVITY_DELETE_POST = 3;

    // Context Constants
    static final String JOURNAL_POST_ID_KEY = "postIdKey";
    
    /**
     * Holds the cache and adapter; setupData builds it from a retained cache when one exists.
     */
    private JournalPosts mJournalPosts;
    private View mFooter;
    private View mNoStories;
    /**
     * Last visibility applied to mFooter; updateFooterVisibility compares against it so the view
     * is only changed when the state flips.
     */
    private boolean mFooterVisible = false;
    /**
     * When true, each row's date line ends with a shared/private label; it is refreshed from
     * JournalSettings in setupData and on every load.
     */
    private boolean mJournalSharingOn = true;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setupViews must run first, because the JournalPosts built in setupData uses mFooter and
        // mNoStories and sets the list adapter.
        setupViews();
        setupData();
    }

    @Override
    protected boolean useSponsorshipBar() {
        return true;
    }

    @Override
    public String getAdvertisingProductArea() {
        return "journal";
    }
    
    /**
     * Paging state that survives a configuration change. mPostIndex counts the posts held in
     * mCache and is the offset of the next batch. mRequestedSize is the span (start + count) last
     * requested, so a reload can refetch everything shown. mCanLoadMore drives the footer.
     */
    private class JournalPostsCache {

        int mPostIndex = 0;
        int mRequestedSize = 0;
        boolean mCanLoadMore = true;
        List<JournalPost> mCache = new ArrayList<JournalPost>();
        ImageDownloader mImageDownloader = new ImageDownloader(ViewJournal.this, PHOTO_CACHE_PREFIX);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Runs on the first resume too, so a new activity requests its first batch in the
        // JournalPosts constructor and then again here as a full reload.
        reloadPosts();
    }

    private void setupViews() {
        mCurrentPage = PageLayout.CurrentPage.Journal;

        setContentView(R.layout.journal, R.layout.journal_content);
        
        ListView lv = getListView();
        lv.setItemsCanFocus(true);

        // Inflated against the list for its layout params but not attached; addFooterView below
        // attaches it.
        mFooter = getLayoutInflater().inflate(R.layout.journal_footer, lv, false);
        mFooter.setFocusable(true);
        mFooter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadMorePosts();
            }
        });
        // Keypad version of the click listener: center or enter loads on key release only, and
        // other keys are left unhandled.
        mFooter.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                if ((KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_ENTER == keyCode)
                        && (event.getAction() == KeyEvent.ACTION_UP)) {
                    loadMorePosts();
                    ret = true;
                }
                
                return ret;
            }
        });
        // Added before setupData sets the list adapter, since ListView on older platform versions
        // only accepts footers added before the adapter.
        lv.addFooterView(mFooter, null, true);
        
        setupTitleBar();
        setupWindowShade();
        
        mNoStories = findViewById(R.id.no_stories);
    }

    private void setupData() {
        JournalSettings settings = JournalProvider.getInstance(this).getJournalSettings();
        if (settings != null) {
            mJournalSharingOn = settings.hasCoziJournalSharing();
        }

        // Non-null only when this instance replaces one destroyed by a configuration change. It is
        // the JournalPostsCache returned by onRetainNonConfigurationInstance, so posts already
        // fetched are reused.
        Object data = getLastNonConfigurationInstance();
        if (data != null) {
            mJournalPosts = new JournalPosts(this, (JournalPostsCache) data);
        } else {
            mJournalPosts = new JournalPosts(this);
        }
        
        // On large screens a header shows the journal name in the cobrand's text color; loadPosts
        // later updates the name text but not the color.
        if (mPageLayout.isLargeScreenDevice()) {
            View header = mPageLayout.setWhitePaneHeaderView(R.layout.journal_header, true);
            
            TextView journalName = (TextView) header.findViewById(R.id.journal_name);
            
            if (journalName != null && settings != null) {
                journalName.setText(settings.getJournalName());
                journalName.setTextColor(CobrandProvider.getInstance(this).getTodayTextColor());
            }
        }
        
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return mJournalPosts.getJournalPostsCache();
    }

    public void onAddClick(View v) {
        createPost();
    }

    private void loadMorePosts() {
        // When the connection check returns false, nothing is fetched and the paging state stays
        // as it was.
        if (checkIsConnectedAndShowDialogIfNot()) {
            mJournalPosts.loadMorePosts(this);
        }
    }

    private void reloadPosts() {
        mJournalPosts.reloadPosts(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        menu.add(0, REFRESH, 0, R.string.menu_refresh).setIcon(R.drawable.menu_refresh);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case REFRESH:
            // Set before reloadPosts so the flag is already in place when the reload asks the
            // provider for posts.
            JournalProvider.getInstance(this).forceRefreshOnNextGet();
            reloadPosts();
            handled = true;
            break;
        default:
            handled = super.onMenuItemSelected(featureId, item);
            break;
        }

        return handled;
    }

    // Add new items to Journal
    private void createPost() {
        Intent i = new Intent(this, EditJournalPost.class);

        startActivityForResult(i, ACTIVITY_CREATE_POST);
        AnalyticsUtils.trackEvent(this, "Journal New Story");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        // A cancelled create or edit leaves the list unchanged.
        if (requestCode == ACTIVITY_CREATE_POST && resultCode == RESULT_OK) {
            reloadPosts();
        } else if (requestCode == ACTIVITY_EDIT_POST && resultCode == RESULT_OK) {
            reloadPosts();
        }
    }

    // Edit a JournalPost
    private void editPost(int position) {
        JournalPost post = mJournalPosts.getPost(position);
        Intent i = new Intent(this, EditJournalPost.class);
        i.putExtra(JOURNAL_POST_ID_KEY, post.getId());
        startActivityForResult(i, ACTIVITY_EDIT_POST);
        AnalyticsUtils.trackEvent(this, "Journal Edit Story");
    }

    private void deletePost(final int position) {
        CoziAlertDialog alert = new CoziAlertDialog(this, true);
        alert.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
            public void onButtonClick() {
                // The post is looked up when OK is pressed, using the position captured when the
                // dialog was built. It is removed from the adapter before the provider delete, so
                // the row disappears at once.
                JournalPost post = mJournalPosts.getPost(position);
                mJournalPosts.removePost(position);
                JournalProvider.getInstance(getActivity()).deletePost(post);
            }
        });
        alert.setTitle(R.string.message_confirm_delete_story);
        alert.setOkButtonText(R.string.button_delete);
        alert.setCancelButtonText(R.string.button_cancel);
        alert.show();
    }

    /**
     * Lets the anonymous and inner classes reach the activity as a Context.
     */
    private ViewJournal getActivity() {
        return this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Runs on every destroy, including one followed by a configuration change whose retained
        // cache still holds this downloader.
        mJournalPosts.mPostsCache.mImageDownloader.cleanUpDiskCache();
    }
    
    /**
     * Wraps the paging cache and its adapter. loadPosts is the only path that fetches, and both
     * reload and load-more go through it.
     */
    private class JournalPosts {

        private static final int POST_BATCH_SIZE = 10;
        private JournalPostsCache mPostsCache;
        private ArrayAdapter<JournalPost> mArrayAdapter;

        /**
         * Restores from a retained cache without fetching; only the footer state is applied again.
         */
        JournalPosts(Context context, JournalPostsCache cache) {
            mPostsCache = cache;
            initArrayAdapter(context);
            updateFooterVisibility();
            setListAdapter(mArrayAdapter);
        }

        /**
         * Fresh start: the first batch is requested before the adapter is attached to the list.
         */
        JournalPosts(Context context) {
            mPostsCache = new JournalPostsCache();
            initArrayAdapter(context);
            loadMorePosts(context);
            setListAdapter(mArrayAdapter);
        }

        private void initArrayAdapter(Context context) {
            mArrayAdapter = new ArrayAdapter<JournalPost>(context, R.layout.journal_row,
                    mPostsCache.mCache) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Rows are recycled, so every listener and view state below is set again on
                    // each bind. The click listeners are rebuilt with the current position so a
                    // reused row never acts on its old post.
                    View row = convertView;

                    if (row == null) {
                        row = getLayoutInflater().inflate(R.layout.journal_row, null);
                    }

                    CobrandProvider cobrand = CobrandProvider.getInstance(getContext());
                    ActivityUtils.setBackgroundHighlight(cobrand, row);
                    row.setOnLongClickListener(new JournalPostClickListener(position));
                    row.setOnKeyListener(new JournalPostClickListener(position));

                    JournalPost post = getItem(position);

                    ImageView image = (ImageView) row.findViewById(R.id.photo);
                    View progress = row.findViewById(R.id.photo_progress);
                    Photo photo = post.getPhoto();
                    // A photo with a non-empty URL is downloaded into the row; otherwise both the
                    // image and its progress view are hidden.
                    if (photo != null && photo.getUrl() != null && !"".equals(photo.getUrl())) {
                        mPostsCache.mImageDownloader.download(photo.getUrl(), image, progress);
                    } else {
                        progress.setVisibility(View.GONE);
                        image.setVisibility(View.GONE);
                    }

                    TextView story = (TextView) row.findViewById(R.id.story);                        
                    // The formatted story is used first and the plain story is the fallback;
                    // either one is parsed as HTML.
                    String storyText = post.getFormattedStory();
                    if (StringUtils.isNullOrEmpty(storyText)) {
                        storyText = post.getStory();
                    }
                    if (!StringUtils.isNullOrEmpty(storyText)) {
                        story.setText(Html.fromHtml(storyText));
                    } else {
                        story.setText(null);
                    }
                    // Makes links in the story clickable, but this also makes the TextView take
                    // clicks, so the two listeners below pass plain and long clicks to the parent
                    // row.
                    story.setMovementMethod(LinkMovementMethod.getInstance());
                    
                    story.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //Clicks from story go to row.
                            ((View) v.getParent()).performClick();
                        }
                    });

                    story.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            //Clicks from story go to row.
                            return ((View) v.getParent()).performLongClick();
                        }
                    });
                    
                    Date date = post.getFloatingStoryDate();
                    Resources resources = getActivity().getResources();
                    
                    TextView dateText = (TextView) row.findViewById(R.id.postDate);
                    String shared = post.isShared() ? resources
                            .getString(R.string.label_shared) : resources
                            .getString(R.string.label_private);

                    // Only a seconds field of exactly 2 selects the day-plus-time form; any other
                    // value shows the day alone. For example, a post from yesterday with its
                    // seconds at 2 shows the yesterday string, a comma, then the formatted time.
                    // Posts older than yesterday use the full date-time or date format.
                    String text = "";
                    
                    //If time is set on date use it, otherwise omit it.
                    if (date.getSeconds() == 2) {
                        String time;
                        if (DateUtils.isToday(date) ) {
                            time = resources.getString(R.string.message_today);
                            time += ", " + DateUtils.formatTime(getContext(), date);
        
                        } else if (DateUtils.isYesterday(date)) {
                            time = resources.getString(R.string.message_yesterday);
                            time += ", " + DateUtils.formatTime(getContext(), date);
                            
                        } else {
                            time = DateUtils.formatDateTime(getContext(), date);
                        }                        
                        text = time;
                        
                    } else {
                        String day;
                        if (DateUtils.isToday(date)) {
                            day = resources.getString(R.string.message_today);
                        } else if (DateUtils.isYesterday(date)) {
                            day = resources.getString(R.string.message_yesterday);
                        } else {
                            day = DateUtils.formatDate(date);
                        }
                        
                        text = day;
                    }
                    
                    // With sharing on, the text becomes the day or time, a bullet, then the Shared
                    // or Private label.
                    if (mJournalSharingOn) {
                        text += " \u2022 " + shared;
                    }
                    dateText.setText(text);

                    
                    return row;
                }
            };
        }

        JournalPostsCache getJournalPostsCache() {
            return mPostsCache;
        }

        /**
         * Refetches from offset 0 everything requested so far, and the result replaces the cache.
         */
        void reloadPosts(Context context) {
            loadPosts(context, true);
        }

        void loadMorePosts(Context context) {
            loadPosts(context, false);
        }

        /**
         * Reads the total count first and refreshes the sharing flag and header name. It then sets
         * the window shade and the empty-state view from the count, and fetches one slice. Example
         * with 25 posts: the first call fetches 0–9 and sets mRequestedSize to 10; a load-more
         * fetches 10–19 and sets 20; a reload then refetches 0–19 in one call.
         */
        private void loadPosts(Context context, boolean reload) {
            JournalProvider provider = JournalProvider.getInstance(context);
            int totalPostCount = provider.getPostCount();
            JournalSettings journalSettings = JournalProvider.getInstance(getActivity()).getJournalSettings();
            if (journalSettings != null) {
                mJournalSharingOn = journalSettings.hasCoziJournalSharing();
                
                if (mPageLayout.isLargeScreenDevice()) {
                    TextView journalName = (TextView) mPageLayout.findViewById(R.id.journal_name);
                    if (journalName != null && journalSettings != null) {
                        journalName.setText(journalSettings.getJournalName());
                    }
                }
            }

            //Update visibility of window shade.
            if (totalPostCount < 0) {
                // A negative count shows the window shade; it is hidden again only after a fetch
                // returns a non-null list.
                setWindowShade(true);
            } else if (totalPostCount == 0) {
                // With no posts the list is emptied at once and the requested span reset to one
                // batch, so the reload below still asks for ten.
                mPostsCache.mCache.clear();
                mArrayAdapter.notifyDataSetChanged();
                mPostsCache.mRequestedSize = POST_BATCH_SIZE;
                setWindowShade(false);
            }
            
            //Don't show anything while we're loading.
            mNoStories.setVisibility(totalPostCount == 0 ? View.VISIBLE : View.GONE);

            int start = mPostsCache.mPostIndex;
            int count = POST_BATCH_SIZE;
            boolean clear = false;

            // Whenever the cache is empty, the provider is also asked to clear.
            if (mPostsCache.mPostIndex == 0) {
                clear = true;
            }

            if (reload) {
                start = 0;
                count = mPostsCache.mRequestedSize;
                clear = true;
                // The cache and index are reset once the reply arrives, so it replaces the list
                // instead of adding to it.
            }

            List<JournalPost> posts = provider.getPosts(start, count, clear);

            // Recorded even when the fetch returns null, so a later reload asks for this span
            // again.
            mPostsCache.mRequestedSize = start + count;

            if (posts != null) {
                if (reload) {
                    mPostsCache.mPostIndex = 0;
                    mPostsCache.mCache.clear();
                }
                for (JournalPost post : posts) {
                    mPostsCache.mCache.add(post);
                }
                mPostsCache.mPostIndex += posts.size();
                // Example: with 25 posts in total, mPostIndex reaches 25 after the third batch, so
                // this turns false and the footer hides. A negative total also makes it false.
                mPostsCache.mCanLoadMore = mPostsCache.mPostIndex < totalPostCount;
                mArrayAdapter.notifyDataSetChanged();
                updateFooterVisibility();
                
                setWindowShade(false);
            }
        }

        private void updateFooterVisibility() {
            if (mPostsCache.mCanLoadMore != mFooterVisible) {
                mFooterVisible = mPostsCache.mCanLoadMore;
                mFooter.setVisibility(mFooterVisible ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Decrements the index so it still equals the number of cached posts, keeping the next
         * batch's offset in step after a deletion.
         */
        void removePost(int location) {
            mArrayAdapter.remove(mArrayAdapter.getItem(location));
            --mPostsCache.mPostIndex;
        }

        JournalPost getPost(int location) {
            return mArrayAdapter.getItem(location);
        }
    }
    
    /**
     * Created on each row bind with that row's position. It serves as both the long-click and the
     * key listener, and both routes open the same quick-action window.
     */
    private class JournalPostClickListener
                    implements View.OnLongClickListener, View.OnKeyListener {
        
        private int mPosition;
        public JournalPostClickListener(int position) {
            mPosition = position;
        }

        public void onAnyClick(View v) {
            // Edit and delete act on mPosition; the window is dismissed after a delay rather than
            // at once, with a longer delay for edit.
            final QuickActionWindow qa = new QuickActionWindow(getActivity(), v, false);
            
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

        @Override
        public boolean onLongClick(View v) {
            onAnyClick(v);
            return true;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = false;

            // Only center or enter on key release opens the window; other keys fall through to the
            // list's default handling.
            if ((KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_ENTER == keyCode)
                    && (event.getAction() == KeyEvent.ACTION_UP)) {
                handled = true;
                onAnyClick(v);
            }

            return handled;
        }
    }

    /**
     * Declares journal posts as this screen's only data type; dataUpdated answers with a full
     * reload.
     */
    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
        return new ResourceState.CoziDataType[] {
            ResourceState.CoziDataType.JOURNAL_POST
        };
    }

    @Override
    public void dataUpdated() {
        reloadPosts();
    }

    @Override
    public void checkForErrors() {
        
        // Failed updates are kept in mUpdateErrors for the base class's error dialog, which is
        // shown only when at least one exists.
        JournalProvider provider = JournalProvider.getInstance(getApplicationContext());
        mUpdateErrors = provider.getFailedJournalUpdates();
        if (mUpdateErrors != null && mUpdateErrors.size() > 0) {
            doDialogShow(101);
        }
    };

    @Override
    protected void updateErrorDialogDismissed() {
        
        // Clears the stored failures before the reload, so they are not reported again.
        JournalProvider.getInstance(getApplicationContext()).clearFailedJournalUpdates();
        
        //If there are errors we can't update we should refresh from cache here.
        reloadPosts();
    }
    
    @Override
    protected int[] getButtonsToCobrand() {
        return new int[] { R.id.button_no_posts, R.id.plus_button };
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
