/*
 * Gathers a snapshot of the device, app, user and locale into plain objects for use as a sign-in
 * request body. Creating the outer request object runs the DeviceProfile constructor. That
 * constructor reads platform build values, package info, secure settings, shared preferences, the
 * default time zone and display metrics, and fills nested time-zone and screen objects. Each value
 * is read once at construction, so a later change on the device is only seen when a new request is
 * built. The nested classes are inner, not static, so each needs an enclosing request instance.
 */
package net.qualavik.naturalforms.nfRequest.model.requests;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.Calendar;
import java.util.Objects;
import java.util.TimeZone;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.util.StringUtil;

public class DeviceProfileRequest {

    private DeviceProfile deviceProfile;

    public DeviceProfileRequest() {
        // DeviceProfile is an inner class, so it is created through this instance; the field is
        // assigned only here, so getDeviceProfile never returns null.
        deviceProfile = new DeviceProfile();
    }

    public DeviceProfile getDeviceProfile() {
        return deviceProfile;
    }

    /**
     * Holds one field per profile value; the getters and setters are plain pass-throughs, and
     * every computed value comes from the constructor and its two helpers.
     */
    public class DeviceProfile {
        private String appName;
        private String stylusVersion;
        /**
         * appCommit, reportedDeviceHash, session and preferredLanguages are not set by the
         * constructor and stay null unless a setter is called.
         */
        private String appCommit;
        private String platformVersion;
        private String reportedDeviceHash;
        private String session;
        private String calendar;
        private String appVersion;
        private String deviceLocalizedModel;
        private String deviceName;
        private String platformName;
        private String deviceVersion;
        private String[] preferredLanguages;
        private String deviceHash;
        private String operatingSystem;
        private String userName;
        /**
         * Holds the value StringUtil.SHA1 returns for the user name and password, not the password
         * itself; null when that call throws.
         */
        private String passwordHash;
        private TimeZoneProfile timeZone;
        private String deviceModel;
        private ScreenProfile screen;

        public DeviceProfile() {
            setAppName("net.qualavik.nfenterprise");
            setPlatformVersion(Build.VERSION.RELEASE);
            // Calendar kind derived from the calendar implementation's class name
            Calendar cal = Calendar.getInstance();
            // For example java.util.GregorianCalendar lowercases to java.util.gregoriancalendar,
            // loses "calendar" to become java.util.gregorian, and the substring below leaves
            // gregorian. Lowercasing comes first so that replace matches the capitalised
            // "Calendar" in the class name.
            String calendar = cal.getClass().getName().toLowerCase().replace("calendar", "");
            // A name without a dot is kept whole.
            if (calendar.contains(".")) {
                calendar = calendar.substring(calendar.lastIndexOf(".") + 1);
            }
            setCalendar(calendar);
            // Stays empty if the package lookup throws; the exception is swallowed so that a
            // failed lookup does not stop the profile from being built.
            String theVer = "";
            try {
                PackageManager manager = NaturalFormsApplication.GetInstance().getPackageManager();
                PackageInfo info = manager.getPackageInfo(NaturalFormsApplication.GetInstance().getPackageName(), 0);
                theVer = info.versionName;
            } catch (Exception ignored) {
            }
            setAppVersion(theVer);
            setDeviceLocalizedModel(createDeviceName());
            String theName = android.provider.Settings.Secure.getString(NaturalFormsApplication.GetInstance().getContentResolver(), "bluetooth_name");
            // Objects.equals accepts null, so both an empty and a missing setting become the "<no
            // name>" placeholder.
            if (Objects.equals(theName, "") || theName == null) {
                theName = "<no name>";
            }
            setDeviceName(theName);
            setPlatformName("Android");
            setDeviceVersion(Build.DEVICE);
            // Drops the first three characters of the device id; the id must be at least that long
            // or substring throws.
            setDeviceHash(NaturalFormsApplication.getDeviceId_2().substring(3));
            setOperatingSystem("android");
            setUserName(SharedPreferenceManager.getPreference(R.string.preference_username));
            // Uses the same user name preference as the line above and the password held by the
            // application, and hashes them together through HashPassword.
            setPasswordHash(HashPassword(SharedPreferenceManager.getPreference(R.string.preference_username), NaturalFormsApplication.getPassword()));
            setDeviceModel(Build.MODEL);

            setStylusVersion("7.1");

            // Offsets formatted as signed "+HHMM"
            TimeZone zone = TimeZone.getDefault();
            // abbreviation is not filled here and stays null.
            TimeZoneProfile timeZoneProfile = new TimeZoneProfile();
            timeZoneProfile.setId(zone.getID());
            // getDSTSavings is in milliseconds: 3600000 is 60 minutes, so min is 60 % 60 = 0 and
            // hours is 1, and the format yields "+0100". A zone without daylight time gives
            // "+0000".
            int min = zone.getDSTSavings();
            min = Math.abs((min / (60 * 1000)) % 60);
            int hours = zone.getDSTSavings();
            hours = (hours / (60 * 60 * 1000)) % 24;
            // %+03d always prints a sign and pads hours to two digits, and %02d pads the minutes.
            // Because hours are reduced modulo 24, the result is five characters, "+HHMM" or
            // "-HHMM".
            timeZoneProfile.setDaylightOffset(String.format("%+03d%02d", hours, min));
            // The raw offset follows the same arithmetic. 19800000 ms is 330 minutes, so min is 30
            // and hours is 5, giving "+0530". For -12600000 ms, hours is -3, since integer
            // division truncates toward zero, and Math.abs makes min 30, giving "-0330".
            min = zone.getRawOffset();
            min = Math.abs((min / (60 * 1000)) % 60);
            hours = zone.getRawOffset();
            hours = (hours / (60 * 60 * 1000)) % 24;
            timeZoneProfile.setOffset(String.format("%+03d%02d", hours, min));
            setTimeZone(timeZoneProfile);

            ScreenProfile screenProfile = new ScreenProfile();
            DisplayMetrics dm = NaturalFormsApplication.GetInstance().getResources().getDisplayMetrics();
            // Pixels divided by density give dp, truncated by the int cast: 1080 by 2160 pixels at
            // density 2.625 give 411 by 822.
            int dpWidth = (int) (dm.widthPixels / dm.density);
            int dpHeight = (int) (dm.heightPixels / dm.density);
            // Min and max make width the short side and height the long side whatever the current
            // orientation.
            screenProfile.setWidth(Math.min(dpWidth, dpHeight));
            screenProfile.setHeight(Math.max(dpWidth, dpHeight));
            screenProfile.setScale(dm.density);
            setScreen(screenProfile);

        } // end of constructor method

