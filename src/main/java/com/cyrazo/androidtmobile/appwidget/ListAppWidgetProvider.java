/*
 * Renders a list widget for each instance: updateAppWidget picks the list for the widget id, falls
 * back to a default or first list, then builds the header, the click targets and one row per open
 * item. mProvider supplies list ids, cached lists and the per-widget and default list settings,
 * while mViewListClass is the activity that every click opens. Both fields must be set before a
 * signed-in update runs, because that path dereferences them. Without credentials, or when the id
 * has no provider info, the sign-in view from the base class is shown instead.
 */
package com.cyrazo.androidtmobile.appwidget;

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

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.data.AccountFacade;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.data.ListProvider;
import com.cyrazo.androidtmobile.model.ListInfo;
import com.cyrazo.androidtmobile.model.ListItem;
import com.cyrazo.androidtmobile.model.ListModel;
import com.cyrazo.androidtmobile.model.Model;
import com.cyrazo.androidtmobile.model.ToDoList;
import com.cyrazo.androidtmobile.util.LogUtils;

import java.util.List;

abstract public class ListAppWidgetProvider<T extends ListModel<S>, S extends ListItem> extends CoziAppWidgetProvider {

    /**
     * Request code for the create intent, which keeps it separate from the request-code-0 view
     * intents that target the same activity.
     */
    private static final int CREATE_REQUEST_CODE = 1;
    private static final String TAG = "ListAppWidgetProvider";

    /**
     * Layout for a populated widget; its list_items container is emptied and refilled on each
     * update.
     */
    int mLayout = R.layout.list_widget;
    /**
     * Source of lists and of the per-widget and default list ids.
     */
    ListProvider<T, S> mProvider;
    /**
     * Activity opened by the list, footer, create and no-list clicks.
     */
    Class mViewListClass;
    
    @Override
    protected void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        LogUtils.d(context, TAG, "updateAppWidget appWidgetId="+appWidgetId);
        CobrandProvider cp = CobrandProvider.getInstance(context);
        RemoteViews views;
        
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        AccountFacade af = new AccountFacade();
        
        // Missing credentials, or no provider info for this id (as for an id that is no longer
        // bound), both lead to the sign-in/sign-up view.
        if (af.checkCredentials(context) == null || appWidgetInfo == null) {
            views = cobrandSignIn(context, cp);
        }
        else {
            String packageName = context.getPackageName();
            views = new RemoteViews(packageName, mLayout);
            // Empties the row container before rows are appended with addView below.
            views.removeAllViews(R.id.list_items);
            cobrandLogos(context, cp, views, useLargeCoziLogo(), useLargeCobrandLogo());
            cobrandIcons(cp, views, true);
            
            // settings
            Intent intent = new Intent(context, ListWidgetConfigure.class);
            // Appending the widget id to the action and storing the intent's own URI as its data
            // make each widget's settings intent distinct, so the PendingIntents of different
            // widgets are not merged into one that carries the last widget's extras.
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE + String.valueOf(appWidgetId));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.putExtra("listType", mProvider.getListType().toString());
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            views.setOnClickPendingIntent(R.id.settings,
                    PendingIntent.getActivity(context, 0 /* no requestCode */, intent, 0 /* no flags */));
            
            // list content for this configuration
            T list = null;
            List<ListInfo>lists = null;
            // Lookup order is the widget's own list id, then the default list id, then the first
            // entry from getLists. For example, with no stored ids and lists [A, B], the widget
            // shows A and A becomes the default.
            String listId = mProvider.getWidgetListId(appWidgetId);
            if (listId == null) {
                //no configuration for this widget, use default list id
                listId = mProvider.getDefaultListId();
            }
            
            if (listId != null) {
                // default list from the cache
                list = mProvider.getList(listId);
            }
            
            if (list == null) {
                // no list found, so choose the first list
                lists = mProvider.getLists();
                if (lists != null && lists.size() > 0) {
                    list = mProvider.getList(lists.get(0).getId());
                    if (list != null) {
                        // need to make sure that we have a default list in the cache
                        mProvider.setWidgetListId(appWidgetId, null);
                        mProvider.setDefaultListId(list.getId());
                    }
                }
            }
            
            // Still no list: an empty, non-null collection means the user has no lists, so a
            // create-list prompt is shown. A null collection, or a first list that could not be
            // loaded, keeps the normal layout with a loading title. Either way the view is pushed
            // and the method returns.
            if (list == null) {
                if (lists != null && lists.size() == 0) {
                    views = new RemoteViews(packageName, R.layout.list_widget_iue);
                    cobrandLogos(context, cp, views, useLargeCoziLogo(), useLargeCobrandLogo());
                    doCobrand(context, cp, views, R.id.title);
                    
                    if (cp.useGrayNavIcons()) {
    	                if (Build.VERSION.SDK_INT > 7) {
    	                    views.setInt(R.id.no_list_button, "setBackgroundResource", 
    	                                    R.drawable.cozi_btn_gray);
    	                }
                    }
                    
                    // The prompt's button text is replaced only for to-do lists.
                    if (ResourceState.CoziDataType.TODO_LIST.equals(mProvider.getListType())) {
                        views.setTextViewText(R.id.no_list_button, context.getString(R.string.button_no_list_to_do));
                    }
                    
                    Intent intentView = new Intent(context, mViewListClass);
                    intentView.putExtra(ListAppWidgetProvider.EXTRA_WIDGET_ID, appWidgetId);
                    intentView.putExtra("ExtraCreationContext", "Widget");
                    views.setOnClickPendingIntent(R.id.no_list_button,
                            PendingIntent.getActivity(context, 0 /* no requestCode */, intentView, 0 /* no flags */));
                }
                else {
                    views.setCharSequence(R.id.title, "setText", context.getText(R.string.message_loading));
                }
                appWidgetManager.updateAppWidget(appWidgetId, views);
                return;
            }
            
