/*
 * Hosts an ad inside a WebView and links it to native code through a JavaScript interface and
 * mraid: URLs. load builds a small page that pulls in the ad script. When the page's onload fires,
 * onLoaded asks the page for its body HTML, and receiveHtml decides between a default ad and a
 * real one, then sends sdkReady to the page's MRAID bridge. AdWebClient intercepts mraid commands
 * and post-load navigations and turns them into expand, open, close and trace actions on the UI
 * thread. viewState tracks normal, hidden and expanded display, and each change is reported back
 * to the page; subclasses supply the container view and closeView.
 */
package com.ralnoro.ia.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class AbstractAd 
{
    protected static final String AD_NUM = "AD_NUM";
    /**
     * Upper bound for the busy-wait in executeJavaScript, which compares it against
     * System.nanoTime differences.
     */
    protected static final long jsTimeout = 10L * 1000000000L; // 10 seconds, using nanoseconds

    /**
     * HIDDEN follows a close from NORMAL; EXPANDED means the ad's own WebView was moved into an
     * Interstitial; EXPANDED_URL means a separate WebView shows a URL. mraidUpdateState reports
     * both expanded states as 'expand'.
     */
    private enum ViewState {HIDDEN, NORMAL, EXPANDED, EXPANDED_URL}; 
    
    protected int id;
    
    protected boolean isInterstitial;

    /**
     * Held weakly, so getDelegate can return null at any time; callers check for null before each
     * callback.
     */
    protected WeakReference<AdDelegate> delegate;
    /**
     * When true, clicked links open through an ACTION_VIEW intent instead of an in-app
     * InterstitialWebBrowser.
     */
    private boolean actionInBrowser;

    /**
     * Set by receiveHtml, which makes exactly one of defaultLoaded and loaded true once the ad
     * HTML arrives; load clears both. loaded also gates every mraidExecute call.
     */
    private boolean defaultLoaded;
    private boolean loaded;
    /**
     * Set by onLoadFailed, so a later onload does not request HTML from a page that failed.
     */
    private boolean errorLoading;
    
    /**
     * Volatile because receiveJSString sets it from the JavaScript bridge thread while
     * executeJavaScript spins on it in another thread.
     */
    private volatile boolean waitingForJs;
    
    private boolean visible = true;

    Activity parentActivity;
    protected WebView webView;

    /**
     * Non-null only while an expansion is showing; getAdActivity then uses the interstitial's
     * activity.
     */
    protected Interstitial expansionInterstitial = null;
    private ViewState viewState = ViewState.NORMAL;
    
    /**
     * Screen size in dips, computed in receiveHtml. It serves as the default expand size and is
     * used to detect a full-screen expand.
     */
    private int fullWidth;
    private int fullHeight;
    
    private boolean mraidTracing = false;
    
    private AdWebClient webViewClient;
    /**
     * Non-null while an in-app browser action is showing; isActionInProgress reads it, and
     * beginAction refuses a second action while it is set.
     */
    private InterstitialWebBrowser actionBrowser;
    
    private String requestUrl;
    private String originalBodyContent;
    /**
     * Result slot for executeJavaScript, written by receiveJSString.
     */
    private volatile String jsString;
        
    /**
     * Intercepts navigation: mraid: URLs become commands, and other navigations after the page's
     * onload become user actions. loadingImpression is true from load until onLoaded, so
     * navigation in that window proceeds normally and errors in it count as load failures.
     */
    private class AdWebClient extends WebViewClient
    {
       private boolean loadingImpression;
       
       private AdWebClient()
       {
            reset();
        }

        public final void reset()
        {
            loadingImpression = true;
        }
        
        public final void loadFinished()
        {
            loadingImpression = false;
        }
        
        public final void runInUI(Runnable runnable)
        {
            AbstractAd.this.getParentActivity().runOnUiThread(runnable);
        }
        
        /**
         * Queues the runnable on the WebView's handler, so it always runs later on the UI thread.
         * runInUI, by contrast, runs it at once when already on the UI thread.
         */
        public final void postToUI(Runnable runnable)
        {
            AbstractAd.this.webView.post(runnable);
        }
        
        /**
         * Falls back to defaultValue for null or non-numeric text; for example, "320" gives 320
         * and "abc" gives the default.
         */
        private int parseInt(String inString, int defaultValue)
        {
            int outInt;
            try
            {
                outInt = Integer.parseInt(inString);
            }
            catch (Exception e)
            {
                outInt = defaultValue;
            }
            return outInt;
        }
        
        public final boolean processMraidCommand(String url)
        {
            boolean handled;
            
            Uri uri = Uri.parse(url);
            if (uri.getScheme().equals("mraid"))
            {
                handled = true;
                String command = uri.getHost();
                List<String> mraidCommandParms = uri.getPathSegments();
                int nParms = mraidCommandParms.size();
                
                // Log it except if it's trace
                if (!command.equals("trace"))
                    mraidSdkTrace("Received: " + url);
                
                if (command.equals("expand"))
                {
                    final String destUrl;
                    // A first segment of one character or less counts as no URL, so the expansion
                    // reuses the ad's own WebView.
                    if ((nParms >= 1) && (mraidCommandParms.get(0).length() > 1))
                        destUrl = Uri.decode(mraidCommandParms.get(0));
                    else
                        destUrl = "";
                    final int width = (nParms < 2) ? fullWidth : parseInt(mraidCommandParms.get(1), fullWidth);
                    final int height = (nParms < 3) ? fullHeight : parseInt(mraidCommandParms.get(2), fullHeight);
                    // Custom close is used only when a fourth segment is exactly "true".
                    final boolean useCustomClose = ((nParms >= 4) && "true".equals(mraidCommandParms.get(3)));
                    postToUI(new Runnable()
                    {
                       public void run()
                       {
                           mraidExpand(destUrl, width, height, useCustomClose);
                           mraidSdkDone();
                       }
                    });
                }
                else if (command.equals("open"))
                {
                    // An open with no URL does nothing but still signals completion.
                    final String destUrl = (nParms == 0) ? "" : Uri.decode(mraidCommandParms.get(0));
                    postToUI(new Runnable()
                    {
                        public void run()
                        {
                            if (destUrl.length() > 0)
                                mraidOpen(destUrl);
                            mraidSdkDone();
                        }
                     });
                }
                else if (command.equals("close"))
                {
                    postToUI(new Runnable()
                    {
                        public void run()
                        {
                            mraidClose();
                            mraidSdkDone();
                        }
                     });
                }
                else if (command.equals("useCustomClose"))
                {
                    final boolean useCustomClose = ((nParms >= 1) && ("true".equals(mraidCommandParms.get(0))));
                   postToUI(new Runnable()
                    {
                        public void run()
                        {
                            mraidUseCustomClose(useCustomClose);
                            mraidSdkDone();
                        }
                     });
                    
                }
                else if (command.equals("trace"))
                {
                    final String message = (nParms == 0) ? "" : Uri.decode(mraidCommandParms.get(0));
                    postToUI(new Runnable()
                    {
                        public void run()
                        {
                            mraidTrace(message);
                            // Completion of a trace is sent without tracing, so each trace message
                            // does not produce an extra log line.
                            mraidSdkDone(false);
                        }
                     });
                }
                else
                    postToUI(new Runnable()
                    {
                        public void run()
                        {
                            mraidSdkError("Received unrecognized command: " + url);
                            mraidSdkDone();
                        }
                     });
            }
            else
                handled = false;
            
            return handled;
        }
        
        /**
         * While the impression is loading, returning false lets the ad's own navigations load
         * inside the WebView. After that, every non-mraid navigation is treated as a click: it
         * goes to beginAction and the ad page stays in place.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, final String url) 
        {
            boolean handled;
            if (processMraidCommand(url))
                handled = true;
            else if (loadingImpression)
                handled = false;
            else
            {
                postToUI(new Runnable()
                {
                    public void run()
                    {
                        beginAction(url);
                    }
                 });
                handled = true;
            }
            
            return handled;
        }  
        
        @Override
        public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            
            // Only failures while the impression is loading are reported; errors after onload are
            // ignored here.
            if (loadingImpression)
            {
               runInUI(new Runnable()
                {
                   public void run()
                   {
                       onLoadFailed(errorCode, description, failingUrl);
                   }
                });
            }

        }
     }
    
    private class AdWebChromeClient extends WebChromeClient
    {
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) 
        {
            return super.onJsAlert(view, url, message, result);
         }
    }
    
    /**
     * Exposed to page script as window.SASIA_AD. Its calls arrive off the UI thread, so
     * receiveHtml, onLoaded and onJSError move to the UI thread. receiveJSString writes directly,
     * because executeJavaScript is spinning on the result.
     */
    private class AdJSBridge
    {
        @JavascriptInterface
        public void receiveHtml(final String adHtml)
        {
            AbstractAd.this.getParentActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    AbstractAd.this.receiveHtml(adHtml);
                }
            });
        }

        @JavascriptInterface
        public void receiveJSString(final String JSString)
        {
            AbstractAd.this.receiveJSString(JSString);
        }

        @JavascriptInterface
        public void onLoaded()
        {
            AbstractAd.this.getParentActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    AbstractAd.this.onLoaded();
                }
            });
        }
        
        @JavascriptInterface
        public void onJSError()
        {
            AbstractAd.this.getParentActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    AbstractAd.this.onJSError();
                }
            });
        }
   }
    
    public AbstractAd(Activity parentActivity) 
    {
        this.parentActivity = parentActivity;

        isInterstitial = false;
        
        delegate = new WeakReference<AdDelegate>(null); 
        actionInBrowser = false;
        defaultLoaded = false;
        loaded = false;
        waitingForJs = false;
        actionBrowser = null;
        webViewClient = new AdWebClient();
                        
        webView = new WebView(parentActivity);
        webView.setLayoutParams( new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new AdWebChromeClient());
        // The bridge is added only from API 17 on, where script can reach only the methods marked
        // @JavascriptInterface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            webView.addJavascriptInterface(new AdJSBridge(), "SASIA_AD");
        
        // A scale of 0 leaves the initial zoom to the WebView default; setScale can override it.
        webView.setInitialScale(0);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
    }
    
    public Activity getParentActivity() 
    {
        return parentActivity;
    }
    
    public void setScale(int scale) 
    {
        webView.setInitialScale(scale);
    }
    
    public WebView getWebView()
    {
        return webView;
    }
    
    protected ViewGroup getAdView()
    {
        return (ViewGroup)getView();
    }
    
    /**
     * While expanded, new windows start from the interstitial's activity; otherwise they start
     * from the activity that owns the ad view.
     */
    protected Activity getAdActivity()
    {
        return (expansionInterstitial != null) ? expansionInterstitial.getActivity() : (Activity)getView().getContext();
    }
    
    public abstract View getView();

    public AdDelegate getDelegate() {
        return delegate.get();
    }

    public void setDelegate(AdDelegate delegate) {
        this.delegate = new WeakReference<AdDelegate>(delegate);
    }

    /**
     * Only a real change is pushed to the page as setIsViewable, so repeated calls with the same
     * value send nothing.
     */
    public void onVisibilityChange(boolean visible)
    {
        if (this.visible != visible)
        {
            this.visible = visible;
            mraidSetVisibility();
        }
    }
    
    public boolean isLoaded() 
    {
        return loaded;
    }
    
    public boolean isDefaultLoaded() 
    {
        return defaultLoaded;
    }
    
    /**
     * Resets the load state and builds a page that loads mraid.js from the app assets in its head
     * and uses a script tag for the request URL as its body. The body's onload calls onLoaded and
     * the script's onerror calls onJSError. The base URL is the request's scheme and domain, so
     * relative URLs in the ad resolve against the ad server.
     */
    public void load(AdRequest adRequest)
    {
        defaultLoaded = false;
        loaded = false;
        errorLoading = false;
        // A closed ad returns to NORMAL so it can show and expand again; an expanded ad keeps its
        // state.
        if (viewState == ViewState.HIDDEN)
            viewState = ViewState.NORMAL;
        webViewClient.reset();
        requestUrl = adRequest.toString();
        originalBodyContent = "<script src=\"" + requestUrl + "\" onerror=\"window.SASIA_AD.onJSError()\"></script>\n";
        final String pageContent = "<head>\n  <script src=\"file:///android_asset/mraid.js\"></script>\n</head>\n" +
                             "<body style=\"margin: 0; padding: 0;\" onload=\"window.SASIA_AD.onLoaded();\">\n" +
                             originalBodyContent + "</body>\n";
        webView.loadDataWithBaseURL(adRequest.baseURL(), pageContent, "text/html", "UTF-8", null);
    }
    
    /**
     * The returned body decides the outcome. A /FCID=- or /FCID=0 marker means a default ad: it is
     * reported through onDefaultLoaded, and loaded stays false, so later mraidExecute calls send
     * nothing. Otherwise loaded becomes true before sdkReady, which matters because mraidExecute
     * drops calls while loaded is false.
     */
    private void receiveHtml(String adHtml)
    {
        defaultLoaded = (adHtml.contains("/FCID=-") || adHtml.contains("/FCID=0"));
        loaded = !defaultLoaded;
              
        if (defaultLoaded) 
        {
            if (getDelegate() != null) 
                getDelegate().onDefaultLoaded(this);
        }
        else 
        {
            final Display display = parentActivity.getWindowManager().getDefaultDisplay();
           
            // Measured in dips to match the mraid sizes from the page, which expand converts back
            // to pixels.
            fullWidth = DisplayHelper.pixelsToDips(parentActivity, display.getWidth());
            fullHeight = DisplayHelper.pixelsToDips(parentActivity, display.getHeight());
              
            mraidSdkReady(fullWidth, fullHeight);
            
            if (getDelegate() != null) 
                getDelegate().onLoaded(this);
        }
    }
    
    /**
     * Runs on the page's onload. It ends the impression phase in the web client and, unless an
     * error was already reported, has the page send its body HTML back through receiveHtml.
     */
    private void onLoaded()
    {
        webViewClient.loadFinished();
        if (!errorLoading)
            webView.loadUrl("javascript:window.SASIA_AD.receiveHtml(document.body.innerHTML);");        
    }
    
    private void onLoadFailed(int errorCode, String description, String failingUrl)
    {
        errorLoading = true;
         if (getDelegate() != null) 
            getDelegate().onLoadFailed(this, errorCode, description, failingUrl);
    }
    
    private void onJSError()
    {
        // A script that fails to load is reported with code 999 and the request URL as the failing
        // URL.
        onLoadFailed(999, "Script src could not be loaded", this.requestUrl);        
    }
    
    private void receiveJSString(String JSString)
    {   
        jsString = JSString;
        waitingForJs = false;
    }
    
    /**
     * Runs the optional function text and then jsExpression in the page, and returns the value
     * passed to receiveJSString. The result is null on a script exception or after the 10-second
     * timeout. For example, a null function and the expression document.title send try {
     * window.SASIA_AD.receiveJSString(document.title) } catch(sasiaJsError) {...}. The calling
     * thread busy-waits until the bridge callback clears waitingForJs.
     */
    public String executeJavaScript(String function, String jsExpression)
    {
        final String NULL_RESULT = null;
        
        long startTime = System.nanoTime();
        
        final String fn = (function == null) ? "" : function + "\n";
        final String js = fn + "window.SASIA_AD.receiveJSString(" + ((jsExpression == null) ? "" : jsExpression) + ")";
        final String expression = "try { " + js + " } catch(sasiaJsError) { window.SASIA_AD.receiveJSString(null) }";
                
        // Cleared before sending, so a timeout returns null rather than a previous result.
        jsString = NULL_RESULT;
        waitingForJs = true;
        webView.loadUrl("javascript:" + expression);
        
        // Javascript to java is asynchronous, so wait for the result or the timeout
        
        while (waitingForJs)
        {
            // On timeout the WebView's loading is stopped and the loop exits with whatever
            // jsString holds.
            if (System.nanoTime() - startTime > jsTimeout)
            {
                webView.stopLoading();
                waitingForJs = false;
            }
        }
        
        return jsString;
    }
    
    /**
     * Only real changes are stored and reported to the page.
     */
    private void setViewState(ViewState newViewState)
    {
        if (newViewState != viewState)
        {
            viewState = newViewState;
            mraidUpdateState();
        }
    }
    
    /**
     * Only a NORMAL ad expands, and the delegate can veto. With a URL, a new WebView loads it and
     * the state becomes EXPANDED_URL. Without one, the ad's own WebView is moved out of the ad
     * view into the Interstitial and the state becomes EXPANDED. The close callback puts the
     * WebView back only in the EXPANDED case, returns to NORMAL and restores the visibility from
     * before the expansion.
     */
    private void expand(String url, int width, int height, boolean useCustomClose)
    {  
        if (viewState == ViewState.NORMAL)
        {
            // An empty URL from processMraidCommand means expand the ad itself; the delegate then
            // sees null.
            if (url.length() == 0)
                url = null;
            
            boolean canExpand = true;
            if (getDelegate() != null) 
                canExpand = getDelegate().willExpand(this, url);

            if (canExpand)
            {
                final Activity hostActivity = getAdActivity();
                WebView expandedWebView;
                final ViewState newViewState;
                
                if (url != null)
                {
                    expandedWebView = new WebView(hostActivity);
                    expandedWebView.loadUrl(url);
                    newViewState = ViewState.EXPANDED_URL;
                }
                else
                {
                    expandedWebView = webView;
                    getAdView().removeView(webView);
                    newViewState = ViewState.EXPANDED;
                }
                   
                // Captured so that the close callback can restore visibility after the
                // interstitial has changed it.
                final boolean formerVisible = visible;

                expansionInterstitial = new Interstitial(expandedWebView);
                expansionInterstitial.usesCloseIcon = !useCustomClose;

                RelativeLayout.LayoutParams layout;
                // A size equal to the full screen leaves layout null; any other size, such as 320
                // by 250 dips, gets fixed layout params in pixels.
                if (width == fullWidth && height == fullHeight)
                    layout = null;
                else
                    layout = new RelativeLayout.LayoutParams(DisplayHelper.dipsToPixels(parentActivity, width), DisplayHelper.dipsToPixels(parentActivity, height));

                expansionInterstitial.layout = layout; 

                expansionInterstitial.show(hostActivity, new Interstitial.Delegate(){
                    @Override
                    public void onVisibilityChange(boolean visible)
                    {
                        AbstractAd.this.onVisibilityChange(visible);
                    }
                   
                    @Override
                    public void close()
                    {
                        expansionInterstitial.doClose();
                        expansionInterstitial = null;
                        if (viewState == ViewState.EXPANDED)
                            getAdView().addView(webView);
                        setViewState(ViewState.NORMAL);
                        AbstractAd.this.onVisibilityChange(formerVisible);
                        if (getDelegate() != null) 
                            getDelegate().onExpandFinished(AbstractAd.this);
                    }
                });
               
               // The state change, with its setState('expand') to the page, happens after the
               // interstitial is shown.
               setViewState(newViewState);
            }
        }   
    }
    
    /**
     * From NORMAL, asks the delegate, hides the ad through closeView, notifies onClosed and moves
     * to HIDDEN. From an expanded state it only closes the interstitial, whose close callback
     * returns the ad to NORMAL. HIDDEN ignores the call.
     */
    public void close()
    {
        boolean canClose;

        switch (viewState)
        {
            case NORMAL:
                canClose = true;
                
                if (getDelegate() != null) 
                    canClose = getDelegate().willClose(this);
                
                if (canClose)
                {
                    closeView();
                    if (getDelegate() != null) 
                        getDelegate().onClosed(this);

                    setViewState(ViewState.HIDDEN);
                }
                break;
                
            case EXPANDED:
            case EXPANDED_URL:
                if (expansionInterstitial != null)
                    expansionInterstitial.close();
                break;
                
            case HIDDEN:
            default:
                break;
        }
    }
     
    public boolean isActionInBrowser() 
    {
        return actionInBrowser;
    }
    
    public void setActionInBrowser(boolean inBrowser)
    {
        actionInBrowser = inBrowser;
    }
    
    public boolean isActionInProgress()
    {
        return (actionBrowser != null);
    }
    
    public Activity getActionActivity()
    {
        return (actionBrowser != null) ? actionBrowser.getActivity() : null;
            
    }

    /**
     * Ignored while an in-app browser action is running. Once the delegate allows it, the URL goes
     * either to an ACTION_VIEW intent, which keeps no state here, or to an InterstitialWebBrowser.
     * During the browser action the ad reports itself not viewable, and actionBrowser stays set
     * until onClose.
     */
    private void beginAction(final String url)
    {
        if (!isActionInProgress())
        {
            boolean actionCanBegin = true;
            
            if (getDelegate() != null) 
                actionCanBegin = getDelegate().willBeginAction(this, url);
            
            if (actionCanBegin)
            {
                if (actionInBrowser)
                {
                    final Uri uri = Uri.parse(url);
                    final Intent actionIntent = new Intent(Intent.ACTION_VIEW, uri);
                    getAdActivity().startActivity(actionIntent);
                }
                else
                {
                    actionBrowser = new InterstitialWebBrowser();

                    final boolean formerVisible = visible;
                    onVisibilityChange(false);  // Could be true if we're in an Interstitial and going into InterstitialWebBrowser

                    actionBrowser.show(getAdActivity(), url, new InterstitialWebBrowser.Delegate()
                    {
                        @Override
                        public void onClose()
                        {
                            onVisibilityChange(formerVisible);
                            actionBrowser = null;
                            if (getDelegate() != null) 
                                getDelegate().onActionFinished(AbstractAd.this);
                        }
                    });
                }
            }
        }
    }

    /**
     * Has an effect only while an in-app browser action is showing; intent-based actions are not
     * tracked.
     */
    public void cancelAction()
    {
        if (actionBrowser != null)
            actionBrowser.close();
    }
            
    /**
     * Calls a function on window.mraidBridge by loading a javascript: URL, so setIsViewable(true)
     * becomes javascript:window.mraidBridge.setIsViewable(true);. Nothing is sent until
     * receiveHtml marks the ad loaded, and calls made before that are dropped.
     */
    protected void mraidExecute(String functionCall, boolean withTrace)
    {
        if (loaded)
        {
            final String fc = "javascript:window.mraidBridge." + functionCall + ";"; 
            if (withTrace)
                mraidSdkTrace("Sending: " + fc);
            webView.loadUrl(fc);
        }
    }    

    protected void mraidExecute(String functionCall)
    {
        mraidExecute(functionCall, true);
    }    
    
    protected void mraidSdkDone(boolean withTrace)
    {
        mraidExecute("sdkExecutionDone()", withTrace);
    }

    protected void mraidSdkDone()
    {
        mraidSdkDone(true);
    }

    protected void mraidSdkReady(int width, int height)
    {
        // Arguments in order: screen width and height in dips, interstitial flag, current
        // visibility, tracing flag.
        mraidExecute("sdkReady(" + width + "," + height + "," + isInterstitial + "," + visible + "," + mraidTracing + ")");
    }
    
    public void setMraidTracing(boolean tracing)
    {
        // The flag is stored even before loading, so sdkReady passes it on later; the immediate
        // setTracing call reaches only a loaded page.
        mraidTracing = tracing;
        mraidExecute("setTracing(" + mraidTracing + ")");
    }
    
    protected void mraidSetVisibility()
    {
        mraidExecute("setIsViewable(" + visible + ")");
    }
    
    protected void mraidSetState(String state)
    {
        mraidExecute("setState('" + state + "')");
    }

    /**
     * Maps NORMAL to the page state 'default', HIDDEN to 'hidden' and both expanded states to
     * 'expand'.
     */
    protected void mraidUpdateState()
    {
        switch (viewState)
        {
            case HIDDEN:
                mraidSetState("hidden");
                break;
                
            case NORMAL:
                mraidSetState("default");
                break;
                
            case EXPANDED:
            case EXPANDED_URL:
                mraidSetState("expand");
                break;
                
            default:
                break;
        }
    }
    
    /**
     * processMraidCommand calls these hooks, so a subclass can override them to change how
     * commands are handled.
     */
    protected void mraidExpand(String url, int width, int height, boolean useCustomClose)
    {
        expand(url, width, height, useCustomClose);
    }
    
    protected void mraidOpen(String url)
    {
        beginAction(url); 
    }
    
    protected void mraidClose()
    {
        close();
    }

    /**
     * Affects only an expansion that is showing; before an expansion, the expand command's own
     * flag applies.
     */
    protected void mraidUseCustomClose(boolean useCustomClose)
    {
        if (expansionInterstitial != null)
            expansionInterstitial.usesCloseIcon = !useCustomClose;
    }
    
    protected void mraidTrace(String trace)
    {
        if (mraidTracing)
            Log.d("MRAID-JS", trace);
    }

    protected void mraidSdkTrace(String trace)
    {
        if (mraidTracing)
            Log.d("MRAID-SDK", trace);
        
    }

    /**
     * Errors are only logged, and only when tracing is on.
     */
    protected final void mraidSdkError(String error)
    {
        mraidSdkTrace("Error: " + error);
    }

    /**
     * Called from close in the NORMAL state, before the delegate's onClosed and the switch to
     * HIDDEN.
     */
    protected abstract void closeView();
}
