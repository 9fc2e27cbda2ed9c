/*
 * Shows the tracker's latest position, its fix time and the connection status, all read from the
 * shared WiatrackApplication object held in app. onCreate must run first, because it sets app,
 * which every later method uses. onViewCreated then looks up the text views, and onResume
 * registers for events and draws once. The location, service and protocol callbacks never touch
 * views themselves; each posts a refreshScreen call to uiRefreshHandler, and that call re-reads
 * the whole state from app. onPause deregisters, so updates stop while the fragment is not in the
 * foreground.
 */
package de.braranex.wiatrack.ui.fragment;

import android.app.AlertDialog;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.core.R;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.service.OnLocationFilteredListener;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.service.ProtocolEventListener;
import de.braranex.wiatrack.service.ServiceListener;
import de.braranex.wiatrack.service.WiatrackLocationListener;
import de.braranex.wiatrack.ui.activity.TMActivity;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.Date;

public abstract class TrackingFragment extends Fragment implements OnLocationFilteredListener, ServiceListener, ProtocolEventListener {
    /**
     * Tag used for the SD card error log entry.
     */
    private static final String TAG = "TrackingActivity";

    /**
     * Copied from the background service on each started refresh; if the service reference is
     * gone, the last value stays and is shown again.
     */
    Location recentLocation = null;

    private TextView actualPositionValue = null;
    private TextView updatedAt = null;
    private TextView updatedAtValue = null;

    private TextView dataSentAt = null;
    private TextView dataSentAtValue = null;

    private TextView connectionStatusValue = null;

