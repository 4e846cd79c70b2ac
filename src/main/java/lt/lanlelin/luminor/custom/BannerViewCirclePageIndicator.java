package lt.lanlelin.luminor.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The banner carousel's dots: a CirclePageIndicator that takes the current page from the
 * carousel when refreshed.
 */
public class BannerViewCirclePageIndicator extends CirclePageIndicator {

    public interface PageIndicatorCaller {
        int getCurrentBannerPos();
    }

    private PageIndicatorCaller bannerCaller;

    public BannerViewCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCaller(PageIndicatorCaller caller) {
        this.bannerCaller = caller;
    }

    @Override
    public void refresh() {
        if (bannerCaller != null) {
            setCurrentItem(bannerCaller.getCurrentBannerPos());
        } else {
            super.refresh();
        }
    }
}
