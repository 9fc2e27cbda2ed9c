package de.braranex.wiatrack.service;

/**
 * Notified by a Protocol, on its own thread, about each ProtocolEvent.
 */
public interface ProtocolEventListener {
    void update(ProtocolEvent evt);
}
