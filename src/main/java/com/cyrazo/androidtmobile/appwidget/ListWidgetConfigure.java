/*
 * Lets the user pick which shopping or to-do list a home-screen list widget shows, and stores that
 * choice for the widget. onCreate reads the widget id and list type from the launching intent and
 * builds the layout. It then loads the lists from the matching ListProvider and picks a starting
 * selection from saved state, then the stored mapping, then the first list. Tapping a row sends
 * its tag through onClick to setListId, which redraws the header and the chooser. Confirm writes
 * the mapping and returns the widget id with RESULT_OK; cancel and Back return RESULT_CANCELED.
 */
package com.cyrazo.androidtmobile.appwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState.CoziDataType;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.data.ListProvider;
import com.cyrazo.androidtmobile.model.ListInfo;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.widget.PredicateLayout;

import java.util.ArrayList;
import java.util.List;

public class ListWidgetConfigure extends Activity implements OnClickListener
{
	/**
	 * Stays -1 when the intent has no extras; with extras but no id key it becomes
	 * INVALID_APPWIDGET_ID.
	 */
	private int mAppWidgetId = -1;
	private static final String	KEY_SELECTED_LIST = "selectedList";
	private String mListId;
	private LinearLayout mOwnerWrapper;
	/**
	 * Filled once in setupData from the provider for mListType; when null, no rows are drawn.
	 */
	private List	<ListInfo>	mLists;
	/**
	 * Any value other than the SHOPPING_LIST constant's name, null included, selects the to-do
	 * provider everywhere below.
	 */
	private String			mListType;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set first so that finishing by any path other than buttonConfirm reports a cancelled
		// configuration to the widget host.
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
			mListType = extras.getString("listType");
		}
		// setupViews must run before setupData, because setupData ends in setListId, which draws
		// into mOwnerWrapper and the owner view.
		setupViews();
		setupData(savedInstanceState);
		updateConfirmState();
		setupCobrand();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// setupData reads this back ahead of the provider's stored id, so a choice not yet
		// confirmed survives recreation.
		outState.putString(KEY_SELECTED_LIST, mListId);
	}
	
	private void setupViews()
	{
		setContentView(R.layout.edit_selected_list);
		mOwnerWrapper = (LinearLayout)findViewById(R.id.owner_wrapper);

		// Update the title and label text if this is a shopping list
		if (CoziDataType.SHOPPING_LIST.toString().equals(mListType))
		{
			TextView titleText = (TextView)findViewById(R.id.title_text);
			if (titleText != null)
			{
				titleText.setText(R.string.header_shopping_widget_settings);
			}
			
			TextView textChooseList = (TextView)findViewById(R.id.label_choose_list);
			if (textChooseList != null)
			{
				textChooseList.setText(R.string.label_choose_list_shopping);
			}
		}
	}
	
	private ListInfo getListInfo()
	{
		if ((mLists != null) && (mListId != null))
		{
			for (ListInfo list : mLists)
			{
				if (mListId.equals(list.getId()))
				{
					return list;
				}
			}
		}
		return null;
	}

	public void setListId(String listId)
	{
		// A null id falls back to the first list: with nothing saved or stored and lists [A, B], A
		// is selected. A non-null id is kept even if no list has it, and the header then shows
		// nothing.
		mListId = (listId == null && mLists != null && !mLists.isEmpty()) ? mLists.get(0).getId() : listId;
		displayOwner();
	}

	public void onClick(View v)
	{
		setListId((String)v.getTag());
	}
	
	private void displayOwner()
	{
		PredicateLayout dialogLayout = (PredicateLayout)findViewById(R.id.owner);
		// Both containers are cleared first; otherwise each tap would append another copy of every
		// row.
		dialogLayout.removeAllViews();
		mOwnerWrapper.removeAllViews();

		// Show the selected list
		List<ListInfo> currentList = new ArrayList<ListInfo>();
		if (getListInfo() != null)
		{
			currentList.add(getListInfo());
		}
		// The header shows only the selected list, not bold and not clickable. The second call
		// lists every list with separators, bolds the selected one and makes each row call back
		// into onClick.
		addListDisplay(this, currentList, null, getResources().getColor(R.color.text_default), dialogLayout, R.layout.member_large, null, false);

		// Display all lists to choose from
		addListDisplay(this, mLists, mListId, getResources().getColor(R.color.text_default), mOwnerWrapper, R.layout.member_owner, this, true);
	}

	/**
	 * Inflates one row per list into root; when addSeparator is set, each row comes after a
	 * separator, the first row included. A row gets an owner colour dot only when its list has an
	 * owner id; a null lists argument adds nothing.
	 */
	public static void addListDisplay(Activity activity, List<ListInfo> lists, String selectedList, int textColor, ViewGroup root, int layoutId, OnClickListener listener, boolean addSeparator)
	{
		if (lists != null)
		{
			for (ListInfo member : lists)
			{
				if (addSeparator)
				{
					activity.getLayoutInflater().inflate(R.layout.form_separator, root);
				}

				// attachToRoot false returns the row itself, so the lookups below find this row's
				// views; the row is added to root explicitly afterwards.
				View layout = activity.getLayoutInflater().inflate(layoutId, root, false);

				FrameLayout frame = (FrameLayout)layout.findViewById(R.id.icon);
				if (member.getOwnerId() != null)
				{
					ActivityUtils.setupMemberAttendeeDot(frame, activity, member.getColorIndex(activity));
				}

				TextView text = (TextView)layout.findViewById(R.id.name);
				text.setText(member.getTitle());
				text.setTextColor(textColor);
				// Only the row whose id equals selectedList is bold: with selectedList "7", the
				// list with id "7" is bold; a null selectedList leaves every row plain.
				text.setTypeface((selectedList != null && selectedList.equals(member.getId())) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

				root.addView(layout);

				if (listener != null)
				{
					View button = layout.findViewById(R.id.member_button);
					button.setOnClickListener(listener);
					// The tag carries the list id back to onClick.
					button.setTag(member.getId());
				}
			}
		}
	}

	/**
	 * Stores mListId, which is null when there are no lists, under this widget id in the provider
	 * that matches mListType. It then returns the id as EXTRA_APPWIDGET_ID with RESULT_OK, the
	 * result the widget host needs in order to keep the widget.
	 */
	public void buttonConfirm(View v)
	{
		// store the selected list id for this widget
		if (CoziDataType.SHOPPING_LIST.toString().equals(mListType))
		{
			ListProvider.getShoppingListProvider(this).setWidgetListId(mAppWidgetId, mListId);
		}
		else
		{
			ListProvider.getToDoListProvider(this).setWidgetListId(mAppWidgetId, mListId);
		}

		// return the widget id to the caller
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}

	public void buttonCancel(View v)
	{
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void onBackPressed()
	{
		buttonCancel(null);
	}

	public void setupCobrand()
	{
		// Generate Background for header
		CobrandProvider provider = CobrandProvider.getInstance(this);
		View titleRow = findViewById(R.id.title_text);
		if (titleRow != null)
		{
			int bottomColor = provider.getHeaderGradientStop();
			int topColor = provider.getHeaderGradientStart();
			// BOTTOM_TOP draws the first colour at the bottom, so the stop colour sits below the
			// start colour at the top.
			int[] colors = {bottomColor, topColor};
			GradientDrawable g = new GradientDrawable(Orientation.BOTTOM_TOP, colors);		//this is the gradient for the title row
			titleRow.setBackgroundDrawable(g);
		}

		// Next use gray icons if the provider dictates
		if (provider.useGrayNavIcons())
		{
			int[] buttonIds = {R.id.confirm, R.id.cancel};
			if (buttonIds != null)
			{
				for (int i = 0; i < buttonIds.length; i++)
				{
					Button button = (Button)findViewById(buttonIds[i]);
					ActivityUtils.makeButtonGray(button);
				}
			}
		}
	}

	private void setupData(Bundle savedInstanceState)
	{
		boolean isShopping = false;
		
		if (CoziDataType.SHOPPING_LIST.toString().equals(mListType))
		{
			isShopping = true;
		}

		String listId;
		if (savedInstanceState != null)
		{
			listId = savedInstanceState.getString(KEY_SELECTED_LIST);
		}
		else
		{
			if (isShopping)
			{
				listId = ListProvider.getShoppingListProvider(this).getWidgetListId(mAppWidgetId);
			}
			else
			{
				listId = ListProvider.getToDoListProvider(this).getWidgetListId(mAppWidgetId);
			}
		}

		// initialize the lists...

		if (isShopping)
		{
			mLists = ListProvider.getShoppingListProvider(this).getLists();
		}
		else
		{
			mLists = ListProvider.getToDoListProvider(this).getLists();
		}

		if (mLists == null)
		{
		}

		setListId(listId);
	}

	public void updateConfirmState()
	{
		View confirm = findViewById(R.id.confirm);
		if (confirm != null)
		{
			confirm.setEnabled(fieldChanged());
		}
	}

	private boolean fieldChanged()
	{
		// confirming is always allowed
		return true;
	}
}
