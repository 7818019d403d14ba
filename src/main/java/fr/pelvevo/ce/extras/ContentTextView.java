package fr.pelvevo.ce.extras;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import fr.pelvevo.ce.core.Utils;

/**
 * Text view for body text that uses the Avenir Book font.
 */
public class ContentTextView extends TextView {

    public ContentTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ContentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContentTextView(Context context) {
        super(context);
        init();
    }

    /**
     * As in TitleTextView, the font is applied only when Utils.isPelvevo() is false.
     */
    private void init() {
        if (!Utils.isPelvevo()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/avenir_book.otf");
            this.setTypeface(tf);
        }
    }
}
