/*
 * Lets the user choose which list a widget shows and stores that choice through the matching list
 * provider. onCreate reads the widget id and list type from the launch extras, builds the chooser
 * views, loads the lists and preselects one. Tapping a row goes through onClick, setListId and
 * then displayOwner, which redraws both the selected-list header and the list of choices. Confirm
 * stores the id and returns RESULT_OK with the widget id, while cancel and back return
 * RESULT_CANCELED. setupViews must run before setupData, because setListId calls displayOwner,
 * which uses mOwnerWrapper.
 */
package com.cyrazo.androidfree.appwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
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

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.data.ListProvider;
import com.cyrazo.androidfree.model.ListInfo;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.widget.PredicateLayout;

import java.util.ArrayList;
import java.util.List;

public class ListWidgetConfigure extends Activity implements View.OnClickListener{
    
    /**
     * Bundle key under which the selected but unconfirmed list id survives recreation.
     */
    private static final String KEY_SELECTED_LIST = "selectedList";

    /**
     * Stays -1 when there are no launch extras, and becomes INVALID_APPWIDGET_ID when the extras
     * lack the id.
     */
    private int mAppWidgetId = -1;
    
    private String mListId;
    
    /**
     * Compared with SHOPPING_LIST.toString(); any other value, null included, selects the to-do
     * provider.
     */
    private String mListType;
    
    private LinearLayout mOwnerWrapper;
    
