/*
 * A plain View whose background drawable paints a grey filled circle in the top-right corner with
 * a white X across it; every constructor chains to the three-argument one, which installs that
 * background.
 */
package com.valmelor.center.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import valmelor.mobile.framework.utils.AndroidUtils;

public class ComplaintView extends View {

    public ComplaintView(Context context) {
        this(context, null);
    }

    public ComplaintView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComplaintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundDrawable(new BackgroundDrawable());
    }

    /**
     * Non-static, so each instance holds its enclosing ComplaintView, though draw() reads only the
     * canvas.
     */
    class BackgroundDrawable extends GradientDrawable {

        /**
         * mPaint1 strokes the white arms of the X; mPaint2 fills the grey circle under them.
         */
        private Paint mPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Paint mPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);

        public BackgroundDrawable() {
            mPaint1.setColor(Color.WHITE);
            mPaint1.setStrokeCap(Paint.Cap.ROUND);
            mPaint1.setStrokeWidth(AndroidUtils.dp(1));
            mPaint2.setColor(0xffAAAAAA);
            mPaint2.setStyle(Paint.Style.FILL);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            // Grey circle in the top-right corner, then a white cross rotated 45 degrees
            canvas.drawOval(new RectF(canvas.getWidth() - AndroidUtils.dp(20), AndroidUtils.dp(0), canvas.getWidth() - AndroidUtils.dp(0), AndroidUtils.dp(20)), mPaint2);
            // Rotating 45 degrees about the circle's centre, (width − dp(10), dp(10)), turns the
            // plus drawn next into an X.
            canvas.rotate(45, canvas.getWidth() - AndroidUtils.dp(10), AndroidUtils.dp(10));
            // Each arm spans dp(5) either side of that centre, so it stays inside the dp(20)-wide
            // circle after rotation.
            canvas.drawLine(canvas.getWidth() - AndroidUtils.dp(15), AndroidUtils.dp(10), canvas.getWidth() - AndroidUtils.dp(5), AndroidUtils.dp(10), mPaint1);
            canvas.drawLine(canvas.getWidth() - AndroidUtils.dp(10), AndroidUtils.dp(5), canvas.getWidth() - AndroidUtils.dp(10), AndroidUtils.dp(15), mPaint1);

        }
    }
}
