/*
 * Drives the journal screens under Robolectric. Each test resets the host and signs in a fresh
 * account. It then seeds posts through the server's HTTP API, opens the journal from the launcher
 * activity, and checks both the list the screen shows and the JSON the server stores. Row counts
 * come from the adapter minus its footers, and load-more is read from the footer's visibility
 * after each click and Host.pump(). Editor screens are built from the intents the journal started,
 * and their results are handed back with receiveResult.
 */
package com.cyrazo.android.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrazo.android.AppTestRunner;
import com.cyrazo.android.CoziAndroid;
import com.cyrazo.android.Host;
import com.cyrazo.android.R;
import com.cyrazo.android.User;
import com.cyrazo.android.activity.EditJournalPost;
import com.cyrazo.android.activity.ViewJournal;
import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.data.JournalProvider;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.LocalServer;

/**
 * Journal jobs from the program's start (CoziAndroid, signed in) against the
 * replacement server, then the paging rule they rest on: a page asks for one post more than it
 * shows, and only that extra post tells that more exist.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class JournalJobsTest {

    /**
     * Shared with putPost, which takes its port, and with the assertions that read the stored
     * journal JSON back.
     */
    private LocalServer server;
    private Context app;
    /**
     * Returned by signIn. It goes into every post URL and every server.journal lookup.
     */
    private String accountId;

    @Before
    public void setUp() {
        // Comes before server() and signIn so both act on the host as it is after the reset. The
        // random eight-character part gives each test its own account.
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        server = Host.server();
        accountId = Host.signIn("j" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example",
                "secret1", "Smith");
    }

    @Test
    public void journalLoadsMoreStoriesPageByPage() throws Exception {
        // Traces the paging at ten a page. With 25 posts the first page shows 10 and an eleventh
        // exists, so the footer shows. The next page shows 20 and a 21st exists. The last shows
        // 25, there is no 26th, and the footer goes.
        for (int i = 1; i <= 25; i++) {
            putPost(i);
        }
        ViewJournal journal = openJournal();
        ListView list = journal.getListView();
        assertEquals(10, stories(list));
        // Each post is dated one day after the one before, so the highest number is newest and
        // sits at the top.
        assertEquals("Story 25", storyText(list, 0));
        View footer = footer(list);
        assertEquals(View.VISIBLE, footer.getVisibility());

        footer.performClick();
        // Lets the page request and its callbacks finish before the rows are counted.
        Host.pump();
        assertEquals(20, stories(list));
        assertEquals(View.VISIBLE, footer.getVisibility());

        footer.performClick();
        Host.pump();
        assertEquals(25, stories(list));
        assertEquals("Story 1", storyText(list, 24));
        assertEquals(View.GONE, footer.getVisibility());
    }

    @Test
    public void paging_onlyThePostPastTheFullPageShowsLoadMore() throws Exception {
        // Exactly one full page is the boundary case. The page asks for eleven, gets ten, and so
        // shows no footer.
        for (int i = 1; i <= 10; i++) {
            putPost(i);
        }
        ViewJournal journal = openJournal();
        ListView list = journal.getListView();
        assertEquals(10, stories(list));
        assertEquals(View.GONE, footer(list).getVisibility());
        // The prompt for a first story stays hidden because the list is not empty.
        assertEquals(View.GONE, journal.findViewById(R.id.no_stories).getVisibility());

        // An eleventh post on the server: the reload's extra post now comes back.
        putPost(11);
        // The menu item with id 1 reloads the journal here.
        journal.onMenuItemSelected(0, new RoboMenuItem(1));
        Host.pump();
        // Only ten rows show even though eleven posts exist. The eleventh, the oldest, is the one
        // that turns the footer on.
        assertEquals(10, stories(list));
        assertEquals("Story 11", storyText(list, 0));
        assertEquals(View.VISIBLE, footer(list).getVisibility());
    }

    /**
     * The large-landscape qualifiers pick the layout that has journal_name. Its text joins the
     * surname passed to signIn with " Journal".
     */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-large-land-mdpi")
    public void largeScreenShowsTheJournalName() {
        ViewJournal journal = openJournal();
        TextView name = (TextView) journal.findViewById(R.id.journal_name);
        assertEquals("Smith Journal", name.getText().toString());
    }

    @Test
    public void emptyJournal_showsTheFirstStoryPrompt() {
        // Nothing is seeded, so the list is empty and the prompt's button must start the post
        // editor.
        ViewJournal journal = openJournal();
        assertEquals(0, stories(journal.getListView()));
        assertEquals(View.VISIBLE, journal.findViewById(R.id.no_stories).getVisibility());
        journal.findViewById(R.id.button_no_posts).performClick();
        assertEquals(EditJournalPost.class.getName(),
                shadowOf(journal).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void postEditAndDeleteAStoryWithAPhoto() throws Exception {
        ViewJournal journal = openJournal();
        journal.findViewById(R.id.btn_title_add).performClick();
        ShadowActivity.IntentForResult toEdit = shadowOf(journal).getNextStartedActivityForResult();
        // Robolectric does not run an activity another one starts, so the editor is built from the
        // captured intent.
        EditJournalPost edit = Robolectric.buildActivity(EditJournalPost.class, toEdit.intent).setup().get();
        assertFalse(edit.findViewById(R.id.confirm).isEnabled());

        // typeInEditDialog returns the dialog it used, and the dialog must be closed once the text
        // is in.
        assertFalse(User.typeInEditDialog(edit, R.id.view_story, "First day of school").isShowing());
        User.pickPhoto(edit);
        // Confirm turns on only after both a story and a photo are present.
        assertTrue(edit.findViewById(R.id.confirm).isEnabled());
        edit.findViewById(R.id.confirm).performClick();
        Host.pump();
        assertTrue(edit.isFinishing());
        String stored = server.journal(accountId);
        // The stored JSON is checked as text for the story and for a photo path.
        assertTrue(stored, stored.contains("\"story\":\"First day of school\""));
        assertTrue(stored, stored.contains("/photos/"));

        // The result is delivered by hand. The journal then reloads, which the count of one below
        // proves.
        shadowOf(journal).receiveResult(toEdit.intent, Activity.RESULT_OK, null);
        Host.pump();
        ListView list = journal.getListView();
        assertEquals(1, stories(list));
        assertEquals("First day of school", storyText(list, 0));

        // Long press the story: Edit.
        quickAction(journal, list, 0);
        toEdit = shadowOf(journal).getNextStartedActivityForResult();
        edit = Robolectric.buildActivity(EditJournalPost.class, toEdit.intent).setup().get();
        // An editor opened on an existing post shows Delete.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.delete).getVisibility());
        assertFalse(User.typeInEditDialog(edit, R.id.view_story, "First day of second grade").isShowing());
        // The date dialog: "include time" marks the story date with 2 seconds.
        edit.findViewById(R.id.story_date).performClick();
        // Half a second on the main looper lets the date dialog come up before the latest dialog
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Dialog date = ShadowDialog.getLatestDialog();
        date.findViewById(R.id.include_time).performClick();
        date.findViewById(R.id.done).performClick();
        edit.findViewById(R.id.confirm).performClick();
        Host.pump();
        stored = server.journal(accountId);
        assertTrue(stored, stored.contains("\"story\":\"First day of second grade\""));
        assertTrue(stored, stored.contains("/photos/"));
        // (?s) lets .* cross line breaks, and the bracket class allows digits, dashes, T and
        // colons before the seconds.
        assertTrue(stored, stored.matches("(?s).*\"floatingStoryDate\":\"[-0-9T:]*:02\".*"));

        // Delete from the editor, after confirming.
        edit = Robolectric.buildActivity(EditJournalPost.class, toEdit.intent).setup().get();
        // A new editor is built from the same intent, because the last one finished when it saved.
        edit.findViewById(R.id.delete).performClick();
        User.confirmLatestDialog();
        Host.pump();
        assertTrue(edit.isFinishing());
        // When no "postId" is left, no post is stored at all.
        assertFalse(server.journal(accountId).contains("postId"));
    }

    @Test
    public void deleteFromTheListAfterConfirming() throws Exception {
        putPost(1);
        putPost(2);
        ViewJournal journal = openJournal();
        ListView list = journal.getListView();
        // Item 1 of the quick-action bar is Delete.
        quickActionItem(journal, list, 0, 1);
        User.confirmLatestDialog();
        // The row goes from the list before the pump, so removal is local first and the server
        // call follows.
        assertEquals(1, stories(list));
        Host.pump();
        String stored = server.journal(accountId);
        assertFalse(stored.contains("Story 2"));
        assertTrue(stored.contains("Story 1"));
    }

    @Test
    public void deleteRemovesTheChosenStoryWhenTheListReloadsMeanwhile() throws Exception {
        putPost(1);
        putPost(2);
        ViewJournal journal = openJournal();
        ListView list = journal.getListView();
        quickActionItem(journal, list, 0, 1);
        // While the question is open, a new story comes in and the list reloads.
        putPost(3);
        // Together with the broadcast, this reloads the list from the server so Story 3 appears,
        // as the next assertion checks.
        JournalProvider.getInstance(app).forceRefreshOnNextGet();
        app.sendBroadcast(new Intent(ResourceState.CoziDataType.JOURNAL_POST.getBroadcastAction()));
        Host.pump();
        assertEquals("Story 3", storyText(list, 0));
        User.confirmLatestDialog();
        Host.pump();
        String stored = server.journal(accountId);
        assertFalse(stored.contains("Story 2"));
        assertTrue(stored.contains("Story 3"));
    }

    // ---- helpers ----

    private ViewJournal openJournal() {
        // Starts from the launcher intent as a user would. The pump lets the home screen finish
        // loading before its journal row is tapped.
        CoziAndroid home = Robolectric.buildActivity(CoziAndroid.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Host.pump();
        home.findViewById(R.id.rowJournal).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // Fails early if the journal row starts anything other than ViewJournal.
        assertEquals(ViewJournal.class.getName(), next.getComponent().getClassName());
        ViewJournal journal = Robolectric.buildActivity(ViewJournal.class, next).setup().get();
        Host.pump();
        return journal;
    }

    /** Stores post i on the server with the API the app uses, one day apart. */
    private void putPost(int i) throws Exception {
        // The sign-in token from the app's preferences. If it were null, URLEncoder.encode would
        // throw.
        String token = app.getSharedPreferences("account_prefs", Context.MODE_PRIVATE).getString("authToken", null);
        // The day of the month is i padded to two digits, so i must stay within 1 to 31.
        String day = String.format("2024-01-%02dT10:00:02", i);
        String body = "{\"story\":\"Story " + i + "\",\"floatingStoryDate\":\"" + day
                + "\",\"absoluteStoryDate\":\"" + day + "+0000\",\"isShared\":true}";
        // A random post id on each call means seeded posts never overwrite one another.
        URL url = new URL("http://localhost:" + server.port() + "/api/ext/1003/" + accountId
                + "/journal/post/" + UUID.randomUUID() + "?auth=" + URLEncoder.encode(token, "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    private static int stories(ListView list) {
        // The adapter count includes footer rows, so they are subtracted. With 10 posts and one
        // footer the count is 11 and this returns 10.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static View footer(ListView list) {
        // The footer is the adapter's last position, and for a footer position getView returns the
        // live footer view, so its visibility is current.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    private static String storyText(ListView list, int position) {
        // Builds the row with no convertView, so positions that are not laid out can still be
        // read.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.story)).getText().toString();
    }

    /** Long-presses the row and taps the quick-action item (0 Edit, 1 Delete). */
    private static void quickActionItem(Activity a, ListView list, int position, int item) {
        // getChildAt takes a child index, so it matches the adapter position only while the list
        // is scrolled to the top.
        View row = list.getChildAt(position);
        assertTrue(row.performLongClick());
        View bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((ViewGroup) bar.findViewById(R.id.quickaction)).getChildAt(item).performClick();
        // Gives the chosen action time to run, and any dialog it opens time to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static void quickAction(Activity a, ListView list, int position) {
        quickActionItem(a, list, position, 0);
    }

}
