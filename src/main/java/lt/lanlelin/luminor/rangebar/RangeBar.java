/*
 * Draws a horizontal bar with two tick marks and a white circle at the selected tick, and changes
 * the selection when a touch ends. index is the shared state: setIndex clamps it and redraws,
 * onDraw places the circle with tickX, and onTouchEvent picks the nearer half of the bar before
 * notifying the listener.
 */
package lt.lanlelin.luminor.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two positions and one pin on it, moved by a tap or a drag; the listener hears of
 * each change of position made by the user.
 */
public class RangeBar extends View {

    /**
     * onTouchEvent only chooses 0 or 1, which matches two ticks.
     */
    private static final int TICK_COUNT = 2;

    public interface OnRangeBarChangeListener {
        void onRangeChanged(RangeBar rangeBar, int leftPinIndex, int rightPinIndex);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRangeBarChangeListener listener;
    private float tickHeight = 8f;
    private int barColor = Color.LTGRAY;
    private int connectingLineColor = Color.DKGRAY;
    private int index = 0;

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTickHeight(float tickHeight) {
        this.tickHeight = tickHeight;
        invalidate();
    }

    public void setBarColor(int barColor) {
        this.barColor = barColor;
        invalidate();
    }

    public void setConnectingLineColor(int connectingLineColor) {
        this.connectingLineColor = connectingLineColor;
        invalidate();
    }

    /**
     * Moves the pin without telling the listener.
     */
    public void setIndex(int index) {
        // Clamps into 0..TICK_COUNT - 1, so 5 becomes 1 and -3 becomes 0.
        this.index = Math.max(0, Math.min(TICK_COUNT - 1, index));
        invalidate();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Ticks are inset by half the height so the circle fits. A width of 200 and a height of 40 put
     * tick 0 at 20 and tick 1 at 20 + 160 = 180.
     */
    private float tickX(int tick) {
        float radius = getHeight() / 2f;
        return radius + tick * (getWidth() - 2 * radius) / (TICK_COUNT - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(4f);
        paint.setColor(barColor);
        canvas.drawLine(tickX(0), y, tickX(TICK_COUNT - 1), y, paint);
        for (int tick = 0; tick < TICK_COUNT; tick++) {
            canvas.drawLine(tickX(tick), y - tickHeight / 2, tickX(tick), y + tickHeight / 2, paint);
        }
        paint.setColor(connectingLineColor);
        canvas.drawLine(tickX(index), y, tickX(index), y, paint);
        paint.setColor(Color.WHITE);
        // The circle's radius is 0.8 of the half height, so 16 for a height of 40.
        canvas.drawCircle(tickX(index), y, y * 0.8f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the release counts, so a drag lands where the finger lifts. An x of exactly half
        // the width selects tick 1.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int nearest = event.getX() < getWidth() / 2f ? 0 : 1;
            if (nearest != index) {
                setIndex(nearest);
                if (listener != null) {
                    // The single index is passed as both the left and the right pin.
                    listener.onRangeChanged(this, index, index);
                }
            }
        }
        // Returning true keeps the view receiving the gesture after ACTION_DOWN, so ACTION_UP
        // arrives.
        return true;
    }
}
