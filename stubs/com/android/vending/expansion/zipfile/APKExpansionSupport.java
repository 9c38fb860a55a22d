/*
 * Stand-in for the expansion zip file library: finds the app's .obb expansion files of a version
 * under external storage's Android/obb/<package>.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class APKExpansionSupport {

    /**
     * The main and patch files of those versions that are there, or null when neither is.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion) throws IOException {
        String packageName = context.getPackageName();
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        List<File> files = new ArrayList<File>();
        // Skips the library's mounted-storage and version-above-zero checks.
        for (String name : new String[] {"main." + mainVersion, "patch." + patchVersion}) {
            File file = new File(folder, name + "." + packageName + ".obb");
            if (file.exists()) {
                files.add(file);
            }
        }
        return files.isEmpty() ? null : new ZipResourceFile(files);
    }
}
