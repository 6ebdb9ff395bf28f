package com.welvelin.android.utility;

import com.welvelin.android.utility.logger.Logger;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IOUtils {

	private IOUtils() {
		// Util class
	}

	/**
	 * Convert InputStream to String.
	 *
	 * @param pInputStream InputStream object to convert.
	 * @return the converted String object.
	 */
	public static String convertInputStreamToString(InputStream pInputStream) {
		// Uses the platform default charset and drops line breaks.
		final BufferedReader reader = new BufferedReader(new InputStreamReader(pInputStream));
		final StringBuilder sb = new StringBuilder();

		String line;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			// On failure, the text read so far is still returned.
			Logger.log(Logger.LogType.ERROR, "Failed to convert InputStream to String.", e);
		} finally {
			// The caller's stream is always closed here, even after a read failure.
			close(pInputStream);
		}

		return sb.toString();
	}

	/**
	 * Wrapper around the duplicated code for closing streams.
	 *
	 * @param pStream The stream to close.
	 */
	public static void close(Closeable pStream) {
		if (pStream == null) {
			return;
		}

		try {
			pStream.close();
		} catch (IOException e) {
			Logger.log(Logger.LogType.ERROR, "Failed to close stream.", e);
		}
	}
}
