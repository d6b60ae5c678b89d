/*
 * Draws a blurred copy of another view over itself. Each draw renders that view into a bitmap
 * shrunk by downsampleFactor, blurs it, and draws it scaled back up at the other view's offset.
 * Both bitmaps are then freed. It is redrawn only when invalidated.
 */
package com.melvalor.appbuild.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.ms.square.android.etsyblur.Blur;
import com.ms.square.android.etsyblur.Util;

/**
 * 画出被模糊视图（blurredView）的模糊副本，盖在它上面。被模糊视图内容变化后调用invalidate重画。
 */
public class BlurringView extends View {

    private View blurredView = null;
    private int blurRadius = 8;
    private int downsampleFactor = 8;

    public BlurringView(Context context) {
        super(context);
    }

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurredView(View blurredView) {
        this.blurredView = blurredView;
    }

    public void setBlurRadius(int radius) {
        blurRadius = radius;
    }

    /**
     * 先缩小这么多倍再模糊，越大越快也越糊
     */
    public void setDownsampleFactor(int factor) {
        downsampleFactor = factor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a target is set and has been laid out with a size.
        if (blurredView == null || blurredView.getWidth() == 0 || blurredView.getHeight() == 0) {
            return;
        }

        Bitmap small = Util.drawViewToBitmap(blurredView, blurredView.getWidth(), blurredView.getHeight(), downsampleFactor);
        Bitmap blurred = Blur.apply(getContext(), small, blurRadius);

        // 两个视图通常是同一父布局下叠放的，按两者位置差对齐
        canvas.save();
        canvas.translate(blurredView.getX() - getX(), blurredView.getY() - getY());
        // Scaling by the factor used for shrinking brings the small bitmap back to the target's
        // size. For example, a 400-pixel-wide view at factor 8 is drawn from a 50-pixel bitmap.
        canvas.scale(downsampleFactor, downsampleFactor);
        canvas.drawBitmap(blurred, 0, 0, null);
        canvas.restore();

        small.recycle();
        blurred.recycle();
    }
}
