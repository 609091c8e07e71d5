/*
 * Lets the user choose which list a widget shows. onCreate reads the widget id and list type,
 * builds the screen, loads the lists and the current choice, and then applies cobrand styling.
 * Tapping a row changes mListId and redraws the selected-list preview and the row list. Confirm
 * stores mListId for the widget through the shopping or to-do provider and returns RESULT_OK,
 * while Cancel or Back returns RESULT_CANCELED. The choice survives recreation through the
 * saved-state bundle.
 */
package com.cyrazo.android.appwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.data.ListProvider;
import com.cyrazo.android.model.ListInfo;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.widget.PredicateLayout;

import java.util.ArrayList;
import java.util.List;

public class ListWidgetConfigure extends Activity implements View.OnClickListener {

	/**
	 * Stays -1 when the launching intent has no extras; a missing id extra gives
	 * INVALID_APPWIDGET_ID instead.
	 */
	private int mAppWidgetId = -1;
	private static final String KEY_SELECTED_LIST = "selectedList";

	private String mListId;
	private String mListType;


	private List<ListInfo> mLists;

	private LinearLayout mOwnerWrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Set the result to CANCELED. This will cause the widget host to
		// cancel out
		// of the widget placement if they press the back button.
		setResult(RESULT_CANCELED);

		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		if (extras != null) {

			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			mListType = extras.getString("listType");
			// Placing a widget, the host passes its id alone: the list type is that of its provider.
			AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(mAppWidgetId);
			// A provider class whose name starts with the shopping provider's name makes this a
			// shopping list. Any other type, including null, takes the to-do branches, because
			// only the shopping string is compared. info is null for an unbound id.
			if (mListType == null && info != null && info.provider.getClassName().startsWith(ShoppingAppWidgetProvider.class.getName())) {
				mListType = ResourceState.CoziDataType.SHOPPING_LIST.toString();
			}
		}
		// Order matters. setupViews reads mListType, setupData then redraws through views that
		// setupViews looked up, and updateConfirmState needs the confirm button to exist.
		setupViews();

		setupData(savedInstanceState);

		updateConfirmState();

