package com.melnovio.gps.kilometer.mile.model;

import android.location.GpsStatus;
import android.location.LocationListener;

/**
 * What the speedometer listens to: the location fixes and the GPS status.
 */
public interface IBaseGpsListener extends LocationListener, GpsStatus.Listener {
}
