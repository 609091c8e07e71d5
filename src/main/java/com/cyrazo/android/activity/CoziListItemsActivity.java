/*
 * Shows one list's items in an editable Android list view and keeps edits, check marks, new items
 * and list switches in step with a list provider. Each list entry is wrapped in a ModelWrapper
 * that holds its inline-edit state and binds its row, and an ArrayAdapter of wrappers backs the
 * list view. Every change goes through ProviderWrapper. Its mutating calls first commit any
 * pending inline edit and any text typed in the add-item footer, so user input is saved before the
 * provider changes. setupData chooses which list to show and setList rebuilds the adapter,
 * restoring an inline edit or footer focus that was saved across recreation. Subclasses supply the
 * provider, the layout ids, the activity classes and the quick actions.
 */
package com.cyrazo.android.activity;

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

import com.cyrazo.android.R;
import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.data.ListProvider;
import com.cyrazo.android.data.UpdateError;
import com.cyrazo.android.model.ListInfo;
import com.cyrazo.android.model.ListItem;
import com.cyrazo.android.model.ListModel;
import com.cyrazo.android.model.Model;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.AnalyticsUtils;
import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.StatusCodes;
import com.cyrazo.android.util.StringUtils;
import com.cyrazo.android.widget.CoziAlertDialog;
import com.cyrazo.android.widget.CoziListTextView;
import com.cyrazo.android.widget.EditableListView;
import com.cyrazo.android.widget.ListWindow;
import com.cyrazo.android.widget.QuickActionWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public abstract class CoziListItemsActivity<T extends ListModel<S>, S extends ListItem> extends
		CoziBaseListActivity {
	/**
	 * Request codes for the activities started for a result. onActivityResult reloads the data the
	 * same way whichever code comes back.
	 */
	protected static final int ACTIVITY_CREATE_ITEM = 1;
	protected static final int ACTIVITY_EDIT_ITEM = 2;
	protected static final int ACTIVITY_ORGANIZE_ITEMS = 3;
	public static final int ACTIVITY_ORGANIZE_LISTS = 4;
	protected static final int ACTIVITY_EDIT_LIST = 5;
	public static final String LIST_EDIT_ACTION = "com.cyrazo.android.LIST_EDIT";
	public static final String ENABLE_ADD_ACTION = "com.cyrazo.android.ENABLE_ADD";
	public static final String ENABLE_ADD_KEY = "enableadd";
	public static final String EXTRA_CREATION_CONTEXT = "ExtraCreationContext";

	/**
	 * The list being shown. It is null while the no-list area is shown, so code that reads it
	 * without a check runs only after setupData has picked a list.
	 */
	protected T mList;

	/**
	 * Handles taps, long presses and keys for one row. It holds that row's checkbox and text view
	 * so it can toggle and redraw them directly.
	 */
	protected class ListItemClickListener implements OnClickListener,
			OnLongClickListener, OnKeyListener {
		private ModelWrapper mItem;
		private CheckBox mCheckBox;
		private CoziListTextView mTextView;
		private int mPosition;

		public ListItemClickListener(ModelWrapper item, CheckBox checkBox,
				CoziListTextView textView, int position) {
			mItem = item;
			mPosition = position;
			mCheckBox = checkBox;
			mTextView = textView;
		}

		/**
		 * Taps toggle completion. Header rows ignore taps outside the organize screen, and a row
		 * being edited accepts only clicks on its checkbox, so tapping the edit field does not
		 * toggle it. Other edits are ended first. updateListItem is called without skipping
		 * commits, so any pending edit is saved before this change reaches the provider.
		 */
		public void onClick(View v) {
			// prevent checkbox checking on headers
			if (mItem.getModel().isHeader()
					&& !(CoziListItemsActivity.this instanceof OrganizeListItems)) {
				return;
			}
			if (mItem.isEditing() && !(v instanceof CheckBox)) {
				return;
			}
			clearAllEditing(false);
			// Toggle the checkbox if it's not a click on the checkbox (otherwise
			// the checkbox already toggled itself).
			if (!(v instanceof CheckBox)) {
				mCheckBox.setChecked(!mCheckBox.isChecked());
			}
			mItem.getModel().setCompleted(mCheckBox.isChecked());
			mTextView.setItemText(mItem.getModel(), mItem.getOverrideString());
			onItemChecked();
			mProviderWrapper.updateListItem(mItem.getModel(), false);
		}

		/**
		 * Builds a quick-action popup anchored on the pressed view, lets the subclass fill it for
		 * this item and position, and ends any edit before showing it. Returning true consumes the
		 * long press, so no click follows it.
		 */
		public boolean onLongClick(View v) {
			QuickActionWindow qa = new QuickActionWindow(
					CoziListItemsActivity.this, v, false);
			populateQuickActions(mItem, mPosition, qa);
			clearAllEditing(false);
			qa.show();
			return true;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// trap enter key and treat it like a long click
			if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
					&& event.getAction() == KeyEvent.ACTION_UP) {
				return onLongClick(v);
			}
			return false;
		}
	}

	/**
	 * Switches the screen to the list whose id it holds. The list is fetched again from the
	 * provider on every click.
	 */
	protected class HeaderListClickHandler implements OnClickListener {
		ListInfo mListInfo;

		public HeaderListClickHandler(ListInfo listInfo) {
			mListInfo = listInfo;
		}

		public void onClick(View v) {
			T list = mProviderWrapper.getList(mListInfo.getId());
			setList(list);
		}
	}

	/**
	 * Handles one entry in the list-selector popup. mIsFirst marks the top entry, where pressing
	 * Up leaves the popup.
	 */
	protected class ListClickHandler implements OnClickListener,
			OnKeyListener {
		ListWindow mListWindow;
		ListInfo mListInfo;
		boolean mIsFirst;

		public ListClickHandler(ListInfo listInfo, ListWindow listWindow,
				boolean isFirst) {
			mListInfo = listInfo;
			mListWindow = listWindow;
			mIsFirst = isFirst;
		}

		/**
		 * Shows the chosen list and then dismisses the popup after a delay of 200.
		 */
		public void onClick(View v) {
			T list = mProviderWrapper.getList(mListInfo.getId());
			setList(list);
			mListWindow.delayedDismiss(200);
		}

		/**
		 * Left and Right always close the popup, and Up closes it only from the first entry. Only
		 * the key-down is consumed, so the matching key-up passes through.
		 */
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean handled = false;
			// left, right, and up from the first item dismiss the window
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
					|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
					|| (keyCode == KeyEvent.KEYCODE_DPAD_UP && mIsFirst)) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					mListWindow.dismiss();
					handled = true;
				}
			}
			return handled;
		}
	}

	/**
	 * Adapter element for one list entry. Besides the model it holds the inline-edit state:
	 * whether the row is editing, the text typed so far and whether that text differs from the
	 * model. It also listens to the edit field's keys and text. mIsSelected and mMovePosition are
	 * used only by the keyboard reordering that populateRow sets up on rows with a grab handle.
	 */
	protected class ModelWrapper implements OnKeyListener, TextWatcher {
		private S mModel;
		private boolean editing = false;
		private boolean changed = false;
		private String editedString = null;
		private boolean forceKeyboard = false;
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

		/**
		 * Marks the row as editing before any view exists, as when an edit is restored after
		 * recreation. The next populateRow for this row opens the edit field and asks for the
		 * keyboard once, because populateRow clears forceKeyboard afterwards.
		 */
		public void forceEditing() {
			editing = true;
			forceKeyboard = true;
			if (editedString == null) {
				editedString = getModel().getText();
			}
		}

		/**
		 * Starts editing an on-screen row. The edit text starts from the model text the first time
		 * and keeps earlier typed text after that.
		 */
		private void startEditing(EditText edit, int position) {
			editing = true;
			if (editedString == null) {
				editedString = getModel().getText();
			}
			enableEditMode(edit, true, position);
		}

		/**
		 * Returns the typed text only after a real change, so a row shows unsaved typing instead
		 * of the model text. It returns null otherwise, and the text view then uses the model.
		 */
		public String getOverrideString() {
			return changed ? editedString : null;
		}

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		/**
		 * Text changes are recorded only while editing. Changes made when the field is not in edit
		 * mode never mark the item as changed.
		 */
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (editing) {
				editedString = s.toString();
				changed = true;
			}
		}

		/**
		 * Puts the edit field over the text view, fills it with the current edit text and places
		 * the caret at the end. It registers this wrapper for keys and text changes and hides the
		 * paired text view. Focus is requested in a posted runnable so it runs after the current
		 * layout pass. When the keyboard is wanted it is requested at once and again 1000 ms
		 * later. The list also gets a scroll position so the row stays visible.
		 */
		private void enableEditMode(final EditText edit,
				final boolean showKeyboard, int position) {
			edit.bringToFront();
			edit.setText(editedString);
			edit.setOnKeyListener(this);
			edit.addTextChangedListener(this);
			edit.setVisibility(View.VISIBLE);
			// trigger a post-select scroll only if we're forcing the keyboard
			if (showKeyboard) {
				((EditableListView) getListView()).setScrollPosition(position);
			}
			edit.setSelection(editedString.length(), editedString.length());
			((View) edit.getParent()).findViewById(R.id.textview).setVisibility(
					View.INVISIBLE);
			// post to the message queue that we want focus (and maybe the
			// keyboard)
			edit.post(new Runnable() {
				public void run() {
					edit.requestFocus();
					if (showKeyboard) {
						InputMethodManager imm = (InputMethodManager) CoziListItemsActivity.this
								.getSystemService(INPUT_METHOD_SERVICE);
						imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
						// check again a second later to make sure we got the
						// keyboard up
						edit.postDelayed(new Runnable() {
							public void run() {
								InputMethodManager imm = (InputMethodManager) CoziListItemsActivity.this
										.getSystemService(INPUT_METHOD_SERVICE);
								imm.showSoftInput(edit,
										InputMethodManager.SHOW_IMPLICIT);
							}
						}, 1000);
					}
				}
			});
		}

		/**
		 * Binds this wrapper to a row view that the adapter may recycle. The text, edit field,
		 * checkbox and listeners are all reset here so no state is left from the row's earlier
		 * item. The adapter calls this on every getView, so an editing row reopens its edit field
		 * each time it is redrawn.
		 */
		public void populateRow(final View row, final int position) {
			View touchArea = row.findViewById(R.id.list_item_touch_area);
			CoziListTextView tv = (CoziListTextView) touchArea
					.findViewById(R.id.textview);
			tv.setTextAppearance(CoziListItemsActivity.this, R.style.CoziText);
			tv.setItemText(getModel(), getOverrideString());
			tv.setVisibility(View.VISIBLE);
			EditText edit = (EditText) touchArea
					.findViewById(R.id.textview_edit);
			if (edit != null) {
				// An editing row is drawn with its edit field open. The keyboard is shown only on
				// the first redraw after forceEditing.
				if (editing) {
					// make sure the edit text is visible if necessary
					enableEditMode(edit, forceKeyboard, position);
					forceKeyboard = false;
				} else {
					edit.setVisibility(View.INVISIBLE);
				}
			}
			CheckBox cb = (CheckBox) touchArea.findViewById(R.id.checkbox);
			if (mUseGrayNav) {

				cb.setButtonDrawable(R.drawable.list_checkbox_gray);
				CobrandProvider cp = CobrandProvider.getInstance(CoziListItemsActivity.this);
				ActivityUtils.setBackgroundHighlight(cp, tv);

			}
			ListItemClickListener listener = new ListItemClickListener(this,
					cb, tv, position);
			cb.setOnClickListener(listener);
			View grabber = row.findViewById(R.id.grab_handle);
			// Only rows with a grab handle get keyboard reordering. In those rows the handlers
			// cast the activity to OrganizeListItems, so the code assumes grab handles appear only
			// on that screen.
			if (grabber != null) {
				// The highlight follows the moved item: after a move, the row at mMovePosition is
				// drawn selected while mIsSelected is still set.
				if (mMovePosition == position && mIsSelected) {
					row.setBackgroundResource(R.drawable.dialog_bg_selected);
				} else {
					row.setBackgroundColor(getResources().getColor(
							android.R.color.transparent));
				}
				grabber.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// Enter or centre on release toggles the move mode. Leaving the mode saves
						// the new order through updateSequence and removes the highlight.
						if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
								&& event.getAction() == KeyEvent.ACTION_UP) {
							if (mIsSelected) {
								((OrganizeListItems) CoziListItemsActivity.this)
										.updateSequence();
								row.setBackgroundColor(getResources().getColor(
										android.R.color.transparent));
							} else {
								row
										.setBackgroundResource(R.drawable.dialog_bg_selected);
							}
							mIsSelected = !mIsSelected;
							return true;
						} else if (mIsSelected
								&& keyCode == KeyEvent.KEYCODE_DPAD_DOWN
								&& event.getAction() == KeyEvent.ACTION_DOWN) {
							// Moving down removes the item and inserts it one place lower. With
							// five rows and this item at position 2, it is removed and reinserted
							// at 3, and mMovePosition becomes 3. On the last row there is nowhere
							// to go, so the order is saved and move mode ends.
							if (mAdapter.getCount() > (position + 1)) {
								ModelWrapper item = mAdapter
										.getItem(position);
								mAdapter.remove(item);
								mAdapter.insert(item, position + 1);
								mMovePosition = position + 1;
							} else {
								((OrganizeListItems) CoziListItemsActivity.this)
										.updateSequence();
								mIsSelected = false;
								row.setBackgroundColor(getResources().getColor(
										android.R.color.transparent));
							}
						} else if (mIsSelected
								&& keyCode == KeyEvent.KEYCODE_DPAD_UP
								&& event.getAction() == KeyEvent.ACTION_DOWN) {
							// Moving up mirrors the down case. At position 0 the order is saved
							// and move mode ends instead.
							if (position > 0) {
								// move the item up
								ModelWrapper item = mAdapter
										.getItem(position);
								mAdapter.remove(item);
								mAdapter.insert(item, position - 1);
								mMovePosition = position - 1;
							} else {
								((OrganizeListItems) CoziListItemsActivity.this)
										.updateSequence();
								mIsSelected = false;
								row.setBackgroundColor(getResources().getColor(
										android.R.color.transparent));
							}
						} else if (mIsSelected
								&& (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
								&& event.getAction() == KeyEvent.ACTION_DOWN) {
							((OrganizeListItems) CoziListItemsActivity.this)
									.updateSequence();
							mIsSelected = false;
							row.setBackgroundColor(getResources().getColor(
									android.R.color.transparent));
						}
						// Moves return false so the list view still moves focus with the item.
						return false;
					}
				});
			}
			touchArea.setOnClickListener(listener);
			touchArea.setOnLongClickListener(listener);
			tv.setOnKeyListener(listener);
			// Outside the organize screen a header is bold and has no checkbox, so it cannot be
			// checked. On the organize screen it stays bold but keeps its checkbox.
			if (getModel().isHeader()
					&& !(CoziListItemsActivity.this instanceof OrganizeListItems)) {
				tv.setTextAppearance(CoziListItemsActivity.this,
						R.style.CoziBoldText);
				cb.setVisibility(View.GONE);
			} else {
				if (getModel().isHeader()) {
					tv.setTextAppearance(CoziListItemsActivity.this,
							R.style.CoziBoldText);
				}
				cb.setVisibility(View.VISIBLE);
				cb.setChecked(getModel().isCompleted());
				cb.setOnClickListener(new ListItemClickListener(this, cb, tv,
						position));
			}
		}

		/**
		 * Ends editing for this row. Pending text is committed first, and then the row is switched
		 * back to its text view if the row is on screen. The row's child index is its adapter
		 * position minus the first visible position: position 7 with row 5 at the top gives child
		 * 2, and an off-screen row gives null and is skipped. Returns true only if the row was
		 * editing, which lets clearAllEditing report whether anything was closed.
		 */
		public boolean finishEdit(boolean leaveKeyboard) {
			boolean editCleared = false;
			if (editing) {
				commitChanges();
				ListView list = getListView();
				int position = mAdapter.getPosition(this);
				View row = list.getChildAt(position
						- list.getFirstVisiblePosition());
				if (row != null) {
					final View pairedTextView = row
							.findViewById(R.id.textview);
					final EditText edit = (EditText) row.findViewById(R.id.textview_edit);
					edit.removeTextChangedListener(this);
					if (!leaveKeyboard) {
						// Hiding the keyboard is posted so it runs after the current event has
						// been handled.
						edit.post(new Runnable() {
							public void run() {
								InputMethodManager imm = (InputMethodManager) CoziListItemsActivity.this
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(edit
										.getWindowToken(), 0);
							}
						});
					}
					pairedTextView.bringToFront();
					pairedTextView.setVisibility(View.VISIBLE);
					edit.setVisibility(View.INVISIBLE);
				}
				editCleared = true;
			}
			editing = false;
			return editCleared;
		}

		/**
		 * Saves typed text into the model. An empty string deletes the item from the list, the
		 * adapter and the provider. Only an exactly empty string deletes, so text made only of
		 * spaces is saved as typed. The provider calls pass skipCommits as true, because
		 * commitEdits would otherwise re-enter commitChanges on every row. The visible row is
		 * refreshed because the adapter is not notified.
		 */
		public void commitChanges() {
			if (changed) {
				changed = false;
				ListView list = getListView();
				int position = mAdapter.getPosition(this);
				if (editedString.length() == 0) {
					// if they just erased the name, delete the item
					mList.removeItem(position);
					mAdapter.remove(this);
					mProviderWrapper.deleteListItem(getModel(), true, true);
				} else {
					getModel().setText(editedString);
					mProviderWrapper.updateListItem(getModel(), true);
					View row = list.getChildAt(position
							- list.getFirstVisiblePosition());
					if (row != null) {
						// refresh the visible row's text
						CoziListTextView tv = (CoziListTextView) row
								.findViewById(R.id.textview);
						tv.setItemText(getModel(), getOverrideString());
					}
				}
			}
		}

		/**
		 * Key handling for the inline edit field. Up and Down are always consumed so focus cannot
		 * leave the field by moving rows. Enter or centre on release ends the edit and hides the
		 * keyboard.
		 */
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean keyEaten = true; // assume we'll swallow the key, set false
										// below if not
			EditText edit = (EditText) v;
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// we consume the key regardless of action
				break;
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (event.getAction() == KeyEvent.ACTION_UP) {
					finishEdit(false);
				}
				break;
			// Left is swallowed only when the caret is at position 0 with no selection, so the key
			// moves the caret inside the text but never moves focus out of the field. Right does
			// the same at the end of the text.
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// swallow the key if we are all the way to the left
				if (edit.getSelectionStart() != 0
						|| edit.getSelectionEnd() != edit.getSelectionStart()) {
					keyEaten = false;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// swallow the key if we are all the way to the right
				if (edit.getSelectionEnd() != edit.getText().length()
						|| edit.getSelectionEnd() != edit.getSelectionStart()) {
					keyEaten = false;
				}
				break;
			default:
				keyEaten = false;
				break;
			}
			return keyEaten;
		}
	}

	/**
	 * Thin delegate over the list provider. Every call that changes provider data, and
	 * refreshList, first runs commitEdits(false), which saves inline edits and footer text while
	 * keeping the keyboard. The skipCommits flags let callers that are already inside a commit
	 * avoid re-entering it. Read-only calls pass straight through.
	 */
	protected class ProviderWrapper {
		protected ListProvider<T, S> mProvider;

		public ProviderWrapper(ListProvider<T, S> provider) {
			mProvider = provider;
		}

		public void updateListItem(S listItem, boolean skipCommits) {
			if (!skipCommits) {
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

		public S addListItem(T list, String label, int index) {
			commitEdits(false);
			return mProvider.addListItem(list, label, index);
		}

		public void refreshList() {
			commitEdits(false);
			mProvider.refreshList();
		}

		/**
		 * startService is passed to the provider unchanged. deleteCheckedItems passes false for
		 * each item and then calls updateComplete once.
		 */
		public void deleteListItem(S item, boolean skipCommits,
				boolean startService) {
			if (!skipCommits) {
				commitEdits(false);
			}
			mProvider.deleteListItem(item, startService);
		}

		public void updateComplete() {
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
	 * Created by setProvider, which must be called before onResume reaches setupData, because most
	 * methods here read it without a null check.
	 */
	protected ProviderWrapper mProviderWrapper;
	public static final String SAVED_EDIT_KEY = "savededit";
	protected int mListContentLayoutId;
	protected int mToolbarLayoutId;
	protected int mListItemsLayoutId;
	protected int mRowLayoutId;
	/**
	 * Created by the first setList and reused afterwards, so the footer and the adapter are set up
	 * only once per activity instance.
	 */
	protected ArrayAdapter<ModelWrapper> mAdapter;

	/**
	 * String resource ids for the no-list area's label and button, used by
	 * updateNoListAreaCaptions.
	 */
	protected int mNoListLabel;
	protected int mNoListButtonCaption;

	// Footer row used to add new items at the bottom of the list.
	protected int mFooterLayoutId = 0;
	protected View mFooterView = null;

	protected boolean mEnableFooter = false;
	private static final String SHOWN_OFFLINE_UPDATE_ERROR_Key = "offlineUpdateError";

	/**
	 * Makes list the current list and rebuilds the adapter from its items. The list also becomes
	 * the provider's default list. The intent is replaced with an empty one so the listId, itemId
	 * and enable-add extras are not applied again on the next onResume. The first visible position
	 * is read before the data changes so the scroll position can be restored.
	 */
	private void setList(T list) {
		mList = list;
		String listId = mList.getId();
		mProviderWrapper.setDefaultListId(listId);
		setIntent(new Intent());
		int firstVisible = getListView().getFirstVisiblePosition();
		getListView().setItemsCanFocus(true);
		List<Model> items = mList.getItems();
		ArrayList<ModelWrapper> wrappedItems = new ArrayList<ModelWrapper>();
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
			mAdapter = new ArrayAdapter<ModelWrapper>(this, mRowLayoutId,
					wrappedItems) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View row = convertView;
					if (row == null) {
						LayoutInflater inflater = getLayoutInflater();
						row = inflater.inflate(mRowLayoutId, parent, false);
					}
					populateRow(row, position, getItem(position));
					return row;
				}
			};
			// NOTE: we only append the footer if we are configured for it
			// (i.e. layout !=0).
			// this will check if there are 0 footers, and add one.
			if (mFooterLayoutId != 0
					&& getListView().getFooterViewsCount() == 0) {
				mFooterView = getLayoutInflater().inflate(mFooterLayoutId, null);
				mFooterView.findViewById(R.id.list_item_add).setOnKeyListener(
						new OnKeyListener() {
							public boolean onKey(View v, int keyCode,
									KeyEvent event) {
								TextView textView = (TextView) v;
								switch (keyCode) {
								// Up will save what we're doing then allow the
								// move
								case KeyEvent.KEYCODE_DPAD_UP:
									if (event.getAction() == KeyEvent.ACTION_DOWN) {
										completeNewItem(true);
									}
									return false;
								case KeyEvent.KEYCODE_DPAD_DOWN:
									// We block "down".
									return true;
								case KeyEvent.KEYCODE_ENTER:
								// Enter and centre are consumed on both press and release, so
								// neither reaches the list view, but the item is saved only on
								// release.
								case KeyEvent.KEYCODE_DPAD_CENTER:
									if (event.getAction() == KeyEvent.ACTION_UP) {
										completeNewItem(true);
										return true;
									}
									return true;
								case KeyEvent.KEYCODE_DPAD_LEFT:
									return false;
								// Right is consumed only when the caret is at the end with no
								// selection, so focus cannot leave the field sideways.
								case KeyEvent.KEYCODE_DPAD_RIGHT:
									// Right works unless we are at the end of
									// the string
									if ((textView.getSelectionEnd() != textView
											.getText().length())
											|| (textView.getSelectionEnd() != textView
													.getSelectionStart())) {
										return false;
									} else {
										return true;
									}
								default:
									break;
								}
								return false;
							}
						});
				((EditText) mFooterView.findViewById(R.id.list_item_add))
						.setOnTouchListener(new OnTouchListener() {
							// Touching the add field scrolls the list to its last entry. If the
							// field is empty, open row edits are closed with the keyboard kept and
							// the footer is marked as focused. Returning false lets the field
							// handle the touch normally.
							public boolean onTouch(View v, MotionEvent event) {
								((EditableListView) getListView())
										.setScrollPosition(getListView()
												.getCount() - 1);
								if (((EditText) v).getText().length() == 0) {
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
		// Only one restore action runs. A saved inline edit wins over footer focus, and only when
		// neither is pending is the old scroll position restored. Both flags are cleared
		// afterwards, so they apply to a single setList.
		if (-1 != mInlineEditPosition) {
			mAdapter.getItem(mInlineEditPosition).forceEditing();
		} else if (mEnableFooter) {
			enableFooter();
		} else {
			getListView().setSelection(firstVisible);
		}
		mInlineEditPosition = -1;
		mEnableFooter = false;
		updateListHeaderElements();
	}

	public View getListRow(ListItem item) {
		return null;
	}

	protected void refreshList() {
		mProviderWrapper.refreshList();
	}

	protected ListItem createNewTempModel(Model parent, String newItemName) {
		return null;
	}

	/**
	 * Commits typed text on every row without leaving edit mode. Rows stay in their edit fields.
	 */
	protected void completeInlineEdits() {
		if (mAdapter != null) {
			for (int ii = 0; ii < mAdapter.getCount(); ii++) {
				ModelWrapper item = mAdapter.getItem(ii);
				item.commitChanges();
			}
		}
	}

	/**
	 * Closes every inline edit and commits the footer text. The return value tells whether
	 * anything was open: a row in edit mode, footer text or footer focus. The footer check is read
	 * before completeNewItem clears the text.
	 */
	protected boolean clearAllEditing(boolean leaveKeyboard) {
		boolean anyEditsCleared = false;
		if (mAdapter != null) {
			for (int ii = 0; ii < mAdapter.getCount(); ii++) {
				ModelWrapper item = mAdapter.getItem(ii);
				if (item.finishEdit(leaveKeyboard)) {
					anyEditsCleared = true;
				}
			}
		}
		if (mFooterView != null) {
			// NOTE: completeNewItem() will add the item if it's got text.
			anyEditsCleared |= ((EditText) mFooterView).getText().length() > 0
					|| newItemHasFocus();
			completeNewItem(leaveKeyboard);
		}
		return anyEditsCleared;
	}

	/**
	 * Email and check-all need at least one item. Delete-checked also needs at least one completed
	 * item. Edit and the plus button need only a current list. Buttons missing from the layout are
	 * skipped.
	 */
	private void updateToolbarButtons() {
		int[] ids = { R.id.button_email_list, R.id.button_check_all };
		boolean enabled = (null != mList) && (null != mList.getItems())
				&& (mList.getItems().size() > 0);
		for (int i = 0; i < ids.length; i++) {
			View v = findViewById(ids[i]);
			if (v != null) {
				v.setEnabled(enabled);
			}
		}
		boolean isCheck = false;
		if (enabled) {
			// This scan reads the adapter, so it assumes the adapter holds the current list's
			// items whenever the list is non-empty.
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
		if (v != null) {
			v.setEnabled(null != mList);
		}
		v = findViewById(R.id.plus_button);
		if (v != null) {
			v.setEnabled(!(null == mList));
		}
	}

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
	 * Swaps between the no-list area and the list with its header row and line, and hides the
	 * toolbar while the no-list area shows. On large screens the subtitle stays hidden in both
	 * states. Nothing changes if the layout has no no-list area.
	 */
	protected void setNoListAreaVisibility(boolean visible) {
		int noListVisibility = visible ? View.VISIBLE : View.GONE;
		int otherVisibility = visible ? View.GONE : View.VISIBLE;
		if (null == findViewById(R.id.no_list_area)) {
			return;
		}
		findViewById(R.id.no_list_area).setVisibility(noListVisibility);
		findViewById(android.R.id.list).setVisibility(otherVisibility);
		View tabletHeader = findViewById(R.id.list_content_header_row);
		if (null != tabletHeader) {
			tabletHeader.setVisibility(otherVisibility);
		}
		View tabletLine = findViewById(R.id.list_header_line);
		if (null != tabletLine) {
			tabletLine.setVisibility(otherVisibility);
		}
		mPageLayout.setToolbarVisibility(!visible);
		if (mPageLayout.isLargeScreenDevice()) {
			mPageLayout.setSubtitleVisibility(false);
		} else {
			mPageLayout.setSubtitleVisibility(!visible);
		}
	}

	private static final String LOG = "list_item";

	/**
	 * Every list uses the cobrand rule colour, and the alt flag does not change the result here.
	 * Subclasses can override this.
	 */
	protected int getListColor(boolean alt) {
		return CobrandProvider.getInstance(this).getRuleColor();
	}

	void setTitle() {
		TextView listName = (TextView) findViewById(R.id.label_list_name);
		if (listName != null) {
			listName.setText(mList.getTitle());
		}
	}

	protected void setOwnerDot() {
	}

	/**
	 * Refreshes everything that depends on the current list: subtitle, title, owner dot, header
	 * line colour and toolbar buttons. Large screens drop the row dividers and show the lists
	 * header above the pane. mList must be non-null here.
	 */
	protected void updateListHeaderElements() {
		mPageLayout.setSubtitle(mList.getTitle(), true);
		setTitle();
		setOwnerDot();
		if (mPageLayout.isLargeScreenDevice()) {
			getListView().setDividerHeight(0);
			addListsToFrameHeader();
		}
		View headerLine = findViewById(R.id.list_header_line);
		if (null != headerLine) {
			headerLine.setBackgroundColor(getListColor(false));
		}

		updateToolbarButtons();
	}

	// Row to put back into inline editing after the activity is restored.
	protected int mInlineEditPosition = -1;

	/**
	 * Focus alone is not enough. mFooterHasFocus must also be set, and only the footer touch
	 * handler and enableFooter set it.
	 */
	protected boolean newItemHasFocus() {
		EditText edit = (EditText) getListView().findViewById(
				R.id.list_item_add);
		return (edit != null) && edit.hasFocus() && mFooterHasFocus;
	}

	protected boolean mFooterHasFocus = false;

	/**
	 * Adds the footer text as a new item when its trimmed form is not empty, so "  milk " becomes
	 * "milk" and a blank entry adds nothing. The field is cleared before addListItem runs.
	 * addListItem may call enableFooter, which re-enters this method through clearAllEditing, and
	 * the cleared field stops the same text being added twice. With retainKeyboard the field gets
	 * focus back at once. Without it the keyboard is hidden, and mEnableFooter reopens the footer
	 * on the next setList.
	 */
	protected void completeNewItem(boolean retainKeyboard) {
		EditText edit = (EditText) getListView()
				.findViewById(R.id.list_item_add);
		if (edit != null) {
			String trimmedText = edit.getText().toString().trim();
			if (trimmedText.length() > 0) {
				edit.setText("");
				addListItem(trimmedText, !retainKeyboard);
				if (!retainKeyboard) {
					mEnableFooter = true;
				}
			}
			edit.clearFocus();
			if (!retainKeyboard) {
				InputMethodManager imm = (InputMethodManager) CoziListItemsActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
				mFooterHasFocus = false;
			} else {
				edit.requestFocus();
			}
		}
	}

	/**
	 * Appends the text through the provider at index -1 and adds a wrapper for the new model. If
	 * the provider returns null, no row is added. When reEnableFooter is false, the footer is
	 * focused again at once for the next entry.
	 */
	protected void addListItem(CharSequence listItemText,
			boolean reEnableFooter) {
		Model newModel = mProviderWrapper.addListItem(mList, listItemText
				.toString(), -1);
		if (newModel != null) {
			mAdapter.add(new ModelWrapper(newModel));
			if (!reEnableFooter) {
				enableFooter();
			}
		}
		updateToolbarButtons();
	}

	/**
	 * Subclasses fill the long-press popup for the item at this position.
	 */
	protected abstract void populateQuickActions(ModelWrapper wrapper,
			int position, QuickActionWindow quickActions);

	/**
	 * Runs in onCreate before setContentView, so subclasses set the layout ids, the provider and
	 * the other per-screen values here.
	 */
	abstract protected void setupVars();

	protected void populateRow(View row, int position, ModelWrapper wrapper) {
		wrapper.populateRow(row, position);
	}

	protected Class<? extends EditList<T, S>> mEditClass;
	protected Class<? extends OrganizeListItems<T, S>> mOrganizeClass;
	protected Class<? extends OrganizeLists<T, S>> mOrganizeListsClass;

	/**
	 * Saves the first row that is editing. Only when no row is editing does it save that the
	 * footer had focus, so at most one of the two is restored. Whether the offline error was
	 * already shown is also saved, so a recreated activity does not show it again.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		int editingRow = -1;
		if (mAdapter != null) {
			for (int ii = 0; ii < mAdapter.getCount(); ii++) {
				if (mAdapter.getItem(ii).isEditing()) {
					editingRow = ii;
					break;
				}
			}
		}
		if (-1 != editingRow) {
			outState.putInt(SAVED_EDIT_KEY, editingRow);
		} else if (newItemHasFocus()) {
			outState.putBoolean(ENABLE_ADD_KEY, true);
		}
		outState.putBoolean(SHOWN_OFFLINE_UPDATE_ERROR_Key,
				mShownOfflineUpdateDialog);
	}

	public void createList(String creationContext) {
		createList(mEditClass, creationContext);
	}

	/**
	 * The creation context from the launch intent is tracked once, and its extra is then removed
	 * so it is not tracked again.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		String creationContext = getIntent().getStringExtra(
				EXTRA_CREATION_CONTEXT);
		if (!StringUtils.isNullOrEmpty(creationContext)) {
			AnalyticsUtils.trackEventWithOrientationAndContext(this,
					AnalyticsUtils.getListViewToken(getAnalyticsBase()),
					creationContext);
			Intent newIntent = new Intent(getIntent());
			newIntent.removeExtra(EXTRA_CREATION_CONTEXT);
			setIntent(newIntent);
		}

		ActivityUtils.verifyAuthentication(this, true);

		setupVars();
		setContentView(mListItemsLayoutId, mListContentLayoutId,
				mToolbarLayoutId);
		setupTitleBar();
		setupWindowShade();
		if (icicle != null) {
			// The launch extras were applied before the state was saved, so they are dropped and
			// the default list set by setList is shown again.
			Intent restoredIntent = new Intent(getIntent());
			restoredIntent.removeExtra("listId");
			restoredIntent.removeExtra("itemId");
			restoredIntent.removeExtra(ENABLE_ADD_KEY);
			setIntent(restoredIntent);
			// These values are used by setList, which runs from onResume once the data is loaded.
			mInlineEditPosition = icicle.getInt(SAVED_EDIT_KEY, -1);
			mEnableFooter = icicle.getBoolean(ENABLE_ADD_KEY, false);
			mShownOfflineUpdateDialog = icicle.getBoolean(
					SHOWN_OFFLINE_UPDATE_ERROR_Key, false);
		}
	}

	/**
	 * Reads the list, item and enable-add extras and loads the data. When the intent has no
	 * enable-add extra, the footer flag restored in onCreate is kept.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String listId = null;
		String itemId = null;
		if (extras != null) {
			listId = extras.getString("listId");
			itemId = extras.getString("itemId");
			mEnableFooter = extras.getBoolean(ENABLE_ADD_KEY, mEnableFooter);
		}
		setupData(listId, itemId);
	}

	/**
	 * Saves inline edits and the footer item. When the activity is closing the keyboard is hidden,
	 * and otherwise it is kept open.
	 */
	public void commitEdits(boolean activityClosing) {
		// complete any inline editing and any pending new item
		completeInlineEdits();
		completeNewItem(!activityClosing); // if we are closing, hide the
											// keyboard
	}

	/**
	 * Hides the keyboard for every row edit field and for the add field. Positions past the
	 * visible rows return null children and are skipped.
	 */
	protected void hideKeyboard() {
		ListView listView = getListView();
		if (listView != null) {
			for (int ii = 0; ii < listView.getCount(); ii++) {
				View child = listView.getChildAt(ii);
				if (child != null) {
					EditText edit = (EditText) listView
							.getChildAt(ii).findViewById(R.id.textview_edit);
					if (edit != null) {
						InputMethodManager imm = (InputMethodManager) this
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
					}
				}
			}
		}

		EditText edit = (EditText) getListView().findViewById(
				R.id.list_item_add);
		if (edit != null) {
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		}
	}

	/**
	 * The keyboard is hidden before edits are committed, so it is gone before the activity leaves
	 * the screen.
	 */
	@Override
	public void onPause() {
		// make sure any keyboard that's open is hidden
		hideKeyboard();
		commitEdits(true);
		super.onPause();
	}

	/**
	 * Only the first failed update is examined. A connection error while offline shows the dialog
	 * once. On later checks it is dropped without a dialog and the provider's failed updates are
	 * cleared. Other errors always show the dialog.
	 */
	@Override
	public void checkForErrors() {
		mUpdateErrors = mProviderWrapper.getFailedListUpdates();
		if (null != mUpdateErrors && mUpdateErrors.size() > 0) {
			UpdateError ue = mUpdateErrors.get(0);
			boolean showDialog = true;
			// If it's an offline error, only show once
			if (!mIsConnected && StatusCodes.CONNECTION_ERROR == ue.getStatusCode()) {
				if (mShownOfflineUpdateDialog) {
					showDialog = false;
					mProviderWrapper.clearFailedListUpdates();
				} else {
					mShownOfflineUpdateDialog = true;
				}
			}
			if (showDialog) {
				doDialogShow(DIALOG_UPDATE_ERROR_ID);
			}
		}
	}

	// Shows the list identified by listId, falling back to the default list
	// and then to the first list. If itemId is non-null, the item with that
	// id is selected.
	protected void setupData(String listId, String itemId) {
		setWindowShade(false);
		T list = null;
		if (listId == null) {
			listId = mProviderWrapper.getDefaultListId();
		}
		if (listId != null) {
			list = mProviderWrapper.getList(listId);
		}

		// With no usable list, the provider's list of lists decides. A null result means the data
		// is not loaded yet: the rows are cleared, the window shade is shown and the method
		// returns without showing the no-list area. An empty result falls through to the no-list
		// area.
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
		// The item is found by a linear scan of the list's items, and the first matching id is
		// selected.
		if (list != null) {
			setList(list);
			setNoListAreaVisibility(false);
			if (itemId != null) {
				// Scan down the items to find and highlight the one with this
				// item id.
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
			// if we have no appropriate list, look to the user to pick one or
			// create one
			mList = null;
			updateNoListAreaCaptions();
			setNoListAreaVisibility(true);
			mProviderWrapper.setDefaultListId(null);
		}

		updateToolbarButtons();
	}

	/**
	 * Closes other edits while keeping the keyboard, scrolls to the last entry, which is the
	 * footer, and focuses the add field. The touch and focus are posted so they run after the list
	 * has laid out.
	 */
	protected void enableFooter() {
		clearAllEditing(true);
		// scroll the footer to visibility
		((EditableListView) getListView()).setScrollPosition(getListView()
				.getCount() - 1);
		getListView().setSelection(getListView().getCount() - 1);
		// focus the add item and launch the keyboard
		final EditText edit = (EditText) getListView().findViewById(
				R.id.list_item_add);
		if (edit != null) {
			edit.post(new Runnable() {
				public void run() {
					// Simulate a touch on the field so the keyboard pops up,
					// then request focus.
					long timeForEvent = SystemClock.uptimeMillis();
					edit.dispatchTouchEvent(MotionEvent.obtain(timeForEvent,
							timeForEvent, MotionEvent.ACTION_DOWN, 0, 0, 0));
					edit.dispatchTouchEvent(MotionEvent.obtain(
							timeForEvent + 1, timeForEvent + 1,
							MotionEvent.ACTION_UP, 0, 0, 0));
					edit.requestFocus();
					mFooterHasFocus = true;
					InputMethodManager imm = (InputMethodManager) CoziListItemsActivity.this
							.getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
					// check again a second later to make sure we got the
					// keyboard up
					edit.postDelayed(new Runnable() {
						public void run() {
							InputMethodManager imm = (InputMethodManager) CoziListItemsActivity.this
									.getSystemService(INPUT_METHOD_SERVICE);
							imm.showSoftInput(edit,
									InputMethodManager.SHOW_IMPLICIT);
						}
					}, 1000);
				}
			});
		}
	}

	public void buttonCreateList(View v) {
		createList("No List Experience");
	}

	protected void addItemForListWindow(ListWindow listWindow,
			ListInfo listInfo, Typeface tf, boolean isFirst) {
		ListClickHandler lch = new ListClickHandler(listInfo, listWindow,
				isFirst);
		listWindow.addItem(listInfo.getTitle(), lch, lch, tf);
	}

	@Override
	public void onTitleClick(View v) {
		clearAllEditing(false);
	}

	/**
	 * Builds the list-selector popup. The current list is shown in bold, and only the first entry
	 * is marked as first for keyboard handling. Subclasses may append more entries before the
	 * popup is shown.
	 */
	@Override
	public void onSubtitleClick(View v) {
		clearAllEditing(false);

		boolean isLargeScreen = mPageLayout.isLargeScreenDevice();
		ListWindow listSelector = new ListWindow(this, v, !isLargeScreen,
				isLargeScreen, false);
		List<ListInfo> lists = mProviderWrapper.getLists();
		if (lists != null) {
			ListIterator<ListInfo> iter = lists.listIterator();
			boolean isFirst = true;
			while (iter.hasNext()) {
				Typeface tf = Typeface.DEFAULT;
				ListInfo li = iter.next();
				if (mList != null) {
					if (mList.getId().equals(li.getId())) {
						tf = Typeface.DEFAULT_BOLD;
					}
				}
				addItemForListWindow(listSelector, li, tf, isFirst);
				isFirst = false;
			}
		}
		addAdditionalListWindowItems(listSelector);
		listSelector.show();
	}

	protected void addAdditionalListWindowItems(ListWindow listWindow) {
	}

	/**
	 * The header state is set here only by changing the case of the text and saving it. "Milk"
	 * becomes "MILK", and removing the header then gives "milk", not the original case.
	 */
	protected void makeHeader(S item, Context context, boolean makeHeader,
			String creationContext) {
		String action = makeHeader ? "Make Header" : "Remove Header";
		AnalyticsUtils.trackEvent(this, getAnalyticsBase() + " Change Header",
				new String[] { "Context", "Action" },
				new String[] {
						AnalyticsUtils.makeCreationContext(creationContext),
						action });
		if (makeHeader) {
			updateText(item, item.getText().toUpperCase());
		} else {
			updateText(item, item.getText().toLowerCase());
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The row is selected first, but editing starts only if the row is on screen after that. If it
	 * is not, nothing is edited.
	 */
	protected void editItem(int position) {
		AnalyticsUtils.trackEvent(this, getAnalyticsBase() + " Edit Item");
		ListView list = getListView();
		list.setSelection(position);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row != null) {
			mAdapter.getItem(position).startEditing(
					(EditText) row.findViewById(R.id.textview_edit), position);
		}
	}

	protected void updateText(S item, String newText) {
		item.setText(newText);
		mProviderWrapper.updateListItem(item, false);
	}

	/**
	 * Removes the item locally, deletes it through the provider after committing pending edits,
	 * and reloads the default list to redraw the screen.
	 */
	protected void deleteItem(S item, int position) {
		mList.removeItem(position);
		mProviderWrapper.deleteListItem(item, false, true);
		setupData(null, null);
	}

	protected void editList() {
		if (mList != null) {
			Intent intent = new Intent(this, mEditClass);
			intent.putExtra("listId", mList.getId());
			startActivityForResult(intent, ACTIVITY_EDIT_LIST);
		}
	}

	protected void organizeListItems() {
		if (mList != null) {
			Intent intent = new Intent(this, mOrganizeClass);
			intent.putExtra("listId", mList.getId());
			startActivityForResult(intent, ACTIVITY_ORGANIZE_ITEMS);
		}
	}

	/**
	 * With the no-list area showing, the add button creates a list, and otherwise it opens the
	 * footer for a new item. The layout must contain the no-list area, because its visibility is
	 * read without a null check.
	 */
	public void onAddClick(View v) {
		if (findViewById(R.id.no_list_area).getVisibility() == View.VISIBLE) {
			createList("No List Experience");
		} else {
			enableFooter();
		}
	}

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
	 * Walks the adapter from the end so that removing an index does not shift the entries still to
	 * be visited. With checked items at 1 and 3, removing 3 first leaves 1 in place. Each delete
	 * skips the commit step and the service start, and a single updateComplete runs afterwards.
	 * The toolbar is refreshed only when something was removed.
	 */
	protected void deleteCheckedItems(String creationContext) {
		boolean removedItem = false;
		int ii;
		AnalyticsUtils.trackEventWithCreationContext(this,
				getAnalyticsBase() + " Deleted Checked Items", creationContext);
		for (ii = mAdapter.getCount() - 1; ii >= 0; ii--) {
			ModelWrapper item = mAdapter.getItem(ii);
			if (item.getModel().isCompleted()) {
				removedItem = true;
				mList.removeItem(ii);
				mAdapter.remove(item);
				mProviderWrapper.deleteListItem(item.getModel(), true, false);
			}
		}
		if (removedItem) {
			mProviderWrapper.updateComplete();
			updateToolbarButtons();
		}
	}

	public void buttonEditList(View v) {
		organizeListItems();
	}

	public void buttonEmailList(View v) {
		emailList();
	}

	/**
	 * The body is the welcome text, the list title in bold, and each item's email text on its own
	 * line. The built text is passed as a CharSequence so the bold styling is kept. If no app
	 * handles the send intent, an error dialog is shown.
	 */
	protected void emailList() {
		AnalyticsUtils.trackEvent(this, getAnalyticsBase() + " Email");
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT,
				getResources().getString(R.string.app_name_short) + ": "
						+ mList.getTitle() + " list");
		sendIntent.setType("message/rfc822"); // this is to make sure their email
												// app is used
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(getResources().getString(R.string.email_list_welcome,
				getResources().getString(mList.getListTypeId())));

		sb.append("\n\n");
		sb.append(Html.fromHtml("<b>" + mList.getTitle() + "</b>"));
		sb.append("\n");
		for (Model item : mList.getItems()) {
			ListItem listItem = (ListItem) item;
			sb.append("\n");
			sb.append(listItem.getEmailText(this));
		}
		sendIntent.putExtra(Intent.EXTRA_TEXT, sb.subSequence(0, sb.length()));
		try {
			startActivity(sendIntent);
		} catch (ActivityNotFoundException exc) {
			LogUtils.log(LOG, "Cannot find activity for email", exc);
			CoziAlertDialog dlg = new CoziAlertDialog(this);
			dlg.setTitle(R.string.label_cannot_email_1);
			dlg.setMessage(R.string.label_cannot_email_2);
			dlg.show();
		}
	}

	protected void onItemChecked() {
		updateToolbarButtons();
	}

	public void buttonChange(View v) {
		editList();
	}

	public void buttonOrganizeLists(View v) {
		organizeLists();
	}

	public void organizeLists() {
		Intent intent = new Intent(this, mOrganizeListsClass);
		startActivityForResult(intent, ACTIVITY_ORGANIZE_LISTS);
		AnalyticsUtils.trackEvent(this, AnalyticsUtils
				.getListOrganizeLists(getAnalyticsBase()));
	}

	/**
	 * A result that carries extras becomes the activity's intent, and the returned list and item
	 * are shown. setList clears that intent again, so the onResume that follows shows the same
	 * list as the provider's default.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		String listId = null;
		String itemId = null;
		if (intent != null && intent.getExtras() != null) {
			setIntent(intent);
			listId = intent.getExtras().getString("listId");
			itemId = intent.getExtras().getString("itemId");
		}
		setupData(listId, itemId);
		setupTitleBar();
	}

	@Override
	public ResourceState.CoziDataType[] getDataTypes() {
		return new ResourceState.CoziDataType[] { mProviderWrapper.getListType() };
	}

	/**
	 * Any data change reloads the default list and hides the window shade.
	 */
	@Override
	public void dataUpdated() {
		setupData(null, null);
		setWindowShade(false);
	}

	/**
	 * Once the user has seen the error, the failed updates are cleared and the current default
	 * list is reloaded.
	 */
	@Override
	protected void updateErrorDialogDismissed() {
		mProviderWrapper.clearFailedListUpdates();
		setupData(null, null);
	}

	protected void setProvider(
			ListProvider<T, S> provider) {
		mProviderWrapper = new ProviderWrapper(provider);
	}

	/**
	 * Large-screen header above the pane, with a lists label beside an arrow, highlighted in the
	 * cobrand colour.
	 */
	protected void addListsToFrameHeader() {
		View v = mPageLayout.setAbovePaneView(R.layout.list_frame_header, true);
		TextView tv = (TextView) v.findViewById(R.id.subtitle_text);
		TextView tvArrow = (TextView) v.findViewById(R.id.subtitle_arrow);
		ActivityUtils.setTextBesideArrow(this, tv, tvArrow, this
				.getString(R.string.label_lists), mPageLayout
				.isLargeScreenDevice(), true);
		CobrandProvider cp = CobrandProvider.getInstance(this);
		ActivityUtils.setBackgroundHighlight(cp, tv);
	}

}
