/*
 * Wraps SwipeRefreshLayout so that one listener gets both the refresh trigger and a pull progress
 * from 0 to 100, worked out from the finger's travel since ACTION_DOWN. Progress is computed after
 * the parent has handled each touch event. No progress is reported while refreshing, while
 * disabled, or while the child can still scroll up.
 */
package lt.lanlelin.luminor.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh that also tells how far the pull has gone: 1 to 99 while pulling, 100 once a
 * release refreshes, 0 when the finger lifts.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    public interface OnRefreshListener {
        void refreshData();

        void onProgressUpdate(int progress);
    }

    private OnRefreshListener listener;
    private float downY;

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(final OnRefreshListener listener) {
        this.listener = listener;
        // The parent's refresh callback is routed to refreshData on the listener captured here.
        super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.refreshData();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The parent always sees the event first, and its return value is passed on unchanged.
        boolean handled = super.dispatchTouchEvent(ev);
        if (listener == null || !isEnabled()) {
            return handled;
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (action == MotionEvent.ACTION_MOVE && !isRefreshing() && !canChildScrollUp()) {
            // SwipeRefreshLayout moves its spinner half as far as the finger and refreshes past 64 dp.
            float pulled = (ev.getY() - downY) / 2 / (64 * getResources().getDisplayMetrics().density);
            // Example at density 2: the threshold is 128 px, so a 192 px drag gives 192 / 2 / 128
            // = 0.75 and reports 75. An upward drag is clamped to 0, and anything past 256 px is
            // clamped to 100.
            listener.onProgressUpdate((int) Math.max(0, Math.min(100, pulled * 100)));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Lifting or cancelling the touch resets the progress to 0, whether or not a refresh
            // started.
            listener.onProgressUpdate(0);
        }
        return handled;
    }
}
