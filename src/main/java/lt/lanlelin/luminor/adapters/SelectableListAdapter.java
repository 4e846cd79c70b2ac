/*
 * Shows a list of selectable entries, each a string map, and marks the current one with a
 * localized "Selected" label. Each map must hold a "name" value for the label and a "current"
 * value, where "yes" marks the selected entry.
 */
package lt.lanlelin.luminor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.utils.FontManager;

public class SelectableListAdapter extends ArrayAdapter<HashMap<String, String>> {

	public SelectableListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}
	
	public SelectableListAdapter(Context context, int textViewResourceId, List<HashMap<String, String>> items) {  
	    super(context, textViewResourceId, items);  
	}  
	
	@Override  
	public View getView(int position, View convertView, ViewGroup parent) {  
	    
		if (convertView == null) {
	    
			LayoutInflater vi = LayoutInflater.from(getContext());
	        
	        // Inflated without a parent, so the row's root layout params are not taken from a
	        // parent here.
	        convertView = vi.inflate(R.layout.row_languages, null);  
	    }  

		HashMap<String, String> selectableItem = getItem(position);
		
	    if (selectableItem != null) {
	    	
	    	TextView name = (TextView)convertView.findViewById(R.id.contentLanguageName);
	    	TextView check = (TextView)convertView.findViewById(R.id.contentLanguageNameCheck);
	    	
	    	name.setTypeface(FontManager.getInstance().getRegularTypeface());
	    	check.setTypeface(FontManager.getInstance().getRegularTypeface());
	    	
	    	name.setText(selectableItem.get("name"));
	    	
	    	// The "current" key must be present; get returns null when it is missing, and calling
	    	// contentEquals on null throws.
	    	if(selectableItem.get("current").contentEquals("yes")) {
	    		
	    		check.setText(AppContext.getInstance().getLocalizedText(R.string.Selected));
	    		check.setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		// Clearing the text and hiding the view stops a recycled row from still showing
	    		// the mark of an earlier entry.
	    		check.setText("");
	    		check.setVisibility(View.GONE);
	    	}
	    }
	    
	    return convertView;  
	}
}
