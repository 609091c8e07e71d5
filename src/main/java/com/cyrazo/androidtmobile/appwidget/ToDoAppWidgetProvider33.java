/*
 * Three-by-three to-do widget: its size string is "3x3", is3x3 returns true, and both logo flags
 * select the small logo.
 */
package com.cyrazo.androidtmobile.appwidget;

public class ToDoAppWidgetProvider33 extends ToDoAppWidgetProvider
{
	@Override
	protected String getSizeString()
	{
		return "3x3";
	}

	@Override
	protected boolean is3x3()
	{
		return true;
	}

	@Override
	protected boolean useLargeCoziLogo()
	{
		return false;
	}

	@Override
	protected boolean useLargeCobrandLogo()
	{
		return false;
	}
}
