/*
 * Base activity that holds back the app's start, through the subclass's onReady, until licensing
 * succeeds and, when the uses_apk_expansion resource flag is set, the main expansion file is on
 * external storage. If that file is missing at creation, it shows a download screen, starts the
 * downloader service and keeps a client stub, which onResume connects and onStop disconnects. Once
 * connected, the service sends state and progress callbacks that update the label and progress
 * bar, and a completed download calls onReady. onLicensed calls onReady at once when no expansion
 * file is needed or it already exists.
 */
package com.renratia.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.util.Log;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.renratia.licensing.RenraTiaDownloaderService;
import com.renratia.utils.ResourceUtil;
import com.renratia.view.TBProgressBar;

import java.io.File;

public abstract class ExpansionActivity extends LicensingActivity implements IDownloaderClient {
	private final static String TAG = "ExpansionActivity";
	/**
	 * Set only when onCreate starts a download; while null, connect and disconnect are skipped,
	 * and onServiceConnected only runs after connect, so it finds the stub set.
	 */
	private IStub mDownloaderClientStub;
	private IDownloaderService mRemoteService;
	private TextView downloadingTextView;
	private TBProgressBar downloadingProgress;


	private static final String EXP_PATH = "/Android/obb/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (ResourceUtil.getResourceBoolean(this, "uses_apk_expansion")) {
			if (!expansionFileExists()) {
	
				setContentView(ResourceUtil.getResourceIdentifier(this, "downloader", ResourceUtil.DefType.layout));
				downloadingTextView = (TextView)findViewById(ResourceUtil.getResourceIdentifier(this, "downloadingTextView", ResourceUtil.DefType.id));
				downloadingProgress = (TBProgressBar)findViewById(ResourceUtil.getResourceIdentifier(this, "downloadingProgress", ResourceUtil.DefType.id));
	
				// A font file that fails to load throws a RuntimeException, which is caught so the
				// download screen still shows with the default typeface.
				try {
					// Set font
					Typeface font = Typeface.createFromAsset(getAssets(), "fonts/vag_rounded_bold.ttf");
					downloadingTextView.setTypeface(font);
					downloadingTextView.getPaint().setFlags(downloadingTextView.getPaint().getFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
					downloadingTextView.getPaint().setAntiAlias(true);
				}catch(RuntimeException e) {
					Log.e(TAG, "Failed to load custom font");
				}
	
				// Build an Intent to start this activity from the Notification
				try {
					Intent launchIntent = getIntent();
					// Reopens this same activity class with the launch intent's action and
					// categories, so tapping the download notification returns here; CLEAR_TOP
					// brings back an existing instance instead of stacking another.
					Intent notifierIntent = new Intent(this, getClass());
					notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					notifierIntent.setAction(launchIntent.getAction());
	
					if (launchIntent.getCategories() != null) {
						for (String category : launchIntent.getCategories()) {
							notifierIntent.addCategory(category);
						}
					}
	
					// Build PendingIntent used to open this activity from Notification
					PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent,PendingIntent.FLAG_UPDATE_CURRENT);
	
					// Request to start the download
					int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, RenraTiaDownloaderService.class);
	
					// Any result other than NO_DOWNLOAD_REQUIRED means the service is fetching
					// files, so a stub is made to receive its callbacks; otherwise the stub stays
					// null and no progress arrives.
					if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
						// The DownloaderService has started downloading the files, show progress
						mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, RenraTiaDownloaderService.class);
					} 
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onLicensed() {
		// With expansion files, onReady runs here only if the file is already present; otherwise
		// it waits for STATE_COMPLETED in onDownloadStateChanged.
		if (ResourceUtil.getResourceBoolean(this, "uses_apk_expansion")) {
			if (expansionFileExists()) {
				onReady();
			}
		} else {
			onReady();
		}
	}

	@Override
	protected void onResume() {
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.connect(this);
		}
		
		super.onResume();
	}

	@Override
	protected void onStop() {
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.disconnect(this);
		}

		super.onStop();
	}

	// IDownloaderClient callbacks
	@Override
	public void onServiceConnected(Messenger m) {
		Log.d(TAG, "onServiceConnected");
		// Hands the service this client's messenger so it can send state and progress updates
		// back.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		if(downloadingTextView != null){
			// The label shows the library's text for every state, including those the switch below
			// only logs.
			downloadingTextView.setText(Helpers.getDownloaderStringResourceIDFromState(this, newState));
		}
		switch(newState){
		case IDownloaderClient.STATE_DOWNLOADING:
			Log.d(TAG, "STATE_DOWNLOADING");
			break;
		case IDownloaderClient.STATE_COMPLETED:
			Log.d(TAG, "STATE_COMPLETED");
			if(downloadingProgress != null) downloadingProgress.setProgress(100);
			// The only state that ends the wait; failed and paused states leave the download
			// screen showing.
			onReady();
			break;

		case IDownloaderClient.STATE_FETCHING_URL:
			Log.d(TAG, "STATE_FETCHING_URL");
			break;

		case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			Log.d(TAG, "STATE_PAUSED_BY_REQUEST");
			break;
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			Log.d(TAG, "STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION");
			break;
		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			Log.d(TAG, "STATE_PAUSED_NEED_CELLULAR_PERMISSION");
			break;
		case IDownloaderClient.STATE_FAILED_CANCELED:
			Log.d(TAG, "STATE_FAILED_CANCELED");
			break;
		case IDownloaderClient.STATE_PAUSED_ROAMING:
			Log.d(TAG, "STATE_PAUSED_ROAMING");
			break;
		case IDownloaderClient.STATE_FAILED:
			Log.d(TAG, "STATE_FAILED");
			break;

		case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			Log.d(TAG, "STATE_FAILED_FETCHING_URL");
			break;

		case IDownloaderClient.STATE_IDLE:
		case IDownloaderClient.STATE_CONNECTING:
			Log.d(TAG, "STATE_IDLE");
			break;

		case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
			Log.d(TAG, "STATE_PAUSED_SDCARD_UNAVAILABLE");
			break;

		case IDownloaderClient.STATE_FAILED_UNLICENSED:
			Log.d(TAG, "STATE_FAILED_UNLICENSED");
			break;
		}
	}

	protected abstract void onReady();

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// Both values are cast to float before dividing so a partial download is not cut to 0; 25
		// of 100 units gives 0.25 * 100 = 25. A total of 0 yields NaN or infinity instead of an
		// exception.
		float progressPercent = ((float) progress.mOverallProgress) / ((float) progress.mOverallTotal) * 100;
		if(downloadingProgress != null) downloadingProgress.setProgress((int)(progressPercent));
	}
	
	protected boolean expansionFileExists() {
		boolean fileExist = false;

		// Test for external storage availability
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File root = Environment.getExternalStorageDirectory(); // Get the file directory
			File expPath = new File(root.toString() + EXP_PATH + getPackageName());
			try {
				// Helpers builds the main expansion file name from the installed versionCode, so
				// for version 12 the path ends in /Android/obb/<package>/main.12.<package>.obb;
				// each new versionCode looks for a new file.
				File expFile = new File(expPath, Helpers.getExpansionAPKFileName(getApplicationContext(), true, getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
				if(expFile != null){
					Log.d(TAG, "XAPK: Version: "+getPackageManager().getPackageInfo(getPackageName(), 0).versionCode+" - "+expFile.getAbsolutePath());
					fileExist = expFile.exists();
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	
		return fileExist;
	}
}
