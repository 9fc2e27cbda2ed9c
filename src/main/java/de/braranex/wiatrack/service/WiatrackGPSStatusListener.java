/*
 * Logs every GPS status event and keeps the count of satellites from the latest status report,
 * resetting it to 0 when GPS stops.
 */
package de.braranex.wiatrack.service;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;

import de.braranex.wiatrack.WiatrackApplication;

public class WiatrackGPSStatusListener implements GpsStatus.Listener {
    WiatrackApplication app = null;
    LocationManager mgr = null;
    private int numberOfSatellites;

    public WiatrackGPSStatusListener(WiatrackApplication app, LocationManager mgr) {
        this.app = app;
        this.mgr = mgr;
    }
    public void onGpsStatusChanged(int event) {
        String logMessage = null;
        // Fetched on every event; only the satellite-status and first-fix cases use it.
        GpsStatus gpsStatus = mgr.getGpsStatus(null);
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                logMessage = "onGpsStatusChanged(): GPS started";
                break;

            case GpsStatus.GPS_EVENT_STOPPED:
                numberOfSatellites = 0;
                logMessage = "onGpsStatusChanged(): GPS stopped";
                break;

            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
            {
                // count all satellites currently reported
                int inViewCnt = 0;

                Iterable<GpsSatellite> list = gpsStatus.getSatellites();
                for (GpsSatellite satellite : list) {
                    inViewCnt++;
                    satellite.getPrn();
                    satellite.usedInFix();
                    satellite.getSnr();
                    satellite.getAzimuth();
                    satellite.getElevation();
                }
                // Every reported satellite counts, used in the fix or not; for example, 9 reported
                // with 5 in the fix gives 9.
                setNumberOfSatellites(inViewCnt);

                logMessage = "onGpsStatusChanged(): GPS_EVENT_SATELLITE_STATUS numOfSatellites="
                        + numberOfSatellites;
                break;
            }

            case GpsStatus.GPS_EVENT_FIRST_FIX:
                logMessage = "onGpsStatusChanged(): time to first fix in ms = "
                        + gpsStatus.getTimeToFirstFix();
                break;
        } // switch

        // Events not handled above leave logMessage null; concatenating with "" turns that into
        // the text "null", so writeToLog always gets a string.
        logMessage = "" + logMessage;
        app.writeToLog(logMessage);
    } // onGpsStatusChanged

    public int getNumberOfSatellites() {
        return numberOfSatellites;
    }

    public void setNumberOfSatellites(int numberOfSatellites) {
        this.numberOfSatellites = numberOfSatellites;
    }
}
