/*
 * Passes every received intent unchanged to the inherited WiatrackBroadcastReceiver handling and
 * adds nothing of its own.
 */
package de.braranex.wiatrack.traccar.receiver;

import android.content.Context;
import android.content.Intent;

import de.braranex.wiatrack.receiver.WiatrackBroadcastReceiver;

public class TraccarBroadcastReceiver extends WiatrackBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
}
