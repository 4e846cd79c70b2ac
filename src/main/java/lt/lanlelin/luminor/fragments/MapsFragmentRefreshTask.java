/*
 * Loads both marker lists off the UI thread, waits one second, then on the UI thread redraws
 * markers and unlocks the mode radios and filter button that bindViews left disabled.
 */
package lt.lanlelin.luminor.fragments;

import lt.lanlelin.luminor.utils.ErrorLogger;

class MapsFragmentRefreshTask implements Runnable {
    final MapsFragment2 fragment;

    MapsFragmentRefreshTask(MapsFragment2 mapsFragment) {
        fragment = mapsFragment;
    }

    private void refreshAfterDelay() {
        fragment.redrawMarkers();
        fragment.modeRadioGroup.setAlpha(1f);
        fragment.filterButtonLayout.setAlpha(1f);
        fragment.listModeRadio.setEnabled(true);
        fragment.mapModeRadio.setEnabled(true);
        fragment.filterButtonLayout.setClickable(true);
        fragment.filterButtonLayout.setEnabled(true);
    }

    @Override
    public void run() {
        try {
            fragment.loadMarkerData();
            Thread.sleep(1000);
            // If the fragment is detached, getActivity() is null and the error is only logged.
            fragment.getActivity().runOnUiThread(this::refreshAfterDelay);
        }
        catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
        }
    }
}
