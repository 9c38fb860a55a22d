/*
 * Stand-in for the expansion downloader: the download service as its clients call it.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /**
     * Sends the download's state to the client that listens on clientMessenger.
     */
    void onClientUpdated(Messenger clientMessenger);
}
