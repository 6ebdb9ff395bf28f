/*
 * Manages language packages stored under the app's data directory in files/<language>. A
 * downloaded <language>.zip is copied from the public Downloads folder into its language folder
 * and unpacked with ZipUtil. If any step fails, that folder is removed, and the downloaded zip and
 * its copy are deleted afterwards either way. Language folders can be checked for or deleted, and
 * per-user progress folders are removed under the prefs path of the current learning language. The
 * private helpers create folders, copy files and delete trees for these public methods.
 */
package com.galtatra.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.galtatra.GaltaTraApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * Throws FileNotFoundException when the source is missing; otherwise it creates or overwrites
     * destFile with the source bytes, read in 1024-byte chunks.
     */
    private static void copyFile(File srcFile, File destFile) throws IOException {
        if (!srcFile.exists()) {
            Log.e(TAG,  "Copy file failed. Source file missing.");
            throw new FileNotFoundException(" Source file missing.");
        }

        try (InputStream in = new FileInputStream(srcFile);
             OutputStream out = new FileOutputStream(destFile)) {
            byte[] buf = new byte[1024];
            int len;
            // Stops on read returning 0 or -1; both streams are closed, also after an exception.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
        Log.v(TAG, "Copy file successful.");

    }

    /**
     * Creates folder sub-routine
     */
    private static void createFolder(File folder) throws IOException {
        // A missing folder is created along with its parents. A plain file with the folder's name
        // is deleted and replaced by a directory. Either creation failing throws IOException, and
        // an existing directory is left as it is.
        if (!folder.exists()) {

            boolean mkdirsStatus = folder.mkdirs();
            if (!mkdirsStatus)
            {
                throw new IOException("Couldn't create folder");
            }
        }
        else if(folder.exists() && !folder.isDirectory())
        {
            folder.delete();
            // mkdir is enough here, because the parent already held the file that was just
            // deleted.
            boolean mkdirStatus = folder.mkdir();
            if (!mkdirStatus)
            {
                throw new IOException("Couldn't create foldet");
            }
        }
    }

    /**
     * Returns the path of files/<language> only when it is an existing directory, and null
     * otherwise. A failed lookup of the app's own package also gives null, which
     * isLanguageFolderExist and deleteLanguage read as "not installed".
     */
    private static String getLanguageFolder(Context context, String language) {
        try {
            String rootPath = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir + "/files/";
            File folder = new File(rootPath + "/" + language + "/");
            if(folder.isDirectory() && folder.exists()) {
                return folder.toString();
            }
        }
        catch (PackageManager.NameNotFoundException e) {e.printStackTrace();}
        return null;
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete fails on a
     * non-empty directory. The results of the deletes are ignored.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Saves the downloaded multi-language at the desired location (override existing language folder with the same name).
     *
     * @param context Application's context.
     * @param language Loaded language.
     * @return whether the language was installed.
     */
    public static boolean saveDownloadedLanguage(Context context, String language){
        File src = null;
        File des = null;
        String rootPath = "";
        try {
            src = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), language + ".zip");

            rootPath = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir + "/files/";
            File dirFile = new File(rootPath + "/" + language);
            // The language folder must exist before the zip can be copied into it.
            createFolder(dirFile);

            des = new File(rootPath + "/" + language + "/" + language + ".zip");
            copyFile(src, des);
            // unpackZip gets the folder path with a trailing slash plus the zip's name inside it.
            // A RuntimeException thrown here also takes the cleanup path below.
            ZipUtil.unpackZip(rootPath + "/" + language + "/", language + ".zip");
            return true;
        } catch (RuntimeException | PackageManager.NameNotFoundException | IOException e) {
            e.printStackTrace();
            // The half-filled language folder is removed with all its contents.
            File dirFile = new File(rootPath + "/" + language);
            if(dirFile.isDirectory() && dirFile.exists()) {
                deleteRecursive(dirFile);
            }
            return false;
        }
        finally {
            if (src != null)
                src.delete();
            if (des != null)
                des.delete();
        }
    }

    /**
     * Deletes the specified language from the app.
     *
     * @param context Application's context.
     * @param language Loaded language to delete.
     * @return true if the language is deleted successfully.
     */
    public static boolean deleteLanguage(Context context, String language) {
        // Returns false when the folder is absent, so deleting a language that is not installed
        // changes nothing.
        String folderPath = getLanguageFolder(context, language);
        if(null != folderPath ) {
            File dirFile = new File(folderPath);
            if(dirFile.exists() && dirFile.isDirectory()) {
                deleteRecursive(dirFile);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the user's progress files.
     * @param context Application's context.
     * @param userIndex Index of the user
     */
    public static void removeProgressFiles(Context context, int userIndex) {
        // Progress folders are named user<index>, so index 2 gives .../prefs/<asset code>/user2.
        // Only the current learning language's prefs are touched.
        String path = AssetUnpacker.getPrefsPath(context, GaltaTraApplication.localeManager.getLearningLanguage().getAssetCode()) + "/user";
        String folderPath = path + Integer.toString(userIndex);
        File dirFile = new File(folderPath);
        if(dirFile.exists() && dirFile.isDirectory()) {
            deleteRecursive(dirFile);
        }
    }

    /**
     * True only when files/<language> exists as a directory.
     */
    static boolean isLanguageFolderExist(Context context, String language) {
        String folderPath = getLanguageFolder(context, language);
        return null != folderPath;
    }

}
