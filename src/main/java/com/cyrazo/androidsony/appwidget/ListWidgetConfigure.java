/*
 * An activity that lets the user choose which shopping or to-do list a widget shows. onCreate
 * reads the widget id and list type from the extras, builds the views, loads the lists and the
 * current choice, then applies cobrand styling. The choice lives in mListId; it is kept across
 * recreation through the saved state and changes when a list entry is tapped. Confirm stores it
 * through the provider for the list type and returns RESULT_OK with the widget id. Cancel and back
 * return RESULT_CANCELED, so the host drops the widget.
 */
package com.cyrazo.androidsony.appwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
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

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.data.ListProvider;
import com.cyrazo.androidsony.model.ListInfo;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.widget.PredicateLayout;

import java.util.ArrayList;
import java.util.List;

public class ListWidgetConfigure extends Activity implements View.OnClickListener {

        /**
         * Saved-state key for the current choice, so a recreated activity restores the user's pick
         * instead of the stored widget id.
         */
        private static final String KEY_SELECTED_LIST = "selectedList";

        /**
         * Remains -1 when the intent has no extras; if extras lack the id, getInt yields
         * INVALID_APPWIDGET_ID.
         */
        private int mAppWidgetId = -1;

        /**
         * Null only while no id was given and no lists are available.
         */
        private String mListId;
        private String mListType;
        /**
         * Summaries from the provider for mListType; the code allows for null.
         */
        private List<ListInfo> mLists;

        private LinearLayout mOwnerWrapper;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                // Set the result to CANCELED. This will cause the widget host to cancel out of the widget placement if the user presses the
                // back button.
                setResult(RESULT_CANCELED);

                // Find the widget id from the intent.
                Intent intent = getIntent();
                Bundle extras = intent.getExtras();

                if (extras != null) {
                        mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                        // Compared against SHOPPING_LIST.toString(); any other value, or null, is
                        // handled as a to-do list. ListAppWidgetProvider sends
                        // getListType().toString().
                        mListType = extras.getString("listType");
                }

