/*
 * Opens the settings activity with a JSON list of settings and a Unity version, then checks the
 * preference screen built from it and where its values are stored. Each entry's Type picks the
 * kind of preference, a Type the activity does not handle is dropped, and defaults are written at
 * once into the shared preferences file whose name depends on the Unity version. Other tests cover
 * rebuilding on recreate, the confirm dialog of the alert switch, and closing when the JSON is
 * absent or home is pressed.
 */
package com.renratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.renratia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Four entries with Types 3, 1, 2 and 9, and the screen must show only the first three.
     */
    private static final String SETTINGS = "[{\"Name\":\"sound\",\"Type\":3,\"DefaultValue\":0},"
            + "{\"Name\":\"music\",\"Type\":1,\"DefaultValue\":1},"
            + "{\"Name\":\"nickname\",\"Type\":2,\"DefaultValue\":\"Tia\"},"
            + "{\"Name\":\"mystery\",\"Type\":9,\"DefaultValue\":0}]";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every test that uses this helper gets the full SETTINGS list; only the Unity version
     * changes.
     */
    private TocaSettingsActivity open(float unityVersion) {
        return Robolectric.buildActivity(TocaSettingsActivity.class, new Intent(context, TocaSettingsActivity.class)
                .putExtra(TocaSettingsActivity.EXTRA_SETTINGS_JSON, SETTINGS)
                .putExtra(TocaSettingsActivity.UNITY_VERSION, unityVersion)).setup().get();
    }

    private static PreferenceFragment fragment(TocaSettingsActivity activity) {
        // The preference fragment sits in the android.R.id.content container, so it is looked up
        // by that id.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void settingsFromTheJsonAreStoredInUnitysPrefs() {
        TocaSettingsActivity activity = open(5.6f);

        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        PreferenceScreen screen = fragment(activity).getPreferenceScreen();
        // Three, not four: the mystery entry with Type 9 is left out.
        assertEquals(3, screen.getPreferenceCount());
        assertTrue(screen.getPreference(0) instanceof TocaSettingsActivity.TocaSwitchAlertPreference);
        assertEquals("Sound", screen.getPreference(0).getTitle());
        assertTrue(screen.getPreference(1) instanceof CheckBoxPreference);
        assertEquals("MUSIC", screen.getPreference(1).getTitle());
        assertTrue(screen.getPreference(2) instanceof EditTextPreference);
        assertEquals("NICKNAME", screen.getPreference(2).getTitle());

        // Building the screen has already written the music default of 1 as an int, before any
        // change by the user.
        assertEquals(1, context.getSharedPreferences("com.renratia.v2.playerprefs", Context.MODE_PRIVATE).getInt("music", -1));
        ((CheckBoxPreference) screen.getPreference(1)).setChecked(false);
        assertEquals(0, context.getSharedPreferences("com.renratia.v2.playerprefs", Context.MODE_PRIVATE).getInt("music", -1));
        assertEquals("Tia", context.getSharedPreferences("com.renratia.v2.playerprefs", Context.MODE_PRIVATE).getString("nickname", null));
    }

    @Test
    public void unityBefore53KeepsItsPrefsUnderThePackageName() {
        // 5.2 and 5.3 sit on either side of the switch: below 5.3 the prefs file is named after
        // the package, and from 5.3 on it is the v2 playerprefs file.
        assertEquals("com.renratia", fragment(open(5.2f)).getPreferenceManager().getSharedPreferencesName());
        assertEquals("com.renratia.v2.playerprefs", fragment(open(5.3f)).getPreferenceManager().getSharedPreferencesName());
    }

    @Test
    public void settingsScreenIsBuiltAgainWhenRecreated() {
        TocaSettingsActivity activity = Robolectric.buildActivity(TocaSettingsActivity.class, new Intent(context, TocaSettingsActivity.class)
                .putExtra(TocaSettingsActivity.EXTRA_SETTINGS_JSON, SETTINGS)
                .putExtra(TocaSettingsActivity.UNITY_VERSION, 5.6f)).setup().recreate().get();

        // Still three after recreation, so the screen is built again once rather than stacked on a
        // restored copy.
        assertEquals(3, fragment(activity).getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void alertToggleAsksAndItsNegativeButtonTurnsItOff() {
        TocaSettingsActivity activity = open(5.6f);
        TocaSettingsActivity.TocaSwitchAlertPreference sound =
                (TocaSettingsActivity.TocaSwitchAlertPreference) fragment(activity).findPreference("sound");
        // getView with no convertView inflates a fresh row, whose switch is found by its layout
        // id.
        CompoundButton toggle = sound.getView(null, new FrameLayout(activity)).findViewById(R.id.defaultswitch);

        // Turning the switch on opens the confirm dialog and stores 1 at once, before the user
        // answers.
        toggle.setChecked(true);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn the sound on?", shadowOf(alert).getMessage());
        assertEquals("Yes", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(1, context.getSharedPreferences("com.renratia.v2.playerprefs", Context.MODE_PRIVATE).getInt("sound", -1));

        // The negative button turns both the switch and the stored int back to 0; idle lets the
        // dismissal finish.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(sound.isChecked());
        assertEquals(0, context.getSharedPreferences("com.renratia.v2.playerprefs", Context.MODE_PRIVATE).getInt("sound", -1));
    }

    @Test
    public void withoutTheJsonOrOnHomeTheScreenCloses() {
        TocaSettingsActivity empty = Robolectric.buildActivity(TocaSettingsActivity.class, new Intent(context, TocaSettingsActivity.class)
                .putExtra(TocaSettingsActivity.UNITY_VERSION, 5.6f)).setup().get();
        assertTrue(empty.isFinishing());

        TocaSettingsActivity activity = open(5.6f);
        // The home item is reported as handled and closes the screen.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }
}
