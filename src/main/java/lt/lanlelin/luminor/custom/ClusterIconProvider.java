/*
 * Supplies map cluster options in which each cluster shows the base icon with its marker count
 * drawn in white at the center. Icons are cached by count, so clusters of equal size reuse one
 * descriptor. Every call returns the same ClusterOptions object with only its icon replaced.
 */
package lt.lanlelin.luminor.custom;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.collection.LruCache;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.List;

import lt.lanlelin.luminor.R;

public class ClusterIconProvider implements ClusterOptionsProvider {
	private ClusterOptions clusterOptions;
	private Rect textBounds;
	private Paint textPaint;
	private Bitmap baseIcon;
	/**
	 * Holds at most 128 descriptors; the least recently used counts are evicted and redrawn on
	 * their next request.
	 */
	private LruCache<Integer, BitmapDescriptor> iconCache = new LruCache<>(128);
	private float density;
	
	public ClusterIconProvider(Resources resources) {
		baseIcon = BitmapFactory.decodeResource(resources, R.drawable.map_cluster_icon);
		clusterOptions = new ClusterOptions().anchor(0.5f, 0.5f);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textBounds = new Rect();
		density = resources.getDisplayMetrics().density;
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// Text size is 14 scaled by screen density, e.g. 28 px at density 2.
		textPaint.setTextSize(14 * density);
	}
	
	@Override
	public ClusterOptions getClusterOptions(List<Marker> markers) {
		int markersCount = markers.size();
		BitmapDescriptor icon = iconCache.get(markersCount);
		
		if (icon!=null) {
			return clusterOptions.icon(icon);
		}
		
		// draw the marker count centered on a copy of the base icon
		Bitmap bitmap = baseIcon.copy(Config.ARGB_8888, true);
		String text = String.valueOf(markersCount);
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		float textX = bitmap.getWidth()/2.0f;
		// Baseline that centers the text bounds vertically: bitmap height 60 with bounds top -20
		// and height 20 gives (60-20)/2+20 = 40.
		float textY = (bitmap.getHeight()-textBounds.height())/2.0f-textBounds.top;
		Canvas canvas = new Canvas(bitmap);
		canvas.drawText(text, textX, textY, textPaint);
		
		icon = BitmapDescriptorFactory.fromBitmap(bitmap);
		iconCache.put(markersCount, icon);
		return clusterOptions.icon(icon);
	}
}
