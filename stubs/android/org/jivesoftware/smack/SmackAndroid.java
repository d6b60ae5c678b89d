// Stand-in for aSmack's SmackAndroid (not served): plain Smack needs no Android set-up, so init only
// hands back the one instance.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

	private static final SmackAndroid INSTANCE = new SmackAndroid();

	public static SmackAndroid init(Context context) {
		return INSTANCE;
	}
}
