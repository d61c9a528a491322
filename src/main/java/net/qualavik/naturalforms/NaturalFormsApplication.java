/*
 * Application subclass that keeps app-wide state in static fields once onCreate has stored the
 * instance: a shared ObjectMapper, a hashed device id, the version code and a per-user database
 * helper. Static accessors that read _Instance assume onCreate has run, and GetInstance throws
 * until then. getHelper keeps one helper per username stored in preferences and rebuilds it when
 * that name changes. The server address is kept in preferences without a trailing /services, which
 * getServerServices adds back.
 */
package net.qualavik.naturalforms;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.solvalio.android.pdfProcess.PDFDocument;

import java.io.File;

import net.qualavik.naturalforms.database.NFXDatabaseHelper;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.util.FileUtil;
import net.qualavik.naturalforms.util.StringUtil;

public class NaturalFormsApplication extends MultiDexApplication {
    private static String userName = null;
    /**
     * Set in onCreate and cleared in onTerminate.
     */
    private static NaturalFormsApplication _Instance = null;
    private static boolean isUserLoggedIn = false;
    public static ObjectMapper objectMapper;
    /**
     * Cached database helper, reused only while userName matches the stored username preference.
     */
    private static NFXDatabaseHelper nfxHelper;
    private static String password = "";
    private static String deviceId;

    /**
     * Installed versionCode, or 0 if the package lookup fails.
     */
    public static int versionCode;

    public static NaturalFormsApplication GetInstance() {
        if (_Instance == null) {
            throw new IllegalStateException("Not yet loaded");
        }
        return _Instance;
    }

    public static String getPassword() {
        return _Instance.password;
    }

    public static void setPassword(String password) {
        _Instance.password = password;
        // Supplying the password stays required unless the radio preference equals "always".
        String flag = SharedPreferenceManager.getPreference(R.string.preference_radio_checked);
        supplyPassword = flag == null || !flag.equals("always");
    }

    /**
     * Starts true; setPassword recomputes it, while getSupplyPassword can only turn it off.
     */
    private static boolean supplyPassword = true;

    public static boolean getSupplyPassword() {
        String flag = SharedPreferenceManager.getPreference(R.string.preference_radio_checked);
        if (flag != null && flag.equals("always")) {
            supplyPassword = false;
        }

        return supplyPassword;
    }

    public static boolean getIsUserLoggedIn() {
        return _Instance.isUserLoggedIn;
    }

