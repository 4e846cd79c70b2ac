/*
 * Checks that three resource ids written as numbers in the app's code still resolve to the
 * expected string, view id name and animation type, so a resource change that renumbers them fails
 * here.
 */
package lt.lanlelin.luminor;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinnedResourcesTest {

    @Test
    public void numericIdsInTheCodeResolveToTheirResources() {
        Context context = RuntimeEnvironment.getApplication();
        // ActivitySplash's deep-link prefix, MainFragment's first tile, CurrencyExchangeFragment's swap animation.
        assertEquals("/app", context.getString(2131689893));
        assertEquals("frame_uninstall", context.getResources().getResourceEntryName(2131296553));
        assertEquals(RotateAnimation.class, AnimationUtils.loadAnimation(context, 2130771995).getClass());
    }
}
