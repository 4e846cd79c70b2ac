package lt.lanlelin.luminor.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * View pager whose swiping between pages can be switched on and off; swiping is disabled by default
 */
public class CustomViewPager extends ViewPager {
    
    /**
     * Starts false, so a new pager ignores swipes until setPagingEnabled(true) is called; pages
     * can still be changed in code.
     */
    private boolean pagingEnabled = false;
    public CustomViewPager(Context context) {
        super(context);
    }
    
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Swiping between pages only while paging is enabled
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are handled only while paging is enabled
        return pagingEnabled && super.onTouchEvent(event);
    }
    
    /**
     * Enables or disables scrolling between pages in this view pager
     * @param pagingEnabled true to allow swiping between pages
     */
    public void setPagingEnabled(boolean pagingEnabled) {
        // Takes effect from the next touch event; the current page is not changed.
        this.pagingEnabled = pagingEnabled;
    }
}
