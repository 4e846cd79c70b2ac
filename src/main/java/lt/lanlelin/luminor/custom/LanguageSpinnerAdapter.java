/*
 * Adapts FlaggedKey entries for a language spinner and uses each entry's enabled flag as the
 * selection mark. setSelectedPosition rewrites the flags and refreshes the views, getDropDownView
 * shows a check on the flagged row, and getSelectedName reads the flagged key back.
 */
package lt.lanlelin.luminor.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.payment.FlaggedKey;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.utils.FontManager;

import java.util.List;

public class LanguageSpinnerAdapter extends ArrayAdapter<FlaggedKey> {

    private final List<FlaggedKey> items;
    private final Context context;

    public LanguageSpinnerAdapter(Context context, int textViewResourceId, List<FlaggedKey> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
    }

    /**
     * Returns the key of the last enabled entry, or the fixed default name if no entry is enabled.
     */
    public String getSelectedName() {
        String name = "Lietuvių";
        for (FlaggedKey item : items) {
            if (item.isEnabled())
                name = item.getKey();
        }
        return name;
    }

    /**
     * Enables the entry at position and disables every other one, then notifies so the drop-down
     * check marks redraw; with a non-empty list a null position throws when unboxed for the
     * comparison.
     */
    public void setSelectedPosition(Integer position) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setEnabled(i == position);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        FlaggedKey item = items.get(position);

        LayoutInflater inflater = LayoutInflater.from(context);
        // A new row is inflated on each call instead of reusing convertView, so the check mark
        // always follows the current flag.
        View v = inflater.inflate(R.layout.language_spinner_item_dropdown, null);

        TextView tv = v.findViewById(R.id.text);
        ImageView check = v.findViewById(R.id.checkImageView);
        tv.setText(item.getKey());
        tv.setTypeface(FontManager.getInstance().getRegularTypeface(), Typeface.NORMAL);

        if (item.isEnabled())
            check.setVisibility(View.VISIBLE);
        else
            check.setVisibility(View.INVISIBLE);

        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FlaggedKey item = items.get(position);

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.language_spinner_item, null);

            TextView tv = convertView.findViewById(R.id.textItem);
            tv.setText(item.getKey());
        }

        return convertView;
    }
}
