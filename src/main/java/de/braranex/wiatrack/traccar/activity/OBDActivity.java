/*
 * Shows a live table of OBD readings: one row per command from the configured command list, each
 * with a name label and a bold value label that is filled in as reader events arrive. While
 * resumed, the screen registers itself as a listener with the OBD helper of the running background
 * service, and it unregisters on pause. Value updates are posted to the label's view so they run
 * on the UI thread. When OBD is turned off or no Bluetooth device is chosen, a warning dialog
 * appears; its message id survives pauses and recreation, so the dialog returns until the user
 * closes it.
 */
package de.braranex.wiatrack.traccar.activity;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.github.pires.obd.commands.ObdCommand;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.braranex.wiatrack.ads.WiatrackAdListener;
import de.braranex.wiatrack.obd.OBDEventType;
import de.braranex.wiatrack.obd.OBDHelper;
import de.braranex.wiatrack.obd.command.OBDCommandList;
import de.braranex.wiatrack.traccar.R;
import de.braranex.wiatrack.traccar.WiatrackApplication;
import de.braranex.wiatrack.traccar.service.TraccarBackgroundService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OBDActivity extends AppCompatActivity implements OBDHelper.OBDEventListener {

    /**
     * Bundle key under which mAlertOpened is saved and restored.
     */
    private static final String OPENED_ALERT = "OPENED_ALERT";

    /**
     * Maps each command name to its value label so onOBDEvent can find the label to update;
     * created lazily, and a later command with the same name replaces the earlier label.
     */
    private Map<String, TextView> mValueViewsMap = null;
    private WiatrackApplication mApp = null;
    /**
     * String resource id of the warning that should be on screen, or 0 for none; showWarning and
     * onResume set it, and it is cleared only when the user cancels or taps OK.
     */
    private int mAlertOpened = 0;
    /** The warning dialog on screen; it is dismissed when the screen pauses. */
    private AlertDialog mAlert = null;

    protected AdView mBanner = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.obd);
        setTitle(R.string.obd_parameters);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final LinearLayout container = (LinearLayout) findViewById(R.id.container);
        if (container == null) {
            return;
        }

        mApp = (WiatrackApplication) getApplication();

        refreshAdDependentUI(mApp.isShowAds() ? View.VISIBLE : View.GONE);

        final ArrayList<ObdCommand> list = OBDCommandList.getCommands(mApp.getPreferences());
        // Padding of 3 dp, converted once and reused for every label.
        final int px = convertDpsToPixels(3);

        float nameTextSize = getResources().getDimension(R.dimen.obdtext_text_size);
        float valueTextSize = getResources().getDimension(R.dimen.obdtext_value_size);

        for (ObdCommand cmd : list) {
            final TableRow tr = new TableRow(this);
            tr.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.FILL_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT));
            final TextView name = new TextView(this);
            name.setText(cmd.getName());
            name.setPadding(px, px, px, px);
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);
            tr.addView(name);

            String key = cmd.getName();

            final TextView valueTV = new TextView(this);
            valueTV.setGravity(Gravity.END);
            valueTV.setPadding(px, px, px, px);
            valueTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
            valueTV.setTypeface(null, Typeface.BOLD);
            // The label is tagged and indexed by the command name; a command without a name still
            // gets a row but never receives updates.
            valueTV.setTag(key);
            if (key != null) {
                if (mValueViewsMap == null) {
                    mValueViewsMap = new HashMap<>();
                }
                mValueViewsMap.put(key, valueTV);
            }

            tr.addView(valueTV);
            container.addView(tr);

        }
        // Restores the id of a warning that was open before recreation so that onResume shows it
        // again.
        if (savedInstanceState != null) {
            mAlertOpened = savedInstanceState.getInt(OPENED_ALERT);
        }
    }

    /**
     * Initialises the banner lazily, only the first time it must be visible; an existing banner is
     * simply shown or hidden.
     */
    private void refreshAdDependentUI(int visibility) {
        if (mBanner == null && visibility == View.VISIBLE) {
            initBanner();
        }
        if (mBanner != null) {
            mBanner.setVisibility(visibility);
        }
    }

    @Override
    protected void onResume() {
        if (mBanner != null) {
            mBanner.resume();
        }
        super.onResume();
        if (mApp.getPreferences().getBoolean("UseOBD", false)) {
            String address = mApp.getPreferences().getString("bluetooth_list_preference", null);
            // A null or empty saved address means no device is chosen; this sets the device-empty
            // warning but still registers the listener.
            if (address == null || address.length() == 0) {
                mAlertOpened = R.string.obd_device_empty;
            }
            // The service or its helper may not exist yet; then nothing is registered and the
            // value labels stay empty.
            TraccarBackgroundService service = (TraccarBackgroundService) mApp.getBackgroundService();
            if (service != null) {
                OBDHelper obdHelper = service.getOBDHelper();
                if (obdHelper != null) {
                    obdHelper.addOBDEventListener(this);
                }
            }
        } else {
            mAlertOpened = R.string.obd_disabled;
        }
        // When OBD is enabled and a device is chosen, a restored or still-pending id from an
        // earlier warning is shown again here.
        if (mAlertOpened > 0) {
            showWarning(mAlertOpened);
        }
    }

    /**
     * Builds and shows the dialog and records it in mAlert and mAlertOpened; both close paths
     * reset the id to 0, so onResume stops showing it.
     */
    private void showWarning(int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);

        builder.setMessage(message)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mAlertOpened = 0;
                    }
                })
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                mAlertOpened = 0;
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
        mAlert = alert;
        mAlertOpened = message;
    }

    @Override
    protected void onPause() {
        if (mBanner != null) {
            mBanner.pause();
        }
        // mAlertOpened is kept, so onResume shows the warning again.
        if (mAlert != null) {
            mAlert.dismiss();
        }
        // Unregisters the listener added in onResume so that no events reach a paused screen.
        TraccarBackgroundService service = (TraccarBackgroundService) mApp.getBackgroundService();
        if (service != null) {
            OBDHelper obdHelper = service.getOBDHelper();
            if (obdHelper != null) {
                obdHelper.removeOBDEventListener(this);
            }
        }
        super.onPause();
    }

    private void initBanner() {
        mBanner = (AdView) findViewById(R.id.adView);
        if (mBanner != null) {
            mBanner.setAdListener(new WiatrackAdListener(this));
            AdRequest adRequest = new AdRequest.Builder().build();
            mBanner.loadAd(adRequest);
        }
    }

    /**
     * Converts dps to pixels based on density scale
     *
     * @param dp to convert
     * @return converted value in pixels
     */
    private int convertDpsToPixels(int dp) {
        float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 3 dp at density 2.625 gives 7.875 + 0.5 = 8.375, which
        // truncates to 8.
        return (int) (dp * scale + 0.5f);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(OPENED_ALERT, mAlertOpened);
    }

    @Override
    protected void onDestroy() {
        if (mBanner != null) {
            mBanner.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onOBDEvent(OBDHelper.OBDEvent event) {
        // Only READER events update labels, and an event whose name matches no row is ignored.
        if (event.getType().equals(OBDEventType.READER)) {
            String name = event.getName();
            if (name != null) {
                final TextView view = mValueViewsMap.get(name);
                final String value = event.getValue();
                if (view != null) {
                    // The update is posted to the label so it runs on the UI thread, whichever
                    // thread delivered the event.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setText(value);
                            view.invalidate();
                        }
                    });
                }
            }
        }
    }
}
