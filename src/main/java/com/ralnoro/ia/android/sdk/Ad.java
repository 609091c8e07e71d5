/*
 * Concrete ad meant to sit in a layout. Each constructor wraps the WebView built by AbstractAd in
 * a new RelativeLayout, which getView returns. closeView does nothing, so the ad stays on screen
 * after a close.
 */
package com.ralnoro.ia.android.sdk;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class Ad extends AbstractAd
{                                 
    protected ViewGroup view = null;

    public Ad(Activity parentActivity, AttributeSet attrs, int defStyle) 
    {
        super(parentActivity);   
        setAdView(new RelativeLayout(parentActivity, attrs, defStyle));
    }
    
    public Ad(Activity parentActivity, AttributeSet attrs) 
    {
        super(parentActivity);   
        setAdView(new RelativeLayout(parentActivity, attrs));
    }
    
    public Ad(Activity parentActivity) 
    {
        super(parentActivity);   
        setAdView(new RelativeLayout(parentActivity));
    }
    
    @Override
    protected void closeView()
    {
        // Nothing to do. An Ad doesn't close
    }

    /**
     * Call once, after the superclass constructor has created webView, because a view can have
     * only one parent.
     */
    protected final void setAdView(ViewGroup view)
    {      
        this.view = view;
        this.view.addView(webView);
    }
    
    @Override
    public View getView()
    {
        return this.view;
    }
}
