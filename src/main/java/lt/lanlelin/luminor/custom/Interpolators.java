package lt.lanlelin.luminor.custom;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/** Interpolators of the custom widgets. */
final class Interpolators {

	private Interpolators() {
	}

	/** The ease-in-out curve (cubic Bezier 0.4, 0, 0.2, 1) that SpinnerRenderer's circles grow by. */
	static Interpolator createInterpolator() {
		return new PathInterpolator(0.4f, 0f, 0.2f, 1f);
	}
}
