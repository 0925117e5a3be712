// Stand-in for the marketing service's session callbacks interface (its SDK is not served).
package com.peltabex.android.analytics.session;

import com.peltabex.android.PeltabexContext;

public interface PeltabexSessionCallbacks {
	void onStart(PeltabexContext peltabexContext);
}
