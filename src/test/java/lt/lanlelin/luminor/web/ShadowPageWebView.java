package lt.lanlelin.luminor.web;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView, plus what it leaves out: the POST a screen hands the WebView, and the
 * title of the page a test says is shown.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {

    public String postedUrl;
    public String postedBody;
    public String title;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedBody = new String(postData);
    }

    @Implementation
    protected String getTitle() {
        return title;
    }
}
