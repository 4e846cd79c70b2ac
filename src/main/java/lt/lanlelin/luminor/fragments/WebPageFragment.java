/*
 * Hosts a WebView that loads a callback page built from the arguments, with default cookies, as a
 * GET or POST, and forwards page events to the host activity's EventListener. PageWebViewClient
 * calls back into the PageListener methods. A WebChromeClient watches progress, fading the page
 * out when a load starts and back in after a short ProgressHideTask delay once it finishes.
 * JavaScript sees two objects: HTMLOUT, which takes page HTML and extracts a subtitle, and
 * Android, an AndroidBridge. The first load starts 500 ms after the view is created.
 */
package lt.lanlelin.luminor.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.net.HttpCookie;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.constants.Endpoints;
import app.user.AppUserSettings;
import callbacks.EventListener;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.custom.ToastHelper;
import lt.lanlelin.luminor.fragments.base.BaseFragment;
import lt.lanlelin.luminor.utils.CookieUtils;
import lt.lanlelin.luminor.utils.ErrorLogger;
import lt.lanlelin.luminor.utils.WebUtils;
import lt.lanlelin.luminor.web.AndroidBridge;
import lt.lanlelin.luminor.webviewclients.PageWebViewClient;

/**
 *	Page web container, implements communication with android bridge
 */
public class WebPageFragment extends BaseFragment implements PageWebViewClient.PageListener {

	// Debug / utility
	private static final boolean DEBUG = false;
	private static final String LOG_TAG = "h";
	
	// Layout
	private View rootView;
	private WebView webView;
	private ProgressBar loadingBar;
	
	// Animations
	private Animation progressFadeIn;
	private Animation progressFadeOut;
	
	private Animation webFadeIn;
	private Animation webFadeOut;

	// Hide progress task
	private ProgressHideTask pendingTask = null;
	private long firstProgressTime = 0;
	
	// Fragment is suspended flag
	private boolean isSuspended;
	
	// Page parameters
	private String title = "";
	private String subtitle = "";
	private String url = "";
	private String postParams;
	private String httpMethod;
	
	/**
	 * isFirstPage skips the fade-out on the first load; taskCancelled marks a start that arrives
	 * before the page has faded back in; loadComplete lets each load's start and finish be handled
	 * once; hasError blocks progress handling and repeat error toasts.
	 */
	private boolean isFirstPage = true;
	private boolean taskCancelled = false;
	private boolean loadComplete = true;
	private boolean hasError = false;
	private boolean easyLoginCallback = false;
	
	/**
	 * The host activity, set in onAttach; the page events below assume it is non-null.
	 */
	private EventListener listener;
	
	// Reads fragment arguments
	private void readArguments() {
		
		Bundle args = getArguments();
		if (null == args) { return; }
		
		if (args.containsKey("b2b_callback")) {
			url = Endpoints.MOBILE_BASE_URL + "/" + args.getString("b2b_callback");
			postParams =  args.getString("b2b_params");
			httpMethod =  args.getString("b2b_http_method");
			easyLoginCallback = args.getBoolean("b2b_callback_easy_login");
		}
	}

	
	/**
	 * The animations chain together. The start of webFadeOut fades the progress bar in, and its
	 * end hides the page. The start of webFadeIn fades the bar out and shows the page, and the end
	 * of progressFadeOut removes the bar.
	 */
	private void setupAnimations() {
		
		Context context = getActivity().getApplicationContext();
		
		progressFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		progressFadeIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) { }

			@Override
			public void onAnimationRepeat(Animation animation) { }

