package lt.lanlelin.luminor.activities;

/**
 * The PIN screen as the home-screen widget opens it: the same screen and extras
 * (INTENT_FROM_WIDGET, INTENT_FROM_WIDGET_NOT_ACTIVATED); after the PIN it fetches the balance
 * for the widget and closes.
 */
public class WidgetPINCodeActivity extends PINCodeActivity {
}
