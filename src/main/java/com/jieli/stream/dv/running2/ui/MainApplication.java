/*
 * Keeps the running Application in a static field set in onCreate, and loads saved user settings
 * into public static flags at startup so other classes can read them without a Context. noScroll
 * starts false and is changed only through setNoScroll.
 */
package com.jieli.stream.dv.running2.ui;

import android.app.Application;

import com.privolor.plugplay.utils.UserInfo;

public class MainApplication extends Application {
    private static MainApplication sMyApplication;//一个静态的myapplication

    public static boolean isalers;
    public static boolean isvoice;
    public static boolean noFirst;
    public static boolean noScroll;
    public static boolean isFactoryMode;//工厂模式

    public static boolean keyHardCode;

    @Override
    public void onCreate() {
        super.onCreate();
        sMyApplication = this;
        initParas();

    }


    /**
     * Returns null until onCreate has run.
     */
    public static synchronized MainApplication getApplication() {//返回应用实例
        return sMyApplication;
    }

    /**
     * Only the alert, voice and first-run flags are loaded here; the factory mode and key flags
     * keep their default of false.
     */
    private void initParas() {
        isalers = UserInfo.getAlerts(this);
        isvoice = UserInfo.getVoice(this);
        noFirst = UserInfo.getisFirst(this);
    }

    public static void setNoScroll(boolean noScroll) {
        MainApplication.noScroll = noScroll;
    }
}
