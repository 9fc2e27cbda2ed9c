/*
 * Separates OBDHelper connection-state events from events that carry readings.
 */
package de.braranex.wiatrack.obd;

public enum OBDEventType {
    CONNECTION, READER
}
