/*
 * Shows an auto-scrolling pager of banners for the current language, with each page an image or a
 * text card, plus a caption and a page indicator. Construction starts BannerLoadTask, which
 * downloads the banner list, caches images to private files and updates the database. Its
 * onPostExecute reads the banners back into pages, builds newsAdapter with one page per banner,
 * and swaps it in for the placeholderAdapter that is shown while loading. Tapping an internal
 * banner opens the matching news item, running RssFetchTask first when the item is not stored;
 * tapping an external banner opens its URL or an in-app action. The pages list and the pager
 * positions must stay aligned, because the caption, scroll and tap handlers look up banners by
 * current position.
 */
package lt.lanlelin.luminor.griditems;

import app.constants.AppConstants;
import app.database.DatabaseHandler;
import app.payment.ContactRecord;
import app.payment.UserProfile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.custom.AutoScrollViewPager;
import lt.lanlelin.luminor.custom.BannerViewCirclePageIndicator;
import lt.lanlelin.luminor.custom.ToastHelper;
import lt.lanlelin.luminor.fragments.MainFragment;
import lt.lanlelin.luminor.fragments.SingleNewFragment;
import lt.lanlelin.luminor.utils.DisplayUtils;
import lt.lanlelin.luminor.utils.ErrorLogger;
import lt.lanlelin.luminor.utils.FontManager;
import lt.lanlelin.luminor.utils.WebUtils;
import lt.lanlelin.luminor.xmlparsers.BannerListParser;
import lt.lanlelin.luminor.xmlparsers.NewsParser;

import org.xmlpull.v1.XmlPullParserException;

public class BannerView extends RelativeLayout implements BannerViewCirclePageIndicator.PageIndicatorCaller, AutoScrollViewPager.ScrollStateListener {

	private static final String TAG = "BannerView";

	private static final boolean DEBUG = false;

	/**
	 * Token inside a banner's image URL that sizedUrl replaces with a size style name before the
	 * image is downloaded.
	 */
	private static String STYLE_PLACEHOLDER = "%style%";;
	
	/**
	 * Share of the screen width the caption title may use; on a 1080 px screen, setupViews caps it
	 * at (int)(1080 * 0.8) = 864 px.
	 */
	private double widthRatio = 0.8;

	/**
	 * Banners read from the database for the current language once a load finishes. It is null
	 * before the first load and emptied by reset. Pager positions index this list, because
	 * fillNewsAdapter adds one page per entry, so the caption and tap handlers look up the banner
	 * with getCurrentItem().
	 */
	private List<UserProfile> pages = null;

	/**
	 * Banner list feed addresses, read once at construction; BannerLoadTask opens litUrl for "LIT"
	 * and engUrl for "ENG", and opens no feed for any other language code.
	 */
	private String engUrl;
	private String litUrl;

	/**
	 * Because the layout is inflated with this view as root, inflate returns this view itself, so
	 * lookups through contentView search the inflated children.
	 */
	private View contentView;

	private AutoScrollViewPager bannerPager;;

	/**
	 * newsAdapter holds the banner pages and is replaced on each fillNewsAdapter call;
	 * placeholderAdapter holds one loading page and is shown while a load or a news fetch for a
	 * tap is in progress.
	 */
	private BannerPagerAdapter newsAdapter;
	private BannerPagerAdapter placeholderAdapter;

	/**
	 * Set true by initialize before setupAnimations, which creates the four animations only when
	 * it is set; each place that animates has a branch that switches visibility directly when it
	 * is false.
	 */
	private boolean animationsEnabled;
	private Animation captionFadeIn;
	private Animation captionFadeOut;
	private Animation pagerFadeIn;
	private Animation pagerFadeOut;

	/**
	 * loadTask is non-null while a banner load runs; it is cleared by onPostExecute or cancelled
	 * by reset. fetchTask lets onBannerTapped skip starting a second news fetch while one is
	 * RUNNING.
	 */
	private BannerLoadTask loadTask;
	private RssFetchTask fetchTask;

	private LinearLayout placeholderView;
	private LinearLayout emptyLayout;
	private LinearLayout captionLayout;

	private TextView emptyText;
	private TextView captionTitle;

	private BannerViewCirclePageIndicator pageIndicator;

	/**
	 * Pager position saved on an internal banner tap, so the banner pages can be restored at the
	 * same spot after the placeholder swap.
	 */
	private int savedPosition = 0;

	/**
	 * Records whether the caption was showing at the tap, so it is faded back in after restoring.
	 */
	private boolean captionWasVisible = false;
	/**
	 * Marks a banner load that could not proceed (no network, or the main screen was not current),
	 * for resumePendingLoad to retry.
	 */
	private boolean pendingLoad;

	/**
	 * Pixels per dp, used by addTextItem to turn its dp row heights into pixels.
	 */
	private float density;


