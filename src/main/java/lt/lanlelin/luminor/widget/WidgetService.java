/*
 * Background job queued when the widget shows the balance. It runs a countdown on the main thread
 * for the stored unlock time and writes the remaining milliseconds back on each tick. While the
 * countdown runs, the app is kept alive, the PIN-code requirement is skipped and isRunning reports
 * true. When it ends, a widget not already in state 0 is set to 0 and sent ACTION_WIDGET_UPDATE,
 * so WidgetProvider redraws it with the lock layout.
 */
package lt.lanlelin.luminor.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import lt.lanlelin.luminor.AppContext;

import app.user.AppUserSettings;

public class WidgetService extends JobIntentService {
    /**
     * Static flag read by WidgetProvider through isRunning. It is set when a countdown starts and
     * cleared when the countdown finishes, not when onHandleWork returns.
     */
    private static boolean running = false;
    public static final int JOB_ID = 1;

    public static void enqueueWork(Context context, Intent work) {
        // All work shares one JOB_ID; JobIntentService runs each queued intent through
        // onHandleWork in turn.
        enqueueWork(context, WidgetService.class, JOB_ID, work);
    }

    public static boolean isRunning(){
        return running;
    }

    private void startBalanceCountdown(){
        AppContext.getInstance().setKeepAlive(true);
        AppUserSettings.getInstance().setSkipPinCodeRequirement(true);
        running = true;
        // CountDownTimer needs a Looper thread, so the timer is created on the main looper.
        // onHandleWork runs on a worker thread and returns as soon as the post is queued.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new CountDownTimer(AppUserSettings.getInstance().getWidgetUnlockTime(), 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // The stored value falls every second. A later startWidgetService call
                        // overwrites it with the full unlock time, while a running timer keeps the
                        // length it started with.
                        AppUserSettings.getInstance().setWidgetUnlockTime((int) millisUntilFinished);
                    }

                    @Override
                    public void onFinish() {
                        running = false;
                        // The broadcast carries no balance extras, so the cached balance stays as
                        // it is; the reset to 0 makes the redraw show the lock layout.
                        if (AppUserSettings.getInstance().getWidgetState() != 0) {
                            // force widget update
                            AppUserSettings.getInstance().setWidgetState(0);
                            Intent intent = new Intent(getApplicationContext(), WidgetProvider.class);
                            intent.setAction("ACTION_WIDGET_UPDATE");
                            intent.putExtra("appWidgetIds",
                                    AppWidgetManager.getInstance(getApplication())
                                            .getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class)));
                            sendBroadcast(intent);
                        }
                        stopSelf();
                    }
                }.start();
            }
        });
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
       startBalanceCountdown();
    }
}
