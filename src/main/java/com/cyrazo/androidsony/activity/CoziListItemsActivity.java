/*
 * Shows the items of one list from a ListProvider and lets the user check, edit inline, add,
 * delete, reorder and email them, or switch to another list. Data comes from the provider through
 * ProviderWrapper into setupData, which picks a list and passes it to setList. setList wraps each
 * item in a ModelWrapper and feeds an ArrayAdapter, and each row is drawn by
 * ModelWrapper.populateRow. Inline text stays in its wrapper until commitChanges writes it back,
 * while new items are typed into a footer field and added by completeNewItem. Each mutating
 * provider call commits pending edits first, and onPause commits them too. setupVars must fill the
 * layout ids and classes, and setProvider must run before onResume reaches setupData.
 */
package com.cyrazo.androidsony.activity;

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
import android.view.LayoutInflater;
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

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.data.ListProvider;
import com.cyrazo.androidsony.data.UpdateError;
import com.cyrazo.androidsony.model.ListInfo;
import com.cyrazo.androidsony.model.ListItem;
import com.cyrazo.androidsony.model.ListModel;
import com.cyrazo.androidsony.model.Model;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.AnalyticsUtils;
import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.util.StringUtils;
import com.cyrazo.androidsony.widget.CoziAlertDialog;
import com.cyrazo.androidsony.widget.CoziListTextView;
import com.cyrazo.androidsony.widget.EditableListView;
import com.cyrazo.androidsony.widget.ListWindow;
import com.cyrazo.androidsony.widget.QuickActionWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Generic superclass that is used to display list items.  In a small screen device, it is one pane display that simply lists
 * the items in the list.  In large screen, it is the item pane of a two-pane display, with a window shade to offer the other
 * list options or to switch lists.
 */
public abstract class CoziListItemsActivity<T extends ListModel<S>, S extends ListItem> extends CoziBaseListActivity {
	/**
	 * Request codes for startActivityForResult; editList, organizeListItems and organizeLists pass
	 * the edit-list, organize-items and organize-lists codes.
	 */
	protected static final int ACTIVITY_CREATE_ITEM = 1;
	protected static final int ACTIVITY_EDIT_ITEM = 2;
	protected static final int ACTIVITY_ORGANIZE_ITEMS = 3;
	public static final int ACTIVITY_ORGANIZE_LISTS = 4;
	protected static final int ACTIVITY_EDIT_LIST = 5;

    /**
     * Keys shared by saved state and intents. SAVED_EDIT_KEY holds the index of the row under
     * inline edit across recreation. ENABLE_ADD_KEY, in saved state or in the launch intent, asks
     * for the footer add field to be reopened.
     */
    public static final String SAVED_EDIT_KEY = "savededit";
    public static final String ENABLE_ADD_KEY = "enableadd";
    public static final String EXTRA_CREATION_CONTEXT = "ExtraCreationContext";
    public static final String ENABLE_ADD_ACTION = "com.cyrazo.androidsony.ENABLE_ADD";
    public static final String LIST_EDIT_ACTION = "com.cyrazo.androidsony.LIST_EDIT";
    /**
     * Adapter over the wrapped items of mList. setList creates it once and only refills it
     * afterwards, so adapter positions match indexes in mList.getItems() as long as both are
     * changed together, as deleteCheckedItems and commitChanges do.
     */
    protected ArrayAdapter<ModelWrapper> mAdapter;
	protected T mList;
    private static final String LOG = "list_item";
    /**
     * Screens launched from here, set by the subclass in setupVars; they are started with the
     * current list id as the listId extra.
     */
    protected Class<? extends OrganizeLists<T,S>> mOrganizeListsClass;
    protected Class<? extends EditList<T,S>> mEditClass;
    protected Class<? extends OrganizeListItems<T,S>> mOrganizeClass;
    /**
     * Layout resource ids filled by setupVars; setContentView in onCreate and the adapter in
     * setList read them, so setupVars must run first.
     */
    protected int mRowLayoutId;
    protected int mListItemsLayoutId;
    protected int mListContentLayoutId;
    protected int mToolbarLayoutId;
    /**
     * Zero means this screen has no add footer; setList inflates a footer only when this is
     * non-zero.
     */
    protected int mFooterLayoutId = 0;
    protected int mNoListLabel;
    protected int mNoListButtonCaption;
    protected View mFooterView = null;
    /**
     * One-shot request to reopen the footer add field. It can be set from saved state, from the
     * launch intent or by completeNewItem, and setList consumes it and resets it to false.
     */
    protected boolean mEnableFooter = false;
    /**
     * True while an item is being typed into the footer. It is set when the user taps an empty
     * footer or enableFooter focuses it, and cleared when completeNewItem hides the keyboard.
     * newItemHasFocus needs it as well as real view focus.
     */
    protected boolean mFooterHasFocus = false;
    /**
     * Index of the row to put back into inline edit after recreation, or -1 for none; setList
     * applies it once and resets it.
     */
    protected int mInlineEditPosition = -1;
    protected ProviderWrapper mProviderWrapper;

    /**
     * Turns an item into a header or back by upper- or lower-casing its whole text; for example
     * "Produce" becomes "PRODUCE". updateText saves it through the provider after committing any
     * pending edits, and the adapter redraw shows the new text.
     */
    protected void makeHeader(S target, Context context, boolean setAsHeader, String creationContext) {
        AnalyticsUtils.trackEvent(this, getAnalyticsBase() + " Change Header",
                  new String[] {"Context", "Action"},
                  new String[] {AnalyticsUtils.makeCreationContext(creationContext),setAsHeader ? "Make Header" : "Remove Header"});
        if (setAsHeader)
        {
            updateText(target, target.getText().toUpperCase());
        }
        else
        {
            updateText(target, target.getText().toLowerCase());
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Wraps the provider so each mutating call commits pending edits first. It must be set before
     * onResume, because setupData, checkForErrors and getDataTypes all read mProviderWrapper.
     */
    protected void setProvider(ListProvider<T, S> provider)
    {
        mProviderWrapper = new ProviderWrapper(provider);
    }

    @Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

        // The creation context is tracked once. It is then removed from a copy of the intent, so a
        // later recreation does not report the same view again.
        String creationContext = getIntent().getStringExtra(EXTRA_CREATION_CONTEXT);
        if (!StringUtils.isNullOrEmpty(creationContext))
        {
            AnalyticsUtils.trackEventWithOrientationAndContext(this ,
                    AnalyticsUtils.getListViewToken(getAnalyticsBase()), creationContext);
            Intent intent = new Intent(getIntent());
            intent.removeExtra(EXTRA_CREATION_CONTEXT);
            setIntent(intent);
        }

        // Verify if the user is authenticated
        //
        ActivityUtils.verifyAuthentication(this, true);

        // setupVars fills the layout ids that setContentView uses on the next line, so the order
        // matters.
        setupVars();
        setContentView(mListItemsLayoutId, mListContentLayoutId, mToolbarLayoutId);
        setupTitleBar();
        setupWindowShade();

        if (icicle != null)
        {
            // The launch list extras were already applied before the state was saved, so they are
            // dropped and the default list set by setList is reloaded instead.
            Intent restoredIntent = new Intent(getIntent());
            restoredIntent.removeExtra("listId");
            restoredIntent.removeExtra("itemId");
            restoredIntent.removeExtra(ENABLE_ADD_KEY);
            setIntent(restoredIntent);

            // Restores the edit row, footer request and offline-dialog flag stored by
            // onSaveInstanceState. setList applies the first two once the list is loaded during
            // onResume.
            mInlineEditPosition = icicle.getInt(SAVED_EDIT_KEY, -1);
            mEnableFooter = icicle.getBoolean(ENABLE_ADD_KEY, false);
            mShownOfflineUpdateDialog = icicle.getBoolean(SHOWN_OFFLINE_UPDATE_ERROR_Key, false);
        }
    }

    private static final String SHOWN_OFFLINE_UPDATE_ERROR_Key = "offlineUpdateError";

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the first row found editing is saved. If no row is editing, footer focus is saved
        // instead, so only one of the two restore paths in setList applies. Example: with row 3 in
        // edit, savededit=3 is stored, and after rotation setList calls forceEditing on item 3.
        int savePosition = -1;

        if (null != mAdapter)
        {
            for (int i = 0; i < mAdapter.getCount(); i++)
            {
                ModelWrapper wrapper = mAdapter.getItem(i);

                if (wrapper.isEditing())
                {
                    savePosition = i;
                    break;
                }
            }
        }

        if (-1 != savePosition)
        {
           outState.putInt(SAVED_EDIT_KEY, savePosition);
        }

        else if (newItemHasFocus())
        {
            outState.putBoolean(ENABLE_ADD_KEY, true);
        }

        // Kept so that after rotation checkForErrors still knows whether the offline error dialog
        // was already shown.
        outState.putBoolean(SHOWN_OFFLINE_UPDATE_ERROR_Key, mShownOfflineUpdateDialog);

    }

