/*
 * Wraps MapsFragment.refreshMarkers as a Runnable, which loadMarkersAndShow posts to the UI
 * thread.
 */
package lt.lanlelin.luminor.fragments;

class MarkerRefreshRunnable implements Runnable {
    final MapsFragment fragment;

    MarkerRefreshRunnable(MapsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        this.fragment.refreshMarkers();
    }
}
