/*
 * Binds a list of ApplicationListItem entries to rows that show a bold title over a regular
 * description. The list is held as given and read by index for count, item and view, and the row's
 * item id is its position.
 */
package lt.lanlelin.luminor.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.utils.FontManager;
import model.ApplicationListItem;

public class InfoListAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<ApplicationListItem> items;
	
	public InfoListAdapter(Context context, ArrayList<ApplicationListItem> items) {
		
		// getView casts this to Activity to reach its inflater, so the adapter must be given an
		// Activity.
		this.context = context;
		this.items = items;
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	}

	
	@Override
	public int getCount() {
		
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				
				// The row is inflated against the parent without attaching it, so the parent's
				// layout params apply to the row.
				convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.row_infos, parent, false);
			}
			
			TextView title = (TextView) convertView.findViewById(R.id.title);
			TextView description = (TextView) convertView.findViewById(R.id.description);
			
			title.setText(items.get(position).getTitle());
			// Both text views carry the row position as their tag, so a listener on either view
			// can find which item was touched.
			title.setTag(position);
			
			description.setText(items.get(position).getDescription());
			description.setTag(position);
			// Fonts are set on every bind, so a recycled row always has them even if it first came
			// from another list.
			description.setTypeface(FontManager.getInstance().getRegularTypeface());
			
			title.setTypeface(FontManager.getInstance().getBoldTypeface());
				
			return convertView;
		}
	
	
}
