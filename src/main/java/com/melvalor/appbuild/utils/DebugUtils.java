/*
 * Turns logging and WebView remote debugging on or off together when given one of two exact
 * command strings; any other string changes nothing.
 */
package com.melvalor.appbuild.utils;

import android.os.Build;
import android.webkit.WebView;

import com.nostra13.universalimageloader.utils.L;

public class DebugUtils {
    private static void debug(boolean isDebug){
        L.writeLogs(isDebug);
        LogUtil.isDebug = isDebug;
        // WebView.setWebContentsDebuggingEnabled exists only from API 19 (KitKat), so older
        // devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(isDebug);
        }
    }
    /**
     * Returns true when the string was one of the commands, so the caller can treat it as handled;
     * the match is exact and case-sensitive.
     */
    public static boolean processDebugCMD(String cmdStr){
        if (cmdStr.equals("//debugon")) {
            debug(true);
            return true;
        }
        if (cmdStr.equals("//debugoff")) {
            debug(false);
            return true;
        }
        return false;
    }
}
