/*
 * Shows a separate empty-state view while the adapter has no items and hides it otherwise; nothing
 * here watches the adapter, so callers pair setEmptyView with a checkIfEmpty call after each data
 * load.
 */
package com.melvalor.appbuild.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * 列表为空时显示emptyView的RecyclerView。数据载入后由调用者调checkIfEmpty更新。
 */
public class EmptyRecyclerView extends RecyclerView {

    private View emptyView = null;

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    /**
     * Does nothing until both an empty view and an adapter are set, so calling it before
     * setAdapter leaves the empty view as it was.
     */
    public void checkIfEmpty() {
        if (emptyView != null && getAdapter() != null) {
            emptyView.setVisibility(getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }
}
