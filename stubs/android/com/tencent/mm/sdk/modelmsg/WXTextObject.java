// Stand-in for the WeChat SDK (not served): a plain-text message body.
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {

	public String text;

	public WXTextObject(String text) {
		this.text = text;
	}
}
