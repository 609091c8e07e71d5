/*
 * Draws a list home-screen widget into RemoteViews and pushes it through AppWidgetManager. When
 * the credentials check passes and the widget id is bound, it picks a list in this order: the
 * widget's stored list id, then the provider's default list id, then the first list the provider
 * returns. It then wires the settings, view and create click intents and adds one row per
 * incomplete item. Otherwise it shows the sign-in view. Subclasses supply mProvider and
 * mViewListClass, and they may swap mLayout.
 */
package com.cyrazo.androidfree.appwidget;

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

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.data.AccountFacade;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.data.ListProvider;
import com.cyrazo.androidfree.model.ListInfo;
import com.cyrazo.androidfree.model.ListItem;
import com.cyrazo.androidfree.model.ListModel;
import com.cyrazo.androidfree.model.Model;
import com.cyrazo.androidfree.model.ToDoList;
import com.cyrazo.androidfree.util.LogUtils;

import java.util.List;

/**
 * T is the list model the provider loads, and S is its item type, which each item is cast to when
 * rows are built.
 */
public abstract class ListAppWidgetProvider<T extends ListModel<S>, S extends ListItem> extends CoziAppWidgetProvider {
    
    private static final String TAG = "ListAppWidgetProvider";

    /**
     * Request code for the create PendingIntents, so they are kept apart from the view and
     * settings PendingIntents, which use request code 0.
     */
    private static final int   CREATE_REQUEST_CODE   = 1;
    
    /**
     * Activity class targeted by the no-list, view and create intents; subclasses assign it.
     */
    Class mViewListClass;
    
    /**
     * Layout for the normal and loading states; the no-list state always uses list_widget_iue
     * instead.
     */
    int mLayout = R.layout.list_widget;
    
    /**
     * Read on every update with no null check, so a subclass must set it before any update.
     */
    ListProvider<T, S> mProvider;
    
    @Override
    protected void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        LogUtils.d(context, TAG, "updateAppWidget appWidgetId=" + appWidgetId);

        CobrandProvider cp = CobrandProvider.getInstance(context);
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        RemoteViews views;

        // getAppWidgetInfo returns null for an id that is not bound, so both a signed-in account
        // and a live widget are needed before a list is drawn.
        if (new AccountFacade().checkCredentials(context) != null && appWidgetInfo != null) {

            String packageName = context.getPackageName();

            // Get the layout for this widget
            views = new RemoteViews(packageName, mLayout);

            // Empties the item container before rows are added, so only this pass's rows appear.
            views.removeAllViews(R.id.list_items);

            cobrandLogos(context, cp, views, useLargeCoziLogo(), useLargeCobrandLogo());
            cobrandIcons(cp, views, true);

            Intent settings = new Intent(context, ListWidgetConfigure.class);
            // Appending the widget id keeps intents for different widgets unequal, so getActivity
            // with request code 0 gives each widget its own PendingIntent; for example, widget 5
            // gets the configure action with "5" appended.
            settings.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE + String.valueOf(appWidgetId));
            settings.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            settings.putExtra("listType", mProvider.getListType().toString());
            // Sets the data to the intent's own URI form, extras included, which makes the intent
            // unique per widget and list type.
            settings.setData(Uri.parse(settings.toUri(Intent.URI_INTENT_SCHEME)));
            views.setOnClickPendingIntent(R.id.settings, PendingIntent.getActivity(context, 0, settings, 0));

            String listId = mProvider.getWidgetListId(appWidgetId);

            T list = null;

            if (listId == null) {
                listId = mProvider.getDefaultListId();
            }
            if (listId != null) {
                list = mProvider.getList(listId);
            }

            List<ListInfo> lists = null;

            // Falls back to the first available list, then clears the widget's stored id and makes
            // that list the default, so later updates reach it through getDefaultListId.
            if (list == null) {
                lists = mProvider.getLists();
                if (lists != null && lists.size() > 0) {

                    list = mProvider.getList(lists.get(0).getId());

                    if (list != null) {
                        mProvider.setWidgetListId(appWidgetId, null);
                        mProvider.setDefaultListId(list.getId());
                    }
                }                
            }
            
