/*
 * Stand-in for the expansion downloader's service, which would fetch the expansion file from
 * Google Play. Play hands the file only to a licensed copy, and the licence server's stand-in
 * always refuses, so the service reports STATE_FAILED_UNLICENSED to its client. It downloads
 * nothing and never reports STATE_COMPLETED.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ValidationException;

public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";

    private Messenger client;
    private LicenseChecker licenseChecker;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only the client-update request is handled; the library's service also takes pause,
            // continue, abort and flag requests.
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                client = msg.replyTo;
                requestExpansionFile();
            }
        }
    });

    /**
     * The app's Google Play licensing public key.
     */
    public abstract String getPublicKey();

    /**
     * The salt that the licence answers are obfuscated with.
     */
    public abstract byte[] getSALT();

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        if (licenseChecker != null) {
            licenseChecker.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Asks the licence server for the expansion file; the answer is kept only obfuscated.
     */
    private void requestExpansionFile() {
        final AESObfuscator obfuscator = new AESObfuscator(getSALT(), getPackageName(),
                Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        Policy policy = new Policy() {
            private String response;

            @Override
            public void processServerResponse(int serverResponse) {
                response = obfuscator.obfuscate(Integer.toString(serverResponse), "response");
            }

            @Override
            public boolean allowAccess() {
                try {
                    return Integer.parseInt(obfuscator.unobfuscate(response, "response")) == LICENSED;
                } catch (ValidationException e) {
                    return false;
                }
            }
        };
        licenseChecker = new LicenseChecker(this, policy, getPublicKey());
        licenseChecker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                // No download server can be reached here to fetch the file from.
                reportState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
            }

            @Override
            public void dontAllow(int reason) {
                reportState(IDownloaderClient.STATE_FAILED_UNLICENSED);
            }

            @Override
            public void applicationError(int errorCode) {
                reportState(IDownloaderClient.STATE_FAILED);
            }
        });
    }

    private void reportState(int state) {
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            Log.e(TAG, "The download client is gone.", e);
        }
    }
}
