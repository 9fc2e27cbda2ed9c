package de.braranex.wiatrack.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

/**
 * Logs each ad lifecycle callback under the "Wiatrack" tag and takes no other action.
 */
public class WiatrackAdListener extends AdListener {
    private final static String TAG = "Wiatrack";

    private Context mContext;

    public WiatrackAdListener(Context context)
    {
        mContext = context;
    }

    @Override
    public void onAdLoaded() {
        Log.d(TAG, "onAdLoaded()");
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // An error code not matched below leaves the reason empty, so the log line reads
        // "onAdFailedToLoad()".
        String errorReason = "";
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "No fill";
                break;
        }
        Log.d(TAG, String.format("onAdFailedToLoad(%s)", errorReason));
    }

    @Override
    public void onAdOpened() {
        Log.d(TAG, "onAdOpened()");
    }

    @Override
    public void onAdClosed() {
        Log.d(TAG, "onAdClosed()");
    }

    @Override
    public void onAdLeftApplication() {
        Log.d(TAG, "onAdLeftApplication()");
    }
}
