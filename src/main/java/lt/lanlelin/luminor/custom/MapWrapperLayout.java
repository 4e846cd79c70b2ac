package lt.lanlelin.luminor.custom;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;

/**
 * Map wrapper layout used to disable touch intercept to map, when touch is intended for Info window
 */
public class MapWrapperLayout extends RelativeLayout {
	private GoogleMap map;
	private Marker marker;
	private View infoWindowView;
	private int infoWindowOffsetY;
	
	private boolean touchEnabled = true;
	
	public MapWrapperLayout(Context context) {
		super(context);
	}
	
	public MapWrapperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MapWrapperLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public void disableTouch() {
		touchEnabled = false;
	}
	
	public void enableTouch() {
		touchEnabled = true;
	}
	
	public void setMapAndOffset(GoogleMap map, int infoWindowOffsetY) {
		this.map = map;
		this.infoWindowOffsetY = infoWindowOffsetY;
	}
	
	public void setMarkerAndInfoView(Marker marker, View infoView) {
		this.marker = marker;
		this.infoWindowView = infoView;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (touchEnabled) {
			boolean standard = false;
			
			// The info view gets the touch first only when a window is shown and all three
			// references are set.
			if (marker!=null && marker.isInfoWindowShown() && map!=null && infoWindowView!=null) {
				Point p = map.getProjection().toScreenLocation(marker.getPosition());
				
				//offset event to top left corner of info view and dispatch it
				MotionEvent copy = MotionEvent.obtain(ev);
				// The marker's screen point lands at (width/2, height + infoWindowOffsetY) in info
				// view coordinates, so the view is taken as centred above the marker, its bottom
				// infoWindowOffsetY pixels higher.
				copy.offsetLocation(
						-p.x + (infoWindowView.getWidth() / 2), //horizontal center of info view
						-p.y + (infoWindowView.getHeight()) + infoWindowOffsetY //bottom of info view
				);
				
				standard = infoWindowView.dispatchTouchEvent(copy);
				// The copy came from obtain(), so it is recycled here; the original event still
				// goes to super unshifted.
				copy.recycle();
			}
			
			// the super method is only called when the info view did not handle the event
			if (standard || super.dispatchTouchEvent(ev)) {
				return true;
			}
		} else {
			// Children still receive the event, but its result is ignored and the event is always
			// reported as consumed.
			super.dispatchTouchEvent(ev);
			return true;
		}
		
		return false;
	}
}
