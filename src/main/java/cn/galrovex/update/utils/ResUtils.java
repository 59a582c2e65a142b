/*
 * Looks up drawable ids by name in the application's package. init must run first, and an unknown
 * name yields 0.
 */
package cn.galrovex.update.utils;

import android.app.Application;

/**
 * 按名称查找应用资源
 */
public class ResUtils {
    private static Application application;

    public static void init(Application application) {
        ResUtils.application = application;
    }

    public static int getDrawableByResName(String name) {
        return application.getResources().getIdentifier(name, "drawable", application.getPackageName());
    }
}
