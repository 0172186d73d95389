// Stand-in for Google Maps (not served; a map renderer cannot run here): a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    /**
     * The library's descriptor is opaque, but this one exposes its resource id.
     */
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
