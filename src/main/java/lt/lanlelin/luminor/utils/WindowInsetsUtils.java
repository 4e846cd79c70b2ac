/*
 * Provides two static helpers for system-bar insets. One installs a listener that pads a view by
 * its system-bar and display-cutout insets. The other sums the top and bottom system-bar insets of
 * a window's decor view, and returns 0 when there is no window, decor view or root insets.
 */
package lt.lanlelin.luminor.utils;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class WindowInsetsUtils {

    /**
     * Applies the window insets padding to view
     *
     * @param view target view
     */
    public static void applyInsetsPadding(View view) {
        // The method reference runs on every insets dispatch to this view and replaces any
        // listener set on it before.
        ViewCompat.setOnApplyWindowInsetsListener(view, WindowInsetsUtils::padViewWithInsets);
    }

    /**
     * Returns system bars (statusbar and navigation bar) total height
     *
     * @return status bar and navigation bar height
     */
    public static int getSystemBarsHeight(Window window) {
        if (window == null) return 0;

        final View decorView = window.getDecorView();
        if (decorView == null) return 0;

        int insetsTop = 0;
        int insetsBottom = 0;

        // Below API 23 both insets stay 0, so the result is 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WindowInsets windowInsets = decorView.getRootWindowInsets();
            // getRootWindowInsets returns null while the decor view is not attached.
            if (windowInsets == null) return 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars());
                insetsTop = insets.top;
                insetsBottom = insets.bottom;
            } else {
                insetsTop = windowInsets.getSystemWindowInsetTop();
                insetsBottom = windowInsets.getSystemWindowInsetBottom();
            }
        }

        // For example, top 63 and bottom 126 give 189.
        return insetsTop + insetsBottom;
    }
    
    private static WindowInsetsCompat padViewWithInsets(View view, WindowInsetsCompat insets) {
        // With the two types combined, each side takes the larger of its system-bar and cutout
        // inset.
        androidx.core.graphics.Insets padded = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(padded.left, padded.top, padded.right, padded.bottom);
        // Returning CONSUMED stops these insets reaching child views, so they are not padded a
        // second time.
        return WindowInsetsCompat.CONSUMED;
    }
}
