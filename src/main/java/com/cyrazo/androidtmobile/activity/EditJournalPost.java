/*
 * Lets the user create, edit or delete one journal post holding story text, date, shared flag and
 * an optional photo. setupData takes the post from saved state, from a post id in the intent
 * extras, or starts a blank one, then wires three inline edit dialogs and a PhotoUploader to that
 * same JournalPost object. Each change that can alter the post (a dialog closing, a photo arriving
 * or being removed) ends in updateConfirmState, which enables Save only while no upload runs and
 * postIsDirty sees a difference from mOriginalPost. Save goes to JournalProvider.createPost,
 * Delete to deletePost, and Cancel asks first when changes are unsaved.
 */
package com.cyrazo.androidtmobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.data.JournalProvider;
import com.cyrazo.androidtmobile.model.JournalPost;
import com.cyrazo.androidtmobile.model.Photo;
import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.widget.CoziAlertDialog;
import com.cyrazo.androidtmobile.widget.EditDialog;
import com.cyrazo.androidtmobile.widget.EditJournalDateDialog;
import com.cyrazo.androidtmobile.widget.EditJournalSharedDialog;
import com.cyrazo.androidtmobile.widget.EditTextDialog;
import com.cyrazo.androidtmobile.widget.PhotoUploader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity for editing journal posts.
 */ 
public class EditJournalPost extends CoziBaseActivity implements EditDialog.OnCloseEditListener, PhotoUploader.PhotoUploadComplete {

    /**
     * Dialog ids handed to doDialogShow and resolved in onCreateDialog; any other id falls through
     * to the base class.
     */
    private static final int DIALOG_PHOTO_UPLOAD_FAILED = 201;

    private static final int DIALOG_CONFIRM_CANCEL = 202;

    protected static final String EDIT_JOURNAL_LOG = "editJournal";
	
    /**
     * Log tag used when the story setter cannot be found by reflection in setupData.
     */
    private static final String LOG = "edit_text";
    /**
     * Bundle keys for the current post and its opening snapshot, both stored as JSON strings by
     * onSaveInstanceState and read back by setupData.
     */
    private static final String KEY_JOURNAL_JSON = "journal_json";
    private static final String KEY_ORIGINAL_JOURNAL_JSON = "journal_json_original";

    /* Photo menu actions */
    private static final int GALLERY_PHOTO = 1;
    /**
     * Item ids for the photo context menu, matched in onContextItemSelected.
     */
    private static final int CAMERA_PHOTO = 2;
    private static final int REMOVE_PHOTO = 3;

    /**
     * The post being edited; the edit dialogs and the photo handlers write straight into this
     * object.
     */
    private JournalPost mPost;

    /** Journal post we opened from.
     *  For new post, will be null. 
     */
    private JournalPost mOriginalPost = null;

    /**
     * Set by setupData and only used to choose the header text on large screens.
     */
    private boolean mIsNewPost = false;

    /**
     * Owns the photo pick, camera and upload flow; it is also the broadcast receiver registered in
     * onResume and removed in onPause.
     */
    private PhotoUploader mPhotoUploader;

