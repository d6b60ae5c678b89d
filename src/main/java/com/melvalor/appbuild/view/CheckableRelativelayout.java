/*
 * A RelativeLayout that implements Checkable, so a single-choice list can highlight the selected
 * row. It stores the checked flag and shows it by painting the drawer-item background color when
 * checked and a transparent background otherwise. toggle() flips the flag through setChecked, so
 * the background always follows.
 */
package com.melvalor.appbuild.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.melvalor.appbuild.R;

/**
 * 可点击的RelativeLayout，单选
 */
public class CheckableRelativelayout extends RelativeLayout implements Checkable {
    /**
     * Starts false, but the background is only changed on the first setChecked call.
     */
    private boolean mChecked;

    public CheckableRelativelayout(Context context) {
        super(context, null);
    }

    public CheckableRelativelayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        // Replaces any background set in layout XML on every call.
        setBackgroundColor(checked ?
                getResources().getColor(R.color.drawer_list_item_bg_color) : Color.TRANSPARENT);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
}
