/*
 * Fixes the to-do widget at the 3x3 size: it reports "3x3", answers true to is3x3 and answers
 * false to both large-logo checks.
 */
package com.cyrazo.android.appwidget;

public class ToDoAppWidgetProvider33 extends ToDoAppWidgetProvider {
    protected String getSizeString() {
        return "3x3";
    }
    
    protected boolean is3x3() {
        return true;
    }
    
    protected boolean useLargeCoziLogo() {
        return false;
    }
    
    protected boolean useLargeCobrandLogo() {
        return false;
    }
}
