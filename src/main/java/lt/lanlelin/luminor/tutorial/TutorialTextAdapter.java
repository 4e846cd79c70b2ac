/*
 * Shows each tutorial text in its own row, reusing recycled rows and giving position 0 the bold
 * typeface.
 */
package lt.lanlelin.luminor.tutorial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.utils.FontManager;

/**
 * The tutorial's list: its first text is the heading, the others are the steps.
 */
public class TutorialTextAdapter extends ArrayAdapter<String> {

    public TutorialTextAdapter(Context context, List<String> texts) {
        super(context, R.layout.tutorial_list_row, texts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused instead of inflating a new one.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.tutorial_list_row, parent, false);
        TextView text = row.findViewById(R.id.tutorial_row_text);
        text.setText(getItem(position));
        // Set on every call, because a recycled row may still carry the bold face of the heading.
        text.setTypeface(position == 0 ? FontManager.getInstance().getBoldTypeface()
                : FontManager.getInstance().getRegularTypeface());
        return row;
    }
}
