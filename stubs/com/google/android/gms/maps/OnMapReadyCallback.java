/*
 * Stand-in for Google Maps (play-services-maps), whose map needs Google Play services and never
 * becomes ready here. Only what the app calls; it draws no map.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
