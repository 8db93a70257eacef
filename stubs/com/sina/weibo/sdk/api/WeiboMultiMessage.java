// Stand-in for the Weibo share SDK (com.sina.weibo.sdk); this device has no Weibo app.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public TextObject textObject;
	public ImageObject imageObject;
}
