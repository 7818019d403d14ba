/*
 * A ListView that asks its rows for their full combined height rather than a height capped by the
 * parent.
 */
package fr.pelvevo.ce.extras;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class ExtandedListView extends ListView {

    public ExtandedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtandedListView(Context context) {
        super(context);
    }

    public ExtandedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Integer.MAX_VALUE >> 2 fits the 30 bits a MeasureSpec keeps for size, as the top two bits
     * hold the mode; AT_MOST then makes ListView add up its row heights.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Lets the list take the full height of all its rows
        int newHeightSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                View.MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, newHeightSpec);
    }

}
