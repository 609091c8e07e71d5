/*
 * Builds one Intent per main screen (home, calendar items, shopping lists, to-do lists, journal,
 * settings) when the application object is created, and hands them out through getters so screens
 * can navigate to each other. All callers share these same instances, and the intents are only
 * usable once onCreate has run.
 */
package com.cyrazo.android;

import android.app.Application;
import android.content.Intent;

import com.cyrazo.android.activity.SettingsMain;
import com.cyrazo.android.activity.ViewCalendarItemList;
import com.cyrazo.android.activity.ViewJournal;
import com.cyrazo.android.activity.ViewListItemsShopping;
import com.cyrazo.android.activity.ViewListItemsToDo;

public class CoziApplication extends Application {

  public static final boolean LOCAL_EXCEPTION_STORAGE = true;

  /**
   * Each intent field is assigned only in onCreate, so any getter called before then returns null.
   */
  private Intent mAppointmentsIntent;
  private Intent mHomeIntent;
  private Intent mJournalIntent;
  private Intent mSettingsIntent;
  private Intent mShoppingListsIntent;
  private Intent mToDoListsIntent;

  @Override
  public void onCreate() {

    // Instantiate the intents for the main screens. All but the home intent bring an
    // existing activity to the front instead of starting a new one.

    mShoppingListsIntent = new Intent(this, ViewListItemsShopping.class);
    mToDoListsIntent = new Intent(this, ViewListItemsToDo.class);
    mJournalIntent = new Intent(this, ViewJournal.class);
    mAppointmentsIntent = new Intent(this, ViewCalendarItemList.class);
    mHomeIntent = new Intent(this, CoziAndroid.class);
    mSettingsIntent = new Intent(this, SettingsMain.class);

    mShoppingListsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    mToDoListsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    mJournalIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    mAppointmentsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    mSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
  }

  /**
   * The calendar screen's intent is held in the appointments field. The same instance is returned
   * on every call, so extras or flags a caller adds to it stay for later callers.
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
