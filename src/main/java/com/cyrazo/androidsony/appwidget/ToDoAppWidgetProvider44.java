/*
 * Fixes the to-do widget at the 4x4 size: it reports through is4x4 and turns on both large logo
 * options.
 */
package com.cyrazo.androidsony.appwidget;

public class ToDoAppWidgetProvider44 extends ToDoAppWidgetProvider {

    @Override
    protected String getSizeString() {
        return "4x4";
    }

    @Override
    protected boolean is4x4() {
        return true;
    }

    @Override
    protected boolean useLargeCoziLogo() {
        return true;
    }

    @Override
    protected boolean useLargeCobrandLogo() {
        return true;
    }
}
