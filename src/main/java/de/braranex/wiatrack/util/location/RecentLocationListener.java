package de.braranex.wiatrack.util.location;

import de.braranex.wiatrack.model.WiaTrackerLocation;

/**
 * Receives the result of a {@link RecentLocationFetcher}.
 */
public interface RecentLocationListener {

	public void recentLocationFetched(WiaTrackerLocation location);
}
