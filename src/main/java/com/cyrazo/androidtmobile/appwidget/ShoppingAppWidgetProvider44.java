/*
 * Four-by-four shopping widget: its size string is "4x4", is4x4 returns true, and both logo flags
 * select the large logo.
 */
package com.cyrazo.androidtmobile.appwidget;

public class ShoppingAppWidgetProvider44 extends ShoppingAppWidgetProvider
{

	@Override
	protected String getSizeString()
	{
		return "4x4";
	}

	@Override
	protected boolean is4x4()
	{
		return true;
	}

	@Override
	protected boolean useLargeCoziLogo()
	{
		return true;
	}

	@Override
	protected boolean useLargeCobrandLogo()
	{
		return true;
	}
}
