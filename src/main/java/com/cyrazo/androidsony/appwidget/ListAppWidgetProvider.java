/*
 * Builds the home-screen view for one list widget instance: it signs the user in if needed, picks
 * which list to show, and renders that list's open items as rows. The list is the id stored for
 * this widget, then the provider's default list, then the first list summary. The result is one of
 * four screens: the list itself, an empty-state screen when the account has no lists, a loading
 * title while nothing can be resolved yet, or the sign-in/sign-up views from the base class.
 * Clicks open mViewListClass with the widget id. The settings button opens ListWidgetConfigure,
 * which writes the per-widget list id that is read here.
 */
package com.cyrazo.androidsony.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.data.AccountFacade;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.data.ListProvider;
import com.cyrazo.androidsony.model.ListInfo;
import com.cyrazo.androidsony.model.ListItem;
import com.cyrazo.androidsony.model.ListModel;
import com.cyrazo.androidsony.model.Model;
import com.cyrazo.androidsony.model.ToDoList;
import com.cyrazo.androidsony.util.LogUtils;

import java.util.List;

/**
 * T is the list model and S the item type its rows are cast to. mProvider and mViewListClass are
 * not assigned in this class and must be set before updateAppWidget runs, since mProvider is
 * dereferenced unconditionally.
 */
public abstract class ListAppWidgetProvider<T extends ListModel<S>, S extends ListItem> extends CoziAppWidgetProvider {
        private static final String TAG = "ListAppWidgetProvider";

        /**
         * A distinct request code keeps the create-button PendingIntent apart from the
         * request-code-0 intents used for the list and footer clicks.
         */
        private static final int CREATE_REQUEST_CODE = 1;

        /**
         * The layout must provide list_items, title, settings, create, view_more_items and
         * view_more_items_footer, because all of them are addressed below.
         */
        int mLayout = R.layout.list_widget;
        ListProvider<T, S> mProvider;

        /**
         * The activity opened by list clicks, the create button, the footer and the empty-state
         * button.
         */
        Class mViewListClass;

        @Override
        protected void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
                LogUtils.d(context, TAG, "updateAppWidget appWidgetId=" + appWidgetId);
                CobrandProvider cp = CobrandProvider.getInstance(context);
                RemoteViews screenView;
                AppWidgetProviderInfo ai = appWidgetManager.getAppWidgetInfo(appWidgetId);

                // if no one has signed in show the sign up / sign in
                AccountFacade af = new AccountFacade();
                // Both a credentials result and widget info are needed to draw the list; if either
                // is null, the else branch builds the sign-in/sign-up views instead.
                if (af.checkCredentials(context) != null && ai != null) {
                        String intentPackage = context.getPackageName();

                        // LIST
                        screenView = new RemoteViews(intentPackage, mLayout);
                        // Queues removal of any children in the row container, so only the rows
                        // added further down appear.
                        screenView.removeAllViews(R.id.list_items);

                        cobrandLogos(context, cp, screenView, useLargeCoziLogo(), useLargeCobrandLogo());
                        cobrandIcons(cp, screenView, true);

                        // wire up to the settings here.
                        Intent open = new Intent(context, ListWidgetConfigure.class);
                        // Appending the widget id makes each widget's configure intent differ
                        // under Intent.filterEquals. Without it, getActivity with request code 0
                        // and flags 0 would hand every widget the same PendingIntent, carrying the
                        // first widget's extras.
                        open.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE + String.valueOf(appWidgetId));
                        open.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        open.putExtra("listType", mProvider.getListType().toString());
                        // Extras are ignored by filterEquals, so setting the intent's own URI form
                        // as its data makes the extras part of its identity as well.
                        open.setData(Uri.parse(open.toUri(Intent.URI_INTENT_SCHEME)));

                        screenView.setOnClickPendingIntent(R.id.settings, PendingIntent.getActivity(context, 0, open, 0));

                        // check id
                        String listId = mProvider.getWidgetListId(appWidgetId);
                        T l = null;
                        // Resolution order: the per-widget id, then the default id, then the first
                        // summary. For example, widget 7 with no stored id and no default, where
                        // getLists returns [A, B], shows A; it then clears widget 7's stored id
                        // and makes A the default.
                        if (listId == null) {
                                listId = mProvider.getDefaultListId();
                        }

                        if (listId != null) {
                                l = mProvider.getList(listId);
                        }
                        List<ListInfo> summary = null;
                        if (l == null) {
                                // no usable list id - look up by summaries
                                summary = mProvider.getLists();
                                if (summary != null && summary.size() > 0) {
                                        // pick first
                                        l = mProvider.getList(summary.get(0).getId());
                                        if (l != null) {
                                                // Clearing the per-widget id makes this widget
                                                // follow the default list from now on, and the
                                                // default now points at the list just picked.
                                                mProvider.setWidgetListId(appWidgetId, null);
                                                mProvider.setDefaultListId(l.getId());
                                        }
                                }
                        }

