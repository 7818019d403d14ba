/*
 * An ImageView whose height is always recomputed from its measured width at a 16:9 ratio,
 * replacing whatever height the parent allowed.
 */
package fr.pelvevo.ce.extras;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageViewRatioCinema extends AppCompatImageView {

    public ImageViewRatioCinema(Context context) {
        super(context);
    }

    public ImageViewRatioCinema(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewRatioCinema(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // The float divisor avoids integer truncation: a width of 1080 gives 9720 / 16 = 607.5,
        // rounded to 608.
        setMeasuredDimension(width, Math.round(width * 9 / (float) 16));
    }
}
