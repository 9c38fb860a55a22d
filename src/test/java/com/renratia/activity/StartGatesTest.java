/*
 * Launches the main activity the way the launcher does and checks the gates it runs before the
 * game: copying player prefs from an older file, turning Adjust on, and a license check that ends
 * in the unlicensed dialog here. That dialog's buttons lead to the store page or out of the app,
 * and the download screen shows the unlicensed state. The licensing policy is tested on its own
 * for keeping only a licensed answer, bound to one device id. onLicensed must start the game
 * activity, passing the deep link on, only once the expansion file exists.
 */
package com.renratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.Policy;
import com.renratia.Host;
import com.renratia.R;
import com.renratia.licensing.RenraTiaPolicy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartGatesTest {
    /**
     * The older shared preferences file, named after the native activity class, from which values
     * are copied into the prefs file named after the package.
     */
    private static final String OLD_PREFS = "com.renratia.activity.RenraTiaNativeActivity";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Runs before each test, ahead of any launch, as StartApp also does.
        Host.bindDownloaderService();
    }

    private RenraTiaMainActivity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails if the manifest's launcher entry names another activity, so these tests start from
        // the real entry point.
        assertEquals(RenraTiaMainActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<RenraTiaMainActivity> controller = Robolectric.buildActivity(RenraTiaMainActivity.class, launcher).setup();
        // Idling lets the license check and the dialogs it posts run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void launcherCopiesOldPrefsAndRunsTheGates() {
        prefs(OLD_PREFS).edit().putInt("level", 3).putFloat("volume", 0.5f).putString("name", "Tia")
                .putBoolean("seen", true).commit();

        launch();

        SharedPreferences copied = prefs(context.getPackageName());
        assertEquals(3, copied.getInt("level", 0));
        assertEquals(0.5f, copied.getFloat("volume", 0), 0);
        assertEquals("Tia", copied.getString("name", null));
        // The boolean "seen" is not copied, while the int, float and string values are.
        assertFalse(copied.contains("seen"));
        assertTrue(Adjust.isEnabled());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void prefsAreNotCopiedOnceThePackagePrefsHoldData() {
        // The package prefs already hold a value, so the copy must be skipped entirely: level
        // keeps 7 and the old "name" does not appear.
        prefs(context.getPackageName()).edit().putInt("level", 7).commit();
        prefs(OLD_PREFS).edit().putInt("level", 3).putString("name", "Tia").commit();

        RenraTiaMainActivity.copyPlayerPrefs(context, OLD_PREFS);

        assertEquals(7, prefs(context.getPackageName()).getInt("level", 0));
        assertFalse(prefs(context.getPackageName()).contains("name"));
    }

    @Test
    public void unlicensedDialogFollowsTheSpinner() {
        RenraTiaMainActivity activity = launch();

        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Two dialogs: first a spinner dialog, already hidden, then the unlicensed alert shown
        // after it.
        assertEquals(2, shown.size());
        // The spinner dialog's content root holds a layout whose first child is the ProgressBar.
        ViewGroup spinner = (ViewGroup) ((ViewGroup) shown.get(0).findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(spinner.getChildAt(0) instanceof ProgressBar);
        assertFalse(shown.get(0).isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.unlicensed_title), shadowOf(dialog).getTitle());
        assertEquals(context.getString(R.string.unlicensed_message), shadowOf(dialog).getMessage());
        assertEquals(context.getString(R.string.unlicensed_positive), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(context.getString(R.string.unlicensed_negative), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

        // The positive button opens the store listing for the package and then finishes the
        // activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://market.android.com/details?id=com.renratia", store.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void negativeButtonQuits() {
        RenraTiaMainActivity activity = launch();

        // The negative button only finishes; no store intent is started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadScreenShowsTheUnlicensedState() {
        RenraTiaMainActivity activity = launch();

        TextView text = activity.findViewById(R.id.downloadingTextView);
        assertEquals(context.getString(R.string.state_failed_unlicensed), text.getText().toString());
        // The progress bar stays on screen while the failed-state text is shown.
        assertTrue(activity.findViewById(R.id.downloadingProgress).isShown());
    }

    @Test
    public void policyAllowsOnlyALicensedResponseStoredForThisDevice() {
        AESObfuscator obfuscator = new AESObfuscator(LicensingActivity.SALT, context.getPackageName(), "device-1");
        RenraTiaPolicy policy = new RenraTiaPolicy(context, obfuscator);
        // A fresh policy with nothing stored denies access.
        assertFalse(policy.allowAccess());

        policy.processServerResponse(Policy.LICENSED);
        assertTrue(new RenraTiaPolicy(context, obfuscator).allowAccess());
        assertFalse(new RenraTiaPolicy(context,
                new AESObfuscator(LicensingActivity.SALT, context.getPackageName(), "device-2")).allowAccess());

        // A RETRY answer revokes access just as NOT_LICENSED does; only LICENSED allows it.
        policy.processServerResponse(Policy.RETRY);
        assertFalse(policy.allowAccess());
        policy.processServerResponse(Policy.NOT_LICENSED);
        assertFalse(policy.allowAccess());
    }

    @Test
    public void onLicensedWaitsForTheExpansionFile() throws Exception {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launcher.putExtra("deepLink", "shop");
        RenraTiaMainActivity activity = Robolectric.buildActivity(RenraTiaMainActivity.class, launcher).setup().get();

        // Without mounted storage holding the expansion file, onLicensed neither starts the game
        // nor finishes.
        activity.onLicensed();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The name follows the main.<version>.<package>.obb form of APK expansion files, under
        // Android/obb/<package> on external storage.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.renratia/main.1.com.renratia.obb");
        // mkdirs returns false if the folder already exists, so this assertion expects that it
        // does not exist yet.
        assertTrue(obb.getParentFile().mkdirs() && obb.createNewFile());
        activity.onLicensed();

        // The game is started with the deepLink extra copied from the launch intent, and the main
        // activity then finishes.
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(RenraTiaNativeActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("shop", game.getStringExtra("deepLink"));
        assertTrue(activity.isFinishing());
    }
}
