/*
 * Creates a marker file named .lock once, inside a service-specific folder under the app's
 * external files directory. getLockFile builds that path and creates missing folders, and
 * writeLockFile returns without writing if the file already exists. Layout: two comment lines, a
 * blank line, then 32 entries "lock<i>=<value>", each preceded by an empty line. Entry
 * RELEVANT_INDEX holds the creation time in milliseconds; the others hold random numbers below
 * that time. I/O errors are printed, not thrown.
 */
package de.braranex.wiatrack.util;

import android.content.Context;

import de.braranex.wiatrack.WiatrackApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialUtil {

	public static final String LOCK_FILE_NAME = ".lock";

	public static final String LOCK_LINE = "lock";

	public static final int RELEVANT_INDEX = 7;

	public static void writeLockFile(Context context) {
		File lockFile = getLockFile(context);

		if (lockFile.exists()) {
			// keep previously generated values
			return;
		}

		try {
			// Overwrite mode, though this point is only reached when no file exists yet.
			FileOutputStream out = new FileOutputStream(lockFile, false);

			out.write("# this is an automatically generated file".getBytes());
			out.write("\n".getBytes());
			out.write("# don't remove or edit this file, you can damage your installation".getBytes());
			out.write("\n".getBytes());
			out.write("\n".getBytes());
			for (int i = 0; i < 32; i++) {
				out.write("\n".getBytes());
				out.write((LOCK_LINE + i + "=").getBytes());
				if (i == RELEVANT_INDEX) {
					out.write(("" + System.currentTimeMillis()).getBytes());
				} else {
					// Math.random() is in [0,1), so the cast value lies between 0 and the current
					// millisecond count.
					out.write(("" + (long) (Math.random() * System.currentTimeMillis())).getBytes());
				}
				out.write("\n".getBytes());
			}
			out.flush();
			out.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    public static File getLockFile(Context context) {
        File extFilesDir = context.getExternalFilesDir(null);
        String servicePath;

        if (extFilesDir == null) {
            WiatrackLog.writeToLog("externalFilesDir==null can not getLockFile() in SerialUtil");
        }

        // Resulting path: <external files dir>/<service files dir>/.lock.
        servicePath = extFilesDir.getAbsolutePath() + "/" + ((WiatrackApplication) context.getApplicationContext()).getServiceFilesDirectory();
        File path = new File(servicePath);
        // mkdirs also creates any missing parent folders.
        if (!path.exists() || !path.isDirectory()) {
            path.mkdirs();
        }

        return new File(servicePath + "/" + LOCK_FILE_NAME);
    }
}
