/*
 * Finds the activity that the launch intent names and builds it through create, start and resume
 * under Robolectric. It then drains the main looper and walks the visible view tree from the
 * content root, printing each text and progress bar it meets. If a dialog is still showing on top,
 * its title, message and visible buttons are printed after the screen. The recursive print helper
 * is called once, on the content frame.
 */
package com.renratia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as the launcher does, under Robolectric, and prints what the screen then shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // and the next lines would then throw.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Called before the activity is built, as StartGatesTest's setUp also does.
        Host.bindDownloaderService();
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Idling runs work the activity posted during setup, such as dialogs shown from handlers,
        // so the printout reflects the settled screen.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        print(activity.findViewById(android.R.id.content));
        // The latest dialog may already have been dismissed, so it is printed only while isShowing
        // is true.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== over it, a dialog:");
            System.out.println("  title: " + shadowOf(dialog).getTitle());
            System.out.println("  message: " + shadowOf(dialog).getMessage());
            for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                // getButton can return null, and a button without text can be hidden, so only
                // visible buttons are printed.
                Button shown = dialog.getButton(button);
                if (shown != null && shown.getVisibility() == View.VISIBLE) {
                    System.out.println("  [" + shown.getText() + "]");
                }
            }
        }
    }

    private static void print(View view) {
        // An invisible view stops the walk for its whole subtree, so nothing inside a hidden
        // layout is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so their labels print as text lines here.
        if (view instanceof TextView) {
            System.out.println("  text: " + ((TextView) view).getText());
        } else if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            // A determinate bar prints its progress and maximum, for example "40 of 100".
            System.out.println("  progress bar: " + (bar.isIndeterminate() ? "spinning" : bar.getProgress() + " of " + bar.getMax()));
        } else if (view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
                print(((ViewGroup) view).getChildAt(n));
            }
        }
    }
}
