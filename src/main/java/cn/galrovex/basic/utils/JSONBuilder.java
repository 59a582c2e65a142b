/*
 * Builds the base request JSON from the running app's package name, versionCode and versionName.
 */
package cn.galrovex.basic.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import cn.galrovex.basic.service.EventService;

import org.json.JSONObject;

/**
 * 请求参数构建
 */
public class JSONBuilder {
    //应用的基础参数：包名、版本号、版本名
    public static JSONObject buildBasicParam() throws Exception {
        // The null argument works only after GalroVexSDK.init has created the singleton with a
        // real context; otherwise getContext returns null here.
        Context context = EventService.getInstance(null).getContext();
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        JSONObject param = new JSONObject();
        param.put("packageName", context.getPackageName());
        param.put("versionCode", info.versionCode);
        param.put("versionName", info.versionName);
        return param;
    }
}