	@Override
	public void onResume() {
		super.onResume();

		// On first launch the intent may name the list and item to open. setList later replaces
		// the intent with an empty one whose extras are null, so later resumes fall back to the
		// provider's default list.
		Intent i = getIntent();
		String listId = null;
		String itemId = null;
		Bundle extras = i.getExtras();

		if (extras != null) {
			listId = extras.getString("listId");
			itemId = extras.getString("itemId");
            // This is reached only while the intent still has extras. When the add key is absent,
            // the value restored in onCreate is kept.
            mEnableFooter = extras.getBoolean(ENABLE_ADD_KEY, mEnableFooter);
		}

		// Runs on every resume, so returning from the edit or organize screens reloads the list
		// from the provider.
		setupData(listId, itemId);
	}

    /**
     * Save any pending changes.
     */
    public void commitEdits(boolean notifyServer)
    {
        // Inline row edits are written first, then the footer text. With notifyServer true,
        // completeNewItem gets retainKeyboard false: the keyboard hides and any typed item is
        // added with startThread true. With false, the keyboard and footer focus are kept.
        completeInlineEdits();

        // Commit any new item in progress
        //
        completeNewItem(!notifyServer);
    }

    protected void hideKeyboard()
    {
        // Only visible rows exist as child views, so getChildAt returns null past them and those
        // indexes are skipped. Each visible edit field's window token is used to hide the soft
        // keyboard.
        ListView list = getListView();

        if (list != null)
        {
            for (int i = 0; i < list.getCount(); i++)
            {
                View row = list.getChildAt(i);

                if (row != null)
                {
                    EditText edit = (EditText)row.findViewById(R.id.textview_edit);

                    if (edit != null)
                    {
                        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                    }
                }
            }
        }

        // Hide the keyboard of the footer
        //
        EditText edit = ((EditText)getListView().findViewById(R.id.list_item_add));
        // The footer field is looked up through the list view because it lives in the footer, not
        // in a row.
        if (edit != null)
        {
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        }

    }

    @Override
    public void onPause()
    {
        // Ensure the keyboard is hidden
        //
        hideKeyboard();

        // Called after the keyboard is hidden and before the superclass pauses, so typed text is
        // pushed to the provider with server notification while the views still exist.
        commitEdits(true);

        super.onPause();
    }

    @Override
    public void checkForErrors()
    {
        // Only the first failed update decides what happens. When offline and its status is 599,
        // the dialog is shown the first time; on later update events all failures are cleared
        // without a dialog. Any other failure calls doDialogShow(101) each time this runs.
        mUpdateErrors = mProviderWrapper.getFailedListUpdates();

        if (mUpdateErrors != null && mUpdateErrors.size() > 0)
        {
            UpdateError error = mUpdateErrors.get(0);

            // If we've already seen an offline update error (in which case we'll get this
            // call every time we get an update event) just clear that error.
            //
            boolean showDialog = true;
            if (!mIsConnected && 599 == error.getStatusCode())
            {
                if (mShownOfflineUpdateDialog)
                {
                    showDialog = false;

                    // Just clear all failed updates since we're offline.
                    //
                    mProviderWrapper.clearFailedListUpdates();
                }
                else
                {
                    mShownOfflineUpdateDialog = true;
                }
            }

            if (showDialog)
            {
                doDialogShow(101);
            }
        }
    }

    /**
     * Ensure there is no item in inline edit mode.
     * @return If any change was cleared.
     */
    protected boolean clearAllEditing(boolean retainKeyboard)
    {
        // finishEdit is called on every wrapper, not just the first one editing, so all rows
        // return to display mode. The result is true if any row was editing, or if the footer held
        // text or focus.
        boolean change = false;

        if (mAdapter != null)
        {
            for (int i = 0; i < mAdapter.getCount(); i++)
            {
                ModelWrapper wrapper = mAdapter.getItem(i);

                boolean localChange = wrapper.finishEdit(retainKeyboard);

                if (localChange)
                {
                    change = true;
                }
            }
        }

        // Commit any new item in the footer
        //
        if (mFooterView != null)
        {
            // The footer state is read before completeNewItem empties it; otherwise a typed item
            // would not count as a change.
            change |= ((EditText)mFooterView).getText().length() > 0 || newItemHasFocus();

            completeNewItem(retainKeyboard);
        }

        return change;
    }

