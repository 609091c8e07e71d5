/*
 * Edits whether a journal post is shared or private through a two-entry accordion list, with
 * shared at index 0 and private at index 1. Picking an entry updates mIsShared and the display
 * text at once. mShownIsShared remembers the value from when the list was shown, so a cancel can
 * put it back, while save writes mIsShared into the model.
 */
package com.cyrazo.androidtmobile.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.data.JournalProvider;
import com.cyrazo.androidtmobile.model.JournalPost;
import com.cyrazo.androidtmobile.model.JournalSettings;

import java.util.ArrayList;
import java.util.List;

public class EditJournalSharedDialog extends EditDialog {
    private List<String> mOptions;
    private String mSharedText;
    private String mPrivateText;

    private TextView mDisplayView;
    private boolean mIsShared;
    private boolean mShownIsShared;

    public EditJournalSharedDialog (Activity activity, int id, ScrollView scrollView, ViewGroup detailsView, JournalPost model) {
        super(activity, id, R.layout.edit_journal_shared, scrollView, detailsView, model);

        mSharedText = activity.getResources().getString(R.string.label_shared);
        mPrivateText = activity.getResources().getString(R.string.label_private);

        // Order matters: onShow and the listener treat index 0 as shared and 1 as private.
        mOptions = new ArrayList<String>();
        mOptions.add(mSharedText);
        mOptions.add(mPrivateText);
    }

    @Override
    protected void setupViews(int layoutId) {
        super.setupViews(layoutId);

        JournalProvider jp = JournalProvider.getInstance(getContext());
        JournalSettings js = jp.getJournalSettings();

        // hide display views if journal sharing isn't available
        if (js != null && !js.hasCoziJournalSharing()) {
            // A null settings object leaves the display views visible.
            setDisplayViewsVisibility(View.GONE);
        }

        mDisplayView = (TextView)findDisplayViewById(R.id.story_shared_text);
    }

    @Override
    protected void onShow(View anchor) {
        // Snapshot taken on show, used to revert on cancel.
        mShownIsShared = mIsShared;
        showAccordionOptions(mOptions, mIsShared ? 0 : 1, false, new OnOptionSelectedListener() {

            @Override
            public boolean onOptionSelected(int which) {
                mIsShared = which == 0;
                mDisplayView.setText(mIsShared ? mSharedText : mPrivateText);
                return false;
            }

        });
    }

    /**
     * Sets both the current value and the snapshot, so a later cancel keeps this value; it writes
     * to mDisplayView, so setupViews must have run.
     */
    public void setIsShared(boolean isShared) {
        mIsShared = isShared;
        mShownIsShared = isShared;
        mDisplayView.setText(mIsShared ? mSharedText : mPrivateText);
    }

    @Override
    protected void closeEdit(boolean save) {
        if (save) {
            ((JournalPost)getModel()).setIsShared(mIsShared);
        } else {
            // Reverting through setIsShared also restores the display text.
            setIsShared(mShownIsShared);
        }

        super.closeEdit(save);
    }

}
