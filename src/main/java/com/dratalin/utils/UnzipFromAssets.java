/*
 * Streams a zip asset entry by entry into a folder, creating directories on the way, with a flag
 * that decides whether existing files are overwritten.
 */
package com.dratalin.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipFromAssets {

    /**
     * Extracts every entry of the asset into outputDirectory, folders included. With isReWrite
     * false, a file that already exists is kept.
     */
    public static void unZip(Context context, String assetName, String outputDirectory, boolean isReWrite)
            throws IOException {
        byte[] buffer = new byte[8192];
        try (ZipInputStream zis = new ZipInputStream(context.getAssets().open(assetName))) {
            // Each getNextEntry also limits zis to that entry's bytes, so the inner read loop ends
            // at the entry's end.
            for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
                File file = new File(outputDirectory, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else if (isReWrite || !file.exists()) {
                    // Parent folders are made here too, since a file entry can come before its
                    // folder's entry or have none.
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        // read returns -1 once the entry is used up, which ends the copy.
                        for (int n = zis.read(buffer); n > 0; n = zis.read(buffer)) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
            }
        }
    }
}