            // click on list
            Intent intentView = new Intent(context, mViewListClass);
            // The per-widget action keeps each widget's view intent distinct, so
            // FLAG_UPDATE_CURRENT refreshes only that widget's listId extra.
            intentView.setAction("com.cyrazo.androidtmobile.LIST_EDIT" + String.valueOf(appWidgetId));
            intentView.putExtra("listId", list.getId());
            intentView.putExtra(ListAppWidgetProvider.EXTRA_WIDGET_ID, appWidgetId);
            intentView.putExtra("ExtraCreationContext", "Widget");
            // Both the row area and the whole container open the current list.
            views.setOnClickPendingIntent(R.id.list_items, 
                            PendingIntent.getActivity(context, 0 /* no requestCode */, intentView, PendingIntent.FLAG_UPDATE_CURRENT));
            views.setOnClickPendingIntent(R.id.widget_container, 
                            PendingIntent.getActivity(context, 0 /* no requestCode */, intentView, PendingIntent.FLAG_UPDATE_CURRENT));

            // click on create button
            Intent intentCreate = new Intent(context, mViewListClass);
            // A separate action and request code let the create intent carry "enableadd" without
            // overwriting the view intent's extras.
            intentCreate.setAction("com.cyrazo.androidtmobile.ENABLE_ADD" + String.valueOf(appWidgetId));
            intentCreate.putExtra("enableadd", true);
            intentCreate.putExtra("listId", list.getId());
            intentCreate.putExtra(ListAppWidgetProvider.EXTRA_WIDGET_ID, appWidgetId);
            intentCreate.putExtra("ExtraCreationContext", "Widget");
            views.setOnClickPendingIntent(R.id.create,
                    PendingIntent.getActivity(context, CREATE_REQUEST_CODE, intentCreate, PendingIntent.FLAG_UPDATE_CURRENT));

            // header for this list
            views.setCharSequence(R.id.title, "setText", list.getTitle());
            // To-do lists colour the header with the list's own colour; other list types get the
            // cobrand header colour.
            if (list instanceof ToDoList) {
                int col = ((ToDoList)list).getColor(context, false);
                if (Build.VERSION.SDK_INT > 7) {
                    views.setInt(R.id.title, "setBackgroundColor",col);
                }
            } else {
                doCobrand(context, cp, views, R.id.title);
            }
            
            // rows for this list
            List<Model> items = list.getItems();

            // For an empty list the footer becomes an add-item link using the create intent;
            // otherwise it opens the full list.
            if (items.size() == 0){
                views.setTextViewText(R.id.view_more_items, context.getText(R.string.add_new_item));
                views.setOnClickPendingIntent(R.id.view_more_items_footer,
                        PendingIntent.getActivity(context, CREATE_REQUEST_CODE, intentCreate, PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                views.setTextViewText(R.id.view_more_items, context.getText(R.string.view_more_items));
                views.setOnClickPendingIntent(R.id.view_more_items_footer,
                        PendingIntent.getActivity(context, 0 /* no requestCode */, intentView, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            
            // Builds one row per item in list order. Completed items are skipped, so only open
            // items and headers appear.
            for (int ii = 0; ii < items.size(); ii++) {
                
                // Items come back as Model and are cast to the provider's item type S.
                S listItem = (S)items.get(ii);

                // don't show completed items on widget
                if (listItem.isCompleted()) { continue; }
                
                RemoteViews row = new RemoteViews(packageName, R.layout.widget_list_row);
                // A header row shows its text with the checkbox hidden.
                if (listItem.isHeader()) {
                    
                    row.setTextViewText(R.id.textview_header, listItem.getText());
                    row.setViewVisibility(R.id.checkbox, View.GONE);
                    
                } else {
                
                    SpannableString textToSet = new SpannableString(listItem.getText());
                    
                    if (listItem.isCompleted()) {
                        row.setImageViewResource(R.id.checkbox,R.drawable.check_on);
                        textToSet.setSpan(new StrikethroughSpan(), 0, textToSet.length(), 0);
                        row.setTextColor(R.id.textview, context.getResources().getColor(android.R.color.darker_gray));
                    }
                    
                    row.setTextViewText(R.id.textview, textToSet);
                }
                // Each row is appended after the earlier ones, so the widget keeps the list's
                // order.
                views.addView(R.id.list_items, row);                
            }
        }

        // push selected views
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }
}
