/*
 * Fixes the to-do widget at the 3x3 size: it reports through is3x3 and turns off both large logo
 * options.
 */
package com.cyrazo.androidsony.appwidget;

public class ToDoAppWidgetProvider33 extends ToDoAppWidgetProvider {

    @Override
    protected String getSizeString() {
        return "3x3";
    }

    @Override
    protected boolean is3x3() {
        return true;
    }

    @Override
    protected boolean useLargeCoziLogo() {
        return false;
    }

    @Override
    protected boolean useLargeCobrandLogo() {
        return false;
    }
}
