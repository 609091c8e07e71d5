/*
 * A TextView for list items. It builds styled text from an override string, from plain text, or
 * from HTML. For to-dos due within a week, HTML span tags become yellow highlights. Completed
 * items get a strikethrough. Links are made tappable, and taps on text without links plus all long
 * presses go to the parent view.
 */
package com.cyrazo.androidfree.widget;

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

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.model.ListItem;
import com.cyrazo.androidfree.model.ToDoListItem;
import com.cyrazo.androidfree.util.DateUtils;

import java.util.Date;

import org.xml.sax.XMLReader;

public class CoziListTextView extends TextView implements View.OnClickListener, View.OnLongClickListener {

    /**
     * True only when the HTML path produced URL spans. It is reset on every setItemText call.
     */
    private boolean mHasLinks = false;

    public CoziListTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only web URLs are detected automatically.
        setAutoLinkMask(Linkify.WEB_URLS);
    }

    /**
     * A non-null overrideString replaces the item's text, but listItem is still read for the
     * completion styling, so it must not be null.
     */
    public void setItemText(ListItem listItem, String overrideString) {
        SpannableString newText = null;
        mHasLinks = false;
        if (overrideString != null) {
            newText=new SpannableString(overrideString);
        } else {
            String textHTML = listItem.getTextHTML();
            if (textHTML == null) {
                newText = new SpannableString(listItem.getText());
            } else {
                // Due date highlighting for todos due this week
                if (listItem instanceof ToDoListItem) {
                    ToDoListItem toDo = (ToDoListItem)listItem;
                    Date dueDate = toDo.getDueDate();
                    if (dueDate != null) {
                        // dueIn is measured in milliseconds, and 604800000 ms is seven days. A due
                        // date three days after today gives 259200000, which is highlighted. An
                        // overdue date (negative) or one exactly seven days away is not.
                        Date now = DateUtils.getToday();
                        long dueIn = dueDate.getTime() - now.getTime();
                        if (dueIn >= 0 && dueIn < 604800000L) {
                            newText = new SpannableString (
                                    Html.fromHtml(listItem.getTextHTML(), null, new MyHtmlTagHandler()));
                        }
                    }
                }

                // Reached for items that are not to-dos, to-dos without a due date, and to-dos due
                // outside the window. The HTML is parsed without the tag handler, so span tags add
                // no highlight.
                if (newText == null) {
                    newText = new SpannableString(Html.fromHtml(listItem.getTextHTML()));
                }

                mHasLinks = false;
                URLSpan[] urls = newText.getSpans(0, newText.length(), URLSpan.class);
                if (urls.length > 0) {
                    mHasLinks = true;
                }
            }
        }

        // The strikethrough covers the whole text. Header items keep their current text colour
        // when completed.
        if (listItem.isCompleted()) {
            StrikethroughSpan sts = new StrikethroughSpan();
            newText.setSpan(sts, 0, newText.length(), 0);
            if (!listItem.isHeader()) {
                setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
        } else {
            setTextColor(getResources().getColor(android.R.color.black));
        }

        setText(newText);

        // A LinkMovementMethod lets URL spans respond to taps. It is set only if another method is
        // in place, so repeated calls reuse it.
        if (!(getMovementMethod() instanceof LinkMovementMethod)) {
            setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Without links, clicks on the text are forwarded to the parent view.
        if (!mHasLinks) {
            setOnClickListener(this);
        } else {
            setOnClickListener(null);
        }
        // Long presses always go to the parent, even when the text has links.
        setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The view's parent must be a View for this cast to work.
        View parent = (View)v.getParent();
        parent.performClick();
    }

    @Override
    public boolean onLongClick(View v) {
        View parent = (View)v.getParent();
        return parent.performLongClick();
    }

    public boolean hasLinks() {
        return mHasLinks;
    }

    /**
     * An opening span tag leaves a zero-width mark at the current end. The closing tag removes the
     * latest mark and highlights the text between. In "Buy <span>milk</span>", the open mark sits
     * at 4 and the close at 8, so "milk" (4 to 8) turns yellow.
     */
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
                output.setSpan(new BackgroundColorSpan(CoziListTextView.this.getContext().getResources().getColor(R.color.yellow)), len, len, Spannable.SPAN_MARK_MARK);
            } else {
                Object obj = getLast(output, BackgroundColorSpan.class);
                int where = output.getSpanStart(obj);

                output.removeSpan(obj);

                // An empty span (start equals end) leaves no highlight.
                if (where != len) {
                    output.setSpan(new BackgroundColorSpan(CoziListTextView.this.getContext().getResources().getColor(R.color.yellow)), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        /**
         * Searches from the end for a span still flagged SPAN_MARK_MARK, so finished highlights,
         * which are flagged EXCLUSIVE_EXCLUSIVE, are skipped. With nested spans, the inner span
         * closes first. Returns null when no mark is found.
         */
        private Object getLast(Editable text, Class<? extends CharacterStyle> kind) {
            Object obj = null;
            Object[] objs = text.getSpans(0, text.length(), kind);
            if (objs.length != 0) {
                for (int i = objs.length; i > 0; i--) {
                    if (text.getSpanFlags(objs[i-1]) == Spannable.SPAN_MARK_MARK) {
                        return objs[i-1];
                    }
                }
            }
            return obj;
        }
    }
}
