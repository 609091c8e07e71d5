/*
 * Runs the screen for writing a new journal post or editing an existing one: story text, date,
 * shared flag and one optional photo. setupData picks the post from saved state, from a post id in
 * the intent extras, or a blank post, and keeps an untouched copy of an existing post in
 * mOriginalPost. postIsDirty compares the working post and the photo uploader against that copy,
 * and updateConfirmState uses the result to enable Save. PhotoUploader handles camera and gallery
 * picks, activity results and upload broadcasts, and reports back through photoUploadComplete.
 * Save passes mPost to JournalProvider.createPost; Cancel asks before discarding a dirty post.
 */
package com.cyrazo.androidsony.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.data.JournalProvider;
import com.cyrazo.androidsony.model.JournalPost;
import com.cyrazo.androidsony.model.Photo;
import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.widget.CoziAlertDialog;
import com.cyrazo.androidsony.widget.EditDialog;
import com.cyrazo.androidsony.widget.EditJournalDateDialog;
import com.cyrazo.androidsony.widget.EditJournalSharedDialog;
import com.cyrazo.androidsony.widget.EditTextDialog;
import com.cyrazo.androidsony.widget.PhotoUploader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EditJournalPost extends CoziBaseActivity implements
  EditDialog.OnCloseEditListener, PhotoUploader.PhotoUploadComplete
{
  protected static final String EDIT_JOURNAL_LOG = "editJournal";
  private static final String LOG = "edit_text";

  private static final String KEY_JOURNAL_JSON = "journal_json";
  private static final String KEY_ORIGINAL_JOURNAL_JSON = "journal_json_original";

  // dialog ids
  private static final int DIALOG_PHOTO_UPLOAD_FAILED = 201;
  /**
   * Dialog ids passed to doDialogShow and resolved in onCreateDialog.
   */
  private static final int DIALOG_CONFIRM_CANCEL = 202;

  /**
   * Context menu item ids, offset from Menu.FIRST so each of the three is distinct.
   */
  private static final int GALLERY_PHOTO = Menu.FIRST;
  private static final int CAMERA_PHOTO = Menu.FIRST + 1;
  private static final int REMOVE_PHOTO = Menu.FIRST + 2;

  private ScrollView mScrollView;
  private PhotoUploader mPhotoUploader;

  private JournalPost mPost;
  /**
   * Stays null for a new post, and postIsDirty treats that as unsaved once there is content.
   */
  private JournalPost mOriginalPost = null;

  private EditTextDialog mTextDialog;
  private boolean mIsNewPost = false;
  private Button mConfirmButton;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setupViews();
    setupData(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // The uploader is created in setupData during onCreate, so this check only matters if that
    // never happened.
    if (mPhotoUploader != null)
    {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.cyrazo.androidsony.actions.PHOTO_UPLOADED");
      filter.addAction("com.cyrazo.androidsony.actions.PHOTO_UPLOAD_ERROR");
      // Listens for the two upload broadcasts only while the screen is in the foreground; onPause
      // unregisters the same receiver.
      registerReceiver(mPhotoUploader, filter);
      // Asks the uploader to check for an upload that finished, since broadcasts are not received
      // while the receiver is unregistered.
      mPhotoUploader.checkForUploadComplete();
    }
  }

  @Override
  public void onPause()
  {
    if (mPhotoUploader != null)
    {
      unregisterReceiver(mPhotoUploader);
    }
    super.onPause();
  }

  private void setupViews()
  {
    setContentView(R.layout.edit_journal_post,
      R.layout.edit_journal_post_content, R.layout.save_cancel_toolbar);
    mScrollView = (ScrollView)findViewById(R.id.scroll_view);
    mConfirmButton = (Button)findViewById(R.id.confirm);
    findViewById(R.id.photo_wrapper).requestFocus();
  }

  public Activity getActivity()
  {
    return this;
  }

  public void buttonConfirm(View v)
  {
    updateItem();
  }

  public void buttonCancel(View v)
  {
    // A post with no text and no photo is never dirty, so cancelling an empty post finishes
    // without asking.
    if (postIsDirty())
    {
      doDialogShow(DIALOG_CONFIRM_CANCEL);
    }
    else
    {
      cancel();
    }
  }

  public void cancel()
  {
    setResult(Activity.RESULT_CANCELED);
    finish();
  }

  public void buttonDelete(View v)
  {
    CoziAlertDialog dialog = new CoziAlertDialog(this, true);
    dialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler()
    {
      @Override
      public void onButtonClick()
      {
        // The Ok handler deletes the post being edited through the provider and closes the screen.
        JournalProvider.getInstance(getActivity()).deletePost(mPost);
        finish();
      }
    });
    dialog.setTitle(R.string.message_confirm_delete_story);
    dialog.setOkButtonText(R.string.button_delete);
    dialog.setCancelButtonText(R.string.button_cancel);
    dialog.show();
  }

  @Override
  public Object onRetainNonConfigurationInstance()
  {
    return new Object();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // save the post
    outState.putString(KEY_JOURNAL_JSON, mPost.getJSONString());

    // Only an existing post has an original, and setupData treats a missing original on restore as
    // a new post, so this key decides how the screen comes back.
    if (mOriginalPost != null)
    {
      outState.putString(KEY_ORIGINAL_JOURNAL_JSON,
        mOriginalPost.getJSONString());
    }

    mPhotoUploader.onSaveInstanceState(outState);
  }

  private void updateItem()
  {
    // The same createPost call is used for both new and edited posts.
    JournalProvider.getInstance(this).createPost(mPost);
    setResult(Activity.RESULT_OK);
    finish();
  }

  private void setupData(Bundle savedInstanceState)
  {
    final Bundle extras = getIntent().getExtras();

    // Three cases follow: a fresh new post, a restore from saved state, or opening an existing
    // post by the id in the extras.
    mIsNewPost = false;
    if (savedInstanceState == null && extras == null)
    {
      setupTitleBar();
      mPageLayout.setTitle(getString(R.string.header_new_journal_post));
      mPost = new JournalPost();
      mIsNewPost = true;
    }
    else if (savedInstanceState != null)
    {
      mPost = new JournalPost(
        savedInstanceState.getString(KEY_JOURNAL_JSON));
      String json = savedInstanceState.getString(KEY_ORIGINAL_JOURNAL_JSON);
      if (json != null)
      {
        mOriginalPost = new JournalPost(json);
        // An original in the saved state means an existing post, so the delete button is shown
        // again.
        findViewById(R.id.delete).setVisibility(View.VISIBLE);
      }
      else
      {
        mPageLayout.setTitle(getString(R.string.header_new_journal_post));
        mIsNewPost = true;
      }
    }
    else
    {
      String postId = extras.getString("postIdKey");
      mPost = JournalProvider.getInstance(this).getPost(postId);
      // Copies the loaded post through its JSON, so later edits to mPost leave the original
      // untouched for the dirty check.
      mOriginalPost = new JournalPost(mPost.getJSONString());
      View delete = findViewById(R.id.delete);
      if (delete != null)
      {
        delete.setVisibility(View.VISIBLE);
      }
    }

    // Built after mPost is chosen, because the uploader starts from the post's current photo and
    // may restore its own state from the bundle.
    mPhotoUploader = new PhotoUploader(this, savedInstanceState,
      mPost.getPhoto());

    if (mPageLayout.isLargeScreenDevice())
    {
      View header = mPageLayout.setWhitePaneHeaderView(
        R.layout.edit_header, true);
      TextView title = (TextView)header.findViewById(R.id.edit_header);
      if (title != null)
      {
        if (mIsNewPost)
        {
          title.setText(R.string.header_new_journal_post);
        }
        else
        {
          title.setText(R.string.header_edit_journal_post);
        }
      }
    }

    // Each dialog is given mDialogs.size() as its index before it is added, so the text, date and
    // shared dialogs get 0, 1 and 2 in that order.
    mDialogs = new ArrayList<EditDialog>();
    try
    {
      List<Method> methods = new ArrayList<Method>();
      // Looks up JournalPost.setStory(String) by reflection and hands it to the text dialog along
      // with the post. If the lookup throws, the error is logged and mTextDialog stays null.
      methods.add(mPost.getClass().getDeclaredMethod("setStory", String.class));
      mTextDialog = new EditTextDialog(this, mDialogs.size(),
        R.layout.edit_dialog_text, mScrollView,
        (ViewGroup)findViewById(R.id.story_text), mPost, methods);
      mTextDialog.setText(mPost.getStory());
      mDialogs.add(mTextDialog);
    }
    catch (SecurityException e)
    {
      LogUtils.log(LOG, "problem retrieving method", e);
    }
    catch (NoSuchMethodException e)
    {
      LogUtils.log(LOG, "problem retrieving method", e);
    }
    // Runs after the text dialog and uploader exist, because postIsDirty reads both.
    updateConfirmState();

    EditJournalDateDialog dateDialog = new EditJournalDateDialog(this,
      mDialogs.size(), mScrollView,
      (ViewGroup)findViewById(R.id.story_date), mPost);
    dateDialog.setDate(mPost.getFloatingStoryDate());
    mDialogs.add(dateDialog);

    EditJournalSharedDialog sharedDialog = new EditJournalSharedDialog(this,
      mDialogs.size(), mScrollView,
      (ViewGroup)findViewById(R.id.story_shared), mPost);
    sharedDialog.setIsShared(mPost.isShared());
    mDialogs.add(sharedDialog);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled camera or gallery pick is ignored; only RESULT_OK results reach the uploader.
    if (resultCode == RESULT_OK)
    {
      mPhotoUploader.doOnActivityResult(requestCode, data);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case DIALOG_PHOTO_UPLOAD_FAILED:
      CoziAlertDialog ad = new CoziAlertDialog(this, true, false);
      ad.setTitle(R.string.message_error_photo_upload);
      ad.setMessage(R.string.message_try_again);
      ad.setOkButtonText(R.string.button_yes);
      ad.setCancelButtonText(R.string.button_cancel);
      ad.setOkHandler(new CoziAlertDialog.AlertButtonHandler()
      {
        @Override
        public void onButtonClick()
        {
          // Yes retries the same upload; Cancel reports the failure back to the uploader.
          mPhotoUploader.doPhotoUpload();
        }
      });
      ad.setCancelHandler(new CoziAlertDialog.AlertButtonHandler()
      {
        @Override
        public void onButtonClick()
        {
          mPhotoUploader.photoUploadFailed();
        }
      });
      dialog = ad;
      break;

    case DIALOG_CONFIRM_CANCEL:
      ad = new CoziAlertDialog(this, true);
      ad.setOkHandler(new CoziAlertDialog.AlertButtonHandler()
      {
        @Override
        public void onButtonClick()
        {
          cancel();
        }
      });
      ad.setTitle(R.string.message_discard_journal_changes);
      ad.setOkButtonText(R.string.button_yes);
      ad.setCancelButtonText(R.string.button_no);
      dialog = ad;
      break;

    default:
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  public void photoUploadComplete(Photo photo)
  {
    // A null photo is how the uploader reports a failed upload, so the retry dialog is shown
    // instead.
    if (photo != null)
    {
      mPost.setPhoto(photo);
      updateConfirmState();
    }
    else
    {
      doDialogShow(DIALOG_PHOTO_UPLOAD_FAILED);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
    ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    // Remove is offered only when a photo is present and Camera only on devices with a camera;
    // Gallery is always added.
    if (mPhotoUploader.isPhotoPresent())
    {
      menu.add(0, REMOVE_PHOTO, 0, R.string.menu_remove_photo);
    }
    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
    {
      menu.add(0, CAMERA_PHOTO, 0, R.string.menu_camera_photo);
    }
    menu.add(0, GALLERY_PHOTO, 0, R.string.menu_gallery_photo);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled = true;
    switch (item.getItemId())
    {
    case CAMERA_PHOTO:
      // Camera and gallery picks start uploads, so they run only while connected; otherwise the
      // check shows its own dialog.
      if (checkIsConnectedAndShowDialogIfNot())
      {
        mPhotoUploader.doCameraAction();
      }
      break;
    case GALLERY_PHOTO:
      if (checkIsConnectedAndShowDialogIfNot())
      {
        mPhotoUploader.doGalleryAction();
      }
      break;
    case REMOVE_PHOTO:
      // Clears both the uploader and the post, so postIsDirty and the saved post agree that there
      // is no photo.
      mPhotoUploader.doRemovePhoto();
      mPost.setPhoto(null);
      updateConfirmState();
      break;
    default:
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onCloseEdit(EditDialog dialog)
  {
    updateConfirmState();
  }

  @Override
  public void updateConfirmState()
  {
    // Save stays disabled while a photo is still uploading, even when the post has changes.
    updateConfirmState(!mPhotoUploader.isPhotoUploading() && postIsDirty());
  }

  /**
   * Check if a post has either text or photo
   * @return true if post has either text or photo, false otherwise
   */
  private boolean postHasContent()
  {
    return mTextDialog.hasText() || mPhotoUploader.isPhotoPresent();
  }

  /**
   * Check if a post contents has been saved.
   * @return true if there is unsaved content, false if everything has been saved.
   */
  private boolean postIsDirty()
  {
    boolean isDirty = false;

    // Checks run from cheapest to most specific, and the first difference found marks the post
    // dirty. Example: an existing post with unchanged flag, date and story whose photo was removed
    // gives isPhotoPresent false against hasPhoto true, so it is dirty.
    if (postHasContent())
    {
      if (mOriginalPost == null)
      {
        isDirty = true;
      }
      else
      {
        if (mPost.isShared() != mOriginalPost.isShared())
        {
          isDirty = true;
        }
        else if (!mPost.getFloatingStoryDate().equals(
          mOriginalPost.getFloatingStoryDate()))
        {
          isDirty = true;
        }
        else
        {
          String thisStory = mPost.getStory();
          String originalStory = mOriginalPost.getStory();
          // The XOR catches a story that is null on only one side; equals below is reached only
          // when both stories are set or both are null.
          if ((thisStory == null) ^ (originalStory == null))
          {
            isDirty = true;
          }
          else if (thisStory != null && !thisStory.equals(originalStory))
          {
            isDirty = true;
          }
          else if ((mPhotoUploader.isPhotoPresent() ^ mOriginalPost.hasPhoto()))
          {
            isDirty = true;
          }
          else if (mPhotoUploader.isPhotoPresent() && !mPost.getPhoto()
            .getUrl().equals(mOriginalPost.getPhoto().getUrl()))
          {
            isDirty = true;
          }
        }
      }
    }

    return isDirty;
  }

  private void updateConfirmState(boolean enabled)
  {
    // Checked for null because the toolbar layout may lack a confirm button.
    if (mConfirmButton != null)
    {
      mConfirmButton.setEnabled(enabled);
    }
  }

  @Override
  protected int[] getButtonsToCobrand()
  {
    return new int[] { R.id.confirm, R.id.cancel, R.id.delete };
  }

  @Override
  public ResourceState.CoziDataType[] getDataTypes()
  {
    return new ResourceState.CoziDataType[] { ResourceState.CoziDataType.JOURNAL_POST };
  }

  @Override
  public void dataUpdated()
  {
  }

  @Override
  public void checkForErrors()
  {
  }

  @Override
  protected void updateErrorDialogDismissed()
  {
  }

  @Override
  public boolean isEditActivity()
  {
    return true;
  }
}
