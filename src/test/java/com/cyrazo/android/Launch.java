/*
 * Builds the launcher activity, then repeatedly builds whichever activity the current screen
 * started, pumping services and the main looper after each, until a screen starts none. The last
 * screen reached is then walked for its visible texts and drawn into a bitmap.
 */
package com.cyrazo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (not a test: surefire's includes don't match it). It starts the
 * replacement server, launches CoziAndroid as the launcher would, follows the screens the app
 * opens by itself, prints the texts the screen shows and writes a PNG of it:
 * {@code mvn -q test -Dtest=Launch} (the picture goes to target/screens/start.png).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        // Started before the activity so that its first requests find the server listening.
        Host.server();
        // Set before setup() so that AsyncTasks started during onCreate run on the calling thread.
        Host.runTasksInPlace();
        Activity activity = Robolectric.buildActivity(CoziAndroid.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Runs the started services and drains the looper, so that any activity they open is
        // queued before the loop looks.
        Host.pump();
        Intent next;
        // getNextStartedActivity removes the intent it returns, so each started activity is built
        // only once.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
            Host.pump();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        File png = render(activity, new File("target/screens/start.png"));
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    static void printTexts(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Text takes precedence; the hint is printed, in brackets, only for an empty field.
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            } else if (hint != null && hint.length() > 0) {
                System.out.println("  [" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    static File render(Activity activity, File out) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // A window that was never laid out reports 0, so the configured 360 by 640 size is used,
        // which is 360 by 640 pixels at mdpi.
        int w = decor.getWidth() > 0 ? decor.getWidth() : 360;
        int h = decor.getHeight() > 0 ? decor.getHeight() : 640;
        // Measuring and laying out with exact sizes gives every child its bounds before drawing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates target/screens on the first run; later runs overwrite the file.
        out.getParentFile().mkdirs();
        OutputStream os = new FileOutputStream(out);
        // The stream is closed even if compress throws; PNG is lossless, so the quality of 100 has
        // no effect.
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } finally {
            os.close();
        }
        return out;
    }
}
