/*
 * Edits an existing journal post or creates a new one, letting the user change its story text,
 * date, shared flag and photo. onCreate builds the views and then setupData, which picks the
 * working post from saved state, from a post id in the launch extras, or starts a new empty one.
 * When editing, setupData also keeps a separate baseline copy of the post. The edit dialogs write
 * into the working post, and the photo uploader reports back through photoUploadComplete. After
 * each change updateConfirmState compares the working post with the baseline to decide whether
 * Save is enabled. The uploader is registered as a broadcast receiver only between onResume and
 * onPause.
 */
package com.cyrazo.androidfree.activity;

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

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.data.JournalProvider;
import com.cyrazo.androidfree.model.JournalPost;
import com.cyrazo.androidfree.model.Photo;
import com.cyrazo.androidfree.util.LogUtils;
import com.cyrazo.androidfree.widget.CoziAlertDialog;
import com.cyrazo.androidfree.widget.EditDialog;
import com.cyrazo.androidfree.widget.EditJournalDateDialog;
import com.cyrazo.androidfree.widget.EditJournalSharedDialog;
import com.cyrazo.androidfree.widget.EditTextDialog;
import com.cyrazo.androidfree.widget.PhotoUploader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EditJournalPost extends CoziBaseActivity implements EditDialog.OnCloseEditListener,
      PhotoUploader.PhotoUploadComplete
{
   protected static final String EDIT_JOURNAL_LOG = "editJournal";
   private static final String LOG = "edit_text";

   /**
    * Context menu item ids, added in onCreateContextMenu and dispatched in onContextItemSelected.
    */
   private static final int GALLERY_PHOTO = 1;
   private static final int CAMERA_PHOTO = 2;
   private static final int REMOVE_PHOTO = 3;

   /**
    * Bundle keys under which onSaveInstanceState stores the posts as JSON and setupData reads them
    * back; the original is written only when editing.
    */
   private static final String KEY_JOURNAL_JSON = "journal_json";
   private static final String KEY_ORIGINAL_JOURNAL_JSON = "journal_json_original";

   /**
    * Dialog ids passed to doDialogShow and resolved in onCreateDialog.
    */
   private static final int DIALOG_PHOTO_UPLOAD_FAILED = 201;
   private static final int DIALOG_CONFIRM_CANCEL = 202;

   private ScrollView mScrollView;
   private Button mConfirmButton;
   private EditTextDialog mTextDialog;

   /**
    * Working copy that the edit dialogs and photo callbacks modify and that updateItem saves.
    */
   private JournalPost mPost;
   private JournalPost mOriginalPost = null; // for edit only. if null, we are creating a new post.
   private PhotoUploader mPhotoUploader;

   /**
    * True when creating rather than editing; on large screens it chooses which header text
    * setupData shows.
    */
   private boolean mIsNewPost = false;
   
   /*
    * (non-Javadoc)
    * 
    * @see android.app.Activity#onCreate(android.os.Bundle)
    */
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

      // The receiver is registered here and unregistered in onPause, so upload broadcasts are
      // handled only while the activity is in the foreground.
      if (mPhotoUploader != null)
      {
         IntentFilter filter = new IntentFilter();
         filter.addAction("com.cyrazo.androidfree.actions.PHOTO_UPLOADED");
         filter.addAction("com.cyrazo.androidfree.actions.PHOTO_UPLOAD_ERROR");
         registerReceiver(mPhotoUploader, filter);

         mPhotoUploader.checkForUploadComplete();
      }
   }

   @Override
   public void onPause()
   {
      // unregisterReceiver throws if the receiver was never registered, so this test must match
      // the one in onResume.
      if (mPhotoUploader != null)
      {
         unregisterReceiver(mPhotoUploader);
      }

      super.onPause();
   }

   private void setupViews()
   {
      setContentView(R.layout.edit_journal_post, R.layout.edit_journal_post_content, R.layout.save_cancel_toolbar);

      mScrollView = (ScrollView) findViewById(R.id.scroll_view);
      mConfirmButton = (Button) findViewById(R.id.confirm);

      findViewById(R.id.photo_wrapper).requestFocus();
   }

   /**
    * Lets the anonymous dialog handlers reach this activity, as the delete handler does for its
    * provider lookup.
    */
   public Activity getActivity()
   {
      return this;
   }

   public void buttonConfirm(View v)
   {
      updateItem();      
   }

   /**
    * Prompts only when postIsDirty reports changes; a post with no text and no photo is never
    * dirty, so cancelling it closes at once.
    */
   public void buttonCancel(View v)
   {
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
      setResult(RESULT_CANCELED);
      finish();
   }
   
   /**
    * The post is deleted only from the dialog's OK handler, and no result code is set before
    * finishing.
    */
   public void buttonDelete(View v)
   {
      CoziAlertDialog d = new CoziAlertDialog(this, true);
      d.setOkHandler(new CoziAlertDialog.AlertButtonHandler()
      {
         public void onButtonClick()
         {
            JournalProvider.getInstance(getActivity()).deletePost(mPost);
            finish();
         }
      });

      d.setTitle(R.string.message_confirm_delete_story);
      d.setOkButtonText(R.string.button_delete);
      d.setCancelButtonText(R.string.button_cancel);
      d.show();
   }

   @Override
   public Object onRetainNonConfigurationInstance()
   {
      return new Object(); // dummy placeholder
   }

   /**
    * Whether the original JSON is present later tells setupData that the screen was editing rather
    * than creating.
    */
   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      outState.putString(KEY_JOURNAL_JSON, mPost.getJSONString());
      if (mOriginalPost != null)
      {
         outState.putString(KEY_ORIGINAL_JOURNAL_JSON, mOriginalPost.getJSONString());
      }
      mPhotoUploader.onSaveInstanceState(outState);
   }

   /**
    * createPost is used for new and edited posts alike; RESULT_OK tells the caller that something
    * was saved.
    */
   private void updateItem()
   {
      JournalProvider.getInstance(this).createPost(mPost);

      setResult(RESULT_OK);
      finish();
   }

   /**
    * Three cases. With no saved state and no extras, a new empty post is made. With saved state,
    * the post is restored, plus the original if one was stored. Otherwise the extras carry the id
    * of an existing post to load. Saved state is checked before extras, because a recreated edit
    * screen still has its launch intent.
    */
   private void setupData(Bundle savedInstanceState)
   {
      Bundle b = getIntent().getExtras();

      mIsNewPost = false;
      
      if (savedInstanceState == null && b == null)
      {
         setupTitleBar();
         mPageLayout.setTitle(getString(R.string.header_new_journal_post));

         mPost = new JournalPost();
         mIsNewPost = true;
      }
      else if (savedInstanceState != null)
      {
         mPost = new JournalPost(savedInstanceState.getString(KEY_JOURNAL_JSON));

         String originalJson = savedInstanceState.getString(KEY_ORIGINAL_JOURNAL_JSON);

         if (originalJson != null)
         {
            mOriginalPost = new JournalPost(originalJson);

            View deleteBtn = findViewById(R.id.delete);
            deleteBtn.setVisibility(View.VISIBLE);
         }
         else
         {
            mPageLayout.setTitle(getString(R.string.header_new_journal_post));   
            mIsNewPost = true;
         }
      }
      else
      {
         String postId = b.getString("postIdKey");
         mPost = JournalProvider.getInstance(this).getPost(postId);
         // A separate object built from the post's JSON, so edits to mPost leave this baseline for
         // postIsDirty unchanged.
         mOriginalPost = new JournalPost(mPost.getJSONString());

         View deleteBtn = findViewById(R.id.delete);
         if (deleteBtn != null)
         {
            deleteBtn.setVisibility(View.VISIBLE);
         }
      }

      // Built only after mPost is known, so the uploader starts from the post's current photo; the
      // saved state mirrors mPhotoUploader.onSaveInstanceState.
      mPhotoUploader = new PhotoUploader(this, savedInstanceState, mPost.getPhoto());

      if (mPageLayout.isLargeScreenDevice())
      {
         View headerLayout = mPageLayout.setWhitePaneHeaderView(R.layout.edit_header, true);

         TextView title = (TextView) headerLayout.findViewById(R.id.edit_header);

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
      
      // Each dialog receives its index as the list size before it is added, so the order of the
      // adds fixes the indexes. Normally the text dialog gets 0, date 1 and shared 2; if the
      // reflection below fails, date gets 0 and shared 1.
      mDialogs = new ArrayList<EditDialog>();

      try
      {
         List<Method> methods = new ArrayList<Method>();
         // The text dialog is given setStory so that it can write the story into mPost; a failed
         // lookup is only logged.
         methods.add(mPost.getClass().getDeclaredMethod("setStory", new Class[] { String.class }));

         mTextDialog = new EditTextDialog(this, mDialogs.size(), R.layout.edit_dialog_text, mScrollView,
               (ViewGroup) findViewById(R.id.story_text), mPost, methods);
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

      // Runs only after mTextDialog exists, because postIsDirty reads mTextDialog.hasText().
      updateConfirmState();

      EditJournalDateDialog dateDialog = new EditJournalDateDialog(this, mDialogs.size(), mScrollView,
            (ViewGroup) findViewById(R.id.story_date), mPost);
      dateDialog.setDate(mPost.getFloatingStoryDate());
      mDialogs.add(dateDialog);

      EditJournalSharedDialog sharedDialog = new EditJournalSharedDialog(this, mDialogs.size(), mScrollView,
            (ViewGroup) findViewById(R.id.story_shared), mPost);
      sharedDialog.setIsShared(mPost.isShared());
      mDialogs.add(sharedDialog);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);

      // Only successful picker or camera results reach the uploader; cancelled ones are dropped.
      if (resultCode == RESULT_OK)
      {
         mPhotoUploader.doOnActivityResult(requestCode, data);
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see android.app.Activity#onCreateDialog(int)
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch ((int) id)
      {
         // OK retries the upload, while Cancel tells the uploader that the upload failed.
         case DIALOG_PHOTO_UPLOAD_FAILED:
         {
            CoziAlertDialog pd = new CoziAlertDialog(this, true, false);

            pd.setTitle(R.string.message_error_photo_upload);
            pd.setMessage(R.string.message_try_again);

            pd.setOkButtonText(R.string.button_yes);
            pd.setCancelButtonText(R.string.button_cancel);
            pd.setOkHandler(new CoziAlertDialog.AlertButtonHandler()
               {
                  public void onButtonClick()
                  {
                     mPhotoUploader.doPhotoUpload();
                  }
               });
            pd.setCancelHandler(new CoziAlertDialog.AlertButtonHandler()
               {
                  public void onButtonClick()
                  {
                     mPhotoUploader.photoUploadFailed();
                  }

               });

            dialog = pd;
         }
         break;
         case DIALOG_CONFIRM_CANCEL:
         {
            // Only OK has a handler, and it closes the activity as cancelled without saving.
            CoziAlertDialog alertDialog = new CoziAlertDialog(this, true);
            alertDialog.setOkHandler(new CoziAlertDialog.AlertButtonHandler()
               {

                  public void onButtonClick()
                  {
                     cancel();
                  }

               });

            alertDialog.setTitle(R.string.message_discard_journal_changes);
            alertDialog.setOkButtonText(R.string.button_yes);
            alertDialog.setCancelButtonText(R.string.button_no);
            dialog = alertDialog;
         }
         break;
         default:
         {
            dialog = super.onCreateDialog(id);
         }
         break;
      }

      return dialog;
   }

   /**
    * Uploader callback. A null photo means failure and offers a retry; otherwise the photo is
    * stored on the post and Save is re-evaluated.
    */
   public void photoUploadComplete(Photo photo)
   {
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

   /*
    * (non-Javadoc)
    * 
    * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View,
    * android.view.ContextMenu.ContextMenuInfo)
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {
      super.onCreateContextMenu(menu, v, menuInfo);

      // Remove is offered only when a photo is present, camera only when the device reports one,
      // and gallery every time.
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

   /*
    * (non-Javadoc)
    * 
    * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      boolean handled = true;

      switch (item.getItemId())
      {
         // Both photo sources start only if checkIsConnectedAndShowDialogIfNot returns true.
         case GALLERY_PHOTO:
         {
            if (checkIsConnectedAndShowDialogIfNot())
            {
              mPhotoUploader.doGalleryAction();
            }
            
         }
         break;
         case CAMERA_PHOTO:
         {
            if (checkIsConnectedAndShowDialogIfNot())
            {
               mPhotoUploader.doCameraAction();
            }
         }
         break;
         case REMOVE_PHOTO:
         {
            // Clears the photo both in the uploader and on the post before re-checking Save, so
            // postIsDirty sees it gone.
            mPhotoUploader.doRemovePhoto();
            mPost.setPhoto(null);
            updateConfirmState();
         }
         break;
         default:
            handled = super.onContextItemSelected(item);
            break;
      }

      return handled;
   }

   /**
    * Each edit dialog that closes triggers a re-check of whether Save should be enabled.
    */
   public void onCloseEdit(EditDialog dialog)
   {
      updateConfirmState();
   }

   public void updateConfirmState()
   {
      // Save stays disabled while an upload is in progress, even if the post is dirty.
      boolean enabled = !mPhotoUploader.isPhotoUploading() && postIsDirty();
      updateConfirmState(enabled);
   }

   /**
    * Content means story text or a photo; the date and shared flag alone don't count.
    */
   private boolean postHasContent()
   {
      return mTextDialog.hasText() || mPhotoUploader.isPhotoPresent();
   }

   /**
    * Returns false whenever the post has no content, so an emptied post can't be saved. A new
    * post, which has no original, is dirty as soon as it has content. Edits compare the shared
    * flag, then the date, then the story text, then the photo, and the first difference found
    * wins.
    */
   private boolean postIsDirty()
   {
      boolean isDirty = false;

      if (postHasContent())
      {
         if (mOriginalPost == null)
         {
            isDirty = true;
         }
         // first test fields that don't require knowing if data has been 'filled in'
         else if (mPost.isShared() != mOriginalPost.isShared())
         {
            isDirty = true;
         }
         else if (!mPost.getFloatingStoryDate().equals(mOriginalPost.getFloatingStoryDate()))
         {
            isDirty = true;
         }
         else
         {
            String newStoryText = mPost.getStory();
            String oldStoryText = mOriginalPost.getStory();

            // check story text
            if (newStoryText == null ^ oldStoryText == null)
            {
               isDirty = true;
            }
            else if (newStoryText != null && !newStoryText.equals(oldStoryText) )
            {
               isDirty = true;
            }
            // check photo
            else if (mPhotoUploader.isPhotoPresent() ^ mOriginalPost.hasPhoto())
            {
               isDirty = true;
            }
            else if (mPhotoUploader.isPhotoPresent()
                     && !mPost.getPhoto().getUrl().equals(mOriginalPost.getPhoto().getUrl()))
            {
               isDirty = true;
            }
         }
      }

      return isDirty;
   }

   private void updateConfirmState(boolean enabled)
   {
      // Skips when the layout has no confirm button.
      if (mConfirmButton != null)
      {
         mConfirmButton.setEnabled(enabled);
      }
   }

   @Override
   public ResourceState.CoziDataType[] getDataTypes()
   {
      return new ResourceState.CoziDataType[] { ResourceState.CoziDataType.JOURNAL_POST };
   }

   public void dataUpdated()
   {
   }

   public void checkForErrors()
   {
   }

   @Override
   protected void updateErrorDialogDismissed()
   {
   }

   @Override
   protected int[] getButtonsToCobrand()
   {
      return new int[] { R.id.confirm, R.id.cancel, R.id.delete };
   }

   @Override
   public boolean isEditActivity()
   {
      return true;
   }
}
