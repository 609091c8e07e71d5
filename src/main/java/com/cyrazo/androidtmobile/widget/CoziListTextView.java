/*
 * Shows a list item's text as styled, tappable spans. The text comes from a saved string, from
 * plain text, or from HTML, and completed items get a strikethrough. For to-do items due within
 * the coming week, HTML span tags become yellow background highlights. A custom tag handler does
 * this by marking each opening position and closing the range at the matching end tag. Text with
 * links keeps its own link handling, while text without links passes taps up to the parent view.
 * Long presses always go to the parent.
 */
package com.cyrazo.androidtmobile.widget;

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

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.model.ListItem;
import com.cyrazo.androidtmobile.model.ToDoListItem;
import com.cyrazo.androidtmobile.util.DateUtils;

import java.util.Date;

import org.xml.sax.XMLReader;

public class CoziListTextView extends TextView implements View.OnClickListener, View.OnLongClickListener {

    private boolean mHasLinks = false;

    public CoziListTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // mHasLinks is set only from URLSpans found in the HTML path. Saved or plain text
        // therefore always forwards taps to the parent.
        setAutoLinkMask(Linkify.WEB_URLS);
    }

    public void setItemText(ListItem listItem, String savedText) {
        SpannableString spanString = null;
        mHasLinks = false;

        // Saved text wins. Plain text is used when there is no HTML, and HTML is used otherwise.
        if (null != savedText) {
            spanString = new SpannableString(savedText);
        } else if (null == listItem.getTextHTML()) {
            spanString = new SpannableString(listItem.getText());
        }
        else {

            // determine if we need to handle the highlight that comes down with the spans
            boolean handleHighlight = false;
            if (listItem instanceof ToDoListItem) {
                ToDoListItem todoListItem = (ToDoListItem)listItem;
                Date todoDueDate = todoListItem.getDueDate();
                if (todoDueDate != null) {
                    Date now = DateUtils.getToday();
                    long diff = todoDueDate.getTime() - now.getTime();
                    // diff is measured from DateUtils.getToday. For example, a due date 3 days
                    // ahead gives 259200000 ms, which is under the limit, so the text is
                    // highlighted. A past due date gives a negative diff and no highlight.
                    if (diff >= 0 && diff < 604800000L) {
                        // highlight this if the item is not overdue and due within 7 days
                        handleHighlight = true;
                    }
                }
            }
            
            if (handleHighlight) {
                // we'll need to handle the highlight styles that come down with the spans
                spanString = new SpannableString(Html.fromHtml(listItem.getTextHTML(), null, new MyHtmlTagHandler()));
            } 
            
            if (spanString == null) {
                // just do it the old way
                spanString = new SpannableString(Html.fromHtml(listItem.getTextHTML()));
            }

            mHasLinks = false;
            URLSpan[] urlSpans = spanString.getSpans(0, spanString.length(), URLSpan.class);
            if (urlSpans.length > 0) {
                mHasLinks = true;
            }
        }

        // Completed headers keep their current color. Only completed non-header items turn gray,
        // and any item that is not completed is set to black.
        if (listItem.isCompleted()) {
            spanString.setSpan(new StrikethroughSpan(), 0, spanString.length(), 0);
            if (!listItem.isHeader()) {
                setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
        } else {
            setTextColor(getResources().getColor(android.R.color.black));
        }

        setText(spanString);

        // Installed once. LinkMovementMethod is what makes the URL spans respond to taps.
        if (!(getMovementMethod() instanceof LinkMovementMethod)) {
            setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Only text without links forwards clicks to the parent.
        if (!mHasLinks) {
            setOnClickListener(this);
        } else {
            setOnClickListener(null);
        }
        setOnLongClickListener(this);
    }

    public void onClick(View v) {
        ((View) v.getParent()).performClick();
    }

    @Override
    public boolean onLongClick(View v) {
        return ((View) v.getParent()).performLongClick();
    }

    public boolean hasLinks() {
        return mHasLinks;
    }
    
    private class MyHtmlTagHandler implements Html.TagHandler {

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) { 
            if (tag.equalsIgnoreCase("span")) {
                processSpan(opening, output);
            }
        }

        private void processSpan(boolean opening, Editable output) {
            int len = output.length();
            if (opening) {
                // An opening tag places a zero-width marker at the current end. Its SPAN_MARK_MARK
                // flag is what getLast looks for.
                output.setSpan(new BackgroundColorSpan(getContext().getResources().getColor(R.color.yellow)), len, len, Spannable.SPAN_MARK_MARK);
            } else {
                Object obj = getLast(output, BackgroundColorSpan.class);
                int where = output.getSpanStart(obj);
                output.removeSpan(obj);
                // On closing, the marker is replaced by a real span from its start to the current
                // end, unless nothing was written between the tags. For example, opening at 4 and
                // closing at 9 highlights characters 4 to 8.
                if (where != len) {
                    output.setSpan(new BackgroundColorSpan(getContext().getResources().getColor(R.color.yellow)), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        private Object getLast(Editable text, Class<? extends CharacterStyle> kind) {
            /*
             * This knows that the last returned object from getSpans() will be the most recently added.
             */
            Object[] objs = text.getSpans(0, text.length(), kind);

            if (objs.length == 0) {
                return null;
            } else {
                // Scans from the end, so the newest open marker pairs with this closing tag, which
                // keeps nested spans matched. Closed markers have already become EXCLUSIVE spans,
                // so they are passed over.
                for(int i = objs.length;i > 0; i--) {
                    if(text.getSpanFlags(objs[i-1]) == Spannable.SPAN_MARK_MARK) {
                        return objs[i-1];
                    }
                }
                return null;
            }
        }
    }

}
