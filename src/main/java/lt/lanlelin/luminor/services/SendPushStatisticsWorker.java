/*
 * Sends one push-statistics record in the background from the type, push id, date and optional
 * button fields that IServiceOpenNotification puts in the work input data. startWork takes the
 * shared RequestManager, then attachCompleter picks a send method by type. The request callback
 * releases the request and completes the future with success, so the work stays pending until the
 * request reports back.
 */
package lt.lanlelin.luminor.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Date;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.requests.Callback2;
import lt.lanlelin.luminor.requests.RequestManager;
import lt.lanlelin.luminor.requests.SaveStatisticsRequest;

public class SendPushStatisticsWorker extends ListenableWorker {
    private static final String TAG = "SendPushStatisticsWorker";
    private static final boolean DEBUG = false;
    /**
     * Id of the request in flight, -1 when none; the callback uses it to release that same
     * request.
     */
    private long requestId = -1L;
    private final WorkerParameters workerParameters;
    private RequestManager requestManager;

    public SendPushStatisticsWorker(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);
        this.workerParameters = workerParameters;
    }

    private void sendPushStatistics(final Date date,
                                    final String pushId,
                                    final int statisticsType,
                                    @NonNull final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        SaveStatisticsRequest request = new SaveStatisticsRequest(date, statisticsType, pushId);
        requestId = requestManager.sendRequest(request, new Callback2() {
            @Override
            public void onResult() {
                onRequestCompleted(requestId);
                // Success is reported whatever the response code, so WorkManager does not retry
                // this work.
                completer.set(Result.success());
            }
        });
    }

    private void sendPushStatisticsWithButton(final Date date,
                                              final String pushId,
                                              final int buttonId,
                                              final String buttonTitle,
                                              @NonNull final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        // Button clicks are always sent with statistics type 3
        SaveStatisticsRequest request = new SaveStatisticsRequest(date, 3, pushId);
        // Only the button path attaches an id and title; types 1 and 2 carry none.
        request.addButton(buttonId, buttonTitle);
        requestId = requestManager.sendRequest(request, new Callback2() {
            @Override
            public void onResult() {
                onRequestCompleted(requestId);
                completer.set(Result.success());
            }
        });
    }

    private void onRequestCompleted(long requestId) {
        // The field is cleared first; the parameter still holds the id to look up and release.
        this.requestId = -1L;
        int responseCode = requestManager.getResponseCode(requestId);
        requestManager.releaseRequest(requestId);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        requestManager = AppContext.getInstance().getRequestManager();
        return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<ListenableWorker.Result>() {
            @Nullable
            @Override
            public Object attachCompleter(@NonNull CallbackToFutureAdapter.Completer<Result> completer) {
                if (workerParameters.getInputData() != null) {
                    // Missing keys default to type 0, a null push id and timestamp 0, which gives
                    // a date at the epoch; a type outside 1 to 3 sends nothing.
                    int statisticsType = workerParameters.getInputData().getInt("statistics_type", 0);
                    String pushId = workerParameters.getInputData().getString("statistics_push_id");
                    long timestamp = workerParameters.getInputData().getLong("statistics_push_date", 0L);
                    Date date =  new Date(timestamp);
                    switch (statisticsType) {
                        case 1:
                        case 2:
                            sendPushStatistics(date, pushId, statisticsType, completer);
                            break;
                        case 3:
                            int buttonId = workerParameters.getInputData().getInt("statistics_button_id", 0);
                            String buttonTitle = workerParameters.getInputData().getString("statistics_button_title");
                            sendPushStatisticsWithButton(date, pushId, buttonId, buttonTitle, completer);
                            break;
                    }
                }
                return 0;
            }
        });
    }
}
