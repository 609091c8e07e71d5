/*
 * Shows a paged list of journal posts, with an optional photo, a rendered story and a date line
 * for each, and lets the user add, edit or delete posts. JournalPosts loads posts from
 * JournalProvider in batches of ten into a JournalPostsCache. An ArrayAdapter draws the rows
 * straight from that cache's list. The footer loads the next batch, while onResume, the refresh
 * menu item, data updates and OK results from the editor reload every post already loaded. The
 * cache object is handed back across configuration changes, so a rebuilt activity reuses the
 * loaded posts, paging counters and image downloader.
 */
package com.cyrazo.androidfree.activity;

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

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.data.JournalProvider;
import com.cyrazo.androidfree.lib.ImageDownloader;
import com.cyrazo.androidfree.model.JournalPost;
import com.cyrazo.androidfree.model.JournalSettings;
import com.cyrazo.androidfree.model.Photo;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.AnalyticsUtils;
import com.cyrazo.androidfree.util.DateUtils;
import com.cyrazo.androidfree.util.StringUtils;
import com.cyrazo.androidfree.widget.CoziAlertDialog;
import com.cyrazo.androidfree.widget.PageLayout;
import com.cyrazo.androidfree.widget.QuickActionWindow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The list view for journal posts, with the ability for users to add, edit, and delete posts.
 * Journal posts may have a photo associated with them.
 */
public class ViewJournal extends CoziBaseListActivity {

    /**
     * Intent extra key that carries the post id to EditJournalPost; only edits set it, so a create
     * intent has no id.
     */
    static final String JOURNAL_POST_ID_KEY = "postIdKey";
    private static final String PHOTO_CACHE_PREFIX = "jp";
    /**
     * Menu.FIRST is the id of the single Refresh item added in onCreateOptionsMenu and matched in
     * onMenuItemSelected.
     */
    private static final int REFRESH = Menu.FIRST;
    private static final int ACTIVITY_CREATE_POST = 1;
    private static final int ACTIVITY_EDIT_POST = ACTIVITY_CREATE_POST + 1;
    private static final int ACTIVITY_DELETE_POST = ACTIVITY_EDIT_POST + 1;

