/*
 * Lets the user create, edit or delete one journal post, holding its state in a JournalPost model
 * and saving it through JournalProvider when Done is pressed. onCreate builds the views first and
 * then calls setupData, which takes the post from saved state, from a "postIdKey" extra, or from a
 * fresh instance. When an existing post is edited, setupData also keeps a separate copy in
 * mOriginalPost. The story text, date and sharing edit dialogs and a PhotoUploader all work on the
 * same mPost; each edit or photo change calls updateConfirmState, which enables Done only when no
 * upload is running and postIsDirty finds a change. The uploader is registered as a broadcast
 * receiver only between onResume and onPause.
 */
package com.cyrazo.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.data.JournalProvider;
import com.cyrazo.android.model.JournalPost;
import com.cyrazo.android.model.Photo;
import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.widget.CoziAlertDialog;
import com.cyrazo.android.widget.EditDialog;
import com.cyrazo.android.widget.EditJournalDateDialog;
import com.cyrazo.android.widget.EditJournalSharedDialog;
import com.cyrazo.android.widget.EditTextDialog;
import com.cyrazo.android.widget.PhotoUploader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity for editing a journal entry.
 */
public class EditJournalPost extends CoziBaseActivity implements EditDialog.OnCloseEditListener, PhotoUploader.PhotoUploadComplete {

	protected static final String EDIT_JOURNAL_LOG = "editJournal";
	/**
	 * Log tag used when the setStory method lookup in setupData fails.
	 */
	private static final String LOG = "edit_text";
	
	/**
	 * Dialog ids passed to doDialogShow and built in onCreateDialog; retry-or-cancel after a
	 * failed photo upload, and discard-changes confirmation.
	 */
	private static final int DIALOG_PHOTO_UPLOAD_FAILED = 201;
	private static final int DIALOG_CONFIRM_CANCEL = 202;
	/**
	 * Bundle keys for the post JSON; the original's key is written only when editing an existing
	 * post, and setupData treats its absence after a restore as a new post.
	 */
	private static final String KEY_JOURNAL_JSON = "journal_json";
	private static final String KEY_ORIGINAL_JOURNAL_JSON = "journal_json_original";

	/**
	 * Context menu item ids, matched in onContextItemSelected.
	 */
	private static final int GALLERY_PHOTO = 1;
	private static final int CAMERA_PHOTO = 2;
	private static final int REMOVE_PHOTO = 3;
	
	/**
	 * Working copy that the edit dialogs and photo handling modify and that updateItem saves.
	 */
	private JournalPost mPost;
	/**
	 * Snapshot of the post as loaded; null means a new post, which postIsDirty counts as dirty as
	 * soon as it has any content.
	 */
	private JournalPost mOriginalPost = null;
	/**
	 * Chooses between the "new" and "edit" header text on large screens.
	 */
	private boolean mIsNewPost = false;
	private ScrollView mScrollView;
	private PhotoUploader mPhotoUploader;
	private Button mConfirmButton;
	private EditTextDialog mTextDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setupViews must come first: setupData looks up the delete button, story views and
		// mScrollView in the inflated layout.
		setupViews();
		setupData(savedInstanceState);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mPhotoUploader != null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.cyrazo.android.actions.PHOTO_UPLOADED");
			intentFilter.addAction("com.cyrazo.android.actions.PHOTO_UPLOAD_ERROR");
			// Registered here and unregistered in onPause, so the uploader only receives the
			// upload-finished and upload-error broadcasts while this screen is in the foreground.
			registerReceiver(mPhotoUploader, intentFilter);
			
