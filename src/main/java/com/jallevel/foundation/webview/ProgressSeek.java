/*
 * A view that fills a bar from its left edge, in the colour given to setStartColor, as wide as the
 * given percentage of its own width.
 */
package com.jallevel.foundation.webview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 网页加载进度条，已加载部分以起始颜色绘制
 */
public class ProgressSeek extends View {
    private final Paint paint = new Paint();
    private int progress;

    public ProgressSeek(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStartColor(String color) {
        paint.setColor(Color.parseColor(color));
        invalidate();
    }

    /**
     * @param progress 0 to 100
     */
    public void init(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Progress 50 on a 200-pixel-wide view ends the bar at x = 100. Dividing by 100f keeps
        // fractional widths.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