	/**
	 * Each constructor resets the same fields and calls initialize, which starts a banner load at
	 * once, so creating the view begins background work.
	 */
	public BannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadTask = null;
		this.engUrl = AppContext.getInstance().getLocalizedText(R.string.rss_main_banner_eng);
		this.litUrl = AppContext.getInstance().getLocalizedText(R.string.rss_main_banner_lit);
		pages = null;
		animationsEnabled = false;
		savedPosition = 0;
		captionWasVisible = false;
		pendingLoad = false;
		initialize();
	}

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadTask = null;
		this.engUrl = AppContext.getInstance().getLocalizedText(R.string.rss_main_banner_eng);
		this.litUrl = AppContext.getInstance().getLocalizedText(R.string.rss_main_banner_lit);
		pages = null;
		animationsEnabled = false;
		savedPosition = 0;
		captionWasVisible = false;
		pendingLoad = false;
		initialize();
	}


	public BannerView(Context context) {
		super(context);
		loadTask = null;
		this.engUrl = AppContext.getInstance().getLocalizedText(R.string.rss_main_banner_eng);
		this.litUrl = AppContext.getInstance().getLocalizedText(R.string.rss_main_banner_lit);
		pages = null;
		animationsEnabled = false;
		savedPosition = 0;
		captionWasVisible = false;
		pendingLoad = false;
		initialize();
	}
	
	/**
	 * Order matters: the layout must be inflated before setupViews looks up its children, and the
	 * animations must exist before startLoading plays pagerFadeIn. startLoading runs last because
	 * it needs the pager and the indicator.
	 */
	@SuppressLint("NewApi")
	private void initialize() {
		this.contentView = View.inflate(getContext(), R.layout.news_layout_no_lists, this);
		this.animationsEnabled = true;
		this.density = getResources().getDisplayMetrics().density;
		setupAnimations();
		setupViews();
		startLoading();
	}

	/**
	 * Builds four 500 ms fades whose listeners tie visibility to them: a fade-out hides its view
	 * when it ends, and the pager fade-in shows the pager when it starts.
	 */
	private void setupAnimations() {
		if (animationsEnabled) {
			captionFadeIn = AnimationUtils.loadAnimation(AppContext.getInstance().getApplicationContext(), R.anim.fade_in);
			captionFadeIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// The caption is chosen when the fade-in starts, from whatever page is current
					// then. It is shown with the last name only when the banner has a cached image
					// name, a non-empty last name and isSubscribed is true; otherwise it is
					// hidden. Errors, such as pages still being null, are swallowed and leave the
					// caption as it was.
					try {
						UserProfile banner = pages.get(bannerPager.getCurrentItem());
						if (banner.getCountry() != null && !banner.getCountry().isEmpty() && banner.getLastName() != null && !banner.getLastName().isEmpty()
								&& banner.isSubscribed()) {
							captionTitle.setText(banner.getLastName());
							captionLayout.setVisibility(View.VISIBLE);
						} else {
							captionLayout.setVisibility(View.INVISIBLE);
						}
					} catch (Exception e) {
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
				}
			});
			// The durations set here replace whatever the fade resources define.
			captionFadeIn.setDuration(500l);

			captionFadeOut = AnimationUtils.loadAnimation(AppContext.getInstance().getApplicationContext(), R.anim.fade_out);
			captionFadeOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					captionLayout.setVisibility(View.INVISIBLE);
				}
			});
			captionFadeOut.setDuration(500l);

			pagerFadeIn = AnimationUtils.loadAnimation(AppContext.getInstance().getApplicationContext(), R.anim.fade_in);
			pagerFadeIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					bannerPager.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
				}
			});
			pagerFadeIn.setDuration(500l);

			pagerFadeOut = AnimationUtils.loadAnimation(AppContext.getInstance().getApplicationContext(), R.anim.fade_out);
			pagerFadeOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					bannerPager.setVisibility(View.INVISIBLE);
				}
			});
			pagerFadeOut.setDuration(500l);
		}
	}

	/**
	 * The placeholder adapter with its single loading page is attached first, so the pager has
	 * content before any banners load.
	 */
	private void setupViews() {
		bannerPager = (AutoScrollViewPager) contentView.findViewById(R.id.pager_news);
		bannerPager.setInterfaceCaller(this);
		newsAdapter = new BannerPagerAdapter();
		placeholderAdapter = new BannerPagerAdapter();
		bannerPager.setAdapter(placeholderAdapter);
		// ViewPager keeps up to five pages on each side of the current one instantiated;
		// instantiateItem re-adds the stored view objects rather than building new ones.
		bannerPager.setOffscreenPageLimit(5);

		placeholderView = (LinearLayout) View.inflate(AppContext.getInstance().getApplicationContext(), R.layout.news_carousel_fragmant, null);
		placeholderAdapter.addView(placeholderView);
		placeholderAdapter.notifyDataSetChanged();

		int screenWidth = DisplayUtils.getInstance().getScreenWidth();
		// For example, a 720 px screen gives a maximum caption width of (int)(720 * 0.8) = 576 px.
		int maxWidth = (int) (screenWidth * widthRatio);

		captionLayout = (LinearLayout) contentView.findViewById(R.id.captionLayout);

		captionTitle = (TextView) contentView.findViewById(R.id.captionTitle);
		captionTitle.setTypeface(FontManager.getInstance().getBoldTypeface());
		captionTitle.setMaxWidth(maxWidth);

		pageIndicator = (BannerViewCirclePageIndicator) contentView.findViewById(R.id.indicatorNews);
		pageIndicator.setCaller(this);
		pageIndicator.setViewPager(bannerPager);
		pageIndicator.refresh();

		// Inflated without a parent; it becomes a page only when a finished load finds no banners.
		emptyLayout = (LinearLayout) View.inflate(AppContext.getInstance().getApplicationContext(), R.layout.empty_news_layout, null);
		emptyText = (TextView) emptyLayout.findViewById(R.id.emptyText);

		// Auto-scroll advances every 5000 ms. The duration factor slows each transition, and
		// onScrollStateChanged sets it back to 2 whenever the scroll state returns to 0.
		bannerPager.setScrollDurationFactor(2);
		bannerPager.setInterval(5000l);
		bannerPager.startAutoScroll();
	}

	/**
	 * Fallback page that keeps one page per banner, so pager positions still match the pages list
	 * when an image or text page cannot be built.
	 */
	private void addBlankItem(BannerPagerAdapter adapter) {
		adapter.addView(View.inflate(AppContext.getInstance().getApplicationContext(), R.layout.banner_pager_item, null));
		adapter.notifyDataSetChanged();
	}

	/**
	 * The file name comes from the banner's country field, where BannerLoadTask stores the name of
	 * the cached image. A missing file or a read error is logged and replaced by a blank page;
	 * other exceptions are not caught here.
	 */
	private void addFileBanner(BannerPagerAdapter adapter, String filename) {
		try {
			FileInputStream is;

			is = AppContext.getInstance().getApplicationContext().openFileInput(filename);

			Bitmap bm = BitmapFactory.decodeStream(is);

			is.close();

			LinearLayout newItem = (LinearLayout) View.inflate(AppContext.getInstance().getApplicationContext(), R.layout.banner_pager_item, null);

			ImageView pic = (ImageView) newItem.findViewById(R.id.picture);
			pic.setImageBitmap(bm);

			adapter.addView(newItem);
			adapter.notifyDataSetChanged();
		} catch (FileNotFoundException e) {
			ErrorLogger.getInstance().logError(e);
			addBlankItem(adapter);
		} catch (IOException e) {
			ErrorLogger.getInstance().logError(e);
			addBlankItem(adapter);
		}

	}

	/**
	 * Shows the placeholder page with a fade-in, hides the indicator and starts a new
	 * BannerLoadTask. The thread pool executor lets the task run alongside other AsyncTasks
	 * instead of queuing behind them on the default serial executor. Its onPostExecute later swaps
	 * in the banner pages.
	 */
	@SuppressLint("NewApi")
	public void startLoading() {
		bannerPager.setAdapter(placeholderAdapter);
		if (animationsEnabled) {
			bannerPager.startAnimation(pagerFadeIn);
		} else {
			bannerPager.setVisibility(View.VISIBLE);
		}

		pageIndicator.setVisibility(View.INVISIBLE);
		loadTask = new BannerLoadTask();
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Builds a text page from the banner's last name, first name and address, using empty strings
	 * for nulls; fillNewsAdapter uses it for banners without a cached image.
	 */
	private void addTextItem(BannerPagerAdapter adapter, UserProfile profile) {
		final LinearLayout newItem = (LinearLayout) View.inflate(AppContext.getInstance().getApplicationContext(), R.layout.text_pager_item, null);

		final TextView lastName = (TextView) newItem.findViewById(R.id.lastName);
		final TextView firstName = (TextView) newItem.findViewById(R.id.firstName);
		final TextView address = (TextView) newItem.findViewById(R.id.address);

		firstName.setTypeface(FontManager.getInstance().getRegularTypeface());
		address.setTypeface(FontManager.getInstance().getRegularTypeface());
		lastName.setTypeface(FontManager.getInstance().getRegularTypeface());
		// The page height is known only after layout, so the limit on address lines is set from a
		// layout listener.
		newItem.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					private boolean maxLinesApplied = false;

					@Override
					@SuppressLint("NewApi")
					public void onGlobalLayout() {
						Fragment fragment = null;
						try {
							fragment = ((MainActivity) getContext()).getCurrentFragment();
						} catch (Exception e) {
						}
						if (!maxLinesApplied && fragment instanceof MainFragment) {
							// Fit the description into the item height left after the title rows and padding
							int textHeight = (int) (14 * density + 0.5f);
							int firstNameHeight = (int) (14 * density + 0.5f);
							int lastNameHeight = (int) (17 * density + 0.5f);
							int paddings = (int) (10 * density + 0.5f);
							// Example at density 2 with a 300 px item: textHeight and
							// firstNameHeight are (int)28.5 = 28, lastNameHeight is 34 and
							// paddings is 20. That gives maxLines = (300 - 28 - 34 - 20) / 28 = 7,
							// so the address gets at most 6 lines.
							int maxLines = (newItem.getHeight() - firstNameHeight - lastNameHeight - paddings) / textHeight;

							address.setMaxLines(maxLines - 1);
							// The flag sends the next layout pass to the else branch, which
							// removes the listener, so the limit is applied once.
							maxLinesApplied = true;
						} else {
							// Also reached when the main screen is not the current fragment or the
							// cast to MainActivity failed; in that case no limit is set.
							newItem.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
				});

		lastName.setText(profile.getLastName() == null ? "" : profile.getLastName());
		firstName.setText(profile.getFirstName() == null ? "" : profile.getFirstName());

		// Together with the line limit, a long address is cut at the end with an ellipsis.
		address.setEllipsize(TextUtils.TruncateAt.END);
		address.setText(profile.getAddress() != null ? profile.getAddress() : "");

		adapter.addView(newItem);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Builds a fresh adapter from pages, which must already be set. A banner with a cached image
	 * name gets an image page, any other banner gets a text page, and a text page that throws is
	 * replaced by a blank page. An empty list leaves the adapter with no pages, and onPostExecute
	 * then adds the empty-message page.
	 */
	public void fillNewsAdapter(String language) {
		newsAdapter = new BannerPagerAdapter();
		if (pages.size() > 0) {
			for (UserProfile banner : pages) {
				if (banner.getCountry() != null && !banner.getCountry().isEmpty()) {
					addFileBanner(newsAdapter, banner.getCountry());
				} else {
					try {
						addTextItem(newsAdapter, banner);
					} catch (Exception e) {
						ErrorLogger.getInstance().logError(e);
						addBlankItem(newsAdapter);
					}
				}
			}
		}
	}

	/**
	 * Hides the pager, cancels a running load with interrupt, and empties pages so the scroll and
	 * tap handlers ignore the stale banner pages; then it starts a new load. A cancelled AsyncTask
	 * does not run onPostExecute, which is why loadTask is cleared here.
	 */
	public void reset() {
		if (animationsEnabled) {
			bannerPager.startAnimation(pagerFadeOut);
		} else {
			bannerPager.setVisibility(View.INVISIBLE);
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (pages != null)
			pages.clear();
		if (animationsEnabled) {
			captionLayout.setVisibility(View.INVISIBLE);
		}
		startLoading();
	}

	public void startAutoScroll() {
		bannerPager.startAutoScroll();
	}

	public void stopAutoScroll() {
		bannerPager.stopAutoScroll();
	}

	/**
	 * Called when a news banner is tapped by the user
	 */
	@SuppressLint("NewApi")
	@Override
	public void onBannerTapped() {
		// Acts only when banners are loaded, the list is non-empty and the banner pages (not the
		// placeholder) are shown, so taps on the loading page do nothing. The banner's email field
		// picks the action: with "internal" its city field holds a news id, and with "external" it
		// holds a URL.
		if (pages != null && bannerPager != null && (pages == null || pages.size() != 0) && bannerPager != null
				&& bannerPager.getAdapter() != placeholderAdapter) {
			UserProfile banner = pages.get(bannerPager.getCurrentItem());
			if (banner.getEmail().equals("internal")) {
				String pageId = banner.getCity();

				// The position and caption state are remembered, then the placeholder is shown as
				// a loading state while the news item is found.
				captionWasVisible = false;
				savedPosition = bannerPager.getCurrentItem();
				if (captionLayout.getVisibility() == View.VISIBLE) {
					captionWasVisible = true;
					captionLayout.setVisibility(View.INVISIBLE);
				}

				if (animationsEnabled) {
					bannerPager.startAnimation(pagerFadeOut);
				} else {
					bannerPager.setVisibility(View.INVISIBLE);
				}
				bannerPager.setAdapter(placeholderAdapter);
				pageIndicator.setVisibility(View.INVISIBLE);
				if (animationsEnabled) {
					bannerPager.startAnimation(pagerFadeIn);
				} else {
					bannerPager.setVisibility(View.VISIBLE);
				}

				// A news item already stored opens at once in SingleNewFragment under the bundle
				// key "singleNew", and the banner pages are restored at the saved position.
				DatabaseHandler db = new DatabaseHandler(AppContext.getInstance().getApplicationContext());
				ContactRecord newss = db.getNewsById(pageId);
				if (newss != null) {
					SingleNewFragment newFragment = new SingleNewFragment();
					Bundle bundle = new Bundle();
					bundle.putSerializable("singleNew", newss);
					((MainActivity) getContext()).showFragment(newFragment, bundle, 2);

					if (animationsEnabled) {
						bannerPager.startAnimation(pagerFadeOut);
					} else {
						bannerPager.setVisibility(View.INVISIBLE);
					}
					bannerPager.setAdapter(newsAdapter);
					bannerPager.setCurrentItem(savedPosition);
					if (animationsEnabled) {
						bannerPager.startAnimation(pagerFadeIn);
					} else {
						bannerPager.setVisibility(View.VISIBLE);
					}
					if (captionWasVisible && animationsEnabled) {
						captionLayout.startAnimation(captionFadeIn);
					}
					pageIndicator.setVisibility(View.VISIBLE);
				} else {
					// A fetch starts only if none is running. Otherwise this tap leaves the
					// placeholder up until the running fetch's onPostExecute restores the pages at
					// the newly saved position and opens the news id that fetch was given.
					if (fetchTask == null || !(fetchTask.getStatus() == AsyncTask.Status.RUNNING)) {
						String language = AppContext.getInstance().getLanguageCode();
						if (AppContext.getInstance().isNetworkAvailable()) {
							fetchTask = new RssFetchTask();
							try {
								// The feed depends on the language code: LIT and LAT use their
								// archive feeds, while ENG and any other code use the full English
								// feed. The argument order (language, feed URL, news id) is what
								// RssFetchTask.doInBackground reads.
								if (language.equals("LIT")) {
									fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, language, AppContext.getInstance().getLocalizedText(R.string.rss_lit_archyvas),
											pageId);
								} else if (language.equals("ENG")) {
									fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, language, AppContext.getInstance().getLocalizedText(R.string.rss_eng_full),
											pageId);
								} else if (language.equals("LAT")) {
									fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, language, AppContext.getInstance().getLocalizedText(R.string.rss_lat_archyvas),
											pageId);
								} else {
									fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, language, AppContext.getInstance().getLocalizedText(R.string.rss_eng_full),
											pageId);
								}
							} catch (NullPointerException ex) {
								// If starting the fetch fails with a null pointer, the banner
								// pages are brought back so the view is not left on the
								// placeholder.
								ErrorLogger.getInstance().logError(ex);
								if (animationsEnabled) {
									bannerPager.startAnimation(pagerFadeOut);
								} else {
									bannerPager.setVisibility(View.INVISIBLE);
								}
								bannerPager.setAdapter(newsAdapter);
								bannerPager.setCurrentItem(savedPosition);
								if (animationsEnabled) {
									bannerPager.startAnimation(pagerFadeIn);
								} else {
									bannerPager.setVisibility(View.VISIBLE);
								}
								if (captionWasVisible && animationsEnabled) {
									captionLayout.startAnimation(captionFadeIn);
								}
								pageIndicator.setVisibility(View.VISIBLE);
							}
						} else {
							// Without a network, the banner pages are restored and a no-network
							// toast is shown; a null pointer while showing the toast is ignored.
							if (animationsEnabled) {
								bannerPager.startAnimation(pagerFadeOut);
							} else {
								bannerPager.setVisibility(View.INVISIBLE);
							}
							bannerPager.setAdapter(newsAdapter);
							bannerPager.setCurrentItem(savedPosition);
							if (animationsEnabled) {
								bannerPager.startAnimation(pagerFadeIn);
							} else {
								bannerPager.setVisibility(View.VISIBLE);
							}
							pageIndicator.setVisibility(View.VISIBLE);
							try {
								ToastHelper.showOrUpdateToast(((MainActivity) getContext()), ((MainActivity) getContext()).getLayoutInflater(),
										R.string.no_network_description, 2);
							} catch (NullPointerException e) {
							}
						}
					}
				}
			} else if (banner.getEmail().equals("external")) {
				String url = banner.getCity();
				if (url != null && !url.isEmpty()) {
					try {
						// An external URL containing the command key, checked case-insensitively,
						// is treated as an in-app action: the text between the last key and the
						// last "?" is the action name, which MainActivity runs when AppConstants
						// knows the path. If there is no "?", substring throws and the error is
						// logged; the URL then goes to an ACTION_VIEW intent like any other URL.
						String key = getContext().getString(R.string.url_command_key);
						String maintenance = null;
						if (url.toLowerCase(Locale.getDefault()).contains(key)) {
							try {
								maintenance = url.substring(url.lastIndexOf(key) + key.length(), url.lastIndexOf("?"));
							} catch (Exception ex) {
								ErrorLogger.getInstance().logError(ex);
							}
						}
						if (maintenance != null && maintenance.length() > 0 && AppConstants.isKnownPath(maintenance)) {
							((MainActivity) this.getContext()).setPendingAction(maintenance);
							((MainActivity) this.getContext()).handlePendingAction();
						} else {
							getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}
					} catch (Exception ex) {
						ErrorLogger.getInstance().logError(ex);
					}
				}
			}
		}
	}

	/**
	 * Keeps the caption in step with paging, using the banner at the current position when the
	 * callback fires. For a captioned banner (cached image, last name, isSubscribed), state 1
	 * fades the caption out, state 0 restores the duration factor and fades it in, and any other
	 * state fades out a visible caption. For other banners only state 0 acts: it restores the
	 * factor and fades out a visible caption.
	 */
	@Override
	public void onScrollStateChanged(int state) {
		if (pages != null && pages.size() > 0) {
			UserProfile banner = pages.get(bannerPager.getCurrentItem());
			if (banner.getCountry() != null && !banner.getCountry().isEmpty() && banner.getLastName() != null && !banner.getLastName().isEmpty() && banner.isSubscribed()) {
				if (state == 1) {
					if (animationsEnabled) {
						captionLayout.startAnimation(captionFadeOut);
					}
				} else if (state == 0) {
					bannerPager.setScrollDurationFactor(2d);
					if (animationsEnabled) {
						// captionFadeIn re-reads the current page when it starts, so the caption
						// text follows the page the pager settled on.
						captionLayout.startAnimation(captionFadeIn);
					}

				} else if (state != 0) {
					if (animationsEnabled && captionLayout.getVisibility() == View.VISIBLE) {
						captionLayout.startAnimation(captionFadeOut);
					}
				}
			} else {
				if (state == 0) {
					bannerPager.setScrollDurationFactor(2d);
					if (animationsEnabled && captionLayout.getVisibility() == View.VISIBLE) {
						captionLayout.startAnimation(captionFadeOut);
					}
				}
			}
		}
	}

	public int getCurrentBannerPos() {
		return bannerPager.getCurrentItem();
	}

	/**
	 * Retries a load flagged by pendingLoad once a network is available; the flag is cleared
	 * first, so a second call does not start another load.
	 */
	public void resumePendingLoad() {
		if (pendingLoad && AppContext.getInstance().isNetworkAvailable()) {
			pendingLoad = false;
			startLoading();
		}
	}

	/**
	 * Reuses the View objects for pages within the ViewPager
	 */
	private class BannerPagerAdapter extends PagerAdapter {

		/**
		 * Pages are kept here for the adapter's lifetime. destroyItem only detaches a view from
		 * the pager, so instantiateItem can attach the same view again.
		 */
		private ArrayList<View> views = new ArrayList<View>();

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Returning the index keeps known views in place on notifyDataSetChanged; views no longer
		 * in the list report POSITION_NONE, so the pager drops them.
		 */
		@Override
		public int getItemPosition(Object object) {
			int index = views.indexOf(object);
			if (index == -1)
				return POSITION_NONE;
			else
				return index;
		}

		public int addView(View v) {
			return insertView(v, views.size());
		}

		/**
		 * position must lie between 0 and the current size, as ArrayList.add requires; addView
		 * always appends.
		 */
		public int insertView(View v, int position) {
			views.add(position, v);
			return position;
		}

		/**
		 * The view itself serves as the page key, which isViewFromObject compares by identity.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = views.get(position);
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}

		public View getView(int position) {
			return views.get(position);
		}
	}

	/**
	 * AsyncTask that loads the banner list from the internet and caches the banner images
	 *
	 */
	private class BannerLoadTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Read in the background and reused by onPostExecute, so the banners read from the
		 * database are for the same language that was downloaded.
		 */
		private String language;

		/**
		 * Measured on the UI thread in onPreExecute; it stays 0 if that fails, which makes
		 * sizedUrl pick the smallest style.
		 */
		private int screenWidth = 0;

		/**
		 * Downloads and parses the banner list, then reconciles it with the database. Keep marks
		 * are reset for the language, banners already up to date are kept, and the others have
		 * their image downloaded and cached and are inserted. Afterwards the files named by
		 * getBannerImageFilenames are deleted, then banners without a keep mark. Failures are
		 * logged, and the stream is closed and the parser cleared in finally. Without a network,
		 * only pendingLoad is set.
		 */
		@Override
		protected Void doInBackground(Void... v) {
			DatabaseHandler dbHandler = new DatabaseHandler(AppContext.getInstance().getApplicationContext());
			language = AppContext.getInstance().getLanguageCode();
			if (AppContext.getInstance().isNetworkAvailable()) {
				InputStream inStream = null;
				BannerListParser parser = null;
				try {
					parser = new BannerListParser();
					if (language.equals("LIT")) {
						inStream = WebUtils.openStream(litUrl);
					} else if (language.equals("ENG")) {
						inStream = WebUtils.openStream(engUrl);
					}
					if (inStream != null) {
						parser.parseStream(inStream, language);
						List<UserProfile> banners = parser.getBanners();
						dbHandler.resetBannerKeep(language);
						for (UserProfile profile : banners) {
							if (dbHandler.isBannerUpToDate(profile)) {
								dbHandler.keepBanner(profile);
							} else {
								InputStream usedStream = null;
								try {
									
									// The image URL comes from the postal code field and the cache
									// name from the phone field. The cached file name goes into
									// the country field, which fillNewsAdapter reads to choose an
									// image page.
									if (profile.getPostalCode() != null) {
										String styled = sizedUrl(profile.getPostalCode(), screenWidth);
										usedStream = WebUtils.openStream(styled);

										profile.setCountry(cacheBitmap(profile.getPhone(), usedStream));
									} else {
										profile.setCountry(null);
									}
								} catch (Exception e) {									
									// Any download or decode failure leaves the country field
									// null, so the banner shows as a text page.
									profile.setCountry(null);
								} finally {
									if (usedStream != null) {
										try {
											usedStream.close();
										} catch (IOException e) {
											ErrorLogger.getInstance().logError(e);
										}
									}
									// Inserting in finally records the banner even when its image
									// failed.
									dbHandler.insertBanner(profile);
								}
							}
						}

						List<String> oldBannerFilenames = dbHandler.getBannerImageFilenames(language);

						for (String filename : oldBannerFilenames) {
							if (filename != null) {
								AppContext.getInstance().getApplicationContext().deleteFile(filename);
							}
						}

						dbHandler.deleteBannersNotKept(language);
					}
				} catch (Exception ex) {
					ErrorLogger.getInstance().logError(ex);
				} finally {
					if (inStream != null) {
						try {
							inStream.close();
						} catch (IOException e) {
							ErrorLogger.getInstance().logError(e);
						}
					}
					if (parser != null) {
						parser.clearBanners();
					}
				}
			} else {
				// Set from the background thread; resumePendingLoad retries later.
				pendingLoad = true;
			}
			return null;
		}

		// Picks the image style matching the available width
		private String sizedUrl(String base, int width) {
			String newUrl = base;
			// For example, a width of 600 skips the first two checks and picks "mobapp-medium",
			// while a width of 0 picks "mobapp-extra-small".
			if (width <= 240) {
				newUrl = base.replace(STYLE_PLACEHOLDER, "mobapp-extra-small");
			} else if (width <= 480) {
				newUrl = base.replace(STYLE_PLACEHOLDER, "mobapp-small");
			} else if (width <= 720) {
				newUrl = base.replace(STYLE_PLACEHOLDER, "mobapp-medium");
			} else {
				newUrl = base.replace(STYLE_PLACEHOLDER, "mobapp-large");
			}
			return newUrl;
		}

		/**
		 * Decodes the downloaded image, re-encodes it as JPEG at quality 100 and writes it to a
		 * private app file named "banner_id_" plus the id, replacing any file of that name;
		 * addFileBanner later opens the returned name. A stream that does not decode makes
		 * compress throw, and the caller turns that into a null country.
		 */
		private String cacheBitmap(String id, InputStream stream) throws IOException {
			Bitmap bm = BitmapFactory.decodeStream(stream);

			ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 100, stream2);

			String filename = "banner_id_" + id;
			FileOutputStream fo = AppContext.getInstance().getApplicationContext().openFileOutput(filename, Context.MODE_PRIVATE);
			fo.write(stream2.toByteArray());
			fo.close();
			return filename;
		}

		/**
		 * Runs on the UI thread before the background work, where the content view's width can be
		 * read.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				screenWidth = ((MainActivity) BannerView.this.getContext()).getWindow().findViewById(android.R.id.content).getWidth();
			} catch (Exception e) {
				ErrorLogger.getInstance().logError(e);
			}
		}

		/**
		 * Applies the result only when the main screen is the current fragment; otherwise the
		 * pager is hidden and pendingLoad is set, so a later resumePendingLoad reloads. Banners
		 * are read from the database rather than taken from the feed, so a failed download still
		 * shows the stored banners.
		 */
		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			Fragment fragment = null;
			try {
				fragment = ((MainActivity) BannerView.this.getContext()).getCurrentFragment();
			} catch (Exception e) {
			}
			if (fragment instanceof MainFragment) {
				DatabaseHandler dbHandler = new DatabaseHandler(AppContext.getInstance().getApplicationContext());
				pages = dbHandler.getBanners(language);
				fillNewsAdapter(language);
				if (animationsEnabled) {
					bannerPager.startAnimation(pagerFadeOut);
				} else {
					bannerPager.setVisibility(View.INVISIBLE);
				}
				bannerPager.setAdapter(newsAdapter);
				pageIndicator.refresh();
				if (newsAdapter.getCount() > 0) {
					pageIndicator.setVisibility(View.VISIBLE);
					bannerPager.setCurrentItem(0, false);
					pageIndicator.setCurrentItem(0);
					if (animationsEnabled) {
						bannerPager.startAnimation(pagerFadeIn);
						bannerPager.setVisibility(View.VISIBLE);
					} else {
						bannerPager.setVisibility(View.VISIBLE);
					}
					// The caption title is set here for the first banner, using the same rule as
					// captionFadeIn.
					UserProfile banner = pages.get(bannerPager.getCurrentItem());
					if (animationsEnabled && banner.getCountry() != null && !banner.getCountry().isEmpty() && banner.getLastName() != null && !banner.getLastName().isEmpty()
							&& banner.isSubscribed()) {
						captionTitle.setText(banner.getLastName());
						captionLayout.startAnimation(captionFadeIn);
					}
					// This final check overrides the visibility set above: the indicator shows
					// only with two or more pages.
					if (newsAdapter.getCount() > 1) {
						pageIndicator.setVisibility(View.VISIBLE);
					} else {
						pageIndicator.setVisibility(View.INVISIBLE);
					}
				} else {
					// With no banners, the empty message becomes the only page of the new adapter.
					emptyLayout.setVisibility(View.VISIBLE);
					pageIndicator.setVisibility(View.INVISIBLE);
					emptyText.setText(AppContext.getInstance().getLocalizedText(R.string.empty_banners));
					newsAdapter.addView(emptyLayout);
					newsAdapter.notifyDataSetChanged();
					if (animationsEnabled) {
						bannerPager.startAnimation(pagerFadeIn);
					} else {
						bannerPager.setVisibility(View.VISIBLE);
					}
				}
			} else {
				bannerPager.setVisibility(View.GONE);
				pendingLoad = true;
			}
			loadTask = null;
		}
	}

	/**
	 * Implementation of AsynchTask designed fetch RSS feeds from the internet
	 *
	 */
	private class RssFetchTask extends AsyncTask<String, Void, List<ContactRecord>> {

		/**
		 * Set in doInBackground and read in onPostExecute to look up the tapped news item.
		 */
		private String language;
		private String newsId;

		/**
		 * Errors while opening or parsing are logged here and give null; only closing the stream
		 * can throw out of this method.
		 */
		private List<ContactRecord> parseFeed(String urlString, String mode, String language) throws XmlPullParserException, IOException {
			InputStream stream = null;
			NewsParser newsParser = new NewsParser();
			List<ContactRecord> entries = null;

			try {
				stream = WebUtils.openStream(urlString);
				newsParser.parse(stream, mode, language);
				entries = newsParser.getItems();
			} catch (Exception e) {
				ErrorLogger.getInstance().logError(e);
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
			return entries;
		}

		/**
		 * The arguments are the language, the feed URL and the news id, in that order. Fetched
		 * items are stored in the database so onPostExecute can find the tapped one by id. On IO
		 * or XML errors, a parse-error toast is posted to the UI thread, because this method runs
		 * on a worker thread, and null is returned.
		 */
		@Override
		protected List<ContactRecord> doInBackground(String... arguments) {
			try {
				language = arguments[0];
				List<ContactRecord> rssNews = parseFeed(arguments[1], "rss", language);
				newsId = arguments[2];

				DatabaseHandler dbHandler;
				try {
					dbHandler = new DatabaseHandler(AppContext.getInstance().getApplicationContext());
					dbHandler.insertNewsList(rssNews);
				} catch (NullPointerException ex) {
					ErrorLogger.getInstance().logError(ex);
				}
				return rssNews;
			} catch (IOException e) {
				ErrorLogger.getInstance().logError(e);
				if ((MainActivity) BannerView.this.getContext() != null) {
					((MainActivity) BannerView.this.getContext()).runOnUiThread(new Runnable() {
						public void run() {
							ToastHelper.showOrUpdateToast(((MainActivity) BannerView.this.getContext()), ((MainActivity) BannerView.this.getContext()).getLayoutInflater(),
									R.string.error_parsing, 0);
						}
					});
				}
				return null;
			} catch (XmlPullParserException e) {
				ErrorLogger.getInstance().logError(e);
				if ((MainActivity) BannerView.this.getContext() != null) {
					((MainActivity) BannerView.this.getContext()).runOnUiThread(new Runnable() {
						public void run() {
							ToastHelper.showOrUpdateToast(((MainActivity) BannerView.this.getContext()), ((MainActivity) BannerView.this.getContext()).getLayoutInflater(),
									R.string.error_parsing, 0);
						}
					});
				}
				return null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Whatever the outcome, the banner pages come back at the saved position with the caption
		 * and indicator. The tapped id is then looked up again in the database: if found, it opens
		 * in SingleNewFragment; if not, a fetch-failed toast is shown. Clearing fetchTask lets the
		 * next internal tap start a fetch.
		 */
		@Override
		protected void onPostExecute(List<ContactRecord> entries) {
			super.onPostExecute(entries);
			if (animationsEnabled) {
				bannerPager.startAnimation(pagerFadeOut);
			} else {
				bannerPager.setVisibility(View.INVISIBLE);
			}
			bannerPager.setAdapter(newsAdapter);
			bannerPager.setCurrentItem(savedPosition);
			if (animationsEnabled) {
				bannerPager.startAnimation(pagerFadeIn);
			} else {
				bannerPager.setVisibility(View.VISIBLE);
			}
			if (captionWasVisible && animationsEnabled) {
				captionLayout.startAnimation(captionFadeIn);
			}
			pageIndicator.setVisibility(View.VISIBLE);
			DatabaseHandler dbHandler = new DatabaseHandler(AppContext.getInstance().getApplicationContext());
			ContactRecord newss = dbHandler.getNewsById(newsId);
			if (newss != null) {
				SingleNewFragment newFragment = new SingleNewFragment();
				Bundle bundle = new Bundle();
				bundle.putSerializable("singleNew", newss);
				((MainActivity) BannerView.this.getContext()).showFragment(newFragment, bundle, 2);
			} else {
				ToastHelper.showOrUpdateToast(((MainActivity) BannerView.this.getContext()), ((MainActivity) BannerView.this.getContext()).getLayoutInflater(), R.string.fetch_parse_entry_failed,
						0);
			}
			fetchTask = null;
		}

	}
}
