/*
 * Opens the app's launcher activity in Robolectric and walks the view tree of its window and of
 * any showing dialog. It prints one line per visible text, checkbox, progress bar or described
 * control, indented by nesting. It then draws both into one bitmap and writes it as a PNG.
 */
package com.sytetor.ocrscreenshot;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The README's start command (not a test): starts the activity that the manifest's launcher
 * filter names, prints the texts and controls on the screen and on a dialog over it, and saves
 * the screen as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The activity class comes from the package's launch intent, so changing the launcher in
        // the manifest changes what runs.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup takes the activity through create, start and resume and makes it visible, so its
        // decor view has a size.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs pending fragment transactions and posted main-thread work, so a dialog the activity
        // shows during startup exists before printing.
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        System.out.println("== " + launcher.getSimpleName());
        View screen = activity.getWindow().getDecorView();
        print(screen, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recently created dialog is checked, and only while it is still showing.
        View dialogView = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (dialogView != null) {
            System.out.println("== dialog over it");
            print(dialogView, "");
        }

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialogView != null) {
            // Robolectric doesn't place dialog windows: dim the screen and centre the dialog on it.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            // Example: a 1080 px screen and a dialog not yet laid out, width 0, give min(972,
            // 1080) = 972 px.
            int width = Math.min(screen.getWidth() * 9 / 10, dialogView.getWidth() > 0 ? dialogView.getWidth() : screen.getWidth());
            dialogView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.AT_MOST));
            // Laid out at the origin; the canvas translation below places it.
            dialogView.layout(0, 0, dialogView.getMeasuredWidth(), dialogView.getMeasuredHeight());
            // Example: a 1080 by 1920 screen and a 972 by 600 dialog shift the canvas by (54,
            // 660).
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f,
                    (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // Relative to the working directory; FileOutputStream doesn't create a missing target
        // folder.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/start-screen.png");
    }

    private static void print(View view, String indent) {
        // Skips invisible and gone views along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = null;
        // Tested before TextView because every CompoundButton is a TextView.
        if (view instanceof CompoundButton) {
            line = "[" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] " + ((TextView) view).getText();
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line = (view.isClickable() ? "<" + view.getClass().getSimpleName() + "> " : "")
                    + ((TextView) view).getText();
        } else if (view instanceof ProgressBar) {
            line = "<" + view.getClass().getSimpleName() + " " + ((ProgressBar) view).getProgress()
                    + "/" + ((ProgressBar) view).getMax() + ">";
        } else if (view.isClickable() && view.getContentDescription() != null) {
            line = "<" + view.getContentDescription() + ">";
        }
        if (line != null) {
            System.out.println(indent + line);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children indent one step deeper only under a printed parent, so unprinted layout
                // containers add no depth.
                print(((ViewGroup) view).getChildAt(i), indent + (line != null ? "  " : ""));
            }
        }
    }
}
