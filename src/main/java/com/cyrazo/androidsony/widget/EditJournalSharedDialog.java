/*
 * Lets the user mark a journal post as shared or private, using a two-entry option list. The
 * choice is held in mIsShared and shown in the display view as soon as it is made. It is copied to
 * the post only when the edit is saved; on cancel it is reloaded from the post.
 */
package com.cyrazo.androidsony.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.data.JournalProvider;
import com.cyrazo.androidsony.model.JournalPost;
import com.cyrazo.androidsony.model.JournalSettings;

import java.util.ArrayList;
import java.util.List;

public class EditJournalSharedDialog extends EditDialog{
	private TextView mDisplayView;
	private boolean mIsShared;
	private String mSharedText, mPrivateText;
	private List<String> mOptions;
	
	public EditJournalSharedDialog(Activity activity, int layout,  ScrollView scroller,
			ViewGroup displayViews, JournalPost post){

		super(activity, layout, R.layout.edit_journal_shared, scroller, displayViews, post);

		mSharedText = activity.getResources().getString(R.string.label_shared);
		mPrivateText = activity.getResources().getString(R.string.label_private);
		
		// The order matters: position 0 means shared and position 1 means private, as onShow and
		// the selection listener assume.
		mOptions = new ArrayList<String>();
		mOptions.add(mSharedText);
		mOptions.add(mPrivateText);
	}
	
	@Override
	protected void setupViews(int layout){
		super.setupViews(layout);
		JournalProvider provider = JournalProvider.getInstance(getContext());
		JournalSettings settings = provider.getJournalSettings();
		// The display views are hidden only when settings were loaded and say sharing is off. If
		// settings are null, the views stay visible.
		if (settings != null && !settings.hasCoziJournalSharing())
		{
			setDisplayViewsVisibility(View.GONE);
		}
		mDisplayView = (TextView)findDisplayViewById(R.id.story_shared_text);
	}
	
	@Override
	protected void onShow(View selected) {
		// Preselects the current choice: shared maps to 0, private to 1.
		showAccordionOptions(mOptions, mIsShared ? 0 : 1, false, new OnOptionSelectedListener() {
			@Override
			public boolean onOptionSelected(int position){
				mIsShared = (position==0);
				mDisplayView.setText(mIsShared? mSharedText : mPrivateText);
				return false;
			}
		});		
	}

	public void setIsShared(boolean shared){
		mIsShared = shared;
		mDisplayView.setText(mIsShared? mSharedText : mPrivateText);
	}
	
	protected void closeEdit(boolean saveData){
		if(saveData){
			((JournalPost)getModel()).setIsShared(mIsShared);
		} else {
			// On cancel the post's stored value is restored, which also resets the display text.
			setIsShared(((JournalPost)getModel()).isShared());
		}
		super.closeEdit(saveData);		
	}

}
