/*
 * Draws one list widget instance. When credentials and widget info are both present, it builds the
 * list layout, picks which list to show, wires the settings, view and create taps, and adds one
 * row for each item that is not completed. Otherwise the whole widget becomes the cobrand sign-in
 * or sign-up layout. Subclasses supply mProvider, which gives list data and the stored list
 * choices for each widget, and mViewListClass, the activity that taps open. The list is chosen
 * from the widget's own stored id, then the default id, and then the first list available; that
 * first list is saved as the new default.
 */
package com.cyrazo.android.appwidget;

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

import com.cyrazo.android.R;
import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.data.AccountFacade;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.data.ListProvider;
import com.cyrazo.android.model.ListInfo;
import com.cyrazo.android.model.ListItem;
import com.cyrazo.android.model.ListModel;
import com.cyrazo.android.model.Model;
import com.cyrazo.android.model.ToDoList;
import com.cyrazo.android.util.LogUtils;

import java.util.List;

public abstract class ListAppWidgetProvider<T extends ListModel<S>, S extends ListItem> extends
        CoziAppWidgetProvider
{
    private static final String TAG = "ListAppWidgetProvider";

    /**
     * Must be set by the subclass before an update runs; the signed-in path calls it with no null
     * check.
     */
    ListProvider<T,S> mProvider;
    int mLayout = R.layout.list_widget;
    /**
     * Activity that view, add and create taps open.
     */
    Class mViewListClass;
    
    /**
     * Request code for the create PendingIntents, kept apart from the 0 used for the view intents.
     */
    private static final int CREATE_REQUEST_CODE = 1;

    /**
     * Each call sends exactly one update to the host: the first-run create layout, the loading
     * title, the filled list or the sign-in layout.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
            			int appWidgetId)
    {
        LogUtils.d(context, TAG, "updateAppWidget appWidgetId=" + appWidgetId);

        RemoteViews views = null;
        int bgColor = 0;

		CobrandProvider cp = CobrandProvider.getInstance(context);

		AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        
        // if signed in need sign in otherwise need signup
        AccountFacade accountFacade = new AccountFacade();

        // A missing widget info, for example an id that is not bound, also falls through to the
        // sign-in layout.
        if (accountFacade.checkCredentials(context) != null && appWidgetInfo != null)
        {
        	
        	String packageName = context.getPackageName();
        	views = new RemoteViews(packageName,mLayout);
        	// Rows are added later with addView; clearing first leaves the container holding only
        	// those rows.
        	views.removeAllViews(R.id.list_items);

        	cobrandLogos(context, cp, views, this.useLargeCoziLogo(), this.useLargeCobrandLogo());
        	cobrandIcons(cp, views, true);

 
        	// Create an intent to launch the widget configuration activity
        	Intent intent = new Intent(context, ListWidgetConfigure.class);
        	// The widget id in the action, and the data URI built from the intent itself, make
        	// each widget's intent distinct. With request code 0 and flags 0, identical intents
        	// would reuse the first PendingIntent and its extras. For example, widgets 5 and 9 get
        	// actions ending in "5" and "9".
        	intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE + String.valueOf(appWidgetId));
        	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        	intent.putExtra("listType", mProvider.getListType().toString());
 
        	intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
 
        	// Attach the action to the settings button
         	PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);
         	views.setOnClickPendingIntent(R.id.settings, pending);
         	
            String listId = mProvider.getWidgetListId(appWidgetId);
            
            T list = null;
            
            // With no list stored for this widget, the provider's default list is used.
            if (listId == null)
            {
                listId = mProvider.getDefaultListId();
            }
            
            if (listId != null)
            {
            	list = mProvider.getList(listId);
            }
            
            List<ListInfo> lists = null;
            
            // Falls back to the first list. Clearing the widget's own id and saving this list as
            // the default lets the next update find it through getDefaultListId.
            if (list == null){
            
            	lists = mProvider.getLists();
            	

            	if (lists != null && lists.size() > 0){
                	list = mProvider.getList(lists.get(0).getId());
                	if (list != null)
                  {
                		// Clear the widget's own list and make this list the default
                		mProvider.setWidgetListId(appWidgetId, null);  
                		mProvider.setDefaultListId(list.getId());
                  }
            		
            	}          		
            }
 
 
            // If still no list found (first-run), show the "to get started" "Create" case.
            if (list == null)
            {
                // An empty list collection means first run and shows the create layout. A null
                // collection, or a first list that could not be loaded, shows the loading title
                // instead.
                if (lists != null && lists.size() == 0){
                	
                	// A new RemoteViews replaces the one built above, so the logos are applied
                	// again and the settings click set earlier is dropped.
                	views = new RemoteViews(packageName, R.layout.list_widget_iue);
                	cobrandLogos(context, cp, views, this.useLargeCoziLogo(), this.useLargeCobrandLogo());
                	doCobrand(context,cp,views,R.id.title);
                 
                	// The gray button background is used only for gray-icon cobrands on SDK 8 or
                	// later.
                	if(cp.useGrayNavIcons() && android.os.Build.VERSION.SDK_INT > 7){
                		views.setInt(R.id.no_list_button, "setBackgroundResource", R.drawable.cozi_btn_gray);
                	}
               
                	// Only to-do lists get the to-do label; other list types keep the layout's
                	// button text.
                	if (ResourceState.CoziDataType.TODO_LIST.equals(mProvider.getListType())) {
                		views.setTextViewText(R.id.no_list_button,context.getString(R.string.button_no_list_to_do));
                	}

                	Intent createIntent = new Intent(context, mViewListClass);
                	createIntent.putExtra(EXTRA_WIDGET_ID, appWidgetId);
                	createIntent.putExtra("ExtraCreationContext", "Widget");
                	views.setOnClickPendingIntent(R.id.no_list_button,
                			PendingIntent.getActivity(context, 0, createIntent, 0));
                	
                	appWidgetManager.updateAppWidget(appWidgetId, views);
                	return;
                	                	
                }else{
                	// Show loading 
                	views.setCharSequence(R.id.title, "setText", context.getText(
                			R.string.message_loading));
                	appWidgetManager.updateAppWidget(appWidgetId, views);
                	return;
                }
            }

            // For both viewing and adding, pass in the list id and the widget id
            Intent intentView = new Intent(context, mViewListClass);
            // The widget id in the action keeps each widget's view intent separate.
            // FLAG_UPDATE_CURRENT replaces the extras, so the listId extra follows the list chosen
            // now.
            intentView.setAction("com.cyrazo.android.LIST_EDIT" + String.valueOf(appWidgetId));
            intentView.putExtra("listId", list.getId());
            intentView.putExtra(EXTRA_WIDGET_ID, appWidgetId);
            intentView.putExtra("ExtraCreationContext", "Widget");
            // The list area and the whole container open the same view intent.
            views.setOnClickPendingIntent(R.id.list_items,
                    PendingIntent.getActivity(context, 0, intentView,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            views.setOnClickPendingIntent(R.id.widget_container,
                    					  PendingIntent.getActivity(context, 0,intentView,
                    					  PendingIntent.FLAG_UPDATE_CURRENT));

            Intent intentCreate = new Intent(context, mViewListClass);
            // A different action and request code keep the create intent apart from the view
            // intent for the same widget.
            intentCreate.setAction("com.cyrazo.android.ENABLE_ADD" + String.valueOf(appWidgetId));
            intentCreate.putExtra("enableadd", true);
            intentCreate.putExtra("listId", list.getId());
            intentCreate.putExtra(EXTRA_WIDGET_ID, appWidgetId);
            intentCreate.putExtra("ExtraCreationContext", "Widget");
            views.setOnClickPendingIntent(R.id.create,
                    PendingIntent.getActivity(context, CREATE_REQUEST_CODE, intentCreate,
                            PendingIntent.FLAG_UPDATE_CURRENT));

            views.setCharSequence(R.id.title, "setText", list.getTitle());
            
            // To-do lists colour the title with their own colour; other lists use the cobrand
            // header colour.
            if (list instanceof ToDoList)
            {

                bgColor = ((ToDoList)list).getColor(context, false);
                if (android.os.Build.VERSION.SDK_INT > 7)
                {
                	views.setInt(R.id.title, "setBackgroundColor", bgColor);
                }
                
               
            }else{
            	doCobrand(context, cp, views, R.id.title);

            }

            List<Model> items = list.getItems();

            // For an empty list the footer offers to add an item and opens the create intent;
            // otherwise it opens the full list.
            if (items.size() == 0)
            {
                views.setTextViewText(R.id.view_more_items,
                        context.getText(R.string.add_new_item));
                views.setOnClickPendingIntent(R.id.view_more_items_footer,
                        PendingIntent.getActivity(context, CREATE_REQUEST_CODE, intentCreate,
                                PendingIntent.FLAG_UPDATE_CURRENT));                
            }
            else
            {
                views.setTextViewText(R.id.view_more_items,
                        context.getText(R.string.view_more_items));
                views.setOnClickPendingIntent(R.id.view_more_items_footer,
                        PendingIntent.getActivity(context, 0, intentView,
                                PendingIntent.FLAG_UPDATE_CURRENT));                
            }

            for (int ii = 0; ii < items.size(); ++ii)
            {
                // The cast to S is unchecked, which is why the method suppresses that warning.
                S listItem = (S)items.get(ii);

                // if the list item is completed,  don't add it to the item list
                if (!listItem.isCompleted()){
                	            	
                	RemoteViews listItemView = new RemoteViews(packageName, R.layout.widget_list_row);
                	
                	// Header rows show their text in the header view and hide the checkbox; other
                	// rows fill the normal text view.
                	if (listItem.isHeader())
                	{
                		listItemView.setTextViewText(R.id.textview_header, listItem.getText());
                		listItemView.setViewVisibility(R.id.checkbox, View.GONE);
                	}
                	else
                	{      
                   		SpannableString textToSet = new SpannableString(listItem.getText());
                		
                		if (listItem.isCompleted())
                		{
                			listItemView.setImageViewResource(R.id.checkbox, R.drawable.check_on);
                			textToSet.setSpan(new StrikethroughSpan(), 0, textToSet.length(),0);
                			listItemView.setTextColor(R.id.textview, context.getResources().getColor(
                				android.R.color.darker_gray));
                		}
                		
                		listItemView.setTextViewText(R.id.textview, textToSet);
                	}
                	
                	// Add this list item to the widget.
                	views.addView(R.id.list_items, listItemView);
                }
            }
            
        }
        else
        {
  

          	// The signed-out layout replaces the whole widget, so no list data is read in this
          	// branch.
          	appWidgetManager.updateAppWidget(appWidgetId, cobrandSignIn(context, cp));

        	return;
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }    
        
        
}
