/*
 * Adapts a string list for a spinner whose last entry is a hint that getCount keeps out of the
 * list, and draws both the selected view and the drop-down rows in one bold typeface fetched once
 * per adapter.
 */
package lt.lanlelin.luminor.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import lt.lanlelin.luminor.utils.FontManager;

import java.util.List;

public class HintSpinnerAdapter extends ArrayAdapter<String> {

	List<String> items;
	Typeface typeface = FontManager.getInstance().getBoldTypeface();

	public HintSpinnerAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
		this.items = objects;
	}

	/**
	 * Example: three strings give a count of 2, so only positions 0 and 1 are listed; the list
	 * needs at least one entry.
	 */
	@Override
	public int getCount() {
		// the last item is the hint and is not listed
		return items.size() - 1;
	}

	@Override
	public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
		TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
		tv.setTypeface(typeface);
		return tv;
	}

	@NonNull
	@Override
	public View getView(int index, View view, @NonNull ViewGroup parent) {
		TextView tv = (TextView) super.getView(index, view, parent);
		tv.setTypeface(typeface);
		return tv;
	}
}