			@Override
			public void onAnimationStart(Animation animation) {
				loadingBar.setVisibility(View.VISIBLE);
			}
		});
		
		progressFadeIn.setDuration(1000);
		
		progressFadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		progressFadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				loadingBar.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) { }

			@Override
			public void onAnimationStart(Animation animation) { }
		});
		
		progressFadeOut.setDuration(500);
		
		webFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		webFadeIn.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				loadingBar.startAnimation(progressFadeOut);
				webView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) { }
		});
		
		webFadeIn.setDuration(1000);
		
		webFadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		webFadeOut.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				loadingBar.startAnimation(progressFadeIn);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) {
				webView.setVisibility(View.INVISIBLE);
			}
		});
		
		webFadeOut.setDuration(500);
	}
	
	@SuppressLint("NewApi")
	private void initViews() {
		
		webView = (WebView)rootView.findViewById(R.id.pageWebView);
		loadingBar = (ProgressBar)rootView.findViewById(R.id.pageWebProgress);
		
		// Gives the WebView the fragment background colour, so a blank page matches the screen
		// behind it.
		int backgroundColor = ContextCompat.getColor(getContext(), R.color.fragment_bg);
		webView.setBackgroundColor(backgroundColor);
	}
	
	/**
	 * Waits 100 ms off the UI thread, then fades the page in on the UI thread. After cancel,
	 * AsyncTask calls onCancelled instead of onPostExecute, so the fade-in is skipped.
	 */
	private class ProgressHideTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onCancelled() {
			pendingTask = null;
		}

		@Override
		protected void onPreExecute() { }

		@Override
		protected Void doInBackground(Void... params) {

			try {
				Thread.sleep(100);
			} catch (Exception e) {
				ErrorLogger.getInstance().logError(e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {

			pendingTask = null;
			webView.startAnimation(WebPageFragment.this.webFadeIn);
			// Resets taskCancelled so the next load start fades the page out again.
			taskCancelled = false;
		}
	}
	
	// Loads web page with cookies
	private void loadWebPage() {
		
		// Nothing to load without a request method
		if (null == httpMethod) { return; }
		
		// Clearing cookies
		WebUtils.getInstance().clearAllCookies(webView);
		
		// Cookies are cleared and the default set is applied before the request, so every load
		// starts from the same cookie state.
		List<HttpCookie> cookies = CookieUtils.getDefaultCookies();
		
		WebUtils.logDebug(DEBUG, LOG_TAG, "Setting cookies for B2B URL");
		WebUtils.getInstance().applyCookies(webView, url, cookies, easyLoginCallback);
		
		// The method check ignores case. GET appends postParams as the query string; anything else
		// POSTs the params' bytes in the platform default charset, or an empty body.
		if (httpMethod.toLowerCase().equals("get")) {
			webView.loadUrl(url + "?" + postParams);
		} else {
			webView.postUrl(url, null == postParams ? new byte[0] : postParams.getBytes());
		}
	}
	
	// Called on locale change
	public void onLocaleChange() {
		WebUtils.logDebug(DEBUG, LOG_TAG, "onLocaleChange()");
		loadWebPage();
	}
	
	@Override
	public void onUrlChanged(String url) { }
	
	/**
	 * The stored title goes out with the subtitle the next time HTML arrives, and both are then
	 * cleared.
	 */
	@Override
	public void showTitle(String text) {
		title = text;
	}
	
	/**
	 * Receives the page HTML from JavaScript
	 */
	public class HtmlSourceBridge {
		
		@JavascriptInterface
		public void processHTML(String html) {
			WebUtils.startBlockedActivityIfBlocked(html, getContext());
			
			// getting subtitle
			Pattern pattern = Pattern.compile("<meta name=\"subtitle\" content=\"(.+?)\">");
			Matcher matcher = pattern.matcher(html);
			String found = null;

			if (matcher.find()) {
				try {
					found = WebUtils.stripHtml(matcher.group(1));
				} catch (IllegalStateException e) {
					found = "";
				}
			}
			final String latestSubtitle = found;

			try {
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try {
							// With no match, latestSubtitle is null and the stored subtitle is
							// sent unchanged.
							if (latestSubtitle != null) {
								subtitle = latestSubtitle;
							}
							listener.onEvent(title, subtitle);
							title = "";
							subtitle = "";
						} catch (Exception e) { }
					}
				});
				
			} catch (Exception e) {
				ErrorLogger.getInstance().logError(e);
			}
		}
	}

	/**
	 * Shows the error state once and notifies the listener after a short delay
	 */
	@Override
	public void showErrorPage() {
		
		WebUtils.logDebug(DEBUG, LOG_TAG, "onErrorOccurred()");
		
		if (!hasError) {
			ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), R.string.web_generic_error, Toast.LENGTH_SHORT);
			hasError = true;
			loadingBar.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
		
			Thread waitThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(500);
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								try {
									listener.onFinish();
								} catch (Exception e) {
									ErrorLogger.getInstance().logError(e);
								}
							}
						});
						
					} catch (Exception e) {
						ErrorLogger.getInstance().logError(e);
					}
				}
			});

			waitThread.start();
		}
	}

	@Override
	public void onPageReady() { }

	@Override
	public void onCloseAction() {
		MainActivity activity = (MainActivity)getActivity();
		activity.popBackStack();
	}

	@Override
	public void hideProgress() { }

	/**
	 * Handles case when login is successful
	 */
	@Override
	public void onDepositsReached() {
		
		WebUtils.logDebug(DEBUG, LOG_TAG, "onRequiredPageFinished()");
		listener.onStart2();
		
		((MainActivity)getActivity()).onUserLoggedIn();
		AppContext.getInstance().setLoggedIn(true);
	}

	@Override
	public void onLoginPage() {
		listener.onPause2();
	}

	@Override
	public void onSessionReset() {
		listener.onStart2();
	}

	@Override
	public void onCloseAction2() {
		listener.onClose();
	}
	
	@Override
	public void openUrlExternally(String url) {
		WebUtils.openUrl(url, getActivity());
	}

	@Override
	public void dialPhone(String url) {
		// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
	}

	@Override
	public String getLogTag() {
		return LOG_TAG;
	}

	@Override
	public boolean isLoggingEnabled() {
		return DEBUG;
	}

	@Override
	public boolean checkArguments(Bundle arguments) {
		return true;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// A host that does not implement EventListener causes a ClassCastException with a message
		// naming the context.
		try {
			listener = (EventListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + "must implement IWebPageFragmentListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The retained instance keeps the page parameters and load flags when the activity is
		// recreated.
		setRetainInstance(true);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		
		if (AppContext.isInForeground()) {
	    	Animation animation = new Animation() { };
	    	animation.setDuration(0);
	    	return animation;
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_web_page, container, false);
		
		// All three steps finish before onViewCreated schedules the load, so the url, method and
		// animations are ready when loadWebPage runs.
		initViews();
		readArguments();
		setupAnimations();
		
		return rootView;
	}

	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
		webView.setWebViewClient(new PageWebViewClient(WebPageFragment.this));
		
		webView.setWebChromeClient(new WebChromeClient() {
			
			// A load start is progress below 50 while the last load is complete; a finish is
			// exactly 100 while a load is open. Values from 50 to 99 are ignored. For example, 10
			// then 100 gives one fade-out followed by one hide task.
			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				// Page started loading
				if (newProgress < 50 && loadComplete && !hasError && !isSuspended) {
					
					loadComplete = false;
					
					if (firstProgressTime == 0) {
						firstProgressTime = System.currentTimeMillis();
					}
					
					// Hide progress task is pending
					if (null != pendingTask) {
						pendingTask.cancel(true);
						taskCancelled = true;
					}
					
					// Not the first page
					if (!isFirstPage && !taskCancelled) {
						webView.startAnimation(webFadeOut);
					} else {
						isFirstPage = false;
					}
				}
				
				// Page has finished loading
				else if (newProgress == 100 && !loadComplete && !hasError && !isSuspended) {
					
					loadComplete = true;

					if (!isSuspended) {
						pendingTask = new ProgressHideTask();
						pendingTask.execute();
					}
				}
			}
		});
		
		// JavaScript is required for both interfaces added below.
		webView.getSettings().setJavaScriptEnabled(true);
		
		// Receives page HTML
		webView.addJavascriptInterface(new HtmlSourceBridge(), "HTMLOUT");
		
		// Native bridge for the page
		FragmentActivity activity = getActivity();
		// The Android bridge is added only when the fragment is attached to an activity.
		if (activity != null) {
			webView.addJavascriptInterface(new AndroidBridge(activity, AppUserSettings.getInstance()), "Android");
		}
		
		// Loads page after a short delay
		Thread waitThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(500);
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							loadWebPage();
						}
					});
					
				} catch (Exception e) {
					ErrorLogger.getInstance().logError(e);
				}
			}
		});
		
		waitThread.start();
	}
}
