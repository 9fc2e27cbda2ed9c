/*
 * Declares an empty public class; it holds no state and defines no behaviour.
 */
package de.braranex.wiatrack.traccar.activity;

public class TrackingActivityOld
{
}
