/*
 * Builds a default batch of OBD command objects and turns command-name strings into enum
 * constants. createCommandsList allocates a new list on every call, so a caller can reorder or
 * change it without affecting later calls. The two lookup methods run the same chain of checks.
 * Each compares the input, case-sensitively, with the getValue() strings of AvailableCommandNames
 * constants, and the first match decides the result. One returns the library constant, the other
 * the AvailableCommandKeys constant of the same name, and both return null for null or unmatched
 * input.
 */
package de.braranex.wiatrack.obd.command;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.control.DistanceSinceCCCommand;
import com.github.pires.obd.commands.control.TimingAdvanceCommand;
import com.github.pires.obd.commands.engine.LoadCommand;
import com.github.pires.obd.commands.engine.RPMCommand;
import com.github.pires.obd.commands.engine.RuntimeCommand;
import com.github.pires.obd.commands.engine.ThrottlePositionCommand;
import com.github.pires.obd.commands.fuel.ConsumptionRateCommand;
import com.github.pires.obd.commands.fuel.FindFuelTypeCommand;
import com.github.pires.obd.commands.fuel.FuelLevelCommand;
import com.github.pires.obd.commands.pressure.BarometricPressureCommand;
import com.github.pires.obd.commands.pressure.FuelPressureCommand;
import com.github.pires.obd.commands.pressure.IntakeManifoldPressureCommand;
import com.github.pires.obd.commands.temperature.AirIntakeTemperatureCommand;
import com.github.pires.obd.commands.temperature.AmbientAirTemperatureCommand;
import com.github.pires.obd.commands.temperature.EngineCoolantTemperatureCommand;
import com.github.pires.obd.enums.AvailableCommandNames;

import java.util.ArrayList;

public class ObdCommandUtil {

    /**
     * Creates 16 new command instances in a fixed order: temperatures, pressures, engine, speed,
     * throttle, fuel, timing, then distance. Anything iterating the list sees them in this order.
     * Some constants the lookups below recognise, such as MAF, TROUBLE_CODES, DTC_NUMBER and
     * EQUIV_RATIO, have no command in this list.
     */
    public static ArrayList<ObdCommand> createCommandsList() {
        ArrayList<ObdCommand> commands = new ArrayList<ObdCommand>();
        commands.add(new AirIntakeTemperatureCommand());
        commands.add(new AmbientAirTemperatureCommand());
        commands.add(new EngineCoolantTemperatureCommand());
        commands.add(new BarometricPressureCommand());
        commands.add(new FuelPressureCommand());
        commands.add(new IntakeManifoldPressureCommand());
        commands.add(new LoadCommand());
        commands.add(new RuntimeCommand());
        commands.add(new RPMCommand());
        commands.add(new SpeedCommand());
        commands.add(new ThrottlePositionCommand());
        commands.add(new FuelLevelCommand());
        commands.add(new FindFuelTypeCommand());
        commands.add(new ConsumptionRateCommand());
        commands.add(new TimingAdvanceCommand());
        commands.add(new DistanceSinceCCCommand());
        return commands;
    }

