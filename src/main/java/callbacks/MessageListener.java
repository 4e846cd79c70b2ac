package callbacks;

/**
 * The host of MessageDialogFragment: told the action of the button the user chose.
 */
public interface MessageListener {
    void onMessage(String action);
}
