/*
 * An EditText that loads the avenir_book.otf font from the app's assets and sets it as its
 * typeface from each constructor.
 */
package fr.pelvevo.ce.extras;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextFontLight extends AppCompatEditText {
    public EditTextFontLight(Context context) {
        this(context, null);
        init();
    }

    public EditTextFontLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextFontLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The font file is read from assets on each call, and createFromAsset throws if the file is
     * missing at that path.
     */
    private void init() {
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/avenir_book.otf");
        this.setTypeface(tf);
    }

}
