/*
 * Shows a settings screen built from a JSON array passed in the launching intent, and stores the
 * values in a shared preferences file whose name depends on the package and the Unity version. The
 * activity checks for the JSON extra, then hands the JSON and the version to a preference
 * fragment. The fragment keeps them in its arguments and builds one preference per setting in
 * onCreate. Switch settings save their state as an int 1 or 0, and one switch type asks for
 * confirmation in a dialog when turned on. On pause, the fragment logs every stored value.
 */
package com.renratia.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;

import com.renratia.Logging;
import com.renratia.R;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TocaSettingsActivity extends PreferenceActivity {

	/**
	 * Intent extra and argument keys for the settings JSON and the Unity version float.
	 */
	public static final String EXTRA_SETTINGS_JSON = "com.renratia.settings.json";
	public static final String UNITY_VERSION = "unityVersion";
	
	/**
	 * Field names read from each JSON setting object.
	 */
	protected static final String SETTING_FIELD_NAME = "Name";
	protected static final String SETTING_FIELD_DEFAULT = "DefaultValue";
	protected static final String SETTING_FIELD_TYPE = "Type";
	
	/**
	 * Values of the Type field; any other value yields no preference for that setting.
	 */
	protected static final int SETTING_TYPE_TOGGLE = 1;
	protected static final int SETTING_TYPE_TEXT = 2;
	protected static final int SETTING_TYPE_TOGGLE_ALERT = 3;
	
    private static final String TAG = TocaSettingsActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
				
		getActionBar().setDisplayHomeAsUpEnabled(true);

        // Without the JSON there is nothing to show, so the activity finishes before any fragment
        // is added.
        if(getIntent().getExtras().getString(EXTRA_SETTINGS_JSON) == null) {
		    Logging.log(TAG, "No JSON sent to settings. Finishing activity.");
            finish();
            return;
        }

		TocaPreferenceFragment frag = TocaPreferenceFragment
				.create(getIntent()
						.getExtras()
						.getString(EXTRA_SETTINGS_JSON), 
						getIntent()
						.getExtras()
						.getFloat(UNITY_VERSION)
				);
		getFragmentManager().beginTransaction().replace(android.R.id.content, frag).commit();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// The action bar's up arrow, enabled in onCreate, closes the settings.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	public static class TocaPreferenceFragment extends PreferenceFragment {
		
		private String json;
		private float unityVersion;
		
		/**
		 * The JSON and version are set through setters, and kept in the arguments too, so that
		 * onCreate gets them back when the system recreates the fragment.
		 */
		public static TocaPreferenceFragment create(String json, float unityVersion) {
		    Logging.log(TAG, "Creating TocaPreferenceFragment with json: " + json + ", unityVersion: " + unityVersion);
			TocaPreferenceFragment frag = new TocaPreferenceFragment();
			frag.setJson(json);
			frag.setUnityVersion(unityVersion);
			Bundle args = new Bundle();
			args.putString(EXTRA_SETTINGS_JSON, json);
			args.putFloat(UNITY_VERSION, unityVersion);
			frag.setArguments(args);
			return frag;
		}
		
		public void setJson(String json) {
			this.json = json;
		}
		
		public void setUnityVersion(float unityVersion) {
			this.unityVersion = unityVersion;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (json == null && getArguments() != null) {
				setJson(getArguments().getString(EXTRA_SETTINGS_JSON));
				setUnityVersion(getArguments().getFloat(UNITY_VERSION));
			}
			// Preferences are rebuilt from the JSON on every create; their stored values come from
			// the shared preferences file, not from the JSON.
			setPreferenceScreen(createPreferences());
		}

		@Override
		public void onPause() {
		    super.onPause();

            // Logs all values in the fragment's preference file, then those in the private
            // preferences file named by the Unity player's current activity class, all as a single
            // log line.
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

            StringBuilder sb = new StringBuilder("Logging native shared prefs values for " + getPreferenceManager().getSharedPreferencesName() + " [");
            for (Map.Entry<String, ?> entry: prefs.getAll().entrySet()) {
                sb.append(entry.getKey() + ": " + objToString(entry.getValue()) + ", ");
            }
            sb.append("]\n ");

            sb.append("Logging for activity private preferences.... ");
            // Both activities are needed to name the second file; without them only a warning is
            // logged.
            if(getActivity() != null && UnityPlayer.currentActivity != null) {
                SharedPreferences activityPrefs =
                        this.getActivity().getSharedPreferences(UnityPlayer.currentActivity.getLocalClassName(), MODE_PRIVATE);

                for (Map.Entry<String, ?> entry: activityPrefs.getAll().entrySet()) {
                    sb.append(entry.getKey() + ": " + objToString(entry.getValue()) + ", ");
                }
                sb.append("]\n ");

            } else {
                Logging.logWarning(TAG, "Activity is null when leaving settings. getActivity(): " + (getActivity() == null) + ", UnityPlayer.currentActivity: " + (UnityPlayer.currentActivity == null) + ".");
            }

            Logging.log(TAG, sb.toString());
        }

        /**
         * Formats null, String, Integer and Boolean. Any other type, such as a Float, gives a
         * "Failed to get type of" text with its class name.
         */
        private String objToString(Object val) {
            return val == null ? "null":
                    val instanceof String ? (String) val:
                            val instanceof Integer ? Integer.toString((Integer) val) :
                                    val instanceof Boolean ? String.valueOf((Boolean) val) :
                                            "Failed to get type of " + val.getClass().getSimpleName();

        }
		
		private String getPrefName() {
            Logging.log(TAG, "Unity version: " + unityVersion);
			// Versions from 5.3 up use the package name plus .v2.playerprefs, and older ones use
			// the bare package name. For a package named pkg, 5.4 gives pkg.v2.playerprefs and 5.0
			// gives pkg.
			return unityVersion >= 5.3 ? getActivity().getPackageName() + ".v2.playerprefs" : getActivity().getPackageName();
		}
		
		private PreferenceScreen createPreferences() {
			String prefName = getPrefName();
            Logging.log(TAG, "Create preferences with name: " + prefName);
			// Set before any preference is added, so every preference reads and writes that file.
			getPreferenceManager().setSharedPreferencesName(prefName);
			PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity().getApplicationContext());
			try {
				// Expects an array of objects, each with Name, Type and DefaultValue. Bad JSON or
				// a missing field throws JSONException, which ends the loop and returns the screen
				// with the preferences added so far.
				JSONArray settingsArray = new JSONArray(json);
				if(settingsArray != null) Logging.log(TAG, "Found " + settingsArray.length() + " settings.");
				for(int n = 0; n < settingsArray.length(); n++) {
					JSONObject setting = settingsArray.getJSONObject(n);
                    Logging.log(TAG, "Found setting: " + setting.toString());
					String settingName = setting.getString(SETTING_FIELD_NAME);
					Preference pref = null;
					switch(setting.getInt(SETTING_FIELD_TYPE)) {
						case SETTING_TYPE_TOGGLE:
							pref = new TocaSwitchPreference(getActivity());
							break;
						case SETTING_TYPE_TEXT:
							pref = new TocaEditTextPreference(getActivity());
							break;
						case SETTING_TYPE_TOGGLE_ALERT:
							pref = new TocaSwitchAlertPreference(getActivity());
							TocaSwitchAlertPreference tsap = (TocaSwitchAlertPreference) pref;
                            // The alert text and button labels come from string resources named
                            // after the setting, such as name.message. These three must exist,
                            // since only the title has a fallback.
                            tsap.message = getString(getResources().getIdentifier(settingName + ".message", "string", getActivity().getPackageName()));
                            tsap.yes_button = getString(getResources().getIdentifier(settingName + ".yes_button", "string", getActivity().getPackageName()));
                            tsap.no_button = getString(getResources().getIdentifier(settingName + ".no_button", "string", getActivity().getPackageName()));
							break;
					}
					if(pref != null) {
						// The default value is passed as the JSON value's own type; a switch takes
						// an Integer, as it is stored, turned into the Boolean that it needs.
						Object defaultValue = setting.get(SETTING_FIELD_DEFAULT);
						if (pref instanceof CheckBoxPreference && defaultValue instanceof Integer) {
							// Example: a DefaultValue of 1 becomes true, and 0 or 2 become false.
							// Both switch classes extend CheckBoxPreference.
							defaultValue = (Integer) defaultValue == 1;
						}
						pref.setDefaultValue(defaultValue);
						// The setting name is also its key in the preferences file.
						pref.setKey(settingName);

						// The title comes from the string resource name.title if present;
						// otherwise the name is shown in upper case, so fullscreen shows as
						// FULLSCREEN.
						int resourceId = getResources().getIdentifier(settingName + ".title", "string", getActivity().getPackageName());
						if (resourceId != 0) {
							pref.setTitle(resourceId);
						} else {
							pref.setTitle(settingName.toUpperCase());
						}

						root.addPreference(pref);
					}
				}
				
			} catch(JSONException e) {
				e.printStackTrace();
			}
			return root;
		}
		
	}

    /**
     * Switch preference that shows a dialog with a yes and a no button when turned on; no turns it
     * off again. Its public fields hold the dialog text and are set by createPreferences before
     * display.
     */
    static class TocaSwitchAlertPreference extends CheckBoxPreference {
        public String message;
        public String yes_button;
        public String no_button;

        /**
         * One listener per preference, attached to the switch each time the view is bound.
         */
        private final Listener mListener = new Listener();

        public TocaSwitchAlertPreference(Context context) {
            super(context);
            // The row is not selectable, so the state changes only through the switch in the
            // defaultswitch layout.
            super.setSelectable(false);
            super.setWidgetLayoutResource(R.layout.defaultswitch);
        }

        /**
         * Used by CheckBoxPreference when saving the checked state; writes int 1 or 0, matching
         * the Integer defaults in the JSON.
         */
        protected boolean persistBoolean(boolean value) {
            Logging.log(TAG, "TocaSwitchAlert persistBoolean: " + value);
            return super.persistInt(value ? 1 : 0);
        }

        /**
         * Reads the int back: 1 means checked and any other value unchecked. The boolean default
         * maps to 1 or 0.
         */
        protected boolean getPersistedBoolean(boolean defaultReturnValue) {
            return super.getPersistedInt(defaultReturnValue ? 1 : 0) == 1;
        }

        @Override
        protected void onBindView(View view) {
            super.onBindView(view);
            CompoundButton switchView = (CompoundButton) view.findViewById(R.id.defaultswitch);
            if (switchView != null) {
                // Brings the switch in line with the checked state each time the row is bound.
                switchView.setChecked(isChecked());
                switchView.setOnCheckedChangeListener(mListener);
            }
        }

        class Listener implements CompoundButton.OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final boolean checked = isChecked;
                final CompoundButton bv = buttonView;
                // If the change listener refuses, the switch flips back. Otherwise the state is
                // saved and, when turning on, the dialog appears.
                if (!callChangeListener(isChecked)) {
                    buttonView.setChecked(!isChecked);
                } else {
                    TocaSwitchAlertPreference.this.setChecked(isChecked);
                    if(checked) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(message)
                                .setPositiveButton(yes_button, new DialogInterface.OnClickListener() {
                                    // Yes leaves the switch on.
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                                .setNegativeButton(no_button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // No offers false to the change listener. If it is
                                        // accepted, the stored state is turned off; otherwise the
                                        // switch view is turned off, which runs this listener
                                        // again.
                                        if (!callChangeListener(false)) {
                                            bv.setChecked(false);
                                        } else {
                                            TocaSwitchAlertPreference.this.setChecked(false);
                                        }
                                    }
                                });
                        AlertDialog ad = builder.create();
                        ad.show();
                    }
                }
            }
        }

    }
	
	// Custom preference with a toggle switch like the ActionBars one
	private static class TocaSwitchPreference extends CheckBoxPreference {
		
		private final Listener mListener = new Listener();
		
		public TocaSwitchPreference(Context context) {
			super(context);
			super.setSelectable(false);
			super.setWidgetLayoutResource(R.layout.defaultswitch);
		}

        /**
         * Stores the checked state as int 1 or 0 rather than as a boolean, the same as
         * TocaSwitchAlertPreference.
         */
        protected boolean persistBoolean(boolean value) {
            Logging.log(TAG, "TocaSwitchPreference persistBoolean: " + value);
            return super.persistInt(value ? 1 : 0);
        }

        protected boolean getPersistedBoolean(boolean defaultReturnValue) {
            boolean persisted = super.getPersistedInt(defaultReturnValue ? 1 : 0) == 1;
            Logging.log(TAG, "TocaSwitchPreference getPersitedBoolean(" + defaultReturnValue + ") returns " + persisted);
            return persisted;
        }
		
		@Override
		protected void onBindView(View view) {
			super.onBindView(view);
			CompoundButton switchView = (CompoundButton)view.findViewById(R.id.defaultswitch);
			if(switchView != null) {
                switchView.setChecked(isChecked());
				switchView.setOnCheckedChangeListener(mListener);
			}
		}
		
		private class Listener implements CompoundButton.OnCheckedChangeListener {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// If the change listener refuses the new value, the switch is set back, which runs
				// this listener again with the old value.
				if(!callChangeListener(isChecked)) {
					buttonView.setChecked(!isChecked);
				} else {
                    Logging.log(TAG, "Switch state");
					TocaSwitchPreference.this.setChecked(isChecked);
				}
			}
		}
	}
	
	/**
	 * Plain text setting; the string is saved under the setting's key, as EditTextPreference does.
	 */
	private static class TocaEditTextPreference extends EditTextPreference {

		public TocaEditTextPreference(Context context) {
			super(context);
		}
		
		@Override
		protected void onBindView(View view) {
			super.onBindView(view);
		}
	}
}
