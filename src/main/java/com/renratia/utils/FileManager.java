package com.renratia.utils;

import android.app.Activity;
import android.content.res.AssetManager;

import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileManager {
    private static final String TAG = FileManager.class.getSimpleName();


    /**
     * Call this method to copy asset files from the app's assets directory to its internal storage's
     * files directory
     *
     * @param assetFolderPath       - asset relative path to files to be copied
     */
    public static Boolean copyAssetToInternalStorage(String assetFolderPath) {
        // Returns false when a file is not copied or on any exception during the copy, true otherwise.
        Boolean success = false;
        Logging.log(TAG, String.format("copyAssetToInternalStorage(%s)", assetFolderPath));
        final Activity activity = UnityPlayer.currentActivity;
        try {
            success = copyAssets(assetFolderPath, activity);
        } catch (Exception e) {
            Logging.log(TAG, "Exception while copying assets.");
        }
        return success;
    }


    /**
     * Copies the asset file or folder under the destination folder, keeping its asset relative path.
     */
    public static Boolean copyAssetToDestination(String assetFolderPath, String destination) {
        Boolean success = false;
        Logging.log(TAG, String.format("copyAssetToDestination(%s, %s)", assetFolderPath, destination));
        final Activity activity = UnityPlayer.currentActivity;
        try {
            success = copyAssets(assetFolderPath, activity, destination);
        } catch (Exception e) {
            Logging.log(TAG, "Exception while copying assets.");
        }
        return success;

    }


    /**
     * Copies a single asset (file) from application assets directory to internal storage files directory,
     * or under dest when it is given
     *
     * @param assetPath - assets relative path
     * @param rewrite   - if true, the existing asset (if any) on phone's internal storage is overwritten
     *                  otherwise it is left intact
     * @param context   - extended context class (Activity or Service) for retrieving assets, app paths etc
     * @return true on success or when target file exists and rewrite is false,
     */
    private static boolean copySingleAsset(String assetPath, Boolean rewrite, Activity context, String dest) {

        String finalDest;
        String fileName = assetPath;
        // get assets path on internal storage
        String internalStorageAssetsDestPath = context.getFilesDir().getAbsolutePath();

        // Makes sure exactly one separator joins the files directory, or dest, and the asset path,
        // e.g. "a/b.txt" becomes "<files>/a/b.txt".
        if (!assetPath.startsWith(File.separator)) {
            fileName = File.separator + assetPath;
        }

        if (dest != null) {
            finalDest = dest + fileName;
        } else {
            finalDest = internalStorageAssetsDestPath + fileName;
        }
        Logging.log(TAG, "copySingleAssets. destFolder: " + finalDest + ", fileName: " + fileName + ", destFolder: " + finalDest);

        File f = new File(finalDest);
        // if file already exists
        if (f.exists()) {
            // With rewrite false an existing file is kept and counts as success.
            if (rewrite) {
                // delete existing file on device's internal storage
                f.delete();
            } else {
                Logging.log(TAG, "File already exists, returning true");
                // deletion and file overwriting not required
                return true;
            }
        }

        // Returns copyFile's result; a false here is only logged.
        Boolean result = copyFile(assetPath, finalDest, context);
        if (!result) {
            Logging.log(TAG, "Failed to copy file from internal storage. Return null.");
        }
        return result;

    }


    /**
     * Copies whole directories (with content) from app's assets directory to app's internal
     * data storage (files subdirectory).
     *
     * @param assetRelativePath - a particular folder in the assets directory or any particular file.
     * @param context           - extended context class (Activity or Service) for retrieving assets, app paths etc
     * @return - true when every file was copied, otherwise false
     */
    private static boolean copyAssets(String assetRelativePath, final Activity context, String destination) {
        Logging.log(TAG, String.format("copyAssets(%s, activity, %s)", assetRelativePath, (destination == null ? "null" : destination)));

        // remove first separator
        if (assetRelativePath.startsWith(File.separator)) {
            assetRelativePath = assetRelativePath.substring(1);
        }
        // remove last separator
        if (assetRelativePath.endsWith(File.separator)) {
            assetRelativePath = assetRelativePath.substring(0, assetRelativePath.lastIndexOf(File.separator));
        }
        Logging.log(TAG, String.format("copyAssets() -> Asset relative path set to: %s", assetRelativePath));

        // when path links to a regular file
        if (!isDirectory(assetRelativePath, context)) {
            // Single files are always overwritten.
            return copySingleAsset(assetRelativePath, true, context, destination);
        }

        // path links to a directory, which has to be created
        createDirectoryTree(assetRelativePath, context);

        boolean copied = true;
        try {
            // process all files in assets directory
            AssetManager assetManager = context.getAssets();
            // Each child is recursed into, so nested folders are copied depth-first; a child that is
            // not copied leaves the others to be copied, and an exception stops them.
            String[] files = assetManager.list(assetRelativePath);
            for (String file : files) {
                String pathToFile = assetRelativePath + File.separator + file;
                Logging.log(TAG, String.format("copyAssets() -> copying asset at %s", pathToFile));
                copied = copyAssets(pathToFile, context, destination) && copied;
            }


        } catch (Exception e) {
            Logging.logError(TAG, "Exception while copying the assets in " + assetRelativePath, e);
            return false;
        }
        return copied;
    }


    /**
     * Copies files from assets to application internal data storage's files area.
     *
     * @param assetRelativePath          - assets relative path
     * @param context                    - extended context class (Activity or Service) for retrieving assets, app paths etc
     * @return - true when every file was copied, otherwise false
     */
    private static boolean copyAssets(String assetRelativePath, final Activity context) {
        return copyAssets(assetRelativePath, context, null);
    }


    /**
     * Copies individual files at a time. File destination directory path is created if needed.
     *
     * @param assetRelativePath - asset relative path
     * @param filename          - target destination parent directory path and target file name
     * @param context           - extended context class (Activity or Service) for retrieving assets, app paths etc
     * @return - true on success, otherwise false
     */
    private static Boolean copyFile(String assetRelativePath, String filename, Activity context) {
        // Creates the parent directories before opening the output stream, which would fail if
        // they were missing.
        createDirectoryTree(filename, context);

        Logging.log(TAG, String.format("FileManager.copyFile(%s, %s, %s)", assetRelativePath, filename, context.getClass().getName()));

        InputStream in = null;
        OutputStream out = null;

        try {
            in = context.getAssets().open(assetRelativePath);
            out = new FileOutputStream(new File(filename));

            // Copies in 1 KB chunks; read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();

            // The finally block still closes both streams before this value is returned.
            return true;
        } catch (IOException e) {
            Logging.logError(TAG, "Exception while copying file", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // NOOP
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
        }
        return false;
    }


    /**
     * Creates directory tree on internal storage according to passed non-existing path.
     *
     * @param fileNameWithPath - file name with relative path
     * @param context          - extended context class (Activity or Service) for retrieving assets, app paths etc
     */
    private static void createDirectoryTree(String fileNameWithPath, Activity context) {
        // strip the file name when the path contains a directory part
        String[] dirs = (fileNameWithPath.lastIndexOf(File.separator) > 0
                ? fileNameWithPath.substring(0, fileNameWithPath.lastIndexOf(File.separator)) : fileNameWithPath)
                .split(File.separator);
        // Rebuilds the path from the root one part at a time, creating each missing directory in
        // order, since mkdir makes only one level.
        String path = "";
        for (String dir : dirs) {
            path = path + File.separator + dir;

            // Skips parts above the app's own data directory, i.e. any prefix not yet containing
            // the package name, so only folders inside it are created.
            if (!path.contains(context.getPackageName())) {
                continue;
            }
            // check current directory
            File directory = new File(path);

            // Empty parts from doubled separators are skipped.
            if (dir.trim().length() > 0 && !directory.exists()) {
                Logging.log(TAG, directory.getAbsolutePath() + " didnt exist. Creating it...");
                directory.mkdir();
            } else {
                Logging.log(TAG, directory.getAbsolutePath() + " already exists.");
            }
        }
    }


    /**
     * Checks whether a relative path from assets points to a file or to a directory.
     *
     * @param assetRelativePath - file name with relative path
     * @param context - extended context class (Activity or Service) for retrieving assets, app paths etc
     * @return - true when parameter is a directory, otherwise false
     */
    private static Boolean isDirectory(String assetRelativePath, Activity context) {
        InputStream is = null;
        try {
            is = context.getResources().getAssets().open(assetRelativePath);
            return false;
        } catch (Exception e) {
            return true;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // NOOP
                }
            }
        }
    }

}
