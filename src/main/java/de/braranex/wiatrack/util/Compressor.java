package de.braranex.wiatrack.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compressor {

	private static final int BUFFER_SIZE = 2048;

	/**
	 * Writes the given files into a new zip file, each as an entry named after the file alone.
	 * An existing zip file is overwritten.
	 */
	public static void zip(String[] files, String zipFileName) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName)))) {
			for (String fileName : files) {
				try (FileInputStream in = new FileInputStream(fileName)) {
					out.putNextEntry(new ZipEntry(new File(fileName).getName()));
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
					out.closeEntry();
				}
			}
		}
	}
}
