/*
 * Models one entry of a list: plain text, an optional HTML form of that text, a completion flag
 * and the id of its list. Setting plain text clears the HTML form, and getEmailText prefers the
 * HTML form, so the HTML is used only until the text next changes. Whether an item is a header
 * depends only on the characters of its text.
 */
package com.cyrazo.androidtmobile.model;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;

import com.cyrazo.androidtmobile.R;

import org.json.JSONObject;

/**
 * Base class for child items in a list.  For example: items of a ShoppingList.
 */
public class ListItem extends Model.Child {
	
	public static final String LIST_ID = "listId";
	public static final String TEXT = "text";
	public static final String TEXT_HTML = "textHtml";
	
	public static final String ITEM_ID = "itemId";
	
	private static final String COMPLETED = "completed";
	
	public ListItem(JSONObject obj) {
		super(obj);
	}
	public ListItem(Model parent, JSONObject obj) {
		super(parent, obj);
	}
	public ListItem(String json) {
		super(json);
	}
	public ListItem(Model parent) {
		super(parent);
	}
	public ListItem(Model parent, String text) {
		super(parent);
		setText(text);
	}
	
	public String getListId() {
		return getString(LIST_ID);
	}
	
	public String getText() {
		return getString(TEXT);
	}
	
	public String getTextHTML(){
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
	 * Clearing TEXT_HTML stops an outdated rich form from being rendered after the plain text
	 * changes.
	 */
	public void setText(String text) {
		set(TEXT, text);
		set(TEXT_HTML, (String)null);
	}
	
	public boolean isCompleted() {
		return getBoolean(COMPLETED);
	}
	
	public void setCompleted(boolean completed) {
		set(COMPLETED, completed);
	}

	/**
	 * Return the list item's text.  getEmailText(Context context) 
	 * will return a version with strike-through if the item is completed.
	 */
	@Override
	public String toString() {
		return getText();
	}
	
	/**
	 * Get a SpannableString of the item for email: bold for headers, struck through if completed.
	 */
	public SpannableString getEmailText(Context context) {
		SpannableString span;
		if (isHeader()) {
			// Headers are bolded and get neither the dash prefix nor any strikethrough, even when
			// completed.
			span = new SpannableString(Html.fromHtml("<b>" + getText() + "</b>"));
		} else {
			// Falls back to the plain text when no HTML form is stored, for example after setText.
			String textToUse = getTextHTML();
			if (textToUse == null) {
				textToUse = getText();
			}
			span = new SpannableString(Html.fromHtml(" - " + textToUse));
			if (isCompleted()) {
				// Both spans start at offset 2, so the characters of the list prefix before it are
				// not struck or recoloured.
				span.setSpan(new StrikethroughSpan(), 2, span.length(), 0);
				span.setSpan(new ForegroundColorSpan(context.getResources().getColor(
					R.color.strikethrough_highlight)), 2, span.length(), 0);
			}
		}
		return span;
	}
	
	public boolean isHeader() {
		String itemText = getText();
		// The first pattern needs one or more digits, uppercase letters or whitespace and nothing
		// else. So "DAIRY" and "AISLE 3" are headers, "Dairy" is not, and an empty string fails
		// because + needs at least one character.
		return itemText != null && itemText.matches("[[0-9][A-Z][\\s]]+") && !itemText.matches("[a-z]+");
	}
}
