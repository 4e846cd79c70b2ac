/*
 * Keeps its own error text instead of TextView's built-in error icon and shows it as white text on
 * a coloured label in a PopupWindow. The popup is anchored below the view and shifted sideways by
 * xOffset pixels. Each setError replaces any popup already shown, and detaching the view from its
 * window dismisses it.
 */
package lt.lanlelin.luminor.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A label that shows its error as a popup below itself, moved sideways by the x offset.
 */
public class CustomTextView extends TextView {

    private CharSequence error;
    private int xOffset;
    private PopupWindow errorPopup;

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setXOffset(int xOffset) {
        // Only the next setError uses this value; a popup that is already showing keeps its old
        // position.
        this.xOffset = xOffset;
    }

    @Override
    public CharSequence getError() {
        return error;
    }

    /**
     * Null hides the popup.
     */
    @Override
    public void setError(CharSequence error) {
        this.error = error;
        // Closing the old popup first keeps at most one popup open at a time.
        if (errorPopup != null) {
            errorPopup.dismiss();
            errorPopup = null;
        }
        if (error != null) {
            TextView text = new TextView(getContext());
            text.setText(error);
            text.setTextColor(Color.WHITE);
            text.setBackgroundColor(0xFF3B2A6E);
            // These padding values are raw pixels, not dp.
            text.setPadding(16, 12, 16, 12);
            errorPopup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            errorPopup.showAsDropDown(this, xOffset, 0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Any popup still showing is closed when the view leaves its window, so a later setError
        // starts from no popup.
        if (errorPopup != null) {
            errorPopup.dismiss();
            errorPopup = null;
        }
        super.onDetachedFromWindow();
    }
}
