/*
 * Callback contract with one method, onRefresh, for refresh requests.
 */
package lt.lanlelin.luminor.fragments;

public interface RefreshListener {
    public void onRefresh();
}
