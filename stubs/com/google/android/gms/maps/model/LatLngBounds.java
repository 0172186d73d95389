// Stand-in for Google Maps (not served; a map renderer cannot run here).
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * This stub makes no check here. The library throws IllegalArgumentException when the
     * southwest latitude is above the northeast latitude.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
