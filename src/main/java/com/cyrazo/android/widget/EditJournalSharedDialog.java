/*
 * Lets the user mark a journal post shared or private through a two-entry accordion list. The
 * choice is kept in mIsShared and mirrored in a summary label. setIsShared sets both from outside,
 * and the accordion listener updates them as the user picks. closeEdit either writes mIsShared to
 * the post or reloads it from the post.
 */
package com.cyrazo.android.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.data.JournalProvider;
import com.cyrazo.android.model.JournalPost;
import com.cyrazo.android.model.JournalSettings;

import java.util.ArrayList;
import java.util.List;

public class EditJournalSharedDialog extends EditDialog {
    private TextView mDisplayView;
    private String mSharedText;
    private String mPrivateText;
    private List<String> mOptions;
    private boolean mIsShared;

    public EditJournalSharedDialog(Activity activity, int dlgId, ScrollView container, ViewGroup displayViews, JournalPost story) {
        super(activity, dlgId, R.layout.edit_journal_shared, container, displayViews, story);
        mSharedText = activity.getResources().getString(R.string.label_shared);
        mPrivateText = activity.getResources().getString(R.string.label_private);
        // Index 0 is shared and index 1 is private; onShow and the selection listener both rely on
        // this order.
        mOptions = new ArrayList<String>();
        mOptions.add(mSharedText);
        mOptions.add(mPrivateText);
    }

    protected void setupViews(int layout) {
        super.setupViews(layout);
        JournalSettings settings = JournalProvider.getInstance(getContext()).getJournalSettings();
        // The summary views are hidden only when settings were loaded and report that sharing is
        // off; when no settings are loaded they stay visible.
        if (settings != null && !settings.hasCoziJournalSharing()) {
            setDisplayViewsVisibility(View.GONE);
        }
        mDisplayView = (TextView) findDisplayViewById(R.id.story_shared_text);
    }

    @Override
    protected void onShow(View view) {
        showAccordionOptions(mOptions, mIsShared ? 0 : 1, false, new EditDialog.OnOptionSelectedListener() {
            public boolean onOptionSelected(int position) {
                // Maps the picked position back to the flag: 0 means shared, any other position
                // means private.
                mIsShared = (position == 0);
                CharSequence label = mIsShared ? mSharedText : mPrivateText;
                mDisplayView.setText(label);
                return false;
            }
        });
    }

    public void setIsShared(boolean shared) {
        mIsShared = shared;
        CharSequence label = shared ? mSharedText : mPrivateText;
        mDisplayView.setText(label);
    }

    protected void closeEdit(boolean save) {
        if (save) {
            ((JournalPost) getModel()).setIsShared(mIsShared);
        } else {
            // Cancel reloads both the flag and the label from the post, dropping the user's pick.
            setIsShared(((JournalPost) getModel()).isShared());
        }
        super.closeEdit(save);
    }
}
