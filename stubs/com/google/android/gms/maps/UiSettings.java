// Stand-in for Google Maps (not served; a map renderer cannot run here): the map's control settings.
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * The flags are only stored and change nothing. In the library they switch the map's controls
     * and gestures on or off.
     */
    private boolean compass, zoomControls, rotateGestures, zoomGestures, myLocationButton;

    public void setCompassEnabled(boolean enabled) { compass = enabled; }

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }

    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }

    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
}
