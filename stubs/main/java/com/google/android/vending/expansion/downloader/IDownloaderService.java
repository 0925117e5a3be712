// Stands in for the expansion downloader library's service interface (not served anywhere): what a
// client asks of the downloader service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
	/** Tells the service where to send state changes and progress; it answers with its current state. */
	void onClientUpdated(Messenger clientMessenger);
}
