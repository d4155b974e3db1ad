package com.daldavan.djtiktokviral;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class StorageUtils {

	// the shared storage must be mounted read-write
	static boolean canWrite() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Reads a file of the app's private files; FileNotFoundException when there is none.
	 */
	static String readPrivateFile(Context context, String filename) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(filename)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
		}
		return bytes.toString("UTF-8");
	}

	static void writePrivateFile(Context context, String filename, String text) throws IOException {
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(text.getBytes("UTF-8"));
		}
	}
}
