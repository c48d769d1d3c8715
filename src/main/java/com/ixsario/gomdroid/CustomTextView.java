/*
 * Renders text in the Lato bold font from the app's assets. Both constructors apply it, so views
 * built in code and views inflated from layout XML look the same.
 */
package com.ixsario.gomdroid;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn in the app's Lato font from assets/fonts.
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context) {
        super(context);
        setLatoTypeface(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLatoTypeface(context);
    }

    /**
     * The file name comes from the font_lato_bold string resource and is looked up under fonts/ in
     * the app's assets.
     */
    private void setLatoTypeface(Context context) {
        setTypeface(Typeface.createFromAsset(context.getAssets(),
                "fonts/" + context.getString(R.string.font_lato_bold)));
    }
}
