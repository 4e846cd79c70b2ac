/*
 * Hands a fixed list of ready-built views to a list, one view per row. The views are returned as
 * they are, so each row shows the very view object held at its index.
 */
package lt.lanlelin.luminor.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class ViewListAdapter extends ArrayAdapter<View> {  

	
	private ArrayList<View> items = new ArrayList<View>();  
	
	
	public ViewListAdapter(Context context, ArrayList<View> items) {  
	    // The parent gets no list, so count, item and view all come from the overrides, which read
	    // the field instead.
	    super(context, 0);  
	    
	    this.items = items;
	}  
	
	@Override  
	public View getItem(int position) {  
	    
		return items.get(position);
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
	    
		// Returns the stored view and ignores convertView, so recycling never swaps one row's view
		// into another.
		return items.get(position);  
	}  
	
}