    private List<ListInfo> mLists;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);

        // Set first, so the host receives a cancel result unless buttonConfirm replaces it.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            mListType = extras.getString("listType");
        }
        
        setupViews();

        setupData(savedInstanceState);
        
        updateConfirmState();

        setupCobrand();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keeps the current pick so that setupData restores it in place of the stored widget id.
        savedInstanceState.putString(KEY_SELECTED_LIST, mListId);
    }

    private void setupViews() {
        setContentView(R.layout.edit_selected_list);

        mOwnerWrapper = (LinearLayout) findViewById(R.id.owner_wrapper);
        
        if (ResourceState.CoziDataType.SHOPPING_LIST.toString().equals(mListType)) {
            TextView titleText = (TextView) findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(R.string.header_shopping_widget_settings);
            }
            
            TextView labelText = (TextView) findViewById(R.id.label_choose_list);
            if (labelText != null) {
                labelText.setText(R.string.label_choose_list_shopping);
            }    
        }        
    }
    
    /**
     * Linear search by id; it returns null when the lists or the id are missing, or when no list
     * has that id.
     */
    private ListInfo getListInfo() {
        if (mLists == null || mListId == null) {
            return null;
        }
        for (ListInfo list: mLists) {
            if (mListId.equals(list.getId())) {
                return list;
            }
        }
        return null;
    }

    /**
     * A null id falls back to the first list, while an id absent from mLists is kept as it is;
     * either way the views are redrawn.
     */
    public void setListId(String listId) {
        mListId = listId;

        // Fall back to the first list when none is selected
        if (mListId == null && mLists != null && !mLists.isEmpty()) {
            mListId = mLists.get(0).getId();
        }
        
        displayOwner();
    }
    
    @Override
    public void onClick(View v) {
        // The tag holds the list id that addListDisplay attached to the row's button.
        String member = (String) v.getTag();
        setListId(member);
    }
    
    /**
     * The top area shows only the selected list, large, with no click handler. Below it, every
     * list is shown with separators, the selected one is bold, and each row is clickable.
     */
    private void displayOwner() {
        PredicateLayout owner = (PredicateLayout) findViewById(R.id.owner);
        owner.removeAllViews();
        mOwnerWrapper.removeAllViews();
        List<ListInfo> selO = new ArrayList<ListInfo>();
        if (getListInfo() != null) {
            selO.add(getListInfo());
        }        
        addListDisplay(this, selO, null, getResources().getColor(R.color.text_default), owner, R.layout.member_large, null, false);
        addListDisplay(this, mLists, mListId, getResources().getColor(R.color.text_default), mOwnerWrapper, R.layout.member_owner, this, true);
    }
    
    /**
     * Adds one row per list to the container, with an optional separator before each. It does
     * nothing when lists is null.
     */
    public static void addListDisplay(Activity a, List<ListInfo> lists, String listId, int memberColor, ViewGroup list, int layout, View.OnClickListener oc, boolean appendSeparator) {
        if (lists == null) {
            return;
        }
        Context c = a;
        for (ListInfo member : lists) {

            if (appendSeparator) {
                // Inflating with a root attaches the separator straight away, whereas the row is
                // inflated unattached and then added explicitly.
                a.getLayoutInflater().inflate(R.layout.form_separator, list);
            }
            
            View calListDisplay = a.getLayoutInflater().inflate(layout, list, false);
            FrameLayout frame = (FrameLayout) calListDisplay.findViewById(R.id.icon);
            // The coloured dot is drawn only for lists that have an owner id.
            if (member.getOwnerId() != null) {
                ActivityUtils.setupMemberAttendeeDot(frame, c, member.getColorIndex(c));
            }
            
            TextView nameText = (TextView) calListDisplay.findViewById(R.id.name);
            nameText.setText(member.getTitle());
            nameText.setTextColor(memberColor);
            nameText.setTypeface((listId != null && listId.equals(member.getId())) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    
            list.addView(calListDisplay);
            
            // The click handler and the id tag go together, so onClick can always read an id from
            // a tapped row.
            if (oc != null) {
                View button = calListDisplay.findViewById(R.id.member_button);
                button.setOnClickListener(oc);
                button.setTag(member.getId());
            }
        }
    }
    
    public void buttonConfirm(View v) {

        // Picks the provider the same way setupData does, so the id is saved where it was read
        // from.
        if (ResourceState.CoziDataType.SHOPPING_LIST.toString().equals(mListType)) {
            ListProvider.getShoppingListProvider(this).setWidgetListId(mAppWidgetId, mListId);
        } else {
            ListProvider.getToDoListProvider(this).setWidgetListId(mAppWidgetId, mListId);
        }
        
        Intent resultValue = new Intent();
        // The host expects the widget id back in the OK result.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    public void buttonCancel(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        buttonCancel(null);
    }
    
    public void setupCobrand() {
        CobrandProvider provider = CobrandProvider.getInstance(this);

        View titleRow = findViewById(R.id.title_text);
        if (titleRow != null) {
            int bottomColor = provider.getHeaderGradientStop();
            int topColor = provider.getHeaderGradientStart();
            // Colour order with BOTTOM_TOP puts the gradient stop colour at the bottom and the
            // start colour at the top.
            int[] colors = new int[] { bottomColor, topColor };
            GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
            titleRow.setBackgroundDrawable(g);
        }

        if (provider.useGrayNavIcons()) {
            int[] buttonIds = new int[] {
                    R.id.confirm,
                    R.id.cancel
            };

            if (buttonIds != null) {
                for (int i = 0; i < buttonIds.length; i++) {
                    Button button = (Button) findViewById(buttonIds[i]);
                    ActivityUtils.makeButtonGray(button);
                }
            }
        }        
    }

    private void setupData(Bundle savedInstanceState) {
        boolean isShopping = false;
        if (ResourceState.CoziDataType.SHOPPING_LIST.toString().equals(mListType)) {
            isShopping = true;
        }
        String listId = null;
        // A restored pick wins over the stored widget id; for example, after a rotation the user's
        // unconfirmed choice stays selected.
        if (savedInstanceState != null) {
            listId = savedInstanceState.getString(KEY_SELECTED_LIST);
        } else {
            if (isShopping) {
                listId = ListProvider.getShoppingListProvider(this).getWidgetListId(mAppWidgetId);
            } else {
                listId = ListProvider.getToDoListProvider(this).getWidgetListId(mAppWidgetId);
            }
        }
        if (isShopping) {
            mLists = ListProvider.getShoppingListProvider(this).getLists();
        } else {
            mLists = ListProvider.getToDoListProvider(this).getLists();
        }
        if (mLists == null) {
            
        }        
        setListId(listId);
    }
    
    /**
     * fieldChanged returns true, so the confirm button is enabled whenever it is present.
     */
    public void updateConfirmState() {
        View confirm = findViewById(R.id.confirm);
        if (confirm != null) {
            confirm.setEnabled(fieldChanged());
        }
    }

    private boolean fieldChanged() {
        return true;
    }
}
