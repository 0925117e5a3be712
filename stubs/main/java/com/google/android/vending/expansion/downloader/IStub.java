// Stands in for the expansion downloader library's client stub (not served anywhere): the client's
// end of the link to the downloader service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
	void connect(Context c);

	void disconnect(Context c);

	/** The messenger through which the service reaches the client. */
	Messenger getMessenger();
}