    public static void setIsUserLoggedIn(boolean isUserLoggedIn) {
        _Instance.isUserLoggedIn = isUserLoggedIn;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A second onCreate on a live instance throws rather than replacing the singleton.
        if (_Instance != null) {
            throw new IllegalStateException("Not a singleton");
        }

        objectMapper = new ObjectMapper();
        // Lets Jackson read an empty JSON array as null where an object is expected, instead of
        // failing.
        objectMapper.configure(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, true);

        // Set before the lines below, which read it.
        _Instance = this;

        String androidId = Settings.Secure.getString(_Instance.getContentResolver(), "android_id");
        String plainText = androidId + "AILERON";

        // The device id is the uppercased StringUtil.MD5 of the Android ID joined with a fixed
        // suffix.
        NaturalFormsApplication.deviceId = StringUtil.MD5(plainText).toUpperCase();

        try {
            PackageInfo packageInfo = _Instance.getPackageManager().getPackageInfo(_Instance.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
            e.printStackTrace();
        }

        // check for version mismatch
        try {
            int versionFromPreferences = SharedPreferenceManager.getIntPreference(R.string.preference_app_version);
            // Any difference, including the 0 fallback, sets the flag that forces a full resync;
            // the stored version is not updated here.
            if (versionCode != versionFromPreferences) {
                SharedPreferenceManager.setPreference(R.string.preference_force_full_resync, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setPdfDocumentKey() {
        boolean qPdfKey;
        // Failure is only printed, not thrown.
        qPdfKey = PDFDocument.setKey("QPDF_LICENSE_KEY", _Instance);
        if (!qPdfKey) {
            System.out.println("Failed to load qPDF key");
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Releases through OpenHelperManager only if a helper was created.
        if (nfxHelper != null) {
            OpenHelperManager.releaseHelper();
            nfxHelper = null;
        }

        _Instance = null;
    }

    public static String getDeviceId_2() {
        return deviceId;
    }

    private static void logDataDirectoryListing(String path) {
        File dir = new File(path);
        System.out.println("Path: " + dir.getAbsolutePath());
        File f[] = dir.listFiles();
        for (File fl : f) {
            System.out.println("  Path File: " + fl.getName());
        }
    }

    public static NFXDatabaseHelper getHelper() {
        // The cached helper is returned when the cached userName equals the stored username,
        // ignoring case.
        if (nfxHelper != null && userName != null
                && userName.equalsIgnoreCase(SharedPreferenceManager.getPreference(R.string.preference_username))) {
            return nfxHelper;
        }
        // Debug builds print every storage path; the username preference must be non-null here,
        // since it is uppercased.
        if (NaturalFormsApplication.isDebug()) {
            System.out.println("getEmailPdfPath: " + FileUtil.getEmailPdfPath());
            System.out.println("getLogFolderPath: " + FileUtil.getLogFolderPath());
            System.out.println("getFormHTMLFolderPath: " + FileUtil.getFormHTMLFolderPath());
            System.out.println("getFormScriptPath: " + FileUtil.getFormScriptPath());

            String path = _Instance.getApplicationContext()
                    .getDatabasePath(
                            StringUtil.MD5(SharedPreferenceManager.getPreference(R.string.preference_username)
                                    .toUpperCase())).getPath();

            System.out.println("Untouched DatabasePath: " + path);
            System.out.println("getDatabasePath: " + FileUtil.getDatabasePath());

            System.out.println("getRequestCachePath: " + FileUtil.getRequestCachePath());
            System.out.println("getFormPdfPath: " + FileUtil.getFormPdfPath());
            System.out.println("getFormImageFolderPath: " + FileUtil.getFormImageFolderPath());
            System.out.println("getCSVPath: " + FileUtil.getCSVPath());
            System.out.println("getCopiedFieldsCacheDataPath: " + FileUtil.getCopiedFieldsCacheDataPath());
            System.out.println("getSecureImagesPath: " + FileUtil.getSecureImagesPath());
        }

        // if the user has changed then reload the database the user has been changed
        if (userName == null
                || !userName.equalsIgnoreCase(SharedPreferenceManager.getPreference(R.string.preference_username))) {

            // delete from the current database instance if the username was blank
            if (nfxHelper != null && userName != null && userName.length() == 0) {
                try {
                    // The whole directory holding the database file is deleted, and any failure is
                    // swallowed.
                    File tmpFile = new File(nfxHelper.getDatabaseName());
                    FileUtil.deleteAllFiles(tmpFile.getParentFile());
                } catch (Exception e) {
                    // deleting old files if they still exist
                }
            }
            // Dropping the helper forces a new one below for the new user; userName caches the
            // current preference, which may be null and then fails the fast path on the next call.
            nfxHelper = null;
            userName = SharedPreferenceManager.getPreference(R.string.preference_username);
        }

        // The directory is created when missing; the file name is appended directly, so the path
        // acts as a prefix.
        String databasePath = FileUtil.getDatabasePath();
        File test = new File(databasePath);
        if (!test.exists()) {
            test.mkdirs();
        }

        if (nfxHelper == null) {
            nfxHelper = new NFXDatabaseHelper(_Instance.getApplicationContext(), databasePath + "NFXNaturalForms.db");
        }

        return nfxHelper;
    }

    /**
     * @return the server
     */
    public static String getServer() {
        String result = SharedPreferenceManager.getPreference(R.string.preference_server);

        // auto fix bad urls with old incorrect paths attached (i.e. /services)
        if (result != null && result.toLowerCase().endsWith("/services")) {
            // setServer rewrites the stored value, so the preference is read again afterwards.
            setServer(result); // will prune away /services
        }

        return SharedPreferenceManager.getPreference(R.string.preference_server);
    }

    /**
     * @param server
     *            the server to set
     */
    public static void setServer(String server) {

        // A null server leaves the stored value unchanged.
        if (server == null) {
            return;
        }

        // strip out bad /services from the iurl
        if (server.toLowerCase().endsWith("/services")) {
            // Drops the 9 characters of "/services", matched case-insensitively; for example
            // "host/SERVICES" becomes "host".
            server = server.substring(0, server.length() - 9);
        }

        SharedPreferenceManager.setPreference(R.string.preference_server, server);
    }





    public static String getServerServices() {
        String server = getServer();
        if (server != null) {
            // Null when no server is stored; otherwise the stored base with /services appended.
            server += "/services";
        }
        return server;
    }

    public static boolean isDebug() {

         // Both branches return BuildConfig.DEBUG, which is false in this build.
         if (BuildConfig.DEBUG) {
         return BuildConfig.DEBUG;
         } else {
         return BuildConfig.DEBUG;
         }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install loads the secondary dex files here, before onCreate, so classes in them
        // are available from startup.
        MultiDex.install(this);
    }
}
