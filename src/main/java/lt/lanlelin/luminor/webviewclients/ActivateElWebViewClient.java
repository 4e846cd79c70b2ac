package lt.lanlelin.luminor.webviewclients;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import java.util.Locale;

import app.constants.Endpoints;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.utils.CookieUtils;
import app.user.BuildConfig;
import app.user.AppUserSettings;

/**
 * WebViewClient instance used to handle EasyLogin activation.
 */
public class ActivateElWebViewClient extends WebViewClient {

	private static final String TAG = "ActivateELWebViewClient";
	private static final boolean VERBOSE_LOGGING = false;
	private static final boolean TRACE_LOGGING = false;


	/**
	 * Receives every navigation and error event. It is never null-checked, so it must not be null.
	 */
	private final ActivateElCallback callback;

	/**
	 * Distinguishes between major page load errors.
	 */
	private boolean errorReported = false;

	/**
	 * Retrives the callback this client's actions are received by
	 *
	 * @param callback The callback which will receive the client's actions
	 */
	public ActivateElWebViewClient(ActivateElCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, @NonNull HttpAuthHandler handler, String host, String realm) {
		// HTTP authentication requests are cancelled.
		handler.cancel();
	}

	/**
	 * Once errorReported is set, later finished pages are ignored: no title, login state, cookies
	 * or HTML hand-off. Nothing in this class clears the flag.
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		// If an error was reported already, let's exit immediately!
		if (errorReported) {
			return;
		}

		// The title is checked before the URL so a 401 page reports a load error and none of the
		// login side effects below run.
		String title = view.getTitle();

		// If error has been reported, don't process anymore, but just show the error.
		if (title != null && (title.contains("401") || title.contains("Unauthorized"))) {
			errorReported = true;
			callback.onLoadError();
			return;
		}

		// Locale.ENGLISH keeps lowercasing stable under locales such as Turkish, where "I" would
		// not map to "i".
		String loweredUrl = url.toLowerCase(Locale.ENGLISH);

		// Checking if settings or license page is loaded
		if (loweredUrl.contains("/settings/easyloginsettings") || loweredUrl.contains("/license/step1") || loweredUrl.contains("/license/step2")) {
			// Seems like user is logged in, so user can use app
			AppContext.getInstance().setLoggedIn(true);

			// Calling app logged in listener
			callback.onSettingsPageLoaded();

			// Resetting the first time activation flag
			AppUserSettings
					.getInstance()
					.setFirstTimeActivate(false);
		}

		// Getting the title of the page
		if (title != null && !title.contentEquals("") && !title.contains("http")) {
			// And showing it
			callback.showTitle(title);
		}

		// Cookies are saved after each page that passes the checks above, so the session outlives
		// this WebView.
		String cookies = CookieManager.getInstance().getCookie(url);
		CookieUtils.storeCookies(url, cookies, TAG, false, false);

		// Checking if this is the settings page
		if (url.toLowerCase()
							.contains("/settings/easyloginsettings")) {
			// Mode 1 marks the easy-login settings page. Every other page resets the mode to 0.
			callback.setSettingsMode(1); // 1 = settings page
		} else {
			callback.setSettingsMode(0);
		}

		// Passing the loaded HTML to the JavaScript interface
		view.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
	}

	/**
	 * Upon page load starting, let's check, if we hit an error.html page?
	 *
	 * @param view    The WebView that is initiating the callback.
	 * @param url     The url to be loaded.
	 * @param favicon The favicon for this page if it already exists in the
	 *                database.
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		String loweredUrl = url.toLowerCase(Locale.ENGLISH);

		// An error page stops loading and returns early, so onPageLoadStarted is not called for
		// it.
		if (loweredUrl.contains("error.html")) {
			errorReported = true;
			callback.onLoadError();
			view.stopLoading();
			return;
		}

		// If we can check and know, that this is a correct page, let's tell AppUserSettings, that this was the case!
		if (loweredUrl.contains("/authentication/mobile")) {
			// This only ever sets the flag to true and never clears it.
			AppUserSettings
					.getInstance()
					.setSkipPinCodeRequirement(true);
		}

		// If we get /auth/login url, let's ask for full login again!
		if (loweredUrl.contains("/auth/login")) {
			// Handling login page
			AppContext.getInstance().setLoggedIn(false);

			// Removing full login token cookie
			AppUserSettings
					.getInstance()
					.removeCookie("fullLoginSessionToken");

			// Notifying the login page listener
			callback.onLoginPageShown();
		}

		// Calling on page load started listener
		callback.onPageLoadStarted();
	}

	@Override
	@TargetApi(23)
	public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
		// The base implementation passes main-frame errors to the deprecated overload below, which
		// reports them. Sub-resource errors are not reported, so they do not block onPageFinished.
		super.onReceivedError(webView, request, error);
	}

	@Override
	public void onReceivedSslError(WebView view, @NonNull SslErrorHandler handler, SslError error) {
		// When the flag is off, the handler is cancelled and the load counts as a page error.
		if (BuildConfig.CONFIG_FLAG) {
			handler.proceed();
		} else {
			super.onReceivedSslError(view, handler, error);
			handler.cancel();

			errorReported = true;
			callback.onLoadError();
		}
	}

	/**
	 * Overriding URL loading, to handle "/home" link and external links.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		String loweredUrl = url.toLowerCase(Locale.ENGLISH);

		// If /home called upon a setup/easyLogin flow
		if (loweredUrl.contains("/home")) {
			// Any URL containing "/home", even inside a longer path, ends the flow. The flag makes
			// onPageFinished ignore the aborted page.
			errorReported = true;

			callback.onHomePageShown();

			return true;
		} else if (!isIbHost(loweredUrl)) {
			// Only URLs whose host is the IB host or one of its subdomains stay in the WebView.
			// Other URLs go to openLink, and returning true keeps them out of this view.
			callback.openLink(url);

			return true;
		}

		return false;
	}

	private static boolean isIbHost(String url) {
		String host = Uri.parse(url).getHost();
		String ibHost = Endpoints.getIbHost().toLowerCase(Locale.ENGLISH);
		return host != null && (host.equals(ibHost) || host.endsWith("." + ibHost));
	}

	/**
	 * Before API 23 errors arrive only through this overload.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// If we get an error! Old handler!
		errorReported = true;
		callback.onLoadError();
	}

	/**
	 * Callback this client's actions are communicated by.
	 */
	public interface ActivateElCallback {
		/**
		 * Shows the title
		 *
		 * @param title page title
		 */
		void showTitle(String title);

		/**
		 * Called when load error occurred.
		 */
		void onLoadError();

		/**
		 * Called when some link is clicked.
		 */
		void openLink(String url);

		/**
		 * Called when page starts loading.
		 */
		void onPageLoadStarted();

		/**
		 * Called when settings page is loaded.
		 */
		void onSettingsPageLoaded();

		/**
		 * Called when login page is shown.
		 */
		void onLoginPageShown();

		/**
		 * Called when home page is shown.
		 */
		void onHomePageShown();

		/**
		 * Called when the session has ended.
		 */
		void onSessionEnded();

		/**
		 * Called for controlling menu item visibility on settings page.
		 *
		 * @param settingsMode settings mode
		 */
		void setSettingsMode(int settingsMode);
	}
}
