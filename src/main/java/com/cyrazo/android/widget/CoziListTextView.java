package com.cyrazo.android.widget;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.StrikethroughSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.model.ListItem;
import com.cyrazo.android.model.ToDoListItem;
import com.cyrazo.android.util.DateUtils;

import java.util.Date;

import org.xml.sax.XMLReader;

/**
 * Extension of TextView which renders span tags as background color spans.
 * It does this by implementing a special TagHandler class.
 */
public class CoziListTextView extends TextView implements View.OnClickListener, View.OnLongClickListener {
	private boolean mHasLinks = false;

	/**
	 * Enables auto-linking of web URLs.
	 * 
	 * @param context
	 * @param attrs
	 */
	public CoziListTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Web URLs in the text become links when setText runs.
		setAutoLinkMask(Linkify.WEB_URLS);
	}

	/**
	 * Sets the string as the display text for the ListItem.
	 * Accommodates partial strings for the user editing view.
	 * Adds strikeout span to text that is done. Adds a colored background span for span tags
	 * when the item is due within a week.
	 * 
	 * @param item  The ListItem with the text string / html
	 * @param overrideString  The plain string to edit
	 */
	public void setItemText(ListItem item, String	overrideString) {
		SpannableString text = null;
		mHasLinks = false;
		
		// item is still used below for isCompleted, so it must be non-null even when
		// overrideString is given.
		if (overrideString != null) {
			text = new SpannableString(overrideString);
		} else {
			if (item.getTextHTML() == null) {
				// If there was no HTML version, just use the text
				text = new SpannableString(item.getText());
			} else {
				// else render the html correctly
				if (item instanceof ToDoListItem) {
					Date dueDate = ((ToDoListItem)item).getDueDate();
					// Check if the item has a due date within a week
					if (dueDate != null) {
				         Date today = DateUtils.getToday();				         
				         long timeTillDue = dueDate.getTime() - today.getTime();
						// Highlight span tags only when due within a week
						if (timeTillDue >= 0 && timeTillDue < 604800000L) {
							text  = new SpannableString(Html.fromHtml(item.getTextHTML(), null, new MyHtmlTagHandler()));
						}						
					}						
				}
				// This fallback parses without the tag handler, so span tags get no highlight.
				if (text == null) {
					text  = new SpannableString(Html.fromHtml(item.getTextHTML()));
				}
				// mHasLinks is only recomputed for HTML text. With overrideString or plain text,
				// it stays false.
				mHasLinks  = false;
				URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
				if (links.length > 0) {
					mHasLinks = true;
				}
			}
		}
		
		if (item.isCompleted()) {
			// If it's completed, issue a strikethrough
			text.setSpan(new StrikethroughSpan(), 0, text.length(), 0);
			if (!item.isHeader()) {
				setTextColor(getResources().getColor(android.R.color.darker_gray));
			}
		} else {
			setTextColor(getResources().getColor(android.R.color.black));
		}
		setText(text);

		// Make it clickable
		if (!(getMovementMethod() instanceof LinkMovementMethod)) {
			setMovementMethod(LinkMovementMethod.getInstance());
		}

		// Without links, pass clicks on to the parent
		if (!mHasLinks) {
			setOnClickListener(this);
		} else {
			setOnClickListener(null);
		}
		
		// Always pass long clicks on to the parent
		setOnLongClickListener(this);
	}
	
	/**
	 * Passes the click to the parent of the TextView.
	 */
	public void onClick(View v) {
		((View)v.getParent()).performClick();
	}

	/**
	 * Passes the long click to the parent of the TextView.
	 */
	public boolean onLongClick(View v) {
		boolean handled = ((View)v.getParent()).performLongClick();
		return handled;
	}

	/**
	 * Public accessor that lets interested parties know if the internal text
	 * has link
	 * 
	 * @return 		True  - The text has a link in it
	 * 				False - No links found
	 */
	public boolean hasLinks() {
		return mHasLinks;
	}

	/***********************************************************************************
	 * An Implementation of the Html.TagHandler interface that just deals
	 * with one subset of the CoziList tags - the span tag.
	 * The handleTag() method specified by the TagHandler interface 
	 * gives us the HTML element as a sequence of open tag and close tag. 
	 */
	private class MyHtmlTagHandler implements Html.TagHandler {

		@Override
		public void handleTag(boolean opening, String tag, Editable output,
				XMLReader xmlReader) {

			if (tag.equalsIgnoreCase("span")) {
				processSpan(opening, output);
			}			
		}
	
		/**
		 * Depending upon the openTag or closeTag event, we attach the BackgroundColorSpan to the text.
		 * 
		 * @param opening    True if this is the open tag of the span element
		 * @param output     The text built so far
		 */
		private void processSpan(boolean opening, Editable output) {
			int len = output.length();			
			if (opening) {
				// On an opening tag, a zero-length marker span records where the highlight starts.
				// SPAN_MARK_MARK is the flag getLast looks for.
				output.setSpan(new BackgroundColorSpan(getContext().getResources().getColor(R.color.yellow)), len, len, Spannable.SPAN_MARK_MARK);
			} else {
				Object obj = getLast(output, BackgroundColorSpan.class);
				int where = output.getSpanStart(obj);
				output.removeSpan(obj);
				
				// A span tag with no text between its open and close gets no highlight.
				if (where != len) {
					output.setSpan(new BackgroundColorSpan(getContext().getResources().getColor(R.color.yellow)), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}		
		}
		private Object getLast(Editable text, Class<? extends CharacterStyle> kind) {
			/*
			 * This knows that the last returned object from getSpans()
			 * will be the most recently added.
			 */
			Object[] objs = text.getSpans(0, text.length(), kind);
	
			if (objs.length == 0) {
				return null;
			}
			else {
				// Scan from the end to find the newest unclosed marker. Finished highlights carry
				// SPAN_EXCLUSIVE_EXCLUSIVE and are skipped, so a closing tag pairs with the
				// innermost open span.
				for (int i = objs.length;i > 0; i--) {
					if (text.getSpanFlags(objs[i - 1]) == Spannable.SPAN_MARK_MARK) {
						return objs[i - 1];
					}
				}
				return null;
			}
		}
	}
}