	protected void setupData(String listId, String itemId) {
        // Picks the list to show: the given id, else the provider default, else the first list the
        // provider knows. Example: if the default list id no longer resolves, getList returns
        // null, lists.get(0) is shown, and setList stores its id as the new default.
        setWindowShade(false);

		if (listId == null)
		{
			listId = mProviderWrapper.getDefaultListId();
		}

        // Start out assuming there is no list available
        //
		T list = null;

        if (listId != null)
        {
            list = mProviderWrapper.getList(listId);
        }

        // If the list does not exist, try to get the first one
        //
		if (list == null) {
			List<ListInfo> lists = mProviderWrapper.getLists();

            // If this returns null, no list data is available.
            //

            if (null == lists)
            {
                // Blank out the list so that no stale data is shown.
                //
                if (null != mAdapter)
                {
                    // Clearing the adapter keeps rows of the previous list from staying on screen.
                    mAdapter.clear();
                }

                // With no list data at all, the shade is opened and the no-list area is left as it
                // is. An empty collection of lists is handled below, where it shows the no-list
                // area instead.
                setWindowShade(true);
                mPageLayout.setSubtitleVisibility(false);
                updateToolbarButtons();
                return;

            }

			if (lists.size() != 0) {
				list = mProviderWrapper.getList(lists.get(0).getId());
			}
		}

        // If we found a list, just show that.  Otherwise, show the
        // no list area so the user can create a new one.
        //
		if (list != null) {
			setList(list);
            setNoListAreaVisibility(false);

			// The requested item is found by id in the list's item order and scrolled to. An
			// unknown id leaves the scroll position that setList restored.
			if (itemId != null) {
				List<Model> items = list.getItems();

				if (items != null && items.size() > 0) {
					for (int i = 0; i < items.size(); i++) {
						if (itemId.equals(items.get(i).getId())) {
							getListView().setSelection(i);
							break;
						}
					}
				}
			}
		} else {
			// With no list at all, the stored default id is cleared and the no-list area offers to
			// create one.
			mList = null;
            updateNoListAreaCaptions();
            setNoListAreaVisibility(true);
            mProviderWrapper.setDefaultListId(null);
		}

        updateToolbarButtons();
	}

    private void updateToolbarButtons()
    {
        // Email and check-all need at least one item, delete-checked needs a completed item, and
        // edit and add need only a current list. Buttons missing from the layout are skipped.
        boolean hasData = mList != null && mList.getItems() != null && mList.getItems().size() > 0;

        int[] idsNeedingData = new int[] {R.id.button_email_list, R.id.button_check_all};

        for (int i = 0; i < idsNeedingData.length; i++)
        {
            View v = findViewById(idsNeedingData[i]);
            if (null != v)
            {
                v.setEnabled(hasData);
            }
        }

        // Enable the delete checked button if any of the items are checked
        //


        boolean anyChecked = false;

        if (hasData)
        {
            // The adapter holds the same items as mList. hasData true means mList is set, and
            // mList is only set in setList, which also builds the adapter.
            for (int i = 0; i < mAdapter.getCount(); i++)
            {
                S model = mAdapter.getItem(i).getModel();
                if (model.isCompleted())
                {
                   anyChecked = true;
                   break;
                }
            }
        }


        View v = findViewById(R.id.button_delete_checked);
        if (null != v)
        {
            v.setEnabled(anyChecked);
        }

        v = findViewById(R.id.button_edit_list);
        if (null != v)
        {
            v.setEnabled(mList != null);
        }

        v = findViewById(R.id.plus_button);
        if (null != v)
        {
            v.setEnabled(mList != null);
        }
    }

    protected void updateNoListAreaCaptions()
    {
        // mNoListLabel and mNoListButtonCaption are string resource ids that the subclass sets in
        // setupVars.
        View noListArea = findViewById(R.id.no_list_area);

        if (null != noListArea)
        {
            ((TextView)noListArea.findViewById(R.id.no_list_label)).setText(getResources().getString(mNoListLabel));

            ((Button)noListArea.findViewById(R.id.no_list_button)).setText(getResources().getString(mNoListButtonCaption));
        }
    }

	protected void setNoListAreaVisibility(boolean makeNoListAreaVisible)
    {
        // Either the no-list area or the list, with its header row and line, is visible, never
        // both, and the toolbar follows the list. On large screens the subtitle always stays
        // hidden.
        int noListVisible = makeNoListAreaVisible ? View.VISIBLE : View.GONE;
        int listVisible = makeNoListAreaVisible ? View.GONE : View.VISIBLE;

        // Layouts without a no-list area are left unchanged.
        if (null != findViewById(R.id.no_list_area))
        {
            findViewById(R.id.no_list_area).setVisibility(noListVisible);
            findViewById(android.R.id.list).setVisibility(listVisible);
            View listHeaderRow = findViewById(R.id.list_content_header_row);
            if (null != listHeaderRow)
            {
                listHeaderRow.setVisibility(listVisible);
            }

            View listHeaderLine = findViewById(R.id.list_header_line);
            if (null != listHeaderLine)
            {
                listHeaderLine.setVisibility(listVisible);
            }

            mPageLayout.setToolbarVisibility(!makeNoListAreaVisible);

            if (mPageLayout.isLargeScreenDevice())
            {
                mPageLayout.setSubtitleVisibility(false);
            }
            else
            {
                mPageLayout.setSubtitleVisibility(!makeNoListAreaVisible);
            }
        }
    }


	protected int getListColor(boolean background) {
		// Color for the line under the list header; this version returns the cobrand rule color
		// and subclasses may override it.
		CobrandProvider cob = CobrandProvider.getInstance(this);
		return cob.getRuleColor();
	}

	/**
	 * Hook for subclasses; updateListHeaderElements calls it each time the header is refreshed,
	 * and it does nothing here.
	 */
	protected void setOwnerDot() {
	}

	/**
	 * Makes the given list current. It stores the list as the provider default, refills the
	 * adapter, adds the footer once, then restores a saved row edit, the footer request or the
	 * scroll position. list must not be null, since its id is read at once.
	 */
	private void setList(T list) {
		mList = list;

        String listId = mList.getId();
        mProviderWrapper.setDefaultListId(listId);

		// Reset the intent so that execution does not return here accidentally
		// and reset the list (for example if rotated)
		//
		setIntent(new Intent());

		// Taken before the adapter is refilled so the scroll position survives a reload, for
		// example from dataUpdated.
		int position = getListView().getFirstVisiblePosition();

		getListView().setItemsCanFocus(true);

		List<Model> items = mList.getItems();
		ArrayList<ModelWrapper> wrappedItems = new ArrayList<ModelWrapper>();
		for (int i = 0; i < items.size(); i++) {
			wrappedItems.add(new ModelWrapper(items.get(i)));
		}

		// After the first call the adapter is reused and only its contents are replaced, so the
		// ListView keeps the same adapter and footer.
		if (mAdapter != null) {
			mAdapter.clear();
			for (ModelWrapper mod : wrappedItems) {
				mAdapter.add(mod);
			}
			mAdapter.notifyDataSetChanged();
		} else {
			mAdapter = new ArrayAdapter<ModelWrapper>(this, mRowLayoutId,
					wrappedItems) {
				@Override
				public View getView(int position, View row, ViewGroup parent) {
					// Rows are recycled when the ListView passes one back, so populateRow must
					// reset every view state it changes.
					if (row == null) {
						LayoutInflater inflater = getLayoutInflater();
						row = inflater.inflate(mRowLayoutId, parent, false);
					}

					populateRow(row, position, getItem(position));

					return row;
				}
			};

            // The footer count check keeps a second footer from being added if this branch runs
            // while a footer is already attached.
            if (mFooterLayoutId != 0 && getListView().getFooterViewsCount() == 0)
            {
                mFooterView = getLayoutInflater().inflate(mFooterLayoutId, null);

                ((EditText)mFooterView.findViewById(R.id.list_item_add)).setOnKeyListener(new View.OnKeyListener()
                {
                    public boolean onKey(View view, int keyCode,  KeyEvent keyEvent) {
                        TextView editText = (TextView)view;
                        // Down is always consumed, so focus cannot leave the footer downward. Up
                        // adds the item but still lets focus move. Right is consumed only when the
                        // caret is at the end with no selection. Enter and center are consumed on
                        // press and release, but add the item only on release.
                        boolean consumed = true;

                        switch (keyCode) {
                            // Check the cursor placement and complete if at an edge
                            //
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                break;

                            case KeyEvent.KEYCODE_DPAD_UP:
                                // Complete the new item on key down, but let the event through
                                //
                                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                                    completeNewItem(true);
                                }

                                consumed = false;

                                break;

                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                if (!(editText.getSelectionEnd() == editText.getText().length() && editText.getSelectionEnd() == editText.getSelectionStart())) {
                                    consumed = false;
                                }
                                break;

                            case KeyEvent.KEYCODE_ENTER:
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                                // Complete the new item on key up.
                                if (keyEvent.getAction() == KeyEvent.ACTION_UP)
                                {
                                    completeNewItem(true);
                                }
                                break;

                            default:
                                consumed = false;
                        }

                        return consumed;
                    }
                });

                ((EditText)mFooterView.findViewById(R.id.list_item_add)).setOnTouchListener(new View.OnTouchListener()
                {
                    public boolean onTouch(View view, MotionEvent event)
                    {
                        // Scroll to the footer and, if it is empty, end any other edit.
                        //
                        EditableListView editableListView = (EditableListView)getListView();
                        // getCount includes the footer, so count - 1 is the footer's own position.
                        editableListView.setScrollPosition(getListView().getCount() - 1);

                        EditText editText = (EditText)view;

                        // Only an empty field ends other edits and marks the footer as holding a
                        // new item; tapping into text already typed leaves other edits alone.
                        if (editText.getText().length() == 0) {
                            clearAllEditing(true);
                            mFooterHasFocus = true;
                        }

                        // We do not consume the event
                        return false;
                    }
                });

                // Added before setListAdapter below, which the platform's ListView has long
                // required for footers.
                getListView().addFooterView(mFooterView);
            }

            setListAdapter(mAdapter);
		}