    long posLastChangedAt = Long.MIN_VALUE;
    long posLastSentAt = Long.MIN_VALUE;
    static boolean started = false;
    /**
     * A no-argument Handler is bound to the looper of the thread that constructs the fragment, so
     * posted refreshes run on that thread; setUIRefreshHandler can replace it.
     */
    private Handler uiRefreshHandler = new Handler();
    /**
     * Assigned in onCreate; every listener method and refresh dereferences it, so nothing here may
     * run before onCreate.
     */
    protected WiatrackApplication app = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application class to be WiatrackApplication.
        app = (WiatrackApplication) getActivity().getApplication();
        // A retained fragment keeps its fields, but its views are rebuilt on every configuration
        // change, which is why the views are looked up in onViewCreated rather than here.
        setRetainInstance(true); // this method is called only first time but not on every orientation change
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.track, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView() is only non-null once onCreateView has returned, so the lookups must happen
        // here or later.
        initializeFields();
    }

    private void initializeFields() {
        actualPositionValue = (TextView) getView().findViewById(R.id.ActualPositionValue);
        updatedAt = (TextView) getView().findViewById(R.id.UpdatedAtText);
        updatedAtValue = (TextView) getView().findViewById(R.id.UpdatedAtValue);
        connectionStatusValue = (TextView) getView().findViewById(R.id.ConnectionStatusValue);
        dataSentAt = (TextView) getView().findViewById(R.id.DataSentAtText);
        dataSentAtValue = (TextView) getView().findViewById(R.id.DataSentAtValue);

        // Runs each time the view is built, so the dialog can reappear after a rotation while
        // storage stays unavailable.
        checkSDCardAvailable();

        app.writeToLog("TrackingActivity.onCreate() 100");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and removing in onPause keeps callbacks limited to the foreground; the
        // refresh that follows catches up on anything missed while paused.
        addListener();
        refreshScreen();
    }

    private void addListener() {
        BackgroundService.addServiceListener(this);
        // The location listener and the protocol can be null before the service has started; null
        // ones are skipped, and serviceStarted adds the protocol listener later.
        WiatrackLocationListener locationListener = app.getLocationListener();
        if (locationListener != null) {
            locationListener.addOnLocationFilteredListener(this);
        }
        if (app.getProtocol() != null) {
            app.getProtocol().addProtocolEventListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        removeListener();
    }


    private void removeListener() {
        BackgroundService.removeServiceListener(this);
        WiatrackLocationListener locationListener = app.getLocationListener();
        if (locationListener != null) {
            locationListener.removeOnLocationFilteredListener(this);
        }
        if (app.getProtocol() != null) {
            app.getProtocol().removeProtocolEventListener(this);
        }
    }

    public void refreshScreen() {
        // The service counts as running whenever the application holds a background service
        // reference.
        refreshScreen(app.getBackgroundService() != null);

    }

    /**
     * Update the status displayed in GUI.
     *
     * @param isStarted whether the background service is running
     */

    public void refreshScreen(final boolean isStarted) {
        Log.d("refreshScreen", "1");

        // Without a service every field is blanked and the status falls back to the not-connected
        // text.
        if (!isStarted) {
            actualPositionValue.setText("");
            updatedAt.setText("");
            updatedAtValue.setText("");
            connectionStatusValue.setText(getResources().getText(
                    R.string.notconnected)); // default status
            dataSentAt.setText("");
            dataSentAtValue.setText("");
        } else {
            // These defaults remain if the service reference disappears between the check in
            // refreshScreen() and this point: MIN_VALUE fails the positionSentAt > 0 test and
            // STATUS_UNKNOWN leaves the derived status text in place.
            long positionSentAt = Long.MIN_VALUE;
            int connectionStatus = WiatrackApplication.STATUS_UNKNOWN;

            if (app.getBackgroundService() != null) {
                recentLocation = app.getBackgroundService().recentLocation;
                positionSentAt = app.getPositionSentAt();
                connectionStatus = app.getConnectionStatus();
            }

            // actual position
            if (recentLocation == null) {
                // no position received yet
                actualPositionValue.setText(getResources().getText(
                        R.string.processing));
                updatedAt.setText("");
                updatedAtValue.setText("");
            } else {
                // Ten significant digits, then five decimals with HALF_UP, for example 47.5767833
                // becomes 47.57678.
                MathContext mc = new MathContext(10);
                BigDecimal latBig = new BigDecimal(
                        recentLocation.getLatitude(), mc);
                BigDecimal longBig = new BigDecimal(
                        recentLocation.getLongitude(), mc);
                latBig = latBig.setScale(5, RoundingMode.HALF_UP);
                longBig = longBig.setScale(5, RoundingMode.HALF_UP);

                // Location speed is in m/s and 3.6 converts it to km/h, for example 2.8 m/s gives
                // 10.08, rounded to 10.
                long speedKmh = Math.round(recentLocation.getSpeed() * 3.6);

                // Produces text such as "47.57678 / 8.21470 ; 10 " followed by the kmh resource
                // string.
                actualPositionValue.setText(latBig + " / " + longBig + " ; "
                        + speedKmh + " " + getResources().getText(R.string.kmh));
                updatedAt.setText("");

                // The date and time formats follow the device's locale and 12/24-hour setting.
                Date posUpdated = new Date(recentLocation.getTime());
                DateFormat df1 = android.text.format.DateFormat.getDateFormat(getActivity()
                        .getApplicationContext());
                DateFormat df2 = android.text.format.DateFormat.getTimeFormat(getActivity()
                        .getApplicationContext());
                updatedAtValue.setText(df1.format(posUpdated) + " "
                        + df2.format(posUpdated));

            }

            // connection status
            if (positionSentAt > 0) {
                connectionStatusValue.setText(getResources().getText(
                        R.string.connected)); // default status
                // The send time is shown as time of day only, without the date.
                dataSentAt.setText(getResources().getText(R.string.data_sent_at));
                Date posSentAt = new Date(positionSentAt);
                DateFormat df2 = android.text.format.DateFormat.getTimeFormat(getActivity()
                        .getApplicationContext());
                dataSentAtValue.setText(df2.format(posSentAt));
            } else if (recentLocation != null) {
                connectionStatusValue.setText(getResources().getText(
                        R.string.connecting)); // default status
                dataSentAt.setText("");
                dataSentAtValue.setText("");
            } else {
                connectionStatusValue.setText(getResources().getText(
                        R.string.notconnected)); // default status
                dataSentAt.setText("");
                dataSentAtValue.setText("");
            }

            // A known status replaces the text chosen above; while it is unknown that text stays.
            if (connectionStatus == WiatrackApplication.STATUS_CONNECTED) {
                connectionStatusValue.setText(getResources().getText(
                        R.string.connected));
            } else if (connectionStatus == WiatrackApplication.STATUS_UNKNOWNHOST) {
                connectionStatusValue.setText(getResources().getText(
                        R.string.unknown_host));
            } else if (connectionStatus == WiatrackApplication.STATUS_ERROR) {
                connectionStatusValue.setText(getResources().getText(
                        R.string.connection_error));
            } else if (connectionStatus != WiatrackApplication.STATUS_UNKNOWN) {
                // Any other known status code is shown as not connected.
                connectionStatusValue.setText(getResources().getText(
                        R.string.notconnected));
            }
        }
    }

    /**
     * Listener callbacks read the handler through the getter when they fire, so a replacement
     * applies from the next event on.
     */
    public void setUIRefreshHandler(final Handler handler) {
        uiRefreshHandler = handler;
    }

    public Handler getUIRefreshHandler() {
        return uiRefreshHandler;
    }

    // ///////// listener //////////////

    @Override
    public void onLocationFiltered(WiaTrackerLocation loc) {
        // The callback may arrive on a non-UI thread; posting defers the view update to the
        // handler's thread.
        getUIRefreshHandler().post(new Runnable() {
            @Override
            public void run() {
                refreshScreen();
            }
        });
    }

    @Override
    public void serviceStarted() {
        // The protocol may only exist once the service runs, so the listener is added here as well
        // as in onResume.
        if (app.getProtocol() != null) {
            app.getProtocol().addProtocolEventListener(this);
        }
        getUIRefreshHandler().post(new Runnable() {
            @Override
            public void run() {
                // Passes true directly instead of checking app.getBackgroundService(), which might
                // not be set yet at this moment.
                refreshScreen(true);
            }
        });
    }

    @Override
    public void serviceStopped() {
        // Deregisters before the blanking refresh is queued.
        if (app.getProtocol() != null) {
            app.getProtocol().removeProtocolEventListener(this);
        }
        getUIRefreshHandler().post(new Runnable() {
            @Override
            public void run() {
                refreshScreen(false);
            }
        });
    }

    @Override
    public void update(final ProtocolEvent evt) {
        // this is called by protocol implementation, so this class should
        // implement ProtocolEventListener
        getUIRefreshHandler().post(new Runnable() {
            @Override
            public void run() {
                // The event's content is not used; the refresh re-reads all state from app.
                refreshScreen();
            }
        });
    }

    protected void checkSDCardAvailable() {
        // check for sdcard
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // no SDCard available
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
            // A null positive-button listener makes OK simply dismiss the dialog.
            dlgAlert.setMessage(R.string.sdcard_not_available).setCancelable(true).setPositiveButton(android.R.string.ok, null);
            // Needs a live activity, which holds here because the check runs only after the view
            // has been created.
            dlgAlert.create().show();

            Log.e(TrackingFragment.TAG, "SD card not available");
        }
    }

    /**
     * The host activity must be a TMActivity or the cast throws ClassCastException.
     */
    protected void onClickStartStopButton() {
        ((TMActivity)getActivity()).onClickStartStopButton();
    }

    public abstract Class<?> getBackgroundServiceClass();
    public abstract Class<?> getSettingsActivityClass();
}
