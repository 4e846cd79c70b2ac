// Stand-in for HMS Map Kit's com.huawei.hms.maps.model.Marker, which no registry serves; only what this project's code uses.
package com.huawei.hms.maps.model;

public class Marker {
    private final LatLng position;
    private final boolean clusterable;
    private Object tag;
    private boolean infoWindowShown;

    public Marker(LatLng position, boolean clusterable) {
        this.position = position;
        this.clusterable = clusterable;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public boolean isClusterable() {
        return clusterable;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Only sets a flag: no info window is built or shown here, unlike in HMS Map Kit.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
