/*
 * Static helpers for the app's file storage and bundled assets. They resolve and create a "data"
 * folder, on external app storage when it is mounted or internal storage otherwise, read and write
 * whole text files, copy assets out, map filenames to MIME types, and create camera image files
 * that are shared through a FileProvider. getDir and getImageFile build on getDataDir, so the
 * paths they return sit under that data folder, and missing folders are created on demand. Asset
 * lookup runs through the public openAssetFile, which falls back from folder to language variant
 * to plain name and ends in a private overload that turns a missing asset into null. Most methods
 * report failure by printing the stack trace and returning null or false instead of throwing.
 */
package com.misalia.messefrankfurt.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

public class FileUtils {

    /**
     * Authority handed to FileProvider.getUriForFile; it has to match the authority of a
     * FileProvider registered for the app, or no URI can be built.
     */
    public static final String PROVIDER_AUTHORITY = "com.messefrankfurt.navigator.musikmesse.provider";

    private FileUtils() {
        // Do not instantiate
    }

    /**
     * Deletes depth first: files are removed, subfolders are emptied by recursion, and the folder
     * itself goes last because a directory can only be deleted once it is empty. A null or
     * non-directory argument is ignored.
     */
    public static void deleteFolder(File path) {

        if (null != path && path.isDirectory()) {
            String[] children = path.list();
            for (int i = 0; i < children.length; i++) {
                File child = new File(path, children[i]);
                if (child.isDirectory()) {
                    deleteFolder(child);
                } else {
                    child.delete();
                }
            }
            path.delete();
        }
    }

    /**
     * The root depends on the media state at call time, so two calls can return different folders
     * if storage is mounted or unmounted in between.
     */
    public static File getDataDir(Context context) {

        File rootDir;
        if (isExternalStorageWritable()) {
            rootDir = context.getExternalFilesDir(null);
        } else {
            rootDir = context.getFilesDir();
        }

        File result = new File(rootDir, "data");
        if (!result.exists()) {
            result.mkdirs();
        }

        return result;
    }


    public static File getDir(Context context, String name) {

        File dataDir = getDataDir(context);
        // A name containing slashes yields a nested path; "a/b", for example, creates both levels
        // through mkdirs.
        File result = new File(dataDir.getAbsolutePath(), name);
        if (!result.exists()) {
            result.mkdirs();
        }

        return result;
    }

