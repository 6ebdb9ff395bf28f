package com.welvelin.android.utility;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.welvelin.android.utility.logger.Logger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Utility class for IO operations like reading asset files or saving and loading java objects.
 */
public class FileUtils {

	private FileUtils() {
		// Util class
	}

	/**
	 * Read asset file.
	 *
	 * @param pContext Context
	 * @param pAssetFileName Filename of the asset file to read.
	 * @return A String containing the content of the file.
	 * @throws IOException Propagates exception from AssetManager.
	 */
	public static String readAssetFile(Context pContext, String pAssetFileName) throws IOException {
		final StringBuilder sb = new StringBuilder();
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;

		try {
			is = pContext.getResources().getAssets().open(pAssetFileName, AssetManager.ACCESS_UNKNOWN);
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			String lineTxt;
			while ((lineTxt = br.readLine()) != null) {
				// Line breaks are dropped, so multi-line content is joined into one string.
				sb.append(lineTxt);
			}
		} finally {
			// Closed in outer-to-inner order; closing an already closed stream is harmless.
			IOUtils.close(br);
			IOUtils.close(isr);
			IOUtils.close(is);
		}
		return sb.toString();
	}

	/**
	 * Writes the object with Java serialization to app-private storage, replacing any existing
	 * file; failures are only logged, and the object graph must be Serializable.
	 */
	public static void saveObjectToFile(Context pContext, String pFileName, Object pObjectToSave) {
		ObjectOutputStream objectOutputStream = null;

		try {
			objectOutputStream = new ObjectOutputStream(pContext.openFileOutput(pFileName, Context.MODE_PRIVATE));
			objectOutputStream.writeObject(pObjectToSave);
			objectOutputStream.flush();
		} catch (Exception e) {
			Logger.log(Logger.LogType.ERROR, "Failed to save data to file.", e);
		} finally {
			IOUtils.close(objectOutputStream);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T readObjectFromFile(Context pContext, String pFileName) {
		FileInputStream fileInputStream = null;
		ObjectInputStream objectInputStream = null;
		T dataToReturn = null;
		try {
			fileInputStream = pContext.openFileInput(pFileName);
			objectInputStream = new ObjectInputStream(fileInputStream);
			dataToReturn = (T) objectInputStream.readObject();
		} catch (FileNotFoundException e) {
			Logger.log(Logger.LogType.ERROR, "File not available", e);
		} catch (Exception e) {
			Logger.log(Logger.LogType.ERROR, "Failed to load data from file.", e);
		} finally {
			IOUtils.close(objectInputStream);
			// Still open when the object stream could not be made from it.
			IOUtils.close(fileInputStream);
		}
		return dataToReturn;
	}

	public static int getResourceByName(Context pContext, String pResourceName) {
		// Until we need just the drawable and color we are good.
		if (TextUtils.isEmpty(pResourceName)) {
			return 0;
		}

		// Drawables take precedence over colors with the same name; 0 means neither was found.
		int resourceId = getResourceByName(pContext, "drawable", pResourceName);
		if (resourceId != 0) {
			return resourceId;
		} else {
			return getResourceByName(pContext, "color", pResourceName);
		}
	}

	private static int getResourceByName(Context pContext, String pResourceType, String pResourceName) {
		// Looks up the name in the application's own package, not in this library's package.
		return pContext.getResources().getIdentifier(
				pResourceName, pResourceType, pContext.getApplicationInfo().packageName);
	}
}
