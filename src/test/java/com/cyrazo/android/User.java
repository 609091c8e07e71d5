package com.cyrazo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyrazo.android.widget.CoziAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Base64;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** What the user does on the app's forms, shared by the job tests. */
public final class User {

    /** A 1x1 PNG: the photo the test's "gallery" hands back. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    private User() {
    }

    /** Taps a form row and returns the edit dialog it opens. */
    public static Dialog openEditDialog(Activity a, int viewId) {
        a.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /** Types the values into the row's edit dialog fields and taps Done. */
    public static Dialog typeInEditDialog(Activity a, int viewId, String... values) {
        Dialog d = openEditDialog(a, viewId);
        ViewGroup form = (ViewGroup) d.findViewById(R.id.edit_dialog);
        int n = 0;
        for (int i = 0; i < form.getChildCount(); i++) {
            if ("text_dialog_edit".equals(form.getChildAt(i).getTag())) {
                ((EditText) form.getChildAt(i)).setText(values[n++]);
            }
        }
        assertEquals(values.length, n);
        d.findViewById(R.id.done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    /** Taps OK on the alert that shows last. */
    public static void confirmLatestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof CoziAlertDialog);
        d.findViewById(R.id.alert_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses "pick a photo" on the photo row's menu and plays the gallery: hands back an image file. */
    public static void pickPhoto(Activity a) throws Exception {
        a.onContextItemSelected(new RoboMenuItem(1));
        ShadowActivity.IntentForResult toGallery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, toGallery.intent.getAction());
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(image);
        out.write(Base64.getDecoder().decode(PNG));
        out.close();
        shadowOf(a).receiveResult(toGallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        Host.pump();
    }
}
