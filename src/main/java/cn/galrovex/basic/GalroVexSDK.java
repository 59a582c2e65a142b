/*
 * Normalizes the server address to end with a slash, creates the event service from the
 * application context, then marks the SDK initialized.
 */
package cn.galrovex.basic;

import android.content.Context;

import cn.galrovex.basic.service.EventService;
import cn.galrovex.basic.utils.LogAgent;

/**
 * SDK初始化入口
 */
public class GalroVexSDK {
    public static void init(Context context, String host) {
        GalroVexConstants.HOST = host.endsWith("/") ? host : host + "/";
        EventService.getInstance(context.getApplicationContext());
        GalroVexConstants.INIT = true;
        LogAgent.info("galrovex-sdk初始化完成，服务器地址：" + GalroVexConstants.HOST);
    }
}
