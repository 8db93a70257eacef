// Stand-in for the QQ open SDK (com.tencent.tauth); this device has no QQ app.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/**
	 * With no QQ app to hand the share to, the listener gets an error at once.
	 */
	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		// Unlike the real SDK, which passes the share to the QQ app, this stub only reports this
		// fixed error.
		listener.onError(new UiError(-1, "QQ is not installed", "app " + appId + " cannot share "
				+ params.getString("imageLocalUrl")));
	}

	/**
	 * No share ever waits for an activity result here, so no result is handled.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
