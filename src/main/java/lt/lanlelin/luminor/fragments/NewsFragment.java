/*
 * Shows a news list for the current language, filled from a local database that two background
 * tasks refresh from an RSS feed and, for some languages, a Facebook feed. onViewCreated waits 1.5
 * seconds on a plain thread and then calls refreshData on the UI thread; refreshData starts
 * loadFeeds, or shows the cached items when offline. loadFeeds runs RssTask and FacebookTask in
 * parallel. Each task writes to the database and, in onPostExecute, sets its done flag and calls
 * showWhenReady, which renders only once both are done. The rssOk and facebookOk flags are cleared
 * from worker threads on failure, and showItems reads them to choose between the list and the
 * error view.
 */
package lt.lanlelin.luminor.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.database.DatabaseHandler;
import app.payment.ContactRecord;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.adapters.NewsListAdapter;
import lt.lanlelin.luminor.custom.CustomSwipeRefreshLayout;
import lt.lanlelin.luminor.custom.ToastHelper;
import lt.lanlelin.luminor.utils.ErrorLogger;
import lt.lanlelin.luminor.utils.FontManager;
import lt.lanlelin.luminor.utils.WebUtils;
import lt.lanlelin.luminor.xmlparsers.NewsParser;
import parsers.FacebookNewsParser;

import org.xmlpull.v1.XmlPullParserException;

