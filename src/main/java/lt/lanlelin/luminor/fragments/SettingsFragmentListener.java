/*
 * Callbacks a settings screen makes into its host: title changes, page and session events,
 * progress, opening and closing.
 */
package lt.lanlelin.luminor.fragments;

/**
 * The host of FragmentSettingsWebView.
 */
public interface SettingsFragmentListener {
    void onEvent(String title, String subtitle);

    void onSettingsClosed();

    void onPageReady();

    void showProgress();

    void onCloseRequested();

    void onSessionReset();

    void onSettingsOpened();

    void onLoginPage();

    void onHomeRedirect();
}
