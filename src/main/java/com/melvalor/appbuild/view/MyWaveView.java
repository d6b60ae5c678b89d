/*
 * Draws a circular gauge whose water surface rises with progress, animating toward a target one
 * percent per frame. updateProgress sets targetProgress and restarts stepRunnable, which raises
 * curProgress, shifts the wave phase, reports to the listener and redraws until the target is
 * reached; onDraw reads the same fields. Removing the runnable on detach stops a posted step from
 * running after the view leaves the window.
 */
package com.melvalor.appbuild.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.melvalor.appbuild.manager.AppData;

/**
 * 圆形水波进度：水面高度即进度，进度每涨1%回调一次。
 */
public class MyWaveView extends View {

    public interface OnProgressChange {
        void onProgressChange(int p);
    }

    /**
     * Delay between steps in milliseconds, so a climb from 0 to 100 takes at least about 1.6
     * seconds.
     */
    private static final long FRAME_TIME = 16;

    private OnProgressChange onProgressChangeListener = null;
    /** 当前显示的进度 0~100 */
    private int curProgress = 0;
    /** 要涨到的进度 0~100 */
    private int targetProgress = 0;
    /** 水波横向的偏移，每帧移动一点 */
    private float waveOffset = 0f;

    private Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path clipPath = new Path();
    private Path wavePath = new Path();

    private Runnable stepRunnable = new Runnable() {
        @Override
        public void run() {
            // Only climbs: when the target is at or below the current value the runnable stops
            // without reposting, and the display stays where it is.
            if (curProgress < targetProgress) {
                curProgress++;
                // Phase shift in radians per step, so the wave slides sideways while the level
                // rises and stops when the target is reached.
                waveOffset += 0.2f;
                if (onProgressChangeListener != null) {
                    onProgressChangeListener.onProgressChange(curProgress);
                }
                invalidate();
                postDelayed(this, FRAME_TIME);
            }
        }
    };

    public MyWaveView(Context context) {
        super(context);
        init();
    }

    public MyWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        wavePaint.setStyle(Paint.Style.FILL);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
    }

    public void setOnProgressChangeListener(OnProgressChange l) {
        onProgressChangeListener = l;
    }

    /**
     * @param progress 0~1
     */
    public void updateProgress(float progress) {
        // Example: 0.456 becomes 46, and anything above 1 is capped at 100.
        targetProgress = Math.min(100, Math.round(progress * 100));
        // Removing first keeps two chains of the runnable from running at once, which would
        // advance two steps per frame.
        removeCallbacks(stepRunnable);
        post(stepRunnable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Keeps the border stroke inside the view; for 200x160 px at density 2 the stroke is 4 px
        // and the radius 80 - 4 = 76.
        float radius = Math.min(w, h) / 2f - borderPaint.getStrokeWidth();
        if (radius <= 0) return;

        // 应用主色在启动过程中才取到，每次绘制时读取；水半透明，中间的百分比文字保持可读
        int color = AppData.getAppGlobalColor();
        borderPaint.setColor(color);
        wavePaint.setColor((color & 0x00ffffff) | 0x88000000);

        canvas.save();
        clipPath.reset();
        clipPath.addCircle(w / 2f, h / 2f, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);

        float top = h / 2f - radius;
        // At 0% the level sits at the circle's bottom (top + 2r), at 100% at its top; 25% with r =
        // 76 puts it 2 * 76 * 75 / 100 = 114 px below top.
        float waterLevel = top + 2 * radius * (100 - curProgress) / 100f;
        // Flat surface when empty or full, so no crest shows at the bottom of an empty gauge and
        // no trough at the top of a full one.
        float amplitude = curProgress == 0 || curProgress == 100 ? 0 : radius / 12;
        float waveLength = 2 * radius;

        wavePath.reset();
        // The path starts bottom-left, samples the sine every 4 px across the width, then closes
        // along the bottom so the area under the curve is filled; the circular clip trims it.
        wavePath.moveTo(0, h);
        for (int x = 0; x <= w; x += 4) {
            float y = waterLevel + amplitude * (float) Math.sin(2 * Math.PI * x / waveLength + waveOffset);
            wavePath.lineTo(x, y);
        }
        wavePath.lineTo(w, h);
        wavePath.close();
        canvas.drawPath(wavePath, wavePaint);
        canvas.restore();

        canvas.drawCircle(w / 2f, h / 2f, radius, borderPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(stepRunnable);
        super.onDetachedFromWindow();
    }
}
