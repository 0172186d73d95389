// Stand-in for Google Maps (not served; a map renderer cannot run here): a marker on the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;
    private final Runnable infoWindow;

    /**
     * This constructor is public, though the library creates markers only through
     * GoogleMap.addMarker. Here showInfoWindow just runs the Runnable passed in.
     */
    public Marker(MarkerOptions options, Runnable infoWindow) {
        this.options = options;
        this.infoWindow = infoWindow;
    }

    public String getTitle() { return options.getTitle(); }

    public String getSnippet() { return options.getSnippet(); }

    public void showInfoWindow() { infoWindow.run(); }
}
