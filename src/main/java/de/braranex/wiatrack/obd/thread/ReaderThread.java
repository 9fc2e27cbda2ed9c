/*
 * Polls an OBD adapter through the streams of a connected Bluetooth socket on a background thread
 * and publishes each answer to listeners as name/value events. run loops until stopThread is
 * called. Whenever needInit is set it first sends the adapter setup commands, then runs every
 * command in mCommandList through runCommand, then sleeps for the update period. runCommand turns
 * per-command failures into short error values and, after a StoppedException, puts a fresh
 * instance in place through recreateCommand. A failure that escapes a round sets needInit so the
 * next round re-sends setup, and listener changes swap in a copied Vector so notification always
 * walks a stable list.
 */
package de.braranex.wiatrack.obd.thread;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.control.DtcNumberCommand;
import com.github.pires.obd.commands.control.EquivalentRatioCommand;
import com.github.pires.obd.commands.control.TimingAdvanceCommand;
import com.github.pires.obd.commands.control.TroubleCodesCommand;
import com.github.pires.obd.commands.engine.LoadCommand;
import com.github.pires.obd.commands.engine.MassAirFlowCommand;
import com.github.pires.obd.commands.engine.RPMCommand;
import com.github.pires.obd.commands.engine.RuntimeCommand;
import com.github.pires.obd.commands.engine.ThrottlePositionCommand;
import com.github.pires.obd.commands.fuel.ConsumptionRateCommand;
import com.github.pires.obd.commands.fuel.FindFuelTypeCommand;
import com.github.pires.obd.commands.fuel.FuelLevelCommand;
import com.github.pires.obd.commands.pressure.BarometricPressureCommand;
import com.github.pires.obd.commands.pressure.FuelPressureCommand;
import com.github.pires.obd.commands.pressure.IntakeManifoldPressureCommand;
import com.github.pires.obd.commands.protocol.EchoOffCommand;
import com.github.pires.obd.commands.protocol.LineFeedOffCommand;
import com.github.pires.obd.commands.protocol.SelectProtocolCommand;
import com.github.pires.obd.commands.protocol.TimeoutCommand;
import com.github.pires.obd.commands.temperature.AirIntakeTemperatureCommand;
import com.github.pires.obd.commands.temperature.AmbientAirTemperatureCommand;
import com.github.pires.obd.commands.temperature.EngineCoolantTemperatureCommand;
import com.github.pires.obd.enums.ObdProtocols;
import com.github.pires.obd.exceptions.MisunderstoodCommandException;
import com.github.pires.obd.exceptions.NoDataException;
import com.github.pires.obd.exceptions.NonNumericResponseException;
import com.github.pires.obd.exceptions.StoppedException;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.obd.command.ObdCommandUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

public class ReaderThread extends Thread
{

    public static final int DEFAULT_SPEED        = Integer.MIN_VALUE;
    private static final String TAG = "ReaderThread";

    /**
     * Replaced as a whole by the add and remove methods and set to null when the thread ends;
     * volatile so the reader thread sees the latest copy.
     */
    volatile Vector<ReaderEventListener> listeners = new Vector<ReaderEventListener>();

    /**
     * Written by stopThread from another thread and read at the top of each loop pass; volatile
     * makes the write visible to the reader thread.
     */
    private volatile boolean     stopThread     = false;

    /**
     * Null if the socket's streams could not be obtained in the constructor; closeStreams then
     * skips closing.
     */
    private InputStream          mInputStream;
    private OutputStream         mOutputStream;
    private WiatrackApplication  mApp;
    /**
     * Pause between polling rounds. The constructor replaces the 4 s default, and a value of 0 or
     * less makes rounds run back to back.
     */
    long                         mUpdatePeriodMillis    = 4 * 1000;
    ObdProtocols                 mOBDProtocol;
    /**
     * The caller's list object, changed in place when a command is replaced, and swapped for a new
     * list from ObdCommandUtil.createCommandsList when a StoppedException escapes a round.
     */
    ArrayList<ObdCommand>        mCommandList;

    public ReaderThread(WiatrackApplication app, BluetoothSocket sock, ObdProtocols obdProtocol, ArrayList<ObdCommand> commandList, int nUpdatePeriodSec)
    {
        super();
        mApp = app;

        mOBDProtocol = obdProtocol;
        listeners = new Vector<ReaderThread.ReaderEventListener>();

        /*
         * Get the BluetoothSocket input and output streams
         */
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = sock.getInputStream();
            out = sock.getOutputStream();
        }
        catch (IOException e)
        {
            // streams stay null if they can't be obtained
        }

