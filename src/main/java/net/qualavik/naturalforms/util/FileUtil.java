/*
 * Resolves and creates the folders the app stores its files in, and supplies helpers for copying
 * streams, listing and deleting folder trees, and guessing MIME types. initialize must run first:
 * it sets USE_LEGACY_PATHS, which most path getters read to choose between the legacy layout on
 * external storage and the newer layout under internal files, cache and the public Documents
 * folder. Most getters go through getModifiedDir, which creates missing folders, ends the path
 * with a slash and, through modifyEnterprisePath, adds a per-user folder when a username
 * preference is set. copyFile(InputStream, String) and writeHTMLToFile print IO errors instead of
 * throwing them.
 */
package net.qualavik.naturalforms.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.service.SharedPreferenceManager;

public class FileUtil {
    public final static String FILE_PROVIDER_AUTHORITY = "net.qualavik.naturalforms.fileprovider";

    // Use the legacy Natural Forms paths. This is true only if the legacy PDF folder naturalForms/private
    // exists on the external storage and is a directory (the photos make naturalForms itself). If it
    // does not exist, use the new paths.
    private static boolean USE_LEGACY_PATHS;

    /**
     * Appends subDir to dir, makes sure every level exists, and returns the result ending in '/'.
     * The two layouts put the per-user folder from modifyEnterprisePath at different depths: with
     * a username set and user id 42, the legacy branch gives dir/subDir/42/ while the newer branch
     * gives dir/42/subDir/.
     */
    private static String getModifiedDir(String dir, String subDir) {
        if (USE_LEGACY_PATHS) {
            File temp = new File(dir);
            String path = temp.getAbsolutePath();

            if (!path.endsWith("/")) {
                path = path + "/";
            }

            path += subDir;
            if (!path.endsWith("/")) {
                path += "/";
            }

            temp = new File(path);

            // mkdirs also creates missing parents, so a multi-level subDir such as
            // naturalForms/private is made in one call.
            if (!temp.exists()) {
                temp.mkdirs();
            }

            // The legacy layout adds the per-user folder last, below subDir; modifyEnterprisePath
            // creates it with a single-level mkdir, which works here because its parent was just
            // created.
            return modifyEnterprisePath(path);
        } else {
            // The newer layout applies the per-user folder to the base first, so subDir lands
            // inside it.
            File temp = new File(modifyEnterprisePath(dir));
            String path = temp.getAbsolutePath();

            if (!path.endsWith("/")) {
                path = path + "/";
            }

            // The base, including any user folder, is created before subDir is appended; the
            // single-level mkdir in modifyEnterprisePath fails while the base is still missing,
            // and this call creates the whole chain.
            if (!temp.exists()) {
                temp.mkdirs();
            }

            path += subDir;
            if (!path.endsWith("/")) {
                path += "/";
            }

            temp = new File(path);

            if (!temp.exists()) {
                temp.mkdirs();
            }

            return path;
        }
    }

    /**
     * In the newer layout private data goes to the internal files folder; the legacy layout uses a
     * private folder on external storage.
     */
    private static String getPrivateDir(Context c, String subDir, int mode) {
        if (USE_LEGACY_PATHS) {
            return getModifiedDir(Environment.getExternalStorageDirectory().getAbsolutePath() + "/private", subDir);
        } else {
            return getModifiedDir(c.getFilesDir().getAbsolutePath(), subDir);
        }
    }

    /**
     * Public files go to naturalForms under the shared Documents folder, or to naturalForms/public
     * on external storage in the legacy layout.
     */
    private static String getPublicDir(Context c, String subDir, int mode) {
        if (USE_LEGACY_PATHS) {
            return getModifiedDir(Environment.getExternalStorageDirectory().getAbsolutePath() + "/naturalForms/public", subDir);
        } else {
            return getModifiedDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/naturalForms", subDir);
        }
    }

    /**
     * Unlike getCacheDir, this skips getModifiedDir: no per-user folder is added and the returned
     * path has no trailing slash, so callers must add '/' before a file name.
     */
    private static String getCacheUnmodifiedDir(Context c, String subDir, int mode) {
        File f = new File(c.getCacheDir().getAbsolutePath(), subDir);
        if (!f.exists()) {
            f.mkdirs();
        }
        return f.getAbsolutePath();
    }

    private static String getCacheDir(Context c, String subDir, int mode) {
        return getModifiedDir(c.getCacheDir().getAbsolutePath(), subDir);
    }

    /**
     * The static field defaults to false, so until this runs every getter uses the newer layout;
     * the directory test is repeated on each call.
     */
    public static void initialize(Context context) {
        USE_LEGACY_PATHS = new File(Environment.getExternalStorageDirectory(), "naturalForms/private").isDirectory();
    }

