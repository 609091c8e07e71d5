/*
 * Shows a paged list of journal posts and lets the user add, edit, delete and refresh them. The
 * activity builds its views first, then a JournalPosts helper that owns an ArrayAdapter backed by
 * a JournalPostsCache list and fetches pages of posts from JournalProvider. A footer row loads the
 * next batch, and a reload fetches everything from index 0 up to the furthest offset requested so
 * far. The cache, which also holds the image downloader, is handed to the next instance through
 * onRetainNonConfigurationInstance so a rotation keeps loaded posts. Long-clicking a row opens a
 * quick action window whose edit and delete items act on that row's position.
 */
package com.cyrazo.android.activity;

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

import com.cyrazo.android.R;
import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.data.JournalProvider;
import com.cyrazo.android.lib.ImageDownloader;
import com.cyrazo.android.model.JournalPost;
import com.cyrazo.android.model.JournalSettings;
import com.cyrazo.android.model.Photo;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.AnalyticsUtils;
import com.cyrazo.android.util.DateUtils;
import com.cyrazo.android.util.StringUtils;
import com.cyrazo.android.widget.CoziAlertDialog;
import com.cyrazo.android.widget.PageLayout;
import com.cyrazo.android.widget.QuickActionWindow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ViewJournal extends CoziBaseListActivity {
    
    /**
     * Passed, together with this activity, to the ImageDownloader each JournalPostsCache creates
     * for row photos.
     */
    private static final String PHOTO_CACHE_PREFIX = "jp";
    
    /**
     * Extra key under which editPost puts the post id; it is package-visible rather than private.
     */
    static final String JOURNAL_POST_ID_KEY = "postIdKey";

    /**
     * Request codes for startActivityForResult; onActivityResult reloads the list only for the
     * create and edit codes.
     */
    private static final int ACTIVITY_CREATE_POST = 1;
    private static final int ACTIVITY_EDIT_POST = 2;
    private static final int ACTIVITY_DELETE_POST = 3;

    /**
     * Options menu id added in onCreateOptionsMenu and matched in onMenuItemSelected.
     */
    private static final int REFRESH = 1;
    
    /**
     * Built in setupData, either fresh or around a retained cache; it owns the list adapter and
     * the paging state.
     */
    private JournalPosts mJournalPosts;
    private View mFooter;
    private View mNoStories;

    /**
     * Last visibility applied to mFooter; updateFooterVisibility compares against it and touches
     * the view only when mCanLoadMore differs.
     */
    private boolean mFooterVisible = false;
    
    /**
     * Stays true when no journal settings are available; when true each row's date line also
     * carries the shared or private label. setupData and every loadPosts refresh it.
     */
    private boolean mJournalSharingOn = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupViews must run before setupData, because the JournalPosts constructor sets the list
        // adapter and loadPosts writes to mFooter and mNoStories, which are only assigned here.
        setupViews();
        setupData();
    }
    
    @Override
    protected boolean useSponsorshipBar()
    {
        return true;
    }
    
    @Override
    public String getAdvertisingProductArea() {
        return "journal";
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Runs after onCreate too, so on a first launch the batch loaded by the JournalPosts
        // constructor is fetched again here.
        reloadPosts();
    }

    private void setupViews() {
        mCurrentPage = PageLayout.CurrentPage.Journal;

        setContentView(R.layout.journal, R.layout.journal_content);

        // Create footer used for loading in more posts
        ListView listView = getListView();
        // Lets focus move into the rows, which carry their own key listeners for opening the quick
        // actions.
        listView.setItemsCanFocus(true);
        
        // The list view is passed only for layout parameters; attachToRoot is false because
        // addFooterView attaches the footer below.
        mFooter = getLayoutInflater().inflate(R.layout.journal_footer,
                listView, false);

        // Load more posts when the user clicks on the footer
        mFooter.setFocusable(true);
        mFooter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadMorePosts();
            }
        });

        mFooter.setOnKeyListener(new View.OnKeyListener()
        {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean used = false;
                // Acts on key release of Enter or the D-pad center, and returns false for every
                // other key so arrow keys still move focus.
                if ((KeyEvent.KEYCODE_ENTER == keyCode || KeyEvent.KEYCODE_DPAD_CENTER == keyCode) &&
                        (event.getAction() == KeyEvent.ACTION_UP))
                {
                    used = true;
                    loadMorePosts();
                }
                return used;
            }
        });
        // Added here, before setupData calls setListAdapter, because older ListView versions only
        // accept footers added before the adapter.
        listView.addFooterView(mFooter, null, true);
        
        setupTitleBar();
        setupWindowShade();

        // "No stories" instructive text
        mNoStories = findViewById(R.id.no_stories);

    }

    private void setupData() {
        // When the provider returns no settings, sharing stays on and the tablet header name is
        // left unset.
        JournalSettings journalSettings = JournalProvider.getInstance(this).getJournalSettings();
        if (journalSettings != null) {
            mJournalSharingOn = journalSettings.hasCoziJournalSharing();
        }
        
        // Holds what onRetainNonConfigurationInstance returned for the previous instance; the
        // cache-taking constructor re-shows those posts without fetching.
        Object oc = getLastNonConfigurationInstance();
        if(oc != null)
        {
            // Activity destroyed and re-created (for example due to orientation change).
            // Get cached data from previous instance.
            mJournalPosts = new JournalPosts(this,(JournalPostsCache) oc);
        }
        else
        {
            // Activity launched for the first time. Create posts.
            mJournalPosts = new JournalPosts(this);
        }

        // Set journal name for tablets
        if (mPageLayout.isLargeScreenDevice()) {
            // The large-screen header name set here is refreshed again on every loadPosts.
            View header = mPageLayout.setWhitePaneHeaderView(R.layout.journal_header, true);
            TextView nameView = (TextView) header.findViewById(R.id.journal_name);
            if(nameView != null && journalSettings != null)
            {
                nameView.setText(journalSettings.getJournalName());
                
                CobrandProvider cp = CobrandProvider.getInstance(this);
                nameView.setTextColor(cp.getTodayTextColor());
            }
        }
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onRetainNonConfigurationInstance()
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Hands the post list, paging counters and image downloader to the next instance, read
        // back in setupData.
        return mJournalPosts.getJournalPostsCache();
    }

    public void onAddClick(View view) {
        createPost();
    }

    //**********  Pagination methods **********/
    private void loadMorePosts() {

        // The next batch is requested only when this check returns true.
        if (checkIsConnectedAndShowDialogIfNot())
        {
            mJournalPosts.loadMorePosts(this);
        }
    }

    private void reloadPosts() {
        /*
         * Reload posts between index 0 and the highest index seen so far. e.g.
         * If user has scrolled down to posts 30-40, this will reload posts
         * 0-40
         */
        mJournalPosts.reloadPosts(this);

    }

    //********** Menu options ********/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The refresh entry is the only item this class adds; every other selection goes to the
        // base class.
        menu.add(0, REFRESH, 0, R.string.menu_refresh).setIcon(
                R.drawable.menu_refresh);
        return true;
    }


    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case REFRESH:
                // Flagged on the provider before reloading, so the reload's getPostCount and
                // getPosts calls see the forced refresh.
                JournalProvider.getInstance(this).forceRefreshOnNextGet();
                reloadPosts();
                result = true;
                break;
            default:
                result = super.onMenuItemSelected(featureId, item);
    
                break;
        }
        return result;
    }

    private void createPost() {
        // Started without the post id extra that editPost adds.
        Intent i = new Intent(ViewJournal.this, EditJournalPost.class);
        startActivityForResult(i, ACTIVITY_CREATE_POST);

        AnalyticsUtils.trackEvent(this, "Journal New Story");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled create or edit leaves the list as it is; only RESULT_OK triggers a reload.
        if (requestCode == ACTIVITY_CREATE_POST && resultCode == RESULT_OK) {
            reloadPosts();    
        } else if (requestCode == ACTIVITY_EDIT_POST && resultCode == RESULT_OK) {
            reloadPosts();
        }
    }

    private void editPost(int position) {
        // The position comes from the row listener bound in getView, so it indexes the adapter's
        // current contents.
        JournalPost post = mJournalPosts.getPost(position);
        Intent i = new Intent(ViewJournal.this, EditJournalPost.class);
        i.putExtra(JOURNAL_POST_ID_KEY, post.getId());
        startActivityForResult(i, ACTIVITY_EDIT_POST);

        AnalyticsUtils.trackEvent(this, "Journal Edit Story");
    }

    /**
     * The post is captured when the dialog opens. Its row is looked up again only once the user
     * confirms.
     */
    private void deletePost(final int position) {
        // If the post is no longer in the adapter at confirm time, getPosition returns -1, the
        // local removal is skipped and only the provider delete runs.
        final JournalPost post = mJournalPosts.getPost(position);
        CoziAlertDialog dialog = new CoziAlertDialog(this, true);
        CoziAlertDialog.AlertButtonHandler okHandler =
            new CoziAlertDialog.AlertButtonHandler() {
                @Override
                public void onButtonClick() {
                    // Delete
                    // Removing from the adapter also lowers mPostIndex, so the next page is
                    // requested from the right offset after the delete.
                    int current = mJournalPosts.mArrayAdapter.getPosition(post);
                    if (current >= 0) {
                        mJournalPosts.removePost(current);
                    }
                    // Runs after the local removal, so the row leaves the list before the provider
                    // handles the delete.
                    JournalProvider.getInstance(getActivity()).deletePost(post);
                }
            };

        dialog.setOkHandler(okHandler);
        dialog.setTitle(R.string.message_confirm_delete_story);
        dialog.setOkButtonText(R.string.button_delete);
        dialog.setCancelButtonText(R.string.button_cancel);
        dialog.show();
    }

    /**
     * Gives the anonymous listener classes a short way to reach this activity.
     */
    private ViewJournal getActivity() {
        return this;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, including one followed by re-creation where the same cache object
        // is handed to the new instance.
        mJournalPosts.mPostsCache.mImageDownloader.cleanUpDiskCache();
    }

    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
        // Declares journal posts as the only data type for this page; dataUpdated answers it with
        // a reload.
        return new ResourceState.CoziDataType[] {
            ResourceState.CoziDataType.JOURNAL_POST
        };
    }
    
    @Override
    public void dataUpdated() {
        reloadPosts();
    }
    
    @Override
    public void checkForErrors()
    {
        JournalProvider jp = JournalProvider.getInstance(getApplicationContext());
        mUpdateErrors = jp.getFailedJournalUpdates();
        // The error dialog opens only when the provider reports at least one failed journal
        // update.
        if(mUpdateErrors != null && mUpdateErrors.size() > 0)
        {
            doDialogShow(DIALOG_UPDATE_ERROR_ID);
        }        
    }
    
    @Override
    protected void updateErrorDialogDismissed()
    {
        JournalProvider jp = JournalProvider.getInstance(getApplicationContext());
        // Failures are cleared before reloading, so the list then shows the provider's current
        // posts.
        jp.clearFailedJournalUpdates();
        reloadPosts();
    }
    
    @Override
    protected int[] getButtonsToCobrand()
    {
        // Ids of the empty-journal button and the add button, returned for cobranding.
        return new int[] { R.id.button_no_posts, R.id.plus_button };
    }
    
    @Override
    public boolean isEditActivity()
    {
        return false;
    }
    
    @Override
    protected String getAnalyticsBase()
    {
        // This page supplies an empty analytics base string.
        return "";
    }
    
    
    //*****Inner classes*****
    private class JournalPostsCache {
        
        /**
         * Number of posts received so far, which is also the offset the next page starts at;
         * removePost lowers it by one.
         */
        int mPostIndex = 0;
        /**
         * End offset of the last request, i.e. mPostIndex plus its request size; reloads ask for
         * this many posts from index 0.
         */
        int mRequestedSize = 0;
        /**
         * Set false once mPostIndex reaches the provider's count; updateFooterVisibility shows the
         * footer only while it is true.
         */
        boolean mCanLoadMore = true;
        /**
         * Backing list of the ArrayAdapter, so adapter removes and the clear calls in loadPosts
         * change this same list.
         */
        List<JournalPost> mCache = new ArrayList<JournalPost>();
        
        /**
         * Lives in the retained cache, so a re-created activity keeps the same downloader.
         */
        ImageDownloader mImageDownloader = new ImageDownloader(ViewJournal.this, PHOTO_CACHE_PREFIX);
    }
    
    private class JournalPosts {
        /**
         * Page size for loadMorePosts and the floor reset of mRequestedSize when the journal is
         * empty.
         */
        private static final int POST_BATCH_SIZE = 10;

        private JournalPostsCache mPostsCache;
        private ArrayAdapter<JournalPost> mArrayAdapter;
        
        /**
         * Used after re-creation: no fetch runs, so the footer is synced directly from the
         * retained mCanLoadMore.
         */
        JournalPosts(Context context, JournalPostsCache cache)
        {
            mPostsCache = cache;
            initArrayAdapter(context);
            
            updateFooterVisibility();

            ViewJournal.this.setListAdapter(mArrayAdapter);
        }
        
        JournalPosts(Context context)
        {
            // A fresh cache starts at index 0, so the loadMorePosts call below fetches posts 0 to
            // 9 with the clear flag set.
            mPostsCache = new JournalPostsCache();
            
            initArrayAdapter(context);
            
            // load first post batch
            loadMorePosts(context);

            ViewJournal.this.setListAdapter(mArrayAdapter);
        }
        
        /**
         * Row views are built in getView: listeners, photo, story text and a date line assembled
         * from the post's date and shared state.
         */
        private void initArrayAdapter(Context context)
        {
            // Create adapter used for showing each journal post in a single row
            mArrayAdapter = new ArrayAdapter<JournalPost>(context, R.layout.journal_row, mPostsCache.mCache) {
                @Override
                public View getView(final int position, View convertView,
                        ViewGroup parent) {
                    View row = convertView;
                    // Recycled rows are reused, so every field below is set or cleared on each
                    // bind to avoid showing a previous post's data.
                    if (row == null)
                        row = getLayoutInflater().inflate(R.layout.journal_row,
                                null);
                                        
                    CobrandProvider cp = CobrandProvider.getInstance(getContext());
                    ActivityUtils.setBackgroundHighlight(cp, row);
                    
                    // New listeners are attached on every bind so a recycled row carries its
                    // current position rather than the one it was first built for.
                    row.setOnLongClickListener(new JournalPostClickListener(position));
                    row.setOnKeyListener(new JournalPostClickListener(position));

                    JournalPost post = getItem(position);

                    // Display image, if present
                    ImageView imageView = (ImageView) row.findViewById(R.id.photo);
                    View progressView = row.findViewById(R.id.photo_progress);
                    Photo photo = post.getPhoto();
                    // A photo is downloaded only for a non-null, non-empty URL; otherwise both the
                    // image and its progress view are hidden.
                    if(photo != null && photo.getUrl() != null && !"".equals(photo.getUrl())) {
                        mPostsCache.mImageDownloader.download(photo.getUrl(), imageView, progressView);

                    } else {
                        progressView.setVisibility(View.GONE);
                        imageView.setVisibility(View.GONE);
                    }

                    // Display story
                    TextView storyView = (TextView) row
                            .findViewById(R.id.story);
                    // The formatted story is preferred, with the plain story as fallback;
                    // whichever is used goes through Html.fromHtml.
                    String story = post.getFormattedStory();
                    if (StringUtils.isNullOrEmpty(story))
                    {
                        story = post.getStory();
                    }
                    if (!StringUtils.isNullOrEmpty(story)) {
                        storyView.setText(Html.fromHtml(story));
                    }
                    else {
                        // Clears text a recycled row may still hold when the post has no story.
                        storyView.setText(null);
                    }
                    
                    // this will allow taps on individual links.
                    storyView.setMovementMethod(LinkMovementMethod.getInstance());
                    
                    // Forward clicks and long clicks on the story text to the row.
                    storyView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Relies on the story view being a direct child of the row, since the
                            // click is forwarded to its parent.
                            View rowView = (View) v.getParent();
                            rowView.performClick();
                        }
                    });
                    storyView.setOnLongClickListener(new View.OnLongClickListener() {
                        
                        @Override
                        public boolean onLongClick(View v) {
                            // Forwarding to the row makes a long press on the text reach the row's
                            // JournalPostClickListener.
                            View rowView = (View) v.getParent();
                            return rowView.performLongClick();
                        }
                    });

                    // Get date
                    Date postDateTime = post.getFloatingStoryDate();
                    Resources resources = getActivity().getResources();
                    TextView dateView = (TextView) row.findViewById(R.id.postDate);
                    
                    // Shown after the date only when sharing is on.
                    String privateStatus;
                    if (post.isShared()) {
                        privateStatus = resources.getString(R.string.label_shared);
                    } else {
                        privateStatus = resources.getString(R.string.label_private);
                    }
                    // The date's seconds field picks the format: for a post dated today at
                    // 14:05:02 the today string plus the formatted time is shown, while 14:05:00
                    // today shows only the today string; dates before yesterday use formatDateTime
                    // or formatDate in the same two cases.
                    String timeFromNowString;
                    // Use relative time if date/time was previously set. Otherwise just
                    // show date
                    if (postDateTime.getSeconds() == 2) { // Odd case to determine if time was set.
                        // Display relative date/time
                        if (DateUtils.isToday(postDateTime)) {
                            timeFromNowString = resources.getString(R.string.message_today) + ", " +
                                    DateUtils.formatTime(getContext(), postDateTime);
                        } else if (DateUtils.isYesterday(postDateTime)) {
                            timeFromNowString = resources.getString(R.string.message_yesterday) + ", " + DateUtils.formatTime(getContext(),
                                    postDateTime);
                        } else {
                            timeFromNowString = DateUtils.formatDateTime(getContext(), postDateTime);
                        }
                    } else {
                        // Display relative date
                        if (DateUtils.isToday(postDateTime)) {
                            timeFromNowString = resources.getString(R.string.message_today);
                        } else if (DateUtils.isYesterday(postDateTime)) {
                            timeFromNowString = resources.getString(R.string.message_yesterday);
                        } else {
                            timeFromNowString = DateUtils.formatDate(postDateTime);
                        }
                    }
                    
                    String dateStr;
                    if (mJournalSharingOn) {
                        // Joins the date text and the shared or private label with a spaced
                        // bullet.
                        dateStr = timeFromNowString + " \u2022 " + privateStatus;
                    } else {
                        dateStr = timeFromNowString;
                    }

                    dateView.setText(dateStr);

                    return row;
                }
            };
        }
        
        /**
         * Returned to onRetainNonConfigurationInstance so the next instance can reuse it.
         */
        JournalPostsCache getJournalPostsCache()
        {
            return mPostsCache;
        }
        /**
         * Reload resets to index 0 and refetches up to mRequestedSize; loadMorePosts continues
         * from mPostIndex with one batch.
         */
        void reloadPosts(Context context)
        {
            loadPosts(context, true);
        }
        
        void loadMorePosts(Context context)
        {
            loadPosts(context, false);
        }
        
        /**
         * Worked example: the first load at index 0 asks for 10 posts and sets mRequestedSize to
         * 10; if 10 arrive mPostIndex becomes 10, and a further load asks for 10 from index 10,
         * making mRequestedSize 20; a reload then resets the index to 0, clears the list and asks
         * for 20 posts from 0.
         */
        private void loadPosts(Context context, boolean reload)
        {
            JournalProvider jp = JournalProvider.getInstance(context);
            // A negative count turns the window shade on; zero empties the cache and shows the
            // no-stories text.
            int totalSize = jp.getPostCount();

            // Settings are read on every load, so a change to sharing or the journal name shows on
            // the next reload.
            JournalSettings journalSettings = JournalProvider.getInstance(getActivity()).getJournalSettings();
            if (journalSettings != null)
            {
                mJournalSharingOn = journalSettings.hasCoziJournalSharing();
                
                if(mPageLayout.isLargeScreenDevice())
                {
                    TextView nameView = (TextView) mPageLayout.findViewById(R.id.journal_name);
                    if(nameView != null && journalSettings != null)
                    {
                        nameView.setText(journalSettings.getJournalName());
                    }
                }
            }
            
            // update size
            if(totalSize < 0)
            {
                // With a negative count no page can set mCanLoadMore true, since a non-negative
                // index is never below it.
                setWindowShade(true);
            }
            else if(totalSize == 0)
            {
                // clear out the cache data if the list empties out
                mPostsCache.mCache.clear();
                // Lets a reload of an emptied journal ask for one batch instead of the earlier
                // high-water mark.
                mPostsCache.mRequestedSize = POST_BATCH_SIZE;
                
                setWindowShade(false);
            }

            // If the journal is empty, show text instructing user to create a story
            mNoStories.setVisibility(totalSize == 0 ? View.VISIBLE : View.GONE);

            int requestSize = POST_BATCH_SIZE;
            boolean clear = false;
            // Any request starting at index 0 passes clear as true, whether it is a first load or
            // a reload.
            if(mPostsCache.mPostIndex == 0)
            {
                clear = true;
            }
            if(reload)
            {
                // reset to first page
                mPostsCache.mPostIndex = 0;
                // Reload asks for everything fetched so far in one request.
                requestSize = mPostsCache.mRequestedSize;
                clear = true;
                // Clearing before the fetch means a reload returning null leaves an empty list.
                mPostsCache.mCache.clear();
            }
            
            // get post page from provider
            List<JournalPost> listModelPage = jp.getPosts(mPostsCache.mPostIndex, requestSize,
                    clear);
            
            // Updated before the page is checked, so it advances even when the provider returns
            // null.
            mPostsCache.mRequestedSize = mPostsCache.mPostIndex + requestSize;
            
            if(listModelPage != null)
            {
                // page has been received, add new items to cache
                for (JournalPost myListModel : listModelPage)
                {
                    mPostsCache.mCache.add(myListModel);
                }
                
                // Counts posts actually received, which can be fewer than requested near the end
                // of the journal.
                mPostsCache.mPostIndex += listModelPage.size();
                // For example 23 posts in total: after pages of 10, 10 and 3 the index is 23 and
                // the footer hides.
                mPostsCache.mCanLoadMore = (mPostsCache.mPostIndex < totalSize);
                
                // The adapter reads mCache directly, so notifying is enough for the list to show
                // the appended posts.
                mArrayAdapter.notifyDataSetChanged();
                updateFooterVisibility();
                
                setWindowShade(false);
            }
            else
            {
                // The cache may have been cleared above, so the list must be told.
                mArrayAdapter.notifyDataSetChanged();
            }
        }
        
        private void updateFooterVisibility() {
            // The footer view is only touched when the stored visibility differs from
            // mCanLoadMore.
            if (mPostsCache.mCanLoadMore != mFooterVisible) {
                mFooterVisible = mPostsCache.mCanLoadMore;

                mFooter.setVisibility(mFooterVisible ? View.VISIBLE : View.GONE);
            }

        }
        
        void removePost(int location)
        {
            // Removes through the adapter so the list refreshes and the shared mCache loses the
            // same entry.
            mArrayAdapter.remove(mArrayAdapter.getItem(location));
            // Keeps the next page's offset aligned with the provider after one post is gone.
            mPostsCache.mPostIndex--;
        }
        
        JournalPost getPost(int location)
        {
            // Adapter item at that position, matching the row the listener was bound to.
            return mArrayAdapter.getItem(location);
        }
    }
    
    
    /**
     * One instance per row bind; it holds the row position and opens the edit and delete quick
     * actions for it.
     */
    private class JournalPostClickListener
        implements View.OnLongClickListener , View.OnKeyListener
    {
        private int mPosition;
        
        public JournalPostClickListener(int position)
        {
            mPosition = position;
        }
        
        public void onAnyClick(View v)
        {
            // Anchored to the row view that received the long click or key.
            final QuickActionWindow qa = new QuickActionWindow(getActivity(), v, false);
            qa.addEditItem(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Uses the position captured when the row was bound, not a position looked up
                    // at tap time.
                    editPost(mPosition);
                    qa.delayedDismiss(500);
                }
            });
            qa.addDeleteItem(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // deletePost confirms with a dialog before anything is removed.
                    deletePost(mPosition);
                    qa.delayedDismiss(200);
                }
            });
            qa.show();
        }
        
        @Override
        public boolean onLongClick(View v)
        {
            onAnyClick(v);
            // Returning true consumes the long click so no further handling follows it.
            return true;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            boolean used = false;
            // Only Enter or D-pad center on key release opens the quick actions; other keys return
            // false and keep their default behavior.
            if ((KeyEvent.KEYCODE_ENTER == keyCode || KeyEvent.KEYCODE_DPAD_CENTER == keyCode) &&
                    (event.getAction() == KeyEvent.ACTION_UP))
            {
                used = true;
                onAnyClick(v);
            }
            return used;
        }
        
    }
}
