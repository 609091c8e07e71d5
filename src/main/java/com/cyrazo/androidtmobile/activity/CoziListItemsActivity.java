package com.cyrazo.androidtmobile.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.data.ListProvider;
import com.cyrazo.androidtmobile.data.UpdateError;
import com.cyrazo.androidtmobile.model.ListInfo;
import com.cyrazo.androidtmobile.model.ListItem;
import com.cyrazo.androidtmobile.model.ListModel;
import com.cyrazo.androidtmobile.model.Model;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.AnalyticsUtils;
import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.util.StringUtils;
import com.cyrazo.androidtmobile.widget.CoziAlertDialog;
import com.cyrazo.androidtmobile.widget.CoziListTextView;
import com.cyrazo.androidtmobile.widget.EditableListView;
import com.cyrazo.androidtmobile.widget.ListWindow;
import com.cyrazo.androidtmobile.widget.QuickActionWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * CoziListItemsActivity is the base class for Cozi list activity classes like Grocery and To Dos
 */
public abstract class CoziListItemsActivity<T extends ListModel<S>, S extends ListItem> extends CoziBaseListActivity {

  
    /** Intent actions and keys */
    public static final String LIST_EDIT_ACTION = "com.cyrazo.androidtmobile.LIST_EDIT";
    public static final String ENABLE_ADD_ACTION = "com.cyrazo.androidtmobile.ENABLE_ADD";
    public static final String ENABLE_ADD_KEY = "enableadd";
    public static final String SAVED_EDIT_KEY = "savededit";
    
    /** Other consts */
    private static final String LOG = "list_item";

    /** Activity request codes */
    protected static final int ACTIVITY_CREATE_ITEM = 1;
    protected static final int ACTIVITY_EDIT_ITEM = 2;
    protected static final int ACTIVITY_ORGANIZE_ITEMS = 3;
    public static final int ACTIVITY_ORGANIZE_LISTS = 4;
    protected static final int ACTIVITY_EDIT_LIST = 5;

    protected CoziListItemsActivity<T, S>.ProviderWrapper mProviderWrapper;
    protected ArrayAdapter<CoziListItemsActivity<T, S>.ModelWrapper> mAdapter;
    protected T mList;
    
    /** Layout and string resource ids, subclasses must set these */
    protected int mListItemsLayoutId;
    protected int mToolbarLayoutId;
    protected int mNoListLabel;
    protected int mNoListButtonCaption;
    
    protected int mFooterLayoutId = 0;  // 0 means "no footer" by default
    protected View mFooterView = null;
    
    protected int mListContentLayoutId; // For the list view
    protected int mRowLayoutId;         // For each row
    
    protected boolean mEnableFooter = false;  // Set to enable the add box. 
    protected boolean mFooterHasFocus = false; // Set when the add box is given focus

    // Position of the item to resume inline editing on, or -1 if none
    protected int mInlineEditPosition = -1;        
    
    /** Edit and Organize activity classes */
    protected Class<? extends EditList<T, S>> mEditClass;
    protected Class<? extends OrganizeListItems<T, S>> mOrganizeClass;
    protected Class<? extends OrganizeLists<T, S>> mOrganizeListsClass;

    /**
     * Intent extra holding the analytics creation context
     */
    public static final String EXTRA_CREATION_CONTEXT = "ExtraCreationContext";

    private static final String SHOWN_OFFLINE_UPDATE_ERROR_Key = "offlineUpdateError";

    /**
     * Make the item a header (upper case text) or remove header (lower case text)
     *
     * @param item
     */
    protected void makeHeader(final S item, Context context, final boolean makeHeader, final String creationContext) {
        String action;
        if (makeHeader) {
            action = "Make Header";
        } else {
            action = "Remove Header";
        }
        AnalyticsUtils.trackEvent(this, getAnalyticsBase() + " Change Header", new String[]{"Context", "Action"},
                new String[]{AnalyticsUtils.makeCreationContext(creationContext), action});

        if (makeHeader) {
            // Header state is carried only by the case of the text. Removing it lowercases
            // everything, so "Eggs" becomes "EGGS" and then "eggs".
            updateText(item, item.getText().toUpperCase());
        } else {
            updateText(item, item.getText().toLowerCase());
        }
        mAdapter.notifyDataSetChanged();
    }

