/*
 * Checks the home-screen list widgets by playing the host's part with ShadowAppWidgetManager:
 * setUp registers four providers read from the manifest, place() binds a new id and sends the
 * update broadcast, and tap() clicks a widget view and returns the activity it starts. Data comes
 * from the stub server through ListProvider and HouseholdProvider after signIn(), which creates an
 * account and lets Home load the household. Changes made through the providers are followed by
 * Host.pump() before the widget is read again with getViewFor. The text(), rows() and pick()
 * helpers read list names and rows from the inflated views.
 */
package com.cyrazo.android.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.ColorDrawable;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrazo.android.AppTestRunner;
import com.cyrazo.android.CoziAndroid;
import com.cyrazo.android.Host;
import com.cyrazo.android.R;
import com.cyrazo.android.activity.SignUp;
import com.cyrazo.android.activity.ViewListItemsShopping;
import com.cyrazo.android.activity.ViewListItemsToDo;
import com.cyrazo.android.data.HouseholdProvider;
import com.cyrazo.android.data.ListProvider;
import com.cyrazo.android.model.HouseholdMember;
import com.cyrazo.android.model.ShoppingList;
import com.cyrazo.android.model.ShoppingListItem;
import com.cyrazo.android.model.ToDoList;
import com.cyrazo.android.model.ToDoListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen list widgets against the replacement server, the host's part
 * (installed providers from the manifest, binding and updating a widget, tapping its views)
 * played through ShadowAppWidgetManager; then the rules they rest on: which list a widget shows
 * and how many items fit.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ListWidgetJobsTest {

    /**
     * Attribute values in the provider XML are read in the Android namespace, which is what
     * getAttributeValue needs.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private Context app;
    /**
     * All binding, installed-provider registration and inflated widget views go through this
     * shadow.
     */
    private ShadowAppWidgetManager host;
    /**
     * Order follows setUp's array: index 0 is Shopping 3x3 and index 1 is Shopping 4x4, which the
     * size rule relies on.
     */
    private final List<AppWidgetProviderInfo> installed = new ArrayList<AppWidgetProviderInfo>();
    /**
     * Widget ids start at 1 in each test, since JUnit makes a new test object per test, and
     * place() increments this counter.
     */
    private int lastId;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        Host.server().supportAllVersions();
        host = shadowOf(AppWidgetManager.getInstance(app));
        // Both sizes of both list kinds are installed, so any of them can be placed.
        for (Class<?> c : new Class<?>[] {ShoppingAppWidgetProvider33.class, ShoppingAppWidgetProvider44.class,
                ToDoAppWidgetProvider33.class, ToDoAppWidgetProvider44.class}) {
            installed.add(install(c));
        }
    }

    @Test
    public void shoppingWidgetShowsUncheckedItemsAndOpensTheList() {
        signIn();
        ListProvider<ShoppingList, ShoppingListItem> lp = ListProvider.getShoppingListProvider(app);
        ShoppingList list = lp.createNewList("Groceries", null);
        // -1 is passed as the position for each new item.
        lp.addListItem(list, "Milk", -1);
        ShoppingListItem eggs = lp.addListItem(list, "Eggs", -1);
        lp.addListItem(list, "PRODUCE", -1);
        lp.addListItem(list, "Apples", -1);
        // Eggs is checked off before the widget is placed, so it must never appear.
        eggs.setCompleted(true);
        lp.updateListItem(eggs);
        Host.pump();

        int id = place(ShoppingAppWidgetProvider33.class);
        View widget = host.getViewFor(id);
        assertEquals("Groceries", text(widget, R.id.title));
        // Only unchecked items show, in the order they were added; PRODUCE is the second row.
        assertEquals("[Milk, PRODUCE, Apples]", rows(widget).toString());
        // Child 1 is the PRODUCE row, which the widget shows as a header without a checkbox.
        ViewGroup header = (ViewGroup) ((ViewGroup) widget.findViewById(R.id.list_items)).getChildAt(1);
        assertEquals(View.GONE, header.findViewById(R.id.checkbox).getVisibility());
        assertEquals(app.getString(R.string.view_more_items), text(widget, R.id.view_more_items));

        // The footer opens this list with creation context "Widget"; the list screen built from
        // that intent must show the list's name.
        Intent open = tap(widget, R.id.view_more_items_footer);
        assertEquals(list.getId(), open.getStringExtra("listId"));
        assertEquals("Widget", open.getStringExtra("ExtraCreationContext"));
        ViewListItemsShopping screen = Robolectric.buildActivity(ViewListItemsShopping.class, open).setup().get();
        Host.pump();
        assertEquals("Groceries", text(screen.getWindow().getDecorView(), R.id.label_list_name));

        Intent add = tap(widget, R.id.create);
        assertEquals(ViewListItemsShopping.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra("enableadd", false));
        Intent settings = tap(widget, R.id.settings);
        assertEquals(ListWidgetConfigure.class.getName(), settings.getComponent().getClassName());
        assertEquals("SHOPPING_LIST", settings.getStringExtra("listType"));

        // checking an item off in the app takes it off the widget
        ShoppingList shown = lp.getList(list.getId());
        // Item 0 is Milk, the first one added; checking it off in the app must take it off the
        // widget once pumped.
        ShoppingListItem milk = (ShoppingListItem) shown.getItems().get(0);
        milk.setCompleted(true);
        lp.updateListItem(milk);
        Host.pump();
        assertEquals("[PRODUCE, Apples]", rows(host.getViewFor(id)).toString());
    }

    @Test
    public void toDoWidgetTitleInOwnerColourAndAddOnEmptyList() {
        signIn();
        // The first adult is the signed-in user, who is made the owner of the new list.
        HouseholdMember me = HouseholdProvider.getInstance(app).getHousehold().getAdults().get(0);
        ToDoList list = ListProvider.getToDoListProvider(app).createNewList("Chores", me.getId());
        Host.pump();

        int id = place(ToDoAppWidgetProvider44.class);
        View widget = host.getViewFor(id);
        assertEquals("Chores", text(widget, R.id.title));
        // The title background must be the member colour that the household gives this owner.
        assertEquals(HouseholdProvider.getInstance(app).getHousehold().getColorForMember(me.getId(), app),
                ((ColorDrawable) widget.findViewById(R.id.title).getBackground()).getColor());
        assertTrue(rows(widget).isEmpty());
        // On an empty list the footer reads "add new item" and opens the list with adding enabled.
        assertEquals(app.getString(R.string.add_new_item), text(widget, R.id.view_more_items));
        Intent add = tap(widget, R.id.view_more_items_footer);
        assertEquals(ViewListItemsToDo.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra("enableadd", false));
        assertEquals(list.getId(), add.getStringExtra("listId"));
    }

    @Test
    public void signedOutAndNoListViews() {
        int id = place(ToDoAppWidgetProvider33.class);
        View widget = host.getViewFor(id);
        // A widget that has never seen a sign-in shows the get_organized view, whose buttons lead
        // to sign-up and sign-in.
        assertNotNull("never signed in: the sign-up view", widget.findViewById(R.id.get_organized));
        assertEquals(SignUp.class.getName(), tap(widget, R.id.button_sign_up).getComponent().getClassName());
        assertEquals(CoziAndroid.class.getName(), tap(widget, R.id.button_sign_in_1).getComponent().getClassName());

        // Signing in stores credentials and refreshes the widget; with no to-do lists, it offers
        // to create one, and the create intent carries this widget's id.
        signIn(); // stores credentials and refreshes the widgets; the empty to-do lists arrive
        widget = host.getViewFor(id);
        assertEquals(app.getString(R.string.button_no_list_to_do), text(widget, R.id.no_list_button));
        Intent create = tap(widget, R.id.no_list_button);
        assertEquals(ViewListItemsToDo.class.getName(), create.getComponent().getClassName());
        assertEquals(id, create.getIntExtra(CoziAppWidgetProvider.EXTRA_WIDGET_ID, -1));

        CoziAndroid home = Robolectric.buildActivity(CoziAndroid.class).setup().get();
        Host.pump();
        // Signing out from Home after a sign-in gives a different layout from the never-signed-in
        // one, with its own button ids.
        home.onSignOutClick(null);
        Host.pump();
        widget = host.getViewFor(id);
        assertEquals("signed in before: the sign-in view",
                app.getString(R.string.label_no_account_widget_1_medium), text(widget, R.id.need_acct));
        assertEquals(CoziAndroid.class.getName(), tap(widget, R.id.button_sign_in).getComponent().getClassName());
        assertEquals(SignUp.class.getName(), tap(widget, R.id.button_sign_up1).getComponent().getClassName());
    }

    @Test
    public void chooseTheListFromTheWidgetSettings() {
        signIn();
        ListProvider<ShoppingList, ShoppingListItem> lp = ListProvider.getShoppingListProvider(app);
        lp.addListItem(lp.createNewList("Groceries", null), "Milk", -1);
        lp.addListItem(lp.createNewList("Hardware", null), "Nails", -1);
        Host.pump();
        int id = place(ShoppingAppWidgetProvider44.class);
        // With no list chosen, the widget shows the first list created, here Groceries.
        assertEquals("Groceries", text(host.getViewFor(id), R.id.title));

        Intent settings = tap(host.getViewFor(id), R.id.settings);
        ListWidgetConfigure configure = Robolectric.buildActivity(ListWidgetConfigure.class, settings).setup().get();
        assertEquals(app.getString(R.string.header_shopping_widget_settings), text(configure.getWindow().getDecorView(), R.id.title_text));
        // Picking Hardware and confirming returns RESULT_OK with the widget's id, and after the
        // pump the widget shows Hardware and its single item.
        pick(configure, "Hardware");
        configure.findViewById(R.id.confirm).performClick();
        Host.pump();

        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        View widget = host.getViewFor(id);
        assertEquals("Hardware", text(widget, R.id.title));
        assertEquals("[Nails]", rows(widget).toString());
    }

    // ---- rules ----

    @Test
    public void placingAShoppingWidgetOffersShoppingLists() {
        signIn();
        ListProvider.getShoppingListProvider(app).createNewList("Groceries", null);
        ListProvider.getToDoListProvider(app).createNewList("Chores", null);
        Host.pump();
        // The id is bound by hand and no update is sent, as when a host opens configuration while
        // placing the widget.
        int id = ++lastId;
        host.bindAppWidgetId(id, new ComponentName(app, ShoppingAppWidgetProvider33.class));
        Intent placing = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(new ComponentName(app, ListWidgetConfigure.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id); // what the host passes
        ListWidgetConfigure configure = Robolectric.buildActivity(ListWidgetConfigure.class, placing).setup().get();
        pick(configure, "Groceries");
        // Confirm is called directly with a null view; after the pump the widget must show the
        // picked list.
        configure.buttonConfirm(null);
        Host.pump();
        assertEquals("Groceries", text(host.getViewFor(id), R.id.title));
    }

    @Test
    public void widgetFallsBackToTheFirstListWhenItsListIsGone() {
        signIn();
        ListProvider<ToDoList, ToDoListItem> lp = ListProvider.getToDoListProvider(app);
        ToDoList first = lp.createNewList("Chores", null);
        ToDoList second = lp.createNewList("Errands", null);
        Host.pump();
        int id = place(ToDoAppWidgetProvider33.class);
        // The widget is pointed at the second list, and the update is checked before the deletion
        // below.
        lp.setWidgetListId(id, second.getId());
        Host.pump();
        assertEquals("Errands", text(host.getViewFor(id), R.id.title));

        // Deleting the chosen list clears the widget's own list id, and the widget falls back to
        // the default list, which is the first one created.
        lp.deleteList(second);
        Host.pump();
        assertEquals("Chores", text(host.getViewFor(id), R.id.title));
        assertEquals(first.getId(), lp.getDefaultListId());
        assertEquals(null, lp.getWidgetListId(id));
    }

    @Test
    public void itemsBeyondTheWidgetsHeightAreCutWithViewMoreKept() {
        signIn();
        ListProvider<ShoppingList, ShoppingListItem> lp = ListProvider.getShoppingListProvider(app);
        ShoppingList list = lp.createNewList("Party", null);
        // Fifteen items are more than either size can show, so both widgets must cut the list.
        for (int i = 1; i <= 15; i++) {
            lp.addListItem(list, "Item " + i, -1);
        }
        Host.pump();
        // Each placed widget is paired with the provider info of its own size, taken from the
        // installed list by index.
        int small = fitting(place(ShoppingAppWidgetProvider33.class), installed.get(0));
        int large = fitting(place(ShoppingAppWidgetProvider44.class), installed.get(1));
        assertTrue("4x4 shows more than 3x3, not all: " + small + ", " + large, small < large && large < 15);
    }

    // ---- the host's part ----

    /** An installed provider, as the host reads it from the manifest and its appwidget-provider XML. */
    private AppWidgetProviderInfo install(Class<?> cls) throws Exception {
        // The info is built the way a host reads it: receiver meta-data, then the
        // appwidget-provider XML it points to.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, cls);
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(info.provider, PackageManager.GET_META_DATA);
        XmlResourceParser xml = app.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        // The loop advances the parser to the first start tag, the root appwidget-provider
        // element, whose attributes are read next.
        while (xml.next() != XmlResourceParser.START_TAG) {
            // to the appwidget-provider element
        }
        // The dimensions go through obtainStyledAttributes so they become pixels under this test's
        // mdpi configuration.
        TypedArray a = app.obtainStyledAttributes(Xml.asAttributeSet(xml),
                new int[] {android.R.attr.minWidth, android.R.attr.minHeight});
        info.minWidth = a.getDimensionPixelSize(0, 0);
        info.minHeight = a.getDimensionPixelSize(1, 0);
        a.recycle();
        // initialLayout and configure are read straight from the parser; the configure value is
        // used as a class name.
        info.initialLayout = xml.getAttributeResourceValue(ANDROID, "initialLayout", 0);
        info.configure = new ComponentName(app, xml.getAttributeValue(ANDROID, "configure"));
        host.addInstalledProvider(info);
        return info;
    }

    /** Places a widget: the host binds a new id to the provider and sends it the update. */
    private int place(Class<? extends AppWidgetProvider> cls) {
        int id = ++lastId;
        ComponentName provider = new ComponentName(app, cls);
        // Binding alone shows nothing; the update broadcast sent to this provider with the new id
        // is what draws the widget.
        host.bindAppWidgetId(id, provider);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        Host.pump();
        return id;
    }

    /** Taps a view of the widget; returns the activity its pending intent starts. */
    private static Intent tap(View widget, int viewId) {
        // Widget views are inflated from RemoteViews, so a click fires their pending intent, and
        // the started activity is read from the application shadow's queue.
        widget.findViewById(viewId).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    /** How many rows fit when the widget is laid out at its provider's size. */
    private int fitting(int id, AppWidgetProviderInfo info) {
        // The widget is measured and laid out at exactly its provider's minimum size, as a host
        // would size it.
        View widget = host.getViewFor(id);
        widget.measure(View.MeasureSpec.makeMeasureSpec(info.minWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(info.minHeight, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, info.minWidth, info.minHeight);
        ViewGroup items = (ViewGroup) widget.findViewById(R.id.list_items);
        View footer = widget.findViewById(R.id.view_more_items_footer);
        // The footer must have height and end within the widget, so cutting rows never pushes
        // "view more" out of sight.
        assertTrue("view more stays in sight", footer.getHeight() > 0 && footer.getBottom() <= info.minHeight);
        View row = items.getChildAt(0);
        // The first row is measured at the list's width with unbounded height to get one row's
        // natural height.
        row.measure(View.MeasureSpec.makeMeasureSpec(items.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Integer division gives the rows that fit: for example, a 180-pixel list with 36-pixel
        // rows gives 5.
        return items.getHeight() / row.getMeasuredHeight();
    }

    // ---- helpers ----

    /** Signs in and starts Home, which loads the household. */
    private void signIn() {
        // Each call creates a new random account through Host; building Home and pumping then
        // loads its household and lists.
        Host.signIn("w" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example", "secret1", "Smith");
        Robolectric.buildActivity(CoziAndroid.class).setup();
        Host.pump();
    }

    /** Taps the row of the named list on the widget settings screen. */
    private static void pick(ListWidgetConfigure configure, String title) {
        // Each child of owner_wrapper is a list row whose name view holds the list's title.
        ViewGroup rows = (ViewGroup) configure.findViewById(R.id.owner_wrapper);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View name = rows.getChildAt(i).findViewById(R.id.name);
            if (name != null && title.equals(((TextView) name).getText().toString())) {
                // The row's button is tapped, and the owner label must then show the picked title.
                rows.getChildAt(i).findViewById(R.id.member_button).performClick();
                assertEquals(title, text(configure.getWindow().getDecorView(), R.id.owner));
                return;
            }
        }
        // No row matched the title, so the test fails and names the missing list.
        throw new AssertionError("no list " + title);
    }

    private static String text(View root, int id) {
        View v = root.findViewById(id);
        // When the id belongs to a container, the text is taken from the name view of its first
        // child, which is how titles are read from the widget and the configure screen.
        if (v instanceof ViewGroup) {
            v = ((ViewGroup) v).getChildAt(0).findViewById(R.id.name);
        }
        return ((TextView) v).getText().toString();
    }

    private static List<String> rows(View widget) {
        ViewGroup items = (ViewGroup) widget.findViewById(R.id.list_items);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < items.getChildCount(); i++) {
            // Each row is read as its item text followed by its header text, so an item row like
            // "Milk" and a header row like "PRODUCE" each give one string.
            out.add(text(items.getChildAt(i), R.id.textview) + text(items.getChildAt(i), R.id.textview_header));
        }
        return out;
    }
}
