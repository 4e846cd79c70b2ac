package lt.lanlelin.luminor.requests;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import lt.lanlelin.luminor.AppContext;

/**
 * Runs ApiRequests one at a time on a background thread. Each request gets an id; its result
 * (HTTP code and body) is kept until releaseRequest, so a screen can pick it up in onResume.
 * Completion is announced with AppContext.sendRequestCompletedBroadcast.
 */
public class RequestManager {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicLong nextId = new AtomicLong(0);
    private final Map<Long, Entry> entries = new ConcurrentHashMap<>();

    private static final class Entry {
        final ApiRequest request;
        volatile boolean completed = false;
        volatile int responseCode = -1;

        Entry(ApiRequest request) {
            this.request = request;
        }
    }

    public long sendRequest(ApiRequest request) {
        return sendRequest(request, null);
    }

    /**
     * The callback, when given, runs on the background thread after the broadcast.
     */
    public long sendRequest(final ApiRequest request, final Callback2 callback) {
        final long id = nextId.incrementAndGet();
        final Entry entry = new Entry(request);
        entries.put(id, entry);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                entry.responseCode = request.execute();
                entry.completed = true;
                AppContext.getInstance().sendRequestCompletedBroadcast(id);
                if (callback != null) {
                    callback.onResult();
                }
            }
        });
        return id;
    }

    public boolean isCompleted(long requestId) {
        Entry entry = entries.get(requestId);
        return entry != null && entry.completed;
    }

    /**
     * HTTP code, or -1 when the request failed, is not finished or is unknown.
     */
    public int getResponseCode(long requestId) {
        Entry entry = entries.get(requestId);
        return entry != null && entry.completed ? entry.responseCode : -1;
    }

    /**
     * Null when the request is not finished or is unknown.
     */
    public String getResponseBody(long requestId) {
        Entry entry = entries.get(requestId);
        return entry != null && entry.completed ? entry.request.getResponseBody() : null;
    }

    /**
     * The type given to setSessionCheck, 0 when unknown.
     */
    public int getRequestType(long requestId) {
        Entry entry = entries.get(requestId);
        return entry != null ? entry.request.getSessionCheck() : 0;
    }

    /**
     * The arguments given to setStatuses, null when unknown.
     */
    public Integer[] getRequestArgs(long requestId) {
        Entry entry = entries.get(requestId);
        return entry != null ? entry.request.getStatuses() : null;
    }

    /**
     * Forgets the request and its result. Releasing twice does nothing.
     */
    public void releaseRequest(long requestId) {
        entries.remove(requestId);
    }

    /**
     * Forgets every request and result. Requests still running finish, but their results are not
     * kept.
     */
    public void reset() {
        entries.clear();
    }
}
