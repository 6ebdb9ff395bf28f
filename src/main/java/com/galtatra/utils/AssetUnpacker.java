package com.galtatra.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Unpacks the bundled assets to the application folder.
 */
public class AssetUnpacker {

    /**
     * Unpacks the bundled assets to the application folder.
     * @param assetManager the asset manager.
     * @param applicationFolder the application folder.
     */
    public static void unpackAssets(AssetManager assetManager, File applicationFolder) throws IOException
    {
        // Create the application folder if it does not exist.
        if(!applicationFolder.exists())
        {
            applicationFolder.mkdirs();
        }
        else if(applicationFolder.exists() && !applicationFolder.isDirectory())
        {
            applicationFolder.delete();
            applicationFolder.mkdir();
        }

        boolean copy = false;

        // The stored version.hash marks which bundled asset set was last unpacked into this
        // folder.
        File versionHashFile = new File(applicationFolder, "version.hash");

        if(!versionHashFile.exists())
        {
            // No stored hash means nothing was unpacked yet, so every listed asset is overwritten.
            copy = true;
        }
        else if(versionHashFile.exists()){
            InputStream jarHash = null;
            InputStream currentHash = null;

            try
            {
                jarHash = new BufferedInputStream(assetManager.open("version.hash"));
                currentHash = new BufferedInputStream(new FileInputStream(versionHashFile));
                // A copy is forced whenever the bundled hash differs from the stored one in any
                // byte or in length.
                copy = !compareBinaryStreams(jarHash, currentHash);
            }
            finally
            {
                // currentHash is only opened after jarHash, so either may still be null here.
                if(jarHash != null)
                {
                    jarHash.close();
                }
                if(currentHash != null)
                {
                    currentHash.close();
                }
            }
        }

        // Even without a forced copy, files missing from the folder are still copied.
        copyAsset(assetManager, applicationFolder, copy);
    }

    /**
     * Copies the bundled assets listed in version.info to the application folder.
     * @param assetManager the asset manager.
     * @param applicationFolder the path to the application folder.
     * @param force force the copy if the file already exists.
     * @throws IOException
     */
    private static void copyAsset(AssetManager assetManager, File applicationFolder, boolean force) throws IOException
    {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        BufferedReader reader = null;

        try
        {
            // version.info lists one asset path per line; each line names a file to copy.
            reader = new BufferedReader(new InputStreamReader(assetManager.open("version.info")));
            String filename = "";

            while((filename = reader.readLine()) !=null)
            {
                // A leading slash is stripped so the path stays relative to the application
                // folder. An empty line names no file and is skipped.
                if(filename.isEmpty())
                    continue;
                if(filename.charAt(0) == '/')
                    filename = filename.substring(1);

                File file = new File(applicationFolder, filename);

                // Without force, files already on disk are kept as they are.
                if(force || !file.exists())
                {
                    // Nested asset paths need their parent folders before the output file can be
                    // opened.
                    file.getParentFile().mkdirs();

                    inputStream = assetManager.open(filename);
                    outputStream = new FileOutputStream(file);

                    try
                    {
                        copy(inputStream, outputStream);
                    }
                    catch(IOException exception)
                    {
                        // Don't leave a partially written file behind.
                        file.delete();
                        throw exception;
                    }
                    finally
                    {
                        try
                        {
                            if(inputStream != null)
                            {
                                inputStream.close();
                            }
                        }
                        finally
                        {
                            if(outputStream != null)
                                outputStream.close();
                        }
                    }
                }
            }
        }
        finally
        {
            // These close only streams left open if an exception escaped before the inner finally
            // ran.
            if(inputStream != null)
            {
                inputStream.close();
            }
            if(outputStream != null)
            {
                outputStream.close();
            }
            if(reader != null)
            {
                reader.close();
            }
        }
    }

    /**
     * Deletes the specified directory (recursively if necessary).
     * @param dir the directory to delete.
     * @return true on delete success; false on failure.
     */
    private static boolean deleteDirectory(File dir)
    {
        if (dir.isDirectory())
        {
            File[] children = dir.listFiles();
            // listFiles returns null when the directory cannot be read, which makes this loop
            // throw.
            for (File child : children) {
                boolean success = deleteDirectory(child);
                if (!success) {
                    return false;
                }
            }
        }

        // A directory is deleted only after all its children, since delete fails on a non-empty
        // folder.
        return dir.delete();
    }

    /**
     * Copies the in-stream to the out-stream.
     * @param in the in-stream.
     * @param out the out-stream.
     * @throws IOException on I/O error.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int count;

        count = in.read(buffer);
        while(count != -1)
        {
            out.write(buffer, 0, count);
            count = in.read(buffer);
        }
    }

    /**
     * Compares the contents of the streams.
     * @param stream1
     * @param stream2
     * @return true if the streams' contents are identical.
     * @throws IOException on I/O error.
     */
    private static boolean compareBinaryStreams(InputStream stream1, InputStream stream2) throws IOException
    {
        // read returns -1 at end of stream, so differing lengths compare unequal.
        int val1, val2;

        do
        {
            val1 = stream1.read();
            val2 = stream2.read();

        }
        while(val1 >= 0 && val1 == val2);

        // The loop ends at the first mismatch or when stream1 ends; equal values here mean both
        // ended together.
        return val1 == val2;
    }

    /**
     * Gets the asset path for the given language.
     *
     * @param context Context of the application
     * @param language to get the asset path for.
     * @return the asset path
     */
    public static String getAssetPath(Context context, String language) {
        String assetPath = null;

        try {
            // Result has the form <dataDir>/files/<language>, the unpacked assets for that
            // language.
            assetPath = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir + "/files/" + language;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("GaltaTraActivity", "Error Package name not found ", e);
            // The fallback path is fixed to en-US whatever language was asked for.
            assetPath = "/sdcard/Android/data/com.galtatra.br/files/en-US";
        }
        return assetPath;
    }

    /**
     * Gets the preferences path for the given language.
     *
     * @param context Context of the application
     * @param language to get the preferences path for.
     * @return the preferences asset path
     */
    public static String getPrefsPath(Context context, String language) {
        String prefsPath = null;

        try {
            // Same as getAssetPath but under <dataDir>/prefs/<language>.
            prefsPath = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir + "/prefs/" + language;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("GaltaTraActivity", "Error Package name not found ", e);
            prefsPath = "/sdcard/Android/data/com.galtatra.br/prefs/en-US";
        }
        return prefsPath;
    }
}