    /**
     * Footer row at the end of the list; clicking it, or releasing centre or Enter on it, loads
     * the next batch.
     */
    private View mFooter;
    /**
     * Last visibility applied to mFooter, kept so updateFooterVisibility only calls setVisibility
     * when the value changes.
     */
    private boolean mFooterVisible = false;
    private View mNoStories;
    /**
     * Created in setupData, so every method that uses it relies on onCreate having run setupData
     * first.
     */
    private JournalPosts mJournalPosts;
    /**
     * Defaults to true and is refreshed from JournalSettings in setupData and on every load; when
     * false, rows show no shared or private label.
     */
    private boolean mJournalSharingOn = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
        // setupViews must run first: JournalPosts reads mFooter and mNoStories, and its first load
        // can change their visibility.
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

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including just after onCreate, so a fresh start loads the first
        // batch and then reloads that same range at once.
        reloadPosts();
    }

    private void setupViews() {
        mCurrentPage = PageLayout.CurrentPage.Journal;
        setContentView(R.layout.journal, R.layout.journal_content);

        ListView lv = getListView();
        lv.setItemsCanFocus(true);

        // Inflated against the list so layout params apply, but not attached; addFooterView below
        // attaches it as a selectable row.
        mFooter = getLayoutInflater().inflate(R.layout.journal_footer, lv, false);
        mFooter.setFocusable(true);
        mFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadMorePosts();
            }
        });
        mFooter.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // Only the key-up of centre or Enter counts, so a single press loads one batch,
                // not one on down and one on up.
                if ((KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_ENTER == keyCode) && event.getAction() == KeyEvent.ACTION_UP) {
                    loadMorePosts();
                    result = true;
                }

                return result;
            }
        });
        lv.addFooterView(mFooter, null, true);

        setupTitleBar();
        setupWindowShade();

        mNoStories = findViewById(R.id.no_stories);
    }

    private void setupData() {
        // The journal name on large screens is also read from these settings; with null settings,
        // sharing stays on and no name is set.
        JournalSettings jSettings = JournalProvider.getInstance(this).getJournalSettings();
        if (jSettings != null) {
            mJournalSharingOn = jSettings.hasCoziJournalSharing();
        }

        // A non-null value is the JournalPostsCache returned by onRetainNonConfigurationInstance,
        // so the posts kept over a rotation are shown without a first fetch.
        Object savedData = getLastNonConfigurationInstance();
        if (savedData != null) {
            mJournalPosts = new JournalPosts(this, (JournalPostsCache) savedData);
        } else {
            mJournalPosts = new JournalPosts(this);
        }
        // Only large screens get the header with the journal name; its colour is set here once,
        // while loadPosts updates just the text.
        if (mPageLayout.isLargeScreenDevice()) {
            View header = mPageLayout.setWhitePaneHeaderView(R.layout.journal_header, true);
            TextView name = (TextView) header.findViewById(R.id.journal_name);
            if (name != null && jSettings != null) {
                name.setText(jSettings.getJournalName());
                name.setTextColor(CobrandProvider.getInstance(this).getTodayTextColor());
            }
        }
    }

    /**
     * Hands the whole cache, with its posts, paging counters and image downloader, to the next
     * instance, which setupData passes to JournalPosts.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Save all our non-configuration state
        return mJournalPosts.getJournalPostsCache();
    }

    public void onAddClick(View v) {
        createPost();
    }

    private void loadMorePosts() {
        // No load is tried offline; the helper shows a dialog and returns false.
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
        boolean result;
        // Handle item selection
        switch (item.getItemId()) {
            case REFRESH:
                JournalProvider journalProvider = JournalProvider.getInstance(this);
                // The flag tells the provider to fetch again on its next read, so the reload that
                // follows gets fresh posts instead of cached ones.
                journalProvider.forceRefreshOnNextGet();
                reloadPosts();
                result = true;
                break;
            default:
                result = super.onMenuItemSelected(featureId, item);
        }

        return result;
    }

    private void createPost() {
        Intent intent = new Intent(this, EditJournalPost.class);
        startActivityForResult(intent, ACTIVITY_CREATE_POST);
        AnalyticsUtils.trackEvent(this, "Journal New Story");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only an OK result reloads; a cancelled create or edit leaves the list as it is.
        if ((requestCode == ACTIVITY_CREATE_POST) && (resultCode == RESULT_OK)) {
            reloadPosts();
        } else if ((requestCode == ACTIVITY_EDIT_POST) && (resultCode == RESULT_OK)) {
            reloadPosts();
        }
    }

    /**
     * position is the adapter index the row was bound at, so it picks out the post in the list as
     * it now stands.
     */
    private void editPost(final int position) {
        JournalPost post = mJournalPosts.getPost(position);
        Intent intent = new Intent(this, EditJournalPost.class);
        intent.putExtra(JOURNAL_POST_ID_KEY, post.getId());
        startActivityForResult(intent, ACTIVITY_EDIT_POST);
        AnalyticsUtils.trackEvent(this, "Journal Edit Story");
    }

    /**
     * The post is captured when the dialog opens. Its row is looked up again only when OK is
     * pressed.
     */
    private void deletePost(final int position) {
        final JournalPost post = mJournalPosts.getPost(position);
        CoziAlertDialog dialog = new CoziAlertDialog(this, true);
        dialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
            @Override
            public void onButtonClick() {
                // A reload may have moved or dropped the post since the dialog opened, so its
                // index is found again by object; -1 means it is no longer shown.
                int current = mJournalPosts.mArrayAdapter.getPosition(post);
                if (current >= 0) {
                    mJournalPosts.removePost(current);
                }
                // The provider delete runs even when the row is gone, so the post is still deleted
                // after the list has been rebuilt.
                JournalProvider.getInstance(getActivity()).deletePost(post);
            }
        });
        dialog.setTitle(R.string.message_confirm_delete_story);
        dialog.setOkButtonText(R.string.button_delete);
        dialog.setCancelButtonText(R.string.button_cancel);
        dialog.show();
    }

    private ViewJournal getActivity() {
        return this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The downloader belongs to the cache, not to the activity, and its disk cache is cleaned
        // each time the activity is destroyed.
        mJournalPosts.mPostsCache.mImageDownloader.cleanUpDiskCache();
    }

    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
        return new ResourceState.CoziDataType[] { ResourceState.CoziDataType.JOURNAL_POST };
    }

    @Override
    public void dataUpdated() {
        reloadPosts();
    }

    @Override
    public void checkForErrors() {
        JournalProvider provider = JournalProvider.getInstance(getApplicationContext());
        mUpdateErrors = provider.getFailedJournalUpdates();
        // A null or empty list of failed journal updates shows no dialog.
        if (mUpdateErrors != null && mUpdateErrors.size() > 0) {
            doDialogShow(101);
        }
    }

    /**
     * Clears the failures from the provider and reloads, so the list shows the provider's current
     * posts.
     */
    @Override
    protected void updateErrorDialogDismissed() {
        JournalProvider provider = JournalProvider.getInstance(getApplicationContext());
        provider.clearFailedJournalUpdates();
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

    /**
     * One instance is made per bind, for both long click and key events, and each holds the
     * position of the row it was made for.
     */
    private class JournalPostClickListener implements View.OnLongClickListener, View.OnKeyListener {
        private int mPosition;

        public JournalPostClickListener(int position) {
            this.mPosition = position;
        }

        /**
         * Both input paths end here; the quick-action window is anchored on the row view and
         * offers edit and delete for mPosition.
         */
        public void onAnyClick(View v) {
            final QuickActionWindow qa = new QuickActionWindow(getActivity(), v, false);
            qa.addEditItem(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editPost(mPosition);
                    // The window closes shortly after the editor starts; delete uses a shorter
                    // delay since it only opens a confirm dialog.
                    qa.delayedDismiss(500);
                }
            });
            qa.addDeleteItem(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deletePost(mPosition);
                    qa.delayedDismiss(200);
                }
            });
            qa.show();
        }

        /**
         * Returning true consumes the long press, so no other long-click handling runs.
         */
        @Override
        public boolean onLongClick(View v) {
            onAnyClick(v);
            return true;
        }

        /**
         * Like the footer, only key-up of centre or Enter opens the menu, and any other key falls
         * through to default handling.
         */
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean result = false;
            if ((KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_ENTER == keyCode) && event.getAction() == KeyEvent.ACTION_UP) {
                onAnyClick(v);
                result = true;
            }

            return result;
        }
    }

    /**
     * Keeps the adapter and the cache in step: every add or clear on the cache list is followed by
     * notifyDataSetChanged, because the adapter works over that same list.
     */
    private class JournalPosts {

        /**
         * Number of posts asked for by each load-more; a reload asks for the whole range loaded so
         * far in one request.
         */
        private static final int POST_BATCH_SIZE = 10;
        private JournalPostsCache mPostsCache;
        private ArrayAdapter<JournalPost> mArrayAdapter;

        /**
         * A fresh cache starts at index 0, so this first load asks for posts 0 to 9 and clears
         * what the provider holds.
         */
        JournalPosts(Context context) {
            mPostsCache = new JournalPostsCache();
            initArrayAdapter(context);
            loadMorePosts(context);
            setListAdapter(mArrayAdapter);
        }

        /**
         * A retained cache already has its posts, so no load runs here; the footer just gets the
         * retained mCanLoadMore flag.
         */
        JournalPosts(Context context, JournalPostsCache cache) {
            mPostsCache = cache;
            initArrayAdapter(context);
            updateFooterVisibility();
            setListAdapter(mArrayAdapter);
        }

        private void initArrayAdapter(Context context) {
            // Passing mPostsCache.mCache makes the adapter read that list directly, and its remove
            // in removePost takes the post out of the cache too.
            mArrayAdapter = new ArrayAdapter<JournalPost>(context, R.layout.journal_row, mPostsCache.mCache) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View row = convertView;
                    if (row == null) {
                        row = getLayoutInflater().inflate(R.layout.journal_row, null);
                    }

                    CobrandProvider cobrand = CobrandProvider.getInstance(getContext());
                    ActivityUtils.setBackgroundHighlight(cobrand, row);
                    // Rows are recycled, so both listeners are made again on each bind to carry
                    // the position now shown.
                    row.setOnLongClickListener(new JournalPostClickListener(position));
                    row.setOnKeyListener(new JournalPostClickListener(position));

                    JournalPost post = getItem(position);
                    ImageView imageView = (ImageView) row.findViewById(R.id.photo);
                    View progressView = row.findViewById(R.id.photo_progress);

                    Photo photo = post.getPhoto();
                    // A null or empty URL hides both photo and progress views; otherwise the
                    // downloader fills the image view and uses the progress view.
                    if ((photo != null) && (photo.getUrl() != null) && !"".equals(photo.getUrl())) {
                        mPostsCache.mImageDownloader.download(photo.getUrl(), imageView, progressView);
                    } else {
                        progressView.setVisibility(View.GONE);
                        imageView.setVisibility(View.GONE);
                    }

                    TextView refreshText = (TextView) row.findViewById(R.id.story);
                    String refreshStory = post.getFormattedStory();
                    // The formatted story is preferred and the plain story is the fallback; either
                    // is rendered as HTML, and an empty result clears the text.
                    if (StringUtils.isNullOrEmpty(refreshStory)) {
                        refreshStory = post.getStory();
                    }
                    if (!StringUtils.isNullOrEmpty(refreshStory)) {
                        refreshText.setText(Html.fromHtml(refreshStory));
                    } else {
                        refreshText.setText(null);
                    }
                    // This makes links in the story clickable, but the text view then takes
                    // touches itself, which is why clicks are handed on to the row below.
                    refreshText.setMovementMethod(LinkMovementMethod.getInstance());
                    // purpose of the following two listeners is to make it so that you can click on both the
                    // list item and the text in the list item.
                    refreshText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((View) v.getParent()).performClick();
                        }
                    });
                    // Forwarding to the parent row reaches the JournalPostClickListener set on it,
                    // so a long press on the text opens the quick actions too.
                    refreshText.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return ((View) v.getParent()).performLongClick();
                        }
                    });

                    Date postDateTime = post.getFloatingStoryDate();
                    String sharedStatus;
                    String dateDisplay;
                    Resources r = getActivity().getResources();
                    TextView dateView = (TextView) row.findViewById(R.id.postDate);
                    // The label is worked out for every post but only added when sharing is on;
                    // for example, a shared post dated today shows the today string, then " • "
                    // and the shared label.
                    if (post.isShared()) {
                        sharedStatus = r.getString(R.string.label_shared);
                    } else {
                        sharedStatus = r.getString(R.string.label_private);
                    }
                    // a seconds value of 2 marks posts whose time of day is shown
                    if (postDateTime.getSeconds() != 2) {
                        if (DateUtils.isToday(postDateTime)) {
                            dateDisplay = r.getString(R.string.message_today);
                        } else if (DateUtils.isYesterday(postDateTime)) {
                            dateDisplay = r.getString(R.string.message_yesterday);
                        } else {
                            dateDisplay = DateUtils.formatDate(postDateTime);
                        }
                    } else {
                        if (DateUtils.isToday(postDateTime)) {
                            dateDisplay = r.getString(R.string.message_today) + ", " + DateUtils.formatTime(getContext(), postDateTime);
                        } else if (DateUtils.isYesterday(postDateTime)) {
                            dateDisplay = r.getString(R.string.message_yesterday) + ", " + DateUtils.formatTime(getContext(), postDateTime);
                        } else {
                            dateDisplay = DateUtils.formatDateTime(getContext(), postDateTime);
                        }
                    }

                    if (mJournalSharingOn) {
                        dateDisplay += " \u2022 " + sharedStatus;
                    }
                    dateView.setText(dateDisplay);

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
         * Counts come first: a negative total means the provider has no data yet and the window
         * shade stays up, while zero empties the list and shows the no-stories view.
         */
        private void loadPosts(Context context, boolean reload) {
            JournalProvider provider = JournalProvider.getInstance(context);
            int totalCount = provider.getPostCount();

            JournalSettings jSettings = JournalProvider.getInstance(getActivity()).getJournalSettings();
            if (jSettings != null) {
                mJournalSharingOn = jSettings.hasCoziJournalSharing();
                if (mPageLayout.isLargeScreenDevice()) {
                    TextView name = (TextView) mPageLayout.findViewById(R.id.journal_name);
                    if (name != null && jSettings != null) {
                        name.setText(jSettings.getJournalName());
                    }
                }
            }

            if (totalCount < 0) { // no data yet
                setWindowShade(true);
            } else if (totalCount == 0) { // force display of no list view
                mPostsCache.mCache.clear();
                mArrayAdapter.notifyDataSetChanged();
                mPostsCache.mRequestedSize = POST_BATCH_SIZE;
                setWindowShade(false);
            }
            mNoStories.setVisibility((totalCount == 0) ? View.VISIBLE : View.GONE);

            int requestSize = POST_BATCH_SIZE;
            // Offset 0 is a fresh start, so the provider is told to clear what it held; load-more
            // from a later offset keeps it.
            boolean clearExisting = (mPostsCache.mPostIndex == 0);
            // Worked example with 25 posts: loads set the index to 10, then 20, then 25, and
            // mRequestedSize to 10, 20, 30; a reload then fetches from 0 with a size of 30 in one
            // call.
            if (reload) {
                mPostsCache.mPostIndex = 0;
                requestSize = mPostsCache.mRequestedSize;
                clearExisting = true;
                mPostsCache.mCache.clear();
                mArrayAdapter.notifyDataSetChanged();
            }

            List<JournalPost> posts = provider.getPosts(mPostsCache.mPostIndex, requestSize, clearExisting);
            // Stored before the result is seen, so it records the range asked for, which can pass
            // the posts actually received at the end of the journal.
            mPostsCache.mRequestedSize = mPostsCache.mPostIndex + requestSize;

            // A null result leaves the index, flag, footer and shade as they were, so the shade
            // stays up until posts arrive or the count is zero.
            if (posts != null) {
                for (JournalPost post : posts) {
                    mPostsCache.mCache.add(post);
                }
                mPostsCache.mPostIndex += posts.size();
                // Load-more stays on while fewer posts are loaded than the provider's total; with
                // 25 of 25 loaded the footer is hidden.
                mPostsCache.mCanLoadMore = (mPostsCache.mPostIndex < totalCount);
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
         * Deleting one row shifts the server offsets down by one, so the index drops too, and the
         * next load-more starts at the right post rather than skipping one.
         */
        void removePost(int location) {
            JournalPost post = mArrayAdapter.getItem(location);
            mArrayAdapter.remove(post);
            mPostsCache.mPostIndex--;
        }

        JournalPost getPost(int location) {
            return mArrayAdapter.getItem(location);
        }
    }

    /**
     * All paging state lives here and not in JournalPosts, so it survives rotation with the posts
     * and the downloader.
     */
    private class JournalPostsCache {
        int mPostIndex = 0;
        int mRequestedSize = 0;
        boolean mCanLoadMore = true;
        List<JournalPost> mCache = new ArrayList<JournalPost>();
        /**
         * The downloader is bound to the activity that first made the cache, and the prefix sets
         * its cached photos apart.
         */
        ImageDownloader mImageDownloader = new ImageDownloader(ViewJournal.this, PHOTO_CACHE_PREFIX);
    }

}
