/*
 * Runs the to-do and shopping list jobs under Robolectric, and most tests loop over both Kind
 * values so each job is checked for both list types. Lists are seeded with PUTs to the server's
 * list API. Screens are reached by launching the home activity and then building each started
 * intent with follow(), and outcomes are checked in the views and in the JSON the server holds.
 * Row lookups and drags first measure and lay out the ListView at 360 by 480, so real child views
 * exist, and idle() advances the main looper so popups, dialogs and posted work settle. network()
 * switches both the reported connection and the services host, to test edits cached while offline.
 */
package com.cyrazo.android.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrazo.android.AppTestRunner;
import com.cyrazo.android.CoziAndroid;
import com.cyrazo.android.Host;
import com.cyrazo.android.R;
import com.cyrazo.android.activity.CoziBaseListActivity;
import com.cyrazo.android.activity.EditListShopping;
import com.cyrazo.android.activity.EditListToDo;
import com.cyrazo.android.activity.OrganizeListItemsShopping;
import com.cyrazo.android.activity.OrganizeListItemsToDo;
import com.cyrazo.android.activity.OrganizeListsShopping;
import com.cyrazo.android.activity.OrganizeListsToDo;
import com.cyrazo.android.activity.SelectList;
import com.cyrazo.android.activity.SelectShoppingList;
import com.cyrazo.android.activity.SelectToDoList;
import com.cyrazo.android.activity.ViewListItemsShopping;
import com.cyrazo.android.activity.ViewListItemsToDo;
import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.cache.ResourceState.ChangeType;
import com.cyrazo.android.cache.TransactionCache;
import com.cyrazo.android.data.rest.RestCaller;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * To-do and shopping list jobs, each from the program's start (CoziAndroid,
 * signed in) for both list types against the replacement server.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ListJobsTest {

    /** The two list areas: server type, home row, screens and the key of the items array. */
    enum Kind {
        /**
         * The to-do server JSON keeps items under "children" and shopping under "items".
         * serverItem and serverTexts read whichever key the Kind gives.
         */
        TODO("todo", R.id.rowTodo, ViewListItemsToDo.class, EditListToDo.class, OrganizeListItemsToDo.class,
                OrganizeListsToDo.class, SelectToDoList.class, "children"),
        SHOPPING("shopping", R.id.rowShopping, ViewListItemsShopping.class, EditListShopping.class,
                OrganizeListItemsShopping.class, OrganizeListsShopping.class, SelectShoppingList.class, "items");

        /**
         * Used in the server paths, in the list ids seed builds, and in the area the ad banner's
         * request must name.
         */
        final String type;
        /**
         * The home screen's row that open() taps to reach this Kind's view screen.
         */
        final int row;
        final Class<? extends CoziBaseListActivity> view;
        final Class<? extends Activity> edit;
        final Class<? extends CoziBaseListActivity> organize;
        final Class<? extends CoziBaseListActivity> organizeLists;
        final Class<? extends CoziBaseListActivity> select;
        final String itemsKey;

        Kind(String type, int row, Class<? extends CoziBaseListActivity> view, Class<? extends Activity> edit,
                Class<? extends CoziBaseListActivity> organize, Class<? extends CoziBaseListActivity> organizeLists,
                Class<? extends CoziBaseListActivity> select, String itemsKey) {
            this.type = type;
            this.row = row;
            this.view = view;
            this.edit = edit;
            this.organize = organize;
            this.organizeLists = organizeLists;
            this.select = select;
            this.itemsKey = itemsKey;
        }
    }

    /**
     * Also the adult name the household reports, which the owner check compares against.
     */
    private Context app;
    private String accountId;
    private String member;

    @Before
    public void setUp() {
        // Reset comes before signIn so the new account is made on the host as it is after the
        // reset.
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        member = "l" + UUID.randomUUID().toString().substring(0, 8);
        accountId = Host.signIn(member + "@mail.example", "secret1", "Smith");
    }

    // ---- the jobs ----

    @Test
    public void viewAList() throws Exception {
        for (Kind k : Kind.values()) {
            // The upper-case "PRODUCE" becomes a header row, and the trailing '*' seeds Milk as
            // checked.
            seed(k, "L1", "Weekly", "PRODUCE", "Milk*", "Bread");
            CoziBaseListActivity screen = open(k);

            assertEquals("Weekly", text(screen, R.id.label_list_name));
            assertEquals(4, screen.getListView().getCount()); // three items and the add row
            View header = row(screen, 0);
            // A header row has no checkbox and bold text.
            assertEquals(View.GONE, header.findViewById(R.id.checkbox).getVisibility());
            assertEquals(Typeface.BOLD, ((TextView) header.findViewById(R.id.textview)).getTypeface().getStyle());
            assertTrue(((CheckBox) row(screen, 1).findViewById(R.id.checkbox)).isChecked());
            assertTrue(struck(row(screen, 1)));
            assertFalse(((CheckBox) row(screen, 2).findViewById(R.id.checkbox)).isChecked());
            // an unpaid household: the banner's ad request names the list's area
            ViewGroup banner = (ViewGroup) screen.findViewById(R.id.ad_banner_ai_match);
            // The casts expect the banner to hold a single child whose first child is the WebView,
            // and they read the last HTML loaded into it.
            assertTrue(banner.getChildCount() == 1 && shadowOf((WebView) ((ViewGroup) banner.getChildAt(0))
                    .getChildAt(0)).getLastLoadDataWithBaseURL().data.contains("/area=" + k.type));
        }
    }

    @Test
    public void withNoListsTheCreateAreaShows() {
        CoziBaseListActivity screen = open(Kind.SHOPPING);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_list_area).getVisibility());
        assertEquals(app.getString(R.string.button_no_list_shopping), text(screen, R.id.no_list_button));
    }

    @Test
    public void switchLists() throws Exception {
        for (Kind k : Kind.values()) {
            seed(k, "L1", "First", "One");
            seed(k, "L2", "Second", "Two");
            CoziBaseListActivity screen = open(k);
            assertEquals("First", text(screen, R.id.label_list_name));

            // The subtitle opens the list picker popup, and click finds the entry by its visible
            // title.
            screen.findViewById(R.id.subtitle_text).performClick();
            click(popup(), "Second");
            assertEquals("Second", text(screen, R.id.label_list_name));
            assertEquals("Two", itemText(screen, 0));

            // open builds a new home and list screen, so this reads the list a fresh start picks.
            assertEquals("Second", text(open(k), R.id.label_list_name)); // kept as the default list
        }
    }

    @Test
    public void addAnItemAndNothingForAnEmptyOne() throws Exception {
        for (Kind k : Kind.values()) {
            seed(k, "L1", "Weekly", "Milk");
            CoziBaseListActivity screen = open(k);

            // Brings up the add row. Idling lets it appear before the list is searched for the
            // field.
            screen.findViewById(R.id.btn_title_add).performClick();
            idle();
            EditText add = (EditText) screen.getListView().findViewById(R.id.list_item_add);
            add.setText("Eggs");
            enter(add);
            Host.pump();
            // New items are appended, so the server order is Milk then Eggs and row 1 shows Eggs.
            assertEquals("[Milk, Eggs]", serverTexts(k, 0).toString());
            assertEquals("Eggs", itemText(screen, 1));

            add = (EditText) screen.getListView().findViewById(R.id.list_item_add);
            // A field holding only spaces must add nothing, so the server keeps the same two
            // items.
            add.setText("   ");
            enter(add);
            Host.pump();
            assertEquals("[Milk, Eggs]", serverTexts(k, 0).toString());
        }
    }

    @Test
    public void checkOffAndUncheck() throws Exception {
        for (Kind k : Kind.values()) {
            seed(k, "L1", "Weekly", "Milk", "Bread");
            CoziBaseListActivity screen = open(k);

            row(screen, 1).findViewById(R.id.textview).performClick(); // a tap on the row
            Host.pump();
            // Position 1 is Bread, on screen and on the server alike.
            assertTrue(serverItem(k, 0, 1).getBoolean("completed"));
            assertTrue(struck(row(screen, 1)));

            // Tapping the checkbox itself reverses the earlier tap on the text.
            row(screen, 1).findViewById(R.id.checkbox).performClick(); // a tap on the box
            Host.pump();
            assertFalse(serverItem(k, 0, 1).getBoolean("completed"));
            assertFalse(struck(row(screen, 1)));
        }
    }

    @Test
    public void editMakeOrRemoveHeaderAndDelete() throws Exception {
        for (Kind k : Kind.values()) {
            // "Dairy" starts in mixed case, so the header steps below show the case changing both
            // ways.
            seed(k, "L1", "Weekly", "Milk", "Dairy", "Bread");
            CoziBaseListActivity screen = open(k);

            longPress(row(screen, 0));
            click(popup(), app.getString(R.string.edit));
            // Choosing Edit swaps the row's text for an in-place field.
            EditText edit = (EditText) row(screen, 0).findViewById(R.id.textview_edit);
            assertEquals(View.VISIBLE, edit.getVisibility());
            edit.setText("Oat milk");
            enter(edit);
            Host.pump();
            assertEquals("Oat milk", serverItem(k, 0, 0).getString("text"));

            longPress(row(screen, 1));
            click(popup(), app.getString(R.string.qa_make_header));
            Host.pump();
            // Making a header upper-cases the stored text and hides the row's checkbox.
            assertEquals("DAIRY", serverItem(k, 0, 1).getString("text"));
            assertEquals(View.GONE, row(screen, 1).findViewById(R.id.checkbox).getVisibility());

            longPress(row(screen, 1));
            click(popup(), app.getString(R.string.qa_remove_header));
            Host.pump();
            // Removing the header lower-cases the whole text, giving "dairy" and not "Dairy".
            assertEquals("dairy", serverItem(k, 0, 1).getString("text"));

            longPress(row(screen, 2));
            click(popup(), app.getString(R.string.delete));
            Host.pump();
            assertEquals("[Oat milk, dairy]", serverTexts(k, 0).toString());
            // Two items plus the add row make three list rows.
            assertEquals(3, screen.getListView().getCount());
        }
    }

    @Test
    public void anItemEditedInPlaceCanThenBeMadeAHeader() throws Exception {
        Kind k = Kind.SHOPPING;
        seed(k, "L1", "Weekly", "Milk", "Bread");
        CoziBaseListActivity screen = open(k);

        longPress(row(screen, 0));
        click(popup(), app.getString(R.string.edit));
        EditText edit = (EditText) row(screen, 0).findViewById(R.id.textview_edit);
        edit.setText("Dairy");
        enter(edit);
        Host.pump();
        assertEquals("Dairy", serverItem(k, 0, 0).getString("text"));

        longPress(row(screen, 0));
        click(popup(), app.getString(R.string.qa_make_header));
        Host.pump();
        assertEquals("DAIRY", serverItem(k, 0, 0).getString("text"));
        assertEquals("DAIRY", itemText(screen, 0));
    }

    @Test
    public void deleteCheckedItems() throws Exception {
        for (Kind k : Kind.values()) {
            // Two of the three are checked, so deleting checked items leaves only Bread, shown
            // with the add row as two rows.
            seed(k, "L1", "Weekly", "Milk*", "Bread", "Eggs*");
            CoziBaseListActivity screen = open(k);

            shadowOf(screen).clickMenuItem(Menu.FIRST); // "Delete checked"
            // Taps alert_ok on the latest dialog, which is the delete confirmation.
            confirm();
            Host.pump();
            assertEquals("[Bread]", serverTexts(k, 0).toString());
            assertEquals(2, screen.getListView().getCount());
        }
    }

    @Test
    public void emailAList() throws Exception {
        for (Kind k : Kind.values()) {
            seed(k, "L1", "Weekly", "AISLE 1", "Milk*", "Bread");
            CoziBaseListActivity screen = open(k);

            screen.findViewById(R.id.button_email_list).performClick();
            Intent mail = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals("message/rfc822", mail.getType());
            assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(": Weekly list"));
            String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
            // The expected ending shows a header line kept as it is and each item written as "- "
            // plus its text. The checked Milk is still listed, with no mark.
            assertTrue(body, body.endsWith("Weekly\n\nAISLE 1\n- Milk\n- Bread"));
        }
    }

    @Test
    public void createAndRenameAListAndChangeTheOwner() throws Exception {
        for (Kind k : Kind.values()) {
            // Nothing is seeded, so the screen offers only the create button.
            CoziBaseListActivity screen = open(k);
            screen.findViewById(R.id.no_list_button).performClick();
            Activity editor = follow(screen, k.edit);
            editText(editor, R.id.view_name, "Errands");
            // Only the to-do editor has the owner row.
            if (k == Kind.TODO) {
                editor.findViewById(R.id.owner_wrapper).performClick();
                click(openDialog(), member);
                ShadowDialog.getLatestDialog().findViewById(R.id.done).performClick();
            }
            editor.findViewById(R.id.confirm).performClick();
            Host.pump();
            // The editor's result is handed back so the list screen shows the new list, as the
            // label check below confirms.
            returnResult(screen, editor);

            JSONObject list = serverList(k, 0);
            assertEquals("Errands", list.getString("title"));
            if (k == Kind.TODO) {
                // The first adult in the household is the signed-in member, and the list's owner
                // field must be that adult's id.
                JSONObject adult = new JSONObject(Host.server().household(accountId)).getJSONArray("adults")
                        .getJSONObject(0);
                assertEquals(member, adult.getString("name"));
                assertEquals(adult.getString("id"), list.getString("owner"));
            }
            assertEquals("Errands", text(screen, R.id.label_list_name));

            // rename: the list's editor is reached from the organize screen's Change button
            screen.findViewById(R.id.button_edit_list).performClick();
            // The editor opened from here is preloaded with the list's current title.
            Activity organize = follow(screen, k.organize);
            organize.findViewById(R.id.change_button).performClick();
            editor = follow(organize, k.edit);
            assertEquals("Errands", text(editor, R.id.view_name));
            editText(editor, R.id.view_name, "Chores");
            editor.findViewById(R.id.confirm).performClick();
            Host.pump();
            assertEquals("Chores", serverList(k, 0).getString("title"));
        }
    }

    @Test
    public void organizeItemsDragCheckAllAndDeleteTheList() throws Exception {
        for (Kind k : Kind.values()) {
            seed(k, "L1", "Weekly", "A", "B", "C");
            CoziBaseListActivity screen = open(k);
            screen.findViewById(R.id.button_edit_list).performClick();
            CoziBaseListActivity organize = (CoziBaseListActivity) follow(screen, k.organize);

            // Dragging row 0 onto row 2 moves A to the end, so A, B, C becomes B, C, A.
            drag(organize.getListView(), 0, 2);
            Host.pump();
            assertEquals("[B, C, A]", serverTexts(k, 0).toString());

            organize.findViewById(R.id.button_check_all).performClick();
            Host.pump();
            for (int i = 0; i < 3; i++) {
                assertTrue(serverItem(k, 0, i).getBoolean("completed"));
            }
            // Once every item is checked, the button's label changes to uncheck all.
            assertEquals(app.getString(R.string.button_uncheck_all), text(organize, R.id.button_check_all));

            shadowOf(organize).clickMenuItem(Menu.FIRST); // "Delete list"
            confirm();
            Host.pump();
            // The server holds no lists of this type, and the organize screen closes.
            assertEquals(0, new JSONArray(Host.server().lists(accountId, k.type)).length());
            assertTrue(organize.isFinishing());
        }
    }

    @Test
    public void checkAllInAScrolledListKeepsEachRowsText() throws Exception {
        Kind k = Kind.SHOPPING;
        String[] items = new String[20];
        for (int i = 0; i < items.length; i++) {
            items[i] = "Item " + i;
        }
        seed(k, "L1", "Weekly", items);
        CoziBaseListActivity screen = open(k);
        screen.findViewById(R.id.button_edit_list).performClick();
        CoziBaseListActivity organize = (CoziBaseListActivity) follow(screen, k.organize);
        ListView list = organize.getListView();
        // row() lays the list out first, so the height used here is real. Scrolling five row
        // heights moves past the first rows.
        list.scrollListBy(5 * row(organize, 0).getHeight()); // five rows down
        assertTrue(list.getFirstVisiblePosition() > 0);

        organize.findViewById(R.id.button_check_all).performClick();
        View top = list.getChildAt(0);
        // Item n sits at adapter position n here, so the top child must show the number of the
        // first visible position. A row rebound with another row's text would fail this.
        assertEquals("Item " + list.getFirstVisiblePosition(),
                ((TextView) top.findViewById(R.id.textview)).getText().toString());
        assertTrue(((CheckBox) top.findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void reorderAndDeleteLists() throws Exception {
        for (Kind k : Kind.values()) {
            seed(k, "L1", "First", "One");
            seed(k, "L2", "Second", "Two");
            seed(k, "L3", "Third", "Three");
            CoziBaseListActivity screen = open(k);
            screen.findViewById(R.id.subtitle_text).performClick();
            click(popup(), app.getString(R.string.menu_organize_lists));
            CoziBaseListActivity lists = (CoziBaseListActivity) follow(screen, k.organizeLists);
            assertEquals(3, lists.getListView().getCount());

            // Dragging row 2 onto row 0 lifts Third to the top. The delete below then hits the
            // child at index 1, which is First.
            drag(lists.getListView(), 2, 0);
            Host.pump();
            assertEquals("[Third, First, Second]", serverTitles(k).toString());

            // The long press goes to the row's touch area, not the row itself.
            longPress(lists.getListView().getChildAt(1).findViewById(R.id.list_item_touch_area));
            click(popup(), app.getString(R.string.delete));
            confirm();
            Host.pump();
            assertEquals("[Third, Second]", serverTitles(k).toString());
            assertEquals(2, lists.getListView().getCount());
        }
    }

    @Test
    public void addItemsFromAnAdIntoAChosenList() throws Exception {
        for (Kind k : Kind.values()) {
            seed(k, "L1", "First", "One");
            seed(k, "L2", "Second", "Two");
            CoziAndroid home = home();
            // the ad's "add" button: the ad page names its details on the ad host
            String details = Host.server().addAd("{\"items\":[\"Flour\",\"Sugar\"]}");
            home.startActivity(new Intent(home, k.select).putExtra(SelectList.EXTRA_DETAILS_URL, details));
            CoziBaseListActivity select = (CoziBaseListActivity) follow(home, k.select);
            assertEquals(View.VISIBLE, select.findViewById(R.id.select_list_instructions).getVisibility());

            // Child 1 is the second list. The ad's items are appended after its existing item,
            // Two.
            select.getListView().getChildAt(1).findViewById(R.id.select).performClick();
            select.findViewById(R.id.confirm).performClick();
            Host.pump();
            assertEquals("[Two, Flour, Sugar]", serverTexts(k, 1).toString());
            // After confirming, the select screen opens the view screen on the chosen list.
            CoziBaseListActivity shown = (CoziBaseListActivity) follow(select, k.view);
            assertEquals("Second", text(shown, R.id.label_list_name));
        }
    }

    @Test
    public void theChosenListStaysChosenWhenTheListsUpdate() throws Exception {
        Kind k = Kind.TODO;
        seed(k, "L1", "First", "One");
        seed(k, "L2", "Second", "Two");
        CoziAndroid home = home();
        String details = Host.server().addAd("{\"items\":[\"Flour\"]}");
        home.startActivity(new Intent(home, k.select).putExtra(SelectList.EXTRA_DETAILS_URL, details));
        CoziBaseListActivity select = (CoziBaseListActivity) follow(home, k.select);

        row(select, 1).findViewById(R.id.select).performClick();
        // A to-do list update arrives between the choice and the confirm, and the choice must
        // survive it, so the items still land in list 1.
        app.sendBroadcast(new Intent(ResourceState.CoziDataType.TODO_LIST.getBroadcastAction()));
        idle();
        select.findViewById(R.id.confirm).performClick();
        Host.pump();
        assertEquals("[Two, Flour]", serverTexts(k, 1).toString());
    }

    @Test
    public void aListChosenOnTheScreenStaysShownWhenTheScreenTurns() throws Exception {
        Kind k = Kind.TODO;
        seed(k, "L1", "First", "One");
        seed(k, "L2", "Second", "Two");
        // The home screen is built and pumped first, so its loading is done before the list screen
        // is built directly.
        home();
        // Opened on "First", as the home-screen widget does.
        ActivityController<? extends CoziBaseListActivity> c = Robolectric.buildActivity(k.view,
                new Intent(app, k.view).putExtra("listId", "todo-L1")).setup();
        Host.pump();
        c.get().findViewById(R.id.subtitle_text).performClick();
        click(popup(), "Second");
        // Recreating the activity stands in for a screen turn. The list chosen in the popup must
        // outlast it rather than the listId extra.
        c.recreate();
        Host.pump();
        assertEquals("Second", text(c.get(), R.id.label_list_name));
        assertEquals("Two", itemText(c.get(), 0));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void aHeaderIsAnUpperCaseItemAndTakesNoCheckOutsideOrganize() throws Exception {
        Kind k = Kind.TODO;
        // "AISLE 12" is all upper case, so it is a header and Milk is an ordinary item.
        seed(k, "L1", "Weekly", "AISLE 12", "Milk");
        CoziBaseListActivity screen = open(k);
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.checkbox).getVisibility());
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.checkbox).getVisibility());

        row(screen, 0).findViewById(R.id.textview).performClick();
        Host.pump();
        // Tapping a header on the view screen does not check it.
        assertFalse(serverItem(k, 0, 0).getBoolean("completed"));

        screen.findViewById(R.id.button_edit_list).performClick();
        CoziBaseListActivity organize = (CoziBaseListActivity) follow(screen, k.organize);
        View header = row(organize, 0);
        assertEquals(Typeface.BOLD, ((TextView) header.findViewById(R.id.textview)).getTypeface().getStyle());
        header.findViewById(R.id.checkbox).performClick();
        Host.pump();
        // In organize, the header's checkbox does check it on the server.
        assertTrue(serverItem(k, 0, 0).getBoolean("completed"));
    }

    @Test
    public void reorderPositionsByKeys() throws Exception {
        Kind k = Kind.SHOPPING;
        seed(k, "L1", "Weekly", "A", "B", "C");
        seed(k, "L2", "Other", "X");
        CoziBaseListActivity screen = open(k);
        screen.findViewById(R.id.button_edit_list).performClick();
        CoziBaseListActivity organize = (CoziBaseListActivity) follow(screen, k.organize);

        // centre picks the row up, down moves it one place, centre puts it down and saves
        key(row(organize, 0).findViewById(R.id.grab_handle), KeyEvent.KEYCODE_DPAD_CENTER);
        key(row(organize, 0).findViewById(R.id.grab_handle), KeyEvent.KEYCODE_DPAD_DOWN);
        // After moving down, the held row is at position 1, so the drop key goes to that row's
        // handle.
        key(row(organize, 1).findViewById(R.id.grab_handle), KeyEvent.KEYCODE_DPAD_CENTER);
        Host.pump();
        assertEquals("[B, A, C]", serverTexts(k, 0).toString());

        screen.findViewById(R.id.subtitle_text).performClick();
        click(popup(), app.getString(R.string.menu_organize_lists));
        CoziBaseListActivity lists = (CoziBaseListActivity) follow(screen, k.organizeLists);
        key(row(lists, 0).findViewById(R.id.grab_handle), KeyEvent.KEYCODE_DPAD_CENTER);
        key(row(lists, 0).findViewById(R.id.grab_handle), KeyEvent.KEYCODE_DPAD_DOWN);
        key(row(lists, 1).findViewById(R.id.grab_handle), KeyEvent.KEYCODE_DPAD_CENTER);
        Host.pump();
        // Lists keep the seed order, Weekly then Other, and the same three keys swap them.
        assertEquals("[Other, Weekly]", serverTitles(k).toString());
    }

    @Test
    public void offlineEditsWaitInTheCacheAndAreSentLater() throws Exception {
        Kind k = Kind.TODO;
        seed(k, "L1", "Weekly", "Milk");
        CoziBaseListActivity screen = open(k);
        // Everything up to the finally block runs with no network and an unreachable services
        // host.
        network(false);
        try {
            row(screen, 0).findViewById(R.id.checkbox).performClick();
            Host.pump();
            // Keyed by the item id seed gave, made of the list id, a dash and the index.
            ResourceState pending = TransactionCache.getInstance(app).getResource("todo-L1-0");
            assertEquals(ChangeType.UPDATE, pending.getChangeType());
            assertEquals(599, pending.getStatusCode());
            // The checkbox stays checked on screen while the change waits in the cache.
            assertTrue(((CheckBox) row(screen, 0).findViewById(R.id.checkbox)).isChecked());
            confirm(); // the offline notice, told once

            // Clears the dialog record, so the null check below proves the second offline edit
            // shows no new notice.
            ShadowDialog.reset();
            screen.findViewById(R.id.btn_title_add).performClick();
            idle();
            EditText add = (EditText) screen.getListView().findViewById(R.id.list_item_add);
            add.setText("Eggs");
            enter(add);
            Host.pump();
            assertEquals(null, ShadowDialog.getLatestDialog());
            // Nothing has reached the server yet: the new item is missing and Milk is unchecked.
            assertEquals("[Milk]", serverTexts(k, 0).toString());
            assertFalse(serverItem(k, 0, 0).getBoolean("completed"));
        } finally {
            // SERVICES_HOST is static, so restoring it here keeps a failed assertion from leaving
            // it set for later tests.
            network(true);
        }

        shadowOf(screen).clickMenuItem(Menu.FIRST + 2); // "Refresh"
        Host.pump();
        // After the refresh both cached edits are on the server and the cache entry has no pending
        // change.
        assertEquals("[Milk, Eggs]", serverTexts(k, 0).toString());
        assertTrue(serverItem(k, 0, 0).getBoolean("completed"));
        assertEquals(ChangeType.NONE, TransactionCache.getInstance(app).getResource("todo-L1-0").getChangeType());
    }

    // ---- the program's start and its screens ----

    private CoziAndroid home() {
        CoziAndroid home = Robolectric.buildActivity(CoziAndroid.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Host.pump();
        return home;
    }

    /** Home, then its To Do or Shopping row. */
    private CoziBaseListActivity open(Kind k) {
        CoziAndroid home = home();
        home.findViewById(k.row).performClick();
        return (CoziBaseListActivity) follow(home, k.view);
    }

    private Activity follow(Activity from, Class<? extends Activity> expected) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // setup() runs the activity through create, start and resume. The pump then lets its loads
        // finish.
        Activity a = Robolectric.buildActivity(expected, next).setup().get();
        Host.pump();
        return a;
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        // peek leaves the intent in place, and its request intent is what receiveResult needs.
        Intent request = shadowOf(caller).peekNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        Host.pump();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    private static View row(CoziBaseListActivity screen, int position) {
        ListView list = screen.getListView();
        // Exact measure and layout at 360 by 480 create the visible children. Subtracting the
        // first visible position turns an adapter position into a child index, and off-screen
        // positions give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 480);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String itemText(CoziBaseListActivity screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.textview)).getText().toString();
    }

    private static boolean struck(View row) {
        CharSequence t = ((TextView) row.findViewById(R.id.textview)).getText();
        // True only for text carrying a strikethrough span. Plain strings are not Spanned and
        // count as not struck.
        return t instanceof Spanned && ((Spanned) t).getSpans(0, t.length(), StrikethroughSpan.class).length > 0;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void enter(View v) {
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    private static void longPress(View v) {
        v.performLongClick();
        idle();
    }

    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Taps the view showing the text, or its nearest ancestor that takes taps. */
    private static void click(View root, String label) {
        View v = find(root, label);
        assertNotNull("no \"" + label + "\" shown", v);
        // The matched view is often a TextView inside a clickable row, so the loop climbs parents
        // until one has a click listener.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    private static View find(View v, String label) {
        // A depth-first search in child order. It returns the first view whose whole text equals
        // the label exactly.
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The edit dialog the form row opens, once it is up. */
    private static View openDialog() {
        // Idles first so the dialog has had time to show before it is checked.
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d.getWindow().getDecorView();
    }

    /** Taps a text row of an edit form, types into its dialog and taps Done. */
    private static void editText(Activity form, int displayId, String value) {
        form.findViewById(displayId).performClick();
        // Waits for the dialog and checks it is showing. The dialog itself is then read again from
        // ShadowDialog.
        openDialog();
        Dialog d = ShadowDialog.getLatestDialog();
        EditText edit = (EditText) d.findViewById(R.id.edit_name);
        edit.setText(value);
        d.findViewById(R.id.done).performClick();
        idle();
        // After Done, the form's row must show the typed value.
        assertEquals(value, ((TextView) form.findViewById(displayId)).getText().toString());
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
        idle();
    }

    private static void key(View v, int keyCode) {
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /**
     * The device loses (or gets back) its network: no active network, and the services host
     * cannot be reached.
     */
    private void network(boolean up) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Up reports a connected wifi network. Down reports no active network at all.
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The services host is a private static field, reached by reflection. Down points it at a
        // local port, and up sets it back to null.
        Field host = RestCaller.class.getDeclaredField("SERVICES_HOST");
        host.setAccessible(true);
        host.set(null, up ? null : "http://localhost:1/");
        // Sends the connectivity broadcast so the app hears of the change, and idles so it can
        // react.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Drags a row by its grab handle onto the row at another position, as a finger would. */
    private static void drag(ListView list, int from, int to) {
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 480);
        View handle = list.getChildAt(from).findViewById(R.id.grab_handle);
        int[] at = new int[2];
        int[] base = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(base);
        // The touch starts at the handle's centre, in the list's own coordinates, found by
        // subtracting the list's window origin from the handle's.
        float x = at[0] - base[0] + handle.getWidth() / 2f;
        float y = at[1] - base[1] + handle.getHeight() / 2f;
        // The target is the vertical centre of the row at position to, in list coordinates.
        float toY = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, then move, then up, 50 ms apart and at the same x, so the gesture is one vertical
        // drag.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
        idle();
    }

    // ---- the replacement server ----

    /** Puts a list on the server as another device would; items ending in '*' are checked. */
    private void seed(Kind k, String name, String title, String... items) throws Exception {
        String listId = k.type + "-" + name; // ids are unique across both list types
        put(k.type + "/" + listId, new JSONObject().put("listId", listId).put("title", title));
        for (int i = 0; i < items.length; i++) {
            boolean done = items[i].endsWith("*");
            // replace drops every '*' in the text, not only the trailing one that marks the item
            // checked.
            put(k.type + "/" + listId + "/item/" + listId + "-" + i, new JSONObject()
                    .put("itemId", listId + "-" + i).put("text", items[i].replace("*", "")).put("completed", done));
        }
    }

    private void put(String path, JSONObject body) throws Exception {
        // The same stored sign-in token the app uses, URL-encoded into the auth parameter.
        String token = app.getSharedPreferences("account_prefs", Context.MODE_PRIVATE).getString("authToken", null);
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + Host.server().port()
                + "/api/ext/1004/" + accountId + "/lists/" + path + "?auth=" + URLEncoder.encode(token, "UTF-8"))
                .openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // Every seeding PUT must succeed, or the test stops here.
        assertEquals(200, c.getResponseCode());
    }

    /**
     * index follows the order of the server's list array for this type.
     */
    private JSONObject serverList(Kind k, int index) throws Exception {
        return new JSONArray(Host.server().lists(accountId, k.type)).getJSONObject(index);
    }

    private JSONObject serverItem(Kind k, int list, int index) throws Exception {
        return serverList(k, list).getJSONArray(k.itemsKey).getJSONObject(index);
    }

    private List<String> serverTexts(Kind k, int list) throws Exception {
        // Reads the items under this Kind's key, in the order the server stores them.
        JSONArray items = serverList(k, list).getJSONArray(k.itemsKey);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++) {
            out.add(items.getJSONObject(i).getString("text"));
        }
        return out;
    }

    private List<String> serverTitles(Kind k) throws Exception {
        // Titles in the server's list order, which the reorder tests compare as strings.
        JSONArray lists = new JSONArray(Host.server().lists(accountId, k.type));
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < lists.length(); i++) {
            out.add(lists.getJSONObject(i).getString("title"));
        }
        return out;
    }
}
