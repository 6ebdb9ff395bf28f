/*
 * Measures and renders a string in a bold Helvetica typeface with anti-aliasing. getTextBounds
 * gives the text width and a line height from the font metrics, which fit the bitmap size that
 * textToBitmap expects.
 */
package com.galtatra.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class Text2Bitmap {

    public static Rect getTextBounds(String text, float textSize) {
        Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);

        Typeface font = Typeface.create("Helvetica", Typeface.BOLD );
        textPaint.setTypeface(font);
        textPaint.setAntiAlias(true);

        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        // Height is the full ascent-to-descent span, not the glyphs' ink: for ascent -20.1 and
        // descent 5.2 it is ceil(25.3) = 26.
        return new Rect(0, 0, bounds.width(), (int) Math.ceil(textPaint.descent() - textPaint.ascent()));
    }

    public static Bitmap textToBitmap(String text, float textSize, int width, int height, int textColor) {
        Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = Bitmap.createBitmap(width, height, bitmapConfig);

        Canvas canvas = new Canvas(bitmap);
        Paint textPaint = new Paint();

        // Mirrors y about the origin, so the baseline at -descent puts the descender edge at
        // bitmap row 0 and the text appears upside down in the top rows.
        canvas.scale(1, -1);

        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(textPaint);

        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        Typeface font = Typeface.create("Helvetica", Typeface.BOLD);
        textPaint.setTypeface(font);
        textPaint.setAntiAlias(true);

        canvas.drawText(text, 0, -textPaint.descent(), textPaint);

        return bitmap;
    }
}
