/*
 * Edits whether a journal post is shared or private through a two-entry accordion list. Index 0
 * means shared and index 1 means private, in the order the constructor adds them. mIsShared
 * follows each selection live. onShow stores it in mShownIsShared so that a cancel can restore
 * both the flag and the display text.
 */
package com.cyrazo.androidfree.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.data.JournalProvider;
import com.cyrazo.androidfree.model.JournalPost;
import com.cyrazo.androidfree.model.JournalSettings;

import java.util.ArrayList;
import java.util.List;

public class EditJournalSharedDialog extends EditDialog {

	private boolean mIsShared;
	private boolean mShownIsShared;
	private List<String> mOptions;

	private TextView mDisplayView;
	private String mSharedText;
	private String mPrivateText;

	public EditJournalSharedDialog(Activity activity, int title,
			ScrollView scrollView, ViewGroup displayViews, JournalPost model) {
		super(activity, title, R.layout.edit_journal_shared, scrollView, displayViews, model);
		mSharedText = activity.getResources().getString(R.string.label_shared);
		mPrivateText = activity.getResources().getString(R.string.label_private);
		mOptions = new ArrayList<String>();
		mOptions.add(mSharedText);
		mOptions.add(mPrivateText);
    }
    
	@Override
	protected void setupViews(int layout) {
		super.setupViews(layout);
		JournalSettings js = JournalProvider.getInstance(getContext()).getJournalSettings();
		// The display views are hidden only when settings are loaded and sharing is off; with null
		// settings they stay visible.
		if (js != null && js.hasCoziJournalSharing() == false) {
			setDisplayViewsVisibility(View.GONE);
		}
    	mDisplayView = (TextView)findDisplayViewById(R.id.story_shared_text);
	}
    
    @Override
    protected void onShow(View v) {
		mShownIsShared = mIsShared;
		showAccordionOptions(mOptions, mIsShared ? 0 : 1, false, new EditDialog.OnOptionSelectedListener() {
			@Override
			public boolean onOptionSelected(int index)  {
				mIsShared = (index == 0);
				mDisplayView.setText(mIsShared ? mSharedText : mPrivateText);
				return false;
			}
		});
    }

    /**
     * Updates the display text as well, so mDisplayView must already have been found by
     * setupViews.
     */
    public void setIsShared(boolean isShared) {
    	mIsShared = isShared;
    	mDisplayView.setText(mIsShared ? mSharedText : mPrivateText);
    }
    
	/**
	 * Save copies the live choice to the model; cancel puts back the value captured when the
	 * dialog was shown.
	 */
	@Override
	protected void closeEdit(boolean success) {
		if (success) {
			((JournalPost) getModel()).setIsShared(mIsShared);
		} else {
			setIsShared(mShownIsShared);
		}
		super.closeEdit(success);
	}
}
