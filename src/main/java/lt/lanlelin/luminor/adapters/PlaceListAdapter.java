/*
 * Binds cities to rows showing the city name, its total location count, and an icon for each kind
 * of place it contains. Each icon is shown or hidden from the counts in the city's summary, and
 * large cities get bold text. Every branch sets both visibility and typeface, so a recycled row
 * never keeps the look of the city it showed before.
 */
package lt.lanlelin.luminor.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import atm.AtmType;
import branch.BranchType;
import app.city.City;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.utils.FontManager;

public class PlaceListAdapter extends ArrayAdapter<City> {  

	public PlaceListAdapter(Context context, int textViewResourceId, List<City> items) {  
	    super(context, textViewResourceId, items);  
	}  
	
	@Override  
	public View getView(int position, View convertView, ViewGroup parent) {  
	    
		if (convertView == null) {
	    
			LayoutInflater vi = LayoutInflater.from(getContext());
	        
	        // Inflated without a parent, so the row's root layout params are not taken from a
	        // parent here.
	        convertView = vi.inflate(R.layout.row_cities, null);  
	    }  

	    City city = getItem(position);  
	
	    if (city == null) {
	    	
	    	return convertView;  
	    }
	    
	    TextView cityName = (TextView)convertView.findViewById(R.id.justifiedResultsAreaName);
	    TextView cityCount = (TextView)convertView.findViewById(R.id.justifiedResultsAreaCount);
	    
	    ImageView branchImage = (ImageView)convertView.findViewById(R.id.justifiedCityImageBranch);
	    ImageView atmImage = (ImageView)convertView.findViewById(R.id.justifiedCityImageATM);
	    ImageView depositImage = (ImageView)convertView.findViewById(R.id.justifiedCityImageDeposit);	    
	    
	    cityName.setText(city.getLabel());
	        
	    // The count is joined to an empty string, so setText gets the text form and not a resource
	    // id.
	    cityCount.setText("" + city.getSummary().getTotalCount());
	    
	    // Only branches of type Branch are counted for this icon; for example, a summary with two
	    // branches shows it and one with none hides it.
	    if(city.getSummary().branchCount(BranchType.Branch) > 0) {
	    	
	    	branchImage.setVisibility(View.VISIBLE);
	    }
	    else {
	    	
	    	branchImage.setVisibility(View.GONE);
	    }
	    
	    
	    if(city.getSummary().atmCount(AtmType.Atm) > 0) {
	    	
	    	atmImage.setVisibility(View.VISIBLE);
	    }
	    else {
	    	
	    	atmImage.setVisibility(View.GONE);
	    }
	    
	    
	    // Deposit machines are counted apart from plain ATMs, so a city with only deposit machines
	    // shows the deposit icon and hides the ATM icon.
	    if(city.getSummary().atmCount(AtmType.Deposit) > 0) {
	    	
	    	depositImage.setVisibility(View.VISIBLE);
	    }
	    else {
	    	
	    	depositImage.setVisibility(View.GONE);
	    }
	    
	    // Large cities get the bold font with a bold style, and others the regular font with a
	    // normal style.
	    if(city.isLargeCity()) {
	    	
	    	cityName.setTypeface(FontManager.getInstance().getBoldTypeface(), Typeface.BOLD);
	    	cityCount.setTypeface(FontManager.getInstance().getBoldTypeface(), Typeface.BOLD);
	    }
	    else {
	    
	    	cityName.setTypeface(FontManager.getInstance().getRegularTypeface(), Typeface.NORMAL);
	    	cityCount.setTypeface(FontManager.getInstance().getRegularTypeface(), Typeface.NORMAL);
	    }
	    
	    return convertView;  
	}  
}
