/*
 * Shows one list row per single map location: its address, one icon for its branch or ATM type,
 * and its distance from the user's last known position. The row layout is shared with the grouped
 * adapter, so both icon rows are cleared on every bind and one new icon is added. The position
 * comes from MapsFragment2 when WebUtils reports Google services as available, and from
 * MapsFragment otherwise.
 */
package lt.lanlelin.luminor.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Locale;

import atm.Atm;
import atm.AtmType;
import branch.Branch;
import app.city.LocationItem;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.fragments.MapsFragment;
import lt.lanlelin.luminor.fragments.MapsFragment2;
import lt.lanlelin.luminor.utils.FontManager;
import lt.lanlelin.luminor.utils.WebUtils;

public class PlaceDistanceAdapter extends ArrayAdapter<LocationItem> {  
	
	private final Context context;
	
	public PlaceDistanceAdapter(Context context, int textViewResourceId, List<LocationItem> items) {  
	    super(context, textViewResourceId, items);  
	    
	    this.context = context;
	}  
	
	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {  
	    
		if (convertView == null) {
	    
			LayoutInflater vi = LayoutInflater.from(getContext());
	        
	        // Inflated without a parent, so the row's root layout params are not taken from a
	        // parent here.
	        convertView = vi.inflate(R.layout.row_addresses, null);  
	    }  

		LocationItem locationItem = getItem(position);  
	
	    if (locationItem == null) {
	    	
	    	return convertView;  
	    }
	    
	    TextView title = (TextView)convertView.findViewById(R.id.rowAddressTitle);
	    TextView distance = (TextView)convertView.findViewById(R.id.rowAddressDistance);	    
	    
	    title.setTypeface(FontManager.getInstance().getRegularTypeface());
	    distance.setTypeface(FontManager.getInstance().getRegularTypeface());
	    
	    LinearLayout typesLayout1 = (LinearLayout)convertView.findViewById(R.id.rowAddressLayoutIcons1);
	    LinearLayout typesLayout2 = (LinearLayout)convertView.findViewById(R.id.rowAddressLayoutIcons2);
	    
	    // A recycled row still shows the icon of its earlier item, so both rows are emptied first.
	    typesLayout1.removeAllViews();
	    typesLayout2.removeAllViews();


	    ImageView listIcon = new ImageView(context);
	    // Icons are 20 dp square with a 4 dp left margin; at a density of 3.0 they are 60 px with
	    // a 12 px margin.
	    final int iconPixelSize = (int)(20 * Resources.getSystem().getDisplayMetrics().density);
	    
	    android.widget.LinearLayout.LayoutParams listParams = new android.widget.LinearLayout.LayoutParams(
				iconPixelSize,
				iconPixelSize);
		 
	    listParams.setMargins((int)(4 * Resources.getSystem().getDisplayMetrics().density), 0, 0, 0);
		
	    listIcon.setLayoutParams(listParams);
	    
	    listIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
	    // A branch of type Branch gets the branch pin, and an ATM the plain or deposit pin; any
	    // other type keeps an icon with no image.
	    switch(locationItem.getLocationType()) {
		
			case Branch:
				
				Branch branch = (Branch)locationItem;
				
				branch.getType();
				
				switch(branch.getType()) {
				
					case Branch:
				    	
				    	listIcon.setImageResource(R.drawable.pin_branch);
				    	break;
				}
				
			break; 
				
							
			case Atm:
				
				AtmType type = ((Atm)locationItem).getType();
				
				switch(type) {
				
					case Atm:
				    	
				    	listIcon.setImageResource(R.drawable.pin_atm);
				    	break;
				    	
					case Deposit:
				    	
				    	listIcon.setImageResource(R.drawable.pin_deposit);
				    	break;
				}

			break;
			
			default:
				
			break;
		}
	    
	    // Both rows were just cleared, so the count here is 0 and the single icon always goes into
	    // the first row.
	    if(typesLayout1.getChildCount() < 4) {
	    	
	    	typesLayout1.addView(listIcon);
	    }
	    else {
	    	
	    	typesLayout2.addView(listIcon);
	    }
	    
	    title.setText(locationItem.getAddress());
	    	    
	    Location location = null;
	    
	    // Either fragment may return a null position, which leaves the distance blank.
	    if(WebUtils.isGoogleServicesAvailable(context)) {
	    
	    	location = MapsFragment2.getLastLocation();
	    }
	    else {
	    	
	    	location = MapsFragment.getCurrentLocation();
	    }
	    
	    
	    distance.setText("");
	    
	    if(location != null) {
	    
		    // If there is no location, or the calculation throws, the distance view stays
		    // empty.
		    try {
		    	
		    	float distanceResult = locationItem.getLocation().distanceTo(location);
		    	
		    	// Metres are shown as kilometres to one decimal place; for example, 850 m gives
		    	// "0.9 km" and 12000 m gives "12.0 km".
		    	distance.setText(String.format(Locale.ENGLISH, "%.1f", (float)distanceResult/1000) + " km");
		    }
		    catch(Exception e) {
	
		    }
	    }
	    
	    return convertView;  
	}
}
