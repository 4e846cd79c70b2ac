/*
 * Home-screen widget that picks one of three layouts from the widget state stored in
 * AppUserSettings. State 0, or any unknown value, shows the check-connection lock layout; state 1
 * shows the same layout with a connecting message and a 3-second retry timer; state 2 shows the
 * unlocked layout with the cached balance and currency. onReceive handles the widget's own
 * broadcast actions, updates the state or the cached balance, and then redraws every installed
 * instance through onUpdate. Showing the balance queues WidgetService, whose countdown later sets
 * the state back to 0 and broadcasts an update.
 */
package lt.lanlelin.luminor.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.RemoteViews;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.ActivitySplash;
import lt.lanlelin.luminor.activities.WidgetPINCodeActivity;

import app.user.AppUserSettings;

public class WidgetProvider extends AppWidgetProvider {
    private static final String TAG = "WidgetProvider";
    private static final boolean debugEnabled = false;
    /**
     * Static so that the last balance and currency outlast a single receiver object within the
     * process. Both start empty, so a balance shown before any ACTION_WIDGET_UPDATE reads as a
     * single space.
     */
    private static String balance = "";
    private static String currency = "";

    /**
     * Instance fields live only as long as this receiver object. updatePending is true while
     * refreshTimer runs. titlesUpdating is set only by ACTION_WIDGET_UPDATE_TITLES and makes both
     * render methods stop after setting their text labels.
     */
    private boolean updatePending = false;
    private boolean titlesUpdating = false;
    private CountDownTimer refreshTimer= null;

    /**
     * Returns true when an activity was started. Online with an empty device UID, it opens the
     * splash screen. Otherwise it opens the PIN screen, with a flag saying whether first-time
     * activation is pending, and increments the stored widget request code. When offline, it sets
     * state 1 so the caller's redraw shows the connecting message and arms the retry timer.
     */
    private boolean openPinOrLogin(Context context) {
        if (AppContext.getInstance().isNetworkAvailable()) {
            if (AppUserSettings.getInstance().getDeviceUid().equals("")) {
                launchSplash(context);
            } else {
                Intent pinActivityIntent = new Intent(context, WidgetPINCodeActivity.class);
                pinActivityIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                pinActivityIntent.putExtra("INTENT_FROM_WIDGET", true);

                if (AppUserSettings.getInstance().getFirstTimeActivate()) {
                    pinActivityIntent.putExtra("INTENT_FROM_WIDGET_NOT_ACTIVATED", true);
                }else{
                    pinActivityIntent.putExtra("INTENT_FROM_WIDGET_NOT_ACTIVATED", false);
                }

                context.startActivity(pinActivityIntent);
                AppUserSettings.getInstance().setWidgetRequestCode(
                        AppUserSettings.getInstance().getWidgetRequestCode()+1);
            }
            return true;
        } else {
            AppUserSettings.getInstance().setWidgetState(1);
        }
        return false;
    }

    private int pendingIntentFlags() {
        // Uses FLAG_IMMUTABLE on API 31 and newer, where a mutability flag is required, and no
        // flags before that.
        return Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    private PendingIntent buildActionIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        // Every action uses request code 0. The intents differ by action, which is enough to keep
        // the two click targets as separate PendingIntents.
        return PendingIntent.getBroadcast(context, 0, intent, pendingIntentFlags());
    }

    public static boolean isServiceRunning(){
        return WidgetService.isRunning();
    }

    private void launchSplash(Context context) {
        Intent activityIntent = new Intent(context, ActivitySplash.class);
        activityIntent.putExtra("INTENT_FROM_WIDGET", true);
        activityIntent.setAction(Intent.ACTION_MAIN);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        context.startActivity(activityIntent);
    }

