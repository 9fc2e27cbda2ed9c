package de.braranex.wiatrack.service;

import de.braranex.wiatrack.model.WiaTrackerLocation;

/**
 * Notified by WiatrackLocationListener with each fix that passed its filters.
 */
public interface OnLocationFilteredListener {
    void onLocationFiltered(WiaTrackerLocation location);
}