        // If the model already starts with the manufacturer name, use the model alone
        // to avoid redundancy; otherwise combine manufacturer, model and display build.
        private String createDeviceName() {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // The check is case-sensitive: manufacturer "Google" with model "Pixel 7" gives
            // "Google Pixel 7 | " followed by Build.DISPLAY, while model "Google Pixel" is
            // returned alone.
            if (model.startsWith(manufacturer)) {
                return model;
            }
            return manufacturer + " " + model + " | " + Build.DISPLAY;
        }

        /**
         * Any exception from StringUtil.SHA1 is printed and turned into null, so the profile is
         * still built and passwordHash is null.
         */
        private String HashPassword(String userName, String password) {
            try {
                return StringUtil.SHA1(userName, password);
            } catch (Exception e){
                e.printStackTrace();
                return null;
            }
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public String getStylusVersion() {
            return stylusVersion;
        }

        public void setStylusVersion(String stylusVersion) {
            this.stylusVersion = stylusVersion;
        }

        public String getAppCommit() {
            return appCommit;
        }

        public void setAppCommit(String appCommit) {
            this.appCommit = appCommit;
        }

        public String getPlatformVersion() {
            return platformVersion;
        }

        public void setPlatformVersion(String platformVersion) {
            this.platformVersion = platformVersion;
        }

        public String getReportedDeviceHash() {
            return reportedDeviceHash;
        }

        public void setReportedDeviceHash(String reportedDeviceHash) {
            this.reportedDeviceHash = reportedDeviceHash;
        }

        public String getSession() {
            return session;
        }

        public void setSession(String session) {
            this.session = session;
        }

        public String getCalendar() {
            return calendar;
        }

        public void setCalendar(String calendar) {
            this.calendar = calendar;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }

        public String getDeviceLocalizedModel() {
            return deviceLocalizedModel;
        }

        public void setDeviceLocalizedModel(String deviceLocalizedModel) {
            this.deviceLocalizedModel = deviceLocalizedModel;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public String getPlatformName() {
            return platformName;
        }

        public void setPlatformName(String platformName) {
            this.platformName = platformName;
        }

        public String getDeviceVersion() {
            return deviceVersion;
        }

        public void setDeviceVersion(String deviceVersion) {
            this.deviceVersion = deviceVersion;
        }

        public String[] getPreferredLanguages() {
            return preferredLanguages;
        }

        public void setPreferredLanguages(String[] preferredLanguages) {
            this.preferredLanguages = preferredLanguages;
        }

        public String getDeviceHash() {
            return deviceHash;
        }

        public void setDeviceHash(String deviceHash) {
            this.deviceHash = deviceHash;
        }

        public String getOperatingSystem() {
            return operatingSystem;
        }

        public void setOperatingSystem(String operatingSystem) {
            this.operatingSystem = operatingSystem;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getPasswordHash() {
            return passwordHash;
        }

        public void setPasswordHash(String passwordHash) {
            this.passwordHash = passwordHash;
        }

        public String getDeviceModel() {
            return deviceModel;
        }

        public void setDeviceModel(String deviceModel) {
            this.deviceModel = deviceModel;
        }

        public TimeZoneProfile getTimeZone() {
            return timeZone;
        }

        public void setTimeZone(TimeZoneProfile timeZone) {
            this.timeZone = timeZone;
        }

        public ScreenProfile getScreen() {
            return screen;
        }

        public void setScreen(ScreenProfile screen) {
            this.screen = screen;
        }

    }

    /**
     * Time zone as sent in the profile: the zone id plus standard and daylight offsets as signed
     * "+HHMM" strings.
     */
    public class TimeZoneProfile {
        private String id;
        private String daylightOffset;
        private String abbreviation;
        private String offset;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getDaylightOffset() {
            return daylightOffset;
        }

        public void setDaylightOffset(String daylightOffset) {
            this.daylightOffset = daylightOffset;
        }

        public String getAbbreviation() {
            return abbreviation;
        }

        public void setAbbreviation(String abbreviation) {
            this.abbreviation = abbreviation;
        }

        public String getOffset() {
            return offset;
        }

        public void setOffset(String offset) {
            this.offset = offset;
        }
    }

    /**
     * Screen size in dp, with width the smaller side and height the larger as filled by the
     * DeviceProfile constructor, plus the display density as scale.
     */
    public class ScreenProfile {
        private int width;
        private int height;
        private float scale;

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public float getScale() {
            return scale;
        }

        public void setScale(float scale) {
            this.scale = scale;
        }
    }

}
