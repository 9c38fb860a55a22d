/*
 * Receives an activity's result, with its request code, result code and intent.
 */
package com.renratia.activity;

import android.app.Activity;
import android.content.Intent;

public interface ActivityObserver {
	public void onActivityResult(Activity source, int requestCode, int resultCode, Intent data);
}
