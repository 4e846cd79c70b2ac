package lt.lanlelin.luminor.activities;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.scottyab.rootbeer.RootBeer;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.fragments.ExitDialogFragment;
import lt.lanlelin.luminor.requests.CheckStatusRequest;
import lt.lanlelin.luminor.requests.RequestManager;
import lt.lanlelin.luminor.tutorial.ActivityTutorial;
import lt.lanlelin.luminor.utils.ErrorLogger;
import lt.lanlelin.luminor.utils.HashUtils;
import lt.lanlelin.luminor.utils.RandomStringGenerator;
import lt.lanlelin.luminor.utils.WebUtils;
import lt.lanlelin.luminor.widget.WidgetProvider;
import lt.lanlelin.luminor.xmlparsers.CurrenciesInfoParser;
import lt.lanlelin.luminor.xmlparsers.CurrenciesValuesParser;
import lt.lanlelin.luminor.xmlparsers.MapsParser;
import lt.lanlelin.luminor.xmlparsers.XmlResponseParser;

import api.ApiClient;
import atm.AtmDatabase;
import auth.PinAuthenticator;
import branch.BranchRepository;
import config.RemoteConfig;
import app.constants.AppConstants;
import app.database.DatabaseHandler;
import app.database.DatabaseManager;
import initialization.AppInitializer;
import app.payment.PilotSettings;
import app.user.AppUserSettings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivitySplash extends FragmentActivity
{
   //Constants --------------------------------------------------------------------------------------------------------
   private static final String  TAG                     = "SplashActivity";
   private static final boolean DEBUG_MODE              = false;
   private static final boolean TEST_MODE               = false;
   private static final int     DEFAULT_CODE            = 0;
   //RequestManager and request queue ---------------------------------------------------------------------------------
   private RequestManager requestManager;
   //Global variables -------------------------------------------------------------------------------------------------
   private       long    requestId             = -1;            //id of the background request
   private       boolean canNavigate           = true;          //can we navigate to another activity
   private       boolean needsLanguageChooser  = false;         //is language chooser needs to be shown
   private       boolean backPressed           = false;         //is back button pressed
   private       boolean needsTutorial         = false;         //is tutorial should be shown to the user or not
   private       boolean needsPermissions      = false;         //do we need to check permissions
   private       String  pendingDestination    = "";            //stores pending destination, if such exists
   private       int     pinCodeType           = -1;            //code of the pin code activity to open
   private       boolean fromWidget            = false;         //are we coming from widget?
   private       boolean hasSmartBannerCommand = false;
   private       String  pendingCommand;
   private       boolean hasDeepLink           = false;
   private       boolean launchedFromHistory   = false;
   //Components -------------------------------------------------------------------------------------------------------
   private TextView statusView; //status view that shows messages to the user
   //Tasks readiness indicators ---------------------------------------------------------------------------------------
   /*
   This flags are used to determine if the required tasks are done before continuing to next activity
   */
   private boolean settingsLoaded = false;
   private boolean tokenChecked    = false;
   private boolean dataLoaded            = false;

   private boolean isReadyToNavigate()
   {
      // Navigation waits for all three flags: the session or token check, the minimum splash delay
      // from DelayTask and the SDK init from InitSdkTask. Each task ends by calling
      // dispatchPending(), so whichever finishes last performs the stored destination.
      return tokenChecked && settingsLoaded && dataLoaded;
   }

   private boolean ensureToken()
   {
      // A stored device UID is reused only if it is non-empty and at least 88 characters long;
      // anything shorter is replaced by a newly generated one.
      if (!AppUserSettings.getInstance()
                          .getDeviceUid()
                          .contentEquals("")
          && AppUserSettings.getInstance()
                            .getDeviceUid()
                            .length() >= 88)
      {
         return true;
      }

      final String token = buildDeviceId();

      if (token == null || token.contentEquals(""))
      {
         // This method is also called from SessionCheckTask's worker thread, so the view change is
         // posted to the UI thread.
         runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               statusView.setVisibility(View.VISIBLE);
            }
         });
         // If no token could be built, the token step counts as done but navigation stays blocked,
         // so the splash remains with the status message showing.
         canNavigate = false;
         tokenChecked = true;
         return false;
      }

      AppUserSettings.getInstance()
                     .setDeviceUid(token);
      return true;
   }

   private void fetchDeviceStatus()
   {
      Call<PilotSettings> call = ApiClient.getService()
                                         .getPilotSettings();
      call.enqueue(new Callback<PilotSettings>()
      {
         @Override
         public void onFailure(Call<PilotSettings> call, Throwable t)
         {
            // A failed pilot-settings call counts as pilot enabled, and so does any exception
            // while reading the response, such as a missing body.
            applyLoginResult(true);
         }

         @Override
         public void onResponse(Call<PilotSettings> call, Response<PilotSettings> response)
         {
            try
            {
               // The blocked-response check runs before the body is read, so it still applies when
               // the body is null and the fallback below is taken.
               WebUtils.startBlockedActivityIfBlockedResponse(response.errorBody(), ActivitySplash.this);
               Boolean isPilot = response.body()
                                         .getPilotEnabled();
               applyLoginResult(isPilot);
            }
            catch (Exception ex)
            {
               applyLoginResult(true);
            }
         }
      });
   }

   //reads the launch intent to find out if we got a deep link, a smart banner command or a widget launch
   private void parseIntent()
   {
      Intent intent = getIntent();
      if (getIntent().getData() != null)
      {
         Uri data = getIntent().getData();
         String path = data.getPath();
         // Only paths starting with one of the three configured prefixes are read as smart banner
         // commands. Any other URI is treated as a deep link and passed on to MainActivity as
         // "b2b_data".
         if (path != null && (path.startsWith(getResources().getString(2131689893))
                              || path.startsWith(getResources().getString(2131689894))
                              || path.startsWith(getResources().getString(2131689895))))
         {
            String command;
            if (path.startsWith(getResources().getString(2131689893)))
            {
               command = data.getPath().replaceFirst(getString(2131689893), "");
            }
            else if (path.startsWith(getResources().getString(2131689894)))
            {
               command = data.getPath().replaceFirst(getString(2131689894), "");
            }
            else
            {
               if (!path.startsWith(getResources().getString(2131689895)))
               {
                  throw new RuntimeException("Unknown path");
               }
               // The third prefix always maps to this fixed command, whatever follows it in the
               // path.
               command = "/MIB_ConsumerCredit";
            }
            // An unsupported or empty command sets neither flag, so the launch then goes through
            // the ordinary session check.
            if (command != null && command.length() > 0 && AppConstants.isKnownPath(command))
            {
               hasSmartBannerCommand = true;
               pendingCommand = command;
            }
         }
         else
         {
            hasDeepLink = true;
         }
      }
      else if (intent.getExtras() != null && intent.getExtras().containsKey("smart_banners_command"))
      {
         hasSmartBannerCommand = true;
         pendingCommand = intent.getExtras().getString("smart_banners_command", null);
      }
      else if (intent.getExtras() != null && intent.getExtras().containsKey("INTENT_FROM_WIDGET"))
      {
         fromWidget = true;
      }
      else if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
      {
         launchedFromHistory = true;
      }
   }

   //initial setup of the splash screen
   private void startup()
   {
      //check what app was called with
      parseIntent();
      //if the activity was brought to front, the application is already running, so just close this screen
      if(launchedFromHistory)
      {
         finish();
         return;
      }
      //clear cookies if launched not from widget or the widget service is not running
      if(!fromWidget || !WidgetProvider.isServiceRunning())
      {
         AppUserSettings.getInstance().clearCookiesExceptPersistent();
         AppUserSettings.getInstance().clearCustomers();
         AppUserSettings.getInstance().setShouldCheckStateInPinActivity(false);
         AppContext.getInstance().setKeepAlive(false);
         AppContext.getInstance().setLoggedIn(false);
         AppContext.getInstance().getRequestManager().reset();
      }

      //collect components
      bindViews();
      //if needed, set default user agent string
      if(AppUserSettings.getInstance().getDefaultUserAgent().contentEquals(""))
      {
         AppUserSettings.getInstance().setDefaultUserAgent(WebUtils.getUserAgent(this));
      }
      //initialize DatabaseManager
      DatabaseManager.initialize(this.getApplicationContext());
      //obtain request manager
      requestManager = AppContext.getInstance().getRequestManager();
      //check if runtime permissions are granted
      needsPermissions = false;
      if (!AppContext.getInstance().isPermissionsGranted() && !AppContext.getInstance().checkRequiredPermissions())
      {
         needsPermissions = true;
      }
      //on Huawei devices the pilot settings are not requested
      if (WebUtils.isHuawei(getApplicationContext()))
      {
         // On this branch pilot mode is always off, and no network call is made before the
         // background tasks start.
         applyLoginResult(false);
      }
      else
      {
         fetchDeviceStatus();
      }
   }

   private String buildDeviceId()
   {
      final String generatedToken;
      final StringBuilder tokenBuilder;

      RandomStringGenerator randomString = new RandomStringGenerator(37);
      // Token layout: the "NOIMEI-" prefix (7 chars), then 37 random chars, then the trimmed hash
      // of another random string.
      tokenBuilder = new StringBuilder("NOIMEI-");

      String str1 = randomString.nextString().trim();
      String str2 = new HashUtils().sha256(new RandomStringGenerator().nextString()).trim();

      tokenBuilder.append(str1).append(str2);
      generatedToken = tokenBuilder.toString();
      try
      {
         // The token is stored URL-encoded. If the encoding is rejected, the raw token is used
         // instead.
         return URLEncoder.encode(generatedToken, "utf-8");
      }
      catch (UnsupportedEncodingException ex)
      {
         ErrorLogger.getInstance().logError(ex);
      }
      //encoding failed, use the raw token
      return generatedToken;
   }

   private void dispatchPending()
   {
      if (!pendingDestination.contentEquals(""))
      {
         if (pendingDestination.contentEquals("startRequestRuntimePermissionsActivity") ||
             pendingDestination.contentEquals("startMainActivity") ||
             pendingDestination.contentEquals("startActivityTutorial") ||
             pendingDestination.contentEquals("startLanguageChooserActivity"))
         {
            navigateNext();
         }
         else if (pendingDestination.contentEquals("startPINCodeActivity"))
         {
            // A pending PIN screen is replayed only if a PIN type was stored. A tutorial still
            // pending takes priority over it.
            if (pinCodeType != -1)
            {
               if (needsTutorial)
               {
                  navigateNext();
               }
               else
               {
                  openPinCode(pinCodeType);
               }
            }
         }
      }
   }

   private void requestSession()
   {
      //start the status checker request
      requestId = requestManager.sendRequest(new CheckStatusRequest(true));
   }

   private void handleResponse(final long requestId)
   {
      // The field is cleared first so that onResume() and the broadcast receiver cannot handle the
      // same response twice. The parameter keeps the id for the lookups below.
      this.requestId = -1;

      int responseCode = requestManager.getResponseCode(requestId);

      // Any non-200 code, redirect, client error or server error alike, just marks the token step
      // done and moves on without an easy-login status.
      if (responseCode != 200)
      {
         //check if we got 404 error
         if (responseCode == 404)
         {
            requestManager.releaseRequest(requestId);
            tokenChecked = true;
            navigateNext();
            dispatchPending();
         }
         else
         {
            //redirect
            if (responseCode == 301 || responseCode == 302)
            {
               requestManager.releaseRequest(requestId);
               tokenChecked = true;
               navigateNext();
               dispatchPending();
            }
            else
            {
               //check if we got 500 error
               if (responseCode == 500)
               {
                  requestManager.releaseRequest(requestId);
                  tokenChecked = true;
                  navigateNext();
                  dispatchPending();
               }
               else
               {
                  //check if we got 400 error
                  if (responseCode == 400 || responseCode == 401)
                  {
                     requestManager.releaseRequest(requestId);
                     tokenChecked = true;
                     navigateNext();
                     dispatchPending();
                  }
                  else
                  {
                     requestManager.releaseRequest(requestId);
                     tokenChecked = true;
                     navigateNext();
                     dispatchPending();
                  }
               }
            }
         }
      }

      if (responseCode == 200)
      {
         //get response body
         final String responseBody = requestManager.getResponseBody(requestId);
         //clear
         requestManager.releaseRequest(requestId);

         //we got the correct response from the server so parse it and extract data
         XmlResponseParser xmlResponseParser = new XmlResponseParser();

         //parse the response
         Document responseDocument = xmlResponseParser.parse(responseBody);

         //if parsed document is not null, proceed
         if (responseDocument != null)
         {
            //search document for the easyLoginDevice node
            NodeList easyLoginNodes = responseDocument.getElementsByTagName("easyLoginDevice");

            tokenChecked = true;

            //if node is missing, there is no point in having EL service state
            if (easyLoginNodes.getLength() != 0 && !needsPermissions)
            {
               //easyLoginDevice exists in the XML, so extract the first element
               Element easyLoginElement = (Element) easyLoginNodes.item(0);
               //get the child status
               String deviceState = xmlResponseParser.getElementText(easyLoginElement, "status");

               // Stored status codes: Activated is 1, Blocked is 2, NotActivated is 0 and any
               // other text is 3. Only Activated and Blocked lead to the PIN screen, with type 0
               // and type 1.
               if (deviceState.contentEquals("Activated"))
               {
                  //el service is activated, store that and move to the next screen
                  AppUserSettings.getInstance().setUserElStatus(1);
                  // A widget launch with keep-alive already set goes straight to the main screen
                  // with easy-login functions enabled, skipping the PIN screen.
                  if(fromWidget && AppContext.getInstance().isKeepAlive())
                  {
                     Intent mainActivity = new Intent(this, MainActivity.class);
                     mainActivity.putExtra("access_el_functionalities", true);
                     startActivityAndFinish(mainActivity);
                  }
                  else
                  {
                     if (needsTutorial)
                     {
                        navigateNext();
                     }
                     else
                     {
                        openPinCode(0);
                     }
                  }
               }
               else if (deviceState.contentEquals("Blocked"))
               {
                  //el service is blocked, store that and move to the next screen
                  AppUserSettings.getInstance().setUserElStatus(2);
                  if (needsTutorial)
                  {
                     navigateNext();
                  }
                  else
                  {
                     openPinCode(1);
                  }
               }
               else if (deviceState.contentEquals("NotActivated"))
               {
                  //el service is deactivated, store that and move to the next screen
                  AppUserSettings.getInstance().setUserElStatus(0);
                  navigateNext();
               }
               else
               {
                  //el service state is unknown, store that and move to the next screen
                  AppUserSettings.getInstance().setUserElStatus(3);
                  navigateNext();
               }
            }
            else
            {
               //document node does not exist, assume that tag is disabled
               navigateNext();
            }
            // If navigateNext() already started an activity, canNavigate is false and this replay
            // has no effect.
            dispatchPending();
         }
         else
         {
            //document is null
            tokenChecked = true;
            //something happened to document, just move on
            navigateNext();
            dispatchPending();
         }
      }
   }

   //binds view components to the local viewfields
   private void bindViews()
   {
      //find status view so it can show messages to the user
      statusView = findViewById(R.id.splash_status);
   }

   private boolean isDeviceRooted()
   {
      return new RootBeer(this).isRooted();
   }

   private static void storeFcmToken(InstanceIdResult result)
   {
      //fetch firebase instance id token
      String refreshedToken = result.getToken();

      //save current version code of the application so that it can be verified when needed
      AppUserSettings.getInstance().setAppVersion(AppContext.getInstance().getVersionCode());
      //save registered device ID to local preferences
      AppUserSettings.getInstance().setDeviceRegistrationId(refreshedToken);
      //mark that it is needed to send android device information to servers for later
      AppUserSettings.getInstance().setGcmTokenSent(false);
   }

   private boolean isAppIdChanged()
   {
      //check if application version has changed
      //- example, user updated application
      return AppUserSettings.getInstance().getAppVersion() != AppContext.getInstance().getVersionCode();
   }

   private void applyLoginResult(Boolean shouldEnableSmsLogin)
   {
      AppUserSettings.getInstance().setWalletsPilotModeEnabled(shouldEnableSmsLogin);
      //skip these steps if we are coming from widget
      if (!fromWidget && !needsPermissions)
      {
         //check if user language is set in the preferences
         if (AppUserSettings.getInstance().getCurrentUserLanguage().equals(""))
         {
            //language is not set, it means this is the first application launch (or clear app data has been performed)
            //- show language chooser
            needsLanguageChooser = true;
         }
         boolean isTutorialSeen = AppUserSettings.getInstance().getTutorialSeen();
         boolean isWalletsSeen = AppUserSettings.getInstance().getWalletsTutorialSeen();

         // The language chooser takes precedence over the tutorial. The tutorial is shown if it
         // was never seen, or if the wallets tutorial was never seen and pilot mode is on.
         if((!isTutorialSeen || (!isWalletsSeen && shouldEnableSmsLogin)) && !needsLanguageChooser)
         {
            needsTutorial = true;
         }
      }
      // While permissions are missing, no background task starts and only the permission screen is
      // opened. After it returns, startup() runs again and this method is reached a second time.
      if (!needsPermissions)
      {
         startBackgroundTasks();
      }
      else
      {
         navigateNext();
      }
   }

   private void updateStatusText()
   {
      statusView.setText(AppContext.getInstance()
                                   .getLocalizedText(R.string.splash_screen_checking_network_availability));
   }

   private void fetchFirebaseToken()
   {
      FirebaseInstanceId.getInstance()
                        .getInstanceId()
                        .addOnSuccessListener(result -> storeFcmToken(result));
   }

   private void fetchHuaweiToken()
   {
      // The HMS token call blocks, so it runs on its own thread.
      new Thread()
      {
         @Override
         public void run()
         {
            try
            {
               String appId = RemoteConfig.fromContext(ActivitySplash.this)
                                          .getString("client/app_id");
                String token = com.huawei.hms.aaid.HmsInstanceId.getInstance(ActivitySplash.this)
                                                                .getToken(appId, "HCM");
               if (!TextUtils.isEmpty(token))
               {
                  AppUserSettings.getInstance()
                                 .setDeviceRegistrationId(token);

                  //mark that it is needed to send android device information to servers for later
                  AppUserSettings.getInstance()
                                 .setGcmTokenSent(false);
               }
            }
            catch (ApiException e)
            {
            }
         }
      }.start();
   }

   private void showLanguageDialog()
   {
      ExitDialogFragment ldf = new ExitDialogFragment();
      ldf.show(getSupportFragmentManager(), ExitDialogFragment.TAG);
   }

   private void navigateNext()
   {
      // The permission screen skips the readiness check, but every route still needs canNavigate.
      // Several async callbacks reach this method, so the first one to navigate clears canNavigate
      // and the later ones do nothing.
      boolean goNext = (isReadyToNavigate() || needsPermissions) && canNavigate;

      if (needsPermissions)
      {
         if (goNext)
         {
            // canNavigate stays false while the permission screen is open. onActivityResult sets
            // it back to true and runs startup() again, which now finds the permissions granted.
            canNavigate = false;
            startActivityForResult(
                  new Intent(ActivitySplash.this, RequestRuntimePermissionsActivity.class), DEFAULT_CODE);
         }
         else
         {
            // These destination strings must match the ones compared in dispatchPending() exactly,
            // or a deferred navigation is silently dropped.
            pendingDestination = "startRequestRuntimePermissionsActivity";
         }
      }
      else if (needsLanguageChooser)
      {
         if (goNext)
         {
            startActivityAndFinish(new Intent(ActivitySplash.this, LanguageChooserActivity.class));
         }
         else
         {
            pendingDestination = "startLanguageChooserActivity";
         }
      }
      else if (needsTutorial)
      {
         if (goNext)
         {
            startActivityAndFinish(new Intent(ActivitySplash.this, ActivityTutorial.class));
         }
         else
         {
            pendingDestination = "startActivityTutorial";
         }
      }
      else
      {
         if (goNext)
         {
            canNavigate = false;
            Intent intent = new Intent(ActivitySplash.this, MainActivity.class);
            if(hasDeepLink)
            {
               intent.putExtra("b2b_data", getIntent().getData());
            }
            if(hasSmartBannerCommand&&pendingCommand != null)
            {
               intent.putExtra("smart_banners_command",pendingCommand);
            }
            intent.putExtra("access_el_functionalities", false);
            startActivityAndFinish(intent);
         }
         else
         {
            pendingDestination = "startMainActivity";
         }
      }
   }

   private void startActivityAndFinish(Intent intent)
   {
      // canNavigate is cleared before starting the activity so that late task callbacks cannot
      // navigate a second time.
      canNavigate = false;
      startActivity(intent);
      finish();
      // The custom transition is applied after finish() so it replaces the default exit animation.
      overridePendingTransition(R.anim.trans_left_to_middle, R.anim.trans_middle_to_right);
   }

   private void checkTokenAndNavigate()
   {
      // When ensureToken() fails, it has already marked the token step done and blocked navigation
      // itself.
      if (ensureToken())
      {
         tokenChecked = true;
         navigateNext();
         dispatchPending();
      }
   }

   //private class for filling the currencies tables from raw resources
   private class LoadXmlConfigTask extends AsyncTask<Void, Void, Void>
   {
      @Override
      protected Void doInBackground(Void... params)
      {
         try
         {
            //get database handler and create a handle to the currencies table
            DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext());
            // Currencies are loaded from the bundled raw files only when the table is empty.
            // Values are applied in a second pass over the rows inserted first.
            if (!databaseHandler.hasCurrencies())
            {
               AppUserSettings.getInstance()
                              .setBackgroundTaskCurrenciesInProgress(true);
               //there are no currencies yet, so parse them using XML file from raw resources
               CurrenciesInfoParser currenciesParser = new CurrenciesInfoParser();
               InputStream resourceInput = null;
               //locate the raw resource and open an input stream for reading
               try
               {
                  resourceInput = getApplicationContext().getResources()
                                                         .openRawResource(R.raw.current_currencies_cache);
                  //parse the XML file
                  currenciesParser.parse(resourceInput);
                  //file parsed successfully, store currencies to database
                  databaseHandler.insertCurrencies(currenciesParser.getCurrencies());
               }
               catch (Exception ex)
               {
                  AppUserSettings.getInstance()
                                 .setBackgroundTaskCurrenciesInProgress(false);
                  //something went wrong in the parsing stage - report errors
                  ErrorLogger.getInstance()
                             .logError(ex);
               }
               finally
               {
                  //close the input stream
                  if (resourceInput != null)
                  {
                     // A failure while closing here falls through to the outer catch, which skips
                     // the completion broadcast.
                     resourceInput.close();
                  }
               }
               // The values pass runs even if the first pass failed. The completion broadcast with
               // type 0 is sent after both passes, whether or not they succeeded.
               AppUserSettings.getInstance()
                              .setBackgroundTaskCurrenciesInProgress(true);
               //there are no currency values yet, so parse them using XML file from raw resources
               CurrenciesValuesParser currenciesValuesParser = new CurrenciesValuesParser();
               //locate the raw resource and open an input stream for reading
               InputStream valuesResourceInput = null;
               try
               {
                  valuesResourceInput = getApplicationContext().getResources()
                                                               .openRawResource(R.raw.current_currency_values_cache);
                  //parse the XML file
                  currenciesValuesParser.parse(valuesResourceInput);
                  //update currencies tables to add values
                  databaseHandler.updateCurrencies(currenciesValuesParser.getCurrencies());
               }
               catch (Exception ex)
               {
                  AppUserSettings.getInstance()
                                 .setBackgroundTaskCurrenciesInProgress(false);
                  //something went wrong in the parsing stage - report errors
                  ErrorLogger.getInstance()
                             .logError(ex);
               }
               finally
               {
                  //close the input stream
                  if (valuesResourceInput != null)
                  {
                     valuesResourceInput.close();
                  }
               }
               //mark that task is completed
               AppUserSettings.getInstance()
                              .setBackgroundTaskCurrenciesInProgress(false);
               //store flag that associated data task is completed
               Intent intent = new Intent("lt.lanlelin.luminor.backgroundtask.taskCompletedAction");
               //append task ID to the intent so we know what task it was
               intent.putExtra("background_task_type", 0);
               //broadcast task completion
               LocalBroadcastManager.getInstance(AppContext.getInstance())
                                    .sendBroadcast(intent);
            }
            else
            {
               AppUserSettings.getInstance()
                              .setBackgroundTaskCurrenciesInProgress(false);
            }
         }

         catch (Exception ex)
         {
            //catch and handle background task parsing exception
            AppUserSettings.getInstance()
                           .setBackgroundTaskCurrenciesInProgress(false);
            ErrorLogger.getInstance()
                       .logError(ex);
         }
         return null;
      }


   }

   //private class for executing maps and places data loading as deferred background task
   private class LoadDataFilesTask extends AsyncTask<Void, Void, Void>
   {
      @Override
      protected Void doInBackground(Void... params)
      {
         try
         {
            //get the DAO interfaces and query the tables.
            AtmDatabase atmDataAccess    = DatabaseManager.getInstance()
                                                         .getReadStore();
            BranchRepository branchDataAccess = DatabaseManager.getInstance()
                                                        .getWriteStore();
            //check for emptiness
            if (atmDataAccess.isEmpty() || branchDataAccess.isEmpty())
            {
               AppUserSettings.getInstance()
                              .setBackgroundTaskMapsInProgress(true);
               //data source in the DB is empty, so fill it from the XML source
               //clean the tables
               atmDataAccess.deleteAll();
               branchDataAccess.deleteAll();
               //create a new XML parser
               MapsParser mapsParser = new MapsParser();
               //open the input stream for reading data
               try (InputStream resourceInput = getApplicationContext().getResources()
                                                                       .openRawResource(R.raw.maps_data))
               {
                  //parse the XML file
                  mapsParser.parse(resourceInput);
                  //parsing complete, get maps data and insert it to the database
                  System.currentTimeMillis();
                  atmDataAccess.insertAll(mapsParser.getAtms());
                  branchDataAccess.insertAll(mapsParser.getBranches());
               }
               catch (Exception ex)
               {
                  AppUserSettings.getInstance()
                                 .setBackgroundTaskMapsInProgress(false);
                  //something went wrong in the parsing stage - report errors
                  ErrorLogger.getInstance()
                             .logError(ex);
               }
               finally
               {
                  //clear the parser
                  mapsParser.clear();
                  //mark that task is completed
                  AppUserSettings.getInstance()
                                 .setBackgroundTaskMapsInProgress(false);
                  //store flag that associated data task is completed
                  Intent intent = new Intent("lt.lanlelin.luminor.backgroundtask.taskCompletedAction");
                  //append task ID to the intent so we know what task it was
                  intent.putExtra("background_task_type", 1);
                  //broadcast task completion
                  LocalBroadcastManager.getInstance(AppContext.getInstance())
                                       .sendBroadcast(intent);
               }
            }
            else
            {
               AppUserSettings.getInstance()
                              .setBackgroundTaskMapsInProgress(false);
            }
         }
         catch (Exception ex)
         {
            //mark the task as not running anymore
            AppUserSettings.getInstance()
                           .setBackgroundTaskMapsInProgress(false);
         }
         return null;
      }
   }

   private class InitSdkTask extends AsyncTask<Void, Void, Void>
   {
      @Override
      protected Void doInBackground(Void... params)
      {
         try
         {
            PinAuthenticator.initialize(getApplicationContext());
            PinAuthenticator.setPinResultCallback((s, pinResultCallback) -> {
            });
         }
         catch (Exception e)
         {
            //ignored
         }
         return null;
      }

      @Override
      protected void onPostExecute(Void aVoid)
      {
         // dataLoaded is set even if the SDK init threw, so a failed init does not hold the splash
         // screen.
         dataLoaded = true;
         dispatchPending();
      }
   }

   //execute background tasks
   private void startBackgroundTasks()
   {

      // DelayTask runs on the default serial executor, while the other tasks share the thread
      // pool.
      new DelayTask().execute();

      // Deep-link and smart banner launches skip the server status check and only make sure a
      // device token exists.
      if (hasDeepLink|| hasSmartBannerCommand)
      {
         checkTokenAndNavigate();
      }
      else
      {
         //execute device registration and session check in separate thread

         new SessionCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
      //start background task for parsing currencies XML data from files
      new LoadXmlConfigTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      //start background task for checking and loading data from raw resources to local database
      new LoadDataFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      //start a task that will initialize sdk
      new InitSdkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      // canNavigate is re-enabled for every result, but startup() reruns only for the permission
      // request code.
      canNavigate = true;
      //make sure we returned from permission activity
      if (requestCode == DEFAULT_CODE)
      {
         startup();
      }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      // The status text is reloaded through the localized lookup when the configuration changes.
      updateStatusText();
      super.onConfigurationChanged(newConfig);
   }

   @SuppressLint("NewApi")
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      int layoutId = R.layout.splash_screen;

      setContentView(layoutId);
      AppInitializer.init(this);

      // The rooted-device check runs before startup(), so on that branch no launch intent is
      // parsed, no session state is reset and none of the readiness flags is ever set.
      if (isDeviceRooted())
      {
         showLanguageDialog();
      }
      else
      {
         startup();
      }
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      // Deep-link launches keep the request manager state when the splash is destroyed.
      if(!hasDeepLink)
      {
         AppContext.getInstance().getRequestManager().reset();
      }
      if(fromWidget)
      {
         Intent intent = new Intent(this.getApplicationContext(), WidgetProvider.class);
         intent.setAction("ACTION_WIDGET_UPDATE");
         // After a widget launch, every placed widget instance gets an update broadcast.
         int[] ids = AppWidgetManager.getInstance(this.getApplication())  //start an update
               .getAppWidgetIds(new ComponentName(this.getApplication(), WidgetProvider.class));
         intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,ids);//adding the id's to the intent as an extra.
         this.sendBroadcast(intent);
      }
   }

   @Override
   public boolean onKeyDown(int keyCode, @NonNull KeyEvent event)
   {
      switch (keyCode)
      {
         //capture back press and close the splash screen
         case KeyEvent.KEYCODE_BACK:
         {
            // backPressed stops SessionCheckTask if it has not started yet, and canNavigate blocks
            // any pending navigation.
            backPressed = true;
            canNavigate = false;
            finish();
            return true;
         }
      }
      return super.onKeyDown(keyCode, event);
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      try
      {
         LocalBroadcastManager.getInstance(this)
                              .unregisterReceiver(responseReceiver);
      }
      catch (Exception ignore)
      {

      }
      // Leaving the splash finishes it, except during the permission flow, which needs this
      // activity alive to receive onActivityResult.
      if (!needsPermissions)
      {
         canNavigate = false;
         finish();
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
   {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      //check if we have background request pending - broadcast receivers
      if (requestId != -1)
      {
         if (requestManager.isCompleted(requestId))
         {
            handleResponse(requestId);
         }
      }
      //register a listener for future requests
      LocalBroadcastManager.getInstance(this)
                           .registerReceiver(responseReceiver,
                                             new IntentFilter("lt.lanlelin.luminor.requests.RequestManager.requestCompletedAction"));

      boolean deviceRegIdEmpty = AppUserSettings.getInstance()
                                                .getDeviceRegistrationId()
                                                .equals("");
      //refresh the push token if it is missing or the application was updated
      if (deviceRegIdEmpty || isAppIdChanged())
      {
         if (AppContext.getInstance()
                       .isNetworkAvailable())
         {
            if (WebUtils.isGoogleServicesAvailable(this))
            {
               //fetch the firebase token
               fetchFirebaseToken();
            }
            else
            {
               fetchHuaweiToken();
            }
         }
      }
   }


   /**
    * If the screen is not ready yet, the PIN type is kept and dispatchPending() opens the PIN
    * screen later.
    */
   public void openPinCode(int code)
   {
      if (isReadyToNavigate() && canNavigate)
      {
         canNavigate = false;
         PINCodeActivity.start(this, code);
      }
      else
      {
         pendingDestination = "startPINCodeActivity";
         pinCodeType = code;
      }
   }

   //broadcast receivers
   private final BroadcastReceiver responseReceiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         //background request is completed so handle the results
         if (intent.getLongExtra("lt.lanlelin.luminor.requests.RequestManager.requestIdExtra", -1) == requestId)
         {
            handleResponse(requestId);
         }
      }
   };

   private class SessionCheckTask extends AsyncTask<Void, Void, Void>
   {

      @Override
      protected Void doInBackground(Void... args)
      {
         try
         {
            // A back press or an earlier navigation before this task starts skips the whole
            // session check.
            if (!backPressed && canNavigate)
            {
               // On a first-time activation, the easy-login status is set to 0 and no server check
               // is made.
               if (AppUserSettings.getInstance()
                                  .getFirstTimeActivate())
               {
                  AppUserSettings.getInstance()
                                 .setUserElStatus(0);
                  runOnUiThread(() -> checkTokenAndNavigate());
               }
               else
               {
                  if (AppContext.getInstance()
                                .isNetworkAvailable())
                  {
                     if (ensureToken())
                     {
                        requestSession();
                     }
                  }
                  else
                  {
                     // When offline, a token is still ensured, but the server check is skipped and
                     // the splash continues without a status.
                     runOnUiThread(() ->
                     {
                        ensureToken();
                        tokenChecked = true;
                        navigateNext();
                        dispatchPending();
                     });
                  }
               }
            }
         }
         catch (Exception ex)
         {
            // Any failure in the session check closes the splash screen.
            finish();
         }
         return null;
      }

   }

   private class DelayTask extends AsyncTask<Void, Void, Void>
   {
      @Override
      protected Void doInBackground(Void... voids)
      {
         //keep the splash screen for the configured delay
         try
         {
            // The delay comes from a resource. settingsLoaded is set afterwards even if the sleep
            // was interrupted.
            Thread.sleep(getResources().getInteger(R.integer.splash_screen_delay_time));
         }
         catch (Exception e)
         {
        /*
            ignored
         */
         }
         return null;
      }

      @Override
      protected void onPostExecute(Void args)
      {
         settingsLoaded = true;
         dispatchPending();
      }
   }
}
