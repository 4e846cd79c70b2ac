/*
 * Turns a push payload map into a posted system notification. show runs every step: it takes the
 * next id from a counter kept in AppUserSettings, picks the title and message, and reads the
 * statistics flags. It then builds the content intent and, for a button template, two button
 * intents aimed at IServiceOpenNotification, and finally builds and posts the notification. The
 * steps share data through instance fields rather than arguments, so order matters: each intent
 * copies notificationId, pushId and sendStatistics at the moment it is built.
 */
package lt.lanlelin.luminor.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.services.IServiceOpenNotification;
import lt.lanlelin.luminor.services.SendPushStatisticsWorker;
import app.user.AppUserSettings;

public class NotificationsBuilder {

    private static final String TAG = "NotificationsBuilder";

    public static final boolean DEBUG = false;
    public static final String DEFAULT_CHANNEL_ID = "default";

    /**
     * Set once per show from nextNotificationId and reused as the notify id, as the request code
     * of the content and first button PendingIntents, and as the notification_id extra.
     */
    private int notificationId;

    private Context context;

    private String title;
    private String message;

    /**
     * Created anew by setupContentIntent; setupButtonsFromTemplate and setupCallbackExtras only
     * add extras to it, so it must exist before either runs.
     */
    private Intent contentIntent;

    /**
     * Both stay null unless the payload carries a non-empty buttonsTemplate; addActionButtons adds
     * a button only for a non-null intent.
     */
    private Intent button1Intent;
    private Intent button2Intent;
    private String button1Title;
    private String button2Title;

    private boolean sendStatistics = false;
    /**
     * Assigned only when statistics are on and the payload has a pushId key; until then it is
     * null, and putCommonExtras and setupCallbackExtras still write it into extras.
     */
    private String pushId;

    public NotificationsBuilder(Context context) {
        this.context = context;
    }

    /**
     * Button 1 uses notificationId as the request code and button 2 uses -(notificationId + 1), so
     * the two PendingIntents stay apart even when the button titles are equal. The action (the
     * button title) keeps them apart from the content one.
     */
    private void addActionButtons(NotificationCompat.Builder notificationBuilder) {

        if (button1Intent != null) {

            PendingIntent pendingIntent = PendingIntent.getService(context, notificationId, button1Intent,
                    getPendingIntentFlags());
            notificationBuilder.addAction(0, button1Title, pendingIntent);
        }

        if (button2Intent != null) {

            PendingIntent pendingIntent = PendingIntent.getService(context, -(notificationId + 1), button2Intent,
                    getPendingIntentFlags());
            notificationBuilder.addAction(0, button2Title, pendingIntent);
        }
    }

    /**
     * Returns early below API 26, where channels do not exist and the priority set in
     * buildNotification takes their role. Creating a channel whose id already exists adds no
     * second channel, so calling this on every show is allowed.
     */
    private void createNotificationChannel() {

        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        CharSequence name = context.getString(R.string.push_channel_name);
        String description = context.getString(R.string.push_channel_description);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID, name, importance);
        channel.setDescription(description);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Advances a stored counter that wraps after 50: a stored 49 gives 50, and a stored 50 or more
     * gives 0, so ids cycle through 0 to 50. The 52nd notification reuses the first one's id and
     * replaces it if still shown.
     */
    private int nextNotificationId() {

        int nextId = AppUserSettings.getInstance().getNotificationId();

        if (nextId >= 50) {
            nextId = 0;
            AppUserSettings.getInstance().setNotificationId(nextId);
        } else {
            nextId++;
            AppUserSettings.getInstance().setNotificationId(nextId);
        }

        return nextId;
    }

