/*
 * Reads and writes three boolean flags in the private SharedPreferences file "userinfo" under the
 * keys "Alerts", "Voice" and "noFirst". Each getter returns false until its setter has run, and
 * each setter commits synchronously on the calling thread.
 */
package com.privolor.plugplay.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class UserInfo {

    public static void setAlerts(Context context, boolean isAlerts) {
        SharedPreferences preferences = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        // commit writes to disk before returning, so the value is stored as soon as the call ends.
        editor.putBoolean("Alerts", isAlerts).commit();
    }

    public static boolean getAlerts(Context context) {
        return context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getBoolean("Alerts", false);
    }

    public static void setVoice(Context context, boolean isVoice) {
        SharedPreferences preferences = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean("Voice", isVoice).commit();
    }

    public static boolean getVoice(Context context) {
        return context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getBoolean("Voice", false);
    }

    public static void setisFirst(Context context, boolean isFirst) {
        SharedPreferences setisFirst = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        Editor editor = setisFirst.edit();
        // Stored under "noFirst", which is the same key getisFirst reads.
        editor.putBoolean("noFirst", isFirst).commit();
    }

    public static boolean getisFirst(Context context) {
        return context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getBoolean("noFirst", false);
    }
}