    /**
     * Allows only one timer at a time; if one is pending, the call does nothing. After 3000 ms,
     * onFinish sets state 0 and redraws every instance, moving the widget from connecting to
     * check-connection. onUpdate cancels a pending timer first, so each redraw in state 1 restarts
     * the 3-second wait.
     */
    private void startRefreshTimer(final Context context, final AppWidgetManager manager) {
        if(updatePending){
            return;
        }
        refreshTimer = new CountDownTimer(3000, 3000) {
            public void onTick(long millisUntilFinished) {
                // UNUSED
            }
            public void onFinish() {
                AppUserSettings.getInstance().setWidgetState(0);
                updatePending = false;
                onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)));
            }
        };
        updatePending = true;
        refreshTimer.start();
    }

    private void startWidgetService(Context context) {
        // Seeds the countdown length from resources before the job is queued; WidgetService reads
        // this stored value and counts it down.
        AppUserSettings.getInstance().setWidgetUnlockTime(context.getResources().getInteger(R.integer.widgetUnlockTime));
        Intent serviceIntent = new Intent(context, WidgetService.class);
        WidgetService.enqueueWork(context, serviceIntent);
    }

    /**
     * hasBalance is passed as true only for state 1, where the connecting message is shown and the
     * retry timer is armed; false hides that message.
     */
    private void renderStatusViews(Context context, AppWidgetManager manager, RemoteViews views, boolean hasBalance) {
        if (hasBalance) {
                views.setTextViewText(R.id.widget_connecting_data,
                        AppContext.getInstance().getLocalizedText(R.string.widgetConnectingData));

            // In label-only mode this returns early. That skips the visibility changes, the timer,
            // the check-connection text, the click intent and the service stop, leaving only the
            // connecting label updated.
            if(titlesUpdating){
                return;
            }
            views.setViewVisibility(R.id.widget_connecting_data, View.VISIBLE);
            startRefreshTimer(context, manager);
        } else {
                views.setViewVisibility(R.id.widget_connecting_data, View.GONE);

        }

            views.setTextViewText(R.id.widgetCheckConnection,
                    AppContext.getInstance().getLocalizedText(R.string.widgetCheckConnection));

        views.setOnClickPendingIntent(R.id.widget_lock_layout,
                buildActionIntent(context, "ACTION_WIDGET_CHECK_CONNECTION"));
        // Showing the lock layout stops a running balance countdown service.
        if(WidgetService.isRunning()){
            context.stopService(new Intent(context, WidgetService.class));
        }
        views.setViewVisibility(R.id.widget_lock_layout, View.VISIBLE);
        views.setViewVisibility(R.id.widget_unlock_layout, View.GONE);
    }

    /**
     * In state 2, tapping sends ACTION_WIDGET_UPDATE_LOCK. onReceive has no case for that action,
     * so the tap reaches the default branch, which sets state 0 and redraws the lock layout. Each
     * full render resets the stored unlock time and queues WidgetService again.
     */
    private void renderLockedViews(Context context, RemoteViews views) {
        views.setTextViewText(R.id.widgetOpen,
                AppContext.getInstance().getLocalizedText(R.string.widgetOpen));
        if(titlesUpdating){
            return;
        }
        views.setTextViewText(R.id.widget_unlock_data,
                balance + " " + currency);

        views.setOnClickPendingIntent(R.id.widget_unlock_layout,
                buildActionIntent(context, "ACTION_WIDGET_UPDATE_LOCK"));
        views.setViewVisibility(R.id.widget_lock_layout, View.GONE);
        views.setViewVisibility(R.id.widget_unlock_layout, View.VISIBLE);
        startWidgetService(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Removing an instance resets the state to 0 and redraws the ids passed in.
        AppUserSettings.getInstance().setWidgetState(0);
        onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super routes the standard widget broadcasts to their callbacks first. Those broadcasts
        // then also reach the default branch below, which resets the state to 0 and redraws again.
        super.onReceive(context, intent);
        // Cleared on every broadcast, so label-only mode applies only to the redraw triggered by
        // ACTION_WIDGET_UPDATE_TITLES.
        titlesUpdating = false;
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        boolean processed = true;
        switch (action) {
            case "ACTION_WIDGET_CHECK_CONNECTION":
                // Returns without redrawing when an activity was started. When offline, state 1
                // has been set and control falls through to the redraw.
                if (openPinOrLogin(context)) {
                    return;
                }
                break;
            case "ACTION_WIDGET_UPDATE":
                // Both extras must be present; otherwise the cached values stay unchanged. The
                // state is not touched here, so the redraw uses whatever state is already stored.
                if (intent.getExtras() != null && intent.getExtras().containsKey("WIDGET_BALANCE") && intent.getExtras().containsKey("WIDGET_CURRENCY")) {
                    balance = intent.getExtras().getString("WIDGET_BALANCE");
                    currency = intent.getExtras().getString("WIDGET_CURRENCY");
                }
                break;
            case "ACTION_WIDGET_UPDATE_TITLES":
                titlesUpdating = true;
                break;
            default:
                processed = false;
                break;
        }
        // Unrecognised actions, including the unlock tap and the standard widget broadcasts, reset
        // the state to 0.
        if(!processed){
            AppUserSettings.getInstance().setWidgetState(0);
        }
        // Every installed instance is redrawn, not only the ids carried in the intent.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context.getPackageName(), WidgetProvider.class.getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // A redraw replaces any pending retry, so the timer is cancelled here; state 1 arms it
        // again in renderStatusViews.
        if(updatePending){
            refreshTimer.cancel();
            updatePending = false;
        }
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

            // In every state, the logo opens the splash screen as a launcher start.
            Intent activityIntent = new Intent(context, ActivitySplash.class);
            activityIntent.putExtra("INTENT_FROM_WIDGET", true);
            activityIntent.setAction(Intent.ACTION_MAIN);
            activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, pendingIntentFlags());

            views.setOnClickPendingIntent(R.id.widget_logo, pendingIntent);
            switch (AppUserSettings.getInstance().getWidgetState()){
                // balance layout
                case 2:
                    renderLockedViews(context, views);
                    break;
                // connecting
                case 1:
                    renderStatusViews(context, appWidgetManager, views, true);
                    break;
                case 0:
                default:
                    renderStatusViews(context, appWidgetManager, views, false);
                    break;
            }

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        // Label-only mode lasts for one pass over all instances.
        if(titlesUpdating){
            titlesUpdating = false;
        }
    }
}
