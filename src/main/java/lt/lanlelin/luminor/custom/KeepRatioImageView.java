/*
 * Image view that keeps its drawable's proportions: when a drawable is set, the height spec is
 * ignored entirely; otherwise ImageView measures normally.
 */
package lt.lanlelin.luminor.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class KeepRatioImageView extends ImageView {
	
	public KeepRatioImageView(Context context) {
		super(context);
	}
	
	public KeepRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public KeepRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//Take the available width and derive the height
		//from the drawable's aspect ratio
		Drawable drawable = getDrawable();
		
		if (drawable!=null) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Rounded up, e.g. width 300 and a 200x67 drawable give ceil(100.5) = 101; the width
			// spec's mode is not consulted.
			int height = (int) Math.ceil((float) width * (float) drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth());
			
			setMeasuredDimension(width, height);
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
