/*
 * Builds one navigation Intent per main screen when the process starts and hands out the same
 * objects through getters, so activities can move between screens. Every Intent except home gets
 * FLAG_ACTIVITY_REORDER_TO_FRONT, which brings an existing instance of that screen to the front
 * instead of starting a new one.
 */
package com.cyrazo.androidtmobile;

import android.app.Application;
import android.content.Intent;

import com.cyrazo.androidtmobile.activity.SettingsMain;
import com.cyrazo.androidtmobile.activity.ViewCalendarItemList;
import com.cyrazo.androidtmobile.activity.ViewJournal;
import com.cyrazo.androidtmobile.activity.ViewListItemsShopping;
import com.cyrazo.androidtmobile.activity.ViewListItemsToDo;

public class CoziApplication extends Application {
    public static final boolean LOCAL_EXCEPTION_STORAGE = true;
    private Intent mAppointmentsIntent;
    private Intent mHomeIntent;
    private Intent mJournalIntent;
    private Intent mSettingsIntent;
    private Intent mShoppingListsIntent;
    private Intent mToDoListsIntent;

    /**
     * Runs once per process, before any activity, so the getters never return null after startup.
     * super.onCreate is not called here.
     */
    public void onCreate() {
        this.mShoppingListsIntent = new Intent(this, ViewListItemsShopping.class);
        this.mToDoListsIntent = new Intent(this, ViewListItemsToDo.class);
        this.mJournalIntent = new Intent(this, ViewJournal.class);
        this.mAppointmentsIntent = new Intent(this, ViewCalendarItemList.class);
        this.mHomeIntent = new Intent(this, CoziAndroid.class);
        this.mSettingsIntent = new Intent(this, SettingsMain.class);
        // 131072 is 0x20000, FLAG_ACTIVITY_REORDER_TO_FRONT. The home intent gets no flags.
        this.mShoppingListsIntent.addFlags(131072);
        this.mToDoListsIntent.addFlags(131072);
        this.mJournalIntent.addFlags(131072);
        this.mAppointmentsIntent.addFlags(131072);
        this.mSettingsIntent.addFlags(131072);
    }

    /**
     * Returns the shared instance. A caller that adds extras or flags to it changes the Intent
     * that every later caller receives.
     */
    public Intent getCalendarItemsIntent() {
        return this.mAppointmentsIntent;
    }

    public Intent getShoppingListsIntent() {
        return this.mShoppingListsIntent;
    }

    public Intent getToDoListsIntent() {
        return this.mToDoListsIntent;
    }

    public Intent getJournalIntent() {
        return this.mJournalIntent;
    }

    public Intent getHomeIntent() {
        return this.mHomeIntent;
    }

    public Intent getSettingsIntent() {
        return this.mSettingsIntent;
    }
}
