// Stand-in for the WeChat open SDK (com.tencent.mm.sdk); this device has no WeChat app.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {
	/**
	 * An API with no WeChat app behind it: it reports the app missing, refuses registration and
	 * requests, and never finds a WeChat reply in an intent.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		// Unlike the real SDK, which checks for the WeChat client on the device, every answer here
		// is a fixed false.
		return new IWXAPI() {
			@Override
			public boolean isWXAppInstalled() {
				return false;
			}

			@Override
			public boolean isWXAppSupportAPI() {
				return false;
			}

			@Override
			public boolean registerApp(String appId) {
				return false;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				return false;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				return false;
			}
		};
	}
}
