/*
 * Runs ExampleActivity in Robolectric against a real ad server. The server address goes into the
 * manifest meta-data before the activity is built, so the SDK reads it. Each round calls
 * nextRound, then idles the main looper until finishedRounds catches up or 5 seconds pass. If a
 * new dialog appeared, the run prints what it shows, clicks the ad and the close button, and at
 * the end pauses the activity.
 */
package com.ralsalin.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs ExampleActivity against the ad server at -Dserver for -Drounds rounds, printing the log and
 * what each ad dialog shows. Started by run-example.sh, not by mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * Idles the main looper in 10 ms steps so posted work runs while the SDK's threads make
     * progress.
     */
    static void idleUntil(long deadline) throws InterruptedException {
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        // Robolectric's log goes to standard output, so the SDK's and the example's log lines are
        // printed.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        // When -Dserver is absent, the run uses a local server on port 8000.
        metaData.putString("PARAN_SERVER", System.getProperty("server", "http://127.0.0.1:8000"));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        Dialog lastDialog = null;
        // Defaults to 5 rounds when -Drounds is absent.
        for (int round = 1; round <= Integer.getInteger("rounds", 5); round++) {
            System.out.println("== round " + round);
            activity.nextRound();
            // Waits at most 5 seconds per round; a round that times out still goes on to the
            // checks below.
            for (long end = System.currentTimeMillis() + 5000;
                 activity.finishedRounds < round && System.currentTimeMillis() < end; ) {
                idleUntil(System.currentTimeMillis() + 10);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Skips the round when no new dialog opened, as after a failure or a network ad that
            // shows no dialog.
            if (dialog == null || dialog == lastDialog) continue;
            lastDialog = dialog;
            // The content frame's first child is the dialog's FrameLayout; the ad view was added
            // first and the close button second.
            ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
            View ad = layout.getChildAt(0);
            if (ad instanceof WebView) {
                System.out.println("dialog shows html: " + shadowOf((WebView) ad).getLastLoadDataWithBaseURL().data);
            } else {
                // Gives the background image download half a second before reading the drawable.
                idleUntil(System.currentTimeMillis() + 500);
                BitmapDrawable image = (BitmapDrawable) ((ImageView) ad).getDrawable();
                System.out.println("dialog shows image: " + (image == null ? "none"
                        : image.getBitmap().getWidth() + "x" + image.getBitmap().getHeight()));
                ad.performClick();
                // The tap's ACTION_VIEW intent is recorded rather than started, so its data url is
                // printed.
                System.out.println("a tap opens: " + shadowOf(activity).getNextStartedActivity().getData());
            }
            // Child 1 is the close button, so clicking it should leave the dialog not showing.
            layout.getChildAt(1).performClick();
            System.out.println("close button: dialog showing = " + dialog.isShowing());
        }
        // Pausing the controller runs onPause, which pauses the ads.
        controller.pause();
    }
}