    /**
     * @param name The name of the command to look for.
     * @return The instance corresponding to the designated command.
     */
    public static AvailableCommandNames getAvailableCommandNamesForString(String name) {

        // A null name short-circuits to null. Without this check the result would still be null,
        // because String.equals(null) is false for every comparison below.
        if (name == null)
            return null;

        // Each check compares the library's value string with the input via String.equals, so a
        // name differing in case or whitespace matches nothing. Example: passing
        // AvailableCommandNames.SPEED.getValue() fails the first nine checks and returns SPEED at
        // the tenth.
        if (AvailableCommandNames.AIR_INTAKE_TEMP.getValue().equals(name)) {
            return AvailableCommandNames.AIR_INTAKE_TEMP;
        }

        if (AvailableCommandNames.AMBIENT_AIR_TEMP.getValue().equals(name)) {
            return AvailableCommandNames.AMBIENT_AIR_TEMP;
        }

        if (AvailableCommandNames.ENGINE_COOLANT_TEMP.getValue().equals(name)) {
            return AvailableCommandNames.ENGINE_COOLANT_TEMP;
        }

        if (AvailableCommandNames.BAROMETRIC_PRESSURE.getValue().equals(name)) {
            return AvailableCommandNames.BAROMETRIC_PRESSURE;
        }

        if (AvailableCommandNames.FUEL_PRESSURE.getValue().equals(name)) {
            return AvailableCommandNames.FUEL_PRESSURE;
        }

        if (AvailableCommandNames.INTAKE_MANIFOLD_PRESSURE.getValue().equals(name)) {
            return AvailableCommandNames.INTAKE_MANIFOLD_PRESSURE;
        }

        if (AvailableCommandNames.ENGINE_LOAD.getValue().equals(name)) {
            return AvailableCommandNames.ENGINE_LOAD;
        }

        if (AvailableCommandNames.ENGINE_RUNTIME.getValue().equals(name)) {
            return AvailableCommandNames.ENGINE_RUNTIME;
        }

        if (AvailableCommandNames.ENGINE_RPM.getValue().equals(name)) {
            return AvailableCommandNames.ENGINE_RPM;
        }

        if (AvailableCommandNames.SPEED.getValue().equals(name)) {
            return AvailableCommandNames.SPEED;
        }

        if (AvailableCommandNames.MAF.getValue().equals(name)) {
            return AvailableCommandNames.MAF;
        }
        if (AvailableCommandNames.THROTTLE_POS.getValue().equals(name)) {
            return AvailableCommandNames.THROTTLE_POS;
        }

        if (AvailableCommandNames.TROUBLE_CODES.getValue().equals(name)) {
            return AvailableCommandNames.TROUBLE_CODES;
        }

        if (AvailableCommandNames.FUEL_LEVEL.getValue().equals(name)) {
            return AvailableCommandNames.FUEL_LEVEL;
        }

        if (AvailableCommandNames.FUEL_TYPE.getValue().equals(name)) {
            return AvailableCommandNames.FUEL_TYPE;
        }

        if (AvailableCommandNames.FUEL_CONSUMPTION_RATE.getValue().equals(name)) {
            return AvailableCommandNames.FUEL_CONSUMPTION_RATE;
        }

        if (AvailableCommandNames.TIMING_ADVANCE.getValue().equals(name)) {
            return AvailableCommandNames.TIMING_ADVANCE;
        }

        if (AvailableCommandNames.DTC_NUMBER.getValue().equals(name)) {
            return AvailableCommandNames.DTC_NUMBER;
        }

        if (AvailableCommandNames.EQUIV_RATIO.getValue().equals(name)) {
            return AvailableCommandNames.EQUIV_RATIO;
        }

        // Last of the 20 names covered here, so any other AvailableCommandNames constant falls
        // through to the null below.
        if (AvailableCommandNames.DISTANCE_TRAVELED_AFTER_CODES_CLEARED.getValue().equals(name)) {
            return AvailableCommandNames.DISTANCE_TRAVELED_AFTER_CODES_CLEARED;
        }

        // Unknown names give null rather than an exception, so callers must null-check the result.
        return null;
    }


