/*
 * Stores the app's string settings in the "gz2edapp" preferences file, each getter and setter pair
 * sharing one key through get and set. getInstance creates a new wrapper on every call, but every
 * wrapper opens the same file, so values written through one are read through any other.
 * setIsFirst is the one exception: it writes a boolean, "isFirst", as false.
 */
package com.example.gz2edapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, all in one SharedPreferences file. A value never set reads as "".
 */
public class SharePreferenceUtil {
    private final SharedPreferences preferences;

    private SharePreferenceUtil(Context context) {
        preferences = context.getSharedPreferences("gz2edapp", Context.MODE_PRIVATE);
    }

    public static SharePreferenceUtil getInstance(Context context) {
        // Creating a new wrapper each call is cheap because Android caches the SharedPreferences
        // object per file name.
        return new SharePreferenceUtil(context);
    }

    private String get(String key) {
        return preferences.getString(key, "");
    }

    private void set(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after a set already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public String getPassword() { return get("password"); }

    public void setPassword(String password) { set("password", password); }

    public String getBG() { return get("bg"); }

    public void setBG(String path) { set("bg", path); }

    public String getExpirationTime() { return get("expirationTime"); }

    public void setExpirationTime(String expirationTime) { set("expirationTime", expirationTime); }

    public String getCode() { return get("code"); }

    public void setCode(String code) { set("code", code); }

    public String getScreenOrientation() { return get("screenOrientation"); }

    public void setScreenOrientation(String orientation) { set("screenOrientation", orientation); }

    /**
     * customerName can only be written through this class; it has no getter here.
     */
    public void setCustomerName(String customerName) { set("customerName", customerName); }

    /** Records that the privacy policy was accepted. */
    public void setIsFirst() { preferences.edit().putBoolean("isFirst", false).apply(); }
}
