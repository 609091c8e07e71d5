/*
 * Shows the items of one list from a provider and lets the user check them off, edit them inline,
 * add new ones from a footer box, delete completed ones, email the list and switch lists. A
 * subclass fills in layouts, activity classes and the provider in setupVars, then onResume calls
 * setupData, which picks a list and hands it to setList to wrap each item in a ModelWrapper and
 * fill the adapter. Each ModelWrapper keeps its row's edit state apart from the recycled row
 * views, and populateRow reapplies that state whenever a row is drawn. Provider writes go through
 * ProviderWrapper, which first commits pending inline edits and footer text. onPause hides the
 * keyboard and commits, and onSaveInstanceState and setList carry an open editor or footer focus
 * across recreation.
 */
package com.cyrazo.androidfree.activity;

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
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.data.ListProvider;
import com.cyrazo.androidfree.data.UpdateError;
import com.cyrazo.androidfree.model.ListInfo;
import com.cyrazo.androidfree.model.ListItem;
import com.cyrazo.androidfree.model.ListModel;
import com.cyrazo.androidfree.model.Model;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.AnalyticsUtils;
import com.cyrazo.androidfree.util.LogUtils;
import com.cyrazo.androidfree.util.StringUtils;
import com.cyrazo.androidfree.widget.CoziAlertDialog;
import com.cyrazo.androidfree.widget.CoziListTextView;
import com.cyrazo.androidfree.widget.EditableListView;
import com.cyrazo.androidfree.widget.ListWindow;
import com.cyrazo.androidfree.widget.QuickActionWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Base activity for a list screen, where T is the list model and S its item type; subclasses
 * supply setupVars and populateQuickActions, and organize screens subclass it as
 * OrganizeListItems.
 */
public abstract class CoziListItemsActivity<T extends ListModel<S>, S extends ListItem> extends CoziBaseListActivity {
    
	/**
	 * Log tag passed to LogUtils when no email activity can be found.
	 */
	private static final String LOG = "list_item";
    
    public static final String LIST_EDIT_ACTION = "com.cyrazo.androidfree.LIST_EDIT";
    public static final String ENABLE_ADD_ACTION = "com.cyrazo.androidfree.ENABLE_ADD";
    
    /**
     * Request codes for startActivityForResult; onActivityResult does not branch on them and
     * reloads data through setupData for any result.
     */
    protected static final int ACTIVITY_CREATE_ITEM                  = 1;
    protected static final int ACTIVITY_EDIT_ITEM                    = 2;
    protected static final int ACTIVITY_ORGANIZE_ITEMS = 3;
    public static final int ACTIVITY_ORGANIZE_LISTS = 4;
    protected static final int ACTIVITY_EDIT_LIST                    = 5;
    
    /**
     * Read once in onCreate for analytics and then removed from the intent, so a later onCreate
     * with the same intent does not track the entry again.
     */
    public static final String EXTRA_CREATION_CONTEXT = "ExtraCreationContext";
    
    /**
     * Bundle key for the adapter index of the row being edited inline; it is read back into
     * mInlineEditPosition.
     */
    public static final String SAVED_EDIT_KEY = "savededit";
    /**
     * Key used both in the saved-state bundle and in launching intents' extras to ask for the
     * footer add box to open.
     */
    public static final String ENABLE_ADD_KEY = "enableadd";
    
    /**
     * Saved so the offline update-error dialog is shown only once even when the activity is
     * recreated.
     */
    private static final String SHOWN_OFFLINE_UPDATE_ERROR_Key = "offlineUpdateError";
    
    /**
     * All provider access goes through this wrapper, whose write methods commit pending edits
     * before calling the provider.
     */
    protected CoziListItemsActivity<T,S>.ProviderWrapper mProviderWrapper;
    /**
     * Row layout inflated by the adapter; it must hold the touch area, text view, edit box and
     * checkbox ids that populateRow looks up.
     */
    protected int mRowLayoutId;
    /**
     * Zero means the screen has no footer add box; any other value is inflated once and added as
     * the list footer in setList.
     */
    protected int mFooterLayoutId = 0;
    protected int mToolbarLayoutId;
    protected int mNoListLabel;
    protected int mNoListButtonCaption;
    protected int mListContentLayoutId;
    /**
     * This and the two ids above are passed to setContentView in onCreate, so setupVars must set
     * them first.
     */
    protected int mListItemsLayoutId;
    /**
     * The list being shown, or null when no list exists; updateToolbarButtons and
     * updateListHeaderElements read it.
     */
    protected T mList;
    /**
     * Created once in setList and then cleared and refilled on later setList calls.
     */
    protected ArrayAdapter<CoziListItemsActivity<T,S>.ModelWrapper> mAdapter;
    protected View mFooterView = null;
    
    /**
     * Request to open the footer add box the next time setList runs; setList resets it to false.
     */
    protected boolean mEnableFooter = false;
    /**
     * Set when the add box gains focus through a touch or enableFooter; newItemHasFocus needs this
     * and real focus both, so focus reached by other means does not count.
     */
    protected boolean mFooterHasFocus = false;
    /**
     * Adapter index to reopen inline editing at, restored from saved state; -1 means none, and
     * setList consumes and resets it.
     */
    protected int mInlineEditPosition = -1;
    protected Class<? extends EditList<T, S>> mEditClass;
    protected Class<? extends OrganizeLists<T, S>> mOrganizeListsClass;
    protected Class <? extends OrganizeListItems<T, S>> mOrganizeClass;
    
