/*
 * Draws a looping animation into a view's canvas. While running, each 2000 ms cycle fills the clip
 * bounds with one of four colors, grows circles in the following colors, and requests another
 * frame. After stop() drawing continues through a 1000 ms fade; when idle, only a circle sized by
 * progress is drawn. Until setBounds is called the clip rectangle is empty, so nothing shows.
 */
package lt.lanlelin.luminor.custom;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import androidx.core.view.ViewCompat;

/** Draws an animated indicator of expanding colored circles, or a static progress circle, into a view */
final class SpinnerRenderer {
	
	private static final Interpolator INTERPOLATOR = Interpolators.createInterpolator();
	private static final int COLOR_BASE = 0xB3000000;
	private static final int COLOR_DARK = 0x1A000000;
	private static final int COLOR_LIGHT = 0x4D000000;
	private static final int COLOR_MID_SHADE = 0x80000000;
	/**
	 * One cycle spans 2000 ms, split in draw into 100 steps of 20 ms each.
	 */
	private static final int CYCLE_DURATION_MS = 2000;
	private static final int FADE_DURATION_MS = 1000;
	private final RectF bounds = new RectF();
	private final Paint paint = new Paint();
	private View view;
	private float progress;
	private long startTime;
	private long stopTime;
	private boolean running;
	private int startColor;
	private int midColor;
	private int highlightColor;
	private int shadowColor;
	/**
	 * Clip rectangle set by setBounds; its width and height size every circle.
	 */
	private Rect clipBounds = new Rect();
	
	public SpinnerRenderer(View view) {
		this.view = view;
		startColor = COLOR_BASE; //base color
		midColor = COLOR_MID_SHADE;
		highlightColor = COLOR_LIGHT;
		shadowColor = COLOR_DARK;
	}
	
	/**
	 * Moves the origin to the center and scales the canvas, so the radius is halfWidth times the
	 * interpolated scale; the height never limits it.
	 */
	private void drawScaledCircle(Canvas canvas, float halfWidth, float halfHeight, int color, float scale) {
		paint.setColor(color);
		
		canvas.save();
		canvas.translate(halfWidth, halfHeight);
		float interpolatedRatio = INTERPOLATOR.getInterpolation(scale);
		canvas.scale(interpolatedRatio, interpolatedRatio);
		canvas.drawCircle(0, 0, halfWidth, paint);
		canvas.restore();
	}
	
	private void drawProgressCircle(Canvas canvas, int halfWidth, int halfHeight) {
		paint.setColor(startColor);
		// The radius grows linearly with progress, e.g. progress 0.5 within bounds 200 px wide
		// gives 50.
		canvas.drawCircle(halfWidth, halfHeight, halfWidth * progress, paint);
	}
	
