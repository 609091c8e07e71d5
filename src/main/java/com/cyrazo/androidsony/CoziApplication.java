/*
 * Builds six reusable intents for the top-level screens once, when the application starts, and
 * hands them out through getters. Each getter returns the same shared Intent object, so any change
 * a caller makes to it carries over to later callers.
 */
package com.cyrazo.androidsony;

import android.app.Application;
import android.content.Intent;

import com.cyrazo.androidsony.activity.SettingsMain;
import com.cyrazo.androidsony.activity.ViewCalendarItemList;
import com.cyrazo.androidsony.activity.ViewJournal;
import com.cyrazo.androidsony.activity.ViewListItemsShopping;
import com.cyrazo.androidsony.activity.ViewListItemsToDo;

public class CoziApplication extends Application {
	private Intent mShoppingListsIntent, 
				   mToDoListsIntent, 
				   mJournalIntent,
				   mAppointmentsIntent,
				   mHomeIntent, 
				   mSettingsIntent;

	/**
	 * Public switch that is fixed at compile time to true.
	 */
	public static final boolean LOCAL_EXCEPTION_STORAGE = true;
	
	@Override
	public void onCreate() {
		//Setup reusable intents for top-level activities.
		
		mShoppingListsIntent = new Intent(this, ViewListItemsShopping.class);
		mToDoListsIntent = new Intent(this, ViewListItemsToDo.class);
		mJournalIntent = new Intent(this, ViewJournal.class);
		mAppointmentsIntent = new Intent(this, ViewCalendarItemList.class);
		
		// The home intent is the only one built without REORDER_TO_FRONT.
		mHomeIntent = new Intent(this, CoziAndroid.class);
		mSettingsIntent = new Intent(this, SettingsMain.class);

		// Reorders an existing instance of the screen to the front instead of stacking a new one.
		mShoppingListsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		mToDoListsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		mJournalIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		mAppointmentsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		mSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}
	
    public Intent getCalendarItemsIntent(){
    	return mAppointmentsIntent;
    }

    public Intent getShoppingListsIntent(){
    	return mShoppingListsIntent;
    }
    
    public Intent getToDoListsIntent(){
    	return mToDoListsIntent;
    }
    
    public Intent getJournalIntent(){
    	return mJournalIntent;
    }
    
    public Intent getHomeIntent(){
    	return mHomeIntent;
    }
    
    public Intent getSettingsIntent(){
    	return mSettingsIntent;
    }
}