    /**
     * Checks for 0.png inside the form's folder: for form 7 and folder path P it tests P +
     * "7/0.png", which relies on getFormImageFolderPath ending in '/'.
     */
    public static boolean checkIfFileExists(Long formId) {
        File file = new File(getFormImageFolderPath() + formId + "/0.png");
        return file.exists();
    }

    /**
     * Copies in 1 KB chunks until read returns -1; neither stream is flushed or closed here, so
     * the caller keeps ownership of both.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Walks the tree depth first and returns absolute paths of plain files only; folders
     * themselves are never listed. A path that is not a directory yields an empty list.
     */
    public static ArrayList<String> getFiles(String directoryName) {
        ArrayList<String> files = new ArrayList<>();
        File directory = new File(directoryName);
        if (directory.isDirectory()) {
            // Get all files from a directory.
            File[] fList = directory.listFiles();
            for (File file : fList) {
                if (file.isDirectory()) {
                    files.addAll(getFiles(file.getAbsolutePath()));
                } else {
                    files.add(file.getAbsolutePath());
                }
            }
        }
        return files;
    }

    /**
     * A null or empty path returns false without touching the disk.
     */
    public static boolean deleteDirectoryContent(String path) {
        boolean success = false;
        if (path != null && path.length() > 0) {
            File file = new File(path);
            success = deleteDirectoryContent(file);
        }
        return success;
    }

