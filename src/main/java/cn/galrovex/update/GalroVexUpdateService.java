/*
 * Entry point for the update check: it refuses to run until the SDK is initialised, then stores
 * the application context and asks the helper to query the server.
 */
package cn.galrovex.update;

import android.app.Activity;

import cn.galrovex.basic.GalroVexConstants;
import cn.galrovex.basic.utils.LogAgent;
import cn.galrovex.update.utils.GalroVexDownloadUtil;

/**
 * sanyi服务类
 */

public class GalroVexUpdateService {
    public static void init(Activity activity) {
        checkUpdate(activity);
    }

    private static void checkUpdate(Activity activity) {
        if (!GalroVexConstants.INIT) {
            LogAgent.error("galrovex－sdk为初始化");
            return;
        }
        // Must run before the check, because the helper reads this context to launch the update
        // screen.
        GalroVexDownloadUtil.getInstance().init(activity.getApplication());
        GalroVexUpdateHelper.checkUpdate();
    }
}