    /**
     * Changes the whole item text to upper case when toCaps is true and to lower case otherwise,
     * so "Milk" becomes "MILK" or "milk" and the original mixed case is lost. The change is saved
     * through updateText, which commits other pending edits first, and then every row is redrawn.
     */
    protected void makeHeader(S li, Context context, boolean toCaps, String creationContext)
    {
    	String action = "Make Header";
        if(!toCaps)
        {
        	action = "Remove Header";
        }
        AnalyticsUtils.trackEvent(this, this.getAnalyticsBase() + " Change Header", new String[]{"Context", "Action"}, new String[]{AnalyticsUtils.makeCreationContext(creationContext), action});
    	
        if(toCaps)
        {
        	updateText(li, li.getText().toUpperCase());
        }
        else
        {
        	updateText(li, li.getText().toLowerCase());
        }
        
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Must assign the layout ids, the edit and organize activity classes, and call setProvider;
     * onCreate runs it before inflating the layout.
     */
    protected abstract void setupVars();
    
    protected void setProvider(ListProvider<T, S> provider)
    {
        this.mProviderWrapper = new ProviderWrapper(provider);
    }
    
    /**
     * Order matters: tracking and intent cleanup, authentication check, subclass setup, layout
     * inflation, then restoring edit and footer state that setList later applies.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        String creationContext = getIntent().getStringExtra(EXTRA_CREATION_CONTEXT);
        if(!StringUtils.isNullOrEmpty(creationContext))
        {
        	// Track the new entry into lists.
        	AnalyticsUtils.trackEventWithOrientationAndContext(this, AnalyticsUtils.getListViewToken(getAnalyticsBase()), creationContext);        	
        	// A copy of the intent without the creation-context extra replaces the original so
        	// later recreations do not count this entry again.
        	Intent newIntent = new Intent(getIntent());
        	newIntent.removeExtra(EXTRA_CREATION_CONTEXT);
        	setIntent(newIntent);
        }
        
        ActivityUtils.verifyAuthentication(this, true);   
        setupVars();
   
        // Uses the ids filled in by setupVars, so it cannot move above that call.
        setContentView(this.mListItemsLayoutId, this.mListContentLayoutId, this.mToolbarLayoutId);
        setupTitleBar();
        setupWindowShade();
        // Restored values are only held here; setList applies them once data is loaded in
        // onResume.
        if(icicle != null)
        {
            this.mInlineEditPosition = icicle.getInt(SAVED_EDIT_KEY, -1);
            this.mEnableFooter = icicle.getBoolean(ENABLE_ADD_KEY, false);
            this.mShownOfflineUpdateDialog = icicle.getBoolean(SHOWN_OFFLINE_UPDATE_ERROR_Key, false);
        }
    }
    
    /**
     * Saves the index of the first row found in edit mode; only when no row is editing does it
     * save whether the add box has focus, so a restore reopens at most one editor.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int editingRow = -1;
        if(this.mAdapter != null)
        {
            for(int ii = 0; ii < this.mAdapter.getCount(); ii++)
            {
            	ModelWrapper item = (ModelWrapper)this.mAdapter.getItem(ii);
                if(item.isEditing())
                {
                    editingRow = ii;
                    break;
                }
            }
        }
        
        if(-1 != editingRow)
        {
            outState.putInt(SAVED_EDIT_KEY, editingRow);
        }

        else if(newItemHasFocus())
        {
            outState.putBoolean(ENABLE_ADD_KEY, true);
        }
        
        outState.putBoolean(SHOWN_OFFLINE_UPDATE_ERROR_Key, this.mShownOfflineUpdateDialog);
    }
   
    /**
     * Each resume reloads from the intent's listId, itemId and enable-add extras; setList replaces
     * the intent with an empty one, so later resumes get null extras and setupData falls back to
     * the provider's default list.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        Intent intent = getIntent();
        String listId = null;
        String itemId = null;
        Bundle extras = intent.getExtras();
        if(extras != null) {
            listId = extras.getString("listId");
            itemId = extras.getString("itemId");
            this.mEnableFooter = extras.getBoolean(ENABLE_ADD_KEY, false);
        }
        
        setupData(listId, itemId);
    }
  
    /**
     * Saves the text of every row being edited and adds any footer text as a new item. With
     * activityClosing true, completeNewItem hides the keyboard, drops footer focus and, if it
     * added text, flags the footer to reopen on the next setList.
     */
    public void commitEdits(boolean activityClosing) {
        completeInlineEdits();
        completeNewItem(!activityClosing);
    }
    
    /**
     * Hides the soft keyboard for the edit box of each row view the loop finds and then for the
     * footer add box, using each view's window token.
     */
    protected void hideKeyboard() {
        ListView list = getListView();
        if(list != null)
        {
	        for(int ii = 0; ii < list.getCount(); ii++)
	        {
	            View row = list.getChildAt(ii);
	            if(row != null)
	            {
	                EditText edit = (EditText) row.findViewById(R.id.textview_edit);
	                if(edit != null)
	                {
	                    InputMethodManager imm = (InputMethodManager)getSystemService(
	                            Context.INPUT_METHOD_SERVICE);
	                    imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	                }
	            }
	        }
        }
        EditText edit = (EditText)getListView().findViewById(R.id.list_item_add);
        if(edit != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        }
    }
    
    /**
     * Keyboard and edits are handled before super.onPause so pending text reaches the provider
     * while the activity is still active.
     */
    @Override
    public void onPause() {
        hideKeyboard();
        commitEdits(true);
        super.onPause();
    }

    /**
     * Looks only at the first failed update. When offline with status code 599, the first time
     * sets the flag and shows the dialog, and later times clear the failures without a dialog;
     * every other failure shows dialog 101.
     */
    @Override
    public void checkForErrors()
    {
        this.mUpdateErrors = this.mProviderWrapper.getFailedListUpdates();
        if(this.mUpdateErrors != null && this.mUpdateErrors.size() > 0)
        {
        	UpdateError ue = this.mUpdateErrors.get(0);
        	boolean showDialog = true;
        	if(!this.mIsConnected && 599 == ue.getStatusCode())
        	{
        		if(this.mShownOfflineUpdateDialog)
        		{
        			showDialog = false;
        			this.mProviderWrapper.clearFailedListUpdates();
        		}
        		else
        		{
        			this.mShownOfflineUpdateDialog = true;
        		}
        	}
        	if(showDialog)
        	{
        		doDialogShow(101);
        	}
        }
    }
    
    /**
     * Ends edit mode on every row, committing changed text, then adds any footer text as a new
     * item. Returns true if any row was editing or the footer had text or focus, which lets
     * callers know a tap only closed an editor.
     */
    protected boolean clearAllEditing(boolean leaveKeyboard) {
        boolean anyEditsCleared = false;
        
        if(this.mAdapter != null)
        {
	        for(int ii = 0; ii < this.mAdapter.getCount(); ii++)
	        {
	        	ModelWrapper item = (ModelWrapper)this.mAdapter.getItem(ii);
	            if(item.finishEdit(leaveKeyboard))
	            {
	                anyEditsCleared = true;
	            }
	        }
        }
        
        if(mFooterView != null)
        {
            // Evaluated before completeNewItem, because that call empties the box and may drop the
            // focus flag.
            anyEditsCleared |= ((EditText)this.mFooterView).getText().length() > 0 || newItemHasFocus();
            completeNewItem(leaveKeyboard);
        }
        
        return anyEditsCleared;
    }  
    
    /**
     * Picks the list to show: the given id, else the provider's default id, else the first list
     * from getLists. For example, with a null id and a default id the provider cannot find, lists
     * [b, c] lead to b being shown.
     */
    protected void setupData(String listId, String itemId) {
        setWindowShade(false);

        if (listId == null) {
            listId = this.mProviderWrapper.getDefaultListId();
        }   
        
        T list = null;
        if(listId != null) {
            list = this.mProviderWrapper.getList(listId);
        }
        
        if(list == null)
        {
        	List<ListInfo> lists = this.mProviderWrapper.getLists();
        	// A null list collection empties the adapter, turns the window shade on and returns
        	// before the no-list area or toolbar logic below.
        	if(lists == null) {
        		if(mAdapter != null)
        		{
        			mAdapter.clear();
        		}
        		setWindowShade(true);
        		mPageLayout.setSubtitleVisibility(false);
        		updateToolbarButtons();
        		return;
        	}
        	else if(lists.size() == 0)
        	{
        		list = null;
        	}
        	else
        	{
        		list = this.mProviderWrapper.getList(lists.get(0).getId());
        	}
        }
    
        if(list != null) {
        	setList(list);
        	
    		setNoListAreaVisibility(false);
    		
	        // Scrolls to the row whose model id matches itemId; adapter positions equal list item
	        // indexes because setList wraps the items in order.
	        if(itemId != null)
	        {
	            List<Model> items = list.getItems();
	            if(items != null && items.size() > 0)
	            {
	                for(int ii = 0; ii < items.size(); ii++)
	                {
	                    if(itemId.equals(items.get(ii).getId()))
	                    {
	                        getListView().setSelection(ii);
	                        break;
	                    }
	                }
	            }
	        }
        }
        else
        {
            this.mList = null;
    	    updateNoListAreaCaptions();
    		setNoListAreaVisibility(true);
    		this.mProviderWrapper.setDefaultListId(null);
        }
        
        updateToolbarButtons();
    }

    /**
     * Email and check-all need at least one item; delete-checked needs at least one completed item
     * in the adapter; edit-list and the plus button need a list. Missing buttons are skipped.
     */
    private void updateToolbarButtons()
    {
        boolean enabled;
        int[] ids = {R.id.button_email_list, R.id.button_check_all};
        
        enabled = (this.mList != null && this.mList.getItems() != null && this.mList.getItems().size() > 0);
        
        for(int i = 0; i < ids.length; i++)
        {
        	View v = findViewById(ids[i]);
        	if(v != null)
        		v.setEnabled(enabled);
        }
        
        // The completed-item scan only runs when the list has items, so mAdapter is set by then
        // through setList.
        if(enabled)
        {
        	  enabled = false;
        	  for(int i = 0; i < this.mAdapter.getCount(); i++)
      	      {
        		  S item = this.mAdapter.getItem(i).getModel();
        		  if(item.isCompleted())
        		  {
        			  enabled = true;
        			  break;
        		  }
        	  }
        }
        
    	View v = findViewById(R.id.button_delete_checked);
    	if(v != null)
    		v.setEnabled(enabled);   
    	
    	v = findViewById(R.id.button_edit_list);
    	if(v != null)
    		v.setEnabled(this.mList != null);
    	
    	enabled = this.mList != null;
    	v = findViewById(R.id.plus_button);
    	if(v != null)
    		v.setEnabled(enabled);
    }
     
    /**
     * Holds one item's model and its edit state, which survive view recycling: whether the row is
     * editing, the unsaved text and whether it changed. mIsSelected and mMovePosition belong to
     * keyboard reordering on organize screens.
     */
    protected class ModelWrapper implements OnKeyListener, TextWatcher {
    	private boolean editing = false;
        private boolean changed = false;
        private String editedString = null;
        private boolean forceKeyboard = false;
        boolean mIsSelected = false;
        int mMovePosition = -1;
            
        private S mModel;
        
        public ModelWrapper(Model model) 
        {
            // Unchecked cast; the provider's list holds items of type S.
            mModel = (S)model;
        }
        
        public S getModel()
        {
            return mModel;
        }

        public boolean isEditing() 
        {
            return this.editing;
        }

        /**
         * Marks the row to open in edit mode with the keyboard the next time populateRow draws it;
         * used when restoring a saved editing row.
         */
        public void forceEditing()
        {
            this.editing = true;
            this.forceKeyboard = true;
            if(this.editedString == null){ 
            	this.editedString = this.getModel().getText();
            }
        }
        
        /**
         * Opens editing on the row's current edit box; the edited text starts as the model text
         * unless an earlier unsaved edit is still held.
         */
        private void startEditing(EditText edit, int position)
        {
            this.editing = true;
            if(this.editedString == null){ 
                this.editedString = this.getModel().getText();
            }

            enableEditMode(edit, true, position);
        }
        
        /**
         * Returns the unsaved edited text only after the user has changed it, so the row shows
         * that text instead of the model's until it is committed.
         */
        public String getOverrideString()
        {
            String overrideString = this.changed ? this.editedString : null;
            return overrideString;
        }
        
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s,
                int start, int count, int after) {
        }

        /**
         * Records text only while in edit mode, so edits to a recycled edit box for another row do
         * not mark this row changed.
         */
        public void onTextChanged(CharSequence s, int start,
                int before, int count) {
            if(this.editing){
                this.editedString = s.toString();
                this.changed = true;
            }
        }
        
        /**
         * Shows the edit box in front of the row text, filled with the edited text and with the
         * caret at its end, and hides the plain text view. Focus and the keyboard are requested in
         * a posted runnable so they happen after layout, and the keyboard request is repeated
         * after 1000 ms.
         */
        private void enableEditMode(final EditText edit, boolean showKeyboard, int position)
        {
            edit.bringToFront();
            edit.setText(this.editedString);
            edit.setOnKeyListener(this);
            edit.addTextChangedListener(this);
            edit.setVisibility(View.VISIBLE);
            
            if(showKeyboard)
            {
                // Set the scroll position so that the newly active
                // edit box is in view.
                EditableListView list = (EditableListView)getListView();
                list.setScrollPosition(position);
            }

            edit.setSelection(this.editedString.length(), this.editedString.length());

            // The text view is a sibling of the edit box, so it is looked up through their common
            // parent.
            View textView = (View)edit.getParent();
            textView = textView.findViewById(R.id.textview);
            textView.setVisibility(View.INVISIBLE);
            
            edit.post(new Runnable(){
                public void run(){
                    edit.requestFocus();
                    if(showKeyboard)
                    {
                        InputMethodManager imm = (InputMethodManager)getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                        
                        edit.postDelayed(new Runnable(){public void run(){
                            InputMethodManager imm = (InputMethodManager)getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                        }}, 1000);
                    }
                }
            });
        }
            
        /**
         * Called from the adapter's getView for every row drawn, including recycled views, so it
         * resets text, style, edit box, checkbox and listeners each time rather than relying on
         * the view's old state.
         */
        public void populateRow(View row, final int position) {
            View touchArea = row.findViewById(R.id.list_item_touch_area);
            
            CoziListTextView tv = (CoziListTextView)touchArea.findViewById(R.id.textview);
            tv.setTextAppearance(CoziListItemsActivity.this, R.style.CoziText);
            tv.setItemText(this.getModel(), this.getOverrideString());
            tv.setVisibility(View.VISIBLE);
            
            EditText edit = (EditText)touchArea.findViewById(R.id.textview_edit);
            if(edit != null){
                // forceKeyboard is cleared after use, so only the first redraw after forceEditing
                // scrolls the row into view and shows the keyboard.
                if(this.editing){
                    enableEditMode(edit, this.forceKeyboard, position);
                    this.forceKeyboard = false;
                }
                else{
                    edit.setVisibility(View.INVISIBLE);
                }
            }
            
            CheckBox cb = (CheckBox)touchArea.findViewById(R.id.checkbox);
            if (mUseGrayNav)
			{
            	cb.setButtonDrawable(R.drawable.list_checkbox_gray);
            	CobrandProvider cp = CobrandProvider.getInstance(CoziListItemsActivity.this);
				ActivityUtils.setBackgroundHighlight(cp, tv);
			}
            
            // This listener is replaced by the one set further down for non-header rows; header
            // rows outside organize screens keep it.
            ListItemClickListener listener = new ListItemClickListener(this, cb, tv, position);
            cb.setOnClickListener(listener);
            
            View grabber = row.findViewById(R.id.grab_handle);
            // Only row layouts with a grab handle take part in keyboard reordering; other screens
            // skip this block.
            if(grabber != null)                                                                                  
            {
               // Redraws the highlight for the row that was moved into this position while
               // selected.
               if(this.mMovePosition == position && this.mIsSelected)
               {
                 row.setBackgroundResource(R.drawable.dialog_bg_selected);                            
               }
               else
               {                    
                 row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
               }
               
                grabber.setOnKeyListener(new OnKeyListener() {

                public boolean onKey(View v, int keyCode, KeyEvent event) 
                {
                	boolean handled = false;
                    // Enter or center on key-up toggles selection; deselecting saves the new order
                    // through updateSequence.
                    if((keyCode==KeyEvent.KEYCODE_ENTER || keyCode==KeyEvent.KEYCODE_DPAD_CENTER) && event.getAction()==KeyEvent.ACTION_UP)
                    {
                       if(mIsSelected)
                       {                        
                         ((OrganizeListItems<T,S>)CoziListItemsActivity.this).updateSequence();
                         row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                       }
                       else
                       {                       
                         row.setBackgroundResource(R.drawable.dialog_bg_selected);
                       }
                       mIsSelected = !mIsSelected;
                       handled = true;
                    }
                    else if(mIsSelected && keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                       // Moves the item one row down by removing and reinserting it, for example
                       // from index 2 to 3 in a five-row list, with mMovePosition set to 3. On the
                       // last row there is nowhere to go, so selection ends and the order is
                       // saved.
                       if(mAdapter.getCount() > (position+1))
                       {
                          ModelWrapper item = mAdapter.getItem(position);
                          mAdapter.remove(item);
                          mAdapter.insert(item, (position+1));
                          mMovePosition = position + 1;
                       }
                       else{
                         ((OrganizeListItems<T,S>)CoziListItemsActivity.this).updateSequence();
                         mIsSelected = false;
                         row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                       }
                    }
                    else if(mIsSelected && keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN){
                       // Same move upward; at index 0 selection ends and the order is saved
                       // instead.
                       if(position > 0)
                       {
                          ModelWrapper item = mAdapter.getItem(position);
                          mAdapter.remove(item);
                          mAdapter.insert(item, (position-1));
                          mMovePosition = position - 1;
                       }
                       else{
                         ((OrganizeListItems<T,S>)CoziListItemsActivity.this).updateSequence();
                         mIsSelected = false;
                         row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                       }
                    }
                    else if(mIsSelected && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && event.getAction() == KeyEvent.ACTION_DOWN){
                       ((OrganizeListItems<T,S>)CoziListItemsActivity.this).updateSequence();
                       mIsSelected = false;
                       row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    }
                    return handled;
                }

              });
            }
            
            touchArea.setOnLongClickListener(listener);
            tv.setOnKeyListener(listener);
            
            // Header rows are bold and have no checkbox, except on organize screens, where they
            // stay bold but show a checkbox.
            if(this.getModel().isHeader() && !(CoziListItemsActivity.this instanceof OrganizeListItems)) {
                tv.setTextAppearance(CoziListItemsActivity.this, R.style.CoziBoldText);
                cb.setVisibility(View.GONE);
            }
            else {
                if(this.getModel().isHeader()) {
                    tv.setTextAppearance(CoziListItemsActivity.this, R.style.CoziBoldText);
                }
                cb.setVisibility(View.VISIBLE);

                cb.setChecked(this.getModel().isCompleted());

                cb.setOnClickListener(new ListItemClickListener(this, (CheckBox)cb, 
                        (CoziListTextView)tv, position));
            }
        }
        
        /**
         * Commits changed text and, if the row view is on screen, swaps the plain text back in
         * front of the edit box and stops listening to it. Returns true only when the row was
         * editing.
         */
        public boolean finishEdit(boolean leaveKeyboard)
        {
            boolean editCleared = false;

            if(this.editing)
            {
                commitChanges();

                ListView list = getListView();
                final int position = CoziListItemsActivity.this.mAdapter.getPosition(this);
                // Child views are indexed from the first visible row, so adapter position 12 with
                // first visible 10 is child 2; a row scrolled off gives null and its views are
                // left alone.
                View row = list.getChildAt(position - list.getFirstVisiblePosition());
                if(row != null)
                {
                    View newTextView = row.findViewById(R.id.textview);
                    final EditText edit = (EditText) row.findViewById(R.id.textview_edit);
                    edit.removeTextChangedListener(this);
                    
                    // Hiding the keyboard is posted so it runs after the current event has been
                    // handled.
                    if(!leaveKeyboard)
                    {
                        edit.post(new Runnable()
                        {
                            public void run()
                            {
                                InputMethodManager imm = (InputMethodManager)getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                            }
                        });
                    }
    
                    newTextView.bringToFront();
                    newTextView.setVisibility(View.VISIBLE);
                    edit.setVisibility(View.INVISIBLE);
                }

                editCleared = true;
            }

            this.editing = false;
            return editCleared;
        }
        
        /**
         * Saves edited text to the model and provider, or deletes the item when the text was
         * cleared to empty. The changed flag is cleared first, so a nested commit during the
         * provider call does not save the same edit again.
         */
        public void commitChanges() {
            if(this.changed)
            {
                this.changed = false;
                ListView list = getListView();
                int position = CoziListItemsActivity.this.mAdapter.getPosition(this);
                if(editedString.length() == 0) {
                	// Relies on the list's item index matching this wrapper's adapter position,
                	// which setList and addListItem keep in the same order.
                	CoziListItemsActivity.this.mList.removeItem(position);
                	CoziListItemsActivity.this.mAdapter.remove(this);
                	CoziListItemsActivity.this.mProviderWrapper.deleteListItem(this.getModel(), true, true);
                }
                else {
                	this.getModel().setText(this.editedString);
                	CoziListItemsActivity.this.mProviderWrapper.updateListItem(this.getModel(), true);

                    View row = list.getChildAt(position - list.getFirstVisiblePosition());
                    if(row != null)
                    {
                        CoziListTextView tv = (CoziListTextView)row.findViewById(R.id.textview);
                        tv.setItemText(this.getModel(), this.getOverrideString());
                    }
                 }
            }
        }

        /**
         * Keeps focus in the edit box: left at the start and right at the end are consumed, up and
         * down are always consumed, and Enter or center ends editing on key-up while both of its
         * key events are consumed.
         */
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = false;
            EditText edit = (EditText)v; 
            switch(keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if(edit.getSelectionStart() == 0 && edit.getSelectionEnd() == edit.getSelectionStart())
                    {
                        // It's a left key and we are at the start of the line,
                        // so consume it to keep focus in the edit box.
                        handled = true;
                        break;
                    }
                    handled = false;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if(edit.getSelectionEnd() == edit.getText().length() && edit.getSelectionEnd() == edit.getSelectionStart())
                    {
                        // It's a right key, and we're at the end of the line,
                        // so consume it to keep focus in the edit box.
                        handled = true;
                        break;
                    }
                    handled = false;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if(event.getAction() == KeyEvent.ACTION_UP)
                    {
                        finishEdit(false);
                    }
                    handled = true;
                    break;
            }
            
            return handled;
        }
    }
    
    /**
     * Needs mList to be set when the list-name label exists.
     */
    void setTitle() {
        TextView listName = (TextView)findViewById(R.id.label_list_name);
        if(listName != null)
        {
            listName.setText(this.mList.getTitle());
        }
    }
    
    /**
     * Fills the no-list message and button from the resource ids set in setupVars.
     */
    protected void updateNoListAreaCaptions() {
        View noListArea = findViewById(R.id.no_list_area);
        if(noListArea != null)
        {
            ((TextView)noListArea.findViewById(R.id.no_list_label)).setText(getResources().getString(mNoListLabel));
            ((Button)noListArea.findViewById(R.id.no_list_button)).setText(getResources().getString(mNoListButtonCaption));
        }
    }
    
    /**
     * Shows either the no-list area or the list with its header row, header line and toolbar.
     * Large screens keep the subtitle hidden in both states. Layouts without a no-list area are
     * left unchanged.
     */
    protected void setNoListAreaVisibility(boolean visible) {
    	int noListVisibility = visible ? View.VISIBLE : View.GONE;
    	int otherVisibility = visible ? View.GONE : View.VISIBLE;

    	if(findViewById(R.id.no_list_area) != null)
        {
    		findViewById(R.id.no_list_area).setVisibility(noListVisibility);
        	findViewById(android.R.id.list).setVisibility(otherVisibility);
        	
        	View tabletHeader = findViewById(R.id.list_content_header_row);
        	if(tabletHeader != null)
        	{
        		tabletHeader.setVisibility(otherVisibility);
        	}

        	View tabletLine = findViewById(R.id.list_header_line);
        	if(tabletLine != null)
        	{
        		tabletLine.setVisibility(otherVisibility);
        	}

        	this.mPageLayout.setToolbarVisibility(!visible);
            if(this.mPageLayout.isLargeScreenDevice())
        	{
        		this.mPageLayout.setSubtitleVisibility(false);
        	}
            else
            {
            	this.mPageLayout.setSubtitleVisibility(!visible);
            }
        }
    }
    
    /**
     * Returns the cobrand rule color whatever isList is.
     */
    protected int getListColor(boolean isList) {
        CobrandProvider cobrandProvider = CobrandProvider.getInstance(this);
        int color = cobrandProvider.getRuleColor();
        
        return color;
    }
    
    /**
     * Empty hook that updateListHeaderElements calls; subclasses may draw an owner marker.
     */
    protected void setOwnerDot() {
    }
     
    /**
     * Makes list the shown list and the provider's default, rebuilds the row wrappers, reuses the
     * adapter or builds it with the footer once, and then applies a pending inline edit, a footer
     * request or the old scroll position.
     */
    private void setList(T list) {
        this.mList = list;
        String listId = this.mList.getId();        
        this.mProviderWrapper.setDefaultListId(listId);

        // Clears the launching intent so the next onResume does not reapply the same listId,
        // itemId or enable-add extras.
        setIntent(new Intent());
        
        // Read before the adapter is refilled so the same scroll position can be restored below.
        int firstVisible = getListView().getFirstVisiblePosition();
        // Lets the edit boxes inside rows take focus instead of the list taking it.
        getListView().setItemsCanFocus(true);
        
        List<Model> items = mList.getItems();
        ArrayList<ModelWrapper> wrappedItems = new ArrayList<ModelWrapper>();
        
        for(int ii = 0; ii < items.size(); ii++) {
            wrappedItems.add(new ModelWrapper(items.get(ii)));
        }
        
        if(mAdapter != null) {
            mAdapter.clear();

            for(ModelWrapper mod : wrappedItems) {
                mAdapter.add(mod);
            }
            
            mAdapter.notifyDataSetChanged();
        }
        else
        {
            mAdapter = new ArrayAdapter<ModelWrapper>(this, this.mRowLayoutId, wrappedItems) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    View row = convertView;
                    
                    if(row == null)
                    {
                        LayoutInflater inflater = getLayoutInflater();
                        row = inflater.inflate(mRowLayoutId, parent, false);
                    }
                    
                    populateRow(row, position, getItem(position));
                    return row;
                }
            };
            
            // Adds the footer only when the list has none yet, so an adapter rebuilt for the same
            // ListView does not get a second add box.
            if(mFooterLayoutId != 0 && getListView().getFooterViewsCount() == 0)
            {
                mFooterView = getLayoutInflater().inflate(mFooterLayoutId, null);
                // Keys in the add box: right at the end of the text is consumed, up adds the typed
                // item on key-down but is not consumed so focus can move up, down is consumed
                // because nothing lies below, and Enter or center adds the item on key-up.
                mFooterView.findViewById(R.id.list_item_add).setOnKeyListener(new OnKeyListener(){
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean handled = false;
                        TextView textView = (TextView)v;
                        switch(keyCode)
                        {
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                if(textView.getSelectionEnd() == textView.getText().length() && textView.getSelectionEnd() == textView.getSelectionStart())
                                {
                                    // It's a right key, and we're at the end of the line,
                                    // so consume it to keep focus in the edit box.
                                    handled = true;
                                    break;
                                }
                                handled = false;
                                break;
                            case KeyEvent.KEYCODE_DPAD_UP:
                                if(event.getAction() == KeyEvent.ACTION_DOWN){
                                	completeNewItem(true);
                                }
                                handled = false;
                                break;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                handled = true;
                                break;
                            case KeyEvent.KEYCODE_ENTER:
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                                if(event.getAction() == KeyEvent.ACTION_UP)
                                {
                                    completeNewItem(true);
                                }
                                handled = true;
                                break;
                        default:
                            break;
                        }
                        return handled;
                    }
                });
                
                ((EditText)mFooterView.findViewById(R.id.list_item_add)).setOnTouchListener(new OnTouchListener(){
                    // Scrolls the add box into view on touch; if it is still empty, other edits
                    // are closed first. Returning false lets the edit box handle the touch
                    // normally.
                    public boolean onTouch(View v, MotionEvent event) {
                        // Set the scroll position so that the add field is in view.
                        EditableListView list = (EditableListView)getListView();
                        list.setScrollPosition(getListView().getCount()-1);

                        CharSequence newItemText = ((TextView)v).getText();
                        if(newItemText.length() == 0)
                        {
                            // Before a user types anything into the new item edit box, 
                            // clear any other editing from elsewhere in the list.
                            clearAllEditing(true);
                            mFooterHasFocus = true;
                        }
                        return false;
                    }
                });

                getListView().addFooterView(mFooterView);
            }
            
            setListAdapter(mAdapter);
        }

        // A restored inline edit takes precedence over opening the footer, and either one takes
        // precedence over restoring the scroll position.
        if(-1 != this.mInlineEditPosition)
        {
            // The saved index must be below the adapter count, which holds when the same list is
            // reloaded unchanged.
            mAdapter.getItem(this.mInlineEditPosition).forceEditing();
        }
        else if(this.mEnableFooter)
        {
            enableFooter();
        }
        else
        {
            getListView().setSelection(firstVisible);
        }
        
        this.mInlineEditPosition = -1;
        this.mEnableFooter = false;

        updateListHeaderElements();
    }

    /**
     * True only when the add box exists, has focus and gained it through a touch or enableFooter.
     */
    protected boolean newItemHasFocus()
    {
        EditText edit = (EditText)getListView().findViewById(R.id.list_item_add);
        return  edit != null && edit.hasFocus() && mFooterHasFocus;
    }
    
    /**
     * Adds the trimmed footer text as a new item, so "  eggs " becomes "eggs" and blank text adds
     * nothing. With retainKeyboard false the keyboard is hidden and the footer is flagged to
     * reopen; otherwise focus returns to the box for the next entry.
     */
    protected void completeNewItem(boolean retainKeyboard)
    {
        EditText editView = (EditText)getListView().findViewById(R.id.list_item_add);
        if(editView != null)
        {
            String trimmedText = editView.getText().toString().trim();
            if(trimmedText.length() > 0)
            {
                // Emptied before addListItem because the provider wrapper calls commitEdits, which
                // comes back here; the empty box stops that nested call from adding the text
                // again.
                editView.setText("");
                addListItem(trimmedText, !retainKeyboard);
                if(!retainKeyboard){
                    mEnableFooter = true;
                }
            }
            editView.clearFocus();
            if(!retainKeyboard)
            {
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editView.getWindowToken(), 0);
                mFooterHasFocus = false;
            }
            else{
                editView.requestFocus();
            }
        }
    }
    
    /**
     * Appends through the provider with index -1 and adds a wrapper at the end of the adapter.
     * When reEnableFooter is false the add box is opened again for the next entry; when true it is
     * left to the mEnableFooter flag.
     */
    protected void addListItem(CharSequence listItemText, boolean reEnableFooter)
    {
        Model newModel = this.mProviderWrapper.addListItem(this.mList, listItemText.toString(), -1);
        if(newModel != null)
        {
            mAdapter.add(new ModelWrapper(newModel));
            if(!reEnableFooter)
                enableFooter();
        }
        updateToolbarButtons();
    }
    
    /**
     * Hook that returns null here.
     */
    protected ListItem createNewTempModel(Model parent, String newItemName) {
        return null;
    }
    
    /**
     * Needs mList to be non-null; large screens also drop row dividers and put a lists header
     * above the pane.
     */
    protected void updateListHeaderElements() {
        this.mPageLayout.setSubtitle(this.mList.getTitle(), true);
        setTitle();
        setOwnerDot();
        if(mPageLayout.isLargeScreenDevice()) {
            getListView().setDividerHeight(0);
            addListsToFrameHeader();
        }
        if(findViewById(R.id.list_header_line) != null) {
            findViewById(R.id.list_header_line).setBackgroundColor(getListColor(false));
        }
        updateToolbarButtons();
    }
  
    /**
     * Adds a header above the pane with the Lists label beside an arrow and the cobrand highlight.
     */
    protected void addListsToFrameHeader() {
        View abovePaneView = mPageLayout.setAbovePaneView(R.layout.list_frame_header, true);

        TextView tv = (TextView)abovePaneView.findViewById(R.id.subtitle_text);
        TextView tvArrow = (TextView)abovePaneView.findViewById(R.id.subtitle_arrow);
        ActivityUtils.setTextBesideArrow(this, tv, tvArrow, getString(R.string.label_lists), mPageLayout.isLargeScreenDevice(), true);
        
        CobrandProvider cp = CobrandProvider.getInstance(this);
        ActivityUtils.setBackgroundHighlight(cp, tv);
    }
    
    /**
     * Hook between the adapter and the wrapper so subclasses can change how a row is drawn.
     */
    protected void populateRow(View row, int position, ModelWrapper w) {
        w.populateRow(row, position);
    }
    
    /**
     * With the no-list area showing, the plus button creates a list; otherwise it opens the add
     * box. The layout must contain the no-list area.
     */
    public void onAddClick(View v) {
        if(findViewById(R.id.no_list_area).getVisibility() == View.VISIBLE) {
            createList("No List Experience");
        }
        else {
           enableFooter();
        }
    }
    
    /**
     * Commits changed text on every row but leaves rows in edit mode, unlike clearAllEditing.
     */
    protected void completeInlineEdits() {
        if(this.mAdapter != null) {
            for(int ii = 0; ii < this.mAdapter.getCount(); ii++)
            {
            	ModelWrapper item = this.mAdapter.getItem(ii);
                item.commitChanges();
            }
        }
    }
    
    /**
     * Opens the footer add box: closes other edits while keeping the keyboard, scrolls to the last
     * row, and then in a posted runnable sends a synthetic down and up touch at (0,0) so the box
     * reacts as if tapped, focuses it, sets the focus flag and shows the keyboard, repeating the
     * request after 1000 ms.
     */
    protected void enableFooter()
    {
        // Clear all other edits
        clearAllEditing(true);
        
        // Set the scroll position so that the add field is in view.
        EditableListView list = (EditableListView)getListView();
        list.setScrollPosition(getListView().getCount()-1);
        
        getListView().setSelection(getListView().getCount()-1);
        // Simulate a touch on the edit box so that the keyboard shows.
        final EditText edit = (EditText)getListView().findViewById(R.id.list_item_add);
        if(edit != null)
        {
            edit.post(new Runnable(){public void run(){
                long timeForEvent = SystemClock.uptimeMillis();
                edit.dispatchTouchEvent(MotionEvent.obtain(timeForEvent,
                        timeForEvent, MotionEvent.ACTION_DOWN, 0, 0, 0));
                edit.dispatchTouchEvent(MotionEvent.obtain(timeForEvent + 1,
                        timeForEvent + 1, MotionEvent.ACTION_UP, 0, 0, 0));
                
                edit.requestFocus();
                mFooterHasFocus = true;
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                
                edit.postDelayed(new Runnable(){public void run(){
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                }}, 1000);
            }});
        }
    }
    
    public void buttonCreateList(View v) {
        createList("No List Experience");
    }

    /**
     * Hook that returns null here.
     */
    public View getListRow(ListItem item)
    {
        return null;
    }
    
    protected void refreshList() {
        this.mProviderWrapper.refreshList();
    }

    /**
     * Passes mEditClass to the createList overload, so setupVars must set it.
     */
    public void createList(String creationContext) {
        createList(mEditClass, creationContext);
    }
    
    /**
     * Starts inline editing only if the row view exists after the selection; a row that is not a
     * child view at this point is left unedited.
     */
    protected void editItem(int position) {
        AnalyticsUtils.trackEvent(this, this.getAnalyticsBase() + " Edit Item");
        ListView list = getListView();
        list.setSelection(position);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if(row != null) {
            this.mAdapter.getItem(position).startEditing((EditText)row.findViewById(R.id.textview_edit), position);
        }
    }

	/**
	 * Passes skipCommits false, so other pending inline and footer edits are committed before this
	 * item is saved.
	 */
	protected void updateText(S item, String editedText) {
		item.setText(editedText);
	    this.mProviderWrapper.updateListItem(item, false);
	}
	
	/**
	 * Removes the item from the model by position and from the provider with startService true,
	 * then reloads through setupData(null, null), which finds this list again as the default.
	 */
	protected void deleteItem(S item, int position) {
        this.mList.removeItem(position);
        this.mProviderWrapper.deleteListItem(item, false, true);
        setupData(null, null);
    }
    
    /**
     * The edit activity gets the list id, and its result reloads the data through
     * onActivityResult.
     */
    protected void editList() {
        if(this.mList != null) {
            Intent i = new Intent(this, mEditClass);
            i.putExtra("listId", this.mList.getId());
            startActivityForResult(i, ACTIVITY_EDIT_LIST);
        }
    }

    protected void organizeListItems() {
        if(this.mList != null) {
            Intent i = new Intent(this, mOrganizeClass);
            i.putExtra("listId", this.mList.getId());
            startActivityForResult(i, ACTIVITY_ORGANIZE_ITEMS);
        }
    }
     
    /**
     * Deletes completed items only after the user confirms in the dialog.
     */
    protected void deleteChecked(final String creationContext)
    {
        CoziAlertDialog dialog = new CoziAlertDialog(this, true);
        dialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler()
        {
			@Override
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
    
    /**
     * Walks the adapter from the end so removals do not shift indexes still to be visited; with
     * [done, open, done] it removes index 2, keeps 1, removes 0. Each delete passes startService
     * false, and one updateComplete call follows when anything was removed.
     */
    protected void deleteCheckedItems(String creationContext) {
        boolean removedItem = false;
        AnalyticsUtils.trackEventWithCreationContext(this, this.getAnalyticsBase() + " Deleted Checked Items", creationContext);
        
        for(int ii = (this.mAdapter.getCount()-1); ii >= 0; ii--) {
        	ModelWrapper item = this.mAdapter.getItem(ii);
            if(item.getModel().isCompleted()) {
                removedItem = true;
                this.mList.removeItem(ii);
                this.mAdapter.remove(item);
                this.mProviderWrapper.deleteListItem(item.getModel(), true, false);
            }
        }
        
        if(removedItem){
            this.mProviderWrapper.updateComplete();
            updateToolbarButtons();
        }
    }

    /**
     * Sends the list as an email: the subject is "<short app name>: <title> list" and the body is
     * a welcome line for the list type, the bold title, then one line per item from getEmailText.
     */
    protected void emailList() {
        AnalyticsUtils.trackEvent(this, this.getAnalyticsBase() + " Email");
        
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.addFlags(0x00080000);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name_short)+": " + this.mList.getTitle() + " list");
        sendIntent.setType("message/rfc822");
        
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(getResources().getString(R.string.email_list_welcome, getResources().getString(this.mList.getListTypeId())));
        
        sb.append("\n\n");
        sb.append(Html.fromHtml("<b>"+this.mList.getTitle()+"</b>"));
        sb.append("\n");
        for(Model item : this.mList.getItems()) {
            ListItem listItem = (ListItem)item;
            sb.append("\n");
            sb.append(listItem.getEmailText(this));
        }

        sendIntent.putExtra(Intent.EXTRA_TEXT, sb.subSequence(0, sb.length()));
        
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
  
    public void organizeLists() {
        Intent i = new Intent(this, mOrganizeListsClass);
        startActivityForResult(i, ACTIVITY_ORGANIZE_LISTS);
        AnalyticsUtils.trackEvent(this, AnalyticsUtils.getListOrganizeLists(this.getAnalyticsBase()));
    }
    
    protected void onItemChecked()
    {
    	updateToolbarButtons();
    }
    
    /**
     * Adopts a returned intent that has extras so setupData can use its list and item ids;
     * otherwise the default list is reloaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        String listId = null;
        String itemId = null;
        if(intent != null && intent.getExtras() != null) {
            setIntent(intent);
            listId = intent.getExtras().getString("listId");
            itemId = intent.getExtras().getString("itemId");
        }
        
        setupData(listId, itemId);
        setupTitleBar();
    }
   
    /**
     * The same handler serves clicks and keys for this entry; isFirst lets up on the first entry
     * close the window.
     */
    protected void addItemForListWindow(ListWindow listWindow, ListInfo listInfo, Typeface tf, boolean isFirst) {
        ListClickHandler lch = new ListClickHandler(listInfo, listWindow, isFirst);
        listWindow.addItem(listInfo.getTitle(), lch, lch, tf);
    }
    
    /**
     * A title tap ends all inline editing and hides the keyboard.
     */
    @Override
    public void onTitleClick(View v) {
        clearAllEditing(false);
    }
    
    /**
     * Opens a popup of all lists with the shown one in bold, after ending all editing; subclasses
     * can append entries through addAdditionalListWindowItems.
     */
    @Override
    public void onSubtitleClick(View v) {
        clearAllEditing(false);

        boolean isLargeScreen = mPageLayout.isLargeScreenDevice();
        ListWindow listSelector = new ListWindow(this, v, !isLargeScreen, isLargeScreen, false);
       
        // get all lists and set value and click handlers
        List<ListInfo> lists = this.mProviderWrapper.getLists();
        if(lists != null) {
            ListIterator<ListInfo> iter = lists.listIterator();
            
            boolean isFirst = true;
            while(iter.hasNext()) {
                Typeface tf = Typeface.DEFAULT;
                ListInfo li = iter.next();
                
                // Show the currently displayed list in bold.
                if(this.mList != null && this.mList.getId().equals(li.getId())) {
                    tf = Typeface.DEFAULT_BOLD;
                }
                
                addItemForListWindow(listSelector, li, tf, isFirst);
                
                isFirst = false;
            }
        }
        
        addAdditionalListWindowItems(listSelector);
        
        listSelector.show();
    }
    
    /**
     * Empty hook for extra entries in the list selector.
     */
    protected void addAdditionalListWindowItems(ListWindow listWindow) {
    }

    /**
     * Opens the organize-items screen.
     */
    public void buttonEditList(View v) {
        organizeListItems();
    }

    public void buttonEmailList(View v) {
        emailList();
    }

    /**
     * Opens the list edit screen.
     */
    public void buttonChange(View v) {
        editList();
    }
    
    public void buttonOrganizeLists(View v) {
        organizeLists();
    }
    
    /**
     * Reports the single data type of this screen's provider.
     */
    public ResourceState.CoziDataType[] getDataTypes() {
        return new ResourceState.CoziDataType[] { this.mProviderWrapper.getListType() };
    }

    /**
     * Reloads the default list when data changes and turns off the window shade.
     */
    public void dataUpdated() {
        setupData(null, null);
        setWindowShade(false);
    }
    /**
     * Clears the failures so checkForErrors does not show them again, then reloads.
     */
    @Override
    protected void updateErrorDialogDismissed()
    {
        mProviderWrapper.clearFailedListUpdates();
        setupData(null, null);
    }
   
    /**
     * Fills the quick-action window shown on a long press or Enter on a row.
     */
    protected abstract void populateQuickActions(CoziListItemsActivity<T,S>.ModelWrapper item, int position, QuickActionWindow qa);
    
    /**
     * Passes calls to the provider; each write first calls commitEdits(false) so unsaved typing
     * and footer text reach the provider before the change, unless skipCommits is true for callers
     * already inside a commit.
     */
    protected class ProviderWrapper {
        protected ListProvider<T, S> mProvider;
        
        public ProviderWrapper(ListProvider<T, S> provider) {
            mProvider = provider;
        }
        
        public void updateListItem(S listItem, boolean skipCommits) {
            if (skipCommits == false) {
                commitEdits(false);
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
        
        /**
         * Committing first can itself add the footer text, so a call from completeNewItem depends
         * on the box being emptied before it.
         */
        public S addListItem(T list, String label, int index) {
            commitEdits(false);
            
            return mProvider.addListItem(list, label, index);
        }
        
        public void refreshList() {
            commitEdits(false);
            
            mProvider.refreshList();
        }
        
        public void deleteListItem(S item, boolean skipCommits, boolean startService) {
            if (!skipCommits) {
                commitEdits(false);
            }
            
            mProvider.deleteListItem(item, startService);
        }
        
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
            commitEdits(false);
            mProvider.updateListItemOrder(list);
        }
        
        public void deleteList(T list) {
            commitEdits(false);
            mProvider.deleteList(list);
        }
        
        public String getWidgetListId(int widgetId) {
            return mProvider.getWidgetListId(widgetId);
        }
    }
    
    /**
     * Switches the screen to the clicked list.
     */
    protected class HeaderListClickHandler implements OnClickListener {
        ListInfo mList;
        
        public HeaderListClickHandler(ListInfo listInfo) {
            mList = listInfo;
        }

        public void onClick(View v) {
            T list = mProviderWrapper.getList(mList.getId());
            setList(list);
        }
    }
    
    /**
     * A click switches to the chosen list and closes the popup after 200 ms; left, right, or up on
     * the first entry closes it at once on key-down.
     */
    protected class ListClickHandler implements OnClickListener, OnKeyListener {
        ListInfo mList;
        ListWindow mListWindow;
        boolean mIsFirst;
        
        public ListClickHandler(ListInfo listInfo, ListWindow listWindow, boolean isFirst) {
            mList = listInfo;
            mListWindow = listWindow;
            mIsFirst = isFirst;
        }

        public void onClick(View v) {
            T list = mProviderWrapper.getList(mList.getId());
            setList(list);
            mListWindow.delayedDismiss(200);
        }
        
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = false;
            
            if((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || (keyCode == KeyEvent.KEYCODE_DPAD_UP && mIsFirst)) && event.getAction() == KeyEvent.ACTION_DOWN) {
                mListWindow.dismiss();
                handled = true;
            }
            
            return handled;
        }
    }

    /**
     * Handles checking a row off and opening its quick actions; it captures the row's wrapper,
     * checkbox, text view and position when the row is drawn.
     */
    protected class ListItemClickListener implements OnClickListener, OnLongClickListener, OnKeyListener {
        private ModelWrapper mItem;
        private int mPosition;
        private CheckBox mCheckBox;
        private CoziListTextView mTextView;

        public ListItemClickListener(ModelWrapper item, CheckBox checkBox, CoziListTextView textView, int position) {
            mItem = item;
            mPosition = position;
            mCheckBox = checkBox;
            mTextView = textView;
        }
        
        public void onClick(View v) {
            // Headers are ignored except on organize screens, and clicks on a row being edited are
            // ignored unless they come from the checkbox.
            if (((!mItem.getModel().isHeader()) || (CoziListItemsActivity.this instanceof OrganizeListItems) )&& (!mItem.isEditing() || (v instanceof CheckBox))){
                clearAllEditing(false);
                if(v instanceof CheckBox == false)
                {
                    // A clicked checkbox has already toggled itself, so only clicks on other views
                    // flip it here.
                    mCheckBox.setChecked(!mCheckBox.isChecked());
                }
                    
                mItem.getModel().setCompleted(mCheckBox.isChecked());
                mTextView.setItemText(mItem.getModel(), mItem.getOverrideString());

                onItemChecked();
                // Saves the new completed state with skipCommits false, so other pending edits are
                // committed first.
                mProviderWrapper.updateListItem(mItem.getModel(), false);
            }
        }
        
        /**
         * Enter or center on key-up opens the quick actions, the same as a long press.
         */
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                    && event.getAction() == KeyEvent.ACTION_UP)
            {
                return onLongClick(v);
            }
            return false;
        }

        /**
         * Builds the quick actions for this row and ends all editing before showing them;
         * returning true consumes the long press.
         */
        public boolean onLongClick(View v) {
            QuickActionWindow qa = new QuickActionWindow(CoziListItemsActivity.this, v, false);

            populateQuickActions(mItem, mPosition, qa);

            clearAllEditing(false);
            qa.show();
            return true;
        }
    }
}
