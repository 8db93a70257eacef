// Stand-in for the WeChat open SDK (com.tencent.mm.sdk); this device has no WeChat app.
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
	/**
	 * Only ERR_AUTH_DENIED is defined here; the SDK's ErrCode also has ERR_OK and other codes.
	 */
	public interface ErrCode {
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
	public String errStr;
}
