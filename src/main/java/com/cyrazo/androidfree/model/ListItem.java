/*
 * Wraps one list entry stored as JSON: its text, an optional HTML form of that text, a completed
 * flag and the id of its list. The text decides how the entry is formatted for email. Text made
 * only of digits, capital letters and whitespace counts as a header and is shown in bold. Any
 * other entry gets a " - " prefix, and a completed entry is struck through and tinted after its
 * first two characters.
 */
package com.cyrazo.androidfree.model;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;

import com.cyrazo.androidfree.R;

import org.json.JSONObject;

public class ListItem extends Model.Child {
	public static final String ITEM_ID = "itemId";
	public static final String LIST_ID = "listId";
	public static final String TEXT = "text";
	public static final String TEXT_HTML = "textHtml";
	private static final String COMPLETED = "completed";

	public ListItem(final JSONObject jsonObject) {
		super(jsonObject);
	}
	
	public ListItem(final Model parent, final JSONObject obj) {
		super(parent, obj);
	}

	public ListItem(final String jsonString) {
		super(jsonString);
	}

	public ListItem(Model parent) {
		super(parent);
	}


	public ListItem(Model parent, final String contents) {
		super(parent);
		setText(contents);
	}

	public String getListId() {
		return getString(LIST_ID);
	}

	public String getText() {
		return getString(TEXT);
	}
		
	public String getTextHTML() {
		return getString(TEXT_HTML);
	}

	@Override
	public String getIdFieldName() {
		return ITEM_ID;
	}

	public void setListId(String listId) {
		set(LIST_ID, listId);
	}

	/**
	 * Clearing the stored HTML stops getEmailText from showing an HTML form of the old text after
	 * the plain text changes.
	 */
	public void setText(String text) {
		set(TEXT, text);
		set(TEXT_HTML, (String)null);	// clear the HTML
	}

	public boolean isCompleted() {
		return getBoolean(COMPLETED);
	}
	
	public void setCompleted(boolean completed) {
		set(COMPLETED, completed);
	}


	@Override
	public String toString() {
		return getText();
	}

	public SpannableString getEmailText(Context context) {
		SpannableString span ;
		
		if (isHeader()) {
			span = new SpannableString(Html.fromHtml("<b>" + getText() + "</b>"));
		}
		else {
			// The HTML form is used when present. When it is null, the plain text is used instead.
			String textToUse = getTextHTML();
			if (textToUse == null)
				textToUse = getText(); 
			
			span = new SpannableString(Html.fromHtml(" - " + textToUse));
			
			if (isCompleted()) {
				// Both spans run from offset 2 to the end of the converted text, so the first two
				// characters stay unmarked.
				span.setSpan(new StrikethroughSpan(), 2, span.length(), 0);
				span.setSpan(
						new ForegroundColorSpan(context.getResources().getColor(
								R.color.strikethrough_highlight)), 2, span.length(), 0);
			}
		}
		
		return span;
	}
	
	/**
	 * The character class is a union of digits, A–Z and whitespace, so "GROCERIES 2" is a header
	 * and "Milk" is not. Because the pattern needs at least one character, null and "" are never
	 * headers.
	 */
	public boolean isHeader() {
		String itemText = getText();
		// a header consists only of digits, capital letters and whitespace
		return itemText != null && itemText.matches("[[0-9][A-Z][\\s]]+") && !itemText.matches("[a-z]+"); 
	}
}
