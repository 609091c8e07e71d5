/*
 * Wraps one list entry's JSON fields (plain text, optional HTML text, list id and completion flag)
 * and renders the entry as a SpannableString for email. A header is shown in bold. Any other entry
 * is shown as a dash-prefixed line, and is struck through and tinted when it is completed.
 */
package com.cyrazo.android.model;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;

import com.cyrazo.android.R;

import org.json.JSONObject;

public class ListItem extends Model.Child
{
  public static final String TEXT = "text";
  public static final String TEXT_HTML = "textHtml";
  public static final String LIST_ID = "listId";
  public static final String ITEM_ID = "itemId";
  private static final String COMPLETED = "completed";

  public ListItem(JSONObject json)
  {
    super(json);
  }

  public ListItem(Model parent, JSONObject json)
  {
    super(parent, json);
  }

  public ListItem(String json)
  {
    super(json);
  }

  public ListItem(Model parent)
  {
    super(parent);
  }

  public ListItem(Model parent, String list)
  {
    super(parent);
    setText(list);
  }

  public String getListId()
  {
    return getString(LIST_ID);
  }

  public String getText()
  {
    return getString(TEXT);
  }

  public String getTextHTML()
  {
    return getString(TEXT_HTML);
  }

  @Override
  public String getIdFieldName()
  {
    return ITEM_ID;
  }
  
  public void setListId(String id)
  {
    set(LIST_ID, id);
  }

  /**
   * Clearing TEXT_HTML here matters because getEmailText prefers the HTML text when it is present,
   * so a stale HTML rendering would otherwise hide the new plain text.
   */
  public void setText(String text)
  {
    set(TEXT, text);
    set(TEXT_HTML, (String)null);
  }

  public boolean isCompleted()
  {
    return getBoolean(COMPLETED);
  }
  
  public void setCompleted(boolean completed)
  {
    set(COMPLETED, completed);
  }

  @Override
  public String toString()
  {
    return getText();
  }

  public SpannableString getEmailText(Context context)
  {
    SpannableString ss;
    if (isHeader())
    {
      ss = new SpannableString(Html.fromHtml("<b>" + getText() + "</b>"));
    }
    else
    {
      // Non-header items use the HTML text when it is set and fall back to the plain text when it
      // is null.
      String text = getTextHTML();
      if (text == null)
      {
        text = getText();
      }
      ss = new SpannableString(Html.fromHtml(" - " + text));
      if (isCompleted())
      {
        // Both spans run from offset 2 to the end, so the opening characters of the dash prefix
        // keep their normal style.
        ss.setSpan(new StrikethroughSpan(), 2, ss.length(), 0);
        ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.strikethrough_highlight)), 2, ss.length(), 0);
      }
    }

    return ss;
  }

  public boolean isHeader()
  {
    String itemText = getText();
    // Text counts as a header only if every character is a digit, an uppercase letter or
    // whitespace. For example, "PRODUCE" and "AISLE 3" are headers, while "Milk" is not. A null or
    // empty text is never a header, because the pattern needs at least one character.
    return itemText != null && itemText.matches("[[0-9][A-Z][\\s]]+") && !itemText.matches("[a-z]+");
  }
}
