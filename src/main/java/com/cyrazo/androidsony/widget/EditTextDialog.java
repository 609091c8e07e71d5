/*
 * A dialog that edits one or more text fields of a model. The display TextViews, the tagged labels
 * and EditTexts in the dialog, and the reflective setters are matched by index. Opening the dialog
 * focuses the EditText that matches the tapped display, then after 100 ms sends it a synthetic
 * tap, puts the cursor at the end and requests the soft keyboard. Closing either writes changed,
 * trimmed text to the display and through the setter at the same index, or resets each EditText to
 * its display's text.
 */
package com.cyrazo.androidsony.widget;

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

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.model.Model;
import com.cyrazo.androidsony.util.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EditTextDialog extends EditDialog {

    static final String LOG = "edit_text";

    private static final String TEXT_DIALOG_DISPLAY = "text_dialog_display";
    private static final String TEXT_DIALOG_EDIT = "text_dialog_edit";
    private static final String TEXT_DIALOG_LABEL = "text_dialog_label";
    private static final String TEXT_DIALOG_DISPLAY_LABEL = "text_dialog_display_label";

    /**
     * Index i in mDisplays, mEdits, mLabels and mSetters refers to one field, and the order comes
     * from the order of the children in the layout.
     */
    List<TextView> mDisplays;
    private List<TextView> mLabels;
    private List<View> mDisplayLabels;

    protected List<EditText> mEdits;

    InputMethodManager mImm;

    /**
     * Each setter is invoked on the model with one String argument, the trimmed edited text.
     */
    List<Method> mSetters;

    public EditTextDialog(Activity activity, int dialogId, int layoutResId,
            ScrollView dialogWrap, ViewGroup dialogView, Model model, List<Method> setters) {
        super(activity, dialogId, layoutResId, dialogWrap, dialogView, model);
        mSetters = setters;
    }

    @Override
    protected void setupViews(int layoutResId) {
        super.setupViews(layoutResId);

        mEdits = new ArrayList<EditText>();
        mLabels = new ArrayList<TextView>();

        ViewGroup rl = ( ViewGroup ) findViewById( R.id.edit_dialog );

        // Only direct children of edit_dialog are scanned. Untagged children are skipped, and a
        // non-String tag would fail the cast with ClassCastException.
        for (int i = 0 ; i < rl.getChildCount(); i++) {

            View view = rl.getChildAt( i );
            String tag = ( String ) view.getTag();
            if (tag == null) {
                continue;
            }
            else if (tag.equals( TEXT_DIALOG_LABEL )) {
                mLabels.add( ( TextView ) view );
            }
            else if (tag.equals( TEXT_DIALOG_EDIT )) {
                mEdits.add( ( EditText ) view );
            }
        }

        mDisplays = new ArrayList<TextView>();
        mDisplayLabels = new ArrayList<View>();
        for (int i = 0; i < getDisplayViewsChildCount(); i++) {
            View child = getDisplayViewsChildAt(i);
            String tag = (String) child.getTag();
            // Display views are collected from the display area in child order, which must match
            // the order of the EditTexts.
            if (tag != null && tag.equals( TEXT_DIALOG_DISPLAY )) {
                mDisplays.add((TextView) child);
            } else if(TEXT_DIALOG_DISPLAY_LABEL.equals(tag)) {
                mDisplayLabels.add(child);
            }
        }
    }

    public void setText( String text ) {
        setText( 0, text );
    }

    /**
     * Non-null text is trimmed. Null is passed unchanged to both views, and the index must be
     * valid in both lists.
     */
    public void setText( int idx, String text ) {
        if (text != null) {
            text = text.trim();
        }
        mDisplays.get( idx ).setText( text );
        mEdits.get( idx ).setText( text );
    }

    /**
     * This reads the display view, not the EditText, so it returns the last saved value rather
     * than unsaved typing.
     */
    private String getText( int idx ) {
        return mDisplays.get( idx ).getText().toString().trim();
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();

        // The loop runs over the labels, so every label needs an EditText at the same index.
        for (int i = 0; i < mLabels.size(); i++) {

            final TextView label = mLabels.get( i );
            final EditText edit = mEdits.get( i );

            edit.setOnFocusChangeListener( new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange( View v, boolean hasFocus ) {
                    // The label acts as a hint: it hides while its EditText has focus and
                    // reappears when focus leaves.
                    label.setVisibility( hasFocus ? View.GONE : View.VISIBLE );
                }
            });

            label.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick( View v ) {
                    edit.requestFocus();
                }
            });
        }
    }

    @Override
    protected List<? extends View> getListenerTargets() {
        LinkedList<View> targets = new LinkedList<View>();
        // Display labels are returned along with the displays, and onShow maps either kind of
        // source back to a field index.
        targets.addAll(mDisplays);
        targets.addAll(mDisplayLabels);
        return targets;
    }

    @Override
    protected void onShow( View source ) {

        int displayIndex = mDisplays.indexOf(source);
        if (displayIndex < 0) {
            // A label's position is used as the field index, so display labels must follow the
            // same order as the displays. For example, tapping the second label gives index 1 and
            // focuses mEdits[1].
            displayIndex = mDisplayLabels.indexOf(source);
        }

        EditText edit;
        // An unmatched source, such as null, or an index past the last EditText falls back to the
        // first field.
        if (displayIndex > -1 && displayIndex < mEdits.size()) {
            mEdits.get( displayIndex ).requestFocus();
            edit = mEdits.get( displayIndex );
        }
        else {
            mEdits.get( 0 ).requestFocus();
            edit = mEdits.get( 0 );
        }
        final EditText text = edit;

        edit.postDelayed( new Runnable() {

            @Override
            public void run()
            {
                long timeForEvent = SystemClock.uptimeMillis();
                // A synthetic down and up at local position (0,0) one millisecond apart acts as a
                // tap on the field.
                text.dispatchTouchEvent(MotionEvent.obtain(timeForEvent, timeForEvent, MotionEvent.ACTION_DOWN, 0, 0, 0));
                text.dispatchTouchEvent(MotionEvent.obtain(timeForEvent + 1, timeForEvent + 1, MotionEvent.ACTION_UP, 0, 0, 0));
                // The caret is moved to the end of the existing text, whatever position the
                // synthetic tap left it at.
                text.setSelection(text.getText().length(),text.getText().length());
                // mImm stays null until the dialog has been shown once, and closeEdit checks this
                // before hiding the keyboard.
                mImm = ( InputMethodManager ) getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
                mImm.showSoftInput( text, InputMethodManager.SHOW_IMPLICIT );
                
            }
        }, 100);
    }

    @Override
    protected void closeEdit(boolean shouldSaveChanges) {
        for (int i = 0; i < mDisplays.size(); i++) {

            TextView view = mDisplays.get(i);
            EditText edit = mEdits.get(i);

            if (shouldSaveChanges) {
                String edited = edit.getText().toString().trim();
                // The model is updated only when the trimmed edit differs from the displayed text.
                if (!edited.equals(view.getText())) {
                    view.setText(edited);

                    Model model = getModel();
                    if (model != null) {
                        try
                        {
                            // The setter at the same index is invoked. Any of the three reflection
                            // errors is logged, and the loop goes on to the next field.
                            mSetters.get(i).invoke( model, edited );
                        }
                        catch (IllegalArgumentException e)
                        {
                            LogUtils.log(LOG, "unable to set data", e);
                        }
                        catch (IllegalAccessException e)
                        {
                            LogUtils.log(LOG, "unable to set data", e);
                        }
                        catch (InvocationTargetException e)
                        {
                            LogUtils.log(LOG, "unable to set data", e);
                        }
                    }
                }
            }
            else {
                // Cancelling resets the EditText to the displayed value, so the next opening
                // starts from the saved text.
                edit.setText(view.getText().toString().trim());
            }
        }
        if (mImm != null) {
            // The keyboard is hidden using the first EditText's window token, which serves for
            // every field in the same window.
            mImm.hideSoftInputFromWindow( mEdits.get(0).getWindowToken(), 0 );
        }
        super.closeEdit(shouldSaveChanges);
    }

    /**
     * Returns true as soon as any displayed, saved value is non-empty after trimming. Unsaved
     * typing is not counted.
     */
    public boolean hasText() {
        for( int i = 0; i < mEdits.size(); i++ ) {
            if( !getText( i ).equals( "" ) ) {
                return true;
            }
        }
        return false;
    }

}
