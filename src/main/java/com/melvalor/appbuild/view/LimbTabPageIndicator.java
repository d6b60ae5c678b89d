/*
 * Recolours the tab labels of a ViewPagerIndicator tab bar each time the current item is set,
 * giving the selected tab the app's global colour and every other tab a fixed grey.
 */
package com.melvalor.appbuild.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvalor.appbuild.manager.AppData;
import com.viewpagerindicator.TabPageIndicator;

/**
 * 栏目下子栏目的标签栏：选中的标签用应用主色，其余灰色。
 */
public class LimbTabPageIndicator extends TabPageIndicator {

    public LimbTabPageIndicator(Context context) {
        super(context);
    }

    public LimbTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 翻页和notifyDataSetChanged最后都走这里
     */
    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);

        // Read on every call, so a global colour that becomes available later still applies on the
        // next page change.
        int selectColor = AppData.getAppGlobalColor();
        // 唯一的子view是放标签的布局
        ViewGroup tabLayout = (ViewGroup) getChildAt(0);
        // Each tab is cast to TextView, and child index i of the tab layout is taken to match page
        // i.
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            ((TextView) tabLayout.getChildAt(i)).setTextColor(i == item ? selectColor : Color.parseColor("#777777"));
        }
    }
}