    protected void setProvider(ListProvider<T, S> provider) {
        mProviderWrapper = new ProviderWrapper(provider);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        String creationContext = getIntent().getStringExtra(EXTRA_CREATION_CONTEXT);
        if (!StringUtils.isNullOrEmpty(creationContext)) {
            AnalyticsUtils.trackEventWithOrientationAndContext(this, AnalyticsUtils.getListViewToken(getAnalyticsBase()),
                    creationContext);
            // Since we used the extra don't do it again when coming back later
            Intent intentCopy = new Intent(getIntent());
            // A copy without the extra replaces the intent, so a later re-creation does not log
            // the view again.
            intentCopy.removeExtra(EXTRA_CREATION_CONTEXT);
            setIntent(intentCopy);
        }

        ActivityUtils.verifyAuthentication(this, true);
        
        setupVars();
        setContentView(mListItemsLayoutId, mListContentLayoutId, mToolbarLayoutId);
        setupTitleBar();
        setupWindowShade();
    
        if (icicle != null) {
            // These values are only stored at this point. They are applied by setList, which runs
            // from onResume through setupData.
            mInlineEditPosition = icicle.getInt(SAVED_EDIT_KEY, -1);
            mEnableFooter = icicle.getBoolean(ENABLE_ADD_KEY, false);
            mShownOfflineUpdateDialog = icicle.getBoolean(SHOWN_OFFLINE_UPDATE_ERROR_Key, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If a row is being edited, remember the position
        int editingRow = -1;
        if (mAdapter != null) {
            for (int ii = 0; ii < mAdapter.getCount(); ii++) {
                if (mAdapter.getItem(ii).isEditing()) {
                    editingRow = ii;
                    break;
                }
            }
        }

        // If we found an edited row, add to bundle
        if (-1 != editingRow) {
            // Only one of the two states is saved. An inline edit wins, and the add-box flag is
            // written only when no row is being edited.
            outState.putInt(SAVED_EDIT_KEY, editingRow);
        } else {
            // If add box has focus, remember to re-enable it
            if (newItemHasFocus()) {
                outState.putBoolean(ENABLE_ADD_KEY, true);
            }
        }
        outState.putBoolean(SHOWN_OFFLINE_UPDATE_ERROR_Key, mShownOfflineUpdateDialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        // First get the data out of the intent
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String listId = null;
        String itemId = null;
        if (extras != null) {
            listId = extras.getString("listId");
            itemId = extras.getString("itemId");
            // When the intent carries extras, this replaces the add-box flag restored in onCreate.
            // An intent with no extras leaves it as restored.
            mEnableFooter = extras.getBoolean(ENABLE_ADD_KEY, false);
        }

        setupData(listId, itemId);
    }

    // Commit any edits that may be outstanding, including the add box
    public void commitEdits(boolean activityClosing) {
        // Inline edits are committed before the add box. When the activity is closing, the
        // keyboard is hidden and the add box loses focus.
        completeInlineEdits();
        completeNewItem(!activityClosing);
    }
    

    /**
     *  Hides the keyboard, if one is open 
     */
    protected void hideKeyboard() {
        ListView listView = getListView();
        if (listView != null) {      
            // getChildAt holds only the rows on screen, so indices beyond them return null and are
            // skipped.
            for (int ii = 0; ii < listView.getCount(); ii++) { 
                View child = listView.getChildAt(ii);
                if (child != null) {
                    EditText edit = (EditText) child.findViewById(R.id.textview_edit);
                    if (edit != null) {
                        // Try to minimize the keyboard
                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(edit.getWindowToken(), 0);                        
                    }
                }
            }
        }
        // Hide the "add" text box one
        EditText edit = (EditText) getListView().findViewById(R.id.list_item_add);
        if (edit != null) {
            // Try to minimize the keyboard
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(edit.getWindowToken(), 0);
        }
    }
    
    @Override
    public void onPause() {
    	// The keyboard is hidden and edits are committed before super.onPause.
    	hideKeyboard();
    	commitEdits(true);
        super.onPause();
    }

    /**
     * Error handling: show update errors, but an offline error is only shown once; after that
     * offline failures are cleared silently.
     */
    @Override
    public void checkForErrors() {
      mUpdateErrors = mProviderWrapper.getFailedListUpdates();
      if (mUpdateErrors != null && mUpdateErrors.size() > 0) {
          UpdateError ue = mUpdateErrors.get(0);
          boolean showDialog = true;       // By default show the error
          // Only the first failure is inspected. A 599 status while disconnected shows the dialog
          // once. After that, it and every other pending failure are cleared without a dialog. All
          // other errors always show the dialog.
          if (!mIsConnected && 599 == ue.getStatusCode()) {
              if (mShownOfflineUpdateDialog) {
                  showDialog = false;
                  mProviderWrapper.clearFailedListUpdates();
              } else {
                  // We're going to show the dlg, so set what we'll need later
                  mShownOfflineUpdateDialog = true;
              }
          }

          if (showDialog) {
              doDialogShow(101);
          }
      }
    }
    
    protected boolean clearAllEditing(boolean leaveKeyboard) { 
        boolean anyEditsCleared = false;
        if (mAdapter != null) {
            for (int ii = 0; ii < mAdapter.getCount(); ii++) {
                CoziListItemsActivity<T, S>.ModelWrapper item = mAdapter.getItem(ii);
                if (item.finishEdit(leaveKeyboard)) {
                    anyEditsCleared = true;
                }
            }
        }
        
        // Finish the add text box edit
        if (mFooterView != null) {
            // Count the add box as an edit if it has text or focus, then commit it
            anyEditsCleared |= (((EditText) mFooterView).getText().length() > 0 || newItemHasFocus());
            // The text and focus are checked first, because completing the new item empties the
            // box.
            completeNewItem(leaveKeyboard);
        }
            
        return anyEditsCleared;
    }    
    
    /**
     * Set up data for this activity.
     * 
     * @param listId if provided, use this info to get the data to show
     * @param itemId
     */
    protected void setupData(String listId, String itemId) {
        setWindowShade(false);

        // Fall back to the default list; show the window shade if no lists are loaded yet
        if (listId == null)
            listId = mProviderWrapper.getDefaultListId();  
        // The list is chosen in this order: the given id, then the default id, then the first
        // list. A null list collection means nothing is loaded yet, and the window shade is shown.
        // An empty collection leads to the no-list area.
        T list = null;

        if (listId != null) {
            list = mProviderWrapper.getList(listId);
        }

        if (list == null) {
            List<ListInfo> lists = mProviderWrapper.getLists();
            if (lists == null) {
                if (mAdapter != null) {
                    mAdapter.clear();
                }
                setWindowShade(true);
                mPageLayout.setSubtitleVisibility(false);
                updateToolbarButtons();
                return;
            }

            if (lists.size() != 0) {
                list = mProviderWrapper.getList(lists.get(0).getId());
            }
        }

        if (list == null) {
            mList = null;
            updateNoListAreaCaptions();
            setNoListAreaVisibility(true);
            // With no list to show, the default id is cleared so a stale id is not reused.
            mProviderWrapper.setDefaultListId(null);
        } else {
            setList(list);
            setNoListAreaVisibility(false);
            // If an id was given for the item, find it and show it
            if (itemId != null) {
                // See if we can find it in the list
                List<Model> items = list.getItems();
                if (items != null && items.size() > 0) {
                    // The item is matched by its index in the model and selected at that same
                    // index in the list view.
                    for (int i = 0; i < items.size(); i++)                     
                        if (itemId.equals(items.get(i).getId())) {
                            getListView().setSelection(i);
                            break;
                        }
                }
            }
        }
        updateToolbarButtons();
    }

    private void updateToolbarButtons() {
        // Enable or disable buttons based on whether the list has any items
        int ids[] = {
            R.id.button_email_list,
            R.id.button_check_all,
        };

        // Only items in the model count here. When this is true, setList has already run, so
        // mAdapter is not null in the loop below.
        boolean enabled = (mList != null && mList.getItems() != null && mList.getItems().size() > 0);
        for (int i = 0; i < ids.length; i++) {
            View v = findViewById(ids[i]);
            if (v != null)
                v.setEnabled(enabled);
        }

        // Now the ones that depend on a checked item being found.
        boolean isCheck = false;
        if (enabled) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                S item = mAdapter.getItem(i).getModel();
                if (item.isCompleted()) {
                    isCheck = true;
                    break;
                }
            }
        }

        View v = findViewById(R.id.button_delete_checked);
        if (v != null) {
            v.setEnabled(isCheck);
        }

        v = findViewById(R.id.button_edit_list);
        if (v != null)
            v.setEnabled(mList != null);

        v = findViewById(R.id.plus_button);
        if (v != null)
            v.setEnabled(mList != null);
    }

    /**
     * Set up with strings for "no list" area
     */
    protected void updateNoListAreaCaptions() {
        View noListArea = findViewById(R.id.no_list_area);
        if (noListArea != null) {
            ((TextView) noListArea.findViewById(R.id.no_list_label))
                .setText(getResources().getString(mNoListLabel));
            ((Button) noListArea.findViewById(R.id.no_list_button))
                .setText(getResources().getString(mNoListButtonCaption));
        }        
    }
    
    /**
     * Make the no-list area visible/invisible
     */
    protected void setNoListAreaVisibility(boolean visible) {
        // The list, the tablet header row and the header line always get the opposite visibility
        // from the no-list area.
        int vis = visible ? View.VISIBLE : View.GONE;
        int vis2 = visible ? View.GONE : View.VISIBLE;
        if (findViewById(R.id.no_list_area) != null) {
            findViewById(R.id.no_list_area).setVisibility(vis);
            findViewById(android.R.id.list).setVisibility(vis2);
            // Tablet header elements
            View tabletHeader = findViewById(R.id.list_content_header_row);
            if (tabletHeader != null) 
                tabletHeader.setVisibility(vis2);
            View tabletLine = findViewById(R.id.list_header_line);
            if (tabletLine != null)
                tabletLine.setVisibility(vis2);

            // Turn off the toolbar in the no-list case
            mPageLayout.setToolbarVisibility(!visible);

            // On large screens the subtitle is always hidden.
            if (mPageLayout.isLargeScreenDevice()) {
                mPageLayout.setSubtitleVisibility(false);
            } else {
                mPageLayout.setSubtitleVisibility(!visible);
            }
        }
        
    }

  /**
   * Get the color for this list
   *
     * @param largeRect
   */
  protected int getListColor(boolean largeRect) {
    // The base version ignores largeRect and always returns the cobrand rule color.
    return CobrandProvider.getInstance(this).getRuleColor();
  }

  /**
   * Subclasses should override this method to set the owner dot if needed. Default is to not set it.
   */
  protected void setOwnerDot() {};
  
  private void setList(T list) {
    mList = list;
    String listId = mList.getId();

    // The just-opened list becomes the default, and the next line replaces the intent with an
    // empty one. A later onResume then finds no extras and reopens this list through the default
    // id, not through whatever listId started the activity.
    mProviderWrapper.setDefaultListId(listId);
    // If we got here by some other means than intent, we need to update the intent so we reopen the same way
    setIntent(new Intent());

    // Get the items and add to adapter
    int firstVisible = getListView().getFirstVisiblePosition();
    getListView().setItemsCanFocus(true);
    List<Model> items = mList.getItems();
    ArrayList<CoziListItemsActivity<T, S>.ModelWrapper> wrappedItems = new ArrayList<CoziListItemsActivity<T, S>.ModelWrapper>();
    for (int ii = 0; ii < items.size(); ii++) {
        wrappedItems.add(new ModelWrapper(items.get(ii)));
    }
    if (mAdapter != null) {
      mAdapter.clear();
      for (ModelWrapper mod : wrappedItems) {
          mAdapter.add(mod);
      }
      mAdapter.notifyDataSetChanged();
    } else {
      mAdapter = new ArrayAdapter<CoziListItemsActivity<T, S>.ModelWrapper>(this, mRowLayoutId, wrappedItems) {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          View row = convertView;
          // Rows are recycled, so every property set below has to be set again on each bind,
          // including visibility, style and background.
          if (row == null) {
              row = getLayoutInflater().inflate(mRowLayoutId, parent, false);
          }
          // Populate the row
          populateRow(row, position, getItem(position));
          return row;
        }
      };

      // The footer is built only when the adapter is first created, and only if the list has no
      // footer yet.
      if (mFooterLayoutId != 0) {
          if (getListView().getFooterViewsCount() == 0) {
              mFooterView = getLayoutInflater().inflate(mFooterLayoutId, null);
              mFooterView.findViewById(R.id.list_item_add).setOnKeyListener(new View.OnKeyListener() {
                  public boolean onKey(View v, int keyCode, KeyEvent event) {
                      boolean consumed = false;  // Return false to allow focus to move
                      TextView textView = (TextView) v;
                      switch (keyCode) {
                          // The footer is the last row, so DPAD_DOWN is swallowed and focus cannot
                          // move below it.
                          case KeyEvent.KEYCODE_DPAD_DOWN:
                              consumed = true;
                              break;
                          // The pending text is committed on key down. The event is not consumed,
                          // so focus still moves up into the list.
                          case KeyEvent.KEYCODE_DPAD_UP:
                              if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                  completeNewItem(true);
                              }
                              break;
                         // The event is consumed only when the cursor sits at the end with no
                         // selection. Example: with text "abc" and the cursor at 3, focus stays in
                         // the box. With the cursor at 1, the EditText moves the cursor.
                         case KeyEvent.KEYCODE_DPAD_RIGHT:
                              // If no selection or cursor not at end, allow focus to leave
                              if (textView.getSelectionEnd() != textView.getText().length() ||
                                  textView.getSelectionEnd() != textView.getSelectionStart()) {
                                  consumed = false;
                              } else {
                                  consumed = true;
                              }
                              break;
                          // Both down and up are consumed so the box never gets a newline. The add
                          // happens only on key up, which happens once per press.
                          case KeyEvent.KEYCODE_ENTER:
                          case KeyEvent.KEYCODE_DPAD_CENTER:
                              consumed = true;
                              if (event.getAction() == KeyEvent.ACTION_UP) {
                                  completeNewItem(true);
                              }
                              break;
                      }
                      return consumed;
                  }
              });
              ((EditText) mFooterView.findViewById(R.id.list_item_add)).setOnTouchListener(new View.OnTouchListener() {
                  // This scrolls to the last row, where the footer sits.
                  public boolean onTouch(View v, MotionEvent event) {
                      ((EditableListView) getListView()).setScrollPosition(getListView().getCount()-1);
                      // Since this may be putting the focus here whether or not a list item was
                      // selected, end edits on anything else, except not any add item in progress
                      if (((EditText) v).getText().length() == 0) {
                          // Other edits are closed only when the box is empty, so tapping into an
                          // add already in progress does not commit it.
                          clearAllEditing(true);
                          mFooterHasFocus = true;
                      }
                      // Returning false lets the EditText still handle the touch itself, so it
                      // takes focus and places the cursor.
                      return false;
                  }
              });
              getListView().addFooterView(mFooterView);
          }
      }
      setListAdapter(mAdapter);
    }
    // Restore inline editing, the add box or the scroll position
    if (-1 != mInlineEditPosition) {
        // A saved edit position takes priority over the add box, and the add box takes priority
        // over restoring the scroll position. The position must be smaller than the adapter count.
        mAdapter.getItem(mInlineEditPosition).forceEditing();
    } else {
        if (mEnableFooter) {                
            enableFooter();
        } else {
            // Scroll back where we were
            getListView().setSelection(firstVisible);
        }
    }
    // Both restore flags are one-shot and are cleared here. A later setList, such as a list switch
    // from the list window, therefore starts with no edit and no add box.
    mInlineEditPosition = -1;
    mEnableFooter = false;  // Clear this after use

