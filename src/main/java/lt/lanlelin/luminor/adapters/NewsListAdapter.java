/*
 * Feeds a news list that shows saved news records from the local database, filtered as all, RSS or
 * Facebook, in pages. A load method fills the adapter with the first sixteen records plus a
 * load-more sentinel. When the list draws the sentinel, getView starts a one-second delay that
 * ends by calling loadPage on the UI thread, which adds up to fifteen more records. The radio
 * buttons call the same load methods, and sortMode records which one ran last. Each source is read
 * from the database once and then cached in its own field.
 */
package lt.lanlelin.luminor.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.database.DatabaseHandler;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.utils.FontManager;
import app.payment.ContactRecord;

public class NewsListAdapter extends ArrayAdapter<ContactRecord> implements RadioGroup.OnCheckedChangeListener {
	
	/**
	 * A single shared placeholder; getView and loadPage find it by identity, never by its content.
	 */
	private static final ContactRecord loadMoreItem = new ContactRecord() {};

	private Activity activity;
	
	/**
	 * The same list object the caller passes in, so the load methods clear and refill the caller's
	 * list as well.
	 */
	private List<ContactRecord> items;
	
	private LinearLayout rowLayout;
	
	private TextView titleView;
	private TextView dateView;
	private TextView summaryView;
	
	private ImageView imageView;
	
	private ProgressBar progressBar;
	
	private List<ContactRecord> allItems;
	private List<ContactRecord> facebookItems;
	private List<ContactRecord> rssItems;
	
	private RadioGroup radioGroup;
	private RadioButton allButton;
	private RadioButton facebookButton;
	private RadioButton rssButton;
	
	/**
	 * 0 means all news, 1 RSS and 2 Facebook, as set by the load methods; -1 until one of them has
	 * run.
	 */
	private int sortMode = -1;
	/**
	 * When true, position 0 is the radio header and each load method puts a blank record at the
	 * front of items to hold its place; the constructor sets it to false.
	 */
	private boolean showLoadMore = false;
	
	/**
	 * Remembered so that a rebuilt header shows the same button as checked.
	 */
	private int checkedId = R.id.radioButtonAll;
	
