package com.melnovio.gps.kilometer.mile.model;

/**
 * What MainActivity hands a finished trip and a new photo to.
 */
public interface ICheckIn {
    /**
     * The distance is in km, the speeds in the unit of the trip, all as text with two decimals.
     * polyLine is the route as an encoded polyline.
     */
    void updateDatabase(String timeTravel, String distance, String maxSpeed, String avgSpeed, String polyLine);

    void setPictureToMarker(String uri);
}
