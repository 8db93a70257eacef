// Stand-in for the Weibo share SDK (com.sina.weibo.sdk); this device has no Weibo app.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
	public int errCode;
	public String errMsg;
}
