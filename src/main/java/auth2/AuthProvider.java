/*
 * Declares a provider that notifies registered listeners and fetches or refreshes tokens
 * asynchronously as tasks.
 */
package auth2;

import com.huawei.hmf.tasks.Task;

public interface AuthProvider {
    void addListener(EventListener listener);
    void removeListener(EventListener listener);

    Task<ApplicationDetailsFragment> fetchToken(boolean forceRefresh);

    Task<ApplicationDetailsFragment> refreshToken();

    String getUserId();
}