		setupCobrand();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current choice so setupData can restore it in place of the stored widget
		// setting.
		outState.putString(KEY_SELECTED_LIST, mListId);
	}

	private void setupViews() {
		setContentView(R.layout.edit_selected_list);
		mOwnerWrapper = (LinearLayout) findViewById(R.id.owner_wrapper);
		// Shopping lists use their own header and label text
		if (ResourceState.CoziDataType.SHOPPING_LIST.toString().equals(mListType)) {
			TextView title_text = (TextView) findViewById(R.id.title_text);
			if (title_text != null) {
				title_text.setText(R.string.header_shopping_widget_settings);
			}
			TextView label_choose_list = (TextView) findViewById(R.id.label_choose_list);
			if (label_choose_list != null) {
				label_choose_list.setText(R.string.label_choose_list_shopping);
			}
		}
	}

	private ListInfo getListInfo() {
		if (mLists != null && mListId != null) {
			for (ListInfo list : mLists) {
				if (mListId.equals(list.getId())) {
					return list;
				}
			}
		}
		return null;
	}

	/**
	 * A null id falls back to the first list; for lists A and B, null selects A. With no lists
	 * loaded it stays null. The rows are then rebuilt to show the choice.
	 */
	public void setListId(String listId) {
		// default to the first list in the list of lists
		mListId = ((listId == null && mLists != null && !mLists.isEmpty())) ? mLists.get(0)
				.getId() : listId;
		displayOwner();
	}

	public void onClick(View view) {
		// The tag is the list id that addListDisplay set on the row's button.
		setListId((String) view.getTag());
	}

	/**
	 * Both containers are emptied first so that redraws do not stack rows. The preview shows only
	 * the selected list, or nothing when that id is not among the loaded lists, with no separator
	 * and no click handler.
	 */
	private void displayOwner() {
		PredicateLayout dialogLayout = (PredicateLayout) findViewById(R.id.owner);
		dialogLayout.removeAllViews();
		mOwnerWrapper.removeAllViews();

		List<ListInfo> currentList = new ArrayList<ListInfo>();

		ListInfo listInfo = getListInfo();
		if (listInfo != null) {
			currentList.add(listInfo);
		}

		addListDisplay(this, currentList, null, this.getResources()
				.getColor(R.color.text_default), dialogLayout,
				R.layout.member_large, null, false);
		addListDisplay(this, mLists, mListId, this.getResources().getColor(
				R.color.text_default), mOwnerWrapper, R.layout.member_owner, this, true);
	}

	/**
	 * Does nothing for a null list collection. Each row is inflated without being attached and
	 * then added. A separator goes before each row when requested, a colour dot appears only when
	 * the list has an owner, and the selected id is shown in bold. With a listener, the layout
	 * must contain member_button.
	 */
	public static void addListDisplay(Activity activity,
			List<ListInfo> lists, String selectedList, int textColor,
			ViewGroup root, int layoutId, View.OnClickListener listener, boolean addSeparator) {
		if (lists == null) {
			return;
		}
		for (ListInfo member : lists) {
			if (addSeparator){
				// Inflating with root attaches the separator straight to the container.
				activity.getLayoutInflater().inflate(R.layout.form_separator, root);
			}
			View result = activity.getLayoutInflater().inflate(layoutId, root, false);

			FrameLayout icon = (FrameLayout) result.findViewById(R.id.icon);
			if (member.getOwnerId() != null) {
				ActivityUtils.setupMemberAttendeeDot(icon, activity,
						member.getColorIndex(activity));
			}
			TextView name = (TextView) result.findViewById(R.id.name);

			name.setText(member.getTitle());
			name.setTextColor(textColor);
			name.setTypeface(selectedList != null
					&& selectedList.equals(member.getId()) ? Typeface.DEFAULT_BOLD
					: Typeface.DEFAULT);

			root.addView(result);
			if (listener != null) {
				View button = result.findViewById(R.id.member_button);
				button.setOnClickListener(listener);
				button.setTag(member.getId());
			}
		}
	}

	/**
	 * Stores the chosen id, which may be null, under this widget id in the provider that matches
	 * the list type, then returns the widget id so the host can finish placing the widget.
	 */
	public void buttonConfirm(View view) {

		if (ResourceState.CoziDataType.SHOPPING_LIST.toString().equals(mListType)) {
			ListProvider.getShoppingListProvider(this).setWidgetListId(mAppWidgetId,
					mListId);
		} else {
			ListProvider.getToDoListProvider(this).setWidgetListId(mAppWidgetId,
					mListId);
		}

		final Intent finishIntent = new Intent();
		finishIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				mAppWidgetId);
		setResult(Activity.RESULT_OK, finishIntent);

		finish();
	}

	public void buttonCancel(View view) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		buttonCancel(null);
	}

	/**
	 * The header gradient runs from the cobrand's stop colour at the bottom to its start colour at
	 * the top. The confirm and cancel buttons turn gray for gray-icon cobrands.
	 */
	public void setupCobrand() {
		CobrandProvider rb = CobrandProvider.getInstance(this);

		View view = findViewById(R.id.title_text);
		if (view != null) {
			int gradientEnd = rb.getHeaderGradientStop();
			int gradientStart = rb.getHeaderGradientStart();

			GradientDrawable g = new GradientDrawable(
					GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
							gradientEnd, gradientStart });

			view.setBackgroundDrawable(g);
		}

		if (rb.useGrayNavIcons()) {
			int[] buttonIds = new int[] { R.id.confirm, R.id.cancel };
			if (buttonIds != null) {
				for (int i = 0; i < buttonIds.length; ++i) {
					Button button = (Button) findViewById(buttonIds[i]);
					ActivityUtils.makeButtonGray(button);
				}
			}
		}
	}

	/**
	 * A saved selection takes priority over the widget's stored list. The lists are loaded before
	 * setListId so its fall-back to the first list can work.
	 */
	private void setupData(final Bundle inState) {
		String listId = null;

		boolean isShoppingType = false;

		if (ResourceState.CoziDataType.SHOPPING_LIST.toString().equals(mListType)) {
			isShoppingType = true;
		} else {
			isShoppingType = false;
		}

		if (inState != null) {
			listId = inState.getString(KEY_SELECTED_LIST);
		} else {
			if (isShoppingType) {
				listId = ListProvider.getShoppingListProvider(this)
						.getWidgetListId(mAppWidgetId);
			} else {
				listId = ListProvider.getToDoListProvider(this)
						.getWidgetListId(mAppWidgetId);
			}
		}

		if (isShoppingType) {
			mLists = ListProvider.getShoppingListProvider(this).getLists();
		} else {
			mLists = ListProvider.getToDoListProvider(this).getLists();
		}

		setListId(listId);
	}

	/**
	 * Enables confirm according to fieldChanged, which always returns true.
	 */
	public void updateConfirmState() {
		View button = findViewById(R.id.confirm);
		if (button != null) {
			button.setEnabled(fieldChanged());
		}
	}

	private boolean fieldChanged() {
		return true;
	}

}
