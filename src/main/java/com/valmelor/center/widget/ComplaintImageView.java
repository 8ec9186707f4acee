/*
 * An ImageView subclass carrying two nested drawables; the one with code paints a grey-outlined
 * rounded rectangle with a grey plus sign over it.
 */
package com.valmelor.center.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import valmelor.mobile.framework.utils.AndroidUtils;

/**
 * 客服添加图片
 */
public class ComplaintImageView extends ImageView {

    private View.OnClickListener listener;

    public ComplaintImageView(Context context) {
        this(context, null);
    }

    public ComplaintImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComplaintImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static class BackgroundDrawable extends GradientDrawable {

        /**
         * One paint serves both bars of the plus; its colour, round caps and width are set once in
         * the constructor.
         */
        private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public BackgroundDrawable() {
            // setStroke takes its width in pixels, so the outline is one pixel wide regardless of
            // screen density.
            setStroke(1, Color.parseColor("#aaaaaa"));
            setCornerRadius(AndroidUtils.dp(2));
            mPaint.setColor(Color.parseColor("#aaaaaa"));
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(AndroidUtils.dp(2));
        }

        @Override
        public void draw(Canvas canvas) {
            // The outlined rectangle is drawn first so the plus lands on top of it.
            super.draw(canvas);
            // Plus sign centered in the bounds: horizontal bar, then vertical bar
            int x1, y1, x2, y2;
            // Positions come from the canvas size, not getBounds(); this bar runs dp(11) either
            // side of centre and sits dp(1) above the midline.
            x1 = canvas.getWidth() / 2 - AndroidUtils.dp(11);
            y1 = canvas.getHeight() / 2 - AndroidUtils.dp(1);
            x2 = canvas.getWidth() / 2 + AndroidUtils.dp(11);
            y2 = canvas.getHeight() / 2 - AndroidUtils.dp(1);
            canvas.drawLine(x1, y1, x2, y2, mPaint);
            // Subtracting dp(0) leaves x at the centre; this bar runs dp(11) above and below the
            // midline.
            x1 = canvas.getWidth() / 2 - AndroidUtils.dp(0);
            y1 = canvas.getHeight() / 2 - AndroidUtils.dp(11);
            x2 = canvas.getWidth() / 2 - AndroidUtils.dp(0);
            y2 = canvas.getHeight() / 2 + AndroidUtils.dp(11);
            canvas.drawLine(x1, y1, x2, y2, mPaint);
        }
    }

    public static class ImageDrawable extends BitmapDrawable {
    }
}
