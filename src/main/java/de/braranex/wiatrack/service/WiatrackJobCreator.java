/*
 * Maps job tags for the android-job library: KeepAliveServiceJob.TAG yields a new
 * KeepAliveServiceJob and any other tag yields null.
 */
package de.braranex.wiatrack.service;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class WiatrackJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        switch (tag) {
            case KeepAliveServiceJob.TAG:
                return new KeepAliveServiceJob();
            default:
                return null;
        }
    }
}
