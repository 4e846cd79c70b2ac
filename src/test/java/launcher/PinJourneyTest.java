package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.user.AppUserSettings;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.activities.PINCodeActivity;

/**
 * J2 from the app's start: an activated device's PIN opens the home grid with its customer and
 * quick balance (J4); wrong PINs are refused until the stand-in blocks the device, whose next start
 * shows the blocked panel.
 */
@RunWith(RobolectricTestRunner.class)
public class PinJourneyTest {

    @After
    public void forget() {
        Returning.forget();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void pinOpensHomeWithTheCustomerAndTheQuickBalance() throws Exception {
        String uid = Returning.freshUid();
        Returning.activate(uid);
        MainActivity main = Returning.homeAfterPin(uid);

        AppJourney.await(() -> text(main.getWindow().getDecorView(), R.id.menu_list_title).equals("Rasa Naujokė"));
        AppJourney.await(() -> AppUserSettings.getInstance().getCustomers().size() == 1
                && "3001".equals(AppUserSettings.getInstance().getCustomers().get(0).get("id")));

        View balance = main.findViewById(R.id.frame_card_balance);
        balance.performClick();
        AppJourney.await(() -> text(balance, R.id.balances_amount).equals("250.00"));
        assertEquals("EUR", text(balance, R.id.balances_caption));
    }

    @Test
    public void wrongPinsAreRefusedUntilTheDeviceIsBlocked() throws Exception {
        String uid = Returning.freshUid();
        Returning.activate(uid);
        Returning.user(uid, true);
        AppJourney journey = new AppJourney().launch();
        PINCodeActivity pin = journey.until(PINCodeActivity.class);

        Returning.type(pin, "9999");
        Returning.pass(1500);
        assertTrue(pin.findViewById(R.id.numpad_panel).isShown());
        assertFalse(pin.isFinishing());
        Returning.type(pin, "9999");
        Returning.pass(1500);
        Returning.type(pin, "9999");
        AppJourney.await(() -> pin.findViewById(R.id.activation_panel).isShown());
        assertFalse(pin.findViewById(R.id.numpad_panel).isShown());

        PINCodeActivity blocked = new AppJourney().launch().until(PINCodeActivity.class);
        AppJourney.await(() -> blocked.findViewById(R.id.activation_panel).isShown());
        assertTrue(!blocked.findViewById(R.id.numpad_panel).isShown());
        assertEquals(2, AppUserSettings.getInstance().getUserElStatus());
    }
}