        mInputStream = in;
        mOutputStream = out;
        mCommandList = commandList;

        // Multiplied in int before widening to long: 5 s gives 5000 ms, while values above 2147483
        // s overflow.
        mUpdatePeriodMillis = nUpdatePeriodSec * 1000;
    }

    @Override
    public void run()
    {
        // Background priority keeps polling from competing with the UI thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mApp.writeToLog("[OBD] ReaderThread.run() 0");

        // True on the first pass, after any failure escaping a round and after an interrupted
        // sleep, so setup is re-sent before data commands run again.
        boolean needInit = true;

        while (true)
        {
            mApp.writeToLog("[OBD] ReaderThread.run() 10");
            // Stopping is checked only here, so a running command or sleep finishes first. The
            // thread then closes the streams and drops its listeners, and it sends no further
            // events.
            if (stopThread)
            {
                mApp.writeToLog("[OBD] ReaderThread.run() 20");
                closeStreams();
                listeners = null;
                mApp.writeToLog("[OBD] ReaderThread.run() 1000");
                return;
            }

            try
            {
                mApp.writeToLog("[OBD] ReaderThread.run() 30");
                int nIndex = 0;

                if (needInit)
                {
                    mApp.writeToLog("[OBD] ReaderThread.run() 40");
                    mApp.writeToLog("runningInitCommands...");
                    // Setup runs in this fixed order before any data command. If one of these
                    // commands throws, needInit is never cleared and setup is tried again next
                    // round.
                    new EchoOffCommand().run(mInputStream, mOutputStream);
                    new LineFeedOffCommand().run(mInputStream, mOutputStream);
                    new TimeoutCommand(62).run(mInputStream, mOutputStream);
                    new SelectProtocolCommand(mOBDProtocol).run(mInputStream, mOutputStream);
                    mApp.writeToLog("runningInitCommands... Done.");
                    mApp.writeToLog("[OBD] ReaderThread.run() 50");

                    needInit = false;
                }

                // An index is used because a failed command is replaced at the same position
                // during the loop; remove followed by add at nIndex keeps size and order, so no
                // command is skipped.
                for (nIndex = 0; nIndex < mCommandList.size(); nIndex++)
                {
                    ObdCommand cmd = mCommandList.get(nIndex);
                    // Null after a success or a handled error. A new instance comes back only
                    // after a StoppedException, and only for types recreateCommand knows;
                    // otherwise the old instance stays.
                    cmd = runCommand(cmd);

                    if (cmd != null)
                    {
                        // command has failed, remove the old one
                        mCommandList.remove(nIndex);
                        // add the new instance of the failed one
                        mCommandList.add(nIndex, cmd);
                        mApp.writeToLog("[OBD] ReaderThread.run() 60 replace command: " + cmd.getName());
                    }

                }
                mApp.writeToLog("[OBD] ReaderThread.run() 80");
            }
            catch (StoppedException se)
            {
                // create new instances of the commands
                mApp.writeToLog("[OBD] ReaderThread.run() 85");
                // A StoppedException arrives here only from the setup commands, because runCommand
                // catches its own; the whole list is rebuilt and setup is re-sent.
                mApp.writeToLog("[OBD] StoppedException: " + se.getMessage());
                String sMsg = se.getMessage();
                if (sMsg == null)
                {
                    sMsg = se.toString();
                }
                se.getStackTrace().toString();
                se.printStackTrace();
                // A null name marks an event that carries a general error text rather than a
                // reading.
                notifyListeners(new ReaderEvent(null, sMsg));

                // From here on the thread polls the list returned by createCommandsList, not the
                // one given to the constructor.
                mCommandList = ObdCommandUtil.createCommandsList();
                needInit = true;
            }
            catch (Throwable t)
            {
                mApp.writeToLog("[OBD] ReaderThread.run() 95");
                // Any other failure, such as an IOException from a broken socket, is reported and
                // only forces re-initialization; the thread keeps looping until stopped.
                mApp.writeToLog("Exception occured=" + t);
                String sMsg = t.getMessage();
                if (sMsg == null)
                {
                    sMsg = t.toString();
                }
                Log.d(TAG, sMsg);
                notifyListeners(new ReaderEvent(null, sMsg));
                t.printStackTrace();

                mApp.writeToLog("[OBD] ReaderThread.run() 100");
                needInit = true;
            }

            // time to go to sleep...
            if (mUpdatePeriodMillis > 0)
            {
                try
                {
                    mApp.writeToLog("[OBD] ReaderThread.run() 110");
                    // An interrupt during this sleep does not end the thread; it only makes the
                    // next round re-send setup.
                    sleep(mUpdatePeriodMillis);
                }
                catch (InterruptedException e)
                {
                    mApp.writeToLog("[OBD] ReaderThread.run() 120");
                    mApp.writeToLog("InterruptedException occured=" + e);
                    Log.d(TAG, e.getMessage());

                    mApp.writeToLog("[OBD] ReaderThread.run() 130");
                    // reading continues with a fresh initialization
                    needInit = true;
                }
            }
        }
    }

    /**
     * Runs one command and sends its formatted result under cmd.getName(). Library errors become
     * values: NoDataException gives NODATA, NonNumericResponseException ERR1,
     * MisunderstoodCommandException ERR2, IndexOutOfBoundsException ERR3 and StoppedException
     * ERR4. IOException and InterruptedException pass to run, which re-initializes. Returns null
     * except after a StoppedException.
     */
    private ObdCommand runCommand(ObdCommand cmd) throws IOException, InterruptedException
    {
        String sKey = cmd.getName();

        try
        {
            mApp.writeToLog("run " + sKey + " ...");
            cmd.run(mInputStream, mOutputStream);
            String sResult = cmd.getFormattedResult();

            mApp.writeToLog("[OBD] ReaderThread.run() 70");
            mApp.writeToLog("notifying listeners about " + sKey + " value =" + sResult + ". ");
            notifyListeners(new ReaderEvent(sKey, sResult));
            mApp.writeToLog("Done.");
        }
        catch (NoDataException e)
        {
            mApp.writeToLog("[OBD] ReaderThread.run() 90");
            mApp.writeToLog("[OBD] NoDataException: " + e.getMessage());

            notifyListeners(new ReaderEvent(sKey, "NODATA"));
        }
        catch (NonNumericResponseException e)
        {
            mApp.writeToLog("[OBD] ReaderThread.run() 95");
            mApp.writeToLog("[OBD] NonNumericResponseException: " + e.getMessage());

            notifyListeners(new ReaderEvent(sKey, "ERR1"));
        }
        catch (MisunderstoodCommandException e)
        {
            mApp.writeToLog("[OBD] ReaderThread.run() 100");
            mApp.writeToLog("[OBD] MisunderstoodCommandException: " + e.getMessage());

            notifyListeners(new ReaderEvent(sKey, "ERR2"));
        }
        catch (IndexOutOfBoundsException e)
        {
            mApp.writeToLog("[OBD] ReaderThread.run() 110");
            mApp.writeToLog("[OBD] IndexOutOfBoundsException: " + e.getMessage());

            notifyListeners(new ReaderEvent(sKey, "ERR3"));
        }
        catch (StoppedException e)
        {
            mApp.writeToLog("[OBD] ReaderThread.run() 120");
            mApp.writeToLog("[OBD] StoppedException: " + e.getMessage());

            // Two events follow a StoppedException: ERR4 under the command's name, then the
            // exception text with a null name.
            notifyListeners(new ReaderEvent(sKey, "ERR4"));
            String sMsg = e.getMessage();
            if (sMsg == null)
            {
                sMsg = e.toString();
            }
            e.getStackTrace().toString();
            e.printStackTrace();
            notifyListeners(new ReaderEvent(null, sMsg));

            // return recreated command, so we can continue reading out the other command result(s)
            return recreateCommand(cmd);
        }

        return null;
    }

    /**
     * Finds the command's type through instanceof checks in the order shown and returns a new
     * instance built with the no-argument constructor, so settings of the old instance are not
     * carried over. A subclass of a listed class gets an instance of the listed class. Any other
     * type yields null, and run then keeps the failed instance.
     */
    private ObdCommand recreateCommand(ObdCommand cmd)
    {
        if (cmd instanceof AirIntakeTemperatureCommand)
        {
            return new AirIntakeTemperatureCommand();
        }
        else if (cmd instanceof AmbientAirTemperatureCommand)
        {
            return new AmbientAirTemperatureCommand();
        }
        else if (cmd instanceof EngineCoolantTemperatureCommand)
        {
            return new EngineCoolantTemperatureCommand();
        }
        else if (cmd instanceof BarometricPressureCommand)
        {
            return new BarometricPressureCommand();
        }
        else if (cmd instanceof FuelPressureCommand)
        {
            return new FuelPressureCommand();
        }
        else if (cmd instanceof IntakeManifoldPressureCommand)
        {
            return new IntakeManifoldPressureCommand();
        }
        else if (cmd instanceof LoadCommand)
        {
            return new LoadCommand();
        }
        else if (cmd instanceof RuntimeCommand)
        {
            return new RuntimeCommand();
        }
        else if (cmd instanceof RPMCommand)
        {
            return new RPMCommand();
        }
        else if (cmd instanceof SpeedCommand)
        {
            return new SpeedCommand();
        }
        else if (cmd instanceof MassAirFlowCommand)
        {
            return new MassAirFlowCommand();
        }
        else if (cmd instanceof ThrottlePositionCommand)
        {
            return new ThrottlePositionCommand();
        }
        else if (cmd instanceof FuelLevelCommand)
        {
            return new FuelLevelCommand();
        }
        else if (cmd instanceof TroubleCodesCommand)
        {
            return new TroubleCodesCommand();
        }
        else if (cmd instanceof FindFuelTypeCommand)
        {
            return new FindFuelTypeCommand();
        }
        else if (cmd instanceof ConsumptionRateCommand)
        {
            return new ConsumptionRateCommand();
        }
        else if (cmd instanceof TimingAdvanceCommand)
        {
            return new TimingAdvanceCommand();
        }
        else if (cmd instanceof DtcNumberCommand)
        {
            return new DtcNumberCommand();
        }
        else if (cmd instanceof EquivalentRatioCommand)
        {
            return new EquivalentRatioCommand();
        }
        return null;
    }

    /**
     * Only sets the flag; a thread that is sleeping or waiting on a command reply keeps running
     * until it is back at the top of the loop.
     */
    public synchronized void stopThread()
    {
        stopThread = true;
    }

    private void closeStreams()
    {
        // only if the streams were obtained
        if (null != mInputStream)
        {
            try
            {
                mApp.writeToLog("[OBD] ReaderThread.closeStreams() 10");
                mInputStream.close();
                mApp.writeToLog("[OBD] ReaderThread.closeStreams() 20");
                // The output stream is closed only if closing the input succeeded; in either case
                // both references are cleared in finally.
                mOutputStream.close();
                mApp.writeToLog("[OBD] ReaderThread.closeStreams() 30");
            }
            catch (IOException re)
            {
                mApp.writeToLog("[OBD] Exception occured during stopping OBD reader thread: "+re);

                mApp.writeToLog("[OBD] ReaderThread.closeStreams() 50");
            }
            finally
            {
                mInputStream = null;
                mOutputStream = null;
            }
        }
    }

    /**
     * Reads the field once and walks that Vector. The add and remove methods install a new Vector
     * instead of changing this one, so a listener that registers or unregisters during
     * notification does not disturb the loop.
     */
    private void notifyListeners(ReaderEvent event)
    {
        Vector<ReaderEventListener> targets = listeners;
        for (int i = 0; i < targets.size(); i++)
        {
            targets.elementAt(i).onReaderEvent(event);
        }
    }

    /**
     * Copy-on-write: the clone gets the new listener and then replaces the field. Synchronized
     * with removal so that two concurrent changes do not overwrite each other's copy.
     */
    public synchronized void addReaderEventListener(ReaderEventListener l)
    {
        Vector v = (Vector) listeners.clone();
        v.addElement(l);
        listeners = v;
    }

    public synchronized void removeReaderEventListener(ReaderEventListener l)
    {
        Vector v = (Vector) listeners.clone();
        v.removeElement(l);
        listeners = v;
    }

    public interface ReaderEventListener
    {
        public void onReaderEvent(ReaderEvent readerEvent);
    }

    /**
     * Non-static inner class tied to a ReaderThread. The name is a command's getName() and the
     * value is its formatted result or one of NODATA and ERR1 to ERR4. A null name marks a general
     * error message.
     */
    public class ReaderEvent
    {
        private String mKey;
        private String mValue;

        public ReaderEvent()
        {
            super();
        }

        public ReaderEvent(String name, String value)
        {
            super();
            mKey = name;
            mValue = value;
        }

        public String getValue()
        {
            return mValue;
        }

        public void setValue(String value)
        {
            mValue = value;
        }

        public String getName()
        {
            return mKey;
        }

        public void setKey(String name)
        {
            mKey = name;
        }
    }

}
