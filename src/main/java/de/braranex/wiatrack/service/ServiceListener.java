package de.braranex.wiatrack.service;

/**
 * Notified when the background service starts or stops.
 */
public interface ServiceListener {
    void serviceStarted();

    void serviceStopped();
}
