package lt.lanlelin.luminor.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Display;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import lt.lanlelin.luminor.R;

public class DragDropGridLayout extends GridLayout implements View.OnLongClickListener, View.OnDragListener {
	
	private ViewPager viewPager;
	private ViewGroup dropArea;
	Drawable highlightDrawable;
	Drawable normalDrawable;
	
	private Vibrator vibrator;
	
	private boolean pageSwitchEnabled = true;
	
	public DragDropGridLayout(Context context) {
		super(context);
	}
	
	public DragDropGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DragDropGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	/**
	 * Must be called before any drag: onLongClick and onDrag use the vibrator and drawables set
	 * here.
	 */
	public void setupWithPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		
		vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
		highlightDrawable = getResources().getDrawable(R.drawable.drop_area_highlight_outline);
		normalDrawable = getResources().getDrawable(R.drawable.drop_area_normal_outline);
	}
	
	/**
	 * Only the last bound source is kept in dropArea, and its width sizes the page switch edge
	 * zones; onDragEvent needs it set.
	 */
	public void bindDragArea(ViewGroup target, ViewGroup source) {
		target.setOnDragListener(this);
		source.setOnLongClickListener(this);
		dropArea = source;
	}
	
	@SuppressLint("NewApi")
	public int getScreenWidth() {
		WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null) {
			Display display = windowManager.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			return size.x;
		}
		// 0 when no WindowManager is available.
		return 0;
	}
	
	/*
	 * Interface override used to show and position dragged widget and indicate drop overlapping widgets
	*/
	@Override
	public boolean onDrag(View receivingView, DragEvent dragEvent) {
		// During the page switch pause every drag event except drop and end is consumed with no
		// action.
		if (!pageSwitchEnabled && dragEvent.getAction() != DragEvent.ACTION_DROP
				&& dragEvent.getAction() != DragEvent.ACTION_DRAG_ENDED) {
			return true;
		}
		
		switch (dragEvent.getAction()) {
		case DragEvent.ACTION_DRAG_STARTED:
			break;
		case DragEvent.ACTION_DRAG_ENTERED:
			//change background image
			receivingView.setBackgroundDrawable(highlightDrawable);
			
			//move the view currently shown here to the dragged view's old parent
			View droppingView = (View) dragEvent.getLocalState();
			RelativeLayout parent = (RelativeLayout) receivingView;
			ViewGroup oldParent = (ViewGroup) droppingView.getParent();
			
			// Swap: the target's current child moves into the dragged view's old parent; skipped
			// when the target is empty or is that parent.
			if (parent.getChildCount()>0 && parent!=oldParent) {
				// Assumes each cell holds a RelativeLayout as its first child.
				RelativeLayout replacedView = (RelativeLayout) parent.getChildAt(0);
				parent.removeView(replacedView);
				oldParent.addView(replacedView);
			}
			break;
		case DragEvent.ACTION_DRAG_EXITED:
			//change background image back to normal
			receivingView.setBackgroundDrawable(normalDrawable);
			break;
		case DragEvent.ACTION_DROP:
			// move the dragged view into the receiving view
			droppingView = (View) dragEvent.getLocalState();
			parent = (RelativeLayout) receivingView;
			(( ViewGroup ) droppingView.getParent()).removeView(droppingView);
			parent.addView(droppingView);
			droppingView.setVisibility(View.VISIBLE);
			break;
		case DragEvent.ACTION_DRAG_ENDED:
			//change background image back to normal
			receivingView.setBackgroundDrawable(normalDrawable);
			droppingView = (View) dragEvent.getLocalState();
			
			// if drop event was unsuccesfull
			if (!dragEvent.getResult()) {
				droppingView.setVisibility(View.VISIBLE);
			}
			
			break;
		default:
			break;
		}
		
		return true;
	}
	
	@Override
	public boolean onDragEvent(DragEvent event) {
		//make sure page change is not triggered too often
		if (pageSwitchEnabled) {
			// Edge zones are a third of dropArea's width: on a 1080 px screen with dropArea 300
			// wide, x above 980 goes forward and x below 100 goes back.
			if (getScreenWidth()-(dropArea.getWidth()/3)<event.getX()) {
				viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
				pageSwitchEnabled = false;
			} else if (dropArea.getWidth()/3>event.getX()) {
				viewPager.setCurrentItem(viewPager.getCurrentItem()-1);
				pageSwitchEnabled = false;
			}
			
			//after small delay set flag for page scroll on the other end
			if (!pageSwitchEnabled) new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					pageSwitchEnabled = true;
				}
			}, 300);
		}
		
		return super.onDragEvent(event);
	}
	
	@Override
	public boolean onLongClick(View view) {
		Toast.makeText(getContext(), "LongClick", Toast.LENGTH_SHORT).show();
		
		vibrator.vibrate(20);
		
		//new shadow builder to display while dragging
		View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
		//start the drag
		view.startDrag(null, shadowBuilder, view, 0);
		//hides the view until finish dragging
		view.setVisibility(View.INVISIBLE);
		return false;
	}
}
