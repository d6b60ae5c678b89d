/*
 * ViewPager that turns its own pages through a Handler message loop. startAutoScroll posts one
 * message; each handled message moves one page and posts the next after interval, until
 * stopAutoScroll removes the pending message. A press stops the loop and the release restarts it.
 * Through reflection it swaps ViewPager's Scroller for one whose duration can be scaled, and that
 * scale applies only to automatic page turns.
 */
package com.melvalor.appbuild.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * 自动轮播的ViewPager：每隔interval翻到下一页，到最后一页时按cycle回到第一页或停下。
 */
public class AutoScrollViewPager extends ViewPager {

    public static final int DEFAULT_INTERVAL = 1500;
    private static final int SCROLL_WHAT = 0;

    private long interval = DEFAULT_INTERVAL;
    /** 到最后一页后是否回到第一页 */
    private boolean isCycle = true;
    /** 手指按下时暂停，抬起后继续 */
    private boolean stopScrollWhenTouch = true;
    /** 从最后一页回到第一页时是否带滑动动画 */
    private boolean isBorderAnimation = true;
    /** 自动翻页时滑动动画时长的倍数 */
    private double autoScrollFactor = 1.0;

    private boolean isAutoScroll = false;
    private boolean isStopByTouch = false;
    private DurationScroller scroller = null;

    /**
     * The Handler is bound to the looper of the thread that builds the view, normally the main
     * thread, so page changes run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SCROLL_WHAT) {
                // 只有自动翻页放慢，手指滑动保持原速
                if (scroller != null) {
                    // setCurrentItem starts the smooth scroll inside this call, so the factor
                    // covers exactly that scroll. It is reset right after, before any finger
                    // fling.
                    scroller.factor = autoScrollFactor;
                }
                scrollOnce();
                if (scroller != null) {
                    scroller.factor = 1.0;
                }
                // The loop reposts after every tick, even when scrollOnce changed nothing, such as
                // on the last page with cycling off.
                sendScrollMessage(interval);
            }
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
        setViewPagerScroller();
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setViewPagerScroller();
    }

    public void startAutoScroll() {
        // The first turn waits a full interval.
        startAutoScroll((int) interval);
    }

    /**
     * @param delayTimeInMills 第一次翻页前的等待时间
     */
    public void startAutoScroll(int delayTimeInMills) {
        isAutoScroll = true;
        sendScrollMessage(delayTimeInMills);
    }

    public void stopAutoScroll() {
        isAutoScroll = false;
        handler.removeMessages(SCROLL_WHAT);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setCycle(boolean isCycle) {
        this.isCycle = isCycle;
    }

    public void setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
        this.stopScrollWhenTouch = stopScrollWhenTouch;
    }

    public void setBorderAnimation(boolean isBorderAnimation) {
        this.isBorderAnimation = isBorderAnimation;
    }

    public void setAutoScrollDurationFactor(double scrollFactor) {
        autoScrollFactor = scrollFactor;
    }

    /**
     * Removing first keeps at most one pending message, so calling start twice does not double the
     * speed.
     */
    private void sendScrollMessage(long delayTimeInMills) {
        handler.removeMessages(SCROLL_WHAT);
        handler.sendEmptyMessageDelayed(SCROLL_WHAT, delayTimeInMills);
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        int count;
        // An empty adapter or a single page leaves nothing to scroll.
        if (adapter == null || (count = adapter.getCount()) <= 1) {
            return;
        }

        int nextItem = getCurrentItem() + 1;
        // Example with 3 pages: from page 2 the next index is 3, which is not below 3. With
        // cycling on it jumps to page 0, animated only if isBorderAnimation is set.
        if (nextItem < count) {
            setCurrentItem(nextItem, true);
        } else if (isCycle) {
            setCurrentItem(0, isBorderAnimation);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (stopScrollWhenTouch) {
            int action = ev.getActionMasked();
            // Only a loop that was running is paused, and isStopByTouch marks it so the release
            // restarts only that loop. If auto-scroll was off, a touch never turns it on. After
            // the release the loop waits a full interval before the next page.
            if (action == MotionEvent.ACTION_DOWN && isAutoScroll) {
                isStopByTouch = true;
                stopAutoScroll();
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && isStopByTouch) {
                isStopByTouch = false;
                startAutoScroll();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 换上可调时长的Scroller（ViewPager没有公开的设置方法）
     */
    private void setViewPagerScroller() {
        try {
            // Reuses ViewPager's private static interpolator so the motion matches the default. If
            // either field can't be found, scroller stays null and durations are not scaled.
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);

            scroller = new DurationScroller(getContext(), (Interpolator) interpolatorField.get(null));
            scrollerField.set(this, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class DurationScroller extends Scroller {
        private double factor = 1.0;

        public DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Example: factor 2.0 turns a 600 ms scroll into 1200 ms.
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
