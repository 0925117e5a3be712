// Stand-in for the marketing service's push billboard (its SDK is not served): it logs what it is
// given and holds no campaigns.
package com.peltabex.android.googlepushservices;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.marketing.PeltabexBillboard;
import com.peltabex.android.marketing.PeltabexBillboardHandlers;

public class PeltabexPushBillboard extends PeltabexBillboard {
	private PeltabexPushBillboard(PeltabexBillboardHandlers.DefaultHandler handler) {
		super("push", handler);
	}

	public static PeltabexBillboard create(PeltabexContext context, PeltabexBillboardHandlers.DefaultHandler handler) {
		return new PeltabexPushBillboard(handler);
	}
}
