/*
 * Builds the six navigation intents once in onCreate, and each getter returns that same stored
 * instance every time, so any change a caller makes to one is seen by every later caller. Five
 * intents carry FLAG_ACTIVITY_REORDER_TO_FRONT, which brings an activity already in the task to
 * the front instead of starting a new copy. The home intent gets no flags.
 */
package com.cyrazo.androidfree;

import android.app.Application;
import android.content.Intent;

import com.cyrazo.androidfree.activity.SettingsMain;
import com.cyrazo.androidfree.activity.ViewCalendarItemList;
import com.cyrazo.androidfree.activity.ViewJournal;
import com.cyrazo.androidfree.activity.ViewListItemsShopping;
import com.cyrazo.androidfree.activity.ViewListItemsToDo;

public class CoziApplication extends Application {
    public static final boolean LOCAL_EXCEPTION_STORAGE = true;

    private Intent mShoppingListsIntent;
    private Intent mToDoListsIntent;
    private Intent mJournalIntent;
    private Intent mAppointmentsIntent;
    private Intent mHomeIntent;
    private Intent mSettingsIntent;

    @Override
    public void onCreate() {
        mShoppingListsIntent = new Intent(this, ViewListItemsShopping.class);
        mToDoListsIntent = new Intent(this, ViewListItemsToDo.class);
        mJournalIntent = new Intent(this, ViewJournal.class);
        mAppointmentsIntent = new Intent(this, ViewCalendarItemList.class);
        // Unlike the other five intents, the home intent gets no reorder flag.
        mHomeIntent = new Intent(this, CoziAndroid.class);
        mSettingsIntent = new Intent(this, SettingsMain.class);
        
        mShoppingListsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mToDoListsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mJournalIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mAppointmentsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    /**
     * Returns the intent built for the calendar item list activity.
     */
    public Intent getCalendarItemsIntent() {
        return mAppointmentsIntent;
    }

    public Intent getShoppingListsIntent() {
        return mShoppingListsIntent;
    }

    public Intent getToDoListsIntent() {
        return mToDoListsIntent;
    }

    public Intent getJournalIntent() {
        return mJournalIntent;
    }

    public Intent getHomeIntent() {
        return mHomeIntent;
    }
    
    public Intent getSettingsIntent() {
    	return mSettingsIntent;
    }
}
