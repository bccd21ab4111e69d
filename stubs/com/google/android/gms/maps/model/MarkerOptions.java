// Stand-in for the Google Maps SDK, which draws only through Google Play services on a device: it keeps
// what the home screen sets (markers, camera) so that it can be read back, and draws nothing.
package com.google.android.gms.maps.model;

public class MarkerOptions {

    private String title;
    private BitmapDescriptor icon;
    private LatLng position;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }
}
