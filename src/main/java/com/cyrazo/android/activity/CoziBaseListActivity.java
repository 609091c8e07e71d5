package com.cyrazo.android.activity;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyrazo.android.util.AnalyticsUtils;

/**
 * Base of the screens built around one list view: the list pickers and organizers, the list items
 * screens and the journal. It keeps the page layout, lifecycle, dialogs and navigation of
 * CoziBaseActivity (PageLayout needs one as its context) and adds the list view members these
 * screens use. The list is the view with id android.R.id.list in the content layout.
 */
public abstract class CoziBaseListActivity extends CoziBaseActivity {

  /**
   * Request code of the list editor started by createList. The screens reload on any result, and
   * the list items screens show the list whose "listId" the editor hands back.
   */
  private static final int ACTIVITY_CREATE_LIST = 6;

  /**
   * Set once an offline update error has been shown, so the next one is dropped instead of shown
   * again. The list items screens save it across recreation.
   */
  protected boolean mShownOfflineUpdateDialog = false;

  /**
   * Base name of this screen's analytics events, for example "To Do" gives "To Do New List".
   *
   * @return the analytics base name
   */
  protected abstract String getAnalyticsBase();

  /**
   * @return the list view of the content layout, or null before the content is set
   */
  public ListView getListView() {
    return (ListView) findViewById(android.R.id.list);
  }

  /**
   * Footer views must be added to the list before its adapter is set.
   */
  public void setListAdapter(ListAdapter adapter) {
    getListView().setAdapter(adapter);
  }

  /**
   * Opens the editor for a new list. It hands back the new list's id under "listId".
   *
   * @param editClass the list editor of this screen's list type
   * @param creationContext where the user asked for the list, e.g. "Sub Nav"
   */
  public void createList(Class<? extends EditList<?, ?>> editClass, String creationContext) {
    AnalyticsUtils.trackEventWithCreationContext(this,
        AnalyticsUtils.getListNew(getAnalyticsBase()), creationContext);

    Intent intent = new Intent(this, editClass);
    startActivityForResult(intent, ACTIVITY_CREATE_LIST);
  }
}