    public static FileFilter getDirFilter() {

        return new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Accepts only existing directories, for use with File.listFiles.
                return (null != pathname && pathname.isDirectory());
            }
        };
    }


    public static FilenameFilter getJsonFilenameFilter() {

        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // The ".json" suffix check is case-sensitive, so "x.JSON" is rejected.
                return (null != filename && filename.endsWith(".json"));
            }
        };
    }


    /**
     * Returns null when the file is null or missing. Read errors are already caught inside
     * getStringFromStream, so the declared IOException can only come from closing the stream.
     */
    public static String getStringFromFile(File file) throws IOException {

        String result = null;
        if (null != file && file.exists()) {
            FileInputStream is = null;
            try {
                is = new FileInputStream(file);
                result = getStringFromStream(is);
            } catch (FileNotFoundException fnfe) {
                // swallow
            } catch (IOException ioe) {
                // swallow
            } finally {
                if (null != is) {
                    is.close();
                }
            }
        }

        return result;
    }


    /**
     * Reads with the platform default charset and appends the lines without their terminators, so
     * "a\nb" becomes "ab" and line breaks are lost. Closing the reader also closes the given
     * stream. Returns null for a null stream or when reading fails.
     */
    public static String getStringFromStream(InputStream is) throws IOException {

        String result = null;
        if (null != is) {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();

                result = sb.toString();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    /* test whether / how we can write to external storage
     */
    public static boolean isExternalStorageWritable() {

        String state = Environment.getExternalStorageState();
        // Only a fully mounted state counts; MEDIA_MOUNTED_READ_ONLY is treated as not writable,
        // which sends getDataDir to internal storage.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static boolean isExternalStorageReadable() {

        String state = Environment.getExternalStorageState();
        // Unlike the writable check, read-only media count as readable here.
        return (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }


    /**
     * An existing file is first renamed to the same path plus ".bak", replacing any older backup,
     * so the previous content survives if the write fails. Returns true as soon as the string has
     * been handed to the writer; errors while closing are only printed. A null file writes nothing
     * and returns false.
     */
    public static boolean writeStringToFile(String str, File file) {

        boolean success = false;

        // backup existing file
        if (null != file && file.exists()) {
            File backup = new File(file.getAbsolutePath() + ".bak");
            if (backup.exists()) {
                backup.delete();
            }

            file.renameTo(backup);
        }

        FileOutputStream fos = null;
        OutputStreamWriter writer = null;
        try {
            if (null != file) {
                fos = new FileOutputStream(file);
                // The writer uses the platform default charset.
                writer = new OutputStreamWriter(fos);
                writer.write(str);
                success = true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            success = false;
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        } finally {
            // The writer is closed first so that its buffered characters are flushed into fos. The
            // separate fos close covers the case where the writer was never created.
            try {
                if (null != writer) {
                    writer.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (null != fos) {
                    fos.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return success;
    }

    /**
     * Copies the asset byte for byte into file, truncating any existing content because append is
     * false. Returns true only when all arguments are usable and the copy and both closes succeed.
     * Any exception, such as a missing asset, yields false and can leave an empty or partial file
     * behind.
     */
    public static boolean copyAssetToFile(Context context, String assetFilename, File file) {

        boolean result = false;
        try {

            if (null != context && !TextUtils.isEmpty(assetFilename) && null != file) {

                FileOutputStream fos = new FileOutputStream(file, false);
                // The nested finally blocks close the asset stream first and the output stream
                // last, and each one runs even when the copy throws.
                try {
                    InputStream is = context.getAssets().open(assetFilename);
                    try {
                        copyFile(is, fos);
                    } finally {
                        is.close();
                    }
                } finally {
                    fos.close();
                }

                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Streams through a 1024-byte buffer and writes only the count actually read. Neither stream
     * is closed here; that is left to the caller.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {

        byte[] buffer = new byte[1024];

        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }


    public static String getMimeTypeFromFilename(String filename) {

        // For example, "docs/Report.PDF" gives the extension "pdf" and then the MimeTypeMap type;
        // without an extension the result is null.
        return getMimeTypeFromExtension(getExtension(filename));
    }

    /**
     * Splits on both / and \ to take the last path segment, then returns everything after that
     * segment's first dot, lower-cased with a fixed locale. For example, "dir/a.tar.gz" gives
     * "tar.gz"; "dir.v2/readme" gives null because only the last segment is searched; "file."
     * gives null because nothing follows the dot.
     */
    public static String getExtension(String pathfilename) {

        String result = null;
        if (pathfilename != null) {

            StringTokenizer st = new StringTokenizer(pathfilename, "/\\");
            String fileName = null;
            while (st.hasMoreTokens())
                fileName = st.nextToken();

            int pos = -1;

            if (fileName != null) {
                pos = fileName.indexOf(".");
            }

            if ((pos >= 0) && (fileName != null) && (fileName.length() > (pos + 1))) {
                result = fileName.substring(pos + 1).toLowerCase(Locale.US);
            }
        }

        return result;
    }

    private static String getMimeTypeFromExtension(String extension) {

        String result = null;

        // A few extensions are hard-wired before the platform MimeTypeMap is asked. The map
        // returns null for unknown extensions, so callers must handle null.
        if (null != extension) {
            // special cases
            if (extension.equals("txt") || extension.equals("log")) {
                result = "text/plain";
            } else if (extension.equals("html")) {
                result = "text/html";
            } else if (extension.equals("bin")) {
                result = "application/bin";
            } else if (extension.equals("jpg") || extension.equals("jpeg")) {
                result = "image/jpeg";
            } else if (extension.equals("png")) {
                result = "image/png";
            } else {
                result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        }

        return result;
    }


    public static Uri getFileProviderUri(Context context, File capturedFile) {

        // The content URI lets other apps, such as a camera, reach the file, and the file has to
        // lie in a path that the FileProvider configuration exposes.
        return FileProvider.getUriForFile(context, PROVIDER_AUTHORITY, capturedFile);
    }

    /**
     * Only builds the path inside the "photo" folder; the image file itself is not created here.
     */
    public static File getImageFile(Context context, String imageFileName) {

        File photoDir = getDir(context, "photo");
        if (!photoDir.exists()) {
            photoDir.mkdirs();
        }

        return new File(photoDir, imageFileName);
    }


    public static File createImageFile(Context context) {

        // The name is "IMG_" plus the date, an underscore and the time down to unpadded
        // milliseconds, in the default time zone, so two calls within the same millisecond get the
        // same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd'_'HHmmssS").format(new Date());
        String imageFileName = String.format("IMG_%s.jpg", timeStamp);
        File imageFile = FileUtils.getImageFile(context, imageFileName);
        try {
            // A false return for an already existing file still returns that file; only an
            // IOException turns the result into null.
            imageFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            imageFile = null;
        }

        return imageFile;
    }

    /**
     * Tests existence by actually opening the asset through the same fallback chain as
     * openAssetFile and closing it again, so true means some candidate in that chain exists, not
     * necessarily the exact name.
     */
    public static boolean assetFileExists(Context context, String assetFilename, String language, String assetFolderName) {

        InputStream is = openAssetFile(context, assetFilename, language, assetFolderName);
        if (null != is) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return (null != is);
    }


    /* search for the given asset file
     * - first in the given asset folder
     * - second in language specific path
     * - third in default path
     */
    public static InputStream openAssetFile(Context context, String assetFilename, String language, String assetFolderName) {

        // The recursion expands to up to four candidates, tried in order. With folder "f",
        // language "de" and name "x.json" it opens "f/x_de.json", "f/x.json", "x_de.json" and then
        // "x.json", returning the first one that opens. The caller owns the returned stream and
        // must close it. Null means no candidate exists, or the context or name is empty.
        if (null != context && !TextUtils.isEmpty(assetFilename)) {

            // first try for the given asset folder
            if (!TextUtils.isEmpty(assetFolderName)) {
                InputStream is = openAssetFile(context, String.format("%s/%s", assetFolderName, assetFilename), language, null);
                if (null != is) {
                    return is;
                }
            }

            // second try to find a language specific file
            if (!TextUtils.isEmpty(language)) {
                InputStream is = openAssetFile(context, addLangToName(assetFilename, language), null, null);
                if (null != is) {
                    return is;
                }
            }

            // third try on default path
            return openAssetFile(context, assetFilename);
        }

        return null;
    }


    /**
     * Inserts "_" plus the language before the last extension, so "info.json" with "de" becomes
     * "info_de.json". A name already ending in "_de" before the extension, a name without a dot,
     * or empty inputs come back unchanged.
     */
    private static String addLangToName(String filename, String language) {

        String result = filename;

        if (!TextUtils.isEmpty(filename) && !TextUtils.isEmpty(language)) {

            int i = result.lastIndexOf('.');
            if (-1 != i) {

                String extension = filename.substring(i + 1);
                filename = filename.substring(0, i);

                if (!filename.endsWith("_" + language)) {
                    result = String.format("%s_%s.%s", filename, language, extension);
                }
            }
        }

        return result;
    }


    /**
     * AssetManager.open throws IOException for a missing asset; mapping that to null lets the
     * public lookup move on to its next candidate.
     */
    private static InputStream openAssetFile(Context context, String assetFilename) {

        InputStream is = null;
        try {
            is = context.getAssets().open(assetFilename);
        } catch (IOException e) {
            // swallow since our result should be null anyway
        }

        return is;
    }
}
