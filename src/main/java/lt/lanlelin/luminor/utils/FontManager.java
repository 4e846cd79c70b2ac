/*
 * Lazily created singleton that loads the bold and regular font files from the app assets once, in
 * its constructor. Afterwards it hands out the same two Typeface objects. The first getInstance
 * call needs AppContext to be ready, since the assets are read there.
 */
package lt.lanlelin.luminor.utils;

import android.graphics.Typeface;

import lt.lanlelin.luminor.AppContext;

public class FontManager {

    private Typeface boldTypeface = null;
    private Typeface regularTypeface = null;
    private static FontManager instance = null;

    private FontManager(){
        this.boldTypeface = Typeface.createFromAsset(AppContext.getInstance().getAssets(),
                "fonts/ApercuPro-Bold.ttf");
        this.regularTypeface = Typeface.createFromAsset(AppContext.getInstance().getAssets(),
                "fonts/ApercuPro-Regular.ttf");
    }

    public static FontManager getInstance(){
        if(instance == null){
            instance = new FontManager();
        }
        return instance;
    }

    public Typeface getBoldTypeface() {
        return boldTypeface;
    }

    public Typeface getRegularTypeface() {
        return regularTypeface;
    }

}
