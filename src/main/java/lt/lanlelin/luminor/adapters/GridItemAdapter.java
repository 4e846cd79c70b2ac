/*
 * Hands ready-made GridItemView objects to a grid and offers lookup by their type. The views are
 * built elsewhere and returned as they are, so the grid shows the very objects held in the list.
 */
package lt.lanlelin.luminor.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import lt.lanlelin.luminor.griditems.GridItemView;

public class GridItemAdapter extends ArrayAdapter<GridItemView> {  

	
	private ArrayList<GridItemView> items = new ArrayList<GridItemView>();  
	
	public GridItemAdapter(Context context, ArrayList<GridItemView> items) {  
	    // The parent gets no list, so count, item and view all come from the overrides below,
	    // which read the field instead.
	    super(context, 0);  
	    
	    this.items = items;
	}  
	
	@Override  
	public GridItemView getItem(int position) {  
	    
		return items.get(position);
	}
	
	/**
	 * Returns the first view whose type equals the argument, scanning in list order, or null if
	 * none matches.
	 */
	public GridItemView getItemByType(int type) {  
	    
		for(int i = 0; i<getCount(); i++) {
		
			if(items.get(i).getType() == type)
				return items.get(i);
		}
		
		return null;
	}
	
	@Override
	public int getCount() {
		
		return items.size();
	}
	
	@Override
	public long getItemId(int position) {
		
		return position;
	}
	
	@Override  
	public View getView(int position, View convertView, ViewGroup parent) {  
	    
		// Returns the stored view itself and ignores convertView, so each position always shows
		// the same view object.
		return items.get(position);  
	}  
	
}
