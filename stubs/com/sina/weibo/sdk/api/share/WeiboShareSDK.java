// Stand-in for the Weibo share SDK (com.sina.weibo.sdk); this device has no Weibo app.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class WeiboShareSDK {
	/**
	 * An API with no Weibo app behind it: it reports the app missing, refuses registration and
	 * requests, and never finds a Weibo reply in an intent.
	 */
	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		// Unlike the real SDK, which checks for the Weibo client on the device, every answer here
		// is a fixed false.
		return new IWeiboShareAPI() {
			@Override
			public boolean isWeiboAppInstalled() {
				return false;
			}

			@Override
			public boolean isWeiboAppSupportAPI() {
				return false;
			}

			@Override
			public boolean registerApp() {
				return false;
			}

			@Override
			public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
				return false;
			}

			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				return false;
			}
		};
	}
}