	/**
	 * True from the moment the load-more row starts its thread until that thread's page is loaded,
	 * so repeated layout passes start no second load.
	 */
	private boolean pageLoading = false;
	
	
	@Override	
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		// Only changes from the news radio group reload the list; the chosen id is stored first so
		// the next header built keeps it.
		if(group.getId() == R.id.radioNews) {

			this.checkedId = checkedId;
			
			switch(checkedId) {
			
				case R.id.radioButtonAll:
					
					loadAll();
					break;
					
				case R.id.radioButtonFacebook:	
				
					loadFacebook();
					break;
				
				case R.id.radioButtonRSS:
				
					loadRss();
					break;
			}
		}
	}
	
	
	public NewsListAdapter(Activity activity, int textViewResourceId) {  
	    
		super(activity, textViewResourceId);
		
		this.activity = activity;
	}

	public NewsListAdapter(Activity activity, int textViewResourceId, List<ContactRecord> items, int sortMode, boolean sort) {  
	    
		// The parent starts with at most the first fifteen records; for example, forty records
		// give fifteen plus the sentinel.
		super(activity, textViewResourceId, new ArrayList<ContactRecord>(items.subList(0, items.size() < 15 ? items.size() : 15)));
		
		this.activity = activity;
		
		if(getCount() < items.size()) {
			
			add(loadMoreItem);
			notifyDataSetChanged();
		}
		
		this.items = items;
		this.sortMode = sortMode;
		this.showLoadMore = false;
		
		// Without sorting, RSS is loaded whatever sortMode says. With sorting, a sortMode other
		// than 0, 1 or 2 runs no load and keeps the first page built above. Either load method
		// clears that page and refills the adapter from the database.
		if(!sort) {
		
			loadRss();
		}
		else {
			
			switch(sortMode) {
				
				case 0:
					
					loadAll();
					break;
					
				case 1:
					
					loadRss();
					break;
					
				case 2:
					
					loadFacebook();
					break;
			}
			
		}
	}
	
	/**
	 * Static accessor used from the anonymous runnables in getView to reach the activity.
	 */
	static Activity getActivity(NewsListAdapter adapter) {
		
		return adapter.activity;
	}
	
	public int getSortMode() {
		
		return sortMode;
	}
	
	
	/**
	 * Expects the current count including the sentinel, so perPage - 1 is the number of records
	 * shown and the next slice starts there. For example, with 40 records shown as 16 plus
	 * sentinel, loadPage(17) adds indices 16 to 30; then loadPage(32) adds 31 to 39, and the count
	 * reaches 40, so no new sentinel is added.
	 */
	public void loadPage(int perPage) {
		
		int rangeEnd = perPage + 14;
		
		if(rangeEnd >= items.size()) {
			
			rangeEnd = items.size();
		}
		
		List<ContactRecord> itemList = new ArrayList<ContactRecord>(items.subList(perPage - 1, rangeEnd));
		
		remove(NewsListAdapter.loadMoreItem);
		notifyDataSetChanged();
		
		int listSize = itemList.size();
		
		// An empty slice still removes the sentinel; for example, five records shown with the
		// sentinel call loadPage(6), get subList(5, 5) and leave only the five rows.
		if(listSize == 0) 
			return;
			
		for(int i = 0; i < listSize; i++) {
			
			add(itemList.get(i));
		}
		
		notifyDataSetChanged();
		
		if(getCount() < items.size()) {

			add(loadMoreItem);
			notifyDataSetChanged();
		}
		
	}
	
	@SuppressLint("InflateParams")
	public View createLoadMoreView() {
		
		LayoutInflater li = LayoutInflater.from(getContext());
		
        final View vi = li.inflate(R.layout.load_more_view, null);
		
 
		return vi;
	}
	
	private View buildRadioHeader(View convertView, int position) {
		
		// A new header is inflated on every call; convertView and position are not used.
		RelativeLayout headerRadioGroup = (RelativeLayout)View.inflate(getContext(), R.layout.header_newslist, null);
		
		radioGroup = (RadioGroup)headerRadioGroup.findViewById(R.id.radioNews);
		
		radioGroup.check(checkedId);
		
		allButton = (RadioButton)headerRadioGroup.findViewById(R.id.radioButtonAll);
		rssButton = (RadioButton)headerRadioGroup.findViewById(R.id.radioButtonRSS);
		facebookButton = (RadioButton)headerRadioGroup.findViewById(R.id.radioButtonFacebook);
		
		allButton.setTypeface(FontManager.getInstance().getBoldTypeface());
		rssButton.setTypeface(FontManager.getInstance().getBoldTypeface());
		facebookButton.setTypeface(FontManager.getInstance().getBoldTypeface());
		
		// The listener is set after check(checkedId), so that first check does not trigger a
		// reload.
		radioGroup.setOnCheckedChangeListener(this);
		
		// Checking the button for sortMode runs after the listener is set, so it can call
		// onCheckedChanged and reload the list.
		switch(sortMode) {
		
			case 0:
				
				allButton.setChecked(true);
				break;
				
			case 1:	
			
				rssButton.setChecked(true);
				break;
			
			case 2:
			
				facebookButton.setChecked(true);
				break;
		}
		
		return headerRadioGroup;
	}
	

	private void loadAll() {
		
		// Empties both the adapter and the backing list before refilling from the cache or the
		// database.
		clear();
		
		items.clear();
		
		// The handler is created even when the cached list is reused and no query runs.
		DatabaseHandler db = new DatabaseHandler(getContext());
		
		// The first call queries news in the current app language and caches it, so a later
		// language change is not seen by this adapter.
		if(allItems == null) {
			
			allItems = db.getNewsByLanguage(AppContext.getInstance().getLanguageCode());
			
			items.addAll(allItems);
		}
		else {
			
			items.addAll(allItems);
		}
		
		sortMode = 0;
		
		if(showLoadMore) {
			
			ContactRecord rec1 = new ContactRecord();
			
			items.add(0, rec1);
		}
		
		int i = 0;
		
		// Adds records up to and including index 15, so at most sixteen rows come before the
		// sentinel.
		for(ContactRecord rec : items) {
			
			add(rec);
			
			if(i == 15)
				break;
			
			i++;
		}

		// The sentinel is added whenever there are two or more records, even if all of them are
		// already shown; loadPage then removes it.
		if(items.size() > 1)
			add(NewsListAdapter.loadMoreItem);
		
		notifyDataSetChanged();
	}
	
	/**
	 * Same steps as loadAll, but for records from the "rss" source, with sortMode set to 1.
	 */
	private void loadRss() {
	
		clear();
		
		items.clear();
		
		DatabaseHandler db = new DatabaseHandler(getContext());
		
		if(rssItems == null) {
			
			rssItems = db.getNewsBySource("rss", AppContext.getInstance().getLanguageCode());
			
			items.addAll(rssItems);
		}
		else {
			
			items.addAll(rssItems);
		}
		
		sortMode = 1;
		
		if(showLoadMore) {
			
			ContactRecord rec1 = new ContactRecord();
			
			items.add(0, rec1);
		}

		int i = 0;
		
		for(ContactRecord rec : items) {
			
			add(rec);
			
			if(i == 15)
				break;
			
			i++;
		}

		if(items.size() > 1)
			add(NewsListAdapter.loadMoreItem);
		
		notifyDataSetChanged();
	}
	
	/**
	 * Same steps as loadAll, but for records from the "facebook" source, with sortMode set to 2.
	 */
	private void loadFacebook() {
		
		clear();
		
		items.clear();
		
		DatabaseHandler db = new DatabaseHandler(getContext());
		
		if(facebookItems == null) {
			
			facebookItems = db.getNewsBySource("facebook", AppContext.getInstance().getLanguageCode());
			
			items.addAll(facebookItems);
		}
		else {
			
			items.addAll(facebookItems);
		}
		
		sortMode = 2;
		
		if(showLoadMore) {
			
			ContactRecord rec1 = new ContactRecord();
			
			items.add(0, rec1);
		}
		
		int i = 0;
		
		for(ContactRecord rec : items) {
			
			add(rec);
			
			if(i == 15)
				break;
			
			i++;
		}

		if(items.size() > 1)
			add(NewsListAdapter.loadMoreItem);
		
		notifyDataSetChanged();
	}
	
	
	@SuppressLint("NewApi")
	@Override  
	public View getView(final int position, View convertView, ViewGroup parent) {  
	    
		String removedText = "";
		
		
		// With the header on, position 0 is the blank front record and is drawn as the radio
		// header.
		if(position == 0 && showLoadMore)
			return buildRadioHeader(convertView, position);
		
		// Showing the sentinel starts a thread, unless one is already waiting, that waits one
		// second, then loads the next page on the UI thread.
		if (getItem(position) == loadMoreItem) {
			
			if (pageLoading)
				return createLoadMoreView();
			
			pageLoading = true;
			
	    	new Thread(new Runnable() {
	    		
	    		@Override
	    		public void run() {

	    			try {
	    				
	    				Thread.sleep(1000);
	    				
	    				// Paging runs on the UI thread because loadPage changes the adapter's
	    				// data.
	    				getActivity(NewsListAdapter.this).runOnUiThread(new Runnable() {
	    					
	    					@Override
	    					public void run() {

	    						pageLoading = false;
	    						// The flag is cleared before loading, so if the new page ends with
	    						// a sentinel, its next draw can start another load.
	    						loadPage(getCount());
	    					}
	    				});
	    			} 
	    			catch (Exception e) {
	    				
	    			}
	    		}
	    	}).start();
	    	
	    	return createLoadMoreView();
		} 
		
		ContactRecord contact = getItem(position);
		
		// Records whose state is "rss" or "facebook" get a built row. Any other record returns
		// convertView unchanged.
		if(contact.getState().equals("rss") || contact.getState().equals("facebook")) {
			
	    	// Every news row is inflated fresh, so convertView is never reused for these rows.
	    	rowLayout = (LinearLayout)View.inflate(getContext(), R.layout.row_news, null);
	    	
	    	titleView = (TextView) rowLayout.findViewById(R.id.newsTitle);
			titleView.setTypeface(FontManager.getInstance().getRegularTypeface());
			
			dateView = (TextView) rowLayout.findViewById(R.id.newsDate);
			dateView.setTypeface(FontManager.getInstance().getRegularTypeface());
			
			summaryView = (TextView) rowLayout.findViewById(R.id.newsDescription);
			summaryView.setTypeface(FontManager.getInstance().getRegularTypeface());

			
			imageView = (ImageView) rowLayout.findViewById(R.id.newsImage);
			
	        // Title, date and summary are read from the record's first name, phone and email
	        // fields.
	        if(titleView != null)
	        	titleView.setText(Html.fromHtml(contact.getFirstName()));
			
			
			if(dateView != null)
				dateView.setText(Html.fromHtml(contact.getPhone()));
			
			
			// A Facebook post has no description.
			if(summaryView != null && contact.getEmail() != null) {
				
				removedText = Html.fromHtml(contact.getEmail()).toString();
				
				// Cuts the summary to about 100 visible characters and keeps its HTML markup for
				// display.
				String ellText = ellipsize(removedText, contact.getEmail(), 100);
				
				summaryView.setText(Html.fromHtml(ellText));
			}
			
			return rowLayout;
		}
	    
		
	    return convertView;  
	}  

	/**
	 * Widens the limit by the length of the markup, so that the limit counts visible characters.
	 * For example, "<b>Hello</b> world again" (24 characters, 17 visible) with limit 10 gives a
	 * length of 17. The first 17 characters are "<b>Hello</b> worl"; cutting at the last space
	 * gives "<b>Hello</b>...".
	 */
	private String ellipsize(String strippedHtml, String unstripped, int limit) {
		
		int ellipsizeString = unstripped.length() - strippedHtml.length();
		
		int length = (limit + ellipsizeString);
		
		if(unstripped.length() > length) {
			
			unstripped = unstripped.substring(0, length);
			
			int lastSpace = unstripped.lastIndexOf(' ');
			
			// Cutting back to the last space avoids ending inside a word; with no space after
			// index 0, the hard cut stays.
			if(lastSpace > 0)
				unstripped = unstripped.substring(0, lastSpace);
		    
			unstripped += "...";
		}
		
		return unstripped;
	}
}
