/*
 * Draws one dot per page of the attached ViewPager, filling the dot at currentItem and stroking
 * the rest. setViewPager registers this view as the pager's page-change listener. Each page
 * selection then updates currentItem, redraws the dots and tells the caller. All three pager
 * events are also forwarded to the optional listener set with setOnPageChangeListener. refresh
 * reads the pager directly, so setViewPager must be called before it.
 */
package lt.lanlelin.luminor.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots under a ViewPager, one per page, the current one filled. It listens to the pager
 * and tells its caller which page was selected.
 */
public class CirclePageIndicator extends View implements PagerController {

    public interface PageIndicatorCaller {
        void onPageSelected(int position);
    }

    /**
     * Shared by every dot; only the fill style changes between dots.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private PageIndicatorCaller caller;
    /**
     * Index of the filled dot. It is not checked against the page count, so a value outside
     * 0..count-1 fills no dot.
     */
    private int currentItem;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCaller(PageIndicatorCaller caller) {
        this.caller = caller;
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        // Takes the pager's current page right away, so the first draw already marks the right
        // dot.
        refresh();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void scrollToPage(ViewPager viewPager, int position) {
        viewPager.setCurrentItem(position);
    }

    @Override
    public void setCurrentItem(int item) {
        currentItem = item;
        invalidate();
    }

    @Override
    public void refresh() {
        // Throws if no pager has been attached yet.
        currentItem = viewPager.getCurrentItem();
        invalidate();
    }

    private int getPageCount() {
        // Returns zero pages when there is no pager or adapter, so onDraw then draws nothing.
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getPageCount();
        // The radius is a quarter of the height and dot centres are four radii apart. Example:
        // height 20 px gives radius 5 and step 20; with 3 pages on a 100 px width, startX is (100
        // - 40) / 2 = 30, so the dots sit at 30, 50 and 70.
        float radius = getHeight() / 4f;
        float step = radius * 4;
        float startX = (getWidth() - step * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setStyle(i == currentItem ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(Color.GRAY);
            canvas.drawCircle(startX + i * step, getHeight() / 2f, radius, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The dot is updated first, then the caller and the listener are told of the same
        // position.
        setCurrentItem(position);
        if (caller != null) {
            caller.onPageSelected(position);
        }
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
