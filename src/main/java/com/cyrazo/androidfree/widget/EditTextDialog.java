/*
 * Inline text editor that pairs each tagged EditText in the dialog with a tagged TextView in the
 * display views by position. Edits are written back to a model through reflected setters at the
 * same index. setupViews collects the views by tag in child order. onShow focuses the edit
 * matching the tapped view and raises the keyboard after a short delay. closeEdit either commits
 * changed text to displays and model or resets the edits from the displays, so mSetters, mDisplays
 * and mEdits must line up index for index.
 */
package com.cyrazo.androidfree.widget;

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

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.model.Model;
import com.cyrazo.androidfree.util.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EditTextDialog extends EditDialog {

	/**
	 * One setter per display, taking the edited String, invoked on the model for index i.
	 */
	List<Method> mSetters;
	List<TextView> mDisplays;

	private List<TextView> mLabels;
	private static final String TEXT_DIALOG_LABEL = "text_dialog_label";
	private static final String TEXT_DIALOG_EDIT = "text_dialog_edit";
	protected List<EditText> mEdits;

	private static final String TEXT_DIALOG_DISPLAY = "text_dialog_display";
	private static final String TEXT_DIALOG_DISPLAY_LABEL = "text_dialog_display_label";
	private List<View> mDisplayLabels;

	/**
	 * Fetched when the keyboard is first shown; closeEdit hides the keyboard only once this is
	 * set.
	 */
	InputMethodManager mImm;

	static final String LOG = "edit_text";

	public EditTextDialog(Activity activity, int dialogId, int layoutId,
						  ScrollView mainLayout, ViewGroup displayViews, Model model,
						  List<Method> setters) {
		super(activity, dialogId, layoutId, mainLayout, displayViews, model);
		mSetters = setters;
	}

	@Override
	protected void setupViews(int layoutId) {
		super.setupViews(layoutId);

		mEdits = new ArrayList<EditText>();
		mLabels = new ArrayList<TextView>();
		ViewGroup editDialog = (ViewGroup) findViewById(R.id.edit_dialog);
		// Only direct children of edit_dialog are scanned; the tag decides the role, untagged
		// views are skipped, and child order fixes each index.
		for (int i = 0; i < editDialog.getChildCount(); i++) {
			View view = editDialog.getChildAt(i);
			String tag = (String) view.getTag();
			if (tag != null) {
				if (tag.equals(TEXT_DIALOG_LABEL))
					mLabels.add((TextView) view);
				else if (tag.equals(TEXT_DIALOG_EDIT))
					mEdits.add((EditText) view);
			}
		}

		mDisplays = new ArrayList<TextView>();
		mDisplayLabels = new ArrayList<View>();
		// Same scheme for the display views: text displays and their labels, in child order.
		for (int i = 0; i < getDisplayViewsChildCount(); i++) {
			View child = getDisplayViewsChildAt(i);
			String tag = (String) child.getTag();
			if (tag != null && tag.equals(TEXT_DIALOG_DISPLAY)) {
				mDisplays.add((TextView) child);
			} else if (TEXT_DIALOG_DISPLAY_LABEL.equals(tag)) {
				mDisplayLabels.add(child);
			}
		}
	}

	public void setText(String text) {
		setText(0, text);
	}

	/**
	 * Trims and writes to both the display and the edit at idx; null passes through untrimmed.
	 */
	public void setText(int idx, String text) {
		if (text != null)
			text = text.trim();
		mDisplays.get(idx).setText(text);
		mEdits.get(idx).setText(text);
	}

	/**
	 * Reads the display, not the edit, so it reflects saved text rather than unsaved typing.
	 */
	private String getText(int idx) {
		return mDisplays.get(idx).getText().toString().trim();
	}

	@Override
	protected void setupListeners() {
		super.setupListeners();

		// Each label acts as a placeholder over the edit with the same index: it hides while that
		// edit has focus, and tapping it focuses the edit.
		for (int i = 0; i < mLabels.size(); i++) {
			final TextView label = mLabels.get(i);
			final EditText edit = mEdits.get(i);

			edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					label.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
				}
			});

			label.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					edit.requestFocus();
				}
			});
		}
	}

	/**
	 * Displays and their labels are the tap targets; onShow maps the tapped view back to its
	 * index.
	 */
	@Override
	protected List<? extends View> getListenerTargets() {
		LinkedList<View> targets = new LinkedList<View>();
		targets.addAll(mDisplays);
		targets.addAll(mDisplayLabels);
		return targets;
	}

	@Override
	protected void onShow(View source) {

		// Tapping the second display or second display label gives index 1 and focuses mEdits[1];
		// a null or unknown source falls back to the first edit.
		int displayIndex = mDisplays.indexOf(source);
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

		// Runs 100 ms later so the focus change has taken effect before the tap, cursor move and
		// keyboard request.
		text.postDelayed(new Runnable() {
			public void run() {
				// Simulated tap so the cursor actually appears after setText
				// and requesting focus
				long timeForEvent = SystemClock.uptimeMillis();
				text.dispatchTouchEvent(MotionEvent.obtain(timeForEvent,
						timeForEvent, MotionEvent.ACTION_DOWN, 0f, 0f, 0));
				text.dispatchTouchEvent(MotionEvent.obtain(timeForEvent + 1,
						timeForEvent + 1, MotionEvent.ACTION_UP, 0f, 0f, 0));
				// Puts the cursor after the last character.
				text.setSelection(text.getText().length(), text.getText()
						.length());
				mImm = (InputMethodManager) getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				mImm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 100);
	}

	@Override
	protected void closeEdit(boolean save) {
		// Iterates the displays, so there must be at least as many edits as displays.
		for (int i = 0; i < mDisplays.size(); i++) {
			TextView view = mDisplays.get(i);
			EditText edit = mEdits.get(i);
			if (save) {
				String edited = edit.getText().toString().trim();
				// Only text differing from the display is pushed to the display and the model.
				if (!edited.equals(view.getText())) {
					view.setText(edited);
					Model model = getModel();
					if (model != null) {
						try {
							// A failing setter is logged and the remaining fields are still
							// processed.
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
				// Cancel resets each edit to the last saved display text.
				edit.setText(view.getText().toString().trim());
			}
		}

		if (mImm != null)
			mImm.hideSoftInputFromWindow(mEdits.get(0).getWindowToken(), 0);
		super.closeEdit(save);
	}

	/**
	 * True as soon as any display holds non-blank text; loops over the edit count but reads the
	 * displays.
	 */
	public boolean hasText() {
		boolean result = false;
		for (int i = 0; i < mEdits.size(); i++) {
			if (!getText(i).equals("")) {
				result = true;
				break;
			}
		}
		return result;
	}
}
