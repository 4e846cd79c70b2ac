/*
 * Fits a single line of text to the measured width by shrinking the text size one pixel at a time
 * from a maximum, then applies that size before the normal measure. The maximum starts as the size
 * from XML unless setMaxTextSize replaces it.
 */
package lt.lanlelin.luminor.custom;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView whose text shrinks from the largest size set until it fits its width.
 */
public class AutoFitTextView extends TextView {

    private float maxTextSize;

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
        setMaxLines(1);
    }

    /** The largest size in pixels. */
    public void setMaxTextSize(int maxTextSize) {
        this.maxTextSize = maxTextSize;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // If padding leaves no positive width, for example with a zero-size spec, the search is
        // skipped and the maximum size is kept.
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        float size = maxTextSize;
        if (width > 0) {
            // The trial sizes are measured on a copy of the view's paint, so the view's own paint
            // is left unchanged.
            Paint paint = new Paint(getPaint());
            paint.setTextSize(size);
            // Each pass drops the size by 1 px and stops at the first size whose measured width
            // fits, never going below 1 px.
            while (size > 1 && paint.measureText(getText().toString()) > width) {
                size--;
                paint.setTextSize(size);
            }
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
