package app.payment;

/**
 * EventBus event: a push message's callback URL for the running main screen.
 */
public class TokenHolder {

    private final String url;

    public TokenHolder(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
