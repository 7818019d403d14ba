package fr.pelvevo.ce.extras;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import fr.pelvevo.ce.core.Utils;

/**
 * Text view for titles that uses the condensed DIN font.
 */
public class TitleTextView extends TextView {

    public TitleTextView(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TitleTextView(Context context) {
        super(context);
        init();
    }

    /**
     * The font is applied only when Utils.isPelvevo() is false; otherwise the typeface from the
     * layout or theme is kept.
     */
    private void init() {
        if (!Utils.isPelvevo()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/din_condensed_bold.otf");
            this.setTypeface(tf);
        }
    }

}
