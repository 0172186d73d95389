// Stand-in for Google Maps (not served; a map renderer cannot run here).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    /**
     * The anchor defaults to 0,0 here. The library's default is 0.5,1, the bottom centre of the
     * icon.
     */
    private float anchorU, anchorV;
    private String title;
    private String snippet;

    public MarkerOptions position(LatLng latLng) { position = latLng; return this; }

    public MarkerOptions icon(BitmapDescriptor descriptor) { icon = descriptor; return this; }

    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }

    public MarkerOptions title(String text) { title = text; return this; }

    public MarkerOptions snippet(String text) { snippet = text; return this; }

    public BitmapDescriptor getIcon() { return icon; }

    public String getTitle() { return title; }

    public String getSnippet() { return snippet; }
}