		// At most one restore applies: a saved row edit wins over the footer request. Without
		// either, the earlier scroll position is restored.
		if (-1 != mInlineEditPosition)
        {
            // Mark the item so that populateRow restarts the edit
            mAdapter.getItem(mInlineEditPosition).forceEditing();
        }
        else if (mEnableFooter)
        {
            // Reopen the footer for adding an item
            enableFooter();
        }
        else
        {
            getListView().setSelection(position);
        }

        // Both one-shot requests are cleared so a later setList, such as from dataUpdated or a
        // list switch, does not reopen them.
        mInlineEditPosition = -1;
        mEnableFooter = false;

        updateListHeaderElements();
	}

    /*
    Methods to handle the add in the footer
     */
    protected boolean newItemHasFocus()
    {
        // Both real focus on the field and mFooterHasFocus must hold. The flag separates a new
        // item being typed from focus that arrived without a tap or enableFooter.
        EditText editView = ((EditText)getListView().findViewById(R.id.list_item_add));

        // focus could be on the button - but if this boolean is true
        // then we have an item in process.
        //
        return (null != editView && editView.hasFocus() && mFooterHasFocus);
    }

    protected void completeNewItem(boolean retainKeyboard)
    {
        EditText editView = ((EditText)getListView().findViewById(R.id.list_item_add));

        if (null != editView)
        {
            // Text is trimmed first, so blank or whitespace-only input adds nothing, but focus is
            // still cleared below.
            String value = editView.getText().toString().trim();

            if (value.length() > 0)
            {
                // The field is emptied before addListItem because the provider wrapper commits
                // edits first, which calls this method again. That nested call finds an empty
                // field, so the same text is not added twice.
                editView.setText("");
                addListItem(value, !retainKeyboard);

                // When the keyboard is being dropped, as on pause, mEnableFooter asks the next
                // setList to reopen the footer for further entry.
                if (!retainKeyboard)
                {
                    mEnableFooter = true;
                }
            }
            editView.clearFocus();

            // With retainKeyboard false the keyboard is hidden and the footer is no longer marked
            // as holding a new item. Otherwise focus returns to the field so the user can type the
            // next item.
            if (!retainKeyboard) {
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(editView.getWindowToken(), 0);
                mFooterHasFocus = false;
            }
            else
            {
                editView.requestFocus();
            }

        }
    }

    /*
    Add list items for non organization mode
     */
    protected void addListItem(CharSequence text, boolean startThread)
    {
        // Passing -1 appends the item at the end of the list. The returned item is appended to the
        // adapter here so it shows without a reload. When startThread is false, the footer is
        // reopened for the next entry.
        String title = text.toString();

        // -1 appends the item at the end of the list
        Model item = mProviderWrapper.addListItem(mList, title, -1);

        if (null != item)
        {
            ModelWrapper wrapper = new ModelWrapper(item);
            mAdapter.add(wrapper);

            if (!startThread)
            {
                enableFooter();
            }
        }

        updateToolbarButtons();
    }

	/**
	 * Hook for subclasses; returns null here.
	 */
	protected ListItem createNewTempModel(Model list, String title) {
		return null;
	}

	void setTitle() {
		// Layouts without a list name label are skipped; mList must be set.
		TextView listname = (TextView) findViewById(R.id.label_list_name);
        if (null != listname)
        {
            listname.setText(mList.getTitle());
        }
	}

	protected void updateListHeaderElements() {
        // Requires mList to be set. Refreshes the subtitle, title, owner dot, header line color
        // and toolbar for the current list. On large screens the row dividers are removed and a
        // lists link is placed above the pane.
        mPageLayout.setSubtitle(mList.getTitle(), true);

        setTitle();
        setOwnerDot();

        if (mPageLayout.isLargeScreenDevice())
        {
            getListView().setDividerHeight(0);
            addListsToFrameHeader();
        }

        View headerLine = findViewById(R.id.list_header_line);

        if (null != headerLine)
        {
            headerLine.setBackgroundColor(getListColor(false));
        }

        updateToolbarButtons();
	}

    protected void addListsToFrameHeader() {
        // The frame header shows the lists label beside an arrow with the cobrand highlight.
        View view = mPageLayout.setAbovePaneView(R.layout.list_frame_header, true);
        TextView tv = (TextView) view.findViewById(R.id.subtitle_text);
        TextView arrow = (TextView) view.findViewById(R.id.subtitle_arrow);
        ActivityUtils.setTextBesideArrow(this, tv, arrow, getString(R.string.label_lists), mPageLayout.isLargeScreenDevice(), true);

        ActivityUtils.setBackgroundHighlight(CobrandProvider.getInstance(this), tv);
    }

	protected void populateRow(View row, int position, ModelWrapper wrapper) {

        // Rendering is left to the wrapper so each row's edit state stays with its item;
        // subclasses may override this to add to the row.
        wrapper.populateRow(row, position);
	}

	public void onAddClick(View v) {
        // The same add button creates a list when the no-list area is showing, and otherwise opens
        // the footer. It expects the layout to contain the no-list area.
        if (findViewById(R.id.no_list_area).getVisibility() == View.VISIBLE)
        {
            createList("No List Experience");
        }
        else
        {
            enableFooter();
        }
	}

    /**
     * Do any end of inline edit processing.
     */
    protected void completeInlineEdits()
    {
        // Writes back each wrapper's pending text without leaving edit mode, so rows stay in their
        // edit fields.
        if (mAdapter != null)
        {
            for (int i = 0; i < mAdapter.getCount(); i++)
            {
                ModelWrapper wrapper = mAdapter.getItem(i);

                wrapper.commitChanges();
            }
        }
    }

    protected void enableFooter()
    {
        // Other edits end first with the keyboard kept, then the list scrolls to its last
        // position, which is the footer.
        clearAllEditing(true);
        EditableListView editableListView = (EditableListView)getListView();
        editableListView.setScrollPosition(getListView().getCount() - 1);
        getListView().setSelection(getListView().getCount() - 1);

        final EditText edit = ((EditText)getListView().findViewById(R.id.list_item_add));

        if (null != edit)
        {
            // Posted so the touch and focus run after the pending scroll and layout. The synthetic
            // down and up taps pass through the footer's touch listener as a real tap would.
            edit.post(new Runnable()
            {
                public void run()
                {
                    // Simulate a tap so that the field really takes the focus.

                    long timeForEvent = SystemClock.uptimeMillis();
                    edit.dispatchTouchEvent(MotionEvent.obtain(
                        timeForEvent, timeForEvent, MotionEvent.ACTION_DOWN, 0, 0, 0));
                    edit.dispatchTouchEvent(MotionEvent.obtain(
                        timeForEvent + 1, timeForEvent + 1, MotionEvent.ACTION_UP, 0, 0, 0));
                    edit.requestFocus();
                    mFooterHasFocus = true;
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);

                    // Request the keyboard once more after a delay
                    //
                    edit.postDelayed(new Runnable() {
                        public void run() {
                            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }, 1000);
                }
            });
        }
    }

    /**
     * Pass-through to the ListProvider. Methods that change data call commitEdits(false) first,
     * which keeps the keyboard. skipEdits lets callers that are already committing, such as
     * commitChanges and deleteCheckedItems, avoid a second commit in the middle of a pass.
     */
    protected class ProviderWrapper
    {
        protected ListProvider<T, S> mProvider;

        public ProviderWrapper(ListProvider<T, S> provider)
        {
            mProvider = provider;
        }

        public void updateListItem(S item, boolean skipEdits) {
            if (!skipEdits)
            {
                // Save any pending edits - this will call update complete if needed.
                //
                commitEdits(false);
            }

            mProvider.updateListItem(item);
        }

        public List<UpdateError> getFailedListUpdates() {
            return mProvider.getFailedListUpdates();
        }

        public String getDefaultListId() {
            return mProvider.getDefaultListId();
        }

        public T getList(String id) {
            return mProvider.getList(id);
        }

        public List<ListInfo> getLists() {
            return mProvider.getLists();
        }

        public void setDefaultListId(String id) {
            mProvider.setDefaultListId(id);
        }


        public S addListItem(T list, String title, int index) {
            // Save any pending edits - this will call update complete if needed.
            //
            commitEdits(false);
            return mProvider.addListItem(list, title, index);
        }

        public void refreshList() {
            // Save any pending edits - this will call update complete if needed.
            //
            commitEdits(false);
            mProvider.refreshList();
        }

        /**
         * startThread is passed straight to the provider. deleteCheckedItems passes false for each
         * item and then calls updateComplete once.
         */
        public void deleteListItem(S item, boolean skipEdits, boolean startThread) {
            if (!skipEdits)
            {
                // Save any pending edits - this will call update complete if needed.
                //
                commitEdits(false);

            }
            mProvider.deleteListItem(item, startThread);
        }

        /**
         * Finishes a batch of changes made with startThread false, after committing pending edits.
         */
        public void updateComplete()
        {
            commitEdits(false);
            mProvider.updateComplete();
        }

        public ResourceState.CoziDataType getListType() {
            return mProvider.getListType();
        }

        public void clearFailedListUpdates() {
            mProvider.clearFailedListUpdates();
        }

        public void updateListItemOrder(T list) {
            // Save any pending edits - this will call update complete if needed.
            //
            commitEdits(false);
            mProvider.updateListItemOrder(list);
        }

        public void deleteList(T list) {
            // Save any pending edits - this will call update complete if needed.
            //
            commitEdits(false);
            mProvider.deleteList(list);
        }

        public String getWidgetListId(int widgetId)
        {
            return mProvider.getWidgetListId(widgetId);
        }
    }

    /**
     * One list item plus its inline edit state for a row. editing means the row shows its edit
     * field, editedString is the text in that field, and changed means the user typed since the
     * last commit. It is also the field's key and text listener while editing.
     */
    protected class ModelWrapper implements View.OnKeyListener,TextWatcher
	{
		private S mModel;
        private boolean editing = false;
        private boolean changed = false;
        private String editedString = null;
        private boolean forceKeyboard = false; // Ensure the keyboard shows on the first item
        boolean mIsSelected = false; // If organizing add support to allow entries to be re-ordered - set when an entry is selected
        /**
         * Adapter position this row was moved to during keyboard reordering, or -1; populateRow
         * highlights the row there while mIsSelected holds.
         */
        int mMovePosition = -1;

		public ModelWrapper(Model model) {
			// Unchecked cast: the list's items are assumed to be of type S.
			mModel = (S) model;
		}

		public S getModel() {
			return mModel;
		}

        public boolean isEditing()
        {
            return editing;
        }

        /**
         * Marks the row for edit before it has a view. The next populateRow enters edit mode and
         * shows the keyboard once.
         */
        public void forceEditing()
        {
            editing = true;
            forceKeyboard = true;

            if (null == editedString)
            {
                editedString = getModel().getText();
            }
        }

        /**
         * Keeps any text already typed in editedString; only a fresh edit starts from the model's
         * text.
         */
        private void startEditing(EditText editView, int position)
        {
            editing = true;
            if (null == editedString)
            {
                editedString = getModel().getText();
            }
            enableEditMode(editView, true, position);
        }

        public String getOverrideString()
        {
            // Unsaved typed text shown in place of the model text; null once commitChanges clears
            // changed.
            return changed ? editedString : null;
        }

        public void afterTextChanged(Editable edit) {}

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Counts only while editing, so text set into the field when the row is not editing
            // does not mark it changed.
            if (editing)
            {
                editedString = s.toString();
                changed = true;
            }
        }

        private void enableEditMode(final EditText edit, final boolean forceKeyboard, int position)
        {
            // The edit field is placed over the text view and filled with editedString with the
            // caret at the end, and the text view is hidden. editedString must be non-null, which
            // forceEditing and startEditing ensure.
            edit.bringToFront();
            edit.setText(editedString);
            edit.setOnKeyListener(this);
            edit.addTextChangedListener(this);
            edit.setVisibility(View.VISIBLE);

            // Only a forced keyboard also scrolls the list to this row.
            if (forceKeyboard)
            {
                ((EditableListView) getListView()).setScrollPosition(position);
            }

            edit.setSelection(editedString.length(), editedString.length());

            ((View)edit.getParent()).findViewById(R.id.textview).setVisibility(View.INVISIBLE);

            // Focus is requested after layout, and the keyboard request is repeated 1000 ms later.
            edit.post(new Runnable() {
                public void run()
                {
                    edit.requestFocus();
                    if (forceKeyboard)
                    {
                        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);

                        // Request the keyboard once more after a delay
                        //
                        edit.postDelayed(new Runnable() {
                            public void run() {
                                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                mgr.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }, 1000);
                    }
                }
            });
        }


        public void populateRow(View row, int position) {

            // Redraws the row from the model, using any unsaved text, and wires the checkbox,
            // long-press and key listeners to this wrapper. Each view state is set on every call
            // because rows are recycled between items.
            View touchArea = row.findViewById(R.id.list_item_touch_area);

            CoziListTextView tv = (CoziListTextView) touchArea.findViewById(R.id.textview);
            tv.setTextAppearance(CoziListItemsActivity.this,
                R.style.CoziText);

            tv.setItemText(getModel(), getOverrideString());
            tv.setVisibility(View.VISIBLE);

            EditText edit = (EditText) touchArea.findViewById(R.id.textview_edit);
            if (edit != null)
            {
                if (editing)
                {
                  enableEditMode(edit, forceKeyboard, position);
                  // Cleared so only the first redraw after forceEditing shows the keyboard.
                  forceKeyboard = false;
                }
                else
                {
                  edit.setVisibility(View.INVISIBLE);
                }
            }

            CobrandProvider cp;

            CheckBox cb = (CheckBox)touchArea.findViewById(R.id.checkbox);
            if (mUseGrayNav)
            {
                cb.setButtonDrawable(R.drawable.list_checkbox_gray);

                cp = CobrandProvider.getInstance(CoziListItemsActivity.this);
                ActivityUtils.setBackgroundHighlight(cp, tv);
            }

            ListItemClickListener listener = new ListItemClickListener(this, cb, tv, position);
            cb.setOnClickListener(listener);

            // Support organizing keyboard drag and drop
            //
            final View listItem = row;
            final int localPos = position;
            final View grabber = row.findViewById(R.id.grab_handle);
            if (grabber != null)
            {
                // Highlights the row if it is the one being moved, and clears the highlight a
                // recycled row may carry.
                if (mMovePosition == position && mIsSelected)
                {
                    row.setBackgroundResource(R.drawable.dialog_bg_selected);
                }
                else
                {
                    row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }

                // Keyboard reordering. Center or enter on release toggles selection of this row,
                // and deselecting saves the order. While selected, up and down move the row one
                // place, and moving past either end or pressing left or right ends selection and
                // saves. Example: selected row 2 moved down goes to index 3, and mMovePosition
                // becomes 3.
                grabber.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode,  KeyEvent event)
                    {
                        boolean consumed = false;

                        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP))
                        {
                            if (mIsSelected)
                            {
                                // Change the sequence numbers for the affected entities
                                //
                                ((OrganizeListItems<T,S>)CoziListItemsActivity.this).updateSequence();
                                listItem.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                            }
                            else
                            {
                                listItem.setBackgroundResource(R.drawable.dialog_bg_selected);
                            }

                            mIsSelected = !mIsSelected;
                            consumed = true;
                        }
                        else if (mIsSelected && keyCode == KeyEvent.KEYCODE_DPAD_DOWN && (event.getAction() == KeyEvent.ACTION_DOWN))
                        {
                            // localPos is the position from the last redraw. The adapter's remove
                            // and insert trigger a redraw, which rebinds this listener with the
                            // new position.
                            if (mAdapter.getCount() > localPos + 1)
                            {
                                ModelWrapper wrapper = mAdapter.getItem(localPos);
                                mAdapter.remove(wrapper);
                                mAdapter.insert(wrapper, localPos + 1);
                                mMovePosition = localPos + 1;
                            }
                            else
                            {
                                // Change the sequence numbers for the affected entities
                                //
                                ((OrganizeListItems<T,S>)CoziListItemsActivity.this).updateSequence();

                                mIsSelected = false;
                                listItem.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                            }
                        }
                        else if (mIsSelected && keyCode == KeyEvent.KEYCODE_DPAD_UP && (event.getAction() == KeyEvent.ACTION_DOWN))
                        {
                            if (localPos > 0)
                            {
                                ModelWrapper wrapper = mAdapter.getItem(localPos);
                                mAdapter.remove(wrapper);
                                mAdapter.insert(wrapper, localPos - 1);
                                mMovePosition = localPos - 1;
                            }
                            else
                            {
                                // Change the sequence numbers for the affected entities
                                //
                                ((OrganizeListItems<T,S>)CoziListItemsActivity.this).updateSequence();

                                mIsSelected = false;
                                listItem.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                            }
                        }
                        else if (mIsSelected &&
                                 (
                                    keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                                 ) && (event.getAction() == KeyEvent.ACTION_DOWN))
                        {
                            // Change the sequence numbers for the affected entities
                            //
                            ((OrganizeListItems<T,S>)CoziListItemsActivity.this).updateSequence();
                            mIsSelected = false;
                            listItem.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        }

                        return consumed;
                    }
                });
            }

            // Long press or enter on the row opens quick actions; key handling on the text view
            // comes from the same listener.
            touchArea.setOnLongClickListener(listener);
            tv.setOnKeyListener(listener);

            // Headers show no checkbox, except on the organize screen.
            //
            if (this.getModel().isHeader() && !(CoziListItemsActivity.this instanceof OrganizeListItems<?,?>))
            {
                tv.setTextAppearance(CoziListItemsActivity.this,
                    R.style.CoziBoldText);

                cb.setVisibility(View.GONE);

            }
            else
            {
                // On the organize screen headers stay bold but keep their checkbox.
                if (this.getModel().isHeader()) {
                    tv.setTextAppearance(CoziListItemsActivity.this,
                        R.style.CoziBoldText);
                }

                cb.setVisibility(View.VISIBLE);
                cb.setChecked(this.getModel().isCompleted());
                cb.setOnClickListener(new ListItemClickListener(this, cb, tv, position));
            }

        }

        /**
         * Saves the text through commitChanges, then switches the row from edit field back to text
         * view. Returns true only if the row was editing. An off-screen row has no child view, so
         * only its state is reset.
         */
        public boolean finishEdit(boolean retainKeyboard) {
            boolean change = false;
            if (editing)
            {
                commitChanges();

                // Move to the TextView for the text if one is associated
                //
                ListView list = getListView();
                int position = mAdapter.getPosition(this);
                // Child views are indexed from the first visible row. Example: adapter position 12
                // with first visible position 9 gives child 3.
                View row = list.getChildAt(position - list.getFirstVisiblePosition());

                if (null != row)
                {
                    View textView = row.findViewById(R.id.textview);

                    final EditText edit = (EditText) row.findViewById(R.id.textview_edit);
                    // The watcher is removed so text later set on this recycled field does not
                    // reach this wrapper.
                    edit.removeTextChangedListener(this);

                    // Hide the keyboard manually unless it should be kept
                    //
                    if (!retainKeyboard)
                    {
                        edit.post(new Runnable() {
                            public void run()
                            {
                                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                mgr.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                            }
                        });
                    }

                    textView.bringToFront();
                    textView.setVisibility(View.VISIBLE);
                    edit.setVisibility(View.INVISIBLE);
                }

                change = true;

            }
            editing = false;

            return change;
        }

        public void commitChanges()
        {
            // Nothing happens unless text was typed since the last commit. changed is cleared
            // first, so a call that re-enters through the provider does nothing.
            if (changed)
            {
                changed = false;
                ListView list = getListView();
                int position = mAdapter.getPosition(this);
                // Empty text deletes the item from mList, the adapter and the provider, using the
                // same position in each. skipEdits true avoids committing edits again from inside
                // a commit.
                if (editedString.length() == 0)
                {
                    // Treat as a delete

                    mList.removeItem(position);
                    mAdapter.remove(this);
                    mProviderWrapper.deleteListItem(getModel(), true, true);
                }
                else
                {
                    getModel().setText(editedString);
                    mProviderWrapper.updateListItem(getModel(), true);

                    // Only a visible row is redrawn directly; off-screen rows pick up the new text
                    // when next bound.
                    View row = list.getChildAt(position - list.getFirstVisiblePosition());

                    if (null != row)
                    {
                        // Fetch the text view on the row.
                        //
                        CoziListTextView cozitv = (CoziListTextView)row.findViewById(R.id.textview);
                        cozitv.setItemText(getModel(), getOverrideString());
                    }
                }
            }
        }

        public boolean onKey(View v, int keyCode,  KeyEvent event)
		{
			// Up and down are consumed so focus stays in the field. Left and right are consumed
			// only at the start or end with no selection, so focus cannot leave sideways. Enter or
			// center ends the edit on release and hides the keyboard.
			boolean consumed = true;

            EditText editText = (EditText) v;

            switch (keyCode) {
                // Check the cursor placement and complete if at an edge
                //
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (!(editText.getSelectionStart() == 0 && editText.getSelectionEnd() == editText.getSelectionStart())) {
                        consumed = false;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (!(editText.getSelectionEnd() == editText.getText().length() && editText.getSelectionEnd() == editText.getSelectionStart())) {
                        consumed = false;
                    }
                    break;

                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (event.getAction() == KeyEvent.ACTION_UP)
                    {
                        finishEdit(false);
                    }
                    break;

                default:
                    consumed = false;
            }

			return consumed;
		}
	}

    /**
     * Per-row listener: a click toggles completion, and a long press or enter opens quick actions.
     * It keeps the row's views and position from the populateRow that made it.
     */
    protected class ListItemClickListener implements View.OnClickListener , View.OnLongClickListener, View.OnKeyListener
    {
        private ModelWrapper mItem;
        private CheckBox mCheckBox;
        private CoziListTextView mTextView;
        private int mPosition;

        public ListItemClickListener(ModelWrapper item, CheckBox checkBox, CoziListTextView textView, int position)
        {
            mItem = item;
            mPosition = position;
            mCheckBox = checkBox;
            mTextView = textView;
        }

        public void onClick(View view) {
            // Toggle the state and send out an item update

            // Do not toggle header state in mobile currently
            //
            if (!mItem.getModel().isHeader() || CoziListItemsActivity.this instanceof OrganizeListItems<?,?>)
            {
                // While the row is being edited only the checkbox toggles, so taps on the text go
                // to the edit field.
                if (!mItem.isEditing() || view instanceof CheckBox)
                {
                    // Make sure any other item under edit is committed.

                    clearAllEditing(false);

                    // A checkbox toggles itself before onClick runs, so only other views flip it
                    // by hand.
                    if (!(view instanceof CheckBox))
                    {
                        mCheckBox.setChecked(!mCheckBox.isChecked());
                    }

                    // Example: tapping the text of an unchecked item checks the box, marks the
                    // model completed, redraws the text, updates the toolbar and sends the update.
                    mItem.getModel().setCompleted(mCheckBox.isChecked());

                    mTextView.setItemText(mItem.getModel(), mItem.getOverrideString());

                    onItemChecked();

                    // skipEdits false, so pending edits are committed before the update is sent.
                    mProviderWrapper.updateListItem(mItem.getModel(), false);
                }
            }
        }

        public boolean onLongClick(View view) {

            QuickActionWindow qa = new QuickActionWindow(CoziListItemsActivity.this, view, false);
            // populateQuickActions is supplied by the subclass; other edits are committed before
            // the window shows.
            populateQuickActions(mItem, mPosition, qa);

            // Make sure any other item under edit is committed.
            clearAllEditing(false);
            qa.show();

            return true;
        }

        public boolean onKey(View v, int keyCode,  KeyEvent event)
        {
            boolean consumed = false;

            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP)
                {
                    consumed = onLongClick(v);
                }
            }

            return consumed;
        }
    }

    /**
     * Hook run after each toggle; here it re-evaluates the toolbar, including the delete-checked
     * button.
     */
    protected void onItemChecked()
    {
        updateToolbarButtons();
    }

	abstract protected void populateQuickActions(ModelWrapper wrapper, int position,
			QuickActionWindow qa);

	abstract protected void setupVars();

	public void buttonCreateList(View target) {
		createList("No List Experience");
	}

	public View getListRow(ListItem item) {
		return null;
	}

    protected void refreshList()
    {
        mProviderWrapper.refreshList();
    }

    public void createList(String creationContext) {
        createList(mEditClass, creationContext);
    }

	protected void editItem(int pos) {
        AnalyticsUtils.trackEvent(this, getAnalyticsBase() + " Edit Item");

        // Scrolls to pos first. If no child view exists there, the edit is not started.
        ListView list = getListView();
        list.setSelection(pos);
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());

        if (null != row)
        {
            ModelWrapper wrapper = mAdapter.getItem(pos);

            EditText editView = (EditText) row.findViewById(R.id.textview_edit);

            wrapper.startEditing(editView, pos);
        }
	}


	protected void updateText(S target, String s)
	{
		// skipEdits false, so pending edits are committed before this update is sent.
		target.setText(s);
        mProviderWrapper.updateListItem(target, false);
	}

	/**
	 * Removes the item from the model by position and deletes it through the provider, committing
	 * edits first. The whole screen then reloads from the default list.
	 */
	protected void deleteItem(final S target, int pos) {
		mList.removeItem(pos);
        mProviderWrapper.deleteListItem(target, false, true);

		setupData(null, null);
	}

	protected void editList() {
		if (mList != null) {
			// The editor receives the current list id and reports back under ACTIVITY_EDIT_LIST;
			// nothing happens without a current list.
			Intent i = new Intent(this, mEditClass);
			i.putExtra("listId", mList.getId());

			startActivityForResult(i, ACTIVITY_EDIT_LIST);
		}
	}

	protected void organizeListItems() {
		if (mList != null) {
			Intent i = new Intent(this, mOrganizeClass);
			i.putExtra("listId", mList.getId());

			startActivityForResult(i, ACTIVITY_ORGANIZE_ITEMS);
		}
	}

    protected void deleteChecked(final String creationContext)
    {
        // Asks for confirmation first; the checked items are deleted only from the OK handler.
        CoziAlertDialog dialog = new CoziAlertDialog(this, true);
        dialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler()
        {
            public void onButtonClick()
            {
                deleteCheckedItems(creationContext);
            }
        });

        dialog.setTitle(R.string.label_confirm_delete_list);
        dialog.setMessage(R.string.message_confirm_delete_list_items);
        dialog.setOkButtonText(R.string.button_delete);
        dialog.setCancelButtonText(R.string.button_cancel);
        dialog.show();
    }

	protected void deleteCheckedItems(String creationContext) {
        boolean updateYet = false;
        AnalyticsUtils.trackEventWithCreationContext(this, getAnalyticsBase() + " Deleted Checked Items", creationContext);
		// Iterates backwards so removals do not shift indexes not yet visited. Example: with items
		// 0 to 4 and 1 and 3 checked, 3 is removed, then 1; a forward pass would step over the
		// item after each removal.
		for (int i = mAdapter.getCount() - 1; i >= 0; i--) {
			ModelWrapper wrapper = mAdapter.getItem(i);
			if (wrapper.getModel().isCompleted()) {
                updateYet = true;
				mList.removeItem(i);
				mAdapter.remove(wrapper);
                mProviderWrapper.deleteListItem(wrapper.getModel(), true, false);
			}
		}

        // Complete the update once after all checked items are removed
        //
        if (updateYet)
        {
            // One provider completion and toolbar refresh for the whole batch, only if something
            // was deleted.
            mProviderWrapper.updateComplete();
            updateToolbarButtons();
        }
	}

	protected void emailList() {
        AnalyticsUtils.trackEvent(this, getAnalyticsBase() + " Email");
		// Builds a send intent whose subject joins the app name and list title. The body has a
		// welcome line naming the list type, the bold title and one line per item from
		// getEmailText.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(
				R.string.app_name_short)
				+ ": " + mList.getTitle() + " list");
		i.setType("message/rfc822");

		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(getResources().getString(R.string.email_list_welcome,
				getResources().getString(mList.getListTypeId())));
		builder.append("\n\n");

		// Html.fromHtml gives styled text, so the title stays bold in apps that keep text spans.
		builder.append(Html.fromHtml("<b>" + mList.getTitle() + "</b>"));
		builder.append("\n");

		for (Model holder : mList.getItems()) {
			ListItem item = (ListItem) holder;
			builder.append("\n");
			builder.append(item.getEmailText(this));
		}

		i.putExtra(Intent.EXTRA_TEXT, builder.subSequence(0, builder.length()));
		try {
			startActivity(i);
		} catch (ActivityNotFoundException ex) {
            // No app handles the send intent, so the failure is logged and the user is told
            // instead of the activity crashing.
            LogUtils.log(LOG, "Cannot find activity for email", ex);

            CoziAlertDialog dlg = new CoziAlertDialog(this);
            dlg.setTitle(R.string.label_cannot_email_1);
            dlg.setMessage(R.string.label_cannot_email_2);

            dlg.show();
		}
	}

	public void organizeLists() {
		Intent i = new Intent(this, mOrganizeListsClass);
		startActivityForResult(i, ACTIVITY_ORGANIZE_LISTS);
        AnalyticsUtils.trackEvent(this, AnalyticsUtils.getListOrganizeLists(getAnalyticsBase()));
	}

	/**
	 * Switches straight to the chosen list when its header entry is clicked.
	 */
	protected class HeaderListClickHandler implements View.OnClickListener
	{
		ListInfo mList;

		public HeaderListClickHandler(ListInfo list)
		{
			mList = list;
		}

		public void onClick(View view) {

            T list = mProviderWrapper.getList(mList.getId());
            setList(list);
		}
	}

	/**
	 * Entry in the list selector window. A click switches to that list and dismisses the window
	 * after 200 ms.
	 */
	protected class ListClickHandler implements View.OnClickListener, View.OnKeyListener
	{
		ListInfo mList;
		ListWindow mListWindow;
		boolean mIsFirst;

		public ListClickHandler(ListInfo list, ListWindow listWindow, boolean isFirst)
		{
			mList = list;
			mListWindow = listWindow;
			mIsFirst = isFirst;
		}

		public void onClick(View view) {
            T list = mProviderWrapper.getList(mList.getId());
			setList(list);

            mListWindow.delayedDismiss(200);
		}

		public boolean onKey(View view, int keyCode,  KeyEvent event)
		{
			boolean consumed = false;

			// Left or right dismisses from any entry, and up only from the first entry, acting on
			// key press.
			if (mIsFirst && keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    mListWindow.dismiss();
					consumed = true;
				}
			}

			return consumed;

		}

	}

	protected void addItemForListWindow(ListWindow listWindow, ListInfo list, Typeface tf, boolean isFirst)
	{
		ListClickHandler handler = new ListClickHandler(list, listWindow, isFirst);
		// The handler serves as both click and key listener for the entry.
		listWindow.addItem(list.getTitle(), handler, handler, tf);
	}

    @Override
    public void onTitleClick(View view) {
        // Just ensure that any edit is committed

        clearAllEditing(false);
    }

    @Override
    public void onSubtitleClick(View view) {
        // Edits are committed before switching lists. The selector lists every known list, with
        // the current one in bold, followed by any entries the subclass adds.
        clearAllEditing(false);

        // Display the list selector
        boolean largeScreen = mPageLayout.isLargeScreenDevice();
        ListWindow listSelector = new ListWindow(CoziListItemsActivity.this, view, !largeScreen, largeScreen, false);

        List<ListInfo> lists = mProviderWrapper.getLists();

        if (lists != null) {
            ListIterator<ListInfo> iter = lists.listIterator();

            boolean first = true;

            while (iter.hasNext()) {
                Typeface tf = Typeface.DEFAULT;

                ListInfo list = iter.next();

                if (mList != null && mList.getId().equals(list.getId())) {
                    tf = Typeface.DEFAULT_BOLD;
                }

                addItemForListWindow(listSelector, list, tf, first);
                first = false;
            }
        }

        addAdditionalListWindowItems(listSelector);

        listSelector.show();

    }

	/**
	 * Hook for subclasses to append entries after the lists; empty here.
	 */
	protected void addAdditionalListWindowItems(ListWindow listSelector)
	{

	}

    /**
     * buttonEditList opens the organize-items screen, while buttonChange opens the list editor.
     */
    public void buttonEditList(View target)
    {
        organizeListItems();
    }

    public void buttonEmailList(View target)
    {
        emailList();
    }

    public void buttonChange(View target)
    {
        editList();
    }

    public void buttonOrganizeLists(View target)
    {
        organizeLists();
    }

    @Override
    public ResourceState.CoziDataType[] getDataTypes()
    {
        // The data types whose changes are relevant to this screen.
        //
        return new ResourceState.CoziDataType[] {mProviderWrapper.getListType()};
    }

    @Override
    public void dataUpdated()
    {
        // Reloads from the provider's default list, because setList has already emptied the
        // intent, then closes the shade that setupData may have opened.
        setupData(null, null);
        setWindowShade(false);
    }

    @Override
    protected void updateErrorDialogDismissed() {
        // Failures are cleared before reloading, so checkForErrors does not show the same failures
        // again.
        mProviderWrapper.clearFailedListUpdates();

        setupData(null, null);
    }


}