                // Order matters: mListType must be read first, and setupViews must run before
                // setupData, because setListId calls displayOwner, which needs the content view
                // and mOwnerWrapper.
                setupViews();
                setupData(savedInstanceState);
                // set the confirm
                updateConfirmState();
                setupCobrand();

        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
                super.onSaveInstanceState(outState);
                // May store null when there is nothing to select.
                outState.putString(KEY_SELECTED_LIST, mListId);
        }

        /**
         * Construct the views for the activity
         */
        private void setupViews() {
                setContentView(R.layout.edit_selected_list);
                mOwnerWrapper = (LinearLayout) findViewById(R.id.owner_wrapper);

                // Only the shopping type changes the title and prompt; to-do keeps the layout's
                // text.
                if (ResourceState.CoziDataType.SHOPPING_LIST.toString().equals(mListType)) {
                        // configure text
                        TextView title = (TextView) findViewById(R.id.title_text);
                        if (title != null) {
                                title.setText(R.string.header_shopping_widget_settings);
                        }
                        TextView label = (TextView) findViewById(R.id.label_choose_list);
                        if (label != null) {
                                label.setText(R.string.label_choose_list_shopping);
                        }
                }
        }

        /**
         * Linear search by id. Returns null when there are no lists, no selection, or the id is
         * not among the lists, for example a stored id whose list no longer exists.
         */
        private ListInfo getListInfo() {
                if (mLists != null && mListId != null) {
                        for (ListInfo member : mLists) {
                                if (mListId.equals(member.getId())) {
                                        return member;
                                }
                        }
                }

                return null;
        }

        /**
         * Select the list, falling back to the first one when none is given
         *
         * @param memberId
         */
        public void setListId(String memberId) {
                mListId = memberId;

                // Only a null id falls back to the first list. A non-null id that is not in mLists
                // is kept as is, so the header stays empty and no entry is bold.
                if (mListId == null) {
                        if (mLists != null && !mLists.isEmpty()) {
                                mListId = mLists.get(0).getId();
                        }
                }

                // always update name if possible
                displayOwner();
        }

        @Override
        public void onClick(View view) {
                // The tag holds the list id that addListDisplay set on the entry's button.
                setListId((String) view.getTag());
        }

        private void displayOwner() {
                PredicateLayout owners = (PredicateLayout) findViewById(R.id.owner);

                // Both areas are cleared first, so repeated calls do not duplicate entries.
                owners.removeAllViews();
                mOwnerWrapper.removeAllViews();

                // The header shows at most one entry, the selected list, with no bold and no click
                // listener.
                List<ListInfo> self = new ArrayList<ListInfo>();
                if (getListInfo() != null) {
                        self.add(getListInfo());
                }

                addListDisplay(this, self, null, getResources().getColor(R.color.text_default), owners, R.layout.member_large, null, false);
                // Only these entries get the click listener, a separator, and bold for the
                // selected id.
                addListDisplay(this, mLists, mListId, getResources().getColor(R.color.text_default), mOwnerWrapper, R.layout.member_owner, this, true);
        }

        /**
         * Add the list
         *
         * @param activity      the hosting activity
         * @param lists         the lists
         * @param selectedList  currently selected
         * @param normal        how to color normal
         * @param root          the root to attach the list to
         * @param layoutId      the layout to inflate
         * @param clickListener the click listener
         * @param wrapInHeader  wrap the entry in a separator
         */
        public static void addListDisplay(Activity activity, List<ListInfo> lists, String selectedList, int normal, ViewGroup root, int layoutId,
                                        View.OnClickListener clickListener, boolean wrapInHeader) {
                // Null lists add nothing; an empty list does the same.
                if (lists == null) {
                        return;
                }

                for (ListInfo member : lists) {

                        if (wrapInHeader) {
                                // The two-argument inflate attaches the separator to root
                                // directly, ahead of each entry.
                                activity.getLayoutInflater().inflate(R.layout.form_separator, root);
                        }

                        // Inflated without attaching, so root's layout params apply; the view is
                        // added explicitly after it is filled in.
                        View layout = activity.getLayoutInflater().inflate(layoutId, root, false);

                        FrameLayout iconFrame = (FrameLayout) layout.findViewById(R.id.icon);
                        // Only lists with an owner get the colored dot.
                        if (member.getOwnerId() != null) {
                                ActivityUtils.setupMemberAttendeeDot(iconFrame, activity, member.getColorIndex(activity));
                        }

                        TextView name = (TextView) layout.findViewById(R.id.name);
                        name.setText(member.getTitle());
                        name.setTextColor(normal);
                        // Only the entry whose id equals selectedList is bold; a null selectedList
                        // leaves every entry regular.
                        name.setTypeface((selectedList != null && selectedList.equals(member.getId())) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

                        root.addView(layout);

                        if (clickListener != null) {
                                // bind to the onClickListener
                                View button = layout.findViewById(R.id.member_button);
                                button.setOnClickListener(clickListener);
                                // onClick reads this tag and passes it to setListId.
                                button.setTag(member.getId());
                        }
                }
        }

        /**
         * The list type picks the provider that stores the id, possibly null, for this widget.
         * RESULT_OK with the widget id then tells the host to keep the widget.
         */
        public void buttonConfirm(View widgetView) {
                if (ResourceState.CoziDataType.SHOPPING_LIST.toString().equals(mListType)) {
                        ListProvider.getShoppingListProvider(this).setWidgetListId(mAppWidgetId, mListId);
                } else {
                        ListProvider.getToDoListProvider(this).setWidgetListId(mAppWidgetId, mListId);
                }

                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);

                finish();
        }

        public void buttonCancel(View widgetView) {
                setResult(RESULT_CANCELED);
                finish();
        }

        @Override
        public void onBackPressed() {
                // Back behaves like the cancel button, so the host gets RESULT_CANCELED.
                buttonCancel(null);
        }

        /**
         * Use the cobrand provider to paint the activity the way it should.
         *
         */
        public void setupCobrand() {
                CobrandProvider cp = CobrandProvider.getInstance(this);

                // gradiant color
                View titleRow = findViewById(R.id.title_text);
                if (titleRow != null) {
                        int bottomColor = cp.getHeaderGradientStop();
                        int topColor = cp.getHeaderGradientStart();
                        // With BOTTOM_TOP the first color is at the bottom, so the gradient runs
                        // from the stop color at the bottom to the start color at the top.
                        int[] colors = new int[] {bottomColor, topColor};
                        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
                        titleRow.setBackgroundDrawable(g);
                }

                // buttons
                if (cp.useGrayNavIcons()) {
                        // Both dialog buttons are grayed when the cobrand uses gray navigation
                        // icons.
                        int[] resourceIds = new int[] {R.id.confirm, R.id.cancel};
                        if (resourceIds != null) {
                                for (int ii = 0; ii < resourceIds.length; ii++) {
                                        Button button = (Button) findViewById(resourceIds[ii]);
                                        ActivityUtils.makeButtonGray(button);
                                }
                        }
                }
        }

        /**
         * Load the lists and the selected list, from the saved state if there is one
         *
         * @param savedInstanceState
         */
        private void setupData(Bundle savedInstanceState) {
                boolean isSL = false;
                // The list type picks the provider for both the stored id and the list summaries.
                if (ResourceState.CoziDataType.SHOPPING_LIST.toString().equals(mListType)) {
                        isSL = true;
                }
                String id = null;
                // Saved state takes precedence over the stored widget id, so a pick made before
                // recreation survives it.
                if (savedInstanceState != null) {
                        id = savedInstanceState.getString(KEY_SELECTED_LIST);
                } else {
                        if (isSL) {
                                id = ListProvider.getShoppingListProvider(this).getWidgetListId(mAppWidgetId);
                        } else {
                                id = ListProvider.getToDoListProvider(this).getWidgetListId(mAppWidgetId);
                        }
                }
                if (isSL) {
                        mLists = ListProvider.getShoppingListProvider(this).getLists();
                } else {
                        mLists = ListProvider.getToDoListProvider(this).getLists();
                }

                if (mLists == null) {
                }

                // Called after mLists is loaded, so a null id can fall back to the first list.
                setListId(id);
        }

        public void updateConfirmState() {
                View button = findViewById(R.id.confirm);
                if (button != null) {
                        // Disabled only if the button exists and fieldChanged returns false.
                        button.setEnabled(fieldChanged());
                }

        }

        /**
         * Whether the confirm button should be enabled; always true
         *
         * @return
         */
        private boolean fieldChanged() {
                return true;
        }

}
