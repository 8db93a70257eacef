// Stand-in for the WeChat open SDK (com.tencent.mm.sdk); this device has no WeChat app.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
	public String transaction;
}
