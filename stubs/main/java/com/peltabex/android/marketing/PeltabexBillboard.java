// Stand-in for the marketing service's billboard (its SDK is not served): it logs what it is
// given and holds no campaigns, so it never shows content by itself. A test may attach content
// through the handler the billboard was created with (getHandler()).
package com.peltabex.android.marketing;

import android.util.Log;

import com.peltabex.android.PeltabexContext;

public class PeltabexBillboard {
	private static final String TAG = "PeltabexBillboard";
	private final PeltabexBillboardHandlers.DefaultHandler handler;

	protected PeltabexBillboard(String scope, PeltabexBillboardHandlers.DefaultHandler handler) {
		Log.d(TAG, "create scope = " + scope);
		this.handler = handler;
	}

	public static PeltabexBillboard create(PeltabexContext context, String scope, PeltabexBillboardHandlers.DefaultHandler handler) {
		return new PeltabexBillboard(scope, handler);
	}

	public PeltabexBillboardHandlers.DefaultHandler getHandler() {
		return handler;
	}

	public void destroy() {
		Log.d(TAG, "destroy");
	}

	public static class AttachParameters {
	}
}
