/*
 * Static helpers for the self-update flow: a plain HTTP GET read into a string, into an object
 * through Gson, or into a file; comparisons of local versions against a remote VersionsModel; and
 * handing a downloaded APK to the system installer. The network helpers return null or false
 * instead of throwing and log failures under MainActivity.LOG_TAG, so callers only test for those
 * values. Browser versions are reduced to their leading number by parseVersionMajor, where 0 means
 * unknown.
 */
package bet.adv.online_jumbobets_co_zw;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public final class VersionUtils {

    /**
     * readLine strips line breaks, so the lines are joined with no separator, which is harmless
     * for JSON. Returns null for an empty address, a malformed URL, or a connection or read
     * failure; the finally block disconnects in every case.
     */
    public static String getResponseString(String endpoint) {
        if (endpoint == null || endpoint.isEmpty())
            return null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(endpoint);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            StringBuilder builder = new StringBuilder();
            // HttpURLConnection throws here for error statuses such as 404, so those also end as
            // null.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            } catch (Exception e) {
                Log.e(MainActivity.LOG_TAG, "getResponseString: " + e.getMessage(), e);
                return null;
            }
            return builder.toString();
        } catch (Exception e) {
            Log.e(MainActivity.LOG_TAG, "getResponseString: " + e.getMessage(), e);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Streams the body into filename in 64 KiB chunks and returns true only after the whole body
     * is copied. The file is opened after connect, so a failed connection creates no file, but a
     * read failure can leave a partial file. An existing file is overwritten, and a failure to
     * close it is only logged.
     */
    public static boolean saveResponseOutput(String endpoint, String filename) {
        Log.d(MainActivity.LOG_TAG, "endpoint: " + endpoint);
        Log.d(MainActivity.LOG_TAG, "filename: " + filename);
        if (endpoint == null || endpoint.isEmpty() || filename == null || filename.isEmpty())
            return false;
        HttpURLConnection connection = null;
        FileOutputStream outputStream = null;
        try {
            URL url = new URL(endpoint);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            outputStream = new FileOutputStream(filename);
            try (BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream())) {
                byte[] buffer = new byte[65536];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
            } catch (Exception e) {
                Log.e(MainActivity.LOG_TAG, "saveResponseOutput: " + e.getMessage(), e);
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(MainActivity.LOG_TAG, "saveResponseOutput: " + e.getMessage(), e);
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    Log.e(MainActivity.LOG_TAG, "saveResponseOutput: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Returns null for a missing or empty body, or for JSON that Gson cannot map; Gson skips
     * unknown fields and leaves absent ones null.
     */
    public static <T> T getResponseJson(String endpoint, Class<T> aClass) {
        String responseString = getResponseString(endpoint);
        if (responseString == null || responseString.isEmpty())
            return null;
        Gson gson = new Gson();
        try {
            return gson.fromJson(responseString, aClass);
        } catch (Exception e) {
            Log.e(MainActivity.LOG_TAG, "getResponseJson: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * The descriptor file is named <app name>_<build type>.json from build-time constants, for
     * example x_release.json.
     */
    public static String getCheckEndpoint() {
        return "https://updates.example/app-online/" + BuildConfig.ADV_APP_NAME + "_" + BuildConfig.BUILD_TYPE + ".json";
    }

    /**
     * Uses an exact string comparison, so a null latest value returns false, and the caller treats
     * that as an update.
     */
    public static boolean isSameVersion(VersionsModel response) {
        if (response == null)
            return false;
        try {
            String localVersion = BuildConfig.VERSION_NAME;
            Log.d(MainActivity.LOG_TAG, "local: " + localVersion);
            Log.d(MainActivity.LOG_TAG, "remote: " + response.latest);
            return localVersion.equals(response.latest);
        }  catch (Exception e) {
            Log.e(MainActivity.LOG_TAG, "isSameVersion: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * A local 0 means unknown and never counts as lower; a missing or unparsable remote version
     * parses to 0, so no positive local version is lower than it.
     */
    public static boolean isLowerChromeVersion(long localVersionMajor, VersionsModel.ChromeVersionsModel remote) {
        if (localVersionMajor == 0)
            return false;
        if (remote == null)
            return false;
        long remoteVersionMajor = parseVersionMajor(remote.latest);
        return localVersionMajor < remoteVersionMajor;
    }

    public static void installApkFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(intent, 0);
        if (apps.isEmpty())
            return;
        context.startActivity(intent);
    }

    /**
     * Returns an empty string when the package info is unavailable.
     */
    public static String getVersionName(Context context) {
        PackageInfo packInfo = getPackInfo(context);
        return packInfo != null ? packInfo.versionName : "";
    }

    /**
     * Returns an empty string when the package info is unavailable.
     */
    public static String getPackageName(Context context) {
        PackageInfo packInfo = getPackInfo(context);
        return packInfo != null ? packInfo.packageName : "";
    }

    public static PackageInfo getPackInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(MainActivity.LOG_TAG, "getPackInfo: " + e.getMessage(), e);
        }
        return packInfo;
    }

    /**
     * Keeps the text before the first dot, so "120.0.6099.144" gives 120; null, empty or
     * non-numeric input such as "abc" gives 0.
     */
    public static long parseVersionMajor(String value) {
        if (value == null || value.isEmpty())
            return 0;
        try {
            String[] explode = value.split("\\.");
            return Long.parseLong(explode[0]);
        } catch (Exception e) {
            Log.e(MainActivity.LOG_TAG, "parseVersionMajor: " + e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Returns the versionName of any installed package, or an empty string when the package is not
     * installed.
     */
    public static String getPackageVersion(String packageName, Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0 );
            return packageInfo.versionName;
        } catch (Exception e) {
            Log.e(MainActivity.LOG_TAG, "getPackageVersion: " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * Reads the version of package com.android.chrome, which is empty when that package is absent.
     */
    public static String getWebViewVersion(Context context) {
        return getPackageVersion("com.android.chrome", context);
    }
}
