/*
 * Edits one or more text fields of a model, keeping an edit box and a display text view for each.
 * Fields are matched purely by position: edit boxes and their labels are collected by tag from the
 * edit layout, display views and their labels by tag from the display views, and mSetters is
 * index-aligned with them. Showing the dialog focuses the edit box for the tapped field, places
 * the cursor at its end and opens the keyboard. Saving trims each edit box, copies changed text to
 * its display and calls the matching setter on the model by reflection. Cancelling copies the
 * display text back into the edit box.
 */
package com.cyrazo.androidtmobile.widget;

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

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.model.Model;
import com.cyrazo.androidtmobile.util.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EditTextDialog extends EditDialog {
    /**
     * Log tag for setter failures.
     */
    static final String LOG = "edit_text";

    /**
     * Tag values compared against each child view's tag to sort views into labels, edits, displays
     * and display labels.
     */
    private static final String TEXT_DIALOG_LABEL = "text_dialog_label";
    private static final String TEXT_DIALOG_EDIT = "text_dialog_edit";
    private static final String TEXT_DIALOG_DISPLAY = "text_dialog_display";
    private static final String TEXT_DIALOG_DISPLAY_LABEL = "text_dialog_display_label";

    private List<TextView> mLabels;
    protected List<EditText> mEdits;
    List<TextView> mDisplays;
    private List<View> mDisplayLabels;
    /**
     * One setter per field, at the same index as its edit box and display. Each is invoked on the
     * model with a single String argument.
     */
    List<Method> mSetters;
    InputMethodManager mImm;

    public EditTextDialog(Activity activity, int id, int layout, ScrollView editMode, ViewGroup displayMode, Model m, List<Method> setters) {
        super(activity, id, layout, editMode, displayMode, m);
        mSetters = setters;
    }

    @Override
    protected void setupViews(int layout) {
        super.setupViews(layout);
        mEdits = new ArrayList<EditText>();
        mLabels = new ArrayList<TextView>();
        ViewGroup rl = (ViewGroup)findViewById(R.id.edit_dialog);

        // Only direct children of the edit_dialog group are scanned, in child order. So the order
        // of the tagged views in the layout fixes each field's index, and a tag that is not a
        // String fails the cast.
        for (int i = 0; i < rl.getChildCount(); i++) {
            View v = rl.getChildAt(i);
            String tag = (String)v.getTag();
            if (tag != null) {
                if (tag.equals(TEXT_DIALOG_LABEL)) {
                    mLabels.add((TextView)v);
                }
                else if (tag.equals(TEXT_DIALOG_EDIT)) {
                    mEdits.add((EditText)v);
                }
            }

        }
        
        mDisplays = new ArrayList<TextView>();
        mDisplayLabels = new ArrayList<View>();

        for (int i = 0; i < getDisplayViewsChildCount(); i++) {
            View v = getDisplayViewsChildAt(i);
            String tag = (String)v.getTag();
            if (tag != null && tag.equals(TEXT_DIALOG_DISPLAY)) {
                mDisplays.add((TextView)v);
            }
            else if (TEXT_DIALOG_DISPLAY_LABEL.equals(tag)) {
                mDisplayLabels.add(v);
            }
        }

    }
    
    /**
     * Utility method to grab a record's text and throw it in the edit and display boxes.
     * Automatically trims whitespace.
     * @param text
     */

    public void setText(String text) {
        // Shorthand for the first field.
        setText(0, text);
    }

    public void setText(int idx, String text) {
        // Null is passed through untrimmed, and both views of the field get the same value.
        if (text != null) {
            text = text.trim();
        }
        mDisplays.get(idx).setText(text);
        mEdits.get(idx).setText(text);
    }

    private String getText(int idx) {
        // Reads the display view, not the edit box, so unsaved typing is not counted.
        return ((TextView)mDisplays.get(idx)).getText().toString().trim();
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();
        
        // Label i is paired with edit box i, so there must be at least as many edit boxes as
        // labels. Each label hides while its edit box has focus, and tapping it moves focus into
        // the edit box.
        for (int i = 0; i < mLabels.size(); i++) {
            final TextView label = mLabels.get(i);
            final EditText edit = mEdits.get(i);

            edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    label.setVisibility((hasFocus ? View.GONE : View.VISIBLE));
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
        // Display values and their labels are both returned; onShow maps a tapped one back to its
        // field by index.
        LinkedList<View> result = new LinkedList<View>();
        result.addAll(mDisplays);
        result.addAll(mDisplayLabels);
        return result;
    }


    @Override
    protected void onShow(View target) {
        EditText edit;
        // Looks in displays first and then display labels. Example: tapping the second display
        // label gives index 1 and focuses the second edit box, while a null or unmatched target
        // falls back to the first edit box.
        int idx = mDisplays.indexOf(target);
        if (idx < 0) {
            idx = mDisplayLabels.indexOf(target);
        }
        if (idx > -1 && idx < mEdits.size()) {
            mEdits.get(idx).requestFocus();
            edit = mEdits.get(idx);
        }
        else {
            mEdits.get(0).requestFocus();
            edit = mEdits.get(0);
        }

        final EditText text = edit;
        // Deferred 100 ms through the edit box's message queue. The focus request above then comes
        // before the synthetic tap and keyboard request.
        edit.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Simulate a tap so the cursor is placed in the edit box
                long timeForEvent = SystemClock.uptimeMillis();
                // A down and then an up event at the view's origin, 1 ms apart, each with a fresh
                // MotionEvent.
                text.dispatchTouchEvent(MotionEvent.obtain(timeForEvent, timeForEvent, MotionEvent.ACTION_DOWN, 0, 0, 0));
                text.dispatchTouchEvent(MotionEvent.obtain(timeForEvent + 1, timeForEvent + 1, MotionEvent.ACTION_UP, 0, 0, 0));
                // Moves the cursor to the end of the existing text.
                text.setSelection(text.getText().length(), text.getText().length());
                // force the keyboard to open
                mImm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                mImm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
    }
    
    @Override
    protected void closeEdit(boolean closeSave) {
        // grab the latest text and throw it in the display boxes
        for (int i = 0; i < mDisplays.size(); i++) {
            TextView textDisplay = mDisplays.get(i);
            EditText textEdit = mEdits.get(i);
            if (closeSave) { // Save
                // set the data here
                String text = textEdit.getText().toString().trim();
                // Only a field whose trimmed text differs from its display is written, so
                // unchanged fields never call their setter.
                if (!text.equals(textDisplay.getText())) {
                    // new text. Set display / model to this
                    textDisplay.setText(text);
                    Model targetModel = getModel();
                    if (targetModel != null) {
                        try {
                            // The display already holds the new text before this call. If the
                            // setter throws, the failure is only logged, and the display and model
                            // then disagree.
                            mSetters.get(i).invoke(targetModel, text);
                        }
                        catch (IllegalArgumentException e) {
                            LogUtils.log(LOG, "unable to set data", e);
                        }
                        catch (IllegalAccessException e) {
                            LogUtils.log(LOG, "unable to set data", e);
                        }
                        catch (InvocationTargetException e) {
                            LogUtils.log(LOG, "unable to set data", e);
                        }
                    }
                }
            }
            else { // Don't save
                // reset the edit box to whatever was in the display box
                textEdit.setText(textDisplay.getText().toString().trim());
            }
        }
        
        if (mImm != null) {
            // The keyboard is dismissed through the window token of the first edit box, which is
            // shared by every field in the same window.
            mImm.hideSoftInputFromWindow(mEdits.get(0).getWindowToken(), 0);
        }
        super.closeEdit(closeSave);
    }

    /**
     * True as soon as any field's saved display text is non-blank after trimming.
     */
    public boolean hasText() {
        boolean hasText = false;
        for (int i = 0; i < mEdits.size(); i++) {
            if (!getText(i).equals("")) {
                hasText = true;
                break;
            }
        }
        return hasText;
    }
}
