package lt.lanlelin.luminor.custom;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.hms.maps.model.Marker;

/**
 * Method onTouch called for each touch event
 */
public abstract class TouchHighlightListener implements View.OnTouchListener {

	private static final boolean debug = false;

	private final View view;
	private final Drawable normalBackground;
	private final Drawable pressedBackground;
	private final Handler handler = new Handler();
	private boolean enabled = true;
	private boolean pressed = false;

	private com.androidmapsextensions.Marker extensionsMarker;
	private Marker huaweiMarker;

	/**
	 * Constructor
	 *
	 * @param view               current view
	 * @param normalBackground   normal background
	 * @param pressedBackground  background to show as pressed
	 */
	public TouchHighlightListener(View view, Drawable normalBackground, Drawable pressedBackground) {
		this.view = view;
		this.normalBackground = normalBackground;
		this.pressedBackground = pressedBackground;

	}

	/**
	 * Posted 150 ms after ACTION_UP. The release callbacks fire only if this run itself cleared
	 * the pressed state and highlighting is still enabled.
	 */
	private final Runnable releaseRunnable = new Runnable() {

		@Override
		public void run() {
			if (release() && enabled) {
				onAndroidMapsRelease(view, extensionsMarker);
				onHmsRelease(view, huaweiMarker);
			}
		}
	};

	/**
	 * Restores the normal background once per press. When not pressed or when disabled, it does
	 * nothing and returns false. Markers re-show their info window so the window is redrawn with
	 * the new background.
	 */
	@SuppressLint("NewApi")
	private boolean release() {

		boolean released = false;

		if (enabled && pressed) {

			pressed = false;
			// Drops any pending delayed release so it cannot run again after this one.
			handler.removeCallbacks(releaseRunnable);

			view.setBackground(normalBackground);

			if (extensionsMarker != null)
				extensionsMarker.showInfoWindow();

			if (huaweiMarker != null)
				huaweiMarker.showInfoWindow();

			released = true;
		}

		return released;
	}

	@SuppressLint("NewApi")
	private void press() {

		if (enabled && !pressed) {
			pressed = true;
			// Cancels a release still pending from an earlier tap, so a quick second press is not
			// cleared by it.
			handler.removeCallbacks(releaseRunnable);

			view.setBackground(pressedBackground);

			if (extensionsMarker != null)
				extensionsMarker.showInfoWindow();

			if (huaweiMarker != null)
				huaweiMarker.showInfoWindow();
		}
	}

	/**
	 * Disable touch highlighting
	 */
	public void disable() {
		// Disabling while pressed leaves the pressed background in place, because release() does
		// nothing while disabled.
		enabled = false;
	}

	/**
	 * Enabled touch highlighting
	 */
	public void enable() {
		enabled = true;
	}

	/**
	 * Method called when view was released
	 *
	 * @param view   the highlighted view
	 * @param marker the map extensions marker, may be null
	 */
	protected void onAndroidMapsRelease(View view, com.androidmapsextensions.Marker marker) {}

	/**
	 * Override this function if needed to handle release action
	 *
	 * @param view   the highlighted view
	 * @param marker the Huawei map marker, may be null
	 */
	protected void onHmsRelease(View view, Marker marker) {}


	public void setExtensionsMarker(com.androidmapsextensions.Marker extensionsMarker) {
		this.extensionsMarker = extensionsMarker;
	}

	public void setHuaweiMarker(Marker huaweiMarker) {
		this.huaweiMarker = huaweiMarker;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {

		// The event coordinates are relative to v but are checked against the size of view.
		if (0f <= ev.getX() && ev.getX() <= view.getWidth()
				&& 0f <= ev.getY() && ev.getY() <= view.getHeight()) {

			// Inside view's bounds
			switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					press();
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
					handler.postDelayed(releaseRunnable, 150);
					break;
				case MotionEvent.ACTION_CANCEL:
					release();
					break;
			}
		} else {
			// Out of view's bounds
			release();
		}

		// Always returns false, so the touch event is not consumed here.
		return false;
	}
}