	void draw(Canvas canvas) {
		int i = canvas.save();
		canvas.clipRect(clipBounds);
		
		float scale;
		int width = clipBounds.width();
		int height = clipBounds.height();
		int newWidth = width / 2;
		int newHeight = height / 2;
		long now;
		int saveCount = i;
		boolean useProgressCircle;
		
		// Animate while running and during the fade out after stopping
		
		if (running || stopTime > 0L) {
			now = AnimationUtils.currentAnimationTimeMillis();
			
			long currentTime = now - startTime;
			long currentAnimCycle = currentTime % CYCLE_DURATION_MS;
			// Counts completed cycles; during the first cycle it is 0 and the background stays
			// startColor.
			long baseColor = currentTime / CYCLE_DURATION_MS;
			// Position in the cycle, from 0 to just under 100, e.g. 2650 ms elapsed gives cycle
			// time 650 and position 32.5.
			float colorStartTime = (float) currentAnimCycle / 20.0f;
			useProgressCircle = false;
			
			if (!running) {
				long stopAnimTime = now - stopTime;
				if (stopAnimTime>=FADE_DURATION_MS) {
					// Clearing stopTime ends the fade, so isAnimating turns false and later draws
					// fall to the idle branch.
					stopTime = 0L;
					canvas.restoreToCount(saveCount);
					return;
				} else {
					stopAnimTime %= FADE_DURATION_MS;
					scale = (float) stopAnimTime / 10.0f;
					// Maps elapsed fade time to 0..1, e.g. 500 ms gives 0.5; the interpolated
					// value sets the half-width of the layer bounds around the center.
					scale = scale / 100.0f;
					float newScale = INTERPOLATOR.getInterpolation(scale);
					float radius = newScale * (float) newWidth;
					bounds.set((float) newWidth-radius, 0.0f, (float) newWidth+radius, (float) height);
					
					canvas.saveLayerAlpha(bounds, 0, 31);
					useProgressCircle = true;
				}
			}
			
			if (baseColor==0L) {
				canvas.drawColor(startColor);
			} else if (colorStartTime>=0.0f && colorStartTime<25.0f) {
				canvas.drawColor(shadowColor);
			} else if (colorStartTime>=25.0f && colorStartTime<50.0f) {
				canvas.drawColor(startColor);
			} else if (colorStartTime>=50.0f && colorStartTime<75.0f) {
				canvas.drawColor(midColor);
			} else {
				canvas.drawColor(highlightColor);
			}
			
			// draw a circle of a color that is one step forward in the palette
			if (colorStartTime>=0.0f && colorStartTime<=25.0f) {
				// Circles are drawn in this order so later ones cover earlier ones; at position 10
				// this startColor circle has an uninterpolated scale of 0.7 and the midColor
				// circle 0.2.
				scale = (colorStartTime + 25.0f) * 2.0f;
				drawScaledCircle(canvas, (float)newWidth, (float)newHeight, startColor, scale/100.0f);
			}
			
			if (colorStartTime>=0.0f && colorStartTime<=50.0f) {
				scale = colorStartTime * 2.0f;
				drawScaledCircle(canvas, newWidth, newHeight, midColor, scale/100.0f);
			}
			
			if (colorStartTime>=25.0f && colorStartTime<=75.0f) {
				scale = (colorStartTime - 25.0f) * 2.0f;
				drawScaledCircle(canvas, (float)newWidth, (float)newHeight, highlightColor, scale/100.0f);
			}
			
			if (colorStartTime>=50.0f && colorStartTime<=100.0f) {
				scale = (colorStartTime - 50.0f) * 2.0f;
				drawScaledCircle(canvas, (float)newWidth, (float)newHeight, shadowColor, scale/100.0f);
			}
			
			if (colorStartTime>=75.0f && colorStartTime<=100.0f) {
				scale = (colorStartTime - 75.0f) * 2.0f;
				drawScaledCircle(canvas, (float)newWidth, (float)newHeight, startColor, scale/100.0f);
			}
			
			// draw progress circle on top of everything.
			if (progress>0.0f && useProgressCircle) {
				// stop() sets progress to 0, so this runs only when setProgress is called during
				// the fade; restoring first pops the layer before the circle is drawn.
				canvas.restoreToCount(saveCount);
				saveCount = canvas.save();
				canvas.clipRect(clipBounds);
				drawProgressCircle(canvas, newWidth, newHeight);
			}
			
			// request the next animation frame
			ViewCompat.postInvalidateOnAnimation(view);
		} else if (progress>0.0f && progress<=1.0) {
			// not animating: only the progress circle is drawn
			drawProgressCircle(canvas, newWidth, newHeight);
		}
		
		canvas.restoreToCount(saveCount);
	}
	
	boolean isAnimating() {
		return running || stopTime>0L;
	}
	
	void setBounds(int startX, int startY, int endX, int endY) {
		clipBounds.left = startX;
		clipBounds.top = startY;
		clipBounds.right = endX;
		clipBounds.bottom = endY;
	}
	
	void setColors(int baseColor, int midShadeColor, int lightColor, int darkColor) {
		startColor = baseColor;
		midColor = midShadeColor;
		highlightColor = lightColor;
		shadowColor = darkColor;
	}
	
	void setProgress(float progress) {
		this.progress = progress;
		// With startTime at zero, draw measures elapsed time from time zero rather than from
		// start().
		startTime = 0L;
		ViewCompat.postInvalidateOnAnimation(view);
	}
	
	void start() {
		// Repeated calls while running are ignored, so the cycle does not restart.
		if (!running) {
			progress = 0.0f;
			startTime = AnimationUtils.currentAnimationTimeMillis();
			running = true;
			view.postInvalidate();
		}
	}
	
	void stop() {
		if (running) {
			progress = 0.0f;
			// Marks the start of the 1000 ms fade that draw plays before going idle.
			stopTime = AnimationUtils.currentAnimationTimeMillis();
			running = false;
			view.postInvalidate();
		}
	}
}
