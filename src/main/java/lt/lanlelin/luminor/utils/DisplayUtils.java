/*
 * Lazily created singleton that reads screen density and size once init has been given a Context.
 * dpToPx and getMetrics use the metrics stored by init, so they need init to run first; the screen
 * size getters return 0 until then.
 */
package lt.lanlelin.luminor.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtils {

    private static final String LOG_TAG = "DisplayUtils";
    private static DisplayUtils instance;
    private Context context;
    private DisplayMetrics metrics;
    private Display display;
    private WindowManager windowManager;

    private DisplayUtils() { }

    public static DisplayUtils getInstance() {
        if (instance == null) {
            instance = new DisplayUtils();
        }
        return instance;
    }

    public int dpToPx(int dp){
        // Rounds to the nearest pixel; for example, 10 dp at density 2.75 gives 27.5, which rounds
        // to 28.
        return Math.round(dp * metrics.density);
    }

    public DisplayMetrics getMetrics() {
        return metrics;
    }

    @SuppressLint("NewApi")
    public int getScreenHeight() {
        int height = 0;
        if(windowManager != null){
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            // The size is read anew on every call rather than cached at init.
            display.getSize(size);
            height = size.y;
        }

        return height;
    }

    @SuppressLint("NewApi")
    public int getScreenWidth() {

        int width = 0;
        if(windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        }

        return width;
    }

    public void init(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        metrics = context.getResources().getDisplayMetrics();
        // Overwrites the metrics object obtained from the resources with the default display's
        // values.
        display.getMetrics(metrics);
    }

}
