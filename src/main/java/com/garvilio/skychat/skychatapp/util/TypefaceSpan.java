package com.garvilio.skychat.skychatapp.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets a font loaded from assets/fonts/ on the spanned text.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private static final Map<String, Typeface> sTypefaceCache = new HashMap<>();

    private Typeface mTypeface;

    public TypefaceSpan(Context context, String typefaceName) {
        synchronized (sTypefaceCache) {
            mTypeface = sTypefaceCache.get(typefaceName);
            if (mTypeface == null) {
                Context appContext = context.getApplicationContext() != null
                        ? context.getApplicationContext() : context;
                try {
                    mTypeface = Typeface.createFromAsset(appContext.getAssets(), "fonts/" + typefaceName);
                    sTypefaceCache.put(typefaceName, mTypeface);
                } catch (RuntimeException e) {
                    L.d("Cannot load font " + typefaceName + ": " + e.toString());
                }
            }
        }
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        apply(p);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        apply(tp);
    }

    private void apply(TextPaint p) {
        if (mTypeface != null) {
            p.setTypeface(mTypeface);
            // subpixel rendering for a smoother custom font
            p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
