/*
 * Text-edit dialog for a phone number kept on an AccountPhoneNumber. validate accepts empty input,
 * or any text with exactly ten digits once the non-digits are removed; anything else opens dialog
 * 204 and is rejected. On save, each edit field's trimmed text goes into its paired display and,
 * through the setter at the same index, into mNumber. On cancel, the fields are reset from the
 * displays.
 */
package com.cyrazo.androidfree.widget;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidfree.model.AccountPhoneNumber;
import com.cyrazo.androidfree.util.LogUtils;
import com.cyrazo.androidfree.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class EditPhoneDialog extends EditTextDialog { 
	
	private AccountPhoneNumber mNumber;
	
	public EditPhoneDialog(Activity activity, int title, int layout, 
			ScrollView scrollView, ViewGroup dviews, AccountPhoneNumber number, 
			List<Method> setters) {
		super(activity, title, layout, scrollView, dviews, null, setters);
		
		mNumber = number;
	}
	
	@Override
	protected boolean validate() {
		boolean ret = false;
		
		EditText view = mEdits.get(0);
		String text = view.getText().toString().trim();
		// Only digits are counted: "(555) 123-4567" becomes "5551234567" (10 digits) and passes,
		// while "123-4567" has 7 and fails. Input that is only whitespace trims to empty and is
		// accepted.
		String filtered = text.replaceAll("\\D", "");
		// a non-empty number must have exactly 10 digits
		if (!StringUtils.isNullOrEmpty(text) && filtered.length() != 10) {
			getActivity().showDialog(204);
		}
		else {
			ret = true;
		}
		
		return ret;
	}
	
	@Override
	protected void closeEdit(boolean success) {
	    // mDisplays, mEdits and mSetters are matched by index, so each field is paired with its
	    // display and its setter.
	    for (int i = 0; i < mDisplays.size(); i++) {
	        TextView display = mDisplays.get(i);
	        EditText edit = mEdits.get(i);
	        if (success) {
	        	String text = edit.getText().toString().trim();
	            // The display and the setter are only touched when the trimmed text differs from
	            // what the display shows.
	            if (!text.equals(display.getText())) {
	                display.setText(text);
	                if (mNumber != null) {
	                    try {
	                        // Each setter is called reflectively with the text as its only
	                        // argument. A failure is logged and skipped, so the remaining fields
	                        // are still processed.
	                        mSetters.get(i).invoke(mNumber,text);
	                    } catch (IllegalArgumentException e) {
	                        LogUtils.log("edit_text", "unable to set data", e);
	                    } catch (IllegalAccessException e) {
	                        LogUtils.log("edit_text", "unable to set data", e);
	                    } catch (InvocationTargetException e) {
	                        LogUtils.log("edit_text", "unable to set data", e);
	                    }
	                }
	            }
	        } else {
	            // Cancel throws away the typed text and puts back the last saved display value.
	            edit.setText(display.getText().toString().trim());
	        }
	    }
	    // The keyboard is hidden using the first field's window token, and only when an input
	    // method manager is present.
	    if (mImm != null)
	        mImm.hideSoftInputFromWindow(mEdits.get(0).getWindowToken(), 0);
	    super.closeEdit(success);
	}
}
