/*
 * Edits a phone number through the text-edit dialog, adding a 10-digit check and writing changes
 * into an AccountPhoneNumber through setter methods passed in. Edit field i pairs with display
 * view i and setter i. On save, changed text goes to the display and, by reflection, to the
 * number; on cancel, each field is reset from its display.
 */
package com.cyrazo.androidtmobile.widget;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidtmobile.model.AccountPhoneNumber;
import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class EditPhoneDialog extends EditTextDialog {

    private AccountPhoneNumber mNumber;
    public EditPhoneDialog(Activity activity, int id, int layoutId, ScrollView scrollView,
            ViewGroup detailsView, AccountPhoneNumber numberModel, List <Method> methods) {
        // No model goes to the base; writes go to mNumber through mSetters instead.
        super(activity, id, layoutId, scrollView, detailsView, null, methods);
        
        mNumber = numberModel;
    }

    @Override
    protected boolean validate() {
        // extract digits, should be 10
        EditText edit = mEdits.get(0);
        String valStr = edit.getText().toString().trim();
        // Every non-digit is dropped, so "(555) 123-4567" gives 10 digits and passes, while
        // "555-1234" gives 7 and fails.
        String digits = valStr.replaceAll("\\D", "");
        
        // Blank input passes, so the number can be cleared; only the first edit field is checked,
        // and a non-empty value without exactly 10 digits shows dialog 204 and returns false.
        if (!StringUtils.isNullOrEmpty(valStr)
                && digits.length() != 10) {
            getActivity().showDialog(204);
        } else {
            return true;
        }
        
        return false;
    }

    @Override
    protected void closeEdit(boolean save) {
        for (int i = 0; i < mDisplays.size(); i++) {
            TextView view = mDisplays.get(i);
            EditText edit = mEdits.get(i);
            
            if (save) {
                String str = edit.getText().toString().trim();
                // Unchanged fields skip both the display update and the setter call.
                if (!str.equals(view.getText())) {
                    view.setText(str);
                    if (mNumber != null) {
                        try {
                            // Each setter takes one String; a reflection failure is logged and the
                            // loop goes on, with that display already updated.
                            mSetters.get(i).invoke(mNumber, str);
                        } catch (IllegalArgumentException e) {
                            LogUtils.log("edit_text","unable to set data", e);
                        } catch (IllegalAccessException e) {
                            LogUtils.log("edit_text", "unable to set data", e);
                        } catch (InvocationTargetException e) {
                            LogUtils.log("edit_text", "unable to set data", e);
                        }
                    }
                }
            } else {
                // revert to existing value
                edit.setText(view.getText().toString().trim());
            }
        }
        
        // hide the soft keyboard
        if (mImm != null) {
            // Hides the keyboard through the first edit field's window token; if mImm is null,
            // this is skipped.
            mImm.hideSoftInputFromWindow(mEdits.get(0).getWindowToken(), 0);
        }
        
        super.closeEdit(save);
    }
}
