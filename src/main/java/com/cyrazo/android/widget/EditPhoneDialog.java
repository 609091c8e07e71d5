/*
 * Edits an account phone number in a text dialog. validate accepts an empty field or text
 * containing exactly ten digits. closeEdit copies each edit field to its display view and, through
 * the reflective setter at the same index, onto the phone number object. On cancel it copies the
 * display text back into the edit field.
 */
package com.cyrazo.android.widget;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.android.model.AccountPhoneNumber;
import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class EditPhoneDialog extends EditTextDialog {
    private AccountPhoneNumber mNumber;

    public EditPhoneDialog(Activity activity, int dialogId, int textField, ScrollView container, ViewGroup displayViews, AccountPhoneNumber cnt, List<Method> setters) {
        super(activity, dialogId, textField, container, displayViews, null, setters);
        mNumber = cnt;
    }

    @Override
    protected boolean validate() {
        boolean valid = false;
        EditText edit = mEdits.get(0);
        String contents = edit.getText().toString().trim();
        // Non-digits are stripped before counting, so "(123) 456-7890" gives 10 digits and passes,
        // while "456-7890" gives 7 and fails.
        String numeric = contents.replaceAll("\\D", "");
        if (StringUtils.isNullOrEmpty(contents) || numeric.length() == 10) {
            valid = true;
        } else {
            // On failure the activity shows its dialog 204 and validate returns false.
            getActivity().showDialog(204);
        }
        return valid;
    }

    protected void closeEdit(boolean toView) {
        // Display views, edit fields and setters are matched by index.
        for (int i = 0; i < mDisplays.size(); i++) {
            TextView v = mDisplays.get(i);
            EditText e = mEdits.get(i);
            if (toView) {
                String contents = e.getText().toString().trim();
                // Only changed text is written, so an unchanged field makes no setter call.
                if (!contents.equals(v.getText())) {
                    v.setText(contents);
                    if (mNumber != null) {
                        try {
                            mSetters.get(i).invoke(mNumber, contents);
                        } catch (IllegalArgumentException ex) {
                            LogUtils.log("edit_text", "unable to set data", ex);
                        } catch (IllegalAccessException ex) {
                            LogUtils.log("edit_text", "unable to set data", ex);
                        } catch (InvocationTargetException ex) {
                            LogUtils.log("edit_text", "unable to set data", ex);
                        }
                    }
                }
            } else {
                String contents = v.getText().toString().trim();
                e.setText(contents);
            }
        }

        // Hides the soft keyboard using the first field's window token, on both save and cancel.
        if (mImm != null) {
            EditText edit = mEdits.get(0);
            mImm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        }
        super.closeEdit(toView);
    }
}
