/*
 * Collects device and app facts into static fields so any code can read them through static
 * getters without a Context. init must run once with an Activity before the version, market,
 * network, screen size and UUID getters return values. It fills them from the package manager,
 * NetworkUtils, the default display, and the telephony and settings services. Network type can be
 * refreshed later through updateNetworkType. The Build-based getters and the three Auth-backed
 * getters read a fresh value on every call instead of a cached one.
 */
package com.ixvonix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.torberio.liveemoji.utils.Auth;

import java.util.UUID;

/**
 * 设备信息
 * init后,其他信息相关可直接get
 */
public class DeviceInfo {

    /**
     * Process-wide values. Fields filled by init stay null until init runs; uid, nickname and
     * avatarUrl stay null until their setters run.
     */
    private static String versionName;
    private static String versionCode;
    /**
     * Holds a one-character code from "0" to "4", written only by updateNetworkType.
     */
    private static String networkType;
    /**
     * Width and height in pixels joined by '*', for example "1080*1920".
     */
    private static String screenSize;
    private static String market;
    private static String deviceUuid;
    private static String uid;
    private static String nickname;
    private static String avatarUrl;

    /**
     * If the package lookup throws NameNotFoundException, the version and market fields keep their
     * earlier values, which are null on a first call. The network, screen size and UUID fields are
     * still filled.
     */
    public static void init(Activity activity) {
        try {
            PackageInfo pkg = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = pkg.versionName;
            versionCode = String.valueOf(pkg.versionCode);
            activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // market is set only when both package lookups succeed.
            market = "googleplay";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        NetworkUtils.NetworkType net = NetworkUtils.getNetworkType(activity);
        updateNetworkType(net);

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        screenSize = String.format("%d*%d", dm.widthPixels, dm.heightPixels);
        // Needs the telephony service and the ANDROID_ID setting, through computeDeviceUuid.
        deviceUuid = computeDeviceUuid(activity);
    }

    public static void setUid(String uid) {
        DeviceInfo.uid = uid;
    }

    public static void setNickname(String nickname) {
        DeviceInfo.nickname = nickname;
    }

    public static void setAvatarUrl(String avatarUrl) {
        DeviceInfo.avatarUrl = avatarUrl;
    }

    public static String getAvatarUrl() {
        return avatarUrl;
    }

    public static String getNickname() {
        return nickname;
    }

    /**
     * WIFI maps to 1, N2G to 2, N3G to 3 and N4G to 4. UNKNOWN and any other constant map to 0. A
     * null net throws NullPointerException at the switch.
     */
    public static void updateNetworkType(NetworkUtils.NetworkType net) {
        switch (net) {
            case WIFI:
                networkType = "1";
                break;
            case N2G:
                networkType = "2";
                break;
            case N3G:
                networkType = "3";
                break;
            case N4G:
                networkType = "4";
                break;
            case UNKNOWN:
                networkType = "0";
                break;
            default:
                networkType = "0";
        }
    }

    public static String getUid() {
        return uid;
    }

    public static String getVersionCode() {
        return versionCode;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static String getOsType() {
        return "0";
    }

    public static String getNetworkType() {
        return networkType;
    }

    public static String getScreenSize() {
        return screenSize;
    }

    public static String getMarket() {
        return market;
    }

    /**
     * The three Build getters below work even before init.
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSdkVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String getDeviceUuid() {
        return deviceUuid;
    }

    /**
     * These three hold no copy here; each call asks Auth again.
     */
    public static String getSignatureSecret() {
        return Auth.getSignatureSecret();
    }

    public static String getUidSecret() {
        return Auth.getUidSecret();
    }

    public static String getPasswordSecret() {
        return Auth.getPasswordSecret();
    }

    private static String computeDeviceUuid(Context activity) {

        final TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null result into the string "null", so hashCode is never
        // called on null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();

        androidId = "" + Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The high 64 bits are the Android ID hash, sign-extended. The low 64 bits put the device
        // ID hash in the upper half and OR in the SIM serial hash. The int hash is sign-extended
        // before the OR, so a SIM hash of -1 makes the whole low half -1, whatever the device ID
        // hash is.
        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }
}
