/*
 * Builds a popup that drops from an anchor view. The constructor inflates a centered or plain
 * frame, picks the frame's background, sizes the window and makes it focusable and closable by
 * outside touches. show then places it under the anchor. It closes on a tap on the frame, on
 * release of the back key through onKeyUp, or after the delay given to delayedDismiss.
 */
package com.cyrazo.androidtmobile.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.CobrandProvider;

@SuppressLint("ViewConstructor")
public class CoziPopupWindow extends AndroidPopupWindow implements KeyEvent.Callback{

    protected final Activity mContext;
    protected final LayoutInflater mInflater;
    protected ViewGroup mContentView;
    protected View mPView;


    private int mXOffset = 0;
    private int mYOffset = 0;

    public CoziPopupWindow(final Activity context, View pView, boolean centered, boolean expand, boolean dropup) {

        super(context, dropup);

        mPView = pView;
        mContext = context;
        mInflater = mContext.getLayoutInflater();
        int[] xy = new int[2];
        pView.getLocationInWindow(xy);

        View contentWrap  ;
        if (centered)
            contentWrap = mInflater.inflate(R.layout.popup_window_centered, null);
        else
            contentWrap = mInflater.inflate(R.layout.popup_window, null);

        // The inner view with this id takes the background drawable, while the outer wrapper
        // becomes the window content.
        mContentView = (ViewGroup)contentWrap.findViewById(R.id.popup_content_wrap);


        CobrandProvider cobrandProvider = CobrandProvider.getInstance(context);
        // Drop-up first gets the up arrow. When gray nav icons are on, a gray variant then
        // replaces it, up or down, so the gray setting always wins.
        if (dropup) mContentView.setBackgroundResource(R.drawable.drop_down_up);
        if (cobrandProvider.useGrayNavIcons()) {
            if (dropup) {
                mContentView.setBackgroundResource(R.drawable.drop_down_grey_up);
            } else {
                mContentView.setBackgroundResource(R.drawable.drop_down_grey);
            }
        }

        super.setContentView(contentWrap);

        View decorView = mContext.getWindow().getDecorView();
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // With expand false, the width is fixed to the decor view's pixel width at construction
        // time.
        this.setWidth(expand ? ViewGroup.LayoutParams.WRAP_CONTENT : decorView.getWidth());

        this.setBackgroundDrawable(new ColorDrawable(0));
        this.setFocusable(true);
        this.setTouchable(true);
        this.setOutsideTouchable(true);



        // A tap on the frame that no child handles closes the popup.
        contentWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        return false;
    }

    /**
     * Only the back key is consumed, and only on release. The other key callbacks return false, so
     * those events pass on.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK){
            onBackPressed();
            ret = true;
        }
        return ret;
    }

    public void delayedDismiss() {
        delayedDismiss(200);
    }

    /**
     * new Handler() binds to the calling thread's looper, so this must be called on a thread that
     * has one. The no-argument form uses 200 ms.
     */
    public void delayedDismiss(long msDelay) {
        Runnable r = new Runnable() {
            public void run() {
                dismiss();
            }
        };

        Handler h = new Handler();
        h.postDelayed(r, msDelay);
    }



    private void onBackPressed() {
        dismiss();
    }

    /**
     * After showing, update re-applies the anchor and offsets. Passing -1 for width and height
     * keeps the current size.
     */
    public void show() {
        super.showAsDropDown(mPView, mXOffset, mYOffset);
        if (isShowing()) {
            update(mPView, mXOffset, mYOffset, -1, -1);
        }
    }

    public interface DelayedDismissible {
        public void delayedDismiss();
    }






}
