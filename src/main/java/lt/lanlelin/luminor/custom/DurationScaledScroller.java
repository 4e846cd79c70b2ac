/*
 * Wraps Scroller so the duration given to startScroll is multiplied by a factor set through
 * setDurationScale; the default of 1.0 leaves it unchanged.
 */
package lt.lanlelin.luminor.custom;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/** Scroller that multiplies the scroll animation duration by a configurable scale */
public class DurationScaledScroller extends Scroller {
	
	private double durationScale = 1.0;
	
	public DurationScaledScroller(Context context) {
		super(context);
	}
	
	public DurationScaledScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}
	
	public void setDurationScale(double durationScale) {
		this.durationScale = durationScale;
	}
	
	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The product is truncated: 250 ms at scale 2.5 gives 625, and scale 0 gives 0.
		super.startScroll(startX, startY, dx, dy, (int) (duration*durationScale));
	}
}
