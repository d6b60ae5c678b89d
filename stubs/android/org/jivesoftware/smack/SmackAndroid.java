// Stand-in for aSmack's SmackAndroid (not served): plain Smack needs no Android set-up. aSmack's debugger
// writes the XML stream to the log, where plain Smack's default one opens a window; so init picks
// Smack's console debugger.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

	private static final SmackAndroid INSTANCE = new SmackAndroid();

	public static SmackAndroid init(Context context) {
		if (System.getProperty("smack.debuggerClass") == null) {
			System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
		}
		return INSTANCE;
	}
}