    /**
     * From Android 12 a PendingIntent must state its mutability, so FLAG_MUTABLE is used there;
     * older versions get FLAG_ONE_SHOT, so each intent can be sent once. FLAG_UPDATE_CURRENT lets
     * a matching PendingIntent take the new extras when an id comes round again.
     */
    private int getPendingIntentFlags() {

        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * Must run after button1Title is set, since the title becomes both an extra and the action,
     * and after notificationId and pushId are set, which putCommonExtras copies.
     */
    private void setupButton1Intent(String callback) {

        button1Intent = new Intent(context, IServiceOpenNotification.class);

        putCommonExtras(button1Intent);

        button1Intent.putExtra("statistics_button_id", 1);
        button1Intent.putExtra("statistics_button_title", button1Title);
        button1Intent.putExtra("callback", callback);
        button1Intent.setAction(button1Title);
    }

    private void setupButton2Intent(String callback) {

        button2Intent = new Intent(context, IServiceOpenNotification.class);

        putCommonExtras(button2Intent);

        button2Intent.putExtra("statistics_button_id", 2);
        button2Intent.putExtra("statistics_button_title", button2Title);
        button2Intent.putExtra("callback", callback);
        button2Intent.setAction(button2Title);
    }

    /**
     * Template options 0 and 1 give the two button titles, and an unknown template gives "". A
     * null b1Action or b2Action is still stored as the callback extra. The whole payload map is
     * attached to the content intent, as a Bundle of strings.
     */
    private void setupButtonsFromTemplate(HashMap<String, String> stringStringHashMap, String buttonTemplate) {

        String callback1 = stringStringHashMap.get("b1Action");
        button1Title = WebUtils.getTemplateOption(context, buttonTemplate, 0);
        setupButton1Intent(callback1);

        String callback2 = stringStringHashMap.get("b2Action");
        button2Title = WebUtils.getTemplateOption(context, buttonTemplate, 1);
        setupButton2Intent(callback2);

        Bundle notificationData = new Bundle();
        for (Map.Entry<String, String> entry : stringStringHashMap.entrySet()) {
            notificationData.putString(entry.getKey(), entry.getValue());
        }
        contentIntent.putExtra("notification_data", notificationData);
    }

    /**
     * Used whenever no usable button template exists. callback wins over Url: {callback=a, Url=b}
     * gives a, {Url=b} gives b, and with neither key no callback extra is added.
     */
    private void setupCallbackExtras(Map<String, String> fcmData) {

        String callbackUrl = fcmData.get("callback");

        if (callbackUrl == null) {
            callbackUrl = fcmData.get("Url");
        }

        if (callbackUrl != null) {
            contentIntent.putExtra("callback", callbackUrl);
        }

        contentIntent.putExtra("show_received_message_dialog", false);

        // Only this path puts statistics_push_id on the content intent; the template path leaves
        // it to the button intents.
        if (sendStatistics) {
            contentIntent.putExtra("statistics_push_id", pushId);
        }
    }

    /**
     * A non-null, non-empty buttonsTemplate selects the button path and the received-message
     * dialog; a missing, null or empty value falls back to the callback path. The null check
     * matters because a HashMap can map a key to null.
     */
    private void setupContentIntent(HashMap<String, String> stringStringHashMap) {

        contentIntent = new Intent(context, IServiceOpenNotification.class);

        if (stringStringHashMap.containsKey("buttonsTemplate")) {

            String buttonTemplate = stringStringHashMap.get("buttonsTemplate");

            if (buttonTemplate != null && !buttonTemplate.isEmpty()) {

                setupButtonsFromTemplate(stringStringHashMap, buttonTemplate);
                contentIntent.putExtra("show_received_message_dialog", true);

            } else {
                setupCallbackExtras(stringStringHashMap);
            }
        } else {

            setupCallbackExtras(stringStringHashMap);
        }

        contentIntent.putExtra("send_statistics", sendStatistics);
    }

    /**
     * Creates the channel first so it exists when the notification is posted. setContentText gives
     * the collapsed one-line text, BigTextStyle shows the whole message when expanded, and
     * auto-cancel removes the notification once tapped.
     */
    private NotificationCompat.Builder buildNotification() {

        createNotificationChannel();

        PendingIntent contentPendingIntent = PendingIntent.getService(
                context,
                notificationId,
                contentIntent,
                getPendingIntentFlags());

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_status_bar)
                .setContentTitle(title)
                .setContentText(message)
                .setChannelId(DEFAULT_CHANNEL_ID)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(contentPendingIntent);

        addActionButtons(notificationBuilder);

        return notificationBuilder;
    }

    /**
     * Runs from readStatisticsFlags before the notification is built, so the recorded time, in
     * epoch milliseconds, is when show ran. WorkManager stores the one-time request with
     * statistics_type 1 and the push id; no constraints are set.
     */
    private void scheduleStatisticsWorker() {

        Data.Builder builder = new Data.Builder();
        builder.putInt("statistics_type", 1);
        builder.putString("statistics_push_id", pushId);
        builder.putLong("statistics_push_date", new Date().getTime());
        OneTimeWorkRequest.Builder sendPushWorker = new OneTimeWorkRequest.Builder(SendPushStatisticsWorker.class);
        sendPushWorker.setInputData(builder.build());
        OneTimeWorkRequest request = sendPushWorker.build();
        WorkManager.getInstance(context).enqueue(request);
    }

    private void putCommonExtras(Intent intent) {

        intent.putExtra("statistics_push_id", pushId);
        intent.putExtra("send_statistics", sendStatistics);

        intent.putExtra("notification_id", notificationId);
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so "1", "yes" or a null
     * value turn statistics off.
     */
    private void readStatisticsFlags(Map<String, String> fcmData) {

        sendStatistics = Boolean.parseBoolean(fcmData.get("sendStatistics"));

        if (sendStatistics && fcmData.containsKey("pushId")) {

            pushId = fcmData.get("pushId");
            scheduleStatisticsWorker();
        }
    }

    /**
     * message falls back to body, and a missing title falls back to the localized app name. The id
     * and statistics fields are set before setupContentIntent because the intents copy them.
     */
    public void show(HashMap<String, String> fcmData) {

        notificationId = nextNotificationId();

        message = fcmData.get("message");
        if (message == null) {
            message = fcmData.get("body");
        }

        title = fcmData.get("title");
        if (title == null) {
            title = AppContext.getInstance().getLocalizedText(R.string.app_name);
        }

        if (fcmData.containsKey("sendStatistics")) {

            readStatisticsFlags(fcmData);
        }

        setupContentIntent(fcmData);

        NotificationCompat.Builder notificationBuilder = buildNotification();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
