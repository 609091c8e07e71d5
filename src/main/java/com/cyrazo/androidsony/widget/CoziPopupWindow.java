/*
 * Builds a popup anchored to a given view, opening downward or, in drop-up mode, upward, from one
 * of two wrapper layouts (centered or plain). The constructor picks the inner content group's
 * background from the direction and the cobrand setting, and sizes the window. It makes the window
 * focusable and touchable, including outside touches, and dismisses it when the wrapper itself is
 * tapped. show() anchors it at mPView with zero offsets, a key-up of Back dismisses it, and
 * delayedDismiss schedules dismissal later on a Handler.
 */
package com.cyrazo.androidsony.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.CobrandProvider;

/**
 * A popup window we display
 *
 */
@SuppressLint("ViewConstructor")
public class CoziPopupWindow extends AndroidPopupWindow implements KeyEvent.Callback
{
    protected final LayoutInflater mInflater;
    protected final Activity mContext;
    protected View mPView;
    protected ViewGroup mContentView;

    // todo: parameterize these:
    private int mXOffset = 0;
    private int mYOffset = 0;

    public interface DelayedDismissible
    {
        void delayedDismiss();
    }

    public CoziPopupWindow(Activity context, View pView, boolean centered, boolean noShade, boolean isDropUp)
    {
        super(context, isDropUp);
        mPView = pView;
        mContext = context;
        mInflater = mContext.getLayoutInflater();
        int[] xy = new int[2];

        pView.getLocationInWindow(xy);

        View contentWrap;

        if (centered)
        {
            contentWrap = mInflater.inflate(R.layout.popup_window_centered, null);
        }
        else
        {
            contentWrap = mInflater.inflate(R.layout.popup_window, null);
        } //else

        // The background choices below go on this inner group, not on the inflated wrapper, and
        // subclasses reach it through the protected mContentView.
        mContentView = (ViewGroup) contentWrap.findViewById(R.id.popup_content_wrap);
        final CobrandProvider cobrandProvider = CobrandProvider.getInstance(context);

        if (isDropUp)
        {
            mContentView.setBackgroundResource(R.drawable.drop_down_up);
        }

        // Runs after the drop-up background is set, so for gray-icon cobrands the gray variant
        // overrides it in both directions.
        if (cobrandProvider.useGrayNavIcons())
        {
            if (isDropUp)
            {
                mContentView.setBackgroundResource(R.drawable.drop_down_grey_up);
            }
            else
            {
                mContentView.setBackgroundResource(R.drawable.drop_down_grey);
            }
        }

        super.setContentView(contentWrap);

        View decorView = mContext.getWindow().getDecorView();

        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Without noShade the popup spans the activity's decor view width as measured at this
        // moment; with noShade it sizes to its content.
        setWidth(noShade ? ViewGroup.LayoutParams.WRAP_CONTENT : decorView.getWidth());

        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);

        contentWrap.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event)
    {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean ret = false;

        // Only Back is consumed by returning true; every other key-up returns false so it is left
        // to other handlers.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            onBackPressed();
            ret = true;
        }

        return ret;
    }

    public void delayedDismiss()
    {
        delayedDismiss(200);
    }

    /**
     * The no-arg Handler binds to the calling thread's Looper, so this must be called from a
     * thread that has one, such as the UI thread; the no-arg overload waits 200 ms.
     */
    public void delayedDismiss(long msDelay)
    {
        final Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                dismiss();
            }
        };

        Handler h = new Handler();

        h.postDelayed(r, msDelay);
    }

    private void onBackPressed()
    {
        dismiss();
    }

    public void show()
    {
        super.showAsDropDown(mPView, mXOffset, mYOffset);

        // Update position, in case the popup is already showing.
        if (isShowing())
        {
            // Passing -1 for width and height keeps the popup's current size while moving it back
            // to the anchor.
            update(mPView, mXOffset, mYOffset, -1, -1);
        }
    }
}
