package com.melnovio.gps.kilometer.mile.model;

/**
 * One saved trip. listPic holds the photos as a JSON array of CheckInPhoto, "[]" for none. The
 * checked flag belongs to the history's selection and is not stored.
 */
public class MyItem {
    private int id;
    private String timeTravel;
    private String distance;
    private String maxSpeed;
    private String avgSpeed;
    private String polyLine;
    private String listPic;
    private boolean checked;

    public MyItem(int id, String timeTravel, String distance, String maxSpeed, String avgSpeed, String polyLine, String listPic) {
        this.id = id;
        this.timeTravel = timeTravel;
        this.distance = distance;
        this.maxSpeed = maxSpeed;
        this.avgSpeed = avgSpeed;
        this.polyLine = polyLine;
        this.listPic = listPic;
    }

    public int getId() {
        return id;
    }

    public String getTimeTravel() {
        return timeTravel;
    }

    public String getDistance() {
        return distance;
    }

    public String getMaxSpeed() {
        return maxSpeed;
    }

    public String getAvgSpeed() {
        return avgSpeed;
    }

    public String getPolyLine() {
        return polyLine;
    }

    public String getListPic() {
        return listPic;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