    /**
     * Empties the folder but keeps it. Returns true only when every entry was removed, and true
     * for an already empty folder; a null or non-directory argument, or a null listing, returns
     * false.
     */
    public static boolean deleteDirectoryContent(File directory) {
        boolean success = false;
        if (directory != null && directory.isDirectory()) {
            // Get all files from a directory.
            File[] files = directory.listFiles();
            if (files != null) {
                success = true;
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        // A subfolder is deleted only after its own contents are; if emptying it
                        // fails it stays in place and the result becomes false.
                        if (deleteDirectoryContent(files[i]))
                            success = files[i].delete() && success;
                        else
                            success = false;
                    } else {
                        // delete is evaluated before && so the loop keeps deleting after an
                        // earlier failure instead of short-circuiting.
                        success = files[i].delete() && success;
                    }
                }
            }
        }
        return success;
    }

    /**
     * Unlike deleteDirectoryContent, this also removes the given folder once it is empty and
     * deletes a plain file directly. Failures are silent: a folder that still has entries is left
     * behind.
     */
    public static void deleteAllFiles(File dir) throws IOException {
        if (dir.isDirectory()) {
            if (dir.list() != null) {
                for (String subFile : dir.list()) {
                    File file = new File(dir, subFile);
                    deleteAllFiles(file);
                }
                if (dir.list().length == 0) {
                    dir.delete();
                }
            }
        } else {
            dir.delete();
        }
    }

    /**
     * Cache folder EMAIL_PDF, with no per-user level and no trailing slash.
     */
    public static String getEmailPdfPath() {
        return getCacheUnmodifiedDir(NaturalFormsApplication.GetInstance(), "EMAIL_PDF", Context.MODE_PRIVATE);
    }

    /**
     * Log files go to the public folder, so the path switches with the legacy flag.
     */
    public static String getLogFolderPath() {
        return getPublicDir(NaturalFormsApplication.GetInstance(), "LOG", Context.MODE_PRIVATE);
    }

    /**
     * HTML pages and scripts share this one cache folder, so getFormHTMLFolderPath and
     * getFormScriptPath return the same path.
     */
    private static String getFormCachePath() {
        return getCacheDir(NaturalFormsApplication.GetInstance(), "Form", Context.MODE_PRIVATE);
    }

    public static String getFormHTMLFolderPath() {
        return getFormCachePath();
    }

    public static String getFormScriptPath() {
        return getFormCachePath();
    }

    /**
     * Uses the user id preference as the database name and turns the resulting file path into a
     * folder path by adding '/'; nothing is created here.
     */
    public static String getDatabasePath() {
        String dbPath = NaturalFormsApplication.GetInstance().getDatabasePath(SharedPreferenceManager.getPreference(R.string.preference_userId)).getAbsolutePath();
        if (!dbPath.endsWith("/")) {
            dbPath += "/";
        }

        return dbPath;
    }

    public static String getRequestCachePath() {
        return getCacheDir(NaturalFormsApplication.GetInstance(), "Requests", Context.MODE_PRIVATE);
    }

    /**
     * Legacy layout: naturalForms/private on external storage, with the user folder below it;
     * newer layout: FormPDF under internal files, with the user folder above it.
     */
    public static String getFormPdfPath() {
        if (USE_LEGACY_PATHS) {
            return getModifiedDir(Environment.getExternalStorageDirectory().getAbsolutePath(), "naturalForms/private");
        } else {
            return getPrivateDir(NaturalFormsApplication.GetInstance(), "FormPDF", Context.MODE_PRIVATE);
        }
    }

    /**
     * In the legacy layout images sit in an app folder named FORMIMAGE with one folder per user
     * id; getDir creates FORMIMAGE but the user folder is not created here. In the newer layout
     * images share the PDF folder.
     */
    public static String getFormImageFolderPath() {
        if (USE_LEGACY_PATHS) {
            File temp = NaturalFormsApplication.GetInstance().getDir("FORMIMAGE", Context.MODE_PRIVATE);
            String path = temp.getAbsolutePath();

            if (!path.endsWith("/")) {
                path = path + "/";
            }

            path += SharedPreferenceManager.getPreference(R.string.preference_userId) + "/";

            return path;
        } else {
            return getFormPdfPath();
        }
    }

    public static String getCSVPath() {
        return getCacheDir(NaturalFormsApplication.GetInstance(), "Import", Context.MODE_PRIVATE);
    }

    public static String getCopiedFieldsCacheDataPath() {
        return getCacheDir(NaturalFormsApplication.GetInstance(), "Clipboard", Context.MODE_PRIVATE);
    }

    public static String getTempImagesPath() {
        String path;
        // Below API 24 temp images go to the external naturalForms/Images folder. The two branches
        // differ in trailing slash, so callers append '/' themselves.
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            // API 24 and later use the app cache
            path = getCacheUnmodifiedDir(NaturalFormsApplication.GetInstance(), "TEMP_IMAGE", Context.MODE_PRIVATE);
        } else {
            path = getSecureImagesPath();
        }
        return path;
    }

    /**
     * Fixed external folder naturalForms/Images/, independent of USE_LEGACY_PATHS and of any user
     * folder; created on demand.
     */
    public static String getSecureImagesPath() {
        String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (!externalPath.endsWith("/")) {
            externalPath += "/";
        }
        externalPath += "naturalForms/Images/";

        File file = new File(externalPath);
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        return externalPath;
    }

    /**
     * Overwrites FILE_NAME in the form cache folder with html. Errors are printed and swallowed,
     * and closeQuietly in finally covers the case where write throws before close is reached.
     */
    public static void writeHTMLToFile(String FILE_NAME, String html) {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(getFormHTMLFolderPath() + "/" + FILE_NAME));
            writer.write(html);
            writer.close();
        } catch (Exception E) {
            E.printStackTrace();
        } finally {
            closeQuietly(writer);
        }
    }

    /**
     * Copies the stream into a new file and closes both streams in every outcome; if the file
     * cannot be opened, the input is closed and the method returns with nothing written. IO errors
     * are printed, not thrown.
     */
    public static void copyFile(InputStream inputStream, String newFilePath) {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(newFilePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            closeQuietly(inputStream);
            return;
        }
        try {
            copyFile(inputStream, outputStream);
            inputStream.close();
            // write the output file
            outputStream.flush();
            // close the files
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
    }

    /**
     * Accepts null and prints, rather than throws, an IOException from close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Guesses the type from the file name's extension using the JDK's built-in file name map,
     * without reading content; it returns null for an extension the map does not know.
     */
    public static String getMimeType(String url)
            throws IOException {
        return URLConnection.getFileNameMap().getContentTypeFor(url);
    }

    /**
     * When a username preference is set, appends a folder named after the user id preference and
     * creates it with mkdir, which makes one level only; with no username the path comes back
     * unchanged, with or without a trailing slash.
     */
    private static String modifyEnterprisePath(String path) {
        //for enterprise app
        String username = SharedPreferenceManager.getPreference(R.string.preference_username);
        if (username != null && username.length() > 0) {
            if (!path.endsWith("/")) {
                path += "/";
            }
            File temp = new File(path + SharedPreferenceManager.getPreference(R.string.preference_userId));
            temp.mkdir();

            path = temp.getAbsolutePath();
            if (!path.endsWith("/")) {
                path += "/";
            }
        }
        return path;
    }

    /**
     * Copy the data from the input stream to the output stream
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        // Same 1 KB loop as copyFile, but both streams are closed afterwards; if read or write
        // throws, the closes are skipped.
        final int size = 1024;
        byte[] bytes = new byte[size];
        int count;
        while ((count = is.read(bytes)) != -1) {
            os.write(bytes, 0, count);
        }
        is.close(); // its callers hand over streams they open for the copy and never close
        os.close();
    }
}
