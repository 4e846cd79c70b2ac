package lt.lanlelin.luminor.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * View pager with switchable swiping; unlike CustomViewPager, paging starts enabled.
 */
public class MyViewPager extends ViewPager {
	
	private boolean pagingEnabled = true;
	
	public MyViewPager(Context context) {
		super(context);
	}
	
	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Swiping between pages only while paging is enabled
		return pagingEnabled? super.onInterceptTouchEvent(event): false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are handled only while paging is enabled
		return pagingEnabled? super.onTouchEvent(event): false;
	}
	
	/**
	 * Takes effect from the next touch event.
	 */
	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}
}
