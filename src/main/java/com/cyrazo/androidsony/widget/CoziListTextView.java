package com.cyrazo.androidsony.widget;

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

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.model.ListItem;
import com.cyrazo.androidsony.model.ToDoListItem;
import com.cyrazo.androidsony.util.DateUtils;

import java.util.Date;

import org.xml.sax.XMLReader;

// Custom TextView class to deal with states and such
public class CoziListTextView extends TextView implements View.OnClickListener, View.OnLongClickListener
{
    /**
     * Reset on every call. Only parsed HTML with URL spans sets it to true.
     */
    private boolean mHasLinks = false;

    public CoziListTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Web URLs in the text are turned into links automatically.
        this.setAutoLinkMask(Linkify.WEB_URLS);
    }

    /**
     * Set the text for the TextView. This method examines the underlying
     * ListItem to determine what, if any HTML should be parsed. If
     * overrideString is non-null, it is used instead of what is defined in
     * listItem This method will set the listener as appropriate
     * 
     * @param listItem The item whose text is to be displayed (this is the item
     *            that specifies whether or not that text is HTML)
     * @param overrideString If non-null, this is the text that should be
     *            displayed as the item text, regardless of the value specified
     *            in listItem
     */
    public void setItemText(ListItem listItem, String overrideString)
    {
        // listItem must not be null even when overrideString is given, because isCompleted is read
        // below.
        SpannableString newText = null; // That's right; use SpannableString to
                                        // get FontSpan options, small caps, etc
        mHasLinks = false;
        if (overrideString != null)
        {
            newText = new SpannableString(overrideString);
        }
        else
        {
            if (listItem.getTextHTML() == null)
            {
                newText = new SpannableString(listItem.getText());
            }
            else
            {
                if (listItem instanceof ToDoListItem)
                {
                    // Only highlight if it's within 7 days
                    ToDoListItem toDo = (ToDoListItem) listItem;
                    Date dueDate = toDo.getDueDate();
                    if (dueDate != null)
                    {
                        Date now = DateUtils.getToday();
                        // Difference in milliseconds. The window is 0 to 604,800,000 (7 days), and
                        // that product still fits in an int. A due date before today gives a
                        // negative value and is not highlighted.
                        long dueIn = dueDate.getTime() - now.getTime();
                        if (dueIn >= 0 && dueIn < (1000 * 60 * 60 * 24 * 7))
                        {
                            // This tag handler turns span tags into a yellow background.
                            newText = new SpannableString(Html.fromHtml(listItem.getTextHTML(), null, new MyHtmlTagHandler()));
                        }
                        
                    }
                }
                
                if (newText == null)
                {
                    // Fallback with no tag handler, so span tags add no highlight.
                    newText = new SpannableString(Html.fromHtml(listItem.getTextHTML()));
                }
                
                mHasLinks = false;
                // Links are counted only on parsed HTML.
                URLSpan[] urlSpans = newText.getSpans(0, newText.length(), URLSpan.class);
                if (urlSpans.length > 0)
                {
                    mHasLinks = true;
                }
            }
        }

        // The strikethrough covers the whole text. Completed headers keep whatever colour they
        // already had.
        if (listItem.isCompleted())
        {
            newText.setSpan(new StrikethroughSpan(), 0, newText.length(), 0);
            if (!listItem.isHeader())
            {
                this.setTextColor(this.getResources().getColor(android.R.color.darker_gray));
            }
        }
        else
        {
            this.setTextColor(this.getResources().getColor(android.R.color.black));
        }
        this.setText(newText);
        // LinkMovementMethod makes the URL spans clickable. It is set once and then left in place.
        if (!(this.getMovementMethod() instanceof LinkMovementMethod))
        {
            this.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // When links exist, this view does not install its own click listener, so taps can reach
        // the links. Long presses are always forwarded.
        if (!mHasLinks)
        {
            this.setOnClickListener(this);
        }
        else
        {
            this.setOnClickListener(null);
        }
        this.setOnLongClickListener(this);
    }

    /**
     * The parent must be a View that handles the click itself.
     */
    @Override
    public void onClick(View v)
    {
        // Assume that in this case, our parent is a view that accepts this
        // click, just pass it along
        View myParent = (View) v.getParent();
        myParent.performClick();

    }

    @Override
    public boolean onLongClick(View v)
    {
        // Assume that in this case, our parent is a view that accepts this
        // click, just pass it along
        View myParent = (View) v.getParent();
        return myParent.performLongClick();

    }

    public boolean hasLinks()
    {
        return mHasLinks;
    }

    /**
     * Only span tags are handled; every other unknown tag is ignored.
     */
    private class MyHtmlTagHandler implements Html.TagHandler
    {
        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader)
        {
            if (tag.equalsIgnoreCase("span"))
            {
                processSpan(opening, output);
            }
        }

        private void processSpan(boolean opening, Editable output)
        {
            int len = output.length();   
            if (opening)
            {
                // A zero-length marker at the current end of the text. Its SPAN_POINT_MARK flags
                // are what getLast looks for.
                output.setSpan(new BackgroundColorSpan(getContext().getResources().getColor(R.color.yellow)), len, len, Spannable.SPAN_POINT_MARK);
            }
            else
            {
                Object obj = this.getLast(output, BackgroundColorSpan.class);
                int where = output.getSpanStart(obj);
                output.removeSpan(obj);
                // An empty span (start equals end) gets no highlight.
                if (where != len)
                {
                    output.setSpan(new BackgroundColorSpan(getContext().getResources().getColor(R.color.yellow)), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }   
        }

        /**
         * Searches backwards for a span whose flags are exactly SPAN_POINT_MARK. Finished
         * highlights are SPAN_EXCLUSIVE_EXCLUSIVE and are skipped, so nested spans close innermost
         * first. Returns null if no open marker exists.
         */
        private Object getLast(Editable text, Class<? extends CharacterStyle> kind)
        {
            /*
             * This knows that the last returned object from getSpans() will be the most recently added.
             */
            Object[] objs = text.getSpans(0, text.length(), kind);
            if (objs.length == 0) 
            {
                return null;
            }
            else
            {
                for (int i = objs.length; i > 0; i--)
                {
                    if (text.getSpanFlags(objs[i - 1]) == Spannable.SPAN_POINT_MARK)
                    {
                        return objs[i - 1];
                    }
                }
                return null;
            }
        }
    }
}
