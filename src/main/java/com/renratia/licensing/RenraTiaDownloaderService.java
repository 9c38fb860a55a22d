package com.renratia.licensing;

import com.google.android.vending.expansion.downloader.DownloaderService;
import com.renratia.activity.LicensingActivity;
import com.renratia.utils.ResourceUtil;

/**
 * The expansion file's download service, licensed with the same key and salt as the app's
 * licence check.
 */
public class RenraTiaDownloaderService extends DownloaderService {

	@Override
	public String getPublicKey() {
		// Null when the google_play_license_key string resource is missing, since
		// getResourceString then returns null.
		return ResourceUtil.getResourceString(this, "google_play_license_key");
	}

	@Override
	public byte[] getSALT() {
		// Returns the shared array itself, not a copy, so changing its bytes changes the licence
		// check's salt too.
		return LicensingActivity.SALT;
	}
}
