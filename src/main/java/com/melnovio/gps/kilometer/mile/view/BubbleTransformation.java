package com.melnovio.gps.kilometer.mile.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

/**
 * Frames a photo as a speech bubble for a map marker: a white rounded frame of the given size
 * around the photo, and below it a point twice that size whose tip is the bottom centre, where
 * the marker's (0.5, 1) anchor sits.
 */
public class BubbleTransformation implements Transformation {
    private final int margin;

    public BubbleTransformation(int margin) {
        this.margin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int point = margin * 2;
        int width = source.getWidth() + margin * 2;
        int height = source.getHeight() + margin * 2;
        Bitmap output = Bitmap.createBitmap(width, height + point, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(new RectF(0, 0, width, height), margin, margin, paint);
        Path tip = new Path();
        tip.moveTo(width / 2f - point, height);
        tip.lineTo(width / 2f + point, height);
        tip.lineTo(width / 2f, height + point);
        tip.close();
        canvas.drawPath(tip, paint);
        canvas.drawBitmap(source, margin, margin, null);
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        return "bubble(margin=" + margin + ")";
    }
}
