/*
 * Lets the user pick one of 16 color slots for a household member from a grid dialog. Grid clicks
 * only change mSelectedOption and redraw the preview dot inside the dialog. The dot in the form
 * beneath the dialog and the member's stored color index change only when the edit closes with
 * save. A cancel resets the pending choice from the member, and the pending slot is kept across
 * instance-state save and restore.
 */
package com.cyrazo.android.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.cyrazo.android.R;
import com.cyrazo.android.model.HouseholdMember;
import com.cyrazo.android.util.ActivityUtils;

public class EditColorDialog extends EditDialog
{
    private static final String STATE_SELECTED_OPTION = "selectedOption";

    private FrameLayout mColorDisplay;
    private FrameLayout mColorDialogDisplay;
    /**
     * Pending color slot as a grid position from 0 to 15. It differs from the member's stored
     * index only while an edit is open.
     */
    private int mSelectedOption;

    public EditColorDialog(Activity activity,
                           int dialogId,
                           ScrollView scrollView,
                           RelativeLayout displayViews,
                           final HouseholdMember member)
    {
        super(activity, dialogId, R.layout.edit_color, scrollView, displayViews, member);
        // This runs after the superclass constructor, so the model is already set and the pending
        // choice starts at the member's current color.
        mSelectedOption = getHouseholdMember().getColorIndex();
        setupListeners();
    }

    private HouseholdMember getHouseholdMember()
    {
        return (HouseholdMember) getModel();
    }

    @Override
    protected void setupViews(int layoutId)
    {
        super.setupViews(layoutId);
        // Two views share the id view_color: the first is found in the form beneath the dialog,
        // the second in the dialog's own layout.
        mColorDisplay = (FrameLayout) findDisplayViewById(R.id.view_color);
        mColorDialogDisplay = (FrameLayout) findViewById(R.id.view_color);
        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(new ColorAdapter());

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // The grid position is used directly as the color index, so tapping position 3
                // selects color 3.
                mSelectedOption = position;
                updateColorDisplay();
            }
        });
    }

    @Override
    protected void onShow(View source)
    {
        updateColorDisplay();
    }

    private void updateColorDisplay()
    {
        // The frame is cleared first because setupMemberAttendeeDot draws into it, so repeated
        // updates would otherwise stack dots.
        mColorDialogDisplay.removeAllViews();
        ActivityUtils.setupMemberAttendeeDot(mColorDialogDisplay, getActivity(), mSelectedOption);
    }

    @Override
    public Bundle onSaveInstanceState()
    {
        Bundle ret = super.onSaveInstanceState();
        ret.putInt(STATE_SELECTED_OPTION, mSelectedOption);
        return ret;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // The slot is restored before updateColorDisplay so the preview shows the choice made
        // before the state was saved.
        mSelectedOption = savedInstanceState.getInt(STATE_SELECTED_OPTION);
        setupListeners();

        updateColorDisplay();
    }

    @Override
    protected void closeEdit(boolean save)
    {
        if (save)
        {
            mColorDisplay.removeAllViews();
            ActivityUtils.setupMemberAttendeeDot(mColorDisplay, getActivity(), mSelectedOption);
            getHouseholdMember().setColorIndex(mSelectedOption);
        }
        else
        {
            // Discards an unsaved choice so the next opening starts from the stored color.
            mSelectedOption = getHouseholdMember().getColorIndex();
        }

        // This runs last, so the base class resets padding and scroll and notifies the activity
        // only after the member is updated.
        super.closeEdit(save);
    }

    private class ColorAdapter extends BaseAdapter
    {
        ColorAdapter()
        {

        }

        public int getCount()
        {
            return 16;
        }

        public boolean areAllItemsEnabled()
        {
            return true;
        }

        public Object getItem(int position)
        {
            return position;
        }

        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A fresh row is inflated on every call and convertView is not reused. The first child
            // of the inflated frame receives the dot for this position's color.
            FrameLayout cont = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.color_button, null);
            FrameLayout color = (FrameLayout) cont.getChildAt(0);
            if (null != color)
            {
                color.removeAllViews();
                ActivityUtils.setupMemberAttendeeDot(color, getActivity(), position);
            }
            return cont;
        }

    }
}
