/*
 * Overlays a header on a RecyclerView rather than inserting it as an adapter item. attachTo wraps
 * the list and the header in a FrameLayout, then an item decoration pushes position 0 down by the
 * header's height, a scroll listener moves the header up by the list's scroll offset, and a layout
 * listener refreshes the decorations when the header's height changes.
 */
package com.melvalor.appbuild.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * 浮在RecyclerView顶上的头部：第一行下移头部的高度，列表滚动时头部跟着上移。
 */
public class RecyclerViewHeader extends RelativeLayout {

    public RecyclerViewHeader(Context context) {
        super(context);
    }

    public static RecyclerViewHeader fromXml(Context context, int layoutRes) {
        RecyclerViewHeader header = new RecyclerViewHeader(context);
        // Inflates the layout as children of the header itself.
        View.inflate(context, layoutRes, header);
        return header;
    }

    /**
     * 把列表换成一个FrameLayout（列表和头部叠放），占用列表原来的位置和布局参数
     */
    public void attachTo(final RecyclerView recycler) {
        // The list must already have a parent; it is removed and the wrapper takes its index and
        // layout params so neighbouring views keep their places.
        ViewGroup parent = (ViewGroup) recycler.getParent();
        int index = parent.indexOfChild(recycler);
        ViewGroup.LayoutParams params = recycler.getLayoutParams();
        parent.removeViewAt(index);

        FrameLayout wrapper = new FrameLayout(getContext());
        wrapper.addView(recycler, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the list so it draws on top of it.
        wrapper.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        parent.addView(wrapper, index, params);

        recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) == 0) {
                    // Uses the header's current height, which is 0 before the header is measured;
                    // the layout listener below recomputes the offset once the height is known.
                    outRect.top = getHeight();
                }
            }
        });
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Uses the total scroll offset rather than dy, so the header tracks the list after
                // jumps too; 120 px scrolled moves it up 120 px.
                setTranslationY(-recyclerView.computeVerticalScrollOffset());
            }
        });
        // 头部量出高度后，第一行的偏移要重新计算
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom - top != oldBottom - oldTop) {
                    recycler.invalidateItemDecorations();
                }
            }
        });
    }
}
