/*
 * Stand-in for the expansion zip file library: reads entries of .obb expansion files, which are
 * zip files; an entry of the patch file wins over the same entry of the main file, and an entry
 * that neither file holds gives null.
 */
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private final List<ZipFile> zipFiles = new ArrayList<ZipFile>();

    /**
     * files: the main file before the patch file.
     */
    ZipResourceFile(List<File> files) throws IOException {
        for (File file : files) {
            zipFiles.add(0, new ZipFile(file));
        }
    }

    public InputStream getInputStream(String assetPath) throws IOException {
        for (ZipFile zipFile : zipFiles) {
            ZipEntry entry = zipFile.getEntry(assetPath);
            if (entry != null) {
                return zipFile.getInputStream(entry);
            }
        }
        return null;
    }
}
