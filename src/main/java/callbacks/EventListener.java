package callbacks;

/**
 * The host of a web page screen: the page's titles, its end after an error, the session's
 * changes, the login page and the page's close.
 */
public interface EventListener {
    void onEvent(String title, String subtitle);

    void onFinish();

    void onStart2();

    void onPause2();

    void onClose();
}
