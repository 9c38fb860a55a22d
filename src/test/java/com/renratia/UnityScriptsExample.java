/*
 * Builds the game activity, then makes the same static and instance calls the game's Unity scripts
 * make and prints what each returns, starts or sends. The calls run in a fixed order against that
 * one activity: device info, analytics events, asset copies, the three movie paths, the settings
 * tile, the two web views and the parents page. After each printed step ShadowLog is cleared, so
 * the next readout starts from an empty log. started pops one recorded intent per call, and print
 * is the only output path.
 */
package com.renratia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.renratia.activity.RenraTiaNativeActivity;
import com.renratia.plugin.Tracker;
import com.renratia.plugins.TBDeviceInfo;
import com.renratia.sdkwebview.SDKWebView;
import com.renratia.settings.SettingsTile;
import com.renratia.xwalk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

/**
 * Does the part of the game's Unity scripts, which can't run here: starts the game activity and
 * makes the scripts' calls, printing what each returns, starts or sends to Unity.
 * Run it with: mvn -q test -Dtest=UnityScriptsExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptsExample {
    /**
     * The activity every call acts on; started reads the intents it records.
     */
    private RenraTiaNativeActivity game;

    @Test
    public void run() throws Exception {
        game = Robolectric.buildActivity(RenraTiaNativeActivity.class).setup().get();

        print("NativeBridge.GetSdkLevel()", NativeBridge.GetSdkLevel());
        print("TBDeviceInfo.getScreenDensity()", TBDeviceInfo.getScreenDensity());
        print("TBDeviceInfo.getVersionName()", TBDeviceInfo.getVersionName());
        print("TBDeviceInfo.getVersionCode()", TBDeviceInfo.getVersionCode());
        print("TBDeviceInfo.getTimeZoneName()", TBDeviceInfo.getTimeZoneName());
        print("TBDeviceInfo.getLocale()", TBDeviceInfo.getLocale());

        // Two events are logged and then flushed, and the readout that follows is taken through
        // Host.logged for "MixpanelAPI".
        NativeBridge.LogEvent("Level Started");
        NativeBridge.LogEventWithTwoParameters("Level Ended", "level", "3", "stars", "2");
        Tracker.sendCachedData();
        print("NativeBridge.LogEvent*(...), then Tracker.sendCachedData()", "sent " + Host.logged("MixpanelAPI"));

        // The existence check on data/sub/b.txt shows that a file in a subfolder of the data asset
        // folder was copied as well.
        print("NativeBridge.CopyStreamingAssetToInternalStorage(\"data\")", NativeBridge.CopyStreamingAssetToInternalStorage("data")
                + ", files: " + new File(game.getFilesDir(), "data/sub/b.txt").exists());
        String destination = new File(game.getFilesDir(), "downloads").getPath();
        print("NativeBridge.CopyStreamingAssetToDestination(\"intro.mp4\", \"" + destination + "\")",
                NativeBridge.CopyStreamingAssetToDestination("intro.mp4", destination));

        NativeBridge.PlayIntroMovie("intro.mp4");
        // Each PlayIntroMovie or PlayMovieWithProperties call starts an activity, and started pops
        // exactly that intent; if no activity was started, started throws on the null intent.
        print("NativeBridge.PlayIntroMovie(\"intro.mp4\")", started());
        NativeBridge.PlayMovieWithProperties("intro.mp4", 0.2f, 0.4f, 0.6f, 1f, 2.5f, 1, false);
        print("NativeBridge.PlayMovieWithProperties(\"intro.mp4\", ...)", started());
        NativeBridge.getInstance().PlayIntroMovieAsView("intro.mp4");
        // Child 0 of the content frame is the game's own view, so one is subtracted to count only
        // the views laid over it, such as the video.
        print("NativeBridge#PlayIntroMovieAsView(\"intro.mp4\")", "views over the game: "
                + (((ViewGroup) game.findViewById(android.R.id.content)).getChildCount() - 1));
        ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(1).performClick();
        print("a tap on the video", "views over the game: " + (((ViewGroup) game.findViewById(android.R.id.content)).getChildCount() - 1));

        SettingsTile tile = new SettingsTile(game);
        tile.ShowSettingsTile();
        // idle runs the tile's posted main-thread work, and the real one-second sleep lets
        // wall-clock time pass before the tile, now child 1 of the content frame, is tapped.
        idle();
        Thread.sleep(1000);
        ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(1).performClick();
        print("new SettingsTile(activity).ShowSettingsTile(), then a tap", "sent to Unity " + Host.unityMessages());

        WebView webView = new WebView("Promo", "InvokeOnPromoWebViewWillAppear", "InvokeOnPromoWebViewDidDisappear", "true", "true");
        webView.display("https://example.com/promo");
        // Idling lets the dialog fragment attach, so isVisible reports whether it is shown.
        idle();
        print("new xwalk.WebView(...).display(\"https://example.com/promo\")", "showing " + webView.getDialogFragment().isVisible()
                + ", sent to Unity " + Host.unityMessages());
        webView.close();
        // Idling after close lets the dismissal run before the messages are read.
        idle();
        print("xwalk.WebView.close()", "sent to Unity " + Host.unityMessages());

        SDKWebView sdkWebView = new SDKWebView("Promo", "InvokeOnWebViewWillAppear", "InvokeOnWebViewDidDisappear", "false", "false");
        sdkWebView.display("https://example.com/news");
        idle();
        print("new SDKWebView(...).display(\"https://example.com/news\")", "showing " + sdkWebView.getDialogFragment().isVisible()
                + ", sent to Unity " + Host.unityMessages());
        sdkWebView.close();
        idle();
        print("SDKWebView.close()", "sent to Unity " + Host.unityMessages());

        NativeBridge.ShowForParents("https://example.com/parents");
        idle();
        print("NativeBridge.ShowForParents(\"https://example.com/parents\")", "sent to Unity " + Host.unityMessages());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String started() {
        Intent intent = shadowOf(game).getNextStartedActivity();
        // Prints the short class name of the started component and the extras bundle it carries.
        return "started " + intent.getComponent().getShortClassName() + " with " + intent.getExtras();
    }

    /**
     * Prints the call and its result; what it sent to Unity or analytics is printed once.
     */
    private static void print(String call, Object result) {
        System.out.println(call + "\n    -> " + result);
        // Because the log is cleared after every print, each later log readout covers only the
        // calls made since the previous print.
        ShadowLog.clear();
    }
}
