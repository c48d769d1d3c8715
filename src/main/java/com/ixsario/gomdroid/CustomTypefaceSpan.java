/*
 * Applies one fixed Typeface to the span's text for both drawing and measuring, so widths and line
 * breaks match what is drawn; the family name is only handed to TypefaceSpan.
 */
package com.ixsario.gomdroid;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Draws and measures its text in the given typeface.
 */
public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface newType;

    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        newType = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint);
    }

    /**
     * Replaces the paint's typeface outright, so a bold or italic style set on the paint before is
     * not kept or merged.
     */
    private void applyTypeface(Paint paint) {
        paint.setTypeface(newType);
    }
}
