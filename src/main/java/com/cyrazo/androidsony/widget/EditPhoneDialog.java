/*
 * Edits an account phone number in a text dialog and checks the entry's digit count. On save, each
 * changed field is written to its display view and passed to the number object through a setter
 * method, called by reflection. Field i, display i and setter i share an index. On cancel, each
 * field is refilled from its display view.
 */
package com.cyrazo.androidsony.widget;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidsony.model.AccountPhoneNumber;
import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class EditPhoneDialog extends EditTextDialog{
	private AccountPhoneNumber mNumber;
	
	public EditPhoneDialog(Activity activity, int layout, int dialogLayout, ScrollView scroller,
			ViewGroup displayViews, AccountPhoneNumber number, List<Method> setters){
		super(activity, layout, dialogLayout, scroller, displayViews, null, setters);
		mNumber = number;
	}

	@Override
	protected boolean validate()
	{
		boolean ret = false;
		EditText edit = mEdits.get(0);
		String phone = edit.getText().toString().trim();
		
		// Strips everything that isn't a digit, so formatting characters don't count. "(555)
		// 123-4567" gives 10 digits and passes, while "+1 555 123 4567" gives 11 and fails.
		String digitsOnlyPhone = phone.replaceAll("\\D", "");
		
		// An empty entry is accepted, so the number can be cleared. Any other entry needs exactly
		// ten digits.
		if (!StringUtils.isNullOrEmpty(phone) && digitsOnlyPhone.length() != 10)
		{
			// invalid phone number dialog
			getActivity().showDialog(204);
		}
		else
		{
			ret = true;
		}
		
		return ret;
	}
	
	@Override
	protected void closeEdit(boolean saveData){
		for(int i = 0; i < mDisplays.size(); i++)
		{
			TextView view = mDisplays.get(i);
			EditText edit = mEdits.get(i);
			if(saveData)
			{
				String newString = edit.getText().toString().trim();
				if(!newString.equals( view.getText()))
				{
					view.setText(newString);
					if (mNumber != null)
					{
							try
							{
								// The setter at the same index as the field is called with the
								// trimmed text. A failure is only logged, and the display text has
								// already changed by then.
								mSetters.get(i).invoke(mNumber, newString);
							}
							catch (IllegalArgumentException e)
							{
								// TODO validation - notify the user
								LogUtils.log("edit_text", "unable to set data", e);
							}
							catch (IllegalAccessException e)
							{
								// TODO validation - notify the user
								LogUtils.log("edit_text", "unable to set data", e);
							}
							catch (InvocationTargetException e)
							{
								// TODO validation - notify the user
								LogUtils.log("edit_text", "unable to set data", e);
							}			
					}
				}
			}
			else
			{
				// Discards the unsaved edit by copying the shown value back into the field.
				edit.setText(view.getText().toString().trim());
			}
		}
		
		if(mImm!=null){
			// The keyboard is hidden using the first field's window token, on both save and
			// cancel.
			mImm.hideSoftInputFromWindow(mEdits.get(0).getWindowToken(),0);
		}
		super.closeEdit(saveData);		
	}
}
