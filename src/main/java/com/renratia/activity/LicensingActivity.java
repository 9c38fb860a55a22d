/*
 * Gates a subclass behind a Google Play license check before calling its onLicensed hook. onCreate
 * either skips the check (Amazon build, system app, or a blank license key resource) and calls
 * onLicensed at once, or shows a blocking progress dialog and starts a LicenseChecker. That
 * checker uses a RenraTiaPolicy whose cached data is keyed by SALT, the package name and the
 * device ID. The inner callback dismisses the progress dialog, then calls onLicensed, shows an
 * unlicensed or error dialog, or re-runs the check on RETRY. The dialog button handlers read the
 * last dontAllow reason in mPolicyResponse to choose between opening the store page, retrying and
 * finishing.
 */
package com.renratia.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.renratia.licensing.RenraTiaPolicy;
import com.renratia.utils.ResourceUtil;

public abstract class LicensingActivity extends FragmentActivity implements LicenseDialogFragment.LicenseDialogListener {

  /** Salt for the obfuscator of the cached license data */
  public static final byte[] SALT = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19};

  /**
   * Created only when a check runs; it stays null on the skip path, which is why onDestroy tests
   * it before use.
   */
  private LicenseChecker mLicenseChecker;
  private RenraTiaLicenseCheckerCallback mLicenseCheckerCallback;
  /**
   * Bound to the looper of the thread running onCreate (the main thread), so dialogs posted
   * through it are built there whatever thread delivers the license result.
   */
  private Handler mHandler;
  private ProgressDialogFragment mProgressDialogFragment;
  private String errorMessage;
  /**
   * Last reason passed to dontAllow; onPositiveClick compares it with Policy.NOT_LICENSED and
   * Policy.RETRY. It holds the int default 0 until dontAllow runs.
   */
  private int mPolicyResponse;

  /**
   * Codes matched in applicationError only to pick a log label; any other code is logged as
   * unknown.
   */
  public static final int ERROR_INVALID_PACKAGE_NAME = 1;
  public static final int ERROR_NON_MATCHING_UID = 2;
  public static final int ERROR_NOT_MARKET_MANAGED = 3;
  public static final int ERROR_CHECK_IN_PROGRESS = 4;
  public static final int ERROR_INVALID_PUBLIC_KEY = 5;
  public static final int ERROR_MISSING_PERMISSION = 6;
  
  private static final String TAG = "LicensingActivity";
  private static final String kRenraTiaSystemApp = "com.renratia.system_app";

  /**
   * Receives the checker's verdict; each of its three methods dismisses the progress dialog shown
   * in onCreate.
   */
  private class RenraTiaLicenseCheckerCallback implements LicenseCheckerCallback {

    @Override
    public void dontAllow(int reason) {
      mProgressDialogFragment.dismiss();
      mPolicyResponse = reason;

      System.out.println("policy dontAllow: " + reason);

      // Only NOT_LICENSED shows a dialog; its title and button labels are resource IDs looked up
      // by name, and the message is a string looked up the same way.
      if (mPolicyResponse == Policy.NOT_LICENSED) {
        mHandler.post(new Runnable() {
          public void run() {
            new LicenseDialogFragment.Builder()
            .setTitle(ResourceUtil.getResourceIdentifier(LicensingActivity.this, "unlicensed.title", ResourceUtil.DefType.string))
            .setMessage(ResourceUtil.getResourceString(LicensingActivity.this, "unlicensed.message"))
            .setPositiveButton(ResourceUtil.getResourceIdentifier(LicensingActivity.this, "unlicensed.positive", ResourceUtil.DefType.string))
            .setNegativeButton(ResourceUtil.getResourceIdentifier(LicensingActivity.this, "unlicensed.negative", ResourceUtil.DefType.string))
            .create()
            .show(getSupportFragmentManager(), "google-play");
          }
        });
      } else if (mPolicyResponse == Policy.RETRY) {
        // RETRY starts the same check again with the same callback and shows nothing meanwhile;
        // any other reason only records mPolicyResponse.
        mLicenseChecker.checkAccess(mLicenseCheckerCallback);
      }
    }

    @Override
    public void applicationError(int errorCode) {
      mProgressDialogFragment.dismiss();

      String tag = "unknown";
      // The switch only chooses the label for the debug log; the dialog posted below is the same
      // for every code.
      switch (errorCode){
        case ERROR_CHECK_IN_PROGRESS:
          tag = "ERROR_CHECK_IN_PROGRESS";
          break;
        case ERROR_INVALID_PACKAGE_NAME:
          tag = "ERROR_INVALID_PACKAGE_NAME";
          break;
        case ERROR_INVALID_PUBLIC_KEY:
          tag = "ERROR_INVALID_PUBLIC_KEY";
          break;
        case ERROR_MISSING_PERMISSION:
          tag = "ERROR_MISSING_PERMISSION";
          break;
        case ERROR_NON_MATCHING_UID:
          tag = "ERROR_NON_MATCHING_UID";
          break;
        case ERROR_NOT_MARKET_MANAGED:
          tag = "ERROR_NOT_MARKET_MANAGED";
          break;
      }

      Log.d(TAG, "applicationError: " + tag);

      mHandler.post(new Runnable() {
        public void run() {
          new LicenseDialogFragment.Builder()
          .setTitle(ResourceUtil.getResourceIdentifier(LicensingActivity.this, "error.title", ResourceUtil.DefType.string))
          .setMessage(errorMessage)
          .setNeutralButton(ResourceUtil.getResourceIdentifier(LicensingActivity.this, "error.neutral", ResourceUtil.DefType.string))
          .create()
          .show(getSupportFragmentManager(), "error");
        }
      });
    }

    @Override
    public void allow(int policyReason) {
      // onLicensed runs before the progress dialog is dismissed.
      onLicensed();
      
      mProgressDialogFragment.dismiss();
    }

  }
  
  private boolean doNotCheckLicense() {
    Log.d(TAG, "doNotCheckLicense(). checking configuration for build_for_amazon and is_system_app");
    // Any one of three conditions skips the check: the build_for_amazon flag, isSystemApp(), or a
    // license key resource that is null or only whitespace.
    return ResourceUtil.getResourceBoolean(this, "build_for_amazon") || isSystemApp() || isNullOrEmpty(ResourceUtil.getResourceString(this, "google_play_license_key"));
  }

  private boolean isNullOrEmpty(String s) {
    // trim() makes a value of only spaces count as empty, e.g. "  " trims to length 0 and returns
    // true.
    return s == null || s.trim().length() == 0;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (doNotCheckLicense()) {
      onLicensed();
    } 
    else {
      mHandler = new Handler();

      // ANDROID_ID ties the cached license data to this device, together with the package name and
      // SALT.
      String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
      AESObfuscator aesObfuscator = new AESObfuscator(SALT, getPackageName(), deviceId);

      mProgressDialogFragment = new ProgressDialogFragment();
      // Shown before the check starts; the callback methods dismiss it.
      mProgressDialogFragment.show(getSupportFragmentManager(), "loader");

      try {    	  
        String publicKey = ResourceUtil.getResourceString(this, "google_play_license_key");

        mLicenseChecker = new LicenseChecker(getApplicationContext(), new RenraTiaPolicy(this, aesObfuscator), publicKey);
        mLicenseCheckerCallback = new RenraTiaLicenseCheckerCallback();


        // checkAccess returns at once; the outcome arrives later through one of the callback's
        // methods.
        mLicenseChecker.checkAccess(mLicenseCheckerCallback);
      }
      catch (NullPointerException e) {
        // If the license check could not be set up, still let debuggable builds run
        try {
          int appFlags = getPackageManager().getApplicationInfo(getPackageName(), 0).flags;
          // Only a debuggable build is let through here; otherwise onLicensed is not called and
          // the progress dialog stays up.
          if ((appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            onLicensed();
          }
        } catch (Exception ex1) {
          ex1.printStackTrace();
        }
      }
    }

  }
  
  
  /**
   * Returns this activity's manifest meta-data, or null when the component lookup fails or no
   * meta-data is declared.
   */
  protected Bundle getMetaData() {
    Bundle bundle = null;
    try {
      PackageManager packageManager = getPackageManager();
      ActivityInfo activityInfo = packageManager.getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA);
      bundle = activityInfo.metaData;
    } catch (NameNotFoundException e) {
      e.printStackTrace();
    }
    return bundle;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mLicenseChecker != null) {
      // Lets the checker release its connection to the licensing service.
      mLicenseChecker.onDestroy();
    }
  }

  /**
   * Called when the app may run: from allow, when the check is skipped, or in a debuggable build
   * whose checker setup threw NullPointerException.
   */
  protected abstract void onLicensed();
  
  /**
   * Reads the is_system_app boolean resource; subclasses can override it to change the skip rule
   * in doNotCheckLicense.
   */
  protected boolean isSystemApp() {
    return ResourceUtil.getResourceBoolean(this, "is_system_app");
  }

  @Override
  public void onPositiveClick() {
    // NOT_LICENSED opens the app's store page through a market URL carrying the package name;
    // RETRY runs the check again; any other value does nothing.
    if(mPolicyResponse == Policy.NOT_LICENSED) {
      System.out.println("Going to market...");

      String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
      Uri uri = Uri.parse("http://market.android.com/details?id=" + appPackageName);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      startActivity(intent);
   } else if(mPolicyResponse == Policy.RETRY) {
      mLicenseChecker.checkAccess(mLicenseCheckerCallback);
   }
  }

  @Override
  public void onNegativeClick() {
    System.out.println("User cancelled, quit");
    
    // isFinishing keeps finish from being called again when the activity is already closing.
    if (!isFinishing()) {
      finish();
    }
  }

  @Override
  public void onNeutralClick() {
    if (!isFinishing()) {
      finish();
    }
  }

}
