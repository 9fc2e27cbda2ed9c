/*
 * Reacts to connectivity broadcasts by asking ConnectivityManager for the active network. When
 * there is none, or it is not connected, it sets the application's connection status to
 * STATUS_ERROR. In every case it logs the change.
 */
package de.braranex.wiatrack.traccar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import de.braranex.wiatrack.WiatrackApplication;

public class NetworkReceiver extends BroadcastReceiver
{

    protected WiatrackApplication app = null;

    /***
     * When connectivity changes
     */
    @Override
    public void onReceive(final Context context, Intent intent) {

        // The application object is looked up from the first context received and cached for later
        // broadcasts.
        if (app == null)
        {
            app = (WiatrackApplication)context.getApplicationContext();
        }

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        String msg = "";

        if (netInfo != null && netInfo.isConnected()) {
            msg = "Network status changed ";

        } else {
            app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
            msg = "Network status changed to STATUS_ERROR";
        }

        Log.d("NetworkReceiver", "NetworkReceiver.onReceive(): " + msg);
    }
}
