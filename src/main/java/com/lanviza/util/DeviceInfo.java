/*
 * Gathers facts about the running Android device into one JSONObject: build fields, screen
 * metrics, CPU core count, total memory, OS version, locale and a root check. Core count and
 * memory are read from /sys and /proc on first call and then served from int fields, where -1
 * means not yet read. buildDeviceInfo calls those readers while filling the object, and then keeps
 * that object, so every later call returns the same instance without reading the device again.
 * None of the fields are synchronized.
 */
package com.lanviza.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.lanviza.Config;

/**
 * Collects device information.
 *
 */
@SuppressWarnings("UnusedDeclaration")
public class DeviceInfo {
    private static final String CPU_DIR_PATH = "/sys/devices/system/cpu/";
    private static final String MEMINFO_PATH = "/proc/meminfo";
    private static final String OS_VERSION_PROPERTY = "os.version";
    private static final String TEST_KEYS_TAG = "test-keys";
    private static final String SUPERUSER_PATH = "/system/app/Superuser.apk";
    /**
     * Stays null until buildDeviceInfo first runs; once set, even to a partly filled object, it is
     * returned as is.
     */
    private JSONObject cachedInfo = null;
    private int cachedCpuCores = -1;
    private int cachedMemorySizeKb = -1;


    /**
     * Retrieves the system's memory size.
     *
     * @return total size of memory in the system in Kilobytes
     */
    public int getMemorySizeKb() {
        // The value 0 stands for an unknown memory size.
        int MEMORY_SIZE_ERROR = 0;

        try {
            if (cachedMemorySizeKb >= 0) {
                return cachedMemorySizeKb;
            }

            // The error value is cached before the file is opened, so an exception, a missing
            // MemTotal line or an overflowing number all leave 0 cached, and later calls return 0
            // from the check above without reading the file again.
            cachedMemorySizeKb = MEMORY_SIZE_ERROR; //default size in case no matching line is found


            // matches() needs the whole line to fit: "MemTotal:    3882344 kB" gives group 1 =
            // "3882344", while a line with text after "kB" does not match. A value above
            // Integer.MAX_VALUE makes Integer.valueOf throw, which is caught and returns 0.
            Pattern memTotalLine = Pattern.compile("^MemTotal:\\s*(\\d+)\\s*kB");

            BufferedReader memInfoFile = new BufferedReader(new FileReader(MEMINFO_PATH));
            String line;
            while ((line = memInfoFile.readLine()) != null) {
                Matcher match = memTotalLine.matcher(line);
                if (match.matches()) {
                    cachedMemorySizeKb = Integer.valueOf(match.group(1));
                    break;
                }
            }

            memInfoFile.close();

            return cachedMemorySizeKb;
        } catch (Exception e) {
            Log.e(Config.TAG, "failed to get memory size");
            return MEMORY_SIZE_ERROR;
        }
    }

    /**
     * Retrieves the system's number of CPU cores.
     *
     * @return the number of cores in the system
     */
    public int getCpuCoreCount() {
        try {
            if (cachedCpuCores >= 0) {
                return cachedCpuCores;
            }

            // listFiles returns null when the directory cannot be listed, and reading .length then
            // throws, which lands in the catch. For entries cpu0 to cpu7 plus cpufreq and cpuidle
            // the count is 8.
            cachedCpuCores = new File(CPU_DIR_PATH).listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // cpu followed by a number counts, cpu0 up to cpu10 and beyond; names like
                    // cpufreq do not.
                    return Pattern.matches("cpu[0-9]+", filename);
                }
            }).length;
            return cachedCpuCores;
        } catch (Exception e) {
            // Caching the fallback means a failed listing is not retried; every later call reports
            // 1.
            cachedCpuCores = 1;
            return 1;
        }
    }

    /**
     * System.getProperty returns null when the property is unset; org.json's put removes the key
     * for a null value, so osVersion is then missing from the device info.
     */
    public String getOsVersion() {
        return System.getProperty(OS_VERSION_PROPERTY);
    }

    /**
     * Reports true when the build tags contain "test-keys" or when the file at SUPERUSER_PATH
     * exists; the tag check runs first, so a test-keys build never touches the file system here.
     */
    public boolean isRooted() {
        String tags = null;
        if ((tags = Build.TAGS) != null && tags.contains(TEST_KEYS_TAG)) {
            return true;
        }

        try {
            if (new File(SUPERUSER_PATH).exists()) {
                return true;
            }
        } catch (Throwable e) {
            // Any Throwable from the file check, such as a SecurityException, gives false.
            return false;
        }

        return false;
    }

    /**
     * Only the first call's Context is used; later calls ignore their argument. If a put throws
     * part way, the keys added so far stay, and that partial object is cached for good.
     */
    public JSONObject buildDeviceInfo(Context context) {
        if (cachedInfo != null) {
            return cachedInfo;
        }

        try {
            // caching

            cachedInfo = new JSONObject();

            // Metrics are fetched before the first put, so a failure here caches an empty object.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            cachedInfo.put("product", Build.PRODUCT);
            cachedInfo.put("deviceModel", Build.MODEL);
            cachedInfo.put("brand", Build.BRAND);
            cachedInfo.put("bootloader", Build.BOOTLOADER);
            cachedInfo.put("board", Build.BOARD);
            cachedInfo.put("deviceId", Build.ID);
            cachedInfo.put("device", Build.DEVICE);
            cachedInfo.put("display", Build.DISPLAY);
            cachedInfo.put("manufacturer", Build.MANUFACTURER);
            cachedInfo.put("osRelease", Build.VERSION.RELEASE);
            // Numbers and booleans are stored as strings: API level 30 becomes "30", and isRooted
            // true becomes "true".
            cachedInfo.put("apiLevel", String.valueOf(Build.VERSION.SDK_INT));
            cachedInfo.put("screenWidth", String.valueOf(metrics.widthPixels));
            cachedInfo.put("screenHeight", String.valueOf(metrics.heightPixels));
            cachedInfo.put("screenDensity", String.valueOf(metrics.densityDpi));
            // Each of getCpuCoreCount and getMemorySizeKb uses its own cache; a "memorySize" of
            // "0" means the size was not found.
            cachedInfo.put("cpuCores", String.valueOf(getCpuCoreCount()));
            cachedInfo.put("abi", Build.CPU_ABI);
            cachedInfo.put("abi2", Build.CPU_ABI2);
            cachedInfo.put("memorySize", String.valueOf(getMemorySizeKb()));
            cachedInfo.put("osVersion", getOsVersion());
            cachedInfo.put("isRoot", String.valueOf(isRooted()));
            cachedInfo.put("localeCountry", Locale.getDefault().getCountry());
            cachedInfo.put("localeLanguage", Locale.getDefault().getLanguage());

        } catch (Exception e) {
            // return partial data
        }

        return cachedInfo;
    }

}
