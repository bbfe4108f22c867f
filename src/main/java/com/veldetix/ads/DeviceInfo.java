package com.veldetix.ads;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.referer.AFRefererReciever;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An object used to keep device information.
 */

public class DeviceInfo {

    /** The instance. */
    private static DeviceInfo instance;

    /** The apiKey. */
    public String apiKey;
    /** The appVersion. */
    public String appVersion;

    /** The osVersion. */
    public String osVersion;

    /** The uniqueId. */
    public String uniqueId;

    /** The locale. */
    public String locale;

    /** The model. */
    public String model;

    /** The referer. */
    public String referrer;

    /** The orientation. */
    public int orientation;

    /** The screenWidth. */
    public int screenWidth;

    /** The screenHeight. */
    public int screenHeight;

    /** The screenSize. */
    public String screenSize;

    /** The networkStatus. */
    public int networkStatus;

    /** The localTime. */
    public String localTime;

    /** The timezoneName. */
    public String timezoneName;

    /** The timezoneOffset. */
    public int timezoneOffset;

    @Deprecated
    public boolean isInAppPurchasedUser;

    /**
     * Returns the instance of the DeviceInfo.
     * 
     * @return instance
     */
    public static DeviceInfo sharedDevice() {
        // Created on the first call and then shared. getScreenHeight builds its own throwaway
        // instances instead.
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    /**
     * Fetches device data.
     * 
     * @param context {@link Context}
     * @throws Exception the exception
     * @see AFException
     */
    public void fetchData(Context context) throws Exception {
        try {
            // Values that do not change while running are fetched only while still null.
            // Orientation, screen size, network status and local time are refreshed on every call.
            if (appVersion == null) {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }
        } catch (Exception e) {
            // A missing version is reported but does not stop the fetch. appVersion stays null and
            // is tried again on the next call.
            AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.NO_APP_VERSION));
        }
        if (osVersion == null) {
            osVersion = Build.VERSION.RELEASE;
        }
        if (uniqueId == null) {
            // getDeviceId can return null, so the lookup repeats on each fetch until it yields an
            // accepted value.
            uniqueId = getDeviceId(context);
        }
        if (locale == null) {
            locale = "" + Locale.getDefault().toString(); // e.g.: en_US
        }
        if (model == null) {
            this.model = Build.MODEL;
        }

        if (referrer == null) {
            referrer = AFRefererReciever.getReferrer(context);
        }

        orientation = context.getResources().getConfiguration().orientation;

        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = null;
        try {
            // Display.getSize exists from API 13. Older devices use the deprecated getWidth and
            // getHeight.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                size = getScreenSizeAfter13(display);
            } else {
                size = getScreenSize(display);
            }
        } catch (Exception e) {
            size = new Point();
        } finally {
            // Any failure or null result becomes a 0 by 0 point, so the fetch goes on with
            // screenSize "0/0".
            if (null == size) {
                size = new Point();
            }
        }
        screenWidth = size.x;
        screenHeight = size.y;
        // For example, 1080 by 1920 gives "1080/1920".
        screenSize = "" + screenWidth + "/" + screenHeight;

        try {
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wimax = null;
            try {
                // Some devices fail when asked for WiMAX info; treat it as unavailable
                wimax = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
            } catch (Exception e) {
            }
            // The checks run in order: WiMAX, then Wi-Fi, then mobile. If none is available,
            // networkStatus is NONE.
            if (wimax != null && wimax.isAvailable()) {
                // WiMAX is reported as Wi-Fi
                networkStatus = AFGlobal.NETWORK_STATUS.WI_FI.ordinal();
            } else if (wifi != null && wifi.isAvailable()) {
                networkStatus = AFGlobal.NETWORK_STATUS.WI_FI.ordinal();
            } else if (mobile != null && mobile.isAvailable()) {
                networkStatus = AFGlobal.NETWORK_STATUS.MOBILE.ordinal();
            } else {
                networkStatus = AFGlobal.NETWORK_STATUS.NONE.ordinal();
            }
        } catch (Exception e) { // guards against failures of the connectivity service
            // NONE is also set when the connectivity service throws.
            networkStatus = AFGlobal.NETWORK_STATUS.NONE.ordinal();
            AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.NO_NETWORK_STATUS.getType(), e.getMessage()));
        }
        // localTime is twelve digits from year to minute, in the default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm", new Locale("en_US"));
        localTime = dateFormat.format(new Date());
        if (timezoneName == null) {
            // The zone name is captured once, while the offset below is recomputed on every fetch.
            timezoneName = dateFormat.getTimeZone().getDisplayName(new Locale("en_US"));
        }

        // The current offset, daylight saving included, is in milliseconds; convert it to hours
        timezoneOffset = dateFormat.getTimeZone().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
    }

    /**
     * Returns the custom parameters as URL-encoded JSON.
     * 
     * @return the custom parameter json string
     */
    public String getCustomParameterJSONString() {
        // If serialising or encoding fails, the plain text "{}" is returned instead.
        String str = "{}";
        try {
            Gson gson = new Gson();
            str = URLEncoder.encode(gson.toJson(AFConfig.getCustomParameterMap()), "UTF8");
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * Returns the event counters as URL-encoded JSON.
     * 
     * @return the event counter json string
     */
    public String getEventCounterJSONString() {
        // If serialising or encoding fails, the plain text "{}" is returned instead.
        String str = "{}";
        try {
            Gson gson = new Gson();
            str = URLEncoder.encode(gson.toJson(AFConfig.getEventCounterMap()), "UTF8");
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * Gets device Id.
     * 
     * @param context {@link Context}
     * @return the device id
     */
    private String getDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Missing, too short or known shared ANDROID_ID values are rejected
        if (deviceId == null || deviceId.equals("9774d56d682e549c") || deviceId.length() < 15) {
            // A rejected id is reported and returned as null, so uniqueId stays null for this
            // fetch.
            deviceId = null;
            AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.NO_DEVICE_ID.getType(), "NO_ANDROID_ID"));
        }
        return deviceId;
    }

    /**
     * Returns the screen size of the device for OS 13 or higher.
     * 
     * @param display {@link Display}
     * @return the screen size {@link Point}
     */
    @TargetApi(13)
    private Point getScreenSizeAfter13(Display display) {
        Point size = new Point();
        // The version is checked again so the API-13 call stays guarded even when reached without
        // the caller's check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        }
        return size;
    }

    /**
     * Returns the screen size of the device.
     * 
     * @param display {@link Display}
     * @return the screen size {@link Point}
     */
    @SuppressWarnings("deprecation")
    private Point getScreenSize(Display display) {
        Point size = new Point();
        size.x = display.getWidth();
        size.y = display.getHeight();
        return size;
    }

    /**
     * Get the device's screen height.
     * 
     * @param context {@link Context}
     * @return the screen height
     */
    public static int getScreenHeight(Context context) {
        // This repeats the size logic of fetchData without touching the shared instance. It
        // returns 0 when the size cannot be read.
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                size = new DeviceInfo().getScreenSizeAfter13(display);
            } else {
                size = new DeviceInfo().getScreenSize(display);
            }
        } catch (Exception e) {
            size = new Point();
        } finally {
            if (null == size) {
                size = new Point();
            }
        }
        return size.y;
    }
}
