/*
 * Shows one square grid button whose type, 0 to 5, picks a localized label and icon, using the
 * same grid_item_view layout as the grid tiles. setupView runs from every constructor and reads
 * the type field, so only the three-argument constructor, which sets the type first, produces a
 * button other than type 0. A tap on the frame reports the type to the TypeClickListener given at
 * construction, and refreshLabel reloads the label text later.
 */
package lt.lanlelin.luminor.griditems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.custom.SquareRelativeLayout;
import lt.lanlelin.luminor.utils.FontManager;

public class GridTypeButton extends RelativeLayout implements View.OnClickListener {

    private static final boolean DEBUG = false;

    /**
     * Type values 0 to 5; any value outside this range keeps the layout's default label and icon.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_FOUR = 4;
    public static final int TYPE_FIVE = 5;

    private SquareRelativeLayout frame;

    private TextView label;
    private ImageView icon;

    /**
     * Null unless the three-argument constructor supplies it, in which case onClick does nothing.
     */
    private TypeClickListener listener;

    /**
     * Read by setupView, refreshLabel and onClick; nothing changes it after construction.
     */
    private int type = TYPE_DEFAULT;

    public GridTypeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView();
    }

    public GridTypeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView();
    }

    public GridTypeButton(Context context) {
        super(context);
        setupView();
    }

    /**
     * Assigns the type and listener before setupView so that the matching label and icon are
     * chosen.
     */
    public GridTypeButton(Context context, int type, TypeClickListener listener) {
        super(context);
        this.type = type;
        this.listener = listener;
        setupView();
    }

    private void setupView() {
        View view = View.inflate(getContext(), R.layout.grid_item_view, this);
        frame = (SquareRelativeLayout) view.findViewById(R.id.square_frame);
        frame.setBackgroundResource(R.drawable.eurockalio_frame_regular);
        // The frame, not this view, receives the taps, so onClick checks for the frame's id.
        frame.setOnClickListener(this);
        label = (TextView) view.findViewById(R.id.grid_item_label);
        icon = (ImageView) view.findViewById(R.id.grid_item_primary_icon);
        label.setTypeface(FontManager.getInstance().getRegularTypeface());
        switch (type) {
            case TYPE_DEFAULT:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.legitimacy_back_label));
                icon.setImageResource(R.drawable.eurockalio_legitimacy_back);
                break;
            case TYPE_ONE:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.legitimacy_center_label));
                icon.setImageResource(R.drawable.eurockalio_legitimacy_center);
                break;
            case TYPE_TWO:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.legitimacy_front_label));
                icon.setImageResource(R.drawable.eurockalio_legitimacy_front);
                break;
            case TYPE_THREE:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.legitimacy_phone_label));
                icon.setImageResource(R.drawable.eurockalio_legitimacy_phone);
                break;
            case TYPE_FOUR:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.legitimacy_web_label));
                icon.setImageResource(R.drawable.eurockalio_legitimacy_web);
                break;
            case TYPE_FIVE:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.legitimacy_passport_label));
                icon.setImageResource(R.drawable.eurockalio_legitimacy_passport);
                break;
        }
    }

    public void onSelectionChanged(boolean gainFocus, boolean isSelected) {
    }

    /**
     * Reloads the localized label for the stored type field and leaves the icon unchanged.
     */
    public void refreshLabel(int type) {
        switch (this.type) {
            case TYPE_DEFAULT:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.legitimacy_back_label));
                break;
            case TYPE_ONE:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.legitimacy_center_label));
                break;
            case TYPE_TWO:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.legitimacy_front_label));
                break;
            case TYPE_THREE:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.legitimacy_phone_label));
                break;
            case TYPE_FOUR:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.legitimacy_web_label));
                break;
            case TYPE_FIVE:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.legitimacy_passport_label));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the frame is registered with this listener, so the square_frame case is the only
        // one that acts.
        switch (v.getId()) {
            case R.id.square_frame:
                if (listener != null) {
                    listener.onTypeClicked(type);
                }
                break;
        }
    }

    /**
     * Receives the type value of the tapped button.
     */
    public interface TypeClickListener {
        void onTypeClicked(int type);
    }
}
