package lt.lanlelin.luminor.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A ViewPager that moves to the next page (after the last, the first) every interval, with a
 * slower scroll; it tells its listener of scroll state changes and of taps on a page.
 */
public class AutoScrollViewPager extends ViewPager {

    public interface ScrollStateListener {
        void onScrollStateChanged(int state);
        void onBannerTapped();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DurationScaledScroller scroller;
    private ScrollStateListener caller;
    private long interval = 5000L;
    private boolean autoScroll;
    private float downX;
    private float downY;

    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            if (getAdapter() != null && getAdapter().getCount() > 1) {
                setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount(), true);
            }
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new DurationScaledScroller(context);
        try {
            // ViewPager keeps its Scroller in a private field; this is the only way to slow it.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, scroller);
        } catch (Exception e) {
            // Without it the pager scrolls at its own speed.
        }
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (caller != null) {
                    caller.onScrollStateChanged(state);
                }
            }
        });
    }

    public void setInterfaceCaller(ScrollStateListener caller) {
        this.caller = caller;
    }

    public void setScrollDurationFactor(double factor) {
        scroller.setDurationScale(factor);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void startAutoScroll() {
        stopAutoScroll();
        autoScroll = true;
        handler.postDelayed(scrollTask, interval);
    }

    public void stopAutoScroll() {
        autoScroll = false;
        handler.removeCallbacks(scrollTask);
    }

    /**
     * A touch holds the auto scroll; a touch that ends where it started is a tap.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                handler.removeCallbacks(scrollTask);
                break;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop && caller != null) {
                    caller.onBannerTapped();
                }
                // fall through: the scroll resumes
            case MotionEvent.ACTION_CANCEL:
                if (autoScroll) {
                    handler.postDelayed(scrollTask, interval);
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }
}
