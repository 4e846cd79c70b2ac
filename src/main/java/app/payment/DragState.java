package app.payment;

/**
 * A point of the home screen's sliding panel: where a removed tile sits.
 */
public class DragState {

    private float touchX;
    private float touchY;

    public float getTouchX() { return touchX; }
    public void setTouchX(float touchX) { this.touchX = touchX; }
    public void setTouchY(float touchY) { this.touchY = touchY; }
}
