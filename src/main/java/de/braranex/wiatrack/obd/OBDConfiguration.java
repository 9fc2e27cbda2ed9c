/*
 * Settings holder for one OBD link: device address, protocol, update period and command list.
 * OBDHelper passes the address to ConnectorThread and the other values to ReaderThread. It also
 * treats the first command in the list as the one whose reading getFirstOBDParameterValue returns.
 */
package de.braranex.wiatrack.obd;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.enums.ObdProtocols;

import java.util.ArrayList;

public class OBDConfiguration {
    private String mOBDDeviceAddress;
    private ObdProtocols mOBDProtocol;
    private int updatePeriod;
    private ArrayList<ObdCommand> mCommandList;

    public String getOBDDeviceAddress() {
        return mOBDDeviceAddress;
    }

    public void setOBDDeviceAddress(String OBDDeviceAddress) {
        mOBDDeviceAddress = OBDDeviceAddress;
    }

    public ObdProtocols getOBDProtocol() {
        return mOBDProtocol;
    }

    public void setOBDProtocol(ObdProtocols OBDProtocol) {
        mOBDProtocol = OBDProtocol;
    }

    public int getUpdatePeriod() {
        return updatePeriod;
    }

    public void setUpdatePeriod(int updatePeriod) {
        this.updatePeriod = updatePeriod;
    }

    public ArrayList<ObdCommand> getCommandList() {
        return mCommandList;
    }

    /**
     * The list is kept by reference. OBDHelper reads element 0 once readings exist, so the list
     * must not be empty by then.
     */
    public void setCommandList(ArrayList<ObdCommand> mCommandList) {
        this.mCommandList = mCommandList;
    }
}
