/*
 * Fixed set of command keys, each carrying a string that toString returns in place of the
 * constant's name. ObdCommandUtil.getAvailableCommandKeysForString maps library command names onto
 * a subset of these constants.
 */
package de.braranex.wiatrack.obd.command;

public enum AvailableCommandKeys {


    AIR_INTAKE_TEMP("AIR_INTAKE_TEMP"),
    AMBIENT_AIR_TEMP("AMBIENT_AIR_TEMP"),
    ENGINE_COOLANT_TEMP("ENGINE_COOLANT_TEMP"),
    BAROMETRIC_PRESSURE("BAROMETRIC_PRESSURE"),
    FUEL_PRESSURE("FUEL_PRESSURE"),
    INTAKE_MANIFOLD_PRESSURE("INTAKE_MANIFOLD_PRESSURE"),
    ENGINE_LOAD("ENGINE_LOAD"),
    ENGINE_RUNTIME("ENGINE_RUNTIME"),
    ENGINE_RPM("ENGINE_RPM"),
    SPEED("SPEED"),
    MAF("MAF"),
    THROTTLE_POS("THROTTLE_POS"),
    TROUBLE_CODES("TROUBLE_CODES"),
    FUEL_LEVEL("FUEL_LEVEL"),
    FUEL_TYPE("FUEL_TYPE"),
    FUEL_CONSUMPTION_RATE("FUEL_CONSUMPTION_RATE"),
    TIMING_ADVANCE("TIMING_ADVANCE"),
    DTC_NUMBER("DTC_NUMBER"),
    EQUIV_RATIO("EQUIV_RATIO"),
    DISTANCE_TRAVELED_AFTER_CODES_CLEARED("DTACC"),
    CONTROL_MODULE_VOLTAGE("CONTROL_MODULE_VOLTAG"),
    ENGINE_FUEL_RATE("ENGINE_FUEL_RATE"),
    FUEL_RAIL_PRESSURE("FUEL_RAIL_PRESSURE"),
    VIN("VIN"),
    DISTANCE_TRAVELED_MIL_ON("DTMILON"),
    TIME_TRAVELED_MIL_ON("TIME_TRAVELED_MIL_ON"),
    TIME_SINCE_TC_CLEARED("TIME_SINCE_TC_CLEARED"),
    REL_THROTTLE_POS("REL_THROTTLE_POS"),
    PIDS_01_20("PIDS_01_20"),
    PIDS_21_40("PIDS_21_40"),
    PIDS_41_60("PIDS_41_60"),
    ABS_LOAD("ABS_LOAD"),
    ENGINE_OIL_TEMP("ENGINE_OIL_TEMP"),
    AIR_FUEL_RATIO("AIR_FUEL_RATIO"),
    WIDEBAND_AIR_FUEL_RATIO("WIDEBAND_AIR_FUEL_RATIO"),
    DESCRIBE_PROTOCOL("DESCRIBE_PROTOCOL"),
    DESCRIBE_PROTOCOL_NUMBER("DESCRIBE_PROTOCOL_NUMBER"),
    IGNITION_MONITOR("IGNITION_MONITOR");

    /**
     * Text returned by toString. For most constants it equals the constant name, but three differ,
     * e.g. DISTANCE_TRAVELED_AFTER_CODES_CLEARED gives "DTACC". For those, valueOf(key.toString())
     * throws IllegalArgumentException.
     */
    private final String value;

    private AvailableCommandKeys(final String value) {
        this.value = value;
    }

    /**
     * Overrides Enum.toString, so string concatenation and logging show the stored value rather
     * than name().
     */
    public String toString() {
        return value;
    }


}
