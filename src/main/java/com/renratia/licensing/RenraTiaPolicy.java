package com.renratia.licensing;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ValidationException;

/**
 * Keeps the licence server's last response, obfuscated, in the app's preferences and allows
 * access only when that response is LICENSED.
 */
public class RenraTiaPolicy implements Policy {
	private static final String PREFS_NAME = "com.renratia.licensing.RenraTiaPolicy";
	private static final String KEY_LAST_RESPONSE = "lastResponse";

	private final SharedPreferences mPreferences;
	private final AESObfuscator mObfuscator;

	public RenraTiaPolicy(Context context, AESObfuscator obfuscator) {
		mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mObfuscator = obfuscator;
	}

	@Override
	public void processServerResponse(int response) {
		// Every response is stored, not only LICENSED, so a later refusal withdraws access.
		// commit() writes before returning, so an allowAccess call right after sees this response.
		mPreferences.edit().putString(KEY_LAST_RESPONSE, mObfuscator.obfuscate(Integer.toString(response), KEY_LAST_RESPONSE)).commit();
	}

	/**
	 * A missing response, or one that does not decode for this app and device, allows nothing.
	 */
	@Override
	public boolean allowAccess() {
		String stored = mPreferences.getString(KEY_LAST_RESPONSE, null);
		try {
			// Any stored code other than LICENSED, such as NOT_LICENSED or RETRY, denies access.
			return stored != null && Integer.parseInt(mObfuscator.unobfuscate(stored, KEY_LAST_RESPONSE)) == LICENSED;
		} catch (ValidationException e) {
			return false;
		}
	}
}
