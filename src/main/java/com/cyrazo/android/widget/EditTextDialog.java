/*
 * Edits one or more text fields of a Model in place: display views show the current values, and
 * matching EditTexts in the dialog take the changes. Pairs are found by view tags and kept in
 * parallel lists, so index i ties together display i, edit i, label i and setter i. Opening the
 * dialog focuses the edit that matches the tapped view and raises the keyboard. Closing with save
 * pushes each changed, trimmed value into its display and calls the matching setter by reflection;
 * closing without save copies the display text back into the edits.
 */
package com.cyrazo.android.widget;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.model.Model;
import com.cyrazo.android.util.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EditTextDialog extends EditDialog {

	static final String LOG = "edit_text";
	
	// We use tags so we can associate the labels/display/edit items together by tag
	private static final String TEXT_DIALOG_LABEL = "text_dialog_label";
	private static final String TEXT_DIALOG_EDIT = "text_dialog_edit";
	private static final String TEXT_DIALOG_DISPLAY = "text_dialog_display";
	private static final String TEXT_DIALOG_DISPLAY_LABEL = "text_dialog_display_label";
	
	protected List<EditText> mEdits;
	private List<TextView> mLabels;

	List<TextView> mDisplays;
	private List<View> mDisplayLabels;

	/**
	 * Set only when the delayed task in onShow runs, so closeEdit hides the keyboard only after
	 * that.
	 */
	InputMethodManager mImm;
	/**
	 * One setter per edit, in the same order as mEdits; each is invoked with the model and a
	 * single String.
	 */
	List<Method> mSetters;

	public EditTextDialog(Activity activity, int dialogId, int viewLayoutId, ScrollView scrollView, ViewGroup displayViews, Model model, List<Method> setters) {
		super(activity, dialogId, viewLayoutId, scrollView, displayViews, model);
		
		mSetters = setters;
	}

	@Override
	protected void setupViews(int viewLayoutId) {
		super.setupViews(viewLayoutId);
		
		mEdits = new ArrayList<EditText>();
		mLabels = new ArrayList<TextView>();
        // Only direct children of edit_dialog are scanned, and list order follows child order,
        // which is what pairs each label with its edit.
        ViewGroup rl = (ViewGroup) findViewById(R.id.edit_dialog);
        for (int i = 0; i < rl.getChildCount(); i++) {
        	View view = rl.getChildAt(i);
        	String tag = (String) view.getTag();
        	if (tag != null) {
	        	if (tag.equals(TEXT_DIALOG_LABEL)) {
	        		mLabels.add((TextView)view);
	        	} else if (tag.equals(TEXT_DIALOG_EDIT)) {
	        		mEdits.add((EditText)view);
	        	}
        	}
        }
        
        mDisplays = new ArrayList<TextView>();
        mDisplayLabels = new ArrayList<View>();
        // Displays and display labels are gathered in child order, so display i pairs with edit i
        // and setter i.
        for (int i = 0; i < getDisplayViewsChildCount(); i++) {
        	View child = getDisplayViewsChildAt(i);
        	String tag = (String) child.getTag();
        	if (tag != null && tag.equals(TEXT_DIALOG_DISPLAY)) {
        		mDisplays.add((TextView)child);
        	} else if (TEXT_DIALOG_DISPLAY_LABEL.equals(tag)) {
        		mDisplayLabels.add(child);
        	}
        }
	}
	
	public void setText(String text) {
		setText(0, text);
	}
	
	/**
	 * Trimmed text goes to both the display and the edit, so they start out equal and a save with
	 * no typing calls no setter.
	 */
	public void setText(int idx, String text) {
		if (text != null) {
			// trim surrounding whitespace
			text = text.trim();
		}
		mDisplays.get(idx).setText(text);
 		mEdits.get(idx).setText(text);
	}

	private String getText(int idx) {
		// trim surrounding whitespace
		return mDisplays.get(idx).getText().toString().trim();
	}

	@Override
	protected void setupListeners() {
		super.setupListeners();
		
		// Loops over the labels and indexes mEdits with the same i, so there must be at least as
		// many edits as labels.
		for (int i = 0; i < mLabels.size(); i++) {
			final TextView label = mLabels.get(i);
			final EditText edit = mEdits.get(i);
			edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// The label overlays its edit: it hides while the edit has focus and reappears
					// when focus leaves.
					label.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
				}
			});
			label.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					edit.requestFocus();
				}
			});
		}
	}
	
	@Override
	protected List<? extends View> getListenerTargets() {
		// Both the displays and their labels are returned; onShow maps either one back to an edit
		// index.
		LinkedList<View> targets = new LinkedList<View>();
		targets.addAll(mDisplays);
		targets.addAll(mDisplayLabels);
		return targets;
	}
		
	@Override
	protected void onShow(View source) {
		// Set focus on the edit field matching the one that was clicked - if
		// you click on something else it will just use the first one.
		int displayIndex = mDisplays.indexOf(source);
		// A display label is matched by its position among the labels, e.g. tapping the second
		// display label gives index 1 and focuses the second edit. A null or unknown source gives
		// -1 and falls back to edit 0.
		if (displayIndex < 0) {
			displayIndex = mDisplayLabels.indexOf(source);
		}
		final EditText text;
		if (displayIndex > -1 && displayIndex < mEdits.size()) {
			mEdits.get(displayIndex).requestFocus();
			text = mEdits.get(displayIndex);
 		} else {
			mEdits.get(0).requestFocus();
			text = mEdits.get(0);
		}
		
		// The fake tap, the caret placement at the end of the text and the keyboard request all
		// run 100 ms later on the edit's message queue.
		text.postDelayed(new Runnable() {
			@Override
			public void run() {
				// simulate a touch first in order to be able to set the selection
				long timeForEvent = SystemClock.uptimeMillis();
				text.dispatchTouchEvent(MotionEvent.obtain(timeForEvent, timeForEvent, MotionEvent.ACTION_DOWN, 0f, 0f, 0));
				text.dispatchTouchEvent(MotionEvent.obtain(timeForEvent + 1, timeForEvent + 1, MotionEvent.ACTION_UP, 0f, 0f, 0));
				text.setSelection(text.getText().length(), text.getText().length());
				
				mImm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				mImm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 100);	
	}

	@Override
	protected void closeEdit(boolean save) {

		for (int i = 0; i < mDisplays.size(); i++) {
			TextView view = mDisplays.get(i);
			EditText edit = mEdits.get(i);
			
			if (save) {
		 		String edited = edit.getText().toString().trim();
		 		// Setters run only for fields whose trimmed text differs from the display, so
		 		// unchanged fields never touch the model.
		 		if (!edited.equals(view.getText())) {
		 			view.setText(edited);
		 			
		 			Model model = getModel();
		 			if (model != null) {
						// Reflection failures are logged and skipped. The display was already
						// updated, so it can show a value the model did not take.
						try {
							mSetters.get(i).invoke(model, edited);
						} catch (IllegalArgumentException e) {
							LogUtils.log(LOG, "unable to set data", e);
						} catch (IllegalAccessException e) {
							LogUtils.log(LOG, "unable to set data", e);
						} catch (InvocationTargetException e) {
							LogUtils.log(LOG, "unable to set data", e);
						}
		 			}
		 		}
			} else {
				// Copying the display text back drops whatever was typed.
				edit.setText(view.getText().toString().trim());
			}
		}

		if (mImm != null) {
			mImm.hideSoftInputFromWindow(mEdits.get(0).getWindowToken(), 0);
		}

		super.closeEdit(save);
	}

	/**
	 * Returns true as soon as one field is non-empty after trimming, so fields holding only
	 * whitespace count as empty. It reads the display text, so it reflects saved values, not text
	 * still being typed.
	 */
	public boolean hasText() {
		for (int i = 0; i < mEdits.size(); i++) {
			if (!getText(i).equals("")) {
				return true;
			}
		}
		return false;
	}
}
