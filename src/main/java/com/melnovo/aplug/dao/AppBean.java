/*
 * Plain mutable holder for one installed app. It carries the label, icon and package name, plus
 * the APK path, size and the system and SD flags, all filled in by the caller through setters.
 */
package com.melnovo.aplug.dao;

import android.graphics.drawable.Drawable;

/**
 * One installed app as ToolAppsActivity lists it.
 */
public class AppBean {
    private Drawable appIcon;
    private String appName;
    private String appPackageName;
    private String apkPath;
    private int appSize;
    private boolean system;
    private boolean sd;

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public void setAppSize(int appSize) {
        this.appSize = appSize;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public void setSd(boolean sd) {
        this.sd = sd;
    }
}
