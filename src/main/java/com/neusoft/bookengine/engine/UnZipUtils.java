/*
 * Walks every entry of the zip and copies it, in 8 KB chunks, into a file of the same relative
 * path under folderPath, creating folders as needed.
 */
package com.neusoft.bookengine.engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a downloaded book.
 */
public class UnZipUtils {

    /**
     * Unpacks zipFile into folderPath; 0 on success, -1 on failure.
     */
    public static int upZipFile(File zipFile, String folderPath) {
        try {
            File folder = new File(folderPath);
            ZipFile zip = new ZipFile(zipFile);
            try {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // Entry names keep their slashes, so "img/a.png" lands in
                    // folderPath/img/a.png.
                    File target = new File(folder, entry.getName());
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    // Needed because a file entry may come before, or without, an entry for its
                    // folder.
                    target.getParentFile().mkdirs();
                    InputStream in = zip.getInputStream(entry);
                    OutputStream out = new FileOutputStream(target);
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    out.close();
                    in.close();
                }
            } finally {
                zip.close();
            }
            return 0;
        } catch (IOException e) {
            // Any I/O error ends the walk; files already written stay on disk.
            return -1;
        }
    }
}