            // An empty list collection means the user has no lists, so a create-list prompt is
            // shown. Otherwise, when lists is null or the first list could not be loaded, the
            // normal layout shows a loading title. Both branches push their views and return
            // early.
            if (list == null) {

                if (lists != null && lists.size() == 0) {
                    views = new RemoteViews(packageName, R.layout.list_widget_iue);

                    cobrandLogos(context, cp, views, useLargeCoziLogo(), useLargeCobrandLogo());

                    doCobrand(context, cp, views, R.id.title);

                    if (cp.useGrayNavIcons() && Build.VERSION.SDK_INT > 7) {
                        views.setInt(R.id.no_list_button, "setBackgroundResource", R.drawable.cozi_btn_gray);
                    }

                    if (ResourceState.CoziDataType.TODO_LIST.equals(mProvider.getListType())) {
                        views.setTextViewText(R.id.no_list_button, context.getString(R.string.button_no_list_to_do));
                    }

                    Intent intentNoList = new Intent(context, mViewListClass);
                    intentNoList.putExtra("ExtraWidgetId", appWidgetId);
                    intentNoList.putExtra("ExtraCreationContext", "Widget");
                    views.setOnClickPendingIntent(R.id.no_list_button, PendingIntent.getActivity(context, 0,
                            intentNoList, 0));

                    appWidgetManager.updateAppWidget(appWidgetId, views);

                    return;
                } else {
                    views.setCharSequence(R.id.title, "setText", context.getText(R.string.message_loading));

                    appWidgetManager.updateAppWidget(appWidgetId, views);

                    return;
                }
            }

            // Setup edit intent for the whole widget
            Intent intentView = new Intent(context, mViewListClass);
            // The action includes the widget id, and FLAG_UPDATE_CURRENT makes an existing
            // PendingIntent take this intent's current listId extra.
            intentView.setAction("com.cyrazo.androidfree.LIST_EDIT" + String.valueOf(appWidgetId));
            intentView.putExtra("listId", list.getId());
            intentView.putExtra("ExtraWidgetId", appWidgetId);
            intentView.putExtra("ExtraCreationContext", "Widget");
            views.setOnClickPendingIntent(R.id.list_items, PendingIntent.getActivity(context, 0, intentView,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            // The same view intent serves both the item area and the whole container, so a tap
            // anywhere opens the list.
            views.setOnClickPendingIntent(R.id.widget_container, PendingIntent.getActivity(context, 0, intentView,
                    PendingIntent.FLAG_UPDATE_CURRENT));

            // Setup create now button
            Intent intentCreate = new Intent(context, mViewListClass);
            intentCreate.setAction("com.cyrazo.androidfree.ENABLE_ADD" + String.valueOf(appWidgetId));
            intentCreate.putExtra("enableadd", true);

            intentCreate.putExtra("listId", list.getId());
            intentCreate.putExtra("ExtraWidgetId", appWidgetId);
            intentCreate.putExtra("ExtraCreationContext", "Widget");
            views.setOnClickPendingIntent(R.id.create, PendingIntent.getActivity(context, CREATE_REQUEST_CODE,
                    intentCreate, PendingIntent.FLAG_UPDATE_CURRENT));

            // Set widget title
            views.setCharSequence(R.id.title, "setText", list.getTitle());

            // To-do lists tint the title with their own colour, but only when SDK_INT is above 7;
            // other lists get the cobrand title styling.
            if (list instanceof ToDoList) {
                int color = ((ToDoList) list).getColor(context, false);
                if (Build.VERSION.SDK_INT > 7) {
                    views.setInt(R.id.title, "setBackgroundColor", color);
                }
            } else {
                doCobrand(context, cp, views, R.id.title);
            }

            // Add in items
            List<Model> items = list.getItems();

            // With no items, the footer invites adding one and opens the create intent; otherwise
            // it opens the list view.
            if (items.size() == 0) {
                views.setTextViewText(R.id.view_more_items, context.getText(R.string.add_new_item));
                views.setOnClickPendingIntent(R.id.view_more_items_footer, PendingIntent.getActivity(context,
                        CREATE_REQUEST_CODE, intentCreate, PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                views.setTextViewText(R.id.view_more_items, context.getText(R.string.view_more_items));
                views.setOnClickPendingIntent(R.id.view_more_items_footer, PendingIntent.getActivity(context, 0,
                        intentView, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            for (int ii = 0; ii < items.size(); ii++) {

                S listItem = (S) items.get(ii);

                // Completed items get no row. A header row shows its text with the checkbox
                // hidden, and any other row shows its text in the normal text view.
                if (!listItem.isCompleted()) {
                    RemoteViews row = new RemoteViews(packageName, R.layout.widget_list_row);

                    if (listItem.isHeader()) {
                        row.setTextViewText(R.id.textview_header, listItem.getText());
                        row.setViewVisibility(R.id.checkbox, View.GONE);
                    } else {
                        SpannableString textToSet = new SpannableString(listItem.getText());

                        if (listItem.isCompleted()) {
                            row.setImageViewResource(R.id.checkbox, R.drawable.check_on);
                            textToSet.setSpan(new StrikethroughSpan(), 0, textToSet.length(), 0);
                            row.setTextColor(R.id.textview, context.getResources().getColor(android.R.color.darker_gray));
                        }
                        row.setTextViewText(R.id.textview, textToSet);
                    }

                    views.addView(R.id.list_items, row);
                }
            }

        } else {
            // Without credentials or a bound widget, the cobrand sign-in view replaces the list.
            views = cobrandSignIn(context, cp);
        }
        
        // Shared push for the list and sign-in paths.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