    /** Confirm button.
     */
    private Button mConfirmButton;
    /**
     * Kept separately from mDialogs because postHasContent asks it whether any story text is
     * present.
     */
    private EditTextDialog mTextDialog;
    private ScrollView mScrollView;

    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.activity.CoziBaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must exist before setupData, which looks up the delete button and the dialog
        // containers by id.
        super.onCreate(savedInstanceState);
        setupViews();
        setupData(savedInstanceState);
    }

    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.activity.CoziBaseActivity#onRetainNonConfigurationInstance()
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Returns a new empty Object, so nothing is handed over here; the post and photo state
        // travel through the saved-instance Bundle instead.
        return new Object();
    }

    /*
     * (non-Javadoc)
     * @see com.cyrazo.androidtmobile.activity.CoziBaseActivity#updateErrorDialogDismissed()
     */
    @Override
    protected void updateErrorDialogDismissed() {
        // Do nothing
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // The uploader is created in setupData, so it exists for any resume after onCreate has
        // finished.
        if (mPhotoUploader != null) {
        	IntentFilter filter = new IntentFilter();
            filter.addAction("com.cyrazo.androidtmobile.actions.PHOTO_UPLOADED");
            filter.addAction("com.cyrazo.androidtmobile.actions.PHOTO_UPLOAD_ERROR");
        	registerReceiver(mPhotoUploader, filter);
        	// Broadcasts are not received while the activity is paused, so the uploader is asked
        	// to check for an upload that finished meanwhile.
        	mPhotoUploader.checkForUploadComplete();
        }
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
    	// Matches the registration in onResume, keeping register and unregister calls paired.
    	if (mPhotoUploader != null) {
    		unregisterReceiver(mPhotoUploader);
        } 
        super.onPause();
    }

    /**
     * Set up views.
     */
    private void setupViews() {
        setContentView(R.layout.edit_journal_post, R.layout.edit_journal_post_content, R.layout.save_cancel_toolbar);
        mScrollView = (ScrollView) findViewById(R.id.scroll_view);
        mConfirmButton = (Button) findViewById(R.id.confirm);
        // Focus goes to the photo area so no text field takes focus when the screen opens.
        final View view = findViewById(R.id.photo_wrapper);
        view.requestFocus();
    }
    
    public Activity getActivity() {
        return this;
    }

    public void buttonConfirm(View view) {
        updateItem();
    }

    public void buttonCancel(View view) {
        // Without unsaved changes the editor closes at once; otherwise the confirm dialog decides,
        // and its Yes button calls cancel().
        if (postIsDirty()) {
            doDialogShow(DIALOG_CONFIRM_CANCEL);
        }
        else {
            cancel();
        }
    }
    
    /**
     * Cancel the editor and close the activity.
     */
    public void cancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    public void buttonDelete(View view) {
        CoziAlertDialog dialog = new CoziAlertDialog(this, true);
        dialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
            @Override
            public void onButtonClick() {
                // Deletes through the provider and finishes without setting a result, so the
                // caller receives the platform default of RESULT_CANCELED.
                JournalProvider.getInstance(getActivity()).deletePost(mPost);
                finish();
            }
        });
        dialog.setTitle(R.string.message_confirm_delete_story);
        dialog.setOkButtonText(R.string.button_delete);
        dialog.setCancelButtonText(R.string.button_cancel);
        dialog.show();
    }
    
    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.activity.CoziBaseActivity#onSaveInstanceState(Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both posts are stored as JSON so setupData can rebuild them; mOriginalPost is present
        // only for an existing post, and its presence is what marks a restored post as not new.
        outState.putString(KEY_JOURNAL_JSON, mPost.getJSONString());
        if (mOriginalPost != null) {
            outState.putString(KEY_ORIGINAL_JOURNAL_JSON, mOriginalPost.getJSONString());
        }
        // The uploader writes its own photo and upload state into the same Bundle and reads it
        // back through its constructor in setupData.
        mPhotoUploader.onSaveInstanceState(outState);
    }

    /**
     * Update current journal post.
     */
    private void updateItem() {
        // Used for both new and existing posts; the result code tells the calling activity that
        // something was saved.
        JournalProvider.getInstance(this).createPost(mPost);
        setResult(Activity.RESULT_OK);
        finish();
    }
    
    /**
     * Extract the data passed in with the {@link Intent}. 
     * @param savedInstanceState
     */
    private void setupData(Bundle savedInstanceState) {
        final Bundle extras = getIntent().getExtras();
        mIsNewPost = false;
        // Three start cases: a fresh blank post, a restore after the activity was recreated, or an
        // existing post named by "postIdKey" in the extras.
        if (savedInstanceState == null && extras == null) {
            setupTitleBar();
            mPageLayout.setTitle(getString(R.string.header_new_journal_post));
            mPost = new JournalPost();
            mIsNewPost = true;
        }
        else if (savedInstanceState != null) {
            // A restored post keeps its edits; whether it is new is inferred only from whether an
            // original snapshot was saved.
            mPost = new JournalPost(savedInstanceState.getString(KEY_JOURNAL_JSON));
            String originalJSON = savedInstanceState.getString(KEY_ORIGINAL_JOURNAL_JSON);
            if (originalJSON != null) {
                mOriginalPost = new JournalPost(originalJSON);
                findViewById(R.id.delete).setVisibility(View.VISIBLE);
            } else {
                mPageLayout.setTitle(getString(R.string.header_new_journal_post));
                mIsNewPost = true;
            }
        }
        else {
            // editing an existing post
            final String postId = extras.getString("postIdKey");
            mPost = JournalProvider.getInstance(this).getPost(postId);
            // A separate object built from a JSON snapshot, so later edits to mPost leave this
            // copy as it was at open time for postIsDirty to compare against.
            mOriginalPost = new JournalPost(mPost.getJSONString());
            final View delete = findViewById(R.id.delete);
            if (delete != null) {
                delete.setVisibility(View.VISIBLE);
            }
        }
        
        // set up photo uploader
        mPhotoUploader = new PhotoUploader(this, savedInstanceState, mPost.getPhoto());
        
        // set the header text
        if(mPageLayout.isLargeScreenDevice()) {
            final View v = mPageLayout.setWhitePaneHeaderView(R.layout.edit_header, true);
            final TextView headerText = (TextView) v.findViewById(R.id.edit_header);
            if(headerText != null) {
	            if(mIsNewPost) {
	                headerText.setText(R.string.header_new_journal_post);
	            } else {
	                headerText.setText(R.string.header_edit_journal_post);
	            }
            }
        }

        // Each dialog gets its index from the list size just before being added, giving text 0,
        // date 1 and shared 2; if the story setter lookup fails, the text dialog is skipped and
        // the later ones shift down by one.
        mDialogs = new ArrayList<EditDialog>();

        try {
            List<Method> mText = new ArrayList<Method>();
            // The text dialog receives the setter as a reflected Method and calls it to write
            // edited story text back into mPost.
            mText.add(mPost.getClass().getDeclaredMethod("setStory", String.class));
            mTextDialog = new EditTextDialog(this, mDialogs.size(), R.layout.edit_dialog_text, 
                                                     mScrollView, 
                                                     (ViewGroup) findViewById(R.id.story_text), 
                                                     mPost, mText);
            mTextDialog.setText(mPost.getStory());
            mDialogs.add(mTextDialog);
        } catch (SecurityException e) {
            LogUtils.log(LOG, "problem retrieving method", e);
        } catch (NoSuchMethodException e) {
            LogUtils.log(LOG, "problem retrieving method", e);
        }
        
        // Runs once the text dialog and uploader exist, since postIsDirty needs both; the date and
        // shared dialogs below are not read by the dirty check.
        updateConfirmState();

        EditJournalDateDialog dateDialog = new EditJournalDateDialog(this, mDialogs.size(), 
                                                                     mScrollView, 
                                                                     (ViewGroup) findViewById(R.id.story_date), 
                                                                     mPost);
        dateDialog.setDate(mPost.getFloatingStoryDate());
        mDialogs.add(dateDialog);

        EditJournalSharedDialog sharedDialog = new EditJournalSharedDialog(this, mDialogs.size(), 
                                                                           mScrollView, 
                                                                           (ViewGroup) findViewById(R.id.story_shared), 
                                                                           mPost);
        sharedDialog.setIsShared(mPost.isShared());
        mDialogs.add(sharedDialog);
    }
    
    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.activity.CoziBaseActivity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    	// Cancelled or failed picks are ignored; only a successful gallery or camera result is
    	// forwarded to the uploader with its request code.
    	if (resultCode == RESULT_OK) {
    		mPhotoUploader.doOnActivityResult(requestCode, data);
    	}
    }
    
    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.activity.CoziBaseActivity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_PHOTO_UPLOAD_FAILED:
            CoziAlertDialog alertDialog = new CoziAlertDialog(this, true, false);
            alertDialog.setTitle(R.string.message_error_photo_upload);
            alertDialog.setMessage(R.string.message_try_again);
            alertDialog.setOkButtonText(R.string.button_yes);
            alertDialog.setCancelButtonText(R.string.button_cancel);
            alertDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {

                @Override
                public void onButtonClick() {
                    // Yes retries the same upload.
                    mPhotoUploader.doPhotoUpload();
                }
            });
            alertDialog.setCancelHandler(new CoziAlertDialog.AlertButtonHandler() {

                @Override
                public void onButtonClick() {
                    // Cancel tells the uploader to give up the upload; the post keeps whatever
                    // photo it had before.
                    mPhotoUploader.photoUploadFailed();
                }
            });
            dialog = alertDialog;
            break;
        case DIALOG_CONFIRM_CANCEL:
            CoziAlertDialog dialog2 = new CoziAlertDialog(this, true);
            dialog2.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
                
                @Override
                public void onButtonClick() {
                    cancel();
                }
            });
            dialog2.setTitle(R.string.message_discard_journal_changes);
            dialog2.setOkButtonText(R.string.button_yes);
            dialog2.setCancelButtonText(R.string.button_no);
            dialog = dialog2;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.widget.PhotoUploader.PhotoUploadComplete#photoUploadComplete(com.cyrazo.androidtmobile.model.Photo)
     */
    @Override
    public void photoUploadComplete(Photo photo) {
        // A null photo is how the uploader reports failure, which opens the retry dialog instead
        // of changing the post.
        if (photo != null) {
            // if photo upload fails, we don't change the story's 
            // original photo url.
            mPost.setPhoto(photo);
            updateConfirmState();
        }
        else {
            doDialogShow(DIALOG_PHOTO_UPLOAD_FAILED);
        }
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
        // Remove appears only when a photo is present and Camera only on devices with a camera;
        // Gallery is always offered.
        if (mPhotoUploader.isPhotoPresent()) {
            menu.add(Menu.NONE, REMOVE_PHOTO, Menu.NONE, R.string.menu_remove_photo);
        }
        final PackageManager packageManager = getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            menu.add(Menu.NONE, CAMERA_PHOTO, Menu.NONE, R.string.menu_camera_photo);
        }
        menu.add(Menu.NONE, GALLERY_PHOTO, Menu.NONE, R.string.menu_gallery_photo);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
		switch (item.getItemId()) {
        case GALLERY_PHOTO:
            // Gallery and camera need a network connection; when there is none the base class
            // shows a dialog, and the item still counts as handled.
            if (checkIsConnectedAndShowDialogIfNot()) {
            	mPhotoUploader.doGalleryAction();
            }
            result = true;
            break;
        case CAMERA_PHOTO:
            if (checkIsConnectedAndShowDialogIfNot()) {
            	mPhotoUploader.doCameraAction();
            }
            result = true;
            break;
        case REMOVE_PHOTO:
        	// Clears the photo in both the uploader and the post, so postIsDirty's presence check
        	// and the saved post agree.
        	mPhotoUploader.doRemovePhoto();
        	mPost.setPhoto(null);
            updateConfirmState();
            result = true;
            break;
        default:
			result = super.onContextItemSelected(item);
            break;
		}
		return result;
	}

    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.widget.EditDialog.OnCloseEditListener#onCloseEdit(com.cyrazo.androidtmobile.widget.EditDialog)
     */
    @Override
    public void onCloseEdit(EditDialog dialog) {
        updateConfirmState();
    }

	/* (non-Javadoc)
	 * @see com.cyrazo.androidtmobile.activity.CoziBaseActivity#checkForErrors()
	 */
	@Override
	public void checkForErrors() {
		// do nothing here as data for this activity is passed in through intent
	}

	/* (non-Javadoc)
	 * @see com.cyrazo.androidtmobile.activity.CoziBaseActivity#dataUpdated()
	 */
	@Override
	public void dataUpdated() {
		// do nothing here as data for this activity is passed in through intent
	}

    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.activity.CoziBaseActivity#getDataTypes()
     */
    @Override
    public ResourceState.CoziDataType[] getDataTypes() {
        // The single data type this screen works with, reported to the base activity.
        return new ResourceState.CoziDataType[] { ResourceState.CoziDataType.JOURNAL_POST };
    }

    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.activity.CoziBaseActivity#isEditActivity()
     */
    @Override
    public boolean isEditActivity() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.widget.EditDialog.OnCloseEditListener#updateConfirmState()
     */
    @Override
    public void updateConfirmState() {
        // Save is enabled only when no upload is running and the post differs from its start; for
        // example, a new post with story text is enabled, but stays disabled while its photo is
        // still uploading.
        updateConfirmState(!mPhotoUploader.isPhotoUploading() && postIsDirty()); 
    }

    /**
     * Determine if post has any content.
     * @return True if post has story text and/or photo.
     */
    private boolean postHasContent() {
        // A post with neither story text nor a photo counts as empty, which postIsDirty treats as
        // not dirty.
        return mTextDialog.hasText() || mPhotoUploader.isPhotoPresent();
    }

    /**
     * Determine if post is different than what we started with.
     * @return True if post has new story text, photo, shared status, or date.
     */
    private boolean postIsDirty() {
        boolean dirty = false;
        // An empty post is never dirty, so clearing all content disables Save and lets Cancel
        // close without asking.
        if (postHasContent()) {
            if (mOriginalPost == null) {
                // brand new post
                dirty = true;
            }
            else {
                dirty |= mPost.isShared() != mOriginalPost.isShared();
                dirty |= !mPost.getFloatingStoryDate().equals(mOriginalPost.getFloatingStoryDate());
                final String postStory = mPost.getStory();
                final String originalPostStory = mOriginalPost.getStory();
                // Precedence makes this (postStory != null) XOR (originalPostStory != null): true
                // when exactly one story is null, e.g. no original story and new text "b".
                dirty |= postStory != null ^ originalPostStory != null;
                // Reached when both stories are non-null or both null; "a" versus "b" marks the
                // post dirty, two nulls do not.
                if (!dirty
                    && postStory != null
                    && !postStory.equals(originalPostStory)) {
                    dirty = true;
                }
                // Dirty when a photo was added or removed; when both sides have one, their URLs
                // decide.
                dirty |= mPhotoUploader.isPhotoPresent() ^ mOriginalPost.hasPhoto();
                if (!dirty && mPhotoUploader.isPhotoPresent()) {
                    dirty |= !mPost.getPhoto().getUrl().equals(mOriginalPost.getPhoto().getUrl());
                }
            }
        }
        return dirty;
    }
    
    /* (non-Javadoc)
     * @see com.cyrazo.androidtmobile.activity.CoziBaseActivity#getButtonsToCobrand()
     */
    @Override
    protected int[] getButtonsToCobrand() {
        // Ids of the toolbar buttons the base activity applies its branding to.
        return new int[] {
                R.id.confirm,
                R.id.cancel,
                R.id.delete
        };
    }
    
    /**
     * If there is a confirm button, set it enabled or disabled.
     * @param confirmState True if confirm button should be enabled 
     */
    private void updateConfirmState(boolean confirmState) {
        // No-op if the layout has no confirm button.
        if (mConfirmButton != null) {
            mConfirmButton.setEnabled(confirmState);
        }
    }

}
