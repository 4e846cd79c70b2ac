package lt.lanlelin.luminor.tutorial;

import androidx.viewpager.widget.ViewPager;

import java.util.concurrent.atomic.AtomicReference;

public class PagerSyncListener implements ViewPager.OnPageChangeListener {

    private final AtomicReference<ViewPager> activePager;
    private ViewPager masterPager;
    private ViewPager followerPager;
    private int lastPosition = -1;
    private float scrollRemainder;

    public PagerSyncListener(ViewPager masterPager, ViewPager followerPager, AtomicReference<ViewPager> activePager) {
        this.masterPager = masterPager;
        this.followerPager = followerPager;
        this.activePager = activePager;
    }

    /*
     * Called while the master pager scrolls; mirrors its scroll position on the
     * follower pager.
     */
    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        if (activePager.get() == followerPager) {
            //user is dragging the follower, don't sync
            return;
        }

        if (lastPosition == -1) {
            lastPosition = position;
        }

        //force sync position
        final float ratio = (float) followerPager.getWidth() / masterPager.getWidth();

        final float scaledX = masterPager.getScrollX() * ratio + scrollRemainder;

        //treat scrollto as int, remainder calc
        int scrollXInt = (int) (scaledX < 0 ? Math.ceil(scaledX) : Math.floor(scaledX));
        scrollRemainder = scaledX - scrollXInt;
        if (lastPosition != masterPager.getCurrentItem()) {
            followerPager.setCurrentItem(masterPager.getCurrentItem(), false);
        }
        followerPager.scrollTo(scrollXInt, 0);
    }

    /*
     * Called when the scroll state changes. Useful for discovering when the user
     * begins dragging, when the pager is automatically settling to the current
     * page, or when it is fully stopped/idle.
     */
    @Override
    public void onPageScrollStateChanged(final int state) {
        //user is dragging, will ignore when follower is dragged
        if (activePager.get() == followerPager) {
            return;
        }
        switch (state) {
            case ViewPager.SCROLL_STATE_DRAGGING:
                if (activePager.get() == null) {
                    activePager.set(masterPager);
                }
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                if (lastPosition != followerPager.getCurrentItem()) {
                    followerPager.setCurrentItem(masterPager.getCurrentItem(), false);
                }
                break;
            case ViewPager.SCROLL_STATE_IDLE:
                activePager.set(null);
                followerPager.setCurrentItem(masterPager.getCurrentItem(), false);
                lastPosition = -1;
                break;
            default:
                break;
        }
    }

    /*
     * This method will be invoked when a new page becomes selected.
     */
    @Override
    public void onPageSelected(final int position) {
        // noop
    }

}
