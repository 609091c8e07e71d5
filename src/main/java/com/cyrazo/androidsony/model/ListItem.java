package com.cyrazo.androidsony.model;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;

import com.cyrazo.androidsony.R;

import org.json.JSONObject;

/**
 * One entry of a list, identified by the itemId field. An item can also act as a section header;
 * see isHeader.
 */
public class ListItem extends Model.Child {
    
    public static final String ITEM_ID = "itemId";
    public static final String TEXT = "text";
    public static final String LIST_ID = "listId";
    public static final String TEXT_HTML = "textHtml";
    private static final String COMPLETED = "completed";

    public ListItem(JSONObject json) {
        super(json);
    }

    public ListItem(Model parent, JSONObject json) {
        super(parent, json);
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
    
    public String getTextHTML() {
        return getString(TEXT_HTML);
    }
    
    @Override
    public String getIdFieldName() {
        return ITEM_ID;
    }

    public void setListId(String text) {
        set(LIST_ID, text);
    }

    /**
     * Callers that set the HTML form must do so after setText, or it is cleared here.
     */
    public void setText(String text) {
        set(TEXT, text);
        
        // When the text changes, drop the HTML form of it as it is now stale.
        set(TEXT_HTML, (String) null);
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
    
    /**
     * Returns the item's text as a string formated for emails, handling html and strikethrough
     * text for completed items.
     * 
     * @param context
     * @return
     */
    public SpannableString getEmailText(Context context) {
        SpannableString txt;
          
        if (isHeader()) {
            // The text is parsed as HTML, so any markup it contains is interpreted too.
            txt = new SpannableString(Html.fromHtml("<b>" + this.getText() + "</b>"));
        } else {

            String textToUse = getTextHTML();
            if (textToUse == null) {
                textToUse = getText();
            }
            txt = new SpannableString( Html.fromHtml(" - " + textToUse));
            if (isCompleted()) {
                // The spans start at offset 2 so the leading dash marker is not struck or
                // recolored.
                txt.setSpan(new StrikethroughSpan(), 2, txt.length(), 0);               
                txt.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.strikethrough_highlight)), 2, txt.length(), 0);
            }
        }
        return txt;
    }
    
    /**
     * determine if this list item is actually a list item or a list header
     * @return
     */
    public boolean isHeader() {
        
        String itemText = getText();
        // if this matches digits, upper case characters and spaces only, consider it as header
        return (itemText != null && itemText.matches("[[0-9][A-Z][\\s]]+") && !itemText.matches("[a-z]+")); 
     }

}