public class NewsFragment extends Fragment
    implements CustomSwipeRefreshLayout.OnRefreshListener, RefreshListener {

  /**
   * Survives view recreation because the instance is retained; onCreateView inflates only while
   * this is null and otherwise returns the same view.
   */
  private View rootView;
  private CustomSwipeRefreshLayout swipeRefresh;
  private static final boolean DEBUG = false;
  private static final String TAG = "NewsFragment";
  private ListView listView;

  private RssTask rssTask;
  private FacebookTask facebookTask;

  private TextView messageView;
  private ScrollView scrollView;
  private boolean hasError = false;
  /**
   * Cached photo files are named with this prefix plus the news id; onCreate deletes them for
   * pruned items.
   */
  private final String photoPrefix = "news_photo_";
  private RelativeLayout progressLayout;
  private boolean facebookInstalled = false;

  /**
   * loadFeeds resets these four flags before it starts the tasks. The done flags are set on the UI
   * thread in onPostExecute; the ok flags are cleared on worker threads when a fetch, parse or
   * database step fails.
   */
  private boolean rssDone = false;
  private boolean facebookDone = false;
  private boolean rssOk = true;
  private boolean facebookOk = true;
  /**
   * Expects params[0] as the language code and params[1] as the feed URL. Unlike RssTask, it
   * compares the feed against the cached Facebook items, so only new posts are stored and vanished
   * ones are handed to saveItems.
   */
  private class FacebookTask extends AsyncTask<String, Void, List<ContactRecord>> {

    private String language;

    /**
     * Uses the item's title value as the page URL to fetch, stores the parsed image URL in the
     * notes field and inserts the item. Any failure, including the RuntimeException from
     * fetchDescription, is logged and only that item is skipped.
     */
    private void saveItem(ContactRecord newsItem, DatabaseHandler databaseHandler) {
      try {
        String photoUrl = fetchDescription(newsItem.getTitle());
        newsItem.setNotes(photoUrl);
        databaseHandler.insertNews(newsItem);
      } catch (Exception e) {
        ErrorLogger.getInstance().logError(e);
      }
    }

    /**
     * Clears facebookOk and rethrows as an unchecked exception when the fetch or parse throws.
     */
    private String fetchDescription(String url) {
      FacebookNewsParser facebookNewsParser = new FacebookNewsParser();
      InputStream imageStream = null;
      String imageUrl = null;

      try {
        imageStream = WebUtils.openStream(url);
        imageUrl = facebookNewsParser.parseImageUrl(imageStream);
      } catch (Exception e) {
        facebookOk = false;
        throw new RuntimeException(e);
      } finally {
        // Closes the stream on every path; an error while closing is ignored, so it cannot replace
        // the result or the original exception.
        if (imageStream != null) {
          try {
            imageStream.close();
          } catch (IOException e) {
          }
        }
      }

      return imageUrl;
    }

    /**
     * Two items match when their phone, street and first-name values are all equal. A null value
     * in the old item throws NullPointerException, which the inner catch in doInBackground turns
     * into facebookOk = false.
     */
    private boolean isSameItem(ContactRecord oldItem, ContactRecord newItem) {
      return (oldItem.getPhone().equals(newItem.getPhone()) &&
              oldItem.getStreet().equals(newItem.getStreet()) &&
              oldItem.getFirstName().equals(newItem.getFirstName()));
    }

    /**
     * Hands the cached items that no longer appear in the feed to deleteNewsFromSource for the
     * given source and language.
     */
    private void saveItems(String code, String countryCode, List<ContactRecord> items,
                           DatabaseHandler databaseHandler) {
      databaseHandler.deleteNewsFromSource(code, countryCode, items);

    }

    @Override
    @SuppressLint({"NewApi"})
    protected List<ContactRecord> doInBackground(String... params) {
      // Stays null when parseFacebookFeed swallowed a failure; iterating it below then throws
      // NullPointerException, which the inner catch handles.
      List<ContactRecord> items = null;
      try {
        this.language = params[0];
        items = parseFacebookFeed(params[1], "facebook", this.language);

        try {
          // getActivity() is null once the fragment is detached, which also lands in the
          // NullPointerException catch.
          DatabaseHandler databaseHandler =
              new DatabaseHandler(NewsFragment.this.getActivity().getApplicationContext());
          List<ContactRecord> oldItems = databaseHandler.getNewsBySource("facebook", this.language);

          // Compares the feed with the cache. Example: cached [A, B] and feed [B, C]. B matches
          // and is removed from oldItems, C is saved, and A stays in oldItems and is passed to
          // saveItems.
          if (!oldItems.isEmpty()) {
            boolean sameItem;
            for (ContactRecord newsItem : items) {
              sameItem = false;
              for (ContactRecord oldNewsItem : oldItems) {
                if (isSameItem(oldNewsItem, newsItem)) {
                  oldItems.remove(oldNewsItem);
                  sameItem = true;
                  // Leaving the inner loop right after remove keeps the for-each from advancing an
                  // iterator over the list it just changed, which can throw
                  // ConcurrentModificationException.
                  break;
                }
              }
              if (!sameItem)
                saveItem(newsItem, databaseHandler);
            }
            if (!oldItems.isEmpty())
              saveItems("facebook", this.language, oldItems, databaseHandler);
          } else {
            for (ContactRecord newsItem : items)
              saveItem(newsItem, databaseHandler);
          }
        } catch (NullPointerException e) {
          facebookOk = false;
          ErrorLogger.getInstance().logError(e);
        }
      } catch (IOException e) {
        ErrorLogger.getInstance().logError(e);
        facebookOk = false;

        if (NewsFragment.this.getActivity() != null) {

          // The toast is posted to the UI thread because doInBackground runs on a worker thread.
          NewsFragment.this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
              ToastHelper.showOrUpdateToast(NewsFragment.this.getActivity(),
                                            NewsFragment.this.getActivity().getLayoutInflater(), R.string.network_error, 0);
            }
          });
        }
      }

      return items;
    }

    /**
     * Runs on the UI thread after doInBackground returns, including after the failures it catches.
     * It marks this feed done and lets showWhenReady decide whether both feeds have finished.
     */
    protected void onPostExecute(List<ContactRecord> contactRecords) {
      super.onPostExecute(contactRecords);
      facebookDone = true;
      NewsFragment.this.showWhenReady(this.language);
      facebookTask = null;
    }

  }

  /**
   * Takes the same parameters as FacebookTask, but inserts every parsed item without comparing
   * against the cache.
   */
  private class RssTask extends AsyncTask<String, Void, List<ContactRecord>> {

    private String language;

    protected List<ContactRecord> doInBackground(String... params) {
      List<ContactRecord> items = null;

      try {
        this.language = params[0];
        // parseRssFeed catches fetch and parse errors itself, clears rssOk and returns null
        // instead of throwing them.
        items = parseRssFeed(params[1], "rss", this.language);

        try {
          DatabaseHandler databaseHandler =
              new DatabaseHandler(NewsFragment.this.getActivity().getApplicationContext());
          databaseHandler.insertNewsList(items);
        } catch (NullPointerException e) {
          ErrorLogger.getInstance().logError(e);
          rssOk = false;
        }
      } catch (IOException e) {
        ErrorLogger.getInstance().logError(e);
        rssOk = false;
        if (NewsFragment.this.getActivity() != null) {

          NewsFragment.this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
              ToastHelper.showOrUpdateToast(NewsFragment.this.getActivity(),
                                            NewsFragment.this.getActivity().getLayoutInflater(), R.string.network_error, 0);
            }
          });
        }
      } catch (XmlPullParserException e) {
        ErrorLogger.getInstance().logError(e);
        rssOk = false;
        if (NewsFragment.this.getActivity() != null) {

          NewsFragment.this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
              ToastHelper.showOrUpdateToast(NewsFragment.this.getActivity(),
                                            NewsFragment.this.getActivity().getLayoutInflater(), R.string.network_error, 0);
            }
          });
        }
      }

      return items;
    }

    protected void onPostExecute(List<ContactRecord> contactRecords) {
      super.onPostExecute(contactRecords);
      rssDone = true;
      NewsFragment.this.showWhenReady(this.language);
      rssTask = null;
    }
  }

  /**
   * Renders only after both tasks have finished. For languages without a Facebook feed, loadFeeds
   * sets facebookDone in advance, so RSS completion alone triggers it.
   */
  private void showWhenReady(String language) {
    if (facebookDone && rssDone) {
      showItems(language);
      finishRefresh();
    }
  }

  private void bindViewsSetup() {
    swipeRefresh.setOnRefreshListener(this);
    configureRefreshLayout();
  }

  /**
   * The list and error views start hidden; showItems or the offline paths reveal one of them
   * later.
   */
  private void bindViews() {
    progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
    listView = (ListView) rootView.findViewById(R.id.news_list_view);
    scrollView = (ScrollView) rootView.findViewById(R.id.error_layout);
    scrollView.setVisibility(View.GONE);
    messageView = (TextView) rootView.findViewById(R.id.error_message_textview);
    messageView.setTypeface(FontManager.getInstance().getRegularTypeface());
    swipeRefresh = (CustomSwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);

    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Pull-to-refresh is allowed only when the list is scrolled to the very top
        int topOffset = listView != null && listView.getChildCount() != 0
            ? listView.getChildAt(0).getTop() : 0;
        // Example: first row at index 0 with top -10 means the list is partly scrolled, so refresh
        // is disabled; an empty list gives offset 0 and leaves refresh enabled.
        swipeRefresh.setEnabled(topOffset >= 0 && firstVisibleItem == 0);
      }

      @Override
      public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        
      }
    });

    listView.setVisibility(View.GONE);
  }

  /**
   * Shows the refresh spinner, then starts new tasks only when neither task is RUNNING, so
   * repeated refreshes never run the same feed twice at once. A task that is still running stops
   * the spinner through showWhenReady when it finishes.
   */
  @SuppressLint({"NewApi"})
  private void loadFeeds(String language) {
    startRefreshing();

    if ((this.rssTask == null) ||
        (this.rssTask.getStatus() != AsyncTask.Status.RUNNING)) {

      if ((this.facebookTask == null) ||
          (this.facebookTask.getStatus() != AsyncTask.Status.RUNNING)) {

        if (AppContext.getInstance().isNetworkAvailable()) {

          this.rssTask = new RssTask();
          // A FacebookTask is created for every language but executed only for LIT and LAT; an
          // unstarted one stays PENDING, which the RUNNING checks above treat as free.
          this.facebookTask = new FacebookTask();

          rssDone = false;
          facebookDone = false;
          rssOk = true;
          facebookOk = true;

          try {
            // Language codes pick the feeds: LIT and LAT fetch both their RSS and Facebook feeds,
            // while ENG and any other code fetch only the uk_link RSS feed, with facebookDone set
            // in advance.
            if (language.equals("LIT")) {
              this.rssTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{language, AppContext.getInstance().getLocalizedText(R.string.lithuanian_link)});
              this.facebookTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{language, AppContext.getInstance().getLocalizedText(R.string.lithuanian_facebook_link)});
            } else if (language.equals("ENG")) {
              facebookDone = true;

              this.rssTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{language, AppContext.getInstance().getLocalizedText(R.string.uk_link)});
            } else if (language.equals("LAT")) {
              this.rssTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{language, AppContext.getInstance().getLocalizedText(R.string.latvian_link)});
              this.facebookTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{language, AppContext.getInstance().getLocalizedText(R.string.latvian_facebook_link)});
            } else {
              facebookDone = true;
              this.rssTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{language, AppContext.getInstance().getLocalizedText(R.string.uk_link)});
            }
          } catch (NullPointerException e) {

          }
        } else {
          // When offline, shows the error view and a no-internet toast; the toast is skipped if
          // the fragment is detached.
          this.scrollView.setVisibility(View.VISIBLE);
          this.progressLayout.setVisibility(View.GONE);
          this.listView.setVisibility(View.GONE);

          try {
            ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), R.string.no_internet, 2);
          } catch(NullPointerException e) {

          }
        }
      }
    }
  }

  /**
   * Returns the parsed posts, or null after clearing facebookOk when opening or parsing fails;
   * only an IOException from closing the stream propagates. The code and key arguments, here the
   * source label and the language, go straight to the parser.
   */
  private List<ContactRecord> parseFacebookFeed(String feedUrl, String code, String key) throws IOException {
    FacebookNewsParser newsParser = new FacebookNewsParser();
    List items = null;
    InputStream inputStream = null;
    try {
      inputStream = WebUtils.openStream(feedUrl);
      newsParser.parseStream(inputStream, code, key);
      items = newsParser.getPosts();
    } catch (Exception e) {
      facebookOk = false;
    } finally {
      if (inputStream != null) {
        inputStream.close();
      }
    }
    return items;
  }

  /**
   * Works like parseFacebookFeed, except that failures are also logged and clear rssOk.
   */
  private List<ContactRecord> parseRssFeed(String feedUrl, String code, String key) throws XmlPullParserException, IOException {
    NewsParser newsParser = new NewsParser();
    List items = null;
    InputStream inputStream = null;
    try {
      inputStream = WebUtils.openStream(feedUrl);
      newsParser.parse(inputStream, code, key);
      items = newsParser.getItems();
    } catch (Exception e) {
      ErrorLogger.getInstance().logError(e);
      rssOk = false;
    } finally {
      if (inputStream != null) {
        inputStream.close();
      }
    }
    return items;
  }

  public static NewsFragment newInstance() {
    return new NewsFragment();
  }

  /**
   * With fromCache true, as on first display, only sets the toolbar title and the error text. With
   * false, hides the list and error view, shows progress and retries through refreshData with
   * hasError set, so refreshData does not show another no-internet toast.
   */
  private void showErrorView(boolean fromCache) {
    try {
      ((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(R.string.updating),
                                                "");
    } catch (Exception e) {
    }
    messageView.setText(AppContext.getInstance().getLocalizedText(R.string.error_message));
    if (!fromCache) {
      scrollView.setVisibility(View.GONE);
      listView.setVisibility(View.GONE);
      progressLayout.setVisibility(View.VISIBLE);
      hasError = true;
      refreshData();
    }
  }

  private void finishRefresh() {
    stopRefreshing();
  }

  private void configureRefreshLayout() {
    // Using the same color in all four slots keeps the spinner a single color.
    swipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary);

    swipeRefresh.setSoundEffectsEnabled(true);
  }

  @Override
  public void onRefresh() {
    try {
      ((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(R.string.updating),
                                                "");
    } catch (Exception e) {

    }
  }

  /**
   * Maps load progress to a toolbar title: 0 shows updating, any nonzero value below 100 (for
   * example 40) shows loading_main, and 100 or more shows loading_resources. Failures such as a
   * detached fragment are ignored.
   */
  @Override
  public void onProgressUpdate(int progress) {
    try {
      if (progress != 0) {
        if (progress < 100) {
          ((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(R.string.loading_main),
                                                    "");
        } else {
          ((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(R.string.loading_resources),
                                                    "");
        }
      } else {
        ((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(R.string.updating),
                                                  "");
      }
    } catch (Exception e) {

    }
  }

  public void disableRefresh() {
    swipeRefresh.setEnabled(false);
  }

  public void enableRefresh() {
    swipeRefresh.setEnabled(true);
  }

  public void stopRefreshing() {
    swipeRefresh.setRefreshing(false);
    try {
      ((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(R.string.updating),
                                                "");
    } catch (Exception e) {
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    

    // Retaining the instance keeps rootView, the running tasks and the flags across activity
    // recreation.
    setRetainInstance(true);

    DatabaseHandler databaseHandler = new DatabaseHandler(
        getActivity().getApplicationContext());
    // Photo files are deleted before the rows, because the ids are read from the rows that
    // deleteNewsOlderThan removes afterwards; null ids have no file to delete.
    List<String> oldIds = databaseHandler.getOldNewsIds(150);

    for (String id : oldIds) {
      if (id != null) {
        try {
          AppContext.getInstance()
                    .getApplicationContext()
                    .deleteFile(photoPrefix + id);
        } catch (Exception e) {
          ErrorLogger.getInstance().logError(e);
        }
      }
    }

    databaseHandler.deleteNewsOlderThan(150);
  }

  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    // While the app is in the foreground, a zero-length animation replaces the fragment
    // transition, so the switch shows no visible animation.
    if (AppContext.isInForeground()) {
      Animation nothing = new Animation() {
      };
      nothing.setDuration(0);
      return nothing;
    }
    return super.onCreateAnimation(transit, enter, nextAnim);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_news, container, false);
      try {
        facebookInstalled =
            WebUtils.isPackageEnabled("com.facebook.katana", this.getActivity().getApplicationContext());
      } catch (Exception e) {
      }

      bindViews();
      bindViewsSetup();
    }
    return rootView;
  }

  public void onPause() {
    super.onPause();
  }

  public void onResume() {
    super.onResume();
  }

  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    try {
      (
          (MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(R.string.updating), "");
    } catch (Exception e) {

    }
    // Puts the error text in place while the error view is still hidden, so it is ready if loading
    // fails.
    showErrorView(true);

    // The first refresh runs about 1.5 seconds after the view is created. The worker thread posts
    // it back to the UI thread because refreshData touches views; if the activity is gone by then,
    // the resulting exception is swallowed.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Thread.sleep(1500);
          NewsFragment.this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              NewsFragment.this.refreshData();
            }
          });
        } catch(Exception e) {

        }
      }
    }).start();
  }

  /**
   * When online, starts loadFeeds and clears hasError. When offline, shows a toast unless a retry
   * from showErrorView is running, shows the error view, lets showItems replace it with cached
   * items when there are any, and stops the spinner.
   */
  @Override
  public void refreshData() {
    if (scrollView.getVisibility() == View.VISIBLE) {
      scrollView.setVisibility(View.GONE);
      progressLayout.setVisibility(View.VISIBLE);
    }
    
    String currentLocaleCode = AppContext.getInstance().getLanguageCode();
    if (AppContext.getInstance().isNetworkAvailable()) {
      loadFeeds(currentLocaleCode);
      hasError = false;
    } else {
      if ((!hasError) &&
          (getActivity() != null)) {
        ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), R.string.no_internet, 2);
      }
      scrollView.setVisibility(View.VISIBLE);
      progressLayout.setVisibility(View.GONE);
      listView.setVisibility(View.GONE);
      hasError = false;
      showItems(currentLocaleCode);
      finishRefresh();
    }
  }

  public void showError() {
    showErrorView(false);
  }

  public void startRefreshing() {
    swipeRefresh.setRefreshing(true);
  }

  private void showItems(String countryCode) {
    try {
      DatabaseHandler databaseHandler =
          new DatabaseHandler(getActivity().getApplicationContext());

      // Reads only from the database, not from the task results, so cached items can appear even
      // when the feeds failed.
      List<ContactRecord> itemsList = databaseHandler.getNewsByLanguage(countryCode);
      final int items = itemsList.size();

      int index = 0;

      // Carries the previous adapter's sort mode over to the new one; on the first call there is
      // no adapter, so mode 0 is used.
      if (listView.getAdapter() != null) {

        NewsListAdapter adapter = ((NewsListAdapter) listView.getAdapter());
        index = adapter.getSortMode();
      }

      final NewsListAdapter adapter = new NewsListAdapter(getActivity(), R.layout.news_list_layout, itemsList, index, false);
      listView.setAdapter(adapter);

      // Shows the list only when there is at least one item and at least one feed did not fail.
      // Example: both feeds fail with 20 cached items, and the error view is shown anyway.
      if ((items > 0) && (rssOk || facebookOk)) {
        progressLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            try {
              ContactRecord selectedNewsItem =
                  (ContactRecord) adapter.getItem(pos);

              if (selectedNewsItem.getState().equals("facebook")) {
                if (facebookInstalled) {
                  selectedNewsItem.getLastName();

                  String url = "fb://post/" + selectedNewsItem.getCountry() + "?owner=" + AppContext.getInstance().getLocalizedText(R.string.facebook_id);

                  NewsFragment.this.getActivity().startActivity(
                      new Intent("android.intent.action.VIEW", Uri.parse(url)));
                } else {
                  NewsFragment.this.getActivity().startActivity(
                      new Intent("android.intent.action.VIEW", Uri.parse(selectedNewsItem.getLastName())));
                }
              } else {
                SingleNewFragment singleNewFragment = new SingleNewFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("singleNew", selectedNewsItem);
                ((MainActivity) getActivity()).showFragment(singleNewFragment, bundle, 2);
              }
            } catch(Exception e) {

            }
          }
        });
      } else {
        listView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
      }
    } catch (NullPointerException e) {
      ErrorLogger.getInstance().logError(e);
    }
  }
}
