/*
 * Formats a distance given in meters through string resources, switching to the kilometer resource
 * at 1000, so 1500 is formatted as 1.5 kilometers.
 */
package de.braranex.wiatrack.util;

import android.content.Context;

import de.braranex.wiatrack.core.R;

public class WiaFormatter {
    public static String formatDistance(Context context, float distance) {

        String d;

        // Below 1000 the meter resource is used, otherwise the kilometer one.
        if (distance < 1000) {
            d = context.getResources().getString(R.string.distance_meters_short, distance);
        } else {
            d = context.getResources().getString(R.string.distance_kilometers_short, distance / 1000);
        }

        return d;
    }
}
