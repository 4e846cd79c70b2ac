/*
 * Declares a page-change listener that can be bound to a ViewPager, given a further listener,
 * moved to a page and refreshed.
 */
package lt.lanlelin.luminor.custom;

import androidx.viewpager.widget.ViewPager;

public interface PagerController extends ViewPager.OnPageChangeListener {

	public void setViewPager(ViewPager viewPager);

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	public void scrollToPage(ViewPager viewPager, int position);

	public void setCurrentItem(int item);

	public void refresh();
}