    updateListHeaderElements();
  }

  /** Return whether or not the new item has the focus
   */
  protected boolean newItemHasFocus() {
    EditText edit = (EditText) getListView().findViewById(R.id.list_item_add);    
    return (edit != null && edit.hasFocus() && mFooterHasFocus);
  }

  /**
   * Complete an add of a new item in the list if there is one
   */
  protected void completeNewItem(boolean retainKeyboard) {
      EditText editView = (EditText) getListView().findViewById(R.id.list_item_add);    
      if (editView != null) {
          // Leading and trailing blanks are dropped, and blank-only text adds nothing. Example: "
          // Milk " is added as "Milk".
          String trimmedText = editView.getText().toString().trim();
          if (trimmedText.length() > 0) {
            // The box is emptied before the item is added because ProviderWrapper.addListItem
            // calls commitEdits, which calls back into this method. If the text were still there,
            // that nested call would add the same item a second time.
            editView.setText("");
            // The second argument is the inverse of retainKeyboard. When the keyboard is kept, the
            // add box is focused again for the next entry.
            addListItem(trimmedText, !retainKeyboard);
            if (!retainKeyboard) {
                mEnableFooter = true;
            }
          }
          // Drop focus, then either hide the keyboard or take the focus back
          editView.clearFocus();
          if (!retainKeyboard) {
              ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                  .hideSoftInputFromWindow(editView.getWindowToken(), 0);
              mFooterHasFocus = false;
          } else {
              editView.requestFocus();
          }
      }
  }

  /**
   * enableFooter runs when reEnableFooter is false. The toolbar is updated even when the provider
   * returns null.
   */
  protected void addListItem(CharSequence listItemText, boolean reEnableFooter) {
    Model newModel = mProviderWrapper.addListItem(mList, listItemText.toString(), -1);
    if (newModel != null) {
        mAdapter.add(new ModelWrapper(newModel));
        if (!reEnableFooter) {
            enableFooter();
        }
    }
    updateToolbarButtons();
  }

  /**
   * Create a new model of the ListItem sub-type. If you don't override it will return null. 
   *
   * @param parent
   * @param newItemName
   * @return
   */
  protected ListItem createNewTempModel(Model parent, String newItemName) {
    return null;
  }

  /**
   * Handle getting the title to the screen.
   */
  void setTitle() {
    TextView listName = (TextView) findViewById(R.id.label_list_name);
    if (listName != null) {
      listName.setText(mList.getTitle());
    }
  }

  protected void updateListHeaderElements() {
      mPageLayout.setSubtitle(mList.getTitle(), true); 

      // Set the title in places its used
    setTitle();

    // Set the owner dot
    setOwnerDot();

    // Add the lists link to the large screens
    if (mPageLayout.isLargeScreenDevice()) {
      getListView().setDividerHeight(0);
      addListsToFrameHeader();
    }

      if (findViewById(R.id.list_header_line) != null) 
          findViewById(R.id.list_header_line).setBackgroundColor(getListColor(false));
      updateToolbarButtons();
  }

  protected void addListsToFrameHeader() {
    View v = mPageLayout.setAbovePaneView(R.layout.list_frame_header, true);
    TextView tv = (TextView) v.findViewById(R.id.subtitle_text);
    TextView tvArrow = (TextView) v.findViewById(R.id.subtitle_arrow);
    ActivityUtils.setTextBesideArrow(this, tv, tvArrow, getString(R.string.label_lists), mPageLayout.isLargeScreenDevice(), true);
    ActivityUtils.setBackgroundHighlight(CobrandProvider.getInstance(this), tv);
  }

  /**
   * Populate a row in list view.
   * @param row
   * @param position
   * @param wrapper
   */
  protected void populateRow(View row, int position, CoziListItemsActivity<T, S>.ModelWrapper wrapper) {
      wrapper.populateRow(row, position);
  }

  /**
   * Handle the add button click. 
   */
  public void onAddClick(View v) {
      // The layout must contain no_list_area. While it is visible, this button creates a list
      // instead of opening the add box.
      if (findViewById(R.id.no_list_area).getVisibility() == View.VISIBLE) {
          createList("No List Experience");
      } else {
          enableFooter();
      }
  }

  protected void completeInlineEdits() {
      if (mAdapter != null) {
          for (int ii = 0; ii < mAdapter.getCount(); ii++) {
              CoziListItemsActivity<T, S>.ModelWrapper item = mAdapter.getItem(ii);
              // Save any values that changed
              item.commitChanges();
          }
      }
  }
  
  /**
   * Enable the footer (add box) 
   */
  protected void enableFooter() {
      // Close other text fields
      clearAllEditing(true);  // Keep the keyboard up if any
      ((EditableListView) getListView()).setScrollPosition(getListView().getCount() - 1);
      getListView().setSelection(getListView().getCount() - 1);

      // Focus the text box
      final EditText edit = (EditText) getListView().findViewById(R.id.list_item_add);
      if (edit != null) {
          // This runs after the current layout pass, once the footer is attached. The synthetic
          // down/up pair goes through the footer's touch listener, which scrolls to the bottom and
          // sets mFooterHasFocus when the box is empty. A second showSoftInput follows after 1000
          // ms.
          edit.post(new Runnable() {
	          public void run() {
	              // Simulate a tap on the add box
	              long timeForEvent = SystemClock.uptimeMillis();
	              MotionEvent touchMove = MotionEvent.obtain(timeForEvent, timeForEvent,
	                      MotionEvent.ACTION_DOWN, 0, 0, 0);
	              	edit.dispatchTouchEvent(touchMove);
	              touchMove = MotionEvent.obtain(timeForEvent + 1, timeForEvent + 1,
		              MotionEvent.ACTION_UP, 0, 0, 0);
	              	edit.dispatchTouchEvent(touchMove);
	     	
	          	// Make sure this is focused
	          	edit.requestFocus();
	          	mFooterHasFocus = true;

	          	// Try to show the keyboard
	          	((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
	          	.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
	      
	          	// Try showing it again in 1 sec. in case the above didn't work
	          	edit.postDelayed(new Runnable() {
	          		public void run() {
	          			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
	          			.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
	          		}
	          	}, 1000);
	          }
	      });
      }
  }
  
  /**
   * Create a new list
   */
  public void buttonCreateList(View v) {
      createList("No List Experience");
  }

  /**
   * Get the view for a list row.  Override this to retrieve
   * @param item
   *
   * @return null by default
   */
  public View getListRow(ListItem item) {
    return null;
  }

  protected void refreshList() {
    // Clear edits
    mProviderWrapper.refreshList();
  }
  
  /**
   * Create a new list using the edit activity. 
   */
  public void createList(String creationContext) {
      createList(mEditClass, creationContext);
  }

  /**
   * Start inline editing of the item at the given position. 
   *
   */
  protected void editItem(int position) {
      AnalyticsUtils.trackEvent(this, getAnalyticsBase() + " Edit Item");
      ListView list = getListView();
      list.setSelection(position);
      // If the row is not laid out on screen yet, editing does not start.
      View row = list.getChildAt(position - list.getFirstVisiblePosition());
      if (row != null) {
           mAdapter.getItem(position).startEditing((EditText) row.findViewById(R.id.textview_edit), position);
      }
  }


  /**
   * Set new text on the given item. 
   *
   * @param item
   */
  protected void updateText(final S item, String newText) {
    item.setText(newText);
    mProviderWrapper.updateListItem(item, false);
  }

  /**
   * Delete the given item. 
   *
   * @param item
   */
  protected void deleteItem(final S item, int position) {
    mList.removeItem(position);
    mProviderWrapper.deleteListItem(item, false, true);
    // This reloads through the default id, which setList set to the current list.
    setupData(null, null);
  }

  /**
   * Edit the current list. Launch an activity and get the value back. 
   */
  protected void editList() {
    if (mList != null) {
      Intent i = new Intent(this, mEditClass);
      i.putExtra("listId", mList.getId());
      startActivityForResult(i, CoziListItemsActivity.ACTIVITY_EDIT_LIST);
    }
  }

  /**
   * Organize the current list. Start an activity and get the id back. 
   */
  protected void organizeListItems() {
    if (mList != null) {
      Intent i = new Intent(this, mOrganizeClass);
      i.putExtra("listId", mList.getId());
      startActivityForResult(i, ACTIVITY_ORGANIZE_ITEMS);
    }
  }

  /**
   * Delete items that are marked checked in a confirmed action. 
   */
  protected void deleteChecked(final String creationContext) {
      CoziAlertDialog dialog = new CoziAlertDialog(this, true);
      dialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
          public void onButtonClick() {
              deleteCheckedItems(creationContext);
          }
      });
      dialog.setTitle(R.string.label_confirm_delete_list);
      dialog.setMessage(R.string.message_confirm_delete_list_items);
      dialog.setOkButtonText(R.string.button_delete);        
      dialog.setCancelButtonText(R.string.button_cancel);
      dialog.show();
  }

  /**
   * Delete the items that are marked completed
   */
  protected void deleteCheckedItems(final String creationContext) {
      boolean removedItem = false;
      AnalyticsUtils.trackEventWithCreationContext(this, getAnalyticsBase() + " Deleted Checked Items", creationContext);
      // The loop runs from the last index down so that removing index i never shifts the indices
      // still to be visited. It also assumes adapter position i and model position i refer to the
      // same item. Example: with completed items at 1 and 3, index 3 is removed first and index 1
      // is still valid afterwards.
      for (int i = mAdapter.getCount() - 1; i >= 0; i--) {
          CoziListItemsActivity<T, S>.ModelWrapper item = mAdapter.getItem(i);
          if (item.getModel().isCompleted()) {
            removedItem = true;  // Mark that we did s/t so we can update server data
            mList.removeItem(i);
            mAdapter.remove(item);
            // Each delete skips the commit and does not start the service. Both happen once,
            // through updateComplete below, after the whole batch is done.
            mProviderWrapper.deleteListItem(item.getModel(), true, false);
          }
      }

      if (removedItem) {
          // The provider is told once for the whole batch, and only if something was removed.
          mProviderWrapper.updateComplete();  // Server data
          updateToolbarButtons();
      }
  }

  /**
   * Email the List to people. Generate the email and popup a dialog. 
   */
  protected void emailList() { 
     AnalyticsUtils.trackEvent(this, getAnalyticsBase() + " Email");

      Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
      sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
      sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name_short) 
          + ": " + mList.getTitle() + " list");
      sendIntent.setType("message/rfc822");

      // The built text keeps the bold span on the title and is passed as a CharSequence, not a
      // plain String. Each item goes on its own line.
      SpannableStringBuilder sb = new SpannableStringBuilder();
      sb.append(getResources().getString(R.string.email_list_welcome, getResources().getString(mList.getListTypeId())));
      sb.append("\n\n");
      // Bold for the list title
      sb.append(Html.fromHtml("<b>" + mList.getTitle() + "</b>"));
      sb.append("\n");
      for (Model item : mList.getItems()) {
          ListItem listItem = (ListItem) item;
          sb.append("\n");
          sb.append(listItem.getEmailText(this));
      }
      sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.subSequence(0, sb.length()));

      try {
          startActivity(sendIntent);
      } catch (ActivityNotFoundException e) {

        LogUtils.log(LOG, "Cannot find activity for email", e);
        CoziAlertDialog dlg = new CoziAlertDialog(this);
        dlg.setTitle(R.string.label_cannot_email_1);
        dlg.setMessage(R.string.label_cannot_email_2);
        dlg.show();
      }
  }

  /**
   * Organize lists activity.  Invoke the Organize activity!
   */
  public void organizeLists() {
    Intent i = new Intent(this, mOrganizeListsClass);
    startActivityForResult(i, ACTIVITY_ORGANIZE_LISTS);
    AnalyticsUtils.trackEvent(this, AnalyticsUtils.getListOrganizeLists(getAnalyticsBase()));
  }

  /**
   * Quick actions for each activity
   *
   * @param wrapper
   * @param position
   * @param qa
   */
  abstract protected void populateQuickActions(CoziListItemsActivity<T, S>.ModelWrapper wrapper,
                                               int position, QuickActionWindow qa);

  /**
   * Subclasses set up the layout ids, provider and activity classes here
   */
  abstract protected void setupVars();

  protected void onItemChecked() {
    updateToolbarButtons();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    // Default behavior - read the new list
    String listId = null;
    String itemId = null;

    // The result's extras replace the activity intent, so a later onResume reopens the returned
    // list and item. With no extras, the default list is used.
    if (intent != null && intent.getExtras() != null) {
      // Update the parent intent so we can come back
      setIntent(intent);
      Bundle extras = intent.getExtras();
      listId = extras.getString("listId");
      itemId = extras.getString("itemId");
    }
    setupData(listId, itemId);

    // Probably the title changed
    setupTitleBar();
  }

  /** Utility method for showing a text item that represents a ListInfo selection. Allows the ListInfo to be overridden
   */
  protected void addItemForListWindow(ListWindow listWindow, ListInfo info, Typeface tf, boolean isFirst) {
      CoziListItemsActivity<T, S>.ListClickHandler lch = new ListClickHandler(info, listWindow, isFirst);
      listWindow.addItem(info.getTitle(), lch, lch, tf);     
  }

  @Override
  public void onTitleClick(View v) {
      clearAllEditing(false);
  }

  @Override
  public void onSubtitleClick(View v) {
      // Get the list
      clearAllEditing(false);
      // Anchor the pop-up differently on smaller screens
      boolean isLargeScreen = mPageLayout.isLargeScreenDevice();
      ListWindow listSelector = new ListWindow(this, v, !isLargeScreen, isLargeScreen, false);

      List<ListInfo> lists = mProviderWrapper.getLists();
      if (lists != null) {
          boolean isFirst = true;
          for (ListIterator<ListInfo> iter = lists.listIterator(); iter.hasNext(); ) {
              Typeface tf = Typeface.DEFAULT;
              ListInfo li = iter.next();
              // Show the current list in bold
              if (mList != null && mList.getId().equals(li.getId())) {
                  tf = Typeface.DEFAULT_BOLD;
              }    
              addItemForListWindow(listSelector, li, tf, isFirst);
              isFirst = false;
          }
      }
      addAdditionalListWindowItems(listSelector);

      listSelector.show();
  }

  /** Subclasses can override if desired to add items to ListWindow above or below the items for each list
   * @param listSelector
   */
  protected void addAdditionalListWindowItems(ListWindow listSelector) {
  }

  public void buttonEditList(View v) {
      organizeListItems();
  }

  public void buttonEmailList(View v) {
      emailList();
  }

  public void buttonChange(View v) {
      editList();
  }

  public void buttonOrganizeLists(View v) {
      organizeLists();
  }

  /**
   * Switch to the clicked list. 
   *
   */
  protected class HeaderListClickHandler implements View.OnClickListener {
    ListInfo mList;

    public HeaderListClickHandler(ListInfo info) {
      mList = info;
    }

    public void onClick(View v) {
      T list = mProviderWrapper.getList(mList.getId());
      setList(list);
    }
  }
  
  /**
   * Switches to the clicked list and handles arrow keys inside the list window.
   */
  protected class ListClickHandler implements View.OnClickListener, View.OnKeyListener {
    ListInfo mList;
    ListWindow mListWindow;
    boolean mIsFirst;

    public ListClickHandler(ListInfo info, ListWindow listWindow, boolean isFirst) {
      mList = info;
      mListWindow = listWindow;
      mIsFirst = isFirst;
    }

    public void onClick(View v) {
      T list = mProviderWrapper.getList(mList.getId());
      setList(list);
      // The list is switched before the window is dismissed. The dismissal is delayed rather than
      // immediate.
      mListWindow.delayedDismiss(200);
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
      boolean consumed = false;
      switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
          // Moving up only dismisses from the first item
          if (!mIsFirst) {
            break;
          }
        // DPAD_UP falls through to here only for the first list entry. On any other entry it stops
        // at the break above and is not consumed.
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            mListWindow.dismiss();
            consumed = true;
          }
          break;
          case KeyEvent.KEYCODE_DPAD_CENTER:
            consumed = false;
            break;
          default:
            consumed = false;
            break;

      }
      return consumed;
    }
  }

  /**
   * Handle  item clicks
   *
   */
  protected class ListItemClickListener implements View.OnClickListener, View.OnLongClickListener, View.OnKeyListener {
    private CoziListItemsActivity<T, S>.ModelWrapper mItem;
    private int mPosition;

    private CheckBox mCheckBox;
    private CoziListTextView mTextView;


    public ListItemClickListener(CoziListItemsActivity<T, S>.ModelWrapper item, CheckBox checkBox,
                                 CoziListTextView textView, int position) {
      mItem = item;
      mPosition = position;
      mCheckBox = checkBox;
      mTextView = textView;
    }

    public void onClick(View v) {
      // Header rows ignore clicks, except inside OrganizeListItems.
      if (!mItem.getModel().isHeader() || CoziListItemsActivity.this instanceof OrganizeListItems) {
        // Only when the item is not being edited, or the checkbox itself was clicked
        if (!mItem.isEditing() || v instanceof CheckBox) {
          // End editing on all list items
            clearAllEditing(false);

          // See if checkbox click
          if (!(v instanceof CheckBox)) {
            // A click on the checkbox has already toggled it, so the toggle is done by hand only
            // for clicks from other views.
            mCheckBox.setChecked(!mCheckBox.isChecked());
          }

          // Set check and update row
          mItem.getModel().setCompleted(mCheckBox.isChecked());
          mTextView.setItemText(mItem.getModel(), mItem.getOverrideString());

          // Update the toolbar buttons
          onItemChecked();

          // Mark in provider
          mProviderWrapper.updateListItem(mItem.getModel(), false);
        }
      }
    }

    /* (non-Javadoc)
     * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
     */
    public boolean onLongClick(View v) {
      QuickActionWindow qa = new QuickActionWindow(CoziListItemsActivity.this, v, false);
      populateQuickActions(mItem, mPosition, qa);
      clearAllEditing(false);
      qa.show();
      return true;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
      boolean handled = false;
      switch (keyCode) {
          // Centre or Enter opens the quick actions on key up, the same as a long press.
          case KeyEvent.KEYCODE_DPAD_CENTER:
          case KeyEvent.KEYCODE_ENTER:
              if (event.getAction() == KeyEvent.ACTION_UP) {
                  handled = onLongClick(v);              
              }
              break;

          default:
              break;
      }
      return handled;
    }
  }


  /**
   * This wraps one model item for the adapter and keeps its inline-edit state and keyboard-move
   * state. That state moves with the wrapper when rows are reordered.
   */
  protected class ModelWrapper implements View.OnKeyListener, TextWatcher {

      private S mModel; 
      private boolean editing = false; 
      private boolean changed = false;
      private String  editedString = null;
      private boolean forceKeyboard = false;

      /**
       *  Move item with keyboard and mouse.
       */        
      boolean mIsSelected = false;
      int mMovePosition = -1;


      public ModelWrapper(Model model) {
          mModel = (S) model;
      }

      public S getModel() {
          return mModel;
      }
      
      public boolean isEditing() {
          return editing;
      }
      
      // Turn on editing mode - call when activity restarts at same point
      public void forceEditing() {
          // This is used when restoring after re-creation. The keyboard is shown the next time
          // this row is bound.
          editing = true;
          forceKeyboard = true;
          if (editedString == null)
              editedString = getModel().getText();
      }

      private void startEditing(EditText edit, int position) {
          editing = true;
          if (editedString == null)
              editedString = getModel().getText();
          enableEditMode(edit, true, position);
      }

      // If there are changes, return the override string for the edited row or null if not editing
      public String getOverrideString() {
          // This returns the edited text only after the user has changed it. Otherwise it returns
          // null and the model text is shown.
          return changed ? editedString : null;
      }

      // Currently unused
      public void afterTextChanged(Editable s) { 
      }

      // Currently unused
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      /**
       * Changes count only while in edit mode, which keeps text set outside editing from being
       * recorded.
       */
      public void onTextChanged(CharSequence s, int start, int before, int count) {
          if (editing) {
              editedString = s.toString();
              changed = true;
          }
      }

      private void enableEditMode(final EditText edit, final boolean showKeyboard, int position) {
          edit.bringToFront();
          // The text is set before the TextWatcher is attached at the next step. This keeps the
          // initial fill from counting as a user change, so getOverrideString stays null until the
          // user actually types.
          edit.setText(editedString);
          edit.setOnKeyListener(this);
          edit.addTextChangedListener(this);
          edit.setVisibility(View.VISIBLE);
          if (showKeyboard) {
              ((EditableListView) getListView()).setScrollPosition(position);
          }
          // This puts the cursor at the end. Example: for "Milk" the selection becomes 4 to 4.
          edit.setSelection(editedString.length(), editedString.length());

          // Hide original text
          ((View) edit.getParent()).findViewById(R.id.textview).setVisibility(View.INVISIBLE);             

          edit.post(new Runnable() {
              public void run() {
                  edit.requestFocus();
                  if (showKeyboard) {
                      ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                      .showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                      
                      // Show again in a bit
                      edit.postDelayed(new Runnable() {
	                      public void run() {
		                      ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
		                      .showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
	                      }
                      }, 1000);
          		  }
              }
          });
      }
      
      /**
       * Subclass to override for the specific row instance
       * @param row
       */
      public void populateRow(View row, final int position) {

          // Need the text view for either but safe to assume same ID    
           final View touchArea = row.findViewById(R.id.list_item_touch_area);
           CoziListTextView tv = (CoziListTextView) touchArea.findViewById(R.id.textview);

           // The plain style is applied first, so a recycled header row does not keep its bold
           // text.
           tv.setTextAppearance(CoziListItemsActivity.this, R.style.CoziText);

           // Set text on row
           tv.setItemText(getModel(), getOverrideString());

           tv.setVisibility(View.VISIBLE);

           EditText edit = (EditText) touchArea.findViewById(R.id.textview_edit);
           if (null != edit) {
               if (editing) {
                   enableEditMode(edit, forceKeyboard, position);
                   // The forced keyboard is used for one bind only, so later rebinds of this row
                   // do not keep popping it up.
                   forceKeyboard = false;
               } else {
                   // This hides an edit field that a recycled row may still show from the item it
                   // held before.
                   edit.setVisibility(View.INVISIBLE);
               }
           }

           CheckBox cb = (CheckBox) touchArea.findViewById(R.id.checkbox);
           if (mUseGrayNav) {
               cb.setButtonDrawable(R.drawable.list_checkbox_gray);
        
               CobrandProvider cp = CobrandProvider.getInstance(CoziListItemsActivity.this);
        	   
               // Set background highlight for this color
               ActivityUtils.setBackgroundHighlight(cp, tv);
           }
      
           // Listeners are created on every bind so they carry this row's current position.
           final ListItemClickListener listener = new ListItemClickListener(this, cb, tv, position);
           cb.setOnClickListener(listener);

           View grabber = row.findViewById(R.id.grab_handle);

           // The grab-handle key listener below casts to OrganizeListItems, so grab handles are
           // expected only in that activity's rows.
           if (grabber != null) {
               // Highlight the row being moved
               if (mMovePosition == position && mIsSelected) {
                   row.setBackgroundResource(R.drawable.dialog_bg_selected);
               } else {
                   // Set it just to be sure - initially some stuff is there
                   row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
               }
           
               grabber.setOnKeyListener(new View.OnKeyListener() {
                 
                   public boolean onKey(View v, int keyCode, KeyEvent event) {
                       boolean consumed = false;
                       if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) 
                           && event.getAction() == KeyEvent.ACTION_UP) {
                           // A second Centre or Enter ends move mode and saves the new order.
                           if (mIsSelected) {
                               ((OrganizeListItems) CoziListItemsActivity.this).updateSequence();
                               row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                           } else {
                               row.setBackgroundResource(R.drawable.dialog_bg_selected);
                           }
                           mIsSelected = !mIsSelected;
                           consumed = true;
                       } else if (mIsSelected && keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
                           // The item moves down only while a row exists below it. Example: with 5
                           // rows and the item at position 4, DPAD_DOWN ends move mode and saves
                           // instead of moving.
                           if (mAdapter.getCount() > position + 1) {
                               // Go down a row
                               CoziListItemsActivity<T, S>.ModelWrapper item = mAdapter.getItem(position);
                               mAdapter.remove(item);
                               mAdapter.insert(item, position + 1);
                               mMovePosition = position + 1;
                           } else {
                               ((OrganizeListItems) CoziListItemsActivity.this).updateSequence();
                            
                               // Turn off mode
                               mIsSelected = false;
                               row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                           }
                       } else if (mIsSelected && keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
                           // At position 0 there is nothing above, so DPAD_UP ends move mode and
                           // saves the order.
                           if (position > 0) {
                               // Go up a row
                               CoziListItemsActivity<T, S>.ModelWrapper item = mAdapter.getItem(position);
                               mAdapter.remove(item);
                               mAdapter.insert(item, position - 1);
                               mMovePosition = position - 1;
                           } else {
                               ((OrganizeListItems) CoziListItemsActivity.this).updateSequence();
                               
                               // Turn off mode
                               mIsSelected = false;
                               row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                           }
                       } else if (mIsSelected && 
                           (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) 
                           && event.getAction() == KeyEvent.ACTION_DOWN) {
                           ((OrganizeListItems) CoziListItemsActivity.this).updateSequence();
                           
                           // Turn off mode
                           mIsSelected = false;
                           row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                       }
                       return consumed;
                   }
             });
           }
           touchArea.setOnLongClickListener(listener);
           tv.setOnKeyListener(listener);

           // Check dot
           CheckBox checkBox = cb;
       

           if (getModel().isHeader() && !(CoziListItemsActivity.this instanceof OrganizeListItems)) {
               tv.setTextAppearance(CoziListItemsActivity.this, R.style.CoziBoldText);
               checkBox.setVisibility(View.GONE);
           } else {
               if (getModel().isHeader()) {
                   tv.setTextAppearance(CoziListItemsActivity.this, R.style.CoziBoldText);
               }
               checkBox.setVisibility(View.VISIBLE);
               checkBox.setChecked(getModel().isCompleted());

               // Make clicking the checkbox toggle check
               checkBox.setOnClickListener(new ListItemClickListener(this, checkBox, tv, position));
           }
      }

      /**
       * The method returns true only if this row was in edit mode. Any pending text is committed
       * before the views are switched back.
       */
      public boolean finishEdit(boolean leaveKeyboard) {
          boolean editCleared = false;

          if (editing) {
              commitChanges();
              ListView list = getListView();

              // Lookup the row for this item
              final int position = mAdapter.getPosition(this);
              // Children exist only for rows on screen, indexed from the first visible row.
              // Example: position 12 with first visible row 10 gives child 2. An off-screen row
              // returns null, and then only the flags are reset.
              View row = list.getChildAt(position - list.getFirstVisiblePosition());
              if (row != null) {
                  // Switch fields back
                  final View pairedTextView = row.findViewById(R.id.textview);
                  final EditText edit = (EditText) row.findViewById(R.id.textview_edit);
                  edit.removeTextChangedListener(this);
                  // The keyboard is hidden in a posted call, after the view changes below have
                  // taken effect.
                  if (!leaveKeyboard) {
                      edit.post(new Runnable() {
	                      public void run() {
		                      // Try to minimize the keyboard
		                      ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
		                      .hideSoftInputFromWindow(edit.getWindowToken(), 0);
	                      }
                      });
                  }
                  pairedTextView.bringToFront();
                  pairedTextView.setVisibility(View.VISIBLE);
                  edit.setVisibility(View.INVISIBLE);
              }
              editCleared = true;
          }

          // If editing, we're done now
          editing = false;

          return editCleared;
      }

      /**
       * Make the change permanent in the db or wherever the data is stored
       * If the text has become empty, then delete it
       */
      public void commitChanges() {
          // Nothing is written unless the text changed since editing started.
          if (changed) {
              changed = false;
              ListView list = getListView();

              // Lookup the item, set the text into it, and finish
              final int position = mAdapter.getPosition(this);
                  
              // If the changed text is empty treat this as a delete
              if (editedString.length() == 0) {
                  // Text edited down to nothing deletes the item from the model, the adapter and
                  // the provider instead of saving an empty label.
                  mList.removeItem(position);
                  mAdapter.remove(this);
                  mProviderWrapper.deleteListItem(getModel(), true, true);
              } else { 
                  // Change the text
                  getModel().setText(editedString);
                  // Save without committing other edits
                  mProviderWrapper.updateListItem(getModel(), true);
                  // The visible row is refreshed directly, because the adapter is not notified on
                  // this path.
                  View row = list.getChildAt(position - list.getFirstVisiblePosition());
                  if (row != null) {
                      CoziListTextView tv = (CoziListTextView) row.findViewById(R.id.textview);
                      tv.setItemText(getModel(), getOverrideString());
                  }
              }
          }
      }

      /**
       * Handle key events in the edit view.
       */
      public boolean onKey(View v, int keyCode, KeyEvent event) {
          boolean consumed = false;
          switch (keyCode) {
              case KeyEvent.KEYCODE_DPAD_CENTER:
              case KeyEvent.KEYCODE_ENTER:
                  if (event.getAction() == KeyEvent.ACTION_UP) {
                      finishEdit(false);
                  }
                  consumed = true;
                  break;
              // Vertical keys are swallowed while editing, so focus cannot leave a row that is
              // still being edited.
              case KeyEvent.KEYCODE_DPAD_DOWN:
              case KeyEvent.KEYCODE_DPAD_UP:
                  consumed = true;
                  break;
              // Same rule as the add box: the event is consumed only when the cursor is at the end
              // with no selection, so focus does not leave to the right.
              case KeyEvent.KEYCODE_DPAD_RIGHT:
                  EditText edit = (EditText)v;
                  // If no selection or cursor not at end, allow focus to leave
                  if (edit.getSelectionEnd() != edit.getText().length() ||
                      edit.getSelectionEnd() != edit.getSelectionStart()) {
                      consumed = false;
                  } else {
                      consumed = true;
                  }
                  break;
              // The event is consumed only when the cursor is at 0 with no selection, so focus
              // does not leave to the left.
              case KeyEvent.KEYCODE_DPAD_LEFT:
                  EditText edit2 = (EditText)v;
                  // If there is a selection or the cursor is not at the start, allow focus to leave
                  if (edit2.getSelectionStart() != 0 ||
                      edit2.getSelectionEnd() != edit2.getSelectionStart()) {
                      consumed = false;
                  } else {
                      consumed = true;
                  }
                  break;
              default:
                  break;
          }
      
          return consumed;
      }

  }

  @Override
  public ResourceState.CoziDataType[] getDataTypes() {
    // This activity watches a single data type, the one for its provider's lists.
    return new ResourceState.CoziDataType[] { mProviderWrapper.getListType() };
  }

   @Override
   public void dataUpdated() {
       setupData(null, null);
    
       // Hide the window shade
       setWindowShade(false);
   }

  @Override
  protected void updateErrorDialogDismissed() {
      // The failures are cleared before reloading so that the next checkForErrors does not show
      // the same dialog again.
      mProviderWrapper.clearFailedListUpdates();
      setupData(null, null);
  }
  
  /**
   * Every call that changes data commits outstanding edits before it reaches the provider. Read
   * calls pass straight through.
   */
  protected class ProviderWrapper {
    protected ListProvider<T, S> mProvider;

    public ProviderWrapper(ListProvider<T, S> provider) {
      mProvider = provider;
    }

    /**
     * Callers that are already inside a commit pass skipCommits true. Otherwise commitChanges
     * would call commitEdits, which calls completeInlineEdits and then commitChanges again on a
     * wrapper whose changed flag is still set, and it would recurse.
     */
    public void updateListItem(S listItem, boolean skipCommits) {
      if (!skipCommits) {
        CoziListItemsActivity.this.commitEdits(false);
      }
      mProvider.updateListItem(listItem);
    }

    public List<UpdateError> getFailedListUpdates() {
      return mProvider.getFailedListUpdates();
    }

    public String getDefaultListId() {
      return mProvider.getDefaultListId();
    }

    public T getList(String listId) {
      return mProvider.getList(listId);
    }

    public List<ListInfo> getLists() {
      return mProvider.getLists();
    }

    public void setDefaultListId(String defaultId) {
      mProvider.setDefaultListId(defaultId);
    }

    public S addListItem(T list, String label, int index) {
      CoziListItemsActivity.this.commitEdits(false);
      return mProvider.addListItem(list, label, index);
    }

    public void refreshList() {
        CoziListItemsActivity.this.commitEdits(false);
        mProvider.refreshList();
    }

    public void deleteListItem(S item, boolean skipCommits, boolean startService) {
      if (!skipCommits) {
        CoziListItemsActivity.this.commitEdits(false);
      }
      mProvider.deleteListItem(item, startService);
    }

    public void updateComplete() {
      CoziListItemsActivity.this.commitEdits(false);
      mProvider.updateComplete();
    }

    public ResourceState.CoziDataType getListType() {
      return mProvider.getListType();
    }

    public void clearFailedListUpdates() {
      mProvider.clearFailedListUpdates();
    }

    public void updateListItemOrder(T list) {
      CoziListItemsActivity.this.commitEdits(false);
      mProvider.updateListItemOrder(list);
    }

    public void deleteList(T list) {
      CoziListItemsActivity.this.commitEdits(false);
      mProvider.deleteList(list);
    }

    public String getWidgetListId(int widgetId) {
      return mProvider.getWidgetListId(widgetId);
    }
  }
}
