package com.melnovio.gps.kilometer.mile.model;

import android.location.Location;

/**
 * A GPS fix whose speed is read in km/h or in mph, as chosen in settings. The fix itself gives
 * its speed in m/s.
 */
public class CLocation extends Location {
    private boolean bUseMetricUnits;

    public CLocation(Location location, boolean bUseMetricUnits) {
        super(location);
        this.bUseMetricUnits = bUseMetricUnits;
    }

    public void setbUseMetricUnits(boolean bUseMetricUnits) {
        this.bUseMetricUnits = bUseMetricUnits;
    }

    /**
     * 1 m/s is 3.6 km/h, or about 2.2369 mph.
     */
    @Override
    public float getSpeed() {
        if (bUseMetricUnits) {
            return super.getSpeed() * 3.6f;
        }
        return super.getSpeed() * 2.2369363f;
    }
}