    /**
     * @param name The name of the command to look for.
     * @return The instance corresponding to the designated command.
     */
    public static AvailableCommandKeys getAvailableCommandKeysForString(String name) {

        // Same null short-circuit as getAvailableCommandNamesForString.
        if (name == null)
            return null;

        // Matching uses the library's AvailableCommandNames value strings, not
        // AvailableCommandKeys.toString. The result is the key constant whose name mirrors the
        // matched library constant, and the keys' own strings, such as "DTACC", are never
        // consulted.
        if (AvailableCommandNames.AIR_INTAKE_TEMP.getValue().equals(name)) {
            return AvailableCommandKeys.AIR_INTAKE_TEMP;
        }

        if (AvailableCommandNames.AMBIENT_AIR_TEMP.getValue().equals(name)) {
            return AvailableCommandKeys.AMBIENT_AIR_TEMP;
        }

        if (AvailableCommandNames.ENGINE_COOLANT_TEMP.getValue().equals(name)) {
            return AvailableCommandKeys.ENGINE_COOLANT_TEMP;
        }

        if (AvailableCommandNames.BAROMETRIC_PRESSURE.getValue().equals(name)) {
            return AvailableCommandKeys.BAROMETRIC_PRESSURE;
        }

        if (AvailableCommandNames.FUEL_PRESSURE.getValue().equals(name)) {
            return AvailableCommandKeys.FUEL_PRESSURE;
        }

        if (AvailableCommandNames.INTAKE_MANIFOLD_PRESSURE.getValue().equals(name)) {
            return AvailableCommandKeys.INTAKE_MANIFOLD_PRESSURE;
        }

        // The order and set of checks mirror getAvailableCommandNamesForString, so any string one
        // method resolves, the other resolves to the same-named constant. Editing one chain
        // without the other breaks that correspondence.
        if (AvailableCommandNames.ENGINE_LOAD.getValue().equals(name)) {
            return AvailableCommandKeys.ENGINE_LOAD;
        }

        if (AvailableCommandNames.ENGINE_RUNTIME.getValue().equals(name)) {
            return AvailableCommandKeys.ENGINE_RUNTIME;
        }

        if (AvailableCommandNames.ENGINE_RPM.getValue().equals(name)) {
            return AvailableCommandKeys.ENGINE_RPM;
        }

        if (AvailableCommandNames.SPEED.getValue().equals(name)) {
            return AvailableCommandKeys.SPEED;
        }

        if (AvailableCommandNames.MAF.getValue().equals(name)) {
            return AvailableCommandKeys.MAF;
        }
        if (AvailableCommandNames.THROTTLE_POS.getValue().equals(name)) {
            return AvailableCommandKeys.THROTTLE_POS;
        }

        if (AvailableCommandNames.TROUBLE_CODES.getValue().equals(name)) {
            return AvailableCommandKeys.TROUBLE_CODES;
        }

        if (AvailableCommandNames.FUEL_LEVEL.getValue().equals(name)) {
            return AvailableCommandKeys.FUEL_LEVEL;
        }

        if (AvailableCommandNames.FUEL_TYPE.getValue().equals(name)) {
            return AvailableCommandKeys.FUEL_TYPE;
        }

        if (AvailableCommandNames.FUEL_CONSUMPTION_RATE.getValue().equals(name)) {
            return AvailableCommandKeys.FUEL_CONSUMPTION_RATE;
        }

        if (AvailableCommandNames.TIMING_ADVANCE.getValue().equals(name)) {
            return AvailableCommandKeys.TIMING_ADVANCE;
        }

        if (AvailableCommandNames.DTC_NUMBER.getValue().equals(name)) {
            return AvailableCommandKeys.DTC_NUMBER;
        }

        if (AvailableCommandNames.EQUIV_RATIO.getValue().equals(name)) {
            return AvailableCommandKeys.EQUIV_RATIO;
        }

        // The returned key's toString is "DTACC", so the key's string is not guaranteed to equal
        // the name that matched here.
        if (AvailableCommandNames.DISTANCE_TRAVELED_AFTER_CODES_CLEARED.getValue().equals(name)) {
            return AvailableCommandKeys.DISTANCE_TRAVELED_AFTER_CODES_CLEARED;
        }

        // Key constants outside these 20, such as VIN, FUEL_RAIL_PRESSURE or IGNITION_MONITOR, are
        // never returned by this method.
        return null;
    }

}
