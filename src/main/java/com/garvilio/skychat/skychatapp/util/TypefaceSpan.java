/*
 * A span that draws and measures its text with a font file read from the assets. Loaded typefaces
 * are kept in a static map keyed by file name, so each font is read at most once per process and
 * is then shared by every later span that names it.
 */
package com.garvilio.skychat.skychatapp.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets a font loaded from assets/fonts/ on the spanned text.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    /**
     * Shared by all instances and never cleared. A font stays cached for as long as the class is
     * loaded.
     */
    private static final Map<String, Typeface> sTypefaceCache = new HashMap<>();

    private Typeface mTypeface;

    public TypefaceSpan(Context context, String typefaceName) {
        mTypeface = sTypefaceCache.get(typefaceName);
        if (mTypeface == null) {
            // The name must include the file extension, because it is appended to "fonts/" as is.
            mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + typefaceName);
            sTypefaceCache.put(typefaceName, mTypeface);
        }
    }

    /**
     * Measurement and drawing both apply the same typeface, so the layout widths match the glyphs
     * that are drawn.
     */
    @Override
    public void updateMeasureState(TextPaint p) {
        apply(p);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        apply(tp);
    }

    private void apply(TextPaint p) {
        p.setTypeface(mTypeface);
    }
}
