/*
 * Entry activity that prepares services and then hands off to RenraTiaNativeActivity. Before
 * calling the superclass onCreate it logs resources, optionally starts Crashlytics, migrates saved
 * preferences, and starts Adjust install tracking when an app token is configured. When onReady is
 * called, startGameActivity launches the native activity with this intent's extras and finishes
 * this one.
 */
package com.renratia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.crashlytics.android.Crashlytics;
import com.renratia.tracking.AdjustHandler;
import com.renratia.utils.ResourceUtil;

import io.fabric.sdk.android.Fabric;

import java.util.Map;

public class RenraTiaMainActivity extends ExpansionActivity {

  private static final String TAG = "RenraTiaProxyActivity";
  private static final String ACTIVITY_CLASS_NAME = "com.renratia.activity.RenraTiaNativeActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    ResourceUtil.LogResourceUtil(this);

    Log.d(TAG, "onCreate");

    if(!ResourceUtil.getResourceBoolean(this, "disable_crashlytics")) {
      Fabric.with(this, new Crashlytics());
    }
    
    // copy previously saved preferences into the package-wide preferences if those are still empty
    copyPlayerPrefs(this, ACTIVITY_CLASS_NAME);

    // Initialize the Adjust to track installs
    String app_token = ResourceUtil.getResourceString(this, "adjust_app_token");
    Boolean is_prod = ResourceUtil.getResourceBoolean(this, "adjust_production_environment"); // use production environment
    String env = is_prod ? AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX;
    // A null or blank token skips Adjust setup entirely.
    if(app_token != null && app_token.trim().length() > 0) {
      AdjustConfig config = new AdjustConfig(this, app_token, env);
      config.setOnAttributionChangedListener(new AdjustHandler());
      Adjust.onCreate(config);
    }

    // super.onCreate runs last, so Crashlytics, preferences and Adjust are set up before the
    // superclass's work begins.
    super.onCreate(savedInstanceState);
  }

  /**
   * Copies entries from the preferences file named by target into the file named after the
   * package, only when that file is empty, so existing values are not overwritten. Only Integer,
   * Float and String values are copied; any other type is skipped.
   */
  protected static void copyPlayerPrefs(Context context, String target) {
    // retrieve previous prefs and save to new file system
    SharedPreferences toPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    Map<String, ?> save = toPrefs.getAll();
    if(save.isEmpty()) {
      SharedPreferences.Editor toPrefsEd = toPrefs.edit();

      SharedPreferences fromPrefs = context.getSharedPreferences(target, Context.MODE_PRIVATE);
      Map<String, ?> map = fromPrefs.getAll();
      for(Map.Entry<String, ?> entry : map.entrySet()) {
        Object v1 = entry.getValue();
        if(v1.getClass() == Integer.class){
          toPrefsEd.putInt(entry.getKey(), (Integer)(v1));
        } else if(v1.getClass() == Float.class){
          toPrefsEd.putFloat(entry.getKey(), (Float)(v1));
        } else if(v1.getClass() == String.class){
          toPrefsEd.putString(entry.getKey(), (String)(v1));
        }
      }
      // commit writes synchronously, so the copied values are stored before onCreate continues.
      toPrefsEd.commit();
    }
  }

  protected void startGameActivity() {
    try {
      // Looked up by name; if the class is missing the exception is only printed and this activity
      // stays open.
      Class<?> activity = Class.forName(ACTIVITY_CLASS_NAME);
      Intent i = new Intent(this, activity);
      // CLEAR_TOP removes activities above an existing instance of the target; NO_ANIMATION
      // suppresses the transition.
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
      Bundle bundle = getIntent().getExtras();
      // Extras are forwarded only if the launching intent had any.
      if(bundle != null){
        i.putExtras(bundle);
      }
      startActivity(i);
      if(!isFinishing()){
        finish();
      }
    } catch (ClassNotFoundException e){
      e.printStackTrace();
    }
  }

  @Override
  protected void onReady() {
    startGameActivity();
  }
}
