/*
 * Shows one list row per grouped map location: its address, one small icon for each distinct
 * branch or ATM type among the grouped items, and the distance from the user's last known
 * position. getView reuses or inflates the row layout, clears the two icon rows, walks the group's
 * items to build the icons, then fills the title and distance. The position comes from
 * MapsFragment2 when WebUtils reports Google services as available, and from MapsFragment
 * otherwise.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import atm.Atm;
import atm.AtmType;
import branch.Branch;
import branch.BranchType;
import app.city.GroupedMapObject;
import app.city.LocationItem;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.fragments.MapsFragment;
import lt.lanlelin.luminor.fragments.MapsFragment2;
import lt.lanlelin.luminor.utils.FontManager;
import lt.lanlelin.luminor.utils.WebUtils;

public class ClusterDistanceAdapter extends ArrayAdapter<GroupedMapObject> {  

	/**
	 * Held so that icons can be built as new ImageViews while rows are bound.
	 */
	private final Context context;
	
	public ClusterDistanceAdapter(Context context, int textViewResourceId, List<GroupedMapObject> items) {  
	    super(context, textViewResourceId, items);  
	    
	    this.context = context;
	}  
	
	@Override
	@NonNull	
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {  
	    
		if (convertView == null) {
	    
			LayoutInflater vi = LayoutInflater.from(getContext());
	        
	        // Inflated without a parent, so the row's own root layout params are not applied from
	        // a parent here.
	        convertView = vi.inflate(R.layout.row_addresses, null);  
	    }  

		GroupedMapObject locationItem = getItem(position);  
	
	    if (locationItem == null) {
	    	
	    	return convertView;  
	    }
	    
	    TextView title = (TextView)convertView.findViewById(R.id.rowAddressTitle);
	    TextView distance = (TextView)convertView.findViewById(R.id.rowAddressDistance);	    
	    
	    title.setTypeface(FontManager.getInstance().getRegularTypeface());
	    distance.setTypeface(FontManager.getInstance().getRegularTypeface());
	    
	    LinearLayout typesLayout1 = (LinearLayout)convertView.findViewById(R.id.rowAddressLayoutIcons1);
	    LinearLayout typesLayout2 = (LinearLayout)convertView.findViewById(R.id.rowAddressLayoutIcons2);

	    // A recycled row still holds the icons of the group it showed before, so both rows are
	    // emptied before new icons are added.
	    typesLayout1.removeAllViews();
	    typesLayout2.removeAllViews();
	    
	    // Types already drawn for this group; a second item of the same type adds no icon.
	    List<AtmType> atmTypes = new ArrayList<AtmType>();
	    List<BranchType> branchTypes = new ArrayList<BranchType>();
	    
	    for(LocationItem item : locationItem.getObjects()) {
	    	  
	    	    ImageView listIcon = new ImageView(context);	    
			    // Icons are 20 dp square, turned into pixels with the system display density; for
			    // example, a density of 2.0 gives 40 px.
			    final int iconPixelSize = (int)(20 * Resources.getSystem().getDisplayMetrics().density);
			    
			    android.widget.LinearLayout.LayoutParams listParams = new android.widget.LinearLayout.LayoutParams(
						iconPixelSize,
						iconPixelSize);
				 
			    listParams.setMargins((int)(4 * Resources.getSystem().getDisplayMetrics().density), 0, 0, 0);
				
			    listIcon.setLayoutParams(listParams);
			    
			    listIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	    	    
	    	    switch(item.getLocationType()) {
			
					case Branch:
						
						Branch branch = (Branch)item;
						
						BranchType branchType = branch.getType();
						
						// This continue applies to the outer for loop, so a repeated type skips
						// the rest of this item, including adding its icon.
						if(branchTypes.contains(branchType))
							continue;
						
						branchTypes.add(branchType);
						
						switch(branch.getType()) {
						
							case Branch:
						    	
						    	listIcon.setImageResource(R.drawable.pin_branch);
						    	break;
						}
						
					break; 
						
									
					// An ATM gets the plain or deposit pin by its type; any other ATM type still
					// adds an icon with no image set.
					case Atm:
						
						AtmType type = ((Atm)item).getType();
						
						if(atmTypes.contains(type))
							continue;
						
						atmTypes.add(type);
						
						switch(type) {
						
							case Atm:
						    	
						    	listIcon.setImageResource(R.drawable.pin_atm);
						    	break;
						    	
							case Deposit:
						    	
						    	listIcon.setImageResource(R.drawable.pin_deposit);
						    	break;
						}
		
					break;
					
					// Items of any other location type fall through here and still add an icon
					// with no image set.
					default:
						
					break;
	    	    }
	    	    
	    	    // The first four icons go into the first row and any after that into the second;
	    	    // for example, six distinct types give four icons above and two below.
	    	    if(typesLayout1.getChildCount() < 4) {
	    	    	
	    	    	typesLayout1.addView(listIcon);
	    	    }
	    	    else {
	    	    	
	    	    	typesLayout2.addView(listIcon);
	    	    }
	    }
	    
	    title.setText(locationItem.getAddress());
	    
	    Location location = null;
	    
	    // The availability check decides which fragment's static position is read, and either one
	    // may return null.
	    if(WebUtils.isGoogleServicesAvailable(context)) {
	    
	    	location = MapsFragment2.getLastLocation();
	    }
	    else {
	    	
	    	location = MapsFragment.getCurrentLocation();
	    }
	    
	    // If there is no location, or the calculation throws, the distance view stays empty.
	    distance.setText("");
	    
	    if(location != null) {
	    
		    try {
		    	
		    	float distanceResult = locationItem.getLocation().distanceTo(location);
		    	
		    	// The distance in metres is shown as kilometres with one decimal place in English
		    	// number format; for example, 2345.6 m gives "2.3 km".
		    	distance.setText(String.format(Locale.ENGLISH, "%.1f", (float)distanceResult/1000) + " km");
		    }
		    catch(Exception e) {
	
		    }
	    }
	    
	    return convertView;  
	}
}
