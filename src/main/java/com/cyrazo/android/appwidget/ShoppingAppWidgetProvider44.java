/*
 * Fixes the shopping widget at the 4x4 size: it reports "4x4", answers true to is4x4 and answers
 * true to both large-logo checks.
 */
package com.cyrazo.android.appwidget;

public class ShoppingAppWidgetProvider44 extends ShoppingAppWidgetProvider {
    protected String getSizeString() {
        return "4x4";
    }
    
    protected boolean is4x4() {
        return true;
    }
    
    protected boolean useLargeCoziLogo() {
        return true;
    }
    
    protected boolean useLargeCobrandLogo() {
        return true;
    }
}
