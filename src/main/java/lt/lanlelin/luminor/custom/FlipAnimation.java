package lt.lanlelin.luminor.custom;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotates the view about its vertical center line over 500 ms. Halfway through, the start view is
 * hidden and the end view is shown.
 */
public class FlipAnimation extends Animation {

    private Camera camera;
    private View startView;
    private View endView;
    private float pivotX;
    private float pivotY;
    private boolean forward = true;

    /**
     * Creates a 3D flip animation between two views.
     *
     * @param fromView First view in the transition.
     * @param toView   Second view in the transition.
     */
    public FlipAnimation(View fromView, View toView) {
        startView = fromView;
        endView = toView;
        setDuration(500);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Swaps the two views and sets the rotation direction to backward, so the same instance can
     * play the flip in reverse. Calling it twice swaps the views back but leaves the direction
     * backward.
     */
    public void reverse() {
        forward = false;
        View switchView = endView;
        endView = startView;
        startView = switchView;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float centerY = (pivotY);
        float centerX = (pivotX);
        Matrix matrix = t.getMatrix();
        // The PI factors cancel, so this maps time 0..1 linearly to 0..180 degrees; for example,
        // 0.25 gives 45.
        float degree = (float) (interpolatedTime * Math.PI * 180.0 / Math.PI);
        // determine which part of the animation we are in
        // * || <--- 1
        // || * <--- 2
        if (interpolatedTime >= 0.5f) {
            // in the second half the angle is shifted back by 180 degrees
            // so that the end view turns in from the opposite side
            degree -= 180f;
            // Visibility switches at 90 degrees, when the view is edge-on. At time 0.75 the angle
            // is 135 - 180 = -45, so the end view is 45 degrees short of flat.
            startView.setVisibility(View.INVISIBLE);
            endView.setVisibility(View.VISIBLE);
        }
        if (forward)
            degree = -degree; // determines direction of rotation when flipping begins
        // save camera
        camera.save();
        // apply a translation to the transformation matrix
        camera.translate(0.0f, 0.0f, Math.abs(degree) * 2);
        // obtain the matrix from the camera, and apply it to the transformation matrix
        camera.getMatrix(matrix);
        // obtain a matrix from the camera, and apply it to the transformation matrix
        camera.rotateY(degree);
        // getMatrix overwrites the matrix, so this second call carries both the z translation and
        // the rotation. The depth is |degree| * 2, peaking at 180 at the midpoint.
        camera.getMatrix(matrix);
        // restore the camera
        camera.restore();
        // the camera rotates around the origin; translate the matrix
        // so that the rotation axis is the center of the view
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        this.pivotX = (float) width / 2.0f;
        this.pivotY = (float) height / 2.0f;
        // The camera is created only here, so applyTransformation must not run before initialize.
        // The pivot is the view's own center; for example, a 200x100 view gives (100, 50).
        camera = new Camera();
    }
}