                        // An empty summary list means the account has no lists, so the empty-state
                        // screen is shown. A null summary, or summaries whose first list could not
                        // be loaded, is treated as loading. Both paths return early and push their
                        // own view.
                        if (l == null) {
                                if (summary != null && summary.size() == 0) {
                                        // there are no lists at all
                                        screenView = new RemoteViews(intentPackage, R.layout.list_widget_iue);
                                        cobrandLogos(context, cp, screenView, useLargeCoziLogo(), useLargeCobrandLogo());

                                        doCobrand(context, cp, screenView, R.id.title);

                                        if (cp.useGrayNavIcons()) {
                                                if (Build.VERSION.SDK_INT > 7) {
                                                        screenView.setInt(R.id.no_list_button, "setBackgroundResource", R.drawable.cozi_btn_gray);
                                                }
                                        }

                                        // set the text correctly
                                        if (ResourceState.CoziDataType.TODO_LIST.equals(mProvider.getListType())) {
                                                // Only the to-do type overrides the button text;
                                                // other list types keep the text from the layout.
                                                screenView.setTextViewText(R.id.no_list_button, context.getString(R.string.button_no_list_to_do));
                                        }

                                        // the button opens the list screen
                                        Intent intent = new Intent(context, mViewListClass);
                                        // This literal matches
                                        // CoziAppWidgetProvider.EXTRA_WIDGET_ID.
                                        intent.putExtra("ExtraWidgetId", appWidgetId);
                                        intent.putExtra("ExtraCreationContext", "Widget");
                                        screenView.setOnClickPendingIntent(R.id.no_list_button, PendingIntent.getActivity(context, 0, intent, 0));

                                        appWidgetManager.updateAppWidget(appWidgetId, screenView);
                                        return;
                                } else {
                                        // loading! just give them a loading feedback
                                        screenView.setCharSequence(R.id.title, "setText", context.getText(R.string.message_loading));
                                        appWidgetManager.updateAppWidget(appWidgetId, screenView);
                                        return;
                                }
                        }

                        // have the clicks route to the list screen
                        Intent intent = new Intent(context, mViewListClass);
                        // The per-widget action keeps PendingIntents of different widgets apart.
                        // FLAG_UPDATE_CURRENT refreshes the listId extra in an existing one when
                        // the widget switches lists.
                        intent.setAction("com.cyrazo.androidsony.LIST_EDIT" + String.valueOf(appWidgetId));
                        intent.putExtra("listId", l.getId());
                        intent.putExtra("ExtraWidgetId", appWidgetId);
                        intent.putExtra("ExtraCreationContext", "Widget");
                        screenView.setOnClickPendingIntent(R.id.list_items,
                                        PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                        // set the background nicely here
                        screenView.setOnClickPendingIntent(R.id.widget_container,
                                        PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                        // wire the create button
                        Intent createIntent = new Intent(context, mViewListClass);
                        createIntent.setAction("com.cyrazo.androidsony.ENABLE_ADD" + String.valueOf(appWidgetId));
                        createIntent.putExtra("enableadd", true);
                        createIntent.putExtra("listId", l.getId());
                        createIntent.putExtra("ExtraWidgetId", appWidgetId);
                        createIntent.putExtra("ExtraCreationContext", "Widget");
                        screenView.setOnClickPendingIntent(R.id.create,
                                        PendingIntent.getActivity(context, CREATE_REQUEST_CODE, createIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                        // set the title
                        screenView.setCharSequence(R.id.title, "setText", l.getTitle());
                        // To-do titles take the list's own color; other list types get the cobrand
                        // header color, which doCobrand applies only for non-COZI brands.
                        if (l instanceof ToDoList) {
                                // Swap the tagColor on the title bar
                                int colorObj = ((ToDoList) l).getColor(context, false);
                                if (Build.VERSION.SDK_INT > 7) {
                                        screenView.setInt(R.id.title, "setBackgroundColor", colorObj);
                                }
                        } else {
                                doCobrand(context, cp, screenView, R.id.title);
                        }

                        List<Model> items = l.getItems();

                        // For an empty list the footer offers to add an item and reuses the create
                        // intent; otherwise the footer opens the list like a row click does.
                        if (items.size() == 0) {
                                screenView.setTextViewText(R.id.view_more_items, context.getText(R.string.add_new_item));
                                screenView.setOnClickPendingIntent(R.id.view_more_items_footer,
                                                PendingIntent.getActivity(context, CREATE_REQUEST_CODE, createIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        } else {
                                screenView.setTextViewText(R.id.view_more_items, context.getText(R.string.view_more_items));
                                screenView.setOnClickPendingIntent(R.id.view_more_items_footer,
                                                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                        }
                        for (int ii = 0; ii < items.size(); ii++) {
                                // build the row
                                S control = (S) items.get(ii);
                                // Completed items get no row, so the widget shows only open items
                                // and headers.
                                if (!control.isCompleted()) {
                                        RemoteViews row = new RemoteViews(intentPackage, R.layout.widget_list_row);
                                        // Header rows put their text in textview_header and hide
                                        // the checkbox.
                                        if (control.isHeader()) {
                                                row.setTextViewText(R.id.textview_header, control.getText());
                                                row.setViewVisibility(R.id.checkbox, View.GONE);
                                        } else {
                                                SpannableString ss = new SpannableString(control.getText());

                                                if (control.isCompleted()) {
                                                        row.setImageViewResource(R.id.checkbox, R.drawable.check_on);
                                                        ss.setSpan(new StrikethroughSpan(), 0, ss.length(), 0);
                                                        row.setTextColor(R.id.textview, context.getResources().getColor(android.R.color.darker_gray));
                                                }

                                                row.setTextViewText(R.id.textview, ss);
                                        }

                                        // Rows are appended in the order of l.getItems().
                                        screenView.addView(R.id.list_items, row);
                                }
                        }
                } else {
                        // Launch the cobrand sign-in
                        screenView = cobrandSignIn(context, cp);
                }

                // Tell the AppWidgetManager to perform an update on the current app widget
                appWidgetManager.updateAppWidget(appWidgetId, screenView);
        }
}
