package de.braranex.wiatrack.obd.command;

import android.content.SharedPreferences;

import com.github.pires.obd.commands.ObdCommand;

import java.util.ArrayList;

/**
 * The OBD commands selected for reading.
 */
public class OBDCommandList {

    /**
     * Returns new instances of the commands of {@link ObdCommandUtil#createCommandsList()} whose
     * switch is on. Each command's switch is the boolean preference named after its
     * AvailableCommandKeys key (toString()); a missing switch counts as on, and so does a command
     * without a key. Never null; empty when every switch is off.
     */
    public static ArrayList<ObdCommand> getCommands(SharedPreferences sp) {
        ArrayList<ObdCommand> selected = new ArrayList<ObdCommand>();
        for (ObdCommand cmd : ObdCommandUtil.createCommandsList()) {
            AvailableCommandKeys key = ObdCommandUtil.getAvailableCommandKeysForString(cmd.getName());
            if (sp == null || key == null || sp.getBoolean(key.toString(), true)) {
                selected.add(cmd);
            }
        }
        return selected;
    }
}
