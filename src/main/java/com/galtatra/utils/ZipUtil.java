/*
 * Extracts a zip archive file into a directory, creating directory entries and copying file
 * entries through a 1 KB buffer. Each entry path goes through resolveEntry, which rejects any
 * entry whose canonical path leaves the target directory.
 */
package com.galtatra.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    public static void unpackZip(String path, String zipname)
            throws IOException {
        InputStream is;
        ZipInputStream zis;
        String filename;

        is = new FileInputStream(path + zipname);
        zis = new ZipInputStream(new BufferedInputStream(is));
        ZipEntry ze;
        byte[] buffer = new byte[1024];
        int count;

        while ((ze = zis.getNextEntry()) != null) {
            filename = ze.getName();

            // Need to create directories if not exists, or it will throw an Exception...
            if (ze.isDirectory()) {
                File fmd = resolveEntry(path, filename);
                fmd.mkdirs();
                continue;
            }

            // Runs after the directory check, so __MACOSX folders are still created and only the
            // file entries under them are skipped.
            if (ze.toString().contains("__MACOSX")) {
                continue;
            }

            // Parent folders are not created here, so the archive must list each directory entry
            // before the files inside it.
            FileOutputStream fout = new FileOutputStream(resolveEntry(path, filename));

            while ((count = zis.read(buffer)) != -1) {
                fout.write(buffer, 0, count);
            }

            fout.close();
            zis.closeEntry();
        }

        zis.close();
    }

    private static File resolveEntry(String path, String filename) throws IOException {
        String base = new File(path.isEmpty() ? "." : path).getCanonicalPath();
        File target = new File(path + filename);
        String targetPath = target.getCanonicalPath();
        // With path "/data/files/", the entry "../x" resolves to "/data/x" and throws. The
        // equality test allows an entry that resolves to the base itself.
        if (!targetPath.equals(base) && !targetPath.startsWith(base + File.separator)) {
            throw new IOException("Zip entry outside of target directory: " + filename);
        }
        return target;
    }
}
