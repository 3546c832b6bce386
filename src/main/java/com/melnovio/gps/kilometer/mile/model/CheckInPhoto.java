package com.melnovio.gps.kilometer.mile.model;

/**
 * One photo taken on a trip and where it was taken. Gson writes a trip's photos as a JSON array of
 * these.
 */
public class CheckInPhoto {
    private String strUri;
    private String photoLat;
    private String photoLng;

    public CheckInPhoto(String strUri, String photoLat, String photoLng) {
        this.strUri = strUri;
        this.photoLat = photoLat;
        this.photoLng = photoLng;
    }

    public String getStrUri() {
        return strUri;
    }

    public String getPhotoLat() {
        return photoLat;
    }

    public String getPhotoLng() {
        return photoLng;
    }
}
