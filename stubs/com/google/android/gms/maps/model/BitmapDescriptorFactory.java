// Stand-in for the Google Maps SDK, which draws only through Google Play services on a device: it keeps
// what the home screen sets (markers, camera) so that it can be read back, and draws nothing.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
