/*
 * Helpers for setting a view's alpha across Android versions and for tinting a SwipeRefreshLayout
 * spinner with the app's global color.
 */
package com.melvalor.appbuild.utils;

import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.melvalor.appbuild.manager.AppData;

public class ViewUtils {
    public static void setAlpha(View view,float alpha){
        // API 10 and below have no View.setAlpha, so a zero-length AlphaAnimation from alpha to
        // alpha with fillAfter holds the opacity instead; it replaces any animation already
        // running on the view.
        if (Build.VERSION.SDK_INT <= 10) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
            alphaAnimation.setDuration(0);
            alphaAnimation.setFillAfter(true);
            view.startAnimation(alphaAnimation);
        }else {
            ViewCompat.setAlpha(view,alpha);
        }
    }
    public static void configSwipeRefreshLayout(SwipeRefreshLayout mSwipLayout){
        // A null layout is ignored.
        if (mSwipLayout != null) mSwipLayout.setColorSchemeColors(AppData.getAppGlobalColor());
    }
}
