/*
 * Applies a font, loaded once from the app's assets, to a span of text both when the text is
 * measured and when it is drawn.
 */
package fr.pelvevo.ce.extras;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span that draws its text with a font file from assets/fonts/.
 */
public class TypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public TypefaceSpan(Context context, String fontFileName) {
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
    }

    /**
     * Setting the typeface while measuring as well keeps the measured widths in line with the
     * drawn glyphs.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        paint.setTypeface(typeface);
    }
}