			// Called once the receiver is registered again, so an upload outcome can be picked up
			// when the screen resumes.
			mPhotoUploader.checkForUploadComplete();
		}
	}
	
	@Override
	public void onPause() {
		
		// Same null check as onResume; Android throws IllegalArgumentException when unregistering
		// a receiver that was never registered.
		if (mPhotoUploader != null) {
			unregisterReceiver(mPhotoUploader);
		}
		
		super.onPause();
	}

	private void setupViews() {
		
		setContentView(R.layout.edit_journal_post, R.layout.edit_journal_post_content, R.layout.save_cancel_toolbar);
		
		mScrollView = (ScrollView) findViewById(R.id.scroll_view);
		mConfirmButton = ((Button) findViewById(R.id.confirm));
		
		// set focus to the photo to dismiss keyboard initially.
		View photoWrapper = findViewById(R.id.photo_wrapper);
		photoWrapper.requestFocus();
	}
	
	/**
	 * Gives the anonymous delete handler a Context to pass to JournalProvider.
	 */
	public Activity getActivity() {
		return this;
	}
	
	/**
	 * Called when the "Done" button is pressed. Handles
	 * updating fields and data models.
	 */
	public void buttonConfirm(View view) {
		// Saves without rechecking dirtiness; Done is kept disabled by updateConfirmState when
		// there is nothing to save or an upload is running.
		updateItem();

	}
	
	/**
	 * Called when the "Cancel" button is pressed. This pops up
	 * a confirmation dialog.
	 */
	public void buttonCancel(View view) {
		
		// Confirmation is asked for only when postIsDirty reports a change; an empty or unchanged
		// post closes at once with RESULT_CANCELED.
		if (postIsDirty()) {
			doDialogShow(DIALOG_CONFIRM_CANCEL);
		} else {
			cancel();
		}

	}
	
	/**
	 * Used to "re-cancel" the activity from a dialog. Ends
	 * the activity.
	 */
	public void cancel() {
		
		// finish this activity.
		setResult(RESULT_CANCELED);
		// Also reached from the OK button of the discard-changes dialog.
		finish();
	}
	
	/**
	 * Delete using a standard confirm delete dialog.
	 */
	public void buttonDelete(View view) {
		
		CoziAlertDialog deleteMessage = new CoziAlertDialog(this, true);
		deleteMessage.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {

			public void onButtonClick() {
				// Deletes and finishes without calling setResult, so the caller receives Android's
				// default RESULT_CANCELED.
				JournalProvider.getInstance(getActivity()).deletePost(mPost);
				EditJournalPost.this.finish();
			}
		});
		
		deleteMessage.setTitle(R.string.message_confirm_delete_story);
		deleteMessage.setOkButtonText(R.string.button_delete);
		deleteMessage.setCancelButtonText(R.string.button_cancel);
		
		deleteMessage.show();
	}
	
    /* (non-Javadoc)
     * @see android.app.Activity#onRetainNonConfigurationInstance()
     */
    public Object onRetainNonConfigurationInstance() {
    	return new Object();
    }
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The post is stored as JSON.
		outState.putString(KEY_JOURNAL_JSON, mPost.getJSONString());
		if (mOriginalPost != null) {
			// Saved only for existing posts, so a restore can tell a new post from an edited one.
			outState.putString(KEY_ORIGINAL_JOURNAL_JSON, mOriginalPost.getJSONString());
		}

		// The uploader writes its own state into the same bundle; setupData hands
		// savedInstanceState back to the PhotoUploader constructor.
		mPhotoUploader.onSaveInstanceState(outState);
	}

	private void updateItem() {
		
		// The same createPost call is used for both new and existing posts, passing the whole
		// working copy.
		JournalProvider.getInstance(this).createPost(mPost);
		
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Loads the post and sets up the edit dialogs.
	 */
	private void setupData(Bundle savedInstanceState) {
		
		Bundle bundle = getIntent().getExtras();
		
		mIsNewPost = false;
		
		// Saved state is checked before the intent extras, so after a restore the unsaved edits
		// come back instead of the stored post being reloaded.
		if ((savedInstanceState == null) && (bundle == null)) {
			
			setupTitleBar();
			mPageLayout.setTitle(getString(R.string.header_new_journal_post));
			mPost = new JournalPost();
			mIsNewPost = true;
			
		} else if (savedInstanceState != null) {
			
			// Rebuilt from the saved JSON, not from the provider, so changes not yet saved survive
			// re-creation.
			mPost = new JournalPost(savedInstanceState.getString(KEY_JOURNAL_JSON));
			
			String originalPostString = savedInstanceState.getString(KEY_ORIGINAL_JOURNAL_JSON);
			if (originalPostString != null) {
				mOriginalPost = new JournalPost(originalPostString);
				// The delete button is shown only when editing an existing post.
				findViewById(R.id.delete).setVisibility(View.VISIBLE);
				
			} else {
				mPageLayout.setTitle(getString(R.string.header_new_journal_post));
				mIsNewPost = true;
			}
			
		} else {
			String id = bundle.getString("postIdKey");
			mPost = JournalProvider.getInstance(this).getPost(id);
			// A separate instance built from JSON, so later edits to mPost leave this baseline
			// unchanged for postIsDirty.
			mOriginalPost = new JournalPost(mPost.getJSONString());
			
			View view = findViewById(R.id.delete);
			if (view != null) {
				view.setVisibility(View.VISIBLE);
			}
		}
		

		// Created only after mPost is chosen, so the uploader starts with the post's current photo
		// and any saved uploader state.
		mPhotoUploader = new PhotoUploader(this, savedInstanceState, mPost.getPhoto());
		
		if (mPageLayout.isLargeScreenDevice()) {
			View header = mPageLayout.setWhitePaneHeaderView(R.layout.edit_header, true);
			TextView headerText = (TextView) header.findViewById(R.id.edit_header);
			
			if (headerText != null) {
				if (mIsNewPost) {
					headerText.setText(R.string.header_new_journal_post);
				} else {
					headerText.setText(R.string.header_edit_journal_post);
				}
			}
		}
		
		// add edit dialogs.
		mDialogs = new ArrayList<EditDialog>();
		try {
			
			// Setup the edit dialogs.
			// Object type doesn't matter here since we are getting the method.
			List<Method> methods = new ArrayList<Method>();
			// If the lookup throws, the exception is only logged, and the text dialog is neither
			// created nor added to mDialogs.
			methods.add(mPost.getClass().getDeclaredMethod("setStory", String.class));
			// mDialogs.size() gives each dialog its index: 0 for text, then 1 for date and 2 for
			// sharing when all three are added.
			mTextDialog = new EditTextDialog(this, mDialogs.size(), R.layout.edit_dialog_text, mScrollView, (ViewGroup) findViewById(R.id.story_text), mPost, methods);
			mTextDialog.setText(mPost.getStory());
			mDialogs.add(mTextDialog);
		} catch (SecurityException e) {
			LogUtils.log(LOG, "problem retrieving method", e);
		} catch (NoSuchMethodException e) {
			LogUtils.log(LOG, "problem retrieving method", e);
		}
		
		// Sets the initial Done state; for example, a new post with no text and no photo has no
		// content, is not dirty, and starts with Done disabled.
		updateConfirmState();
		
		EditJournalDateDialog dateDialog =new EditJournalDateDialog(this, mDialogs.size(),mScrollView, (ViewGroup) findViewById(R.id.story_date), mPost);
		dateDialog.setDate(mPost.getFloatingStoryDate());
		mDialogs.add(dateDialog);
		
		// Sharing.
		EditJournalSharedDialog shareDialog = new EditJournalSharedDialog(this, mDialogs.size(),mScrollView, (ViewGroup) findViewById(R.id.story_shared), mPost);
		shareDialog.setIsShared(mPost.isShared());
		mDialogs.add(shareDialog);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled camera or gallery results are ignored; requestCode is forwarded so the
		// uploader can tell which action returned.
		if (resultCode == RESULT_OK) {
			mPhotoUploader.doOnActivityResult(requestCode, data);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		CoziAlertDialog alert = null;
		
		switch (id) {
		
		case DIALOG_PHOTO_UPLOAD_FAILED:
			alert = new CoziAlertDialog(this, true, false);
			alert.setTitle(R.string.message_error_photo_upload);
			alert.setMessage(R.string.message_try_again);
			alert.setOkButtonText(R.string.button_yes);
			alert.setCancelButtonText(R.string.button_cancel);
			// OK retries the upload; Cancel reports the failure back to the uploader through
			// photoUploadFailed.
			alert.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
				
				public void onButtonClick() {
					
					mPhotoUploader.doPhotoUpload();
					
				}
			});
			alert.setCancelHandler(new CoziAlertDialog.AlertButtonHandler() {

				public void onButtonClick() {
					
					mPhotoUploader.photoUploadFailed();
					
				}
				
			});
			
			dialog = alert;
			break;
			
		case DIALOG_CONFIRM_CANCEL:
			alert = new CoziAlertDialog(this, true);
			alert.setOkHandler(new CoziAlertDialog.AlertButtonHandler() {
				
				public void onButtonClick() {
					cancel();
				}
			});
			
			alert.setTitle(R.string.message_discard_journal_changes);
			alert.setOkButtonText(R.string.button_yes);
			alert.setCancelButtonText(R.string.button_no);
			
			dialog = alert;
			break;
			
		default:
			// Dialog ids not handled here are created by the base class.
			dialog = super.onCreateDialog(id);
			break;
			
		}
		
		return dialog;
	}
	
	/* (non-Javadoc)
	 * @see com.cyrazo.android.widget.PhotoUploader.PhotoUploadComplete#photoUploadComplete(com.cyrazo.android.model.Photo)
	 */
	public void photoUploadComplete(Photo photo) {
		
		// A null photo means the upload failed and offers a retry; otherwise the photo goes into
		// the model and Done is re-evaluated now that the upload has ended.
		if (photo != null) {
			mPost.setPhoto(photo);
	    	updateConfirmState();
		} else {
			doDialogShow(DIALOG_PHOTO_UPLOAD_FAILED);
		}
		
	}
	
	/**
	 * Creates the context menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Items appear in this order: remove only when a photo is present, camera only on devices
		// with a camera, and gallery always.
		if (mPhotoUploader.isPhotoPresent()) {
			menu.add(0, REMOVE_PHOTO, 0, R.string.menu_remove_photo);
		}
		
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
        	menu.add(0, CAMERA_PHOTO, 0, R.string.menu_camera_photo);
        }
		menu.add(0, GALLERY_PHOTO, 0, R.string.menu_gallery_photo);

	}

	/**
	 * Handles the context menu handler.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		boolean returnVal = true;
		
	    switch (item.getItemId()) {
	    case CAMERA_PHOTO:
	            // The camera and gallery actions start only when the connectivity check returns
	            // true.
	            if(checkIsConnectedAndShowDialogIfNot()) {
	            	mPhotoUploader.doCameraAction();
	            }
	    		break;
	    case GALLERY_PHOTO:
	            if(checkIsConnectedAndShowDialogIfNot()) {
	            	mPhotoUploader.doGalleryAction();
	            }
	    		break;
	    	
	    case REMOVE_PHOTO:
	    	// The photo is cleared in both the uploader and the model before Done is refreshed,
	    	// since postIsDirty compares the two against the original.
	    	mPhotoUploader.doRemovePhoto();
	    	mPost.setPhoto(null);
	    	updateConfirmState();
	    	break;
    	default:
    		// Items handled here return true; any other item is left to the base class.
    		returnVal = super.onContextItemSelected(item);
	    }
	    
	    return returnVal;
	}

	/* (non-Javadoc)
	 * @see com.cyrazo.android.widget.EditDialog.OnCloseEditListener#onCloseEdit(com.cyrazo.android.widget.EditDialog)
	 */
	public void onCloseEdit(EditDialog editDialog) {

		// Every edit dialog close re-evaluates Done, because any field may have changed.
		updateConfirmState();
	}
	
	/**
	 * Updates the confirmation button state taking into account
	 * whether a photo is being uploaded or not, and whether the
	 * dialog values are dirty or not.
	 */
	public void updateConfirmState() {
    	// Done needs both conditions: for example, a changed story while a photo is still
    	// uploading keeps the button disabled until photoUploadComplete runs.
    	updateConfirmState(!mPhotoUploader.isPhotoUploading() && postIsDirty());
    }

	/**
	 * Checks if the post has any content.
	 * @return true if there is content.
	 */
	private boolean postHasContent() {
		// Content means story text or a photo; a post with neither is never dirty, even if its
		// date or sharing changed.
		return (mTextDialog.hasText() || mPhotoUploader.isPhotoPresent());
	}
	
	/**
	 * Checks if the post is dirty or not.
	 * @return true if the post is dirty
	 */
	private boolean postIsDirty() {
		
		// Checks run in order and the first difference found marks the post dirty; for example, an
		// unchanged story with sharing switched on stops at the sharing check.
		boolean isDirty = false;
		
		if (postHasContent()) {
		
			if (mOriginalPost == null) {
				isDirty = true;
				
			} else if (mPost.isShared() != mOriginalPost.isShared()) {
				isDirty = true;
				
			} else if (!(mPost.getFloatingStoryDate().equals(mOriginalPost.getFloatingStoryDate()))) {
				isDirty = true;
				
			} else if ((mPost.getStory() != null) ^ (mOriginalPost.getStory() != null)) {
				isDirty = true;
				
			} else if ((mPost.getStory() != null) && (!(mPost.getStory().equals(mOriginalPost.getStory())))) {
				isDirty = true;

			} else if (mPhotoUploader.isPhotoPresent() ^ mOriginalPost.hasPhoto()) {
				isDirty = true;
				
			} else if (mPhotoUploader.isPhotoPresent() && !mPost.getPhoto().getUrl().equals(mOriginalPost.getPhoto().getUrl())) {
				isDirty = true;
			}
		}
		
		return isDirty;
	}
	
	/**
	 * Sets whether the confirm button is clickable.
	 * @param enabled
	 */
	private void updateConfirmState(boolean enabled) {
		
		// The confirm button is looked up in setupViews and may be absent from the layout.
		if (mConfirmButton != null) {
			mConfirmButton.setEnabled(enabled);
		}
	}

	@Override
	protected int[] getButtonsToCobrand() {
		return new int[] {R.id.confirm, R.id.cancel, R.id.delete};
	}
	
	@Override
	public boolean isEditActivity() {
		return true;
	}

	@Override
	public ResourceState.CoziDataType[] getDataTypes() {
		// JOURNAL_POST is the data type reported by this screen.
		return new ResourceState.CoziDataType[] { ResourceState.CoziDataType.JOURNAL_POST };
	}

	@Override
	public void dataUpdated() {
		// do nothing.
	}

	public void checkForErrors() {
	}

	@Override
	protected void updateErrorDialogDismissed() {
		
		
	}
	
}
