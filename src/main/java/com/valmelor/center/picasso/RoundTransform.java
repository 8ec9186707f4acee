/*
 * A Picasso Transformation that paints the image into a rounded rectangle of the same size. The
 * radius is used for both corner axes.
 */
package com.valmelor.center.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Rounds the corners of a bitmap. The radius is in pixels.
 */
public class RoundTransform implements Transformation {

    private final int radius;

    public RoundTransform() {
        this(10);
    }

    public RoundTransform(int radius) {
        this.radius = radius;
    }

    /**
     * Draws the source through a shader into a rounded rect on a new ARGB_8888 bitmap (the corners
     * need alpha, whatever the source's config) and recycles the source.
     */
    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        // Picasso expects a transformation that returns a new bitmap to recycle the source. The
        // shader has already drawn the source by this point.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // Picasso builds its cache key from this string, so two radii give two separately cached
        // results.
        return "round(radius=" + radius + ")";
    }
}
